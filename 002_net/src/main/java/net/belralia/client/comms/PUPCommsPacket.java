/*
 * Adds request fields to PUPPacket and, through Resettable, can clear one instance back to -1
 * markers.
 */
package net.belralia.client.comms;

import net.belralia.client.comms.protocol.pup.PUPPacket;
import net.belralia.shared.Resettable;

public class PUPCommsPacket extends PUPPacket implements Resettable {
    public int opcode;
    public int subOpcode;
    public int pageIndex;
    public int itemIndex;
    public int slot;
    public int count;
    public int flags;
    public int status;
    public boolean hasData;
    public long timestamp;
    public String[] labels;

    /**
     * Every numeric field, timestamp included, becomes -1, hasData becomes false and labels null;
     * fields inherited from PUPPacket are not touched here.
     */
    public final void reset() {
        this.opcode = -1;
        this.subOpcode = -1;
        this.status = -1;
        this.flags = -1;
        this.count = -1;
        this.slot = -1;
        this.itemIndex = -1;
        this.pageIndex = -1;
        this.hasData = false;
        this.timestamp = -1;
        this.labels = null;
    }
}
