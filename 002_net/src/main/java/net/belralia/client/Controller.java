/*
 * Declares the operations an implementation must offer: connecting, state and position queries,
 * range and size settings, calls such as open, close, stop and resume, short-array transfers, and
 * lookups that return typed packets by frame index or index. Only connect and showDialog declare
 * BitReadException.
 */
package net.belralia.client;

import net.belralia.client.comms.protocol.pup.IntArrayPacket;
import net.belralia.client.comms.protocol.pup.TileImagePacket;
import net.belralia.shared.BitReadException;

public interface Controller {
    void connect() throws BitReadException;

    int getState();

    int getCount();

    int getPosition();

    int getLimit();

    void clearAll();

    void selectIndex(int index);

    void reset();

    void setRange(int offset, int length);

    void setSize(int width, int height);

    void flush();

    void close();

    void open();

    void begin();

    void end();

    void setEnabled(boolean enabled);

    void stop();

    void resume();

    void writeShorts(int slot, short[] values);

    void readShorts(int index, short[] out);

    void updateShorts(int index, short[] values);

    void fillShorts(int line, short[] values);

    ImageTile getScroll(int frameIndex);

    TileImagePacket getItem(int frameIndex);

    IntArrayPacket getRecord(int index);

    BaseResponse getOption(int frameIndex);

    CompositePacket getPacket(int frameIndex);

    void removeAt(int index);

    void deleteAt(int index);

    void setVisible(boolean visible);

    void showDialog(boolean value, String[] items) throws BitReadException;

    void dismiss(int value);
}
