/*
 * Holds the fields of one PUP packet as public mutable values, and reset returns every field to an
 * empty marker so one instance can be reused from packet to packet.
 */
package net.belralia.client.comms;

import net.belralia.client.comms.protocol.pup.PUPPacket;
import net.belralia.shared.Resettable;

public class PUPCommsPacket extends PUPPacket implements Resettable {

    public int playerId;
    public int targetId;
    public int slot;
    public int posX;
    public int posY;
    public int width;
    public int height;
    public boolean active;
    public short flags;
    public long timestamp;
    public String[] names;
    public byte kind;

    /**
     * After this runs, -1 stands for unset in the numeric fields, so a real value of -1 can't be
     * told apart from a cleared one.
     */
    public final void reset() {
        this.playerId = -1;
        this.targetId = -1;
        this.slot = -1;
        this.posX = -1;
        this.posY = -1;
        this.width = -1;
        this.height = -1;
        this.active = false;
        this.flags = -1;
        this.timestamp = -1L;
        this.names = null;
        this.kind = 0;
    }
}
