/*
 * Base class for holders of a main raw packet plus optional alternate and extra packets. The kind
 * is fixed at construction, lastIndex starts at -1, and the slot value is reported as the
 * SizedBuffer capacity.
 */
package net.belralia.client;

import net.belralia.client.caching.SizedBuffer;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;

public abstract class PacketHolder implements SizedBuffer
{
    public int kind;
    public int slot;
    public int flags;

    public PUPRawPacket altPacket;
    public PUPRawPacket extraPacket;
    public PUPRawPacket rawPacket;

    public int lastIndex;
    public int count;

    public PacketHolder(int kind)
    {
        this.kind = kind;
        lastIndex = -1;
    }

    public final int getCapacity()
    {
        return slot;
    }

    public final boolean hasExtraPacket()
    {
        return extraPacket != null;
    }

    public final boolean hasAltPacket()
    {
        return altPacket != null;
    }

}
