/*
 * Holds record packet fields and computes the record's byte length.
 */
package net.belralia.client.comms.protocol.pup;

public final class PupRecord
				extends PUPPacket
{
	public int size;

	public int flags;

	public int count;

	public boolean enabled;

	public byte[] data;

	public static int bitSize(int size, int flags)
	{
		// The length is a 44-bit header plus size bytes and 16 bits per flags unit, rounded up to
		// bytes.
		return (44 + (size << 3) + (flags << 4) + 7) >> 3;
	}
}
