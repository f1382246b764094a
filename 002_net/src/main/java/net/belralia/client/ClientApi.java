package net.belralia.client;

import net.belralia.client.comms.CommsController;
import net.belralia.client.comms.protocol.pup.IntArrayPacket;
import net.belralia.client.comms.protocol.pup.TileImagePacket;
import net.belralia.shared.BitReadException;

public interface ClientApi
{
    public void connect(String host, int port, long timeout, CommsController packetEndpoint);

    public void open() throws BitReadException;

    public void close() throws BitReadException;

    public void reset();

    public void setLevel(int count);

    public void pause();

    public void setEnabled(boolean state);

    public long getStartTime();

    public long getEndTime();

    public int[] getScores();

    public void clearScores();

    public void setMode(int flag);

    public void setTimeout(int index, long duration);

    public void begin();

    public void finish();

    public void cancel();

    public boolean isReady();

    public void setGrid(int[][] width);

    public int[][] getGrid();

    public void update();

    public long getElapsed();

    public long getTotal();

    public long getUsed();

    public long getFree();

    public IntArrayPacket getSlot(int size);

    public BaseResponse getResponse(int idx);

    public CompositePacket getCommsAt(int size);

    public ImageTile getImage(int idx);
    
    public TileImagePacket getInfo(int size);

    public void setSlot(IntArrayPacket packet);

    public void addResponse(BaseResponse entry);

    public void setState(boolean state, CompositePacket packet);

    public void addInfo(TileImagePacket value);

}
