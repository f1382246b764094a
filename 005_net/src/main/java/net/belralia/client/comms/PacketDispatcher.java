package net.belralia.client.comms;

import net.belralia.client.ClientUtils;
import net.belralia.client.BaseSegment;
import net.belralia.client.ObjectStack;
import net.belralia.client.PacketSegment;
import net.belralia.client.PupBundle;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PayloadPacket;
import net.belralia.shared.ProtocolException;

/**
 * Packet dispatcher.
 * 
 * Combines fragmented payload packets and keeps queues of packet segments and
 * reply bundles that are handed to the comms listener once complete.
 */
public final class PacketDispatcher {

	/**
	 * List of packets waiting to be processed.
	 */
	private ObjectStack packetQueue;

	/**
	 * List of replies.
	 */
	private ObjectStack replyQueue;

	/**
	 * Previous partial packet not yet ready to be dispatched.
	 */
	private PayloadPacket partialPacket;

	/**
	 * Comms layer listener.
	 */
	private CommsSession listener;

	/**
	 * Previous reception state.
	 */
	private volatile int savedState;

	/**
	 * Reception state: 0 idle, 1 packet segment, 2 reply bundle.
	 */
	private volatile int state;

	/**
	 * Packet dispatcher constructor.
	 * @param listener
	 *            Reference to client comms managers
	 */
	public PacketDispatcher(CommsSession listener) {
		this.listener = listener;
		packetQueue = new ObjectStack(2);
		replyQueue = new ObjectStack(2);
		savedState = 0;
		state = 0;
	}

	/**
	 * Resets the state of the dispatcher.
	 */
	public synchronized void reset() {
		packetQueue.clear();
		replyQueue.clear();
		partialPacket = null;
		savedState = 0;
		state = 0;
	}

	/**
	 * Processes a PUP packet fragment.
	 * @param ap
	 *            Application packet
	 */
	public synchronized void handleFragment(PayloadPacket ap) {
		if(!ap.extended) {
			dispatchFragment(ap);
			return;
		}
		if(ap.extendedType == 0 && ap.extendedId == 1) {
			dispatchFragment(ap);
			return;
		}
		if(partialPacket == null) {
			if(ap.extendedType == 0) {
				partialPacket = ap;
				return;
			}
		} else {
			if(ap.sequence == partialPacket.sequence) {
				if(ap.extendedType == (partialPacket.extendedType + 1)) {
					if(ap.extendedType >= partialPacket.extendedId || ap.payload == null || partialPacket.payload == null
							|| ap.payloadLength != ap.payload.length || partialPacket.payloadLength != partialPacket.payload.length) {
						partialPacket = null;
						return;
					}
					ap.extendedId = partialPacket.extendedId;
					ap.detailX = partialPacket.detailX;
					ap.detailY = partialPacket.detailY;
					ap.hasTrailer = partialPacket.hasTrailer;
					ap.hasPadding = partialPacket.hasPadding;
					ap.payloadType = partialPacket.payloadType;
					ap.payloadLength += (partialPacket.payloadLength);
					byte[] payload = new byte[ap.payloadLength];
					System.arraycopy(partialPacket.payload, 0, payload, 0, partialPacket.payload.length);
					System.arraycopy(ap.payload, 0, payload, partialPacket.payload.length, ap.payload.length);
					ap.payload = payload;
					if(ap.extendedType != partialPacket.extendedId - 1) {
						partialPacket = ap;
						return;
					}
					dispatchFragment(ap);
				}
			} else {
				if(ap.extendedType == 0) {
					partialPacket = ap;
				}
			}
		}
	}

	/**
	 * Queues a packet segment for the given packet unless the queue is full.
	 * 
	 * @param s
	 *            Packet to enqueue
	 */
	public synchronized void enqueue(PUPRawPacket s) {
		if(packetQueue.isFull()) return;
		PacketSegment ps = new PacketSegment(s);
		packetQueue.push(s.sequence, ps);
		savedState = state;
		state = 1;
	}

	/**
	 * Attaches a packet to the segment at the top of the active queue.
	 * @param pr
	 *            Secondary packet
	 */
	public synchronized void setPrimaryPacket(PUPRawPacket pr) {
		BaseSegment cs;
		switch(state) {
		case 0:
			return;
		case 1:
			cs = (PacketSegment) packetQueue.peek();
			if(cs != null) cs.secondaryPacket = pr;
			break;
		case 2:
			cs = (PupBundle) replyQueue.peek();
			if(cs != null) cs.secondaryPacket = pr;
			break;
		}
	}

	/**
	 * Attaches a packet to the segment at the top of the active queue.
	 * @param pr
	 *            Tertiary packet
	 */
	public synchronized void setSecondaryPacket(PUPRawPacket pr) {
		BaseSegment cs;
		switch(state) {
		case 0:
			return;
		case 1:
			cs = (PacketSegment) packetQueue.peek();
			if(cs != null) cs.tertiaryPacket = pr;
			break;
		case 2:
			cs = (PupBundle) replyQueue.peek();
			if(cs != null) cs.tertiaryPacket = pr;
			break;
		}
	}

	/**
	 * Pops queued segments until the matching one is found and hands it to the
	 * listener.
	 * @param pupId
	 *            Id matched against the segment's pupId
	 * @param index
	 *            Segment index to set
	 */
	public synchronized void completeRequest(int pupId, int index) {
		PacketSegment cs = (PacketSegment) packetQueue.pop();
		while(cs != null) {
			if(cs.pupId == pupId) {
				cs.segmentIndex = index;
				savedState = state;
				state = 0;
				listener.notifyAttach(cs);
				break;
			}
			cs = (PacketSegment) packetQueue.pop();
		}
	}

	/**
	 * Creates a reply bundle for the packet and queues it unless the queue is
	 * full.
	 * @param s
	 *            PUP packet to enqueue
	 */
	public synchronized void enqueueReply(PUPRawPacket s) {
		if(replyQueue.isFull()) return;
		PupBundle pb = ClientUtils.createPacket(s);
		if(pb != null) {
			replyQueue.push(s.sequence, pb);
			savedState = state;
			state = 2;
		}
	}

	/**
	 * Adds a packet to the reply bundle at the top of the reply queue.
	 * @param pr
	 *            Reply packet to add to the bundle
	 */
	public synchronized void deliverReply(PUPRawPacket pr) {
		PupBundle pb = (PupBundle) replyQueue.peek();
		if(pb != null) pb.addPacket(pr);
	}

	/**
	 * Pops queued reply bundles until the matching one is found, restores the
	 * previous state and hands the bundle to the listener.
	 * @param pupId
	 *            Id matched against the bundle's pupId
	 */
	public synchronized void cancelReply(int pupId) {
		PupBundle pb = (PupBundle) replyQueue.pop();
		while(pb != null) {
			if(pb.pupId == pupId) {
				int saved = savedState;
				savedState = state;
				state = saved;
				listener.notifyNotice(pb);
				break;
			}
			pb = (PupBundle) replyQueue.pop();
		}
	}

	/**
	 * Hands a complete payload packet to the listener according to its payload
	 * type.
	 * @param apk
	 *            Application packet
	 */
	private synchronized void dispatchFragment(PayloadPacket apk) {
		if(apk.extended) partialPacket = null;
		switch(apk.payloadType) {
		case 0:
		case 1:
		case 2:
			listener.notifyStatus(apk);
			break;
		case 3:
		case 4:
			listener.notifyData(apk);
			break;
		case 9:
			deliverDecoded(apk);
			break;
		case 5:
		case 6:
		case 7:
		case 8:
			listener.notifyAlert(apk);
			break;
		default:
			throw rethrow(new ProtocolException(-226));
		}
	}

	/**
	 * Decompresses the payload and passes it to the listener.
	 * @param apk
	 *            Application packet
	 */
	private synchronized void deliverDecoded(PayloadPacket apk) {
		byte[] rawPayload = ClientUtils.gunzip(apk.payload);
		if(rawPayload != null) listener.receiveBytesIfOpen(rawPayload, rawPayload.length);
	}

	/**
	 * Throws a checked exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
