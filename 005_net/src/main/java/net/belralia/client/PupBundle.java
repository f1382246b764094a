package net.belralia.client;

import net.belralia.client.comms.protocol.pup.PUPRawPacket;

/**
 * Segment that carries a data block and a list of raw PUP packets.
 */
public abstract class PupBundle extends BaseSegment {
    
    // DATA fields
    /** Entry count; {@link #hasEntries()} is true when positive. */
    protected int         count;
    
    /** Data bytes. */
    protected byte[]         data;
    
    // PRIVATE fields
    private int              packetCount;
    private PUPRawPacket[]  packets;
    
    // MISC. fields
    public boolean           enabled;
    // PUBLIC methods
    public PupBundle (int segment) {
        super (segment);
        this.enabled = true; // Enabled by default
    }
    public final long computeLength() {
        // Requires allocatePackets() to have been called. For example, 10 data bytes, no secondary
        // packet and two 5-byte packets give 4 + 10 + 4 + 9 + 9 = 36.
        long retval = 4 + this.data.length;
        
        if (hasSecondaryPacket()) {
            // The secondary packet adds a 4-byte length, one extra byte and its own bytes.
            retval += (4 + 1 + this.secondaryPacket.getBytes().length);
        }
        
        // Packet count
        retval += 4;
        
        // Data packets "length"'s
        for (int i = 0; i < packets.length; i++)
            retval += 4 + packets[i].getBytes().length;
        
        return retval;
    }

    public final int getType() { return 1; }

    public final int getCount() { return this.count; }
    public final boolean hasEntries() { return this.count > 0; }

    public final byte[] getData() { return this.data; }

    public final void allocatePackets(int length) {
        packets = new PUPRawPacket[length];
        // Reallocating discards any packets added before.
        packetCount = 0;
    }
    
    // Packets beyond the allocated length are ignored
    public final void addPacket(PUPRawPacket packet) {
        if (packetCount < packets.length)
            packets[packetCount++] = packet;
    }

    public final PUPRawPacket[] getPackets() { return packets; }
}
