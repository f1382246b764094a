/*
 * Declares the contract for a screen: show receives a worker, a packet builder and a send queue,
 * and attach links a controller and a session. The remaining methods cover lifecycle (pause,
 * resume, suspend, restore, dispose), navigation, messages, events, layers, items and size
 * queries.
 */
package net.belralia.client;

import net.belralia.client.comms.PacketBuilder;

/**
 * Callback for screens
 */
public interface ViewCallback 
{
    public void show(ClientWorker screen, PacketBuilder builder, SendQueue sendQueue);

    public void attach(NavigationController engine, ClientSession client);
        
    public void initialise();

    public boolean isReady();
    
    public int getWidth();
    
    public int getHeight();
    
    public void pause();
    
    public void resume();

    public void showMessage(String string);

    public void clearScreen();

    public void handleEvent(PupSegment components);

    public void setActive(boolean active);

    public void onBack();

    public void onForward();

    public void onSuspend();

    public void onRestore();

    public void setLayer(PacketBundle bundle);

    void flush();

    void disposeView();

    void refresh();

    void setItems(CachedImage[] images);    
}
