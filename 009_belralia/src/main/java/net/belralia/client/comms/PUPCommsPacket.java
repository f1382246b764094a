/*
 * Carries eight int slots, a flag, a timestamp and a name array; reset returns them to the
 * sentinel values -1, false, -1 and null.
 */
package net.belralia.client.comms;

import net.belralia.client.comms.protocol.pup.PupPacket;
import net.belralia.shared.Region;

public class PUPCommsPacket extends PupPacket implements Region {

    public int slotA, slotB, slotC, slotD, slotE, slotF, slotG, slotH;
    public boolean flagSet;
    public long timestamp;
    public String[] names;

    public final void reset() {
        slotA = slotB = slotH = slotG = slotF = slotE = slotD = slotC = -1;
        flagSet = false;
        timestamp = -1L;
        names = null;
    }


}
