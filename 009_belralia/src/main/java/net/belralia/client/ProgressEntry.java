/*
 * Wraps a raw progress packet as a type-4 PacketGroup with zero capacity. It copies the values,
 * target, flags and rewards, and treats a target of 0 as already complete.
 */
package net.belralia.client;

import net.belralia.client.comms.protocol.pup.ProgressPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;

public final class ProgressEntry extends PacketGroup {

	public final int baseValue;
	public int currentValue;
	public final int maxValue;
	public int target;
	public final int[] rewards;
	public boolean complete;

	public ProgressEntry(PUPRawPacket packet) {
		super(4);
		payload = packet.getPayload();
		ProgressPacket packetData = (ProgressPacket) packet.getContent();
		packetId = packetData.packetId;
		order = 0;
		baseValue = packetData.baseValue;
		currentValue = packetData.currentValue;
		maxValue = packetData.maxValue;
		target = packetData.target;
		extra = packetData.extra;
		flags = packetData.flags;
		rewards = packetData.rewards;

		// A target of 0 marks the entry complete and clears ready.
		if (target == 0) {
			complete = true;
			ready = false;
		}

		setCapacity(0);
	}

	/**
	 * True when the target is 0 or flags are below the target. For example, flags 2 with target 5
	 * gives true, and flags 5 with target 5 gives false.
	 */
	public final boolean needsUpdate() {
		if (target == 0)
			return true;
		if (flags < target)
			return true;
		return false;
	}
}
