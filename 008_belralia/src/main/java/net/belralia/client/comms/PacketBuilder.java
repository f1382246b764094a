/*
 * Encodes outgoing client messages and routes user actions between two action queues. The
 * bit-packed build methods each take a BitWriter, write a distinct 4-bit type code first, then
 * fixed-width fields and, for strings, length fields ahead of the UTF-8 bodies that utf8Length
 * sizes and writeString emits. The builders are static synchronized, so calls on them run one at a
 * time. The instance side keeps a primary and a secondary AreaNavigator: whenever the secondary
 * reports isReady it becomes the active queue that selection, lookup and status calls use.
 * resetAndNotify closes the secondary and tells the UI, which clearQueues, enqueuePriority and
 * handleAction do before acting.
 */
package net.belralia.client.comms;

import java.io.UnsupportedEncodingException;

import net.belralia.client.ActionEvent;
import net.belralia.client.ActionItem;
import net.belralia.client.ActionUpdate;
import net.belralia.client.AreaNavigator;
import net.belralia.client.AppState;
import net.belralia.client.CellState;
import net.belralia.client.ImageStore;
import net.belralia.client.IndexTable;
import net.belralia.client.UiController;
import net.belralia.client.WorldState;
import net.belralia.shared.BitWriter;
import net.belralia.shared.ProtocolException;

public class PacketBuilder {
	
	/**
	 * The session.
	 */
	private AppState session;
	
	/**
	 * Maps ids to a layer (applyUpdate) and to a screen position (handleAction).
	 */
	private ImageStore mapper;
	
	private IndexTable lookup;

	/**
	 * Source of cells for isFlagged and handleAction, looked up by id.
	 */
	private WorldState world;
	
	private UiController ui;
	
	/**
	 * Active queue unless the secondary is ready; every enqueued event goes here.
	 */
	private AreaNavigator primaryQueue;
	
	/**
	 * Becomes the active queue while isReady is true; it receives updates for layer-1 ids and
	 * cells shown by handleAction.
	 */
	private AreaNavigator secondaryQueue;
	
	/**
	 * Leaves every collaborator and both queues null, so only the static builders are usable on
	 * such an instance.
	 */
	public PacketBuilder() {
	}
	
    /**
     * Create a basic http request.
     * 
     * @param host
     * @return
     */
    public static byte[] buildHttpRequest(String host, long someId) throws ProtocolException {
        // HTTP/1.1 ends each line with CRLF; the extra CRLF appended after the headers marks the
        // end of the header block.
        String crpt = "\r\n";
        String sep = ": ";
        StringBuffer b = new StringBuffer();
        b.append("GET / HTTP/1.1").append(crpt);
        b.append("Host: ").append(host).append(crpt);
        b.append("LoadId").append(sep).append(someId).append(crpt);
        b.append(crpt);
        String http = b.toString();
        byte[] req = null;
        
        try {
        	// The request holds only ASCII text, so US-ASCII gives one byte per character.
        	req = http.getBytes("US-ASCII");
        } catch(UnsupportedEncodingException e) {
        	throw new ProtocolException(-19);
        }
        return req;
    }
    
    /**
     * Builds the profile packet. The header carries the string lengths,
     * the strings themselves follow it.
     */
    public synchronized static byte[] buildProfileUpdate(String playerName, int id,
			long worldId, long levelId, int furId, boolean sit, int progress,
			int slots, short flags, boolean god, boolean noClip, int hp, int maxHp,
			int mp, byte moves, int statusCode, String busyDesc, int energy,
			long expires, String area, String sector, String map,
			boolean autorun, boolean afk, String country, long city, long thing, 
			boolean memberZone, String health, String action, 
			short fuel, int savePoint, boolean isParty, String worldAlias) throws ProtocolException {

    	BitWriter bw = BitWriter.obtain();
        bw.writeBits(2, 4);
        bw.writeBits(id, 4);
        bw.writeBits(hp, 4);
        bw.writeBits(maxHp, 4);
        bw.writeBits(mp, 4);
        bw.writeBits(sit ? 1 : 0, 1);
        bw.writeBits(progress, 12);
        bw.writeBits(slots, 12);
        bw.writeBits(god ? 1 : 0, 1);
        bw.writeBits(isParty ? 1 : 0, 1);
        bw.align();
        bw.write(worldId);
        bw.writeBits(noClip ? 1 : 0, 1);
        bw.writeBits(flags, 15);
        bw.writeBits(energy, 8);
        bw.write(expires);
        // busyDesc's length gets only 8 bits, while the other string lengths below get 16.
        int len = busyDesc == null ? 0 : utf8Length(busyDesc.trim());
        bw.writeBits(len, 8);
        
        if (area != null) {
        	// A literal "null" in any case is treated as no area, e.g. " NULL " trims to NULL, so
        	// length 0 is sent and no body follows.
        	if (area.trim().equalsIgnoreCase("null")) {
        		area = null;
        	}
        }
        
        int lenArea = area == null ? 0 : utf8Length(area.trim());
        bw.writeBits(lenArea, 16);
        
        int lenSec = sector == null ? 0 : utf8Length(sector.trim());
        int lenMap = map == null ? 0 : utf8Length(map.trim());
        bw.writeBits(lenSec, 16);
        bw.writeBits(lenMap, 16);
        bw.writeBits(autorun ? 1 : 0, 1);
        bw.writeBits(afk ? 1 : 0, 1);
        bw.writeBits(memberZone ? 1 : 0, 1);
        bw.align();
        bw.write(city);
        bw.write(thing);
        bw.write(levelId);
        int lenCountry = country == null ? 0 : utf8Length(country.trim());
        bw.writeBits(lenCountry, 16);
        bw.write(furId);
        int lenHealth = health == null ? 0 : utf8Length(health.trim());
        bw.writeBits(lenHealth, 16);
        int lenAction = action == null ? 0 : utf8Length(action.trim());
        bw.writeBits(lenAction, 16);
        bw.writeBits(moves, 8);
        bw.writeBits(statusCode, 16);
        bw.writeBits(fuel, 16);
        bw.write(savePoint);
        int lenWaName = worldAlias == null ? 0 : utf8Length(worldAlias.trim());
        bw.writeBits(lenWaName, 16);
        
        // Bodies follow in the same order as their length fields; writeString gets the UTF-8
        // length as its char limit, which is never below the trimmed char count, so the whole
        // trimmed string is written.
        if (len != 0)
        	writeString(busyDesc.trim(), bw, -20, len);
        if (lenArea != 0)
        	writeString(area.trim(), bw, -21, lenArea);
        if (lenSec != 0)
        	writeString(sector.trim(), bw, -22, lenSec);
        if (lenMap != 0)
        	writeString(map.trim(), bw, -23, lenMap);
        if (lenCountry != 0)
        	writeString(country.trim(), bw, -29, lenCountry);
        if (lenHealth != 0)
        	writeString(health.trim(), bw, -38, lenHealth);
        if (lenAction != 0)
        	writeString(action.trim(), bw, -39, lenAction);
        if (lenWaName != 0)
        	writeString(worldAlias.trim(), bw, -40, lenWaName);
        return bw.toByteArray();
	}
    
    /**
     * Builds the path packet; two values are written for every
     * stride-th entry of path.
     */
    public synchronized static byte[] buildPathUpdate(int x, int y, int size, int[] path, int stride) {
     	BitWriter bw = BitWriter.obtain();
        bw.writeBits(11, 4);
        bw.writeBits(0, 3);
        bw.writeBits(x, 9);
        bw.write(y);
        bw.writeBits(size, 8);
        
        // Reads path[k] and path[k+1] for k = 0, stride, ..., (size-1)*stride; with size 3 and
        // stride 4 that is indices 0, 1, 4, 5, 8, 9. A null path sends only the header, size
        // included.
        if (null != path) {
            int limit = (size * stride);
            for (int k = 0; k < limit; k += stride) {
                bw.write(path[k]);
                bw.write(path[k + 1]);
            }
        }
 
        return bw.toByteArray();
    }
    
    /**
     * Builds a message packet for the given channel.
     */
    public synchronized static byte[] buildChatMessage(int channel, String msg, String
    		target) throws ProtocolException {
    	BitWriter bw = BitWriter.obtain();
        bw.writeBits(13, 4);
        bw.writeBits(channel, 10);
        bw.align();
        
        // Drops one char at a time until the UTF-8 form fits the 8-bit length field, e.g. 300
        // ASCII chars end at len 255; msg is not trimmed here, unlike target.
        int len = msg.length();
        while (utf8Length(msg.substring(0, len)) > 255)
        	--len;
        bw.writeBits(utf8Length(msg.substring(0, len)), 8);

        int len2 = target == null ? 0 : utf8Length(target.trim());
        bw.writeBits(len2, 8);
        
        // Writes the first len chars, whose byte count equals the length sent above.
        writeString(msg, bw, -30, len);
        
        if (len2 != 0)
        	writeString(target.trim(), bw, -30, len2);

        bw.align();
        return bw.toByteArray();
    }
    
    public synchronized static byte[] buildStateFlag(int cid, int flag, boolean isDNS) {
    	BitWriter bw = BitWriter.obtain();
        // Header is 4+1+2+1 = 8 bits, followed by a 16-bit cid.
        bw.writeBits(1, 4);
        bw.writeBits(isDNS ? 1 : 0, 1);
        bw.writeBits(flag, 2);
        bw.writeBits(0, 1);
        bw.writeBits(cid, 16);
        bw.align();
        return bw.toByteArray();
    }

    public synchronized static byte[] buildActionRequest(int action, int charId) {
    	BitWriter bw = BitWriter.obtain();
        bw.writeBits(4, 4);
        // Fields of 3 and 4 bits hold action 0 to 7 and charId 0 to 15.
        bw.writeBits(action, 3);
        bw.writeBits(charId, 4);
        bw.align();
        return bw.toByteArray();
    }

    public synchronized static byte[] buildPing() {
    	BitWriter bw = BitWriter.obtain();
        bw.writeBits(3, 4);
        bw.align();
        return bw.toByteArray();
    }
    
    public synchronized static byte[] buildLongValues(int code, long[] values) {
     	BitWriter bw = BitWriter.obtain();
        bw.writeBits(0, 4);
        bw.writeBits(code, 3);
        bw.align();
        // Exactly values[0] to values[7] are sent; an array shorter than 8 throws
        // ArrayIndexOutOfBoundsException and extra entries are ignored.
        bw.write(values[0]);
        bw.write(values[1]);
        bw.write(values[2]);
        bw.write(values[3]);
        bw.write(values[4]);
        bw.write(values[5]);
        bw.write(values[6]);
        bw.write(values[7]);
        return bw.toByteArray();
    }

    public synchronized static byte[] buildIntPairs(int[][] map) {
     	BitWriter bw = BitWriter.obtain();
        bw.writeBits(8, 4);
        int len = map.length;
        bw.writeBits(0, 4);
        // The pair count gets 8 bits; each row then needs two entries, its first sent in 8 bits
        // and its second in 24.
        bw.writeBits(len, 8);
        for (int k = 0; k < len; ++k) {
            int[] pieces = map[k];
            bw.writeBits(pieces[0], 8);
            bw.writeBits(pieces[1], 24);
        }
        bw.align();
        return bw.toByteArray();
    }

    public synchronized static byte[] buildShortArray(int code, int len, short[] values) 
    	throws ProtocolException {
    	// Same message with the flag bit cleared.
    	return buildShortArrayFlagged(code, len, values, false);
    }

    public synchronized static byte[] buildShortArrayFlagged(int code, int len, 
    	short[] values, boolean flag) throws ProtocolException {

    	// len must be 1 to values.length, so len 3 with two values throws -36 before anything is
    	// written; only the first len values are sent.
    	if (len <= 0 || len > values.length) {
    		throw new ProtocolException(-36);
    	}
    	
    	BitWriter bw = BitWriter.obtain();
        bw.writeBits(5, 4);
        bw.writeBits(code, 3);
        bw.writeBits(flag ? 1 : 0, 1);
        bw.writeBits(len, 8);

        for (int k = 0; k < len; ++k) {
            bw.writeBits(values[k], 16);
        }
        
        bw.align();
        return bw.toByteArray();
    }

    public synchronized static byte[] buildStringList(int code, boolean flag, 
    	byte[] indicies, String[] bytes) throws ProtocolException {
    	
    	BitWriter bw = BitWriter.obtain();
        bw.writeBits(9, 4);
        
        // A null array is sent as a count of 0 with no lengths or bodies.
        int len = bytes == null ? 0 : bytes.length;
        bw.writeBits(flag ? 1 : 0, 1);
        bw.writeBits(len, 3);
        bw.writeBits(code, 16);

        // Each index entry takes 4 bits; no count for them is written here.
        if (indicies != null) {
	        for (int k = 0; k < indicies.length; ++k) {
	            bw.writeBits(indicies[k], 4);
	        }
		}
        
        bw.align();
        // All UTF-8 lengths come first, then all bodies; a null entry throws -35 while lengths are
        // being written, before any body.
        for (int k = 0; k < len; ++k) {
        	if (bytes[k] == null) {
        		throw new ProtocolException(-35);
        	}
        
	        byte[] b = null;
	        try {
	        	b = bytes[k].getBytes("UTF-8");
	        } catch(UnsupportedEncodingException e) {
	        	throw new ProtocolException(-30);
	        }
	        
	        bw.writeBits(b.length, 16);	
        }
        
        for (int k = 0; k < len; ++k) {
        	// -1 makes writeString send the full string, matching the length sent above.
        	writeString(bytes[k], bw, -30, -1);
        }

        bw.align();
        return bw.toByteArray();
    }

    public synchronized static byte[] buildSlotRequest(int slotId, int maxId) {
    	BitWriter bw = BitWriter.obtain();
        bw.writeBits(7, 4);
        // 4+7+1+17 = 29 bits of fields before the alignment.
        bw.writeBits(slotId, 7);
        bw.writeBits(0, 1);
        bw.writeBits(maxId, 17);
        bw.align();
        return bw.toByteArray();
    }

    public synchronized static byte[] buildCoordinates(double x, double y) {
     	BitWriter bw = BitWriter.obtain();
        bw.writeBits(12, 4);
        bw.writeBits(0, 3);
        bw.align();
        // Sends each double's raw IEEE 754 bit pattern, so Double.longBitsToDouble recovers the
        // exact value.
        bw.write(Double.doubleToLongBits(x));
        bw.write(Double.doubleToLongBits(y));
        return bw.toByteArray();
    }

    public synchronized static byte[] buildSimpleRequest(int key) {
     	BitWriter bw = BitWriter.obtain();
        bw.writeBits(14, 4);
        bw.writeBits(key, 3);
        bw.align();
        return bw.toByteArray();
    }

	/**
	 * Writes the UTF-8 bytes of text, cut to len chars unless len is -1
	 * or beyond the text. A null text or encoding failure throws with the
	 * given error code.
	 */
	private static int writeString(String text, BitWriter bw, int when, 
		int len) throws ProtocolException {
		int retLen = 0;
		
		try {
			if (text == null)
				throw new ProtocolException(when);

			String s = text;
			if (len > s.length() || len == -1)
				s = text;
			else s = text.substring(0, len);
			byte[] b = s.getBytes("UTF-8");
			bw.writeBytes(b, b.length);
			retLen = b.length;
		} catch(UnsupportedEncodingException e) {
			throw new ProtocolException(when);
		}
		
		return retLen;
	}

	/**
	 * Counts bytes, not chars: "é" has length 1 but a UTF-8 length of 2.
	 */
	private static int utf8Length(String s) throws ProtocolException {
		try {
			return s.getBytes("UTF-8").length;
		} catch(UnsupportedEncodingException e) {
			throw new ProtocolException(-30);
		}
	}
	
    public PacketBuilder(AppState session, ImageStore mapper, 
    	IndexTable lookup, WorldState world, UiController ui) {
    	// Only this constructor sets the collaborators and creates the two queues the instance
    	// methods use.
    	this.session = session;
    	this.mapper = mapper;
    	this.lookup = lookup;
    	this.world = world;
    	this.ui = ui;
   		
    	primaryQueue = new AreaNavigator(10, 30, true);
   		secondaryQueue = new AreaNavigator(1, 10, false);
    }
    
    public synchronized void clearQueues() {
    	// The UI hears of the close only if the secondary was open; both queues are reset either
    	// way.
    	if (secondaryQueue.isReady()) {
    		resetAndNotify();
    	}
    	
    	primaryQueue.reset();
    	secondaryQueue.reset();
    }

    public int resolveIndex(int equipId) {
    	return lookup.indexOf(equipId);
    }
    
    /**
     * The secondary wins whenever it reports ready; all the selection and status methods below go
     * through here.
     */
    public synchronized AreaNavigator activeQueue() {
    	if (secondaryQueue.isReady()) {
    		return secondaryQueue;
    	}
    	
    	return primaryQueue;
    }
    
	/**
	 * Always adds to the primary, even while the secondary is the active queue.
	 */
	public synchronized void enqueueNormal(ActionEvent task) {
		primaryQueue.add(task);
	}
	
    public synchronized void enqueuePriority(ActionEvent task) {
		// Closing the secondary first makes the primary, holding the new event, the active queue.
		if (secondaryQueue.isReady()) {
    		resetAndNotify();
    	}
    	
    	primaryQueue.add(task);
	}

    public synchronized void applyUpdate(ActionUpdate au) {
     	AreaNavigator targetQueue = primaryQueue;
    	
    	// Ids the mapper puts on layer 1 go to the secondary queue, all others to the primary.
    	if (mapper.layerOf(au.id) == 1) {
    		targetQueue = secondaryQueue;
    	}
    	
    	if (au.hasRegion()) {
    		targetQueue.setRegion(au.id, au.region);
    	}
    	
    	// Detail is applied only alongside a region, so an update with detail but no region
    	// changes nothing.
    	if (au.hasDetail() && au.hasRegion()) {
    		targetQueue.setDetail(au.id, au.detail);
    	}
    }
    
    public synchronized boolean canPerform(int x, int y) {
    	boolean can = false;
    	AreaNavigator queue = activeQueue();
    	
    	// Result of selecting the cell at x, y in whichever queue is active.
    	can = queue.selectAt(x, y);
    	return can;
    }
    
    public synchronized boolean canPerformWith(int x, int y) {
    	boolean can = false;
    	AreaNavigator queue = activeQueue();
    
    	// Same selection as canPerform, against the active queue.
    	can = queue.selectAt(x, y);
    	return can;
    }
    
    public synchronized boolean isQueueFull() {
    	// Each of these four returns the result of moving the active queue's selection one step
    	// (previous-left, next-right, up, down).
    	return activeQueue().selectPrevLeft();
    }
    
    public synchronized boolean isBusy() {
    	return activeQueue().selectNextRight();
    }
    
    public synchronized boolean isReady() {
    	return activeQueue().selectUp();
    }
    
    public synchronized boolean isDone() {
    	return activeQueue().selectDown();
    }
    
    public synchronized byte getStatusCode() {
    	return activeQueue().getSelectedColor();
    }
    
    public synchronized int queryValue(int x, int y) {
    	return activeQueue().colorAt(x, y);
    }
    
    /**
     * Looks up the target in the active queue; a what of 99 is never looked up.
     * 
     * @return whether both x[0] and y[0] were set
     */
    public synchronized boolean findTarget(int what, int[] x, int[] y) {
    	boolean found = false;
    	// Both are set to -1 first so a miss reads as not found; what 99 always returns false with
    	// both at -1.
    	x[0] = -1;
    	y[0] = -1;
    	
    	AreaNavigator queue = activeQueue();
    	if (what != 99) {
    		queue.findTarget(what, x, y);
    	}
    	
    	found = x[0] != -1 && y[0] != -1;
    	return found;
    }
    
    /**
     * Kind 2 is flagged for a value of 1; kind 1 is flagged when the world
     * holds an item of type 6 whose action type is 1.
     */
    public boolean isFlagged(int value, int which) {
    	boolean flagged = false;
    	
    	// Any exception, such as a failed cast, leaves flagged false; which values other than 1
    	// and 2 also give false, and value 1 with which 2 gives true.
    	try {    	
	    	if (which == 2) {
	    		flagged = value == 1;
	    	} else if (which == 1) {
	    		CellState c = world.getCell(value);
	    		if (c != null) {
		   			if (c.type == 6) {
		    			ActionItem ei = (ActionItem)c;
		    			flagged = ei.actionType == 1;
		    		}
		    	}
	    	} 
    	} catch(Exception e) { }
    	
    	return flagged;
    }
    
    public static boolean isPairMatch(int x, int y) {
    	boolean match = false;
    	// True only for the pair (2, 2).
    	if (x == 2 && y == 2)
    		match = true;
    	
    	return match;
    }
    
    /**
     * Dispatches wo by the kind given in action (0, 1 or 2).
     * 
     * @return whether the kind was known
     */
    public synchronized boolean handleAction(int wo, int action) throws ProtocolException {
    	boolean handled = false;
    	// A -1 in either argument returns false before any queue or session change.
    	if (action == -1 ||
    		wo == -1) return handled;

    	AreaNavigator q = activeQueue();
    	// The secondary is closed before any dispatch, even for an unknown kind, which still
    	// returns false.
    	if (q == secondaryQueue)
    		resetAndNotify();
    	
    	if (action == 0) {
    		handled = true;
    		// Kind 0 passes wo straight to the session as a command.
    		session.handleCommand(wo);
    	} else if (action == 1) {
    		handled = true;
    		ActionUpdate c;
    		if ((c = world.getCell(wo)) != null) {
    			if (c.type == 6) {
    				ActionItem ei = (ActionItem)c;
    				// Action types 0 to 3 select, open the menu, close the secondary or open the
    				// item; other types do nothing but still count as handled.
    				switch (ei.actionType) {
    					case 0:
    						session.selectItem(ei);
    						break;
    					case 1:
    						session.showMenu();
    						break;
    					case 2:
    						resetAndNotify();
    						break;
    					case 3:
    						session.openItem(ei);
    						break;
    					default: break;
    				}
    			} else if (c.type == 1) {
	    			int[] pos = new int[2];
	    			// The mapper fills pos with the cell's position so the secondary queue can
	    			// show it there before the UI is told.
	    			mapper.locate(wo, pos);
	    			secondaryQueue.showAt(pos[0], pos[1], c);
	    			ui.showUpdate(c);
    			}
    		}
    	} else if (action == 2) {
    		handled = true;
    		// Kind 2 treats wo as a UI command 0, 1 or 2; other wo values do nothing but still
    		// return true.
    		switch(wo) {
    			case 0: 
    				resetAndNotify();
    				break;
    			case 1:
    				session.showMenu();
    				break;
    			case 2:
    				ui.showOptions();
    				break;
    		}
    	}
    	
    	return handled;
    }

	private void resetAndNotify() {
		// The queue is reset before the UI is notified, so the UI sees it already closed.
		secondaryQueue.reset();
		ui.onSecondaryClosed();
	}
}
