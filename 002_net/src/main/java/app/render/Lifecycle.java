/*
 * Declares a contract of two no-argument calls without results, start and stop, for implementing
 * classes.
 */
package app.render;

public interface Lifecycle {
    void start();

    void stop();
}
