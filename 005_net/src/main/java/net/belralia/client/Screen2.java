/*
 * Declares a screen's operations: init and bind take its collaborators, and show, hide, pause,
 * resume and dispose cover its lifecycle. The remaining methods set content, busy state, messages
 * and painting.
 */
package net.belralia.client;

import app.util.SessionController;

public interface Screen2 {
    void init(SessionController session, SegmentRouter router, ObjectManager objects);
    void bind(NavigationManager game, ConnectionManager storage);
    void show();
    boolean isVisible();
    int getWidth();
    int getHeight();
    void refresh();
    void clear();
    void showMessage(final String title);
    void hide();
    void setMenu(final PacketSegment packet);
    void setBusy(final boolean busy);
    void pause();
    void resume();
    void repaint2();
    void scrollToTop();
    void update();
    void onPaint();
    void dispose();
    void addWidget(final PupBundle widget);
    void setItems(final CachedImage[] images);
}
