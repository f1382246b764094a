package net.belralia.client;

import net.belralia.client.comms.protocol.pup.PacketEntry;
import net.belralia.client.comms.protocol.pup.PacketTable;

public final class RetryTracker {
    
	private PacketTable table;
	private long lastSentTime = -1;
	private long[] lastTimes = new long[8];
    
	public RetryTracker() {
        clearTimes();
	}

	public final synchronized void reset() {
		table = null;
		clearTimes();
	}
    
	public final synchronized void setTable(PacketTable table) {
		this.table = table;
	}

	public final synchronized PacketEntry pollDue(int id, long lastSentTime) {
		PacketEntry result = null;

		if (table != null) {
			for (int index = 0; index < table.count; index++) {
				PacketEntry cur;
				
				if (((cur = table.entries[index]) != null) && (cur.id == id)) {
					result = cur;
			        break;
				}
			  }

		      if (result != null) {
		    	  boolean requiresAck = false;
		    	  long now = System.currentTimeMillis();

		    	  if (result.enabled != 0) {
		    		  long elapsed = now - lastSentTime;

		    		  if (this.lastSentTime == -1L) {
		    			  if (elapsed >= table.initialDelaySeconds * 1000) {
		    				  requiresAck = isDue(now, result);
		    			  }
		            
		    		  } else if (now - this.lastSentTime >= table.minIntervalSeconds * 1000) {
		    			  requiresAck = isDue(now, result);
		    		  }
		    	  }

		    	  if (!requiresAck) {
		    		  return null;
		    	  }

		    	  this.lastSentTime = now;
		    	  lastTimes[result.id] = now;
		      }
		}

	    return result;
	}

	private boolean isDue(long now, PacketEntry entry) {
		long last = lastTimes[entry.id];

		return last == -1 ? true : now - last >= entry.intervalSeconds * 1000;
	}

	private void clearTimes() {
		for (int i = 0; i < lastTimes.length; i++) {
			lastTimes[i] = -1L;
		}
	}
}
