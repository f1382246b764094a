/*
 * Receives notifications from the client: size and font changes, start, pause, resume, stop, close
 * and refresh, selection and blob changes, action updates, values, statuses, items and errors, and
 * it reports the screen size. Only onSizeChanged may throw ProtocolException.
 */
package net.belralia.client;

import net.belralia.client.comms.protocol.pup.CachedBlob;
import net.belralia.shared.ProtocolException;

public interface Callback {

    void onSizeChanged(int width, int height) throws ProtocolException;

    void onFontChanged(int font);

    void onStarted();

    void onSelectionChanged(boolean noSelection);

    void onBlobLoaded(CachedBlob blob);

    void onBlobUpdated(CachedBlob blob);

    void onActionUpdate(ActionUpdate actionUpdate);

    void onValue(int i);

    void onStatus(int i);

    void onItem(int id, boolean cached);

    void onIndex(int i);

    void onPaused();

    void onResumed();

    void onStopped();

    void onClosed();

    void onRefreshed();

    void onProtocolError(ProtocolException e);

    void onError(Exception e);

    void onOutOfMemory(OutOfMemoryError e);

    int getScreenWidth();

    int getScreenHeight();

}
