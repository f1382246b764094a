/*
 * Holds one PUP request's fields as public mutable values. reset() sets every numeric field to -1,
 * except flags, which becomes 0. It also clears enabled and drops the tags array, so one object
 * can be refilled and reused.
 */
package net.belralia.client.comms;

import net.belralia.client.comms.protocol.pup.PUPPacket;
import net.belralia.shared.ResettableData;

public class PUPCommsPacket extends PUPPacket implements ResettableData
{
  public int requestType;
  public int sessionId;
  public int sizeLimit;
  public int index;
  public int count;
  public int offset;
  public int channelId;

  public boolean enabled;
  public short statusCode;
  public long timestamp;
  public String[] tags;
  public byte flags;

  public final void reset()
  {
    requestType = -1;
    sessionId = -1;
    sizeLimit = -1;
    index = -1;
    count = -1;
    offset = -1;
    channelId = -1;
    enabled = false;
    statusCode = -1;
    timestamp = -1;
    tags = null;
    flags = 0;
  }
}
