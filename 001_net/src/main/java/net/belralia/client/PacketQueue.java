package net.belralia.client;

import net.belralia.client.comms.protocol.pup.AdvertEntry;
import net.belralia.client.comms.protocol.pup.AdvertPlaylistPacket;

public final class PacketQueue {
    
	private AdvertPlaylistPacket table;
	private long lastSentTime = -1;
	private long[] lastTimes = new long[8];
    
	public PacketQueue() {
        clearTimes();
	}

	public final synchronized void clear() {
		table = null;
		clearTimes();
	}
    
	public final synchronized void addPlaylist(AdvertPlaylistPacket table) {
		this.table = table;
	}

	public final synchronized AdvertEntry nextEntry(int id, long lastSentTime) {
		AdvertEntry result = null;

		if (table != null) {
			for (int index = 0; index < table.entryCount; index++) {
				AdvertEntry cur;
				
				if (((cur = table.entries[index]) != null) && (cur.sceneId == id)) {
					result = cur;
			        break;
				}
			  }

		      if (result != null) {
		    	  boolean requiresAck = false;
		    	  long now = System.currentTimeMillis();

		    	  if (result.x != 0) {
		    		  long elapsed = now - lastSentTime;

		    		  if (this.lastSentTime == -1L) {
		    			  if (elapsed >= table.timeout * 1000) {
		    				  requiresAck = isDue(now, result);
		    			  }
		            
		    		  } else if (now - this.lastSentTime >= table.loopCount * 1000) {
		    			  requiresAck = isDue(now, result);
		    		  }
		    	  }

		    	  if (!requiresAck) {
		    		  return null;
		    	  }

		    	  this.lastSentTime = now;
		    	  lastTimes[result.sceneId] = now;
		      }
		}

	    return result;
	}

	private boolean isDue(long now, AdvertEntry entry) {
		long last = lastTimes[entry.sceneId];

		return last == -1 ? true : now - last >= entry.y * 1000;
	}

	private void clearTimes() {
		for (int i = 0; i < lastTimes.length; i++) {
			lastTimes[i] = -1L;
		}
	}
}
