/*
 * Holds the decoded fields of an image sequence and computes its wire size, which PUPRawPacket
 * uses both to wait for a whole packet and to set the consumed length.
 */
package net.belralia.client.comms.protocol.pup;

public final class ImageSequencePacket extends PUPPacket {

	public int width;
	public int height;
	public int count;
	public boolean hasSigns;
	public byte[] data;

	public static int computeSize (int imageCount, int nonPrintableCount) {
		// The 44-bit header (4+3+11+11+7+7+1) plus eight bits per code and sixteen per escape,
		// rounded up to bytes; 5 codes and 1 escape give (44+40+16+7)>>3 = 13.
		int size = 28 + 16 + (imageCount << 3) + (nonPrintableCount << 4) + 7;
		return size >> 3;
	}
}
