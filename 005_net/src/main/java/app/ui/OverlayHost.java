package app.ui;

/**
 * Callbacks between a screen and the component it hosts, including
 * error handling:
 *
 * <ul>
 *   <li>{@link #refresh()}</li>
 *   <li>{@link #getSelectedIndex()}</li>
 *   <li>{@link #hideOverlay()}</li>
 *   <li>{@link #onOutOfMemory}, {@link #handleException}, and
 *       {@link #handleSecurityException} for error handling</li>
 * </ul>
 */
public interface OverlayHost {
        void refresh();

        /**
         * Declared void, so implementations give no index back to the caller.
         */
        void getSelectedIndex();

        void hideOverlay();

        /** Handles an out-of-memory error. */
        void onOutOfMemory(OutOfMemoryError error);

        /**
         * Handles a security exception.
         *
         * @param error the security exception
         */
        void handleSecurityException(SecurityException error);

        /**
         * Handles a general exception.
         *
         * @param error the exception
         */
        void handleException(Exception error);
}
