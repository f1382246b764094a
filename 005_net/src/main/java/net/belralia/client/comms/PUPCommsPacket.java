package net.belralia.client.comms;

import net.belralia.client.comms.protocol.pup.PUPPacket;
import net.belralia.shared.Resettable;

/**
 * PUP packet representation.
 */
public class PUPCommsPacket extends PUPPacket implements Resettable {

	/**
	 * Packet type code as read (the same value as type).
	 */
	public int typeCode;
	/**
	 * Session id of the packet.
	 */
	public int sessionId;
	/**
	 * Position of this packet among its fragments.
	 */
	public int fragmentIndex;
	/**
	 * Total number of fragments.
	 */
	public int fragmentCount;
	/**
	 * PUP packet flags.
	 */
	public int flags;
	/**
	 * Type of the message the packet is carrying.
	 */
	public int messageType;
	/**
	 * Attached data has been encrypted.
	 */
	public boolean encrypted;
	/**
	 * Attached data has been compressed.
	 */
	public boolean compressed;
	/**
	 * Message is high priority.
	 */
	public boolean urgent;
	/**
	 * Id of the channel the packet is transmitted over.
	 */
	public short channelId;
	/**
	 * Timestamp of the packet.
	 */
	public long timestamp;
	/**
	 * List of message tags.
	 */
	public String[] tags;
	/**
	 * Message priority level.
	 */
	public byte priority;

	/**
	 * Packet data reset.
	 */
	public final void reset() {
		// -1 marks every numeric field as unset. The exceptions are priority, which resets to 0,
		// and the flags, which reset to false.
		typeCode = -1;
		sessionId = -1;
		fragmentIndex = -1;
		fragmentCount = -1;
		flags = -1;
		messageType = -1;
		encrypted = false;
		compressed = false;
		urgent = false;
		channelId = -1;
		timestamp = -1;
		tags = null;
		priority = 0;
	}
}
