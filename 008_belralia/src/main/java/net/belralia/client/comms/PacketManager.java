/*
 * Reassembles fragmented blobs and tracks the event or update being built from incoming packets,
 * handing finished items to a PacketHandler. Fragments of one compressed group are merged into
 * pendingBlob until the last arrives, then routed by mode. Events and updates follow a set order:
 * enqueueEvent or enqueueData opens an entry and sets state; setPrimaryPacket, setSecondaryPacket
 * and feedData attach packets to the entry peek returns; finishEvent or finishData pops it by id
 * and passes it to the handler. The static methods write and parse events, updates and fragments
 * through a ByteReader, each calling reader.reset() first.
 */
package net.belralia.client.comms;

import net.belralia.client.ActionEvent;
import net.belralia.client.ActionUpdate;
import net.belralia.client.AreaMath;
import net.belralia.client.ByteReader;
import net.belralia.client.IntBuffer;
import net.belralia.client.caching.PoolRegistry;
import net.belralia.client.comms.protocol.pup.CachedBlob;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

public class PacketManager {
	
	private PacketHandler handler;
	private IntBuffer eventQueue;
	private IntBuffer dataQueue;
	/**
	 * Holds the merged fragments of the group being joined; receiveFragment sets it only from a
	 * fragment whose flags is 0 or from a merge, and dispatchFragment clears it.
	 */
	private CachedBlob pendingBlob;
	/**
	 * Holds the state in force before the last change, so finishData can swap back to it.
	 */
	private volatile int previousState;
	// 0: idle, 1: building an event, 2: building an update
	private volatile int state;
	
	/**
	 * Each queue starts empty and the manager starts idle with no pending blob.
	 */
	public PacketManager(PacketHandler packetHandler) {
		this.handler = packetHandler;
		this.eventQueue = new IntBuffer(2);
		this.dataQueue = new IntBuffer(2);
		this.previousState = 0;
		this.state = 0;
	}
	
	/**
	 * Drops queued entries and any part-joined group, returning to idle.
	 */
	public final synchronized void reset() {
		this.eventQueue.clear();
		this.dataQueue.clear();
		this.pendingBlob = null;
		this.previousState = 0;
		this.state = 0;
	}
	
	// Joins the fragments of one group in order and dispatches the blob once the last one has arrived.
	public synchronized final void receiveFragment(final CachedBlob incoming) throws ProtocolException {
		// Uncompressed blobs are never fragmented here and skip joining altogether.
		if (incoming.compressed == false) {
			this.dispatchFragment(incoming);
			return;
		}
		// A first fragment (flags 0) whose extraIndex is 1 is a whole group by itself.
		if (incoming.flags == 0 && incoming.extraIndex == 1) {
			this.dispatchFragment(incoming);
			return;
		}
		// With nothing pending, only a first fragment can start a group; a later fragment arriving
		// alone is dropped.
		if (this.pendingBlob == null) {
			if (incoming.flags == 0) {
				this.pendingBlob = incoming;
			}
			return;
		}
		if (incoming.groupId == this.pendingBlob.groupId) {
			// Only the next fragment in sequence is merged; a repeated or skipped one of the same
			// group is ignored and pendingBlob stays as it was.
			if (incoming.flags == this.pendingBlob.flags + 1) {
				incoming.extraIndex = this.pendingBlob.extraIndex;
				incoming.width = this.pendingBlob.width;
				incoming.height = this.pendingBlob.height;
				incoming.hasLeft = this.pendingBlob.hasLeft;
				incoming.hasRight = this.pendingBlob.hasRight;
				incoming.mode = this.pendingBlob.mode;
				// The merged array is sized from the summed payloadLength values, so each
				// payloadLength must equal its payload array length for the two copies to fit.
				incoming.payloadLength += this.pendingBlob.payloadLength;
				final byte[] merged = new byte[incoming.payloadLength];
				System.arraycopy(this.pendingBlob.payload, 0, merged, 0, this.pendingBlob.payload.length);
				System.arraycopy(incoming.payload, 0, merged, this.pendingBlob.payload.length, incoming.payload.length);
				incoming.payload = merged;
				// The group ends at fragment extraIndex - 1; for extraIndex 3, fragment 0 is
				// stored, fragment 1 is merged and stored, and fragment 2 is merged and
				// dispatched.
				if (incoming.flags == this.pendingBlob.extraIndex - 1) {
					this.dispatchFragment(incoming);
				} else {
					this.pendingBlob = incoming;
				}
			}
		} else if (incoming.flags == 0) {
			this.pendingBlob = incoming;
		}
	}
	
	public synchronized final void enqueueEvent(final PUPRawPacket packet) {
		// When the queue reports full, the packet is dropped and state is left unchanged.
		if (!this.eventQueue.isFull()) {
			final ActionEvent checkData = new ActionEvent(packet);
			this.eventQueue.put(packet.id, checkData);
			this.previousState = this.state;
			this.state = 1;
		}
	}
	
	public synchronized final void setPrimaryPacket(final PUPRawPacket packet) {
		// State picks which queue's entry gets the packet; while idle (0) the packet is dropped.
		switch (this.state) {
			case 1: {
				final Object checkData = this.eventQueue.peek();
				if (checkData != null) {
					((ActionEvent) checkData).primaryPacket = packet;
				}
				break;
			}
			case 2: {
				final Object checkData = this.dataQueue.peek();
				if (checkData != null) {
					((ActionUpdate) checkData).primaryPacket = packet;
				}
				break;
			}
			case 0: {}
			default: {}
		}
	}
	
	/**
	 * Same routing as setPrimaryPacket, filling the secondary slot instead.
	 */
	public synchronized final void setSecondaryPacket(final PUPRawPacket packet) {
		switch (this.state) {
			case 1: {
				final Object checkData = this.eventQueue.peek();
				if (checkData != null) {
					((ActionEvent) checkData).secondaryPacket = packet;
				}
				break;
			}
			case 2: {
				final Object checkData = this.dataQueue.peek();
				if (checkData != null) {
					((ActionUpdate) checkData).secondaryPacket = packet;
				}
				break;
			}
			case 0: {}
			default: {}
		}
	}
	
	public synchronized final void finishEvent(final int eventId, final int stateFlags) {
		Object processData;
		// Entries with other ids are popped and discarded; if none match, the queue ends empty and
		// state is unchanged.
		for (processData = this.eventQueue.pop(); processData != null; processData = this.eventQueue.pop()) {
			if (((ActionEvent) processData).id != eventId) continue;
			// Bit 0x10 of stateFlags gives activeState: 0x13 yields 1, 0x03 yields 0.
			final boolean isActive = (stateFlags & 0x10) != 0x0;
			if (isActive) {
				((ActionEvent) processData).activeState = 1;
			} else {
				((ActionEvent) processData).activeState = 0;
			}
			// The manager returns to idle before the handler runs, so the handler may start a new
			// entry.
			this.previousState = this.state;
			this.state = 0;
			this.handler.onEvent((ActionEvent) processData);
			return;
		}
	}
	
	public synchronized final void enqueueData(final PUPRawPacket packet) throws ProtocolException {
		if (this.dataQueue.isFull()) {
			return;
		}
		// An update that AreaMath.createUpdate cannot build (null) is dropped without changing
		// state.
		final ActionUpdate checkData = AreaMath.createUpdate(packet);
		if (checkData == null) {
			return;
		}
		this.dataQueue.put(packet.id, checkData);
		this.previousState = this.state;
		this.state = 2;
	}
	
	/**
	 * Packets are added to the entry peek returns, whatever the current state.
	 */
	public synchronized final void feedData(final PUPRawPacket packet) {
		final Object checkData = this.dataQueue.peek();
		if (checkData != null) {
			final ActionUpdate modifyData = (ActionUpdate) checkData;
			modifyData.addPacket(packet);
		}
	}
	
	public synchronized final void finishData(final int updateId) {
		ActionUpdate processData = null;
		// As in finishEvent, non-matching entries are popped and discarded.
		for (Object checkData = this.dataQueue.pop(); checkData != null; checkData = this.dataQueue.pop()) {
			if (((ActionUpdate) checkData).id == updateId) {
				processData = (ActionUpdate) checkData;
				break;
			}
		}
		if (processData != null) {
			// Swapping restores the state from before enqueueData: an event was being built (1),
			// enqueueData saved 1 and set 2, and this swap sets state back to 1.
			final int previousSwap = this.previousState;
			this.previousState = this.state;
			this.state = previousSwap;
			this.handler.onData(processData);
		}
	}
	
	/**
	 * pendingBlob is cleared before routing, even when the mode is unknown and an exception is
	 * thrown.
	 */
	private synchronized void dispatchFragment(final CachedBlob incoming) throws ProtocolException {
		this.pendingBlob = null;
		switch (incoming.mode) {
			case 0:
			case 1:
			case 2: {
				this.handler.onFragment(incoming);
				return;
			}
			
			case 3:
			case 4: {
				this.handler.onFragmentRetry(incoming);
				return;
			}
			
			// Mode 9 payloads are decoded first; a null decode result is passed on to no one.
			case 9: {
				this.dispatchChunk(incoming);
				return;
			}
			
			case 5:
			case 6:
			case 7:
			case 8: {
				this.handler.onChunk(incoming);
				return;
			}
			
			default: {
				throw new ProtocolException(-226);
			}
		}
	}
	
	private synchronized void dispatchChunk(final CachedBlob blob) {
		final byte[] data = AreaMath.decodeChunk(blob.payload);
		if (data != null) {
			this.handler.onChunkData(data, data.length);
		}
	}
	
	/**
	 * Leaves the handler and both queues null; the static methods below need none of them.
	 */
	public PacketManager() {}
	
	/**
	 * Layout: int storedIndex, boolean storedFlag, then a length-prefixed first packet, two
	 * optional packets each behind a boolean and a length, and a final activeState byte. Any
	 * exception is swallowed and false is returned, with the pooled buffer handed back in finally.
	 */
	public static boolean readEvent(final ByteReader reader, final ActionEvent event) {
		boolean success = false;
		reader.reset();
		ByteBuf buffer = null;
		try {
			buffer = PoolRegistry.getByteBuf();
			event.storedIndex = reader.readInt();
			event.storedFlag = reader.readBoolean();
			final int takeData = reader.readInt();
			byte[] data = new byte[takeData];
			reader.readBytes(data, 0, data.length);
			buffer.write(data);
			data = null;
			final PUPRawPacket p1 = PUPRawPacket.parseRaw(buffer, takeData);
			buffer.clear();
			boolean hasP2 = false;
			PUPRawPacket p2 = null;
			if (hasP2 = reader.readBoolean()) {
				final int take2 = reader.readInt();
				data = new byte[take2];
				reader.readBytes(data, 0, data.length);
				buffer.write(data);
				data = null;
				p2 = PUPRawPacket.parseRaw(buffer, take2);
			}
			boolean hasP3 = false;
			PUPRawPacket p3 = null;
			if (hasP3 = reader.readBoolean()) {
				final int take3 = reader.readInt();
				data = new byte[take3];
				reader.readBytes(data, 0, take3);
				buffer.write(data);
				data = null;
				p3 = PUPRawPacket.parseRaw(buffer, take3);
			}
			event.activeState = reader.readByte();
			event.setPackets(p1, p2, p3);
			success = true;
		} catch (Exception ex) {} finally {
			PoolRegistry.putByteBuf(buffer);
		}
		return success;
	}
	
	/**
	 * Same packet layout as readEvent without the leading index and flag, then an int count and
	 * that many length-prefixed packets. On any exception the caught result is returned as is:
	 * null if it failed before createUpdate succeeded, otherwise the partly filled update.
	 */
	public static ActionUpdate readData(final ByteReader reader) {
		ActionUpdate update = null;
		reader.reset();
		ByteBuf buffer = null;
		try {
			buffer = PoolRegistry.getByteBuf();
			final int take = reader.readInt();
			byte[] data = new byte[take];
			reader.readBytes(data, 0, data.length);
			buffer.write(data);
			data = null;
			final PUPRawPacket p1 = PUPRawPacket.parseRaw(buffer, take);
			buffer.clear();
			boolean hasP2 = false;
			PUPRawPacket p2 = null;
			if (hasP2 = reader.readBoolean()) {
				final int take2 = reader.readInt();
				data = new byte[take2];
				reader.readBytes(data, 0, data.length);
				buffer.write(data);
				data = null;
				p2 = PUPRawPacket.parseRaw(buffer, take2);
			}
			boolean hasP3 = false;
			PUPRawPacket p3 = null;
			if (hasP3 = reader.readBoolean()) {
				final int take2 = reader.readInt();
				data = new byte[take2];
				reader.readBytes(data, 0, take2);
				buffer.write(data);
				data = null;
				p3 = PUPRawPacket.parseRaw(buffer, take2);
			}
			update = AreaMath.createUpdate(p1);
			if (hasP2) {
				update.primaryPacket = p2;
			}
			if (hasP3) {
				update.secondaryPacket = p3;
			}
			final int takeData = reader.readInt();
			update.allocatePackets(takeData);
			int index = 0;
			while (index < takeData) {
				final int takeChunk = reader.readInt();
				data = new byte[takeChunk];
				reader.readBytes(data, 0, data.length);
				buffer.write(data);
				data = null;
				update.getPackets()[index] = PUPRawPacket.parseRaw(buffer, takeChunk);
				buffer.clear();
				++index;
			}
		} catch (Exception ex) {} finally {
			PoolRegistry.putByteBuf(buffer);
		}
		return update;
	}
	
	/**
	 * Writes groupId, kind, mode and payloadLength, the size fields only for short modes, then the
	 * payload; the result is reader.position(), or 0 when nothing is written.
	 */
	public static int writeFragment(final ByteReader reader, final CachedBlob blob) {
		int bytesWritten = 0;
		reader.reset();
		final long cacheSize = blob.getCacheSize();
		// Blobs larger than this are not written
		if (cacheSize > 25600L) {
			return bytesWritten;
		}
		reader.writeShort(blob.groupId);
		reader.writeByte((byte) blob.kind);
		reader.writeByte((byte) blob.mode);
		reader.writeShort(blob.payloadLength);
		if (CachedBlob.isShortMode(blob.mode)) {
			reader.writeShort(blob.width);
			reader.writeShort(blob.height);
			reader.writeBoolean(blob.hasLeft);
			reader.writeBoolean(blob.hasRight);
		}
		reader.writeBytes(blob.payload, 0, blob.payload.length);
		bytesWritten = reader.position();
		return bytesWritten;
	}
	
	/**
	 * Mirrors writeFragment's layout; the payload array is sized from the stored payloadLength. It
	 * returns true whenever it completes, and read errors propagate to the caller.
	 */
	public static boolean readFragment(final ByteReader reader, final CachedBlob blob) {
		reader.reset();
		blob.groupId = reader.readShort();
		blob.kind = reader.readByte();
		blob.mode = reader.readByte();
		blob.payloadLength = reader.readShort();
		if (CachedBlob.isShortMode(blob.mode)) {
			blob.width = reader.readShort();
			blob.height = reader.readShort();
			blob.hasLeft = reader.readBoolean();
			blob.hasRight = reader.readBoolean();
		}
		final byte[] payload = new byte[blob.payloadLength];
		reader.readBytes(payload, 0, payload.length);
		blob.payload = payload;
		return true;
	}
	
}
