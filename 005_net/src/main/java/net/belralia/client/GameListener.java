/*
 * Callback contract covering protocol responses and packets, start, stop and progress events, and
 * level, score and visibility updates. It has separate hooks for protocol failures, general
 * exceptions and out-of-memory errors, plus two int getters.
 */
package net.belralia.client;

import net.belralia.client.comms.protocol.pup.PayloadPacket;
import net.belralia.shared.ProtocolException;

public interface GameListener {

    /**
     * The only method here that declares ProtocolException.
     */
    public abstract void onResponse(int id, int status)
            throws ProtocolException;

    public abstract void onSelect(int count);

    public abstract void onStart();

    public abstract void setActive(boolean flag);

    public abstract void onMessage(PayloadPacket packet);

    public abstract void sendMessage(PayloadPacket packet);

    public abstract void onEvent(PupBundle bundle);

    public abstract void setLevel(int level);

    public abstract void setScore(int score);

    public abstract void setVisible(int index, boolean flag);

    public abstract void configure(boolean flag1, boolean flag2, boolean flag3,
            int count);

    public abstract void onProgress(int value);

    public abstract void onStop();

    public abstract void onFailure(ProtocolException e);

    public abstract void onException(Exception exception);

    public abstract void onOutOfMemory(OutOfMemoryError error);

    public abstract int getCount();

    public abstract int getLimit();

}
