/*
 * Contract for a screen attached to a controller and resource cache that holds items, shows
 * messages and prompts, scrolls, reports size and visibility, and handles pause, resume and close.
 */
package net.belralia.client;

/**
 * Interface for screen views.
 */
public interface ScreenView
{
    void attach(ClientController controller, ResourceCacheManager cache);

    void start();

    void addItem(CacheIndex entry);

    void refresh();

    void onClose();

    boolean isVisible();

    void setItems(ScreenEntry[] entries);

    void showMessage(String tag);

    void showPrompt(String tag, boolean urgent);

    void hide();

    void onPause();

    int getWidth();

    int getHeight();

    void onResume();

    void scrollUp();

    void scrollDown();
}
