/*
 * Declares what a view surface exposes: initialising and binding to a game and display, showing,
 * hiding and messages, pausing, resuming, starting and stopping, enter and exit, size queries, and
 * setting the current event, page item or entries.
 */
package net.belralia.client;

import core.Listener;

public interface Viewport
{
    public void init(Listener server, Event currentEvent, Callback callback);
    public void bind(Game game, Display2 scenarioBoard);
    public void release();
    public boolean isReady();

    public int getWidth();
    public int getHeight();

    public void show();
    public void hide();
    public void showMessage(String text);

    public void pause();
    public void setEvent(MapData currentEvent);
    public void setActive(boolean layerActive);
    public void resume();

    public void update();
    public void repaint();
    public void start();
    public void setItem(PageItem view);
    public void stop();
    public void onEnter();
    public void onExit();
    void setItems(Entry[] entries);
}
