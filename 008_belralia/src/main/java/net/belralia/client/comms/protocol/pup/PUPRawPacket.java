/*
 * Splits a byte stream into raw packets and later turns each raw packet into a typed one. parseRaw
 * peeks at a 4-bit category and, for categories 3 and 8, a 3-bit subtype. It works out how many
 * bytes the packet takes and copies them into a new PUPRawPacket only once that many are buffered.
 * decode wraps that copy in a ByteBuf borrowed from PoolRegistry, hands it to the decoder matching
 * category and subtype, and gives the buffer back afterwards. Instances are poolable, so reset
 * clears what init set.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.AreaMath;
import net.belralia.client.Rectangle;
import net.belralia.client.caching.PoolRegistry;
import net.belralia.shared.ByteBuf;

public class PUPRawPacket extends Packet implements net.belralia.shared.Poolable {
  public boolean pendingFlag;
  /**
   * Holds the whole packet as copied by parseRaw, starting at the category bits, so decoders read
   * the header fields again.
   */
  private byte[] data;

  /**
   * Puts the instance back to its empty state, with -1 markers and no body, so a pooled instance
   * keeps no byte array.
   */
  public final void reset() {
    id = -1;
    category = -1;
    subtype = -1;
    data = null;
  }

  /**
   * Stores the given array itself, so the caller must not reuse it afterwards.
   */
  public final void init(int id, int category, int subtype, byte[] data) {
    this.id = id;
    this.category = category;
    this.subtype = subtype;
    this.data = data;
  }

  public final byte[] getData() {
    return data;
  }

  // Returns null while fewer bytes are buffered than the packet needs.
  public static PUPRawPacket parseRaw(ByteBuf buf, int length) {
    PUPRawPacket packet = null;
    int id = -1;
    boolean complete = false;
    int subtype = 0;
    // Bit offsets passed to peekBits count from the first bit of the packet; the category takes
    // bits 0 to 3.
    int category = buf.peekBits(4, 0);
    int size = 0;
    switch (category) {
      case 0:
        break;
      case 1:
        // Each minimum-length check makes sure every bit peeked for the size is already buffered;
        // here the last field ends at bit 38, inside the first 6 bytes.
        if (length < 6) {
          break;
        }

        id = buf.peekBits(16, 4);
        size = PUPTxtImgPacket.computeSize(buf.peekBits(6, 26), buf.peekBits(6, 32));
        complete = length >= size;
        break;
      case 2:
      case 4:
      case 5:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      // These categories leave complete false, so nothing is consumed and null comes back.
      default:
        break;
      case 3:
        subtype = buf.peekBits(3, 4);
        switch (subtype) {
          case 0:
            if (length < 6) {
              break;
            }

            size = PUPGlyphPacket.computeSize((byte) buf.peekBits(7, 29),
                (byte) buf.peekBits(7, 36));
            complete = length >= size;
            break;
          case 1:
            if (length < 2) {
              break;
            }

            int rectCount;
            size = PUPRectPacket.computeSize(rectCount = buf.peekBits(4, 7));
            complete = length >= size;
            break;
          case 2:
            if (length > 3) {
              size = PUPTxtSeqPacket.computeSize(buf.peekBits(6, 7), buf.peekBits(6, 13),
                  (byte) buf.peekBits(5, 19));
              complete = length >= size;
            }
            break;
          case 3:
            if (length >= 6) {
              size = 6;
              complete = length >= 6;
            }
            break;
          case 4:
            if (length >= 7) {
              size = 7 + buf.peekBits(8, 26) + buf.peekBits(16, 34);
              complete = length >= size;
            }
            break;
          case 5:
            if (length >= 11) {
              // For a 7-bit field of 5 at bit 63 the packet takes 9 + 10 = 19 bytes.
              size = 9 + (buf.peekBits(7, 63) << 1);
              complete = length >= size;
            }
            break;
          default:
            // An unknown subtype returns null at once without consuming any bytes.
            return packet;
        }
        break;
      case 6:
        if (length >= 6) {
          // The bit total is rounded up to whole bytes by adding 7 before shifting; with fields 2
          // and 3 it is (70 + 33 + 7 + 44) >> 3 = 154 >> 3 = 19 bytes.
          size = (35 * buf.peekBits(4, 23) + 11 * buf.peekBits(8, 27) + 7 + 44) >> 3;
          complete = length >= size;
        }
        break;
      case 7:
        if (length >= 7) {
          // Uses the same rounding to bytes; if bitCount gives 3 and the 4-bit field is 2, this is
          // (49 + 3 * 8 + 7) >> 3 = 80 >> 3 = 10 bytes.
          size = (49 + AreaMath.bitCount(buf.peekBits(24, 21)) * (buf.peekBits(4, 45) + 4 + 2)
              + 7) >> 3;
          complete = length >= size;
        }
        break;
      case 8:
        subtype = buf.peekBits(3, 4);
        switch (subtype) {
          case 0:
            if (length < 6) {
              break;
            }

            id = buf.peekBits(12, 7);
            size = SettingsPacket.computeSize(buf.peekBits(7, 35));
            complete = length >= size;
            break;
          case 1:
            if (length < 7) {
              break;
            }

            id = buf.peekBits(12, 7);
            size = 7;
            // The length check already covers the fixed 7 bytes, so the packet is complete without
            // a further comparison.
            complete = true;
            break;
          case 2:
            if (length >= 4) {
              // One length byte per section follows the 4-byte header, and the body is header plus
              // those bytes plus every section; two sections of 3 and 5 bytes give 6 + 8 = 14.
              int sectionCount = buf.peekBits(8, 24);
              int total = sectionCount + 4;
              // The strict comparison means at least one byte past the section-length bytes must
              // be buffered before they are summed.
              if (length > total) {
                // each section length is one byte following the count
                int offset = 32;
                for (int section = 0; section < sectionCount; section++) {
                  total += buf.peekBits(8, offset);
                  offset += 8;
                }
                if (length >= total) {
                  id = buf.peekBits(16, 8);
                  byte[] body = new byte[total];
                  // This subtype builds its packet here and returns directly, skipping the shared
                  // size check at the end.
                  buf.readBytes(body, total);
                  packet = new PUPRawPacket();
                  packet.init(id, category, subtype, body);
                }
              }
            }

            return packet;
          case 3:
            if (length < 7) {
              break;
            }

            id = buf.peekBits(12, 10);
            size = DialogPacket.computeSize(buf.peekBits(8, 22), buf.peekBits(8, 30),
                buf.peekBits(8, 38), buf.peekBits(8, 46));
            complete = length >= size;
            break;
          case 4:
            if (length < 12) {
              break;
            }

            id = buf.peekBits(12, 7);
            size = StatusPacket.computeSize(buf.peekBits(7, 57));
            complete = length >= size;
            break;
          case 5:
            if (length < 8) {
              break;
            }

            id = buf.peekBits(12, 7);
            size = 8;
            complete = true;
            break;
          case 6:
            int bodyLength;
            if (length >= 4) {
              // A 10-bit field of 20 at bit 22 means a 24-byte packet.
              bodyLength = 4 + buf.peekBits(10, 22);
              if (length >= bodyLength) {
                id = buf.peekBits(12, 7);
                byte[] body = new byte[bodyLength];
                buf.readBytes(body, bodyLength);
                packet = new PUPRawPacket();
                packet.init(id, category, subtype, body);
              }
            }

            return packet;
          case 7:
            if (length >= 5) {
              int fixedLength = 5;
              // The fixed 5 bytes are copied as soon as they are buffered, with no size field to
              // read.
              id = buf.peekBits(12, 7);
              byte[] body = new byte[fixedLength];
              buf.readBytes(body, fixedLength);
              packet = new PUPRawPacket();
              packet.init(id, category, subtype, body);
            }

            return packet;
          default:
            return packet;
        }
        break;
      case 15:
        return packet;
    }

    // Shared tail for every branch that only set size and complete; readBytes is skipped when size
    // is zero, leaving an empty body.
    if (complete) {
      byte[] body = new byte[size];
      if (size != 0) {
        buf.readBytes(body, size);
      }

      packet = new PUPRawPacket();
      packet.init(id, category, subtype, body);
    }

    return packet;
  }

  public final Packet decode() {
    try {
      Packet result = null;
      // The finally block returns the borrowed buffer to the pool even if a decoder throws.
      ByteBuf buf = PoolRegistry.getByteBuf();

      try {
        buf.setData(this.data);
        PUPTxtImgPacket txtImgPacket;
        PUPTxtSeqPacket txtSeqPacket;
        switch (this.category) {
          case 1:
            (txtImgPacket = PoolRegistry.getTxtImgPacket()).parseData(buf);
            result = txtImgPacket;
            break;
          case 2:
          case 4:
          case 5:
          case 6:
          case 7:
          default:
            return result;
          case 3:
            switch (this.subtype) {
              case 0: {
                // Glyph and rectangle results are shared instances from PoolRegistry, so the next
                // decode of the same kind overwrites them; callers must use the result first.
                PUPGlyphPacket glyphPacket = PoolRegistry.glyphPacket;
                glyphPacket.category = buf.readBits(4);
                glyphPacket.subtype = buf.readBits(3);
                glyphPacket.originX = buf.readBits(-11);
                glyphPacket.originY = buf.readBits(-11);
                glyphPacket.entryCount = buf.readBits(7);
                int escapeCount = buf.readBits(7);
                glyphPacket.compressed = buf.readBits(1) != 0;
                // Escaped entries take three bytes instead of one; 3 entries with 1 escape need 3
                // + 1 * 2 = 5 bytes.
                glyphPacket.data = new byte[glyphPacket.entryCount + escapeCount * 2];
                int pos = 0;
                for (int index = 0; index < glyphPacket.entryCount; index++) {
                  byte value = buf.readByteBits(8);
                  glyphPacket.data[pos++] = value;
                  // A 0xFF byte marks an escape and pulls the next two bytes into the array after
                  // it.
                  if (value == -1 || value == 255) {
                    glyphPacket.data[pos++] = buf.readByteBits(8);
                    glyphPacket.data[pos++] = buf.readByteBits(8);
                  }
                }
                glyphPacket.size = PUPGlyphPacket.computeSize(glyphPacket.entryCount, escapeCount);
                result = PoolRegistry.glyphPacket;
                break;
              }
              case 1: {
                PUPRectPacket rectPacket = PoolRegistry.rectPacket;
                rectPacket.category = buf.readBits(4);
                rectPacket.subtype = buf.readBits(3);
                // The count is 4 bits wide, so at most 15 rectangles are read.
                int remaining = buf.readBits(4);
                rectPacket.rects = new Rectangle[remaining];
                int rectIndex = 0;
                while (remaining-- > 0) {
                  int x = buf.readBits(-11);
                  int y = buf.readBits(-11);
                  int width = buf.readBits(9);
                  int height = buf.readBits(9);
                  byte style = buf.readByteBits(4);
                  boolean leftEdge = buf.readByteBits(1) != 0;
                  boolean topEdge = buf.readByteBits(1) != 0;
                  boolean rightEdge = buf.readByteBits(1) != 0;
                  boolean bottomEdge = buf.readByteBits(1) != 0;
                  byte red = buf.readByteBits(3);
                  byte green = buf.readByteBits(3);
                  byte blue = buf.readByteBits(3);
                  // Two bits after the colour components are read and dropped so the next
                  // rectangle starts at the right bit.
                  buf.readByteBits(2);
                  // Combines the three 3-bit components read above into a single colour value.
                  int color = AreaMath.packColor(red, green, blue);
                  Rectangle rect = new Rectangle();
                  rect.x = x;
                  rect.y = y;
                  rect.width = width;
                  rect.height = height;
                  rect.leftEdge = leftEdge;
                  rect.topEdge = topEdge;
                  rect.rightEdge = rightEdge;
                  rect.bottomEdge = bottomEdge;
                  rect.style = style;
                  rect.color = color;
                  rectPacket.rects[rectIndex] = rect;
                  rectIndex++;
                }
                rectPacket.size = PUPRectPacket.computeSize(rectPacket.rects.length);
                result = PoolRegistry.rectPacket;
                break;
              }
              case 2:
                (txtSeqPacket = PoolRegistry.getTxtSeqPacket()).parseData(buf);
                result = txtSeqPacket;
                break;
              case 3:
                result = StatePacket.decode(buf);
                break;
              case 4:
                result = PUPStringPacket.decode(buf);
                break;
              case 5:
                result = LayoutPacket.parse4(buf);
            }
            break;
          case 8:
            switch (this.subtype) {
              case 0:
                result = SettingsPacket.decode(buf);
                break;
              case 1:
                result = PUPSpritePacket.decode(buf);
                break;
              case 2:
              case 5:
              case 6:
              case 7:
              default:
                // These subtypes have no decoder here, so result stays null.
                break;
              case 3:
                result = DialogPacket.parse5(buf);
                break;
              case 4:
                result = StatusPacket.decode(buf);
            }
        }
      } finally {
        PoolRegistry.putByteBuf(buf);
      }

      return result;
    } catch (Throwable thrown) {
      // Whatever a decoder throws passes on unchanged, checked exceptions included.
      throw rethrowUnchecked(thrown);
    }
  }

  // Rethrows checked exceptions without declaring them.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    // T is inferred as RuntimeException at the call site, so the cast lets a checked exception
    // through, and the return type exists only so callers can write throw, as the method never
    // returns.
    throw (T) thrown;
  }
}
