/*
 * Holds a set of rectangles and computes their byte length; reset clears both.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.Rectangle;

public final class RectanglePacket
				extends PUPPacket
{
	public Rectangle[] rects;

	public static int bitSize(int count)
	{
		// The length is 11 bits plus 59 per rectangle, rounded up to bytes.
		return (11 + (count * 59 + 7)) >> 3;
	}

	public final void reset()
	{
		length = 0;
		rects = null;
	}
}
