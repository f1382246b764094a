/*
 * Declares the client's view contract: initialisation with the client, resource cache and
 * dispatcher; per-tick updates; showing items, messages and dialogs; and start and stop.
 */
package net.belralia.client;

public interface ClientView {

    void init(GameClient client, ResourceCache view,
            PacketDispatcher queueManager);

    void tick();

    void push(InventoryList list);

    void clear();

    void show();

    boolean isRunning();

    void setItems(ImageDecoder[] pages);

    void showMessage(String text);

    void showDialog(String message, boolean isError);

    void hide();

    void refresh();

    int getWidth();

    int getHeight();

    void onStart();

    void onStop();

    void close();
}
