/*
 * Builds outbound login, data and text messages in a ByteWriter and, as a Task, runs an
 * authentication call on a ServerSession. Each writer emits a four-byte header: a zero length
 * placeholder, the message type (10, 12 or 14) and a constant 1. It then appends its own fields,
 * overwrites the placeholder with the total size and returns that size.
 */
package net.belralia.client;

import core.Task;
import packet.ByteWriter;

public class PendingCommand implements Task
{
    private ServerSession send;
    private String player;
    private String password;

    public PendingCommand(String player, String password, ServerSession send)
    {
        this.player = player;
        this.password = password;
        this.send = send;
    }

    public PendingCommand()
    {
    }

    public static int writeLoginPacket(long userId, String pin,
                                long timeNow, String token,
                                int versionId, short clientId, ByteWriter byteOut)
    {
        writeHeader(10, byteOut);
        byteOut.putLong(userId);
        byteOut.putString(pin);
        byteOut.putLong(timeNow);
        byteOut.putString(token);
        byteOut.putInt(versionId);
        byteOut.putShort(clientId);
        return readResult(byteOut);
    }

    public static int writeDataPacket(int command, int objectId, int bitLength, byte[] bytes, ByteWriter byteOut)
    {
        writeHeader(12, byteOut);
        byteOut.putInt(command);
        byteOut.putInt(objectId);
        byteOut.putInt(bitLength);
        byteOut.putBytes(bytes, 0, bitLength);
        return readResult(byteOut);
    }

    public static int writeTextPacket(int command, String user, ByteWriter byteOut)
    {
        writeHeader(14, byteOut);
        byteOut.putInt(command);
        byteOut.putString(user);
        return readResult(byteOut);
    }

    private static void writeHeader(int msgType, ByteWriter byteOut)
    {
        byteOut.putShort(0); // length
        byteOut.putByte((byte) msgType);
        byteOut.putByte((byte) 1);
    }

    // writes the final size into the leading length field
    private static int readResult(ByteWriter byteOut)
    {
        // The size includes the four header bytes, because it is the position after the last
        // field.
        int size = byteOut.getPosition();
        byteOut.reset();
        byteOut.putShort(size);
        return size;
    }

    /**
     * Any Exception or OutOfMemoryError thrown by authenticate is caught and dropped, so the task
     * never reports a failure to whatever runs it.
     */
    public final void run()
    {
        try
        {
            send.authenticate(player, password);
        }
        catch (OutOfMemoryError e)
        {
        }
        catch (Exception e)
        {
        }
    }
}
