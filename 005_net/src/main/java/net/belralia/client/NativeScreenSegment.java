/*
 * Parses and frames one bit-packed screen segment in the PUP protocol. buildRaw peeks at the fixed
 * header in a ByteBuf, adds up the header size and the string lengths, and cuts out exactly that
 * many bytes into a PUPRawPacket, or returns null while the packet is incomplete. The constructor
 * re-reads those bytes from a pooled ByteBuf: a 4-bit segment type, a 12-bit pupId, four 8-bit
 * string lengths, type-specific fields, and then UTF-8 strings in order. Protocol errors are
 * rethrown with a context label, and the pooled buffer is always released.
 */
package net.belralia.client;

import net.belralia.client.caching.PoolRegistry;
import net.belralia.client.comms.protocol.pup.PUPPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

public final class NativeScreenSegment
  extends PupBundle {

  public int segmentType;

  public String title;

  public String text;

  public String label;

  public String extra;

  public String detail;

  public String note;

  public int paramA;

  public int paramB;

  public NativeScreenSegment(
    PUPRawPacket base
  ) {
    super(
      3
    );
    ByteBuf bb = null;
    try {
      data =
        base.getBytes();
      // Pooled buffer; the finally block returns it on both success and failure.
      bb =
        PoolRegistry.acquireBuffer();
      bb.setBytes(data);
      // The first 8 bits are skipped and are not stored.
      bb.readBits(8);
      segmentType = bb.readBits(4);
      pupId =
        bb.readBits(12);
      // The four lengths are in bytes and match the UTF-8 payloads that follow the header in this
      // same order.
      int titleLen =
        bb.readBits(8);
      int textLen =
        bb.readBits(8);
      int labelLen =
        bb.readBits(8);
      int extraLen =
        bb.readBits(8);
      int detailLen = 0;
      int noteLen = 0;
      // Type 0 has an 8-byte header: 8+4+12+32 bits plus a 3-bit packet index and 5 padding bits.
      if (segmentType == 0) {
        int pktIndex =
          bb.readBits(3);
        bb.readBits(5);
        allocatePackets(pktIndex);
      } else {
        // Other types add detail and note lengths and 16 skipped bits; types 1, 3 and 4 then read
        // 8 more bits, giving 12 bytes, and type 2 stops at 11.
        detailLen =
          bb.readBits(8);
        noteLen =
          bb.readBits(8);
        bb.readBits(16);
        switch (segmentType) {
          case 1:
            paramA = bb.readBits(4);
            bb.readBits(4);
            break;
          case 3:
            paramB = bb.readBits(8);
            break;
          case 4:
            bb.readBits(8);
            break;
        }
        allocatePackets(0);
      }
      // A zero length leaves the string null instead of empty.
      if (titleLen > 0) {
        byte[] buf =
          new byte[titleLen];
        bb.readBytes(
          buf,
          titleLen
        );
        title =
          ClientUtils.decodeUtf8(
            buf
          );
      }
      if (textLen > 0) {
        byte[] buf =
          new byte[textLen];
        bb.readBytes(
          buf,
          textLen
        );
        text =
          ClientUtils.decodeUtf8(
            buf
          );
      }
      if (labelLen > 0) {
        byte[] buf =
          new byte[labelLen];
        bb.readBytes(
          buf,
          labelLen
        );
        label =
          ClientUtils.decodeUtf8(
            buf
          );
      }
      if (extraLen > 0) {
        byte[] buf =
          new byte[extraLen];
        bb.readBytes(
          buf,
          extraLen
        );
        extra =
          ClientUtils.decodeUtf8(
            buf
          );
      }
      // Only non-zero types carry detail and note strings.
      if (segmentType != 0) {
        if (detailLen > 0) {
          byte[] buf =
            new byte[detailLen];
          bb.readBytes(
            buf,
            detailLen
          );
          detail =
            ClientUtils.decodeUtf8(
              buf
            );
        }
        if (noteLen > 0) {
          byte[] buf =
            new byte[noteLen];
          bb.readBytes(
            buf,
            noteLen
          );
          note =
            ClientUtils.decodeUtf8(
              buf
            );
        }
      }
    } catch (
      ProtocolException e
    ) {
      // Adds a label naming this parser to the ProtocolException.
      PUPPacket.throwWithContext(
        e,
        "NativeScreenSegment.extractFromRaw"
      );
    } finally {
      PoolRegistry.releaseBuffer(
        bb
      );
    }
  }

  public NativeScreenSegment() {
    super(3);
  }

  /**
   * Returns a raw packet holding every byte of one segment, or null when fewer than available
   * bytes cover it; nothing is consumed until the full size is known.
   */
  public static PUPRawPacket buildRaw(
    int type,
    int subtype,
    ByteBuf src,
    int available
  ) {
    PUPRawPacket result = null;
    try {
      // The fixed header fields sit in the first 8 bytes, which are peeked without moving the read
      // position.
      if (available > 7) {
        int segmentType =
          src.peekBits(4, 8);
        int hdr0 =
          src.peekBits(8, 24);
        int hdr1 =
          src.peekBits(8, 32);
        int hdr2 =
          src.peekBits(8, 40);
        int hdr3 =
          src.peekBits(8, 48);
        int offset = 0;
        boolean hasIndex = false;
        // offset is the header size in bytes and matches what the constructor reads for each type;
        // hasIndex marks the types that add detail and note lengths.
        switch (segmentType) {
          case 0:
            offset = 8;
            hasIndex = false;
            break;
          case 1:
            offset = 12;
            hasIndex = true;
            break;
          case 2:
            offset = 11;
            hasIndex = true;
            break;
          case 3:
            offset = 12;
            hasIndex = true;
            break;
          case 4:
            offset = 12;
            hasIndex = true;
            break;
        }
        // For example, type 2 with lengths 5, 0, 3, 0, a detail length of 4 and a note length of 0
        // needs 11 + 8 + 4 = 23 bytes.
        int totalBytes =
          offset +
          (hdr0 + hdr1 + hdr2 + hdr3);

        if (hasIndex) {
          totalBytes +=
            src.peekBits(
              8,
              56
            ) +
            src.peekBits(
              8,
              64
            );
        }

        if (available >= totalBytes) {
          // The same 12-bit field at bit 12 that the constructor reads as pupId.
          int pupId =
            src.peekBits(12, 12);
          byte[] buf =
            new byte[totalBytes];
          src.readBytes(
            buf,
            totalBytes
          );
          result =
            new PUPRawPacket();
          result.initFields(
            pupId,
            type,
            subtype,
            buf
          );
        }
      }
    } catch (
      ProtocolException e
    ) {
      PUPPacket.throwWithContext(
        e,
        "NativeScreenSegment.makeRaw"
      );
    }
    return result;
  }
}
