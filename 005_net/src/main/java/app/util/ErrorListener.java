/*
 * Callback pair for failures caught in worker tasks: memory exhaustion and any other exception.
 */
package app.util;

public interface ErrorListener {
    void onMemoryError(OutOfMemoryError error);

    void onError(Exception error);
}
