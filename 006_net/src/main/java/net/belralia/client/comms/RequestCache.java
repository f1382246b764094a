/*
 * Combines a fixed-capacity ring of CacheEntry objects, looked up by entry id, with static
 * builders that pack client requests into byte arrays. Each BitWriter-based builder starts with
 * its own 4-bit leading value and then packs fixed-width fields. Where strings appear, their
 * length fields come before all the string bodies. Every builder that uses BitWriter.getInstance()
 * is static synchronized, so these builders run one at a time on the class lock. buildHttpRequest
 * instead produces a plain-text HTTP GET.
 */
package net.belralia.client.comms;

import java.io.UnsupportedEncodingException;

import net.belralia.client.CacheEntry;
import net.belralia.client.PacketUtil;
import net.belralia.shared.BitWriter;
import net.belralia.shared.CacheException;

public class RequestCache
{
  private int capacity;
  /**
   * Position of the most recent write, -1 before the first add, so the first entry goes to slot 0.
   */
  private int nextSlot;
  private CacheEntry[] entries;

  public RequestCache()
  {
  }

  public RequestCache(int capacity)
  {
    nextSlot = -1;
    entries = new CacheEntry[capacity];
    this.capacity = capacity;
  }

  public synchronized void clear()
  {
    PacketUtil.clearEntries(entries);
    // Resetting nextSlot makes the next add write slot 0 again.
    nextSlot = -1;
  }

  public synchronized boolean addAll(CacheEntry[] array)
  {
    for (int i = 0; i < array.length; i++)
    {
      add(array[i]);
    }

    // Returns false in every case; entries whose id is already stored are skipped by add.
    return false;
  }

  // Entries are stored in a ring buffer; the oldest slot is overwritten when full
  public synchronized boolean add(CacheEntry cacheEntry)
  {
    boolean added = false;
    // Example with capacity 3: nextSlot goes from -1 to 0, 1 and 2, and the fourth new id lands at
    // (2+1)%3 = 0. A duplicate id returns false without advancing nextSlot.
    if (indexOf(cacheEntry.id) == -1)
    {
      nextSlot = ++nextSlot % capacity;
      entries[nextSlot] = cacheEntry;
      added = true;
    }
    return added;
  }

  /**
   * The argument is matched against entry ids, not used as an array index; the result is null when
   * no entry has that id.
   */
  public synchronized CacheEntry get(int slot)
  {
    CacheEntry cacheEntry = null;

    int index = indexOf(slot);
    if (index != -1)
    {
      cacheEntry = entries[index];
    }

    return cacheEntry;
  }

  private int indexOf(int slot)
  {
    // Linear scan that returns the first matching position and skips empty slots.
    int found = -1;
    for (int i = 0; i < entries.length; i++)
    {
      CacheEntry cacheEntry = entries[i];
      if (cacheEntry != null && cacheEntry.id == slot)
      {
        found = i;
        break;
      }
    }
    return found;
  }

  public static byte[] buildHttpRequest(String endPoint, long timeStamp) throws CacheException
  {
    // Lines end in CRLF, and the final extra CRLF makes the blank line that ends the header block.
    String str1 = "\r\n";
    String str2 = ": ";

    StringBuffer sb = new StringBuffer();
    sb.append("GET / HTTP/1.1").append(str1);
    sb.append("Host: ").append(endPoint).append(str1);
    sb.append("LoadId").append(str2).append(timeStamp).append(str1);
    // By the HTTP standard, max-age is in seconds, so 43200 lets the response be cached for twelve
    // hours.
    sb.append("Cache-Control").append(str2).append("max-age=43200").append(str1);
    sb.append("Connection").append(str2).append("keep-alive").append(str1);
    sb.append(str1);

    byte[] bytes;
    try
    {
      String str = sb.toString();
      bytes = str.getBytes("US-ASCII");
    }
    catch (UnsupportedEncodingException e)
    {
      // An encoding failure becomes CacheException -19.
      throw new CacheException(-19);
    }
    return bytes;
  }

  public static synchronized byte[] buildLoginRequest(String programName, int programVersion,
    long sessionId, long timeStamp, int partnerId, boolean fullPrice, int w1, int h1, short siteAge,
    boolean oggOk, boolean webpOk, int bps, int clampNPOT, int kioskMode, byte rtmpMode,
    int rtmpPort, String slaLevel, int viewerAge, long ownerId, String siteName,
    String siteCategory, String context, boolean allowPhone, boolean vizStats, String slaName,
    long channelId, long legacyChannel, boolean appSecure, String subscriptionId, String secdex,
    short buildNumber, int platform, boolean vaultPreferred, String vizHost,
    boolean emailVerified, boolean mobileVerified, boolean gdprEnabled,
    boolean cancellingRequest) throws CacheException
  {
    byte[] bytes;
    BitWriter writer = BitWriter.getInstance();
    // The first block totals 47 bits (five 4-bit fields, then 1, 12, 12, 1 and 1), which
    // alignToByte pads to 48.
    writer.writeBits(2, 4);
    writer.writeBits(programVersion, 4);
    writer.writeBits(bps, 4);
    writer.writeBits(clampNPOT, 4);
    writer.writeBits(kioskMode, 4);
    writer.writeBits(fullPrice ? 1 : 0, 1);
    writer.writeBits(w1, 12);
    writer.writeBits(h1, 12);
    writer.writeBits(oggOk ? 1 : 0, 1);
    writer.writeBits(vaultPreferred ? 1 : 0, 1);
    writer.alignToByte();

    writer.writeLong(sessionId);
    writer.writeBits(webpOk ? 1 : 0, 1);
    writer.writeBits(siteAge, 15);
    writer.writeBits(viewerAge, 8);
    writer.writeLong(ownerId);

    // Each string is trimmed before it is measured and again before it is written, and each field
    // has its own error code. Only slaLevel's length uses 8 bits; the others use 16.
    int slaLevelLength = slaLevel == null ? 0 : utf8Length(slaLevel.trim(), -20);
    writer.writeBits(slaLevelLength, 8);

    // A literal "null" site name is sent as absent
    if (siteName != null && siteName.trim().equalsIgnoreCase("null"))
    {
      siteName = null;
    }

    int siteNameLength = siteName == null ? 0 : utf8Length(siteName.trim(), -21);
    writer.writeBits(siteNameLength, 16);

    int siteCategoryLength = siteCategory == null ? 0 : utf8Length(siteCategory.trim(), -22);
    int contextLength = context == null ? 0 : utf8Length(context.trim(), -23);
    writer.writeBits(siteCategoryLength, 16);
    writer.writeBits(contextLength, 16);

    // Seven flag bits follow 56 bits of length fields, giving 63 bits, which alignToByte pads to
    // 64.
    writer.writeBits(allowPhone ? 1 : 0, 1);
    writer.writeBits(vizStats ? 1 : 0, 1);
    writer.writeBits(appSecure ? 1 : 0, 1);
    writer.writeBits(emailVerified ? 1 : 0, 1);
    writer.writeBits(mobileVerified ? 1 : 0, 1);
    writer.writeBits(gdprEnabled ? 1 : 0, 1);
    writer.writeBits(cancellingRequest ? 1 : 0, 1);
    writer.alignToByte();
    writer.writeLong(channelId);
    writer.writeLong(legacyChannel);
    writer.writeLong(timeStamp);

    int slaNameLength = slaName == null ? 0 : utf8Length(slaName.trim(), -29);
    writer.writeBits(slaNameLength, 16);
    writer.writeInt(partnerId);

    int subscriptionIdLength = subscriptionId == null ? 0 : utf8Length(subscriptionId.trim(), -38);
    writer.writeBits(subscriptionIdLength, 16);

    int secdexLength = secdex == null ? 0 : utf8Length(secdex.trim(), -39);
    writer.writeBits(secdexLength, 16);
    writer.writeBits(rtmpMode, 8);
    writer.writeBits(rtmpPort, 16);
    writer.writeBits(buildNumber, 16);
    writer.writeInt(platform);

    int vizHostLength = vizHost == null ? 0 : utf8Length(vizHost.trim(), -40);
    writer.writeBits(vizHostLength, 16);

    // String bodies come after all the fixed fields, in the same order as their length fields; a
    // zero length, from null or blank input, writes no body.
    if (slaLevelLength != 0)
    {
      writeString(slaLevel.trim(), writer, -20, slaLevelLength);
    }
    if (siteNameLength != 0)
    {
      writeString(siteName.trim(), writer, -21, siteNameLength);
    }
    if (siteCategoryLength != 0)
    {
      writeString(siteCategory.trim(), writer, -22, siteCategoryLength);
    }
    if (contextLength != 0)
    {
      writeString(context.trim(), writer, -23, contextLength);
    }
    if (slaNameLength != 0)
    {
      writeString(slaName.trim(), writer, -29, slaNameLength);
    }
    if (subscriptionIdLength != 0)
    {
      writeString(subscriptionId.trim(), writer, -38, subscriptionIdLength);
    }
    if (secdexLength != 0)
    {
      writeString(secdex.trim(), writer, -39, secdexLength);
    }
    if (vizHostLength != 0)
    {
      writeString(vizHost.trim(), writer, -40, vizHostLength);
    }
    bytes = writer.toByteArray();
    return bytes;
  }

  public static synchronized byte[] buildIntArrayRequest(int requestType, int sessionId, int index, int[] values, int count) throws CacheException
  {
    byte[] bytes;
    // index is the number of pairs; when it is positive, values must exist and hold at least index
    // * count ints, or -229 is thrown.
    if (index > 0)
    {
      if (values == null)
      {
        throw new CacheException(-229);
      }
      if (values.length < index * count)
      {
        throw new CacheException(-229);
      }
    }
    BitWriter writer = BitWriter.getInstance();
    // The header is 16 bits: tag 11, three zero bits and a 9-bit requestType.
    writer.writeBits(11, 4);
    writer.writeBits(0, 3);
    writer.writeBits(requestType, 9);
    writer.writeInt(sessionId);
    writer.writeBits(index, 8);
    if (values != null)
    {
      int end = index * count;
      // Steps through the groups by count and writes the first two ints of each. For example,
      // index 2 and count 2 give end 4 and write values[0] through values[3].
      for (int j = 0; j < end; j += count)
      {
        writer.writeInt(values[j]);
        writer.writeInt(values[j + 1]);
      }
    }
    bytes = writer.toByteArray();
    return bytes;
  }

  public static synchronized byte[] buildNameRequest(int requestType, String name, String partnerName) throws CacheException
  {
    byte[] bytes;
    BitWriter writer = BitWriter.getInstance();
    // The 14 header bits are padded to 16 before the lengths. name is measured and written
    // untrimmed, unlike partnerName.
    writer.writeBits(13, 4);
    writer.writeBits(Math.abs(requestType), 10);
    writer.alignToByte();

    int nameLength = utf8Length(name, -30);
    writer.writeBits(nameLength, 8);

    int partnerNameLength = partnerName == null ? 0 : utf8Length(partnerName.trim(), -30);
    writer.writeBits(partnerNameLength, 8);
    writeString(name, writer, -30, nameLength);
    if (partnerNameLength != 0)
    {
      writeString(partnerName.trim(), writer, -30, partnerNameLength);
    }
    bytes = writer.toByteArray();
    return bytes;
  }

  public static synchronized byte[] buildFlagRequest(int requestType, int sessionId, boolean lengthFlag)
  {
    byte[] bytes;
    BitWriter writer = BitWriter.getInstance();
    // Fits in 24 bits: tag, flag, a 2-bit sessionId, one zero bit and a 16-bit requestType.
    writer.writeBits(1, 4);
    writer.writeBits(lengthFlag ? 1 : 0, 1);
    writer.writeBits(sessionId, 2);
    writer.writeBits(0, 1);
    writer.writeBits(requestType, 16);
    bytes = writer.toByteArray();
    return bytes;
  }

  public static synchronized byte[] buildPairRequest(int requestType, int sessionId)
  {
    BitWriter writer = BitWriter.getInstance();
    // Eleven bits in all, with no alignment call.
    writer.writeBits(4, 4);
    writer.writeBits(requestType, 3);
    writer.writeBits(sessionId, 4);
    return writer.toByteArray();
  }

  public static synchronized byte[] buildPingRequest()
  {
    byte[] bytes;
    BitWriter writer = BitWriter.getInstance();
    writer.writeBits(3, 4);
    bytes = writer.toByteArray();
    return bytes;
  }

  public static synchronized byte[] buildLongArrayRequest(int requestType, long[] values)
  {
    byte[] bytes;
    BitWriter writer = BitWriter.getInstance();
    writer.writeBits(0, 4);
    writer.writeBits(requestType, 3);
    writer.alignToByte();
    // values must have at least eight elements; exactly values[0] to values[7] are sent.
    writer.writeLong(values[0]);
    writer.writeLong(values[1]);
    writer.writeLong(values[2]);
    writer.writeLong(values[3]);
    writer.writeLong(values[4]);
    writer.writeLong(values[5]);
    writer.writeLong(values[6]);
    writer.writeLong(values[7]);
    bytes = writer.toByteArray();
    return bytes;
  }

  public static synchronized byte[] buildIntMatrixRequest(int[][] values)
  {
    byte[] bytes;
    BitWriter writer = BitWriter.getInstance();
    writer.writeBits(8, 4);
    int elementCount = values.length;
    writer.writeBits(0, 4);
    writer.writeBits(elementCount, 8);
    // Each row adds its first two ints as 8 and 24 bits, so three rows give 16 header bits plus
    // 96, or 112 bits.
    for (int i = 0; i < elementCount; i++)
    {
      int[] pair = values[i];
      writer.writeBits(pair[0], 8);
      writer.writeBits(pair[1], 24);
    }
    bytes = writer.toByteArray();
    return bytes;
  }

  public static synchronized byte[] buildShortArrayRequest(int requestType, int count, short[] values) throws CacheException
  {
    // The non-flagged variant sends the extended bit as 0.
    return buildShortArrayFlaggedRequest(requestType, count, values, false);
  }

  public static synchronized byte[] buildShortArrayFlaggedRequest(int requestType, int count, short[] values, boolean extended) throws CacheException
  {
    byte[] bytes;
    // count must be in 1..values.length; only the first count values are written, 16 bits each,
    // after a 16-bit header.
    if (count <= 0 || count > values.length)
    {
      throw new CacheException(-36);
    }
    BitWriter writer = BitWriter.getInstance();
    writer.writeBits(5, 4);
    writer.writeBits(requestType, 3);
    writer.writeBits(extended ? 1 : 0, 1);
    writer.writeBits(count, 8);
    for (int i = 0; i < count; i++)
    {
      writer.writeBits(values[i], 16);
    }
    bytes = writer.toByteArray();
    return bytes;
  }

  public static synchronized byte[] buildStringListRequest(int requestType, boolean repeat, byte[] flags, String[] strings) throws CacheException
  {
    byte[] bytes;
    BitWriter writer = BitWriter.getInstance();
    writer.writeBits(9, 4);
    // A null array counts as zero strings, and the count has only a 3-bit field.
    int stringCount = strings != null ? strings.length : 0;
    writer.writeBits(repeat ? 1 : 0, 1);
    writer.writeBits(stringCount, 3);
    writer.writeBits(requestType, 16);
    if (flags != null)
    {
      for (int i = 0; i < flags.length; i++)
      {
        // Each flag byte takes 4 bits, and alignToByte pads after the last one.
        writer.writeBits(flags[i], 4);
      }
    }
    writer.alignToByte();
    // All 16-bit byte lengths are written first, then all bodies, with strings untrimmed. A null
    // string throws -35 before any body is written. Example: {"ab", "ü"} gives lengths 2 and 2.
    for (int j = 0; j < stringCount; j++)
    {
      if (strings[j] == null)
      {
        throw new CacheException(-35);
      }
      try
      {
        byte[] strByte = strings[j].getBytes("UTF-8");
        writer.writeBits(strByte.length, 16);
      }
      catch (UnsupportedEncodingException e)
      {
        throw new CacheException(-30);
      }
    }
    for (int j = 0; j < stringCount; j++)
    {
      // Passing -1 tells writeString to write each whole string.
      writeString(strings[j], writer, -30, -1);
    }
    bytes = writer.toByteArray();
    return bytes;
  }

  public static synchronized byte[] buildRangeRequest(int start, int end)
  {
    byte[] bytes;
    BitWriter writer = BitWriter.getInstance();
    writer.writeBits(7, 4);
    // Twenty-nine bits: tag, a 7-bit start, a zero bit and a 17-bit end.
    writer.writeBits(start, 7);
    writer.writeBits(0, 1);
    writer.writeBits(end, 17);
    bytes = writer.toByteArray();
    return bytes;
  }

  public static synchronized byte[] buildCoordinateRequest(double latitude, double longitude)
  {
    byte[] bytes;
    BitWriter writer = BitWriter.getInstance();
    writer.writeBits(12, 4);
    writer.writeBits(0, 3);
    // The 7 header bits are padded to 8, and each coordinate is sent as its 64-bit IEEE 754
    // pattern from doubleToLongBits.
    writer.alignToByte();
    writer.writeLong(Double.doubleToLongBits(latitude));
    writer.writeLong(Double.doubleToLongBits(longitude));
    bytes = writer.toByteArray();
    return bytes;
  }

  public static synchronized byte[] buildSimpleRequest(int requestType)
  {
    byte[] bytes;
    BitWriter writer = BitWriter.getInstance();
    writer.writeBits(14, 4);
    writer.writeBits(requestType, 3);
    bytes = writer.toByteArray();
    return bytes;
  }

  public static synchronized byte[] buildTextRequest(int type, int mode, String key, String partnerId) throws CacheException
  {
    byte[] bytes;
    // Mode 0 needs a non-blank key, or -41 is thrown. In any other mode both byte counts are 0 and
    // neither string is sent, even when one is given.
    if (mode == 0 && (key == null || key.trim().length() == 0))
    {
      throw new CacheException(-41);
    }
    BitWriter writer = BitWriter.getInstance();
    writer.writeBits(15, 4);
    writer.writeBits(mode, 4);
    // The 24-bit header is tag, 4-bit mode and 16-bit type, followed by 8-bit key and partner byte
    // counts.
    writer.writeBits(type, 16);
    int keyByteCount = 0;
    if (mode == 0)
    {
      keyByteCount = utf8Length(key.trim(), -30);
    }
    writer.writeBits(keyByteCount, 8);
    int partnerByteCount = 0;
    if (mode == 0)
    {
      partnerByteCount = partnerId == null ? 0 : utf8Length(partnerId.trim(), -30);
    }
    writer.writeBits(partnerByteCount, 8);
    if (keyByteCount != 0)
    {
      writeString(key.trim(), writer, -30, keyByteCount);
    }
    if (partnerByteCount != 0)
    {
      writeString(partnerId.trim(), writer, -30, partnerByteCount);
    }
    bytes = writer.toByteArray();
    return bytes;
  }

  /**
   * Returns the UTF-8 byte count, e.g. 6 for the five-character "héllo", and reports an encoding
   * failure with the caller's error code.
   */
  private static int utf8Length(String str, int errorCode) throws CacheException
  {
    try
    {
      return str.getBytes("UTF-8").length;
    }
    catch (UnsupportedEncodingException e)
    {
      throw new CacheException(errorCode);
    }
  }

  // Writes at most maxBytes characters of str as UTF-8; -1 writes the whole string
  private static int writeString(String str, BitWriter writer, int errorCode, int
    maxBytes) throws CacheException
  {
    byte[] bytes;
    try
    {
      if (str == null)
      {
        throw new CacheException(errorCode);
      }
      // Callers pass either -1 or the UTF-8 byte count of this same string, which is never smaller
      // than its char count. So every such call writes the whole string; for example, "héllo" with
      // 6 takes the else branch.
      if (maxBytes <= str.length() && maxBytes != -1)
      {
        String substr = str.substring(0, maxBytes);
        bytes = substr.getBytes("UTF-8");
      }
      else
      {
        bytes = str.getBytes("UTF-8");
      }
      writer.writeBytes(bytes, bytes.length);
    }
    catch (UnsupportedEncodingException e)
    {
      throw new CacheException(errorCode);
    }
    // Returns the number of bytes written; the builders here ignore it.
    return bytes.length;
  }
}
