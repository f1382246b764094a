/*
 * Routes incoming packets to the owning CommsManager. Cached packets are reassembled from numbered
 * fragments and then dispatched by their kind. Raw packets open inventory entries or reply groups
 * on two small stacks, and the state field records which stack setHead and setTail attach packets
 * to. ackEntry and cancelReply close an open item, hand it to the owner and move the state on.
 * Every public method is synchronized on the router, so these steps never interleave.
 */
package net.belralia.client.comms;

import net.belralia.client.ClientUtil;
import net.belralia.client.InventoryList;
import net.belralia.client.ObjectStack;
import net.belralia.client.PacketGroup;
import net.belralia.client.comms.protocol.pup.CachedPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.ClientException;

public class PacketRouter
{

    /**
     * Receives every completed entry, group and dispatched cached packet.
     */
    private CommsManager owner;
    private ObjectStack entries;
    private ObjectStack groups;
    /**
     * Partial message built so far from earlier fragments; null while no fragmented message is in
     * progress.
     */
    private CachedPacket fragmentHead;
    /**
     * State that was current before the most recent change, kept so cancelReply can swap back to
     * it.
     */
    private volatile int restoreState;
    /**
     * 0 means nothing is open, 1 means the top inventory entry is open, and 2 means the top reply
     * group is open.
     */
    private volatile int state;

    public PacketRouter(CommsManager manager)
    {
        this.owner = manager;
        this.entries = new ObjectStack(2);
        this.groups = new ObjectStack(2);
        this.restoreState = 0;
        this.state = 0;
    }

    /**
     * Drops queued entries, groups and any partial fragment chain, and returns both states to 0.
     */
    public final synchronized void reset()
    {
        this.entries.clear();
        this.groups.clear();
        this.fragmentHead = null;
        this.restoreState = 0;
        this.state = 0;
    }

    // Fragments are joined in order onto the pending head; a fragment out of sequence is dropped.
    public final synchronized void queueCached(CachedPacket packet)
        throws ClientException
    {
        if (!packet.fragmented)
        {
            dispatchPending(packet);
            return;
        }

        // A message sent as a single fragment needs no merging.
        if (packet.fragmentIndex == 0 && packet.fragmentCount == 1)
        {
            dispatchPending(packet);
            return;
        }

        if (this.fragmentHead == null)
        {
            // With no head yet, a later fragment has nothing to join and is dropped.
            if (packet.fragmentIndex == 0)
            {
                this.fragmentHead = packet;
            }
            return;
        }

        if (packet.groupId == this.fragmentHead.groupId)
        {
            if (packet.fragmentIndex != this.fragmentHead.fragmentIndex + 1)
            {
                return;
            }

            // Only the head carries these fields reliably, so they are copied onto each
            // continuation.
            packet.fragmentCount = this.fragmentHead.fragmentCount;
            packet.channel = this.fragmentHead.channel;
            packet.subchannel = this.fragmentHead.subchannel;
            packet.mode = this.fragmentHead.mode;
            packet.tag = this.fragmentHead.tag;
            packet.kind = this.fragmentHead.kind;
            packet.length += this.fragmentHead.length;

            // For a head of length 100 and a fragment of length 50, merged holds 150 bytes: the
            // head data at 0–99 and the new data at 100–149.
            byte[] merged = new byte[packet.length];
            System.arraycopy(this.fragmentHead.data, 0, merged, 0, this.fragmentHead.data.length);
            System.arraycopy(packet.data, 0, merged, this.fragmentHead.data.length, packet.data.length);
            packet.data = merged;

            // For fragmentCount 3, the chain 0, 1, 2 dispatches when index 2 arrives; otherwise
            // the merged packet becomes the new head.
            if (packet.fragmentIndex == this.fragmentHead.fragmentCount - 1)
            {
                dispatchPending(packet);
            }
            else
            {
                this.fragmentHead = packet;
            }
            return;
        }

        // A fragment from another group replaces the head only if it starts a new message;
        // otherwise it is dropped and the head is kept.
        if (packet.fragmentIndex == 0)
        {
            this.fragmentHead = packet;
        }
    }

    public final synchronized void queueRaw(PUPRawPacket packet)
    {
        // A full stack silently drops the new entry.
        if (this.entries.isFull())
        {
            return;
        }

        InventoryList entry = new InventoryList(packet);
        this.entries.pushWithValue(packet.id, entry);
        // The previous state is saved before switching to the entry state.
        this.restoreState = this.state;
        this.state = 1;
    }

    /**
     * Attaches the packet to whichever item the current state marks as open; in state 0 it is
     * ignored.
     */
    public final synchronized void setHead(PUPRawPacket packet)
    {
        switch (this.state)
        {
            case 1:
                InventoryList entry = (InventoryList) this.entries.peekObject();
                if (entry != null)
                {
                    entry.secondaryPacket = packet;
                }
                break;
            case 2:
                PacketGroup group = (PacketGroup) this.groups.peekObject();
                if (group != null)
                {
                    group.secondaryPacket = packet;
                }
                break;
            default:
                break;
        }
    }

    public final synchronized void setTail(PUPRawPacket packet)
    {
        switch (this.state)
        {
            case 1:
                InventoryList entry = (InventoryList) this.entries.peekObject();
                if (entry != null)
                {
                    entry.tertiaryPacket = packet;
                }
                break;
            case 2:
                PacketGroup group = (PacketGroup) this.groups.peekObject();
                if (group != null)
                {
                    group.tertiaryPacket = packet;
                }
                break;
            default:
                break;
        }
    }

    public final synchronized void ackEntry(int packetId, int channelInfo)
    {
        // Bit 0x10 selects the entry index: channelInfo 0x13 gives 1, and 0x0F gives 0.
        boolean bit4 = (channelInfo & 0x10) != 0;

        // Each entry is popped until one matches, so non-matching entries above it are discarded.
        // If nothing matches, the state stays unchanged.
        for (Object candidate = this.entries.popObject(); candidate != null; candidate = this.entries.popObject())
        {
            InventoryList entry = (InventoryList) candidate;
            if (entry.packetId == packetId)
            {
                entry.index = bit4 ? 1 : 0;
                this.restoreState = this.state;
                this.state = 0;
                this.owner.notifyInventory(entry);
                return;
            }
        }
    }

    public final synchronized void queueReply(PUPRawPacket packet)
    {
        if (this.groups.isFull())
        {
            return;
        }

        // If createMessage yields no group, nothing is pushed and the state is left as it was.
        PacketGroup group = ClientUtil.createMessage(packet);
        if (group == null)
        {
            return;
        }

        this.groups.pushWithValue(packet.id, group);
        this.restoreState = this.state;
        this.state = 2;
    }

    public final synchronized void deliverReply(PUPRawPacket packet)
    {
        // Reply packets go to the top group regardless of state.
        PacketGroup group = (PacketGroup) this.groups.peekObject();
        if (group != null)
        {
            group.addPacket(packet);
        }
    }

    public final synchronized void cancelReply(int packetId)
    {
        PacketGroup group = null;

        for (Object candidate = this.groups.popObject(); candidate != null; candidate = this.groups.popObject())
        {
            group = (PacketGroup) candidate;
            if (group.packetId == packetId)
            {
                break;
            }
            group = null;
        }

        if (group != null)
        {
            // Swaps state and restoreState: state 2 with restore 1 becomes state 1 with restore 2.
            int stored = this.restoreState;
            this.restoreState = this.state;
            this.state = stored;
            this.owner.notifyGroup(group);
        }
    }

    private synchronized void dispatchPending(CachedPacket packet)
        throws ClientException
    {
        // Cleared first, so the chain ends even when the kind is rejected below.
        this.fragmentHead = null;

        switch (packet.kind)
        {
            case 0:
            case 1:
            case 2:
                this.owner.notifyCachedEntry(packet);
                return;
            default:
                break;
        }

        switch (packet.kind)
        {
            case 3:
            case 4:
                this.owner.notifyCachedBlock(packet);
                return;
            default:
                break;
        }

        // Kind 9 carries gzip-compressed bytes that are fed back in through receiveQuiet.
        if (packet.kind == 9)
        {
            deliverBytes(packet);
            return;
        }

        switch (packet.kind)
        {
            case 5:
            case 6:
            case 7:
            case 8:
                this.owner.notifyCachedReply(packet);
                return;
            default:
                break;
        }

        // Any kind outside 0–9 is rejected with this error.
        throw new ClientException(-226);
    }

    private synchronized void deliverBytes(CachedPacket packet)
    {
        byte[] raw = ClientUtil.gunzip(packet.data);
        // If gunzip returns null, the packet is dropped without notifying the owner.
        if (raw != null)
        {
            this.owner.receiveQuiet(raw, raw.length);
        }
    }
}
