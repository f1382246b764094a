package net.belralia.client;

import net.belralia.shared.Resettable;

/**
 * Information storage for a filled area.
 */
public class Area implements Resettable {

	/** the startX location of the character adjusting too upperleft of drawn shape */
	public int startX;

	/** the startY location of the character adjusting too upperleft of drawn shape */
	public int startY;
	
	/** the width of the line to draw */
	public int lineWidth;
	
	/** px or percent */
	public byte mode;
	
	/** whether or not to draw a filled area */
	public boolean filled;
	
	/** array of x points */
	public int[] xs;

	/** array of y points */
	public int[] ys;
	
	/** set when the area has been begun, cleared on reset */
	public boolean closed;

	/** point counter */
	private int pointCount;
	
	/** the computed bounding box rectangle */
	private Rectangle bounds;
	
	/**
     * Setup the filled area.
     *
     * @param startX
     * @param startY
     * @param lineWidth
     * @param mode px or percent
     * @param filled
     * @param x
     * @param y
     * @param size
     */
    public final void begin(int startX, int startY, int lineWidth, byte mode, boolean filled, int x, int y, int size) {
        // pointCount is not cleared here, so reset must run before begin. Otherwise the first
        // point lands after the previous area's points.
        this.startX = startX;
		this.startY = startY;
		this.lineWidth = lineWidth;
		this.mode = mode;
		this.filled = filled;
		
		this.bounds = new Rectangle();
		
		// size+1 slots hold the starting point plus up to size extended points.
		this.xs = new int[size + 1];
		this.ys = new int[size + 1];
		
		this.xs[this.pointCount] = x;
		this.ys[this.pointCount] = y;
		this.pointCount++;
		
		// From begin until reset, isOpen returns false.
		this.closed = true;
    }
	
    /**
     * Is the current area open?
     *
     * @return False if the area is closed, otherwise true.
     */
    public final boolean isOpen() {
    	if (this.closed) {
    		return false;
    	}
    	return true;
    }
    
	/** 
	 * Returns the total area's bounding box
	 *
	 * @return The total area's Rectangle
	 */
	public final Rectangle getBounds() {
		return this.bounds;		
	}
	
	/** 
	 * Adds a point offset from the last point along one axis.
	 * 
	 * @param vertical true to offset the x coordinate, false to offset the y coordinate
	 * @param length the offset
	 */
	public final void extendPoint(boolean vertical, int length) {
		int x, y;// point x and y to add
		// Points before begin or past the array capacity are dropped silently.
		if (this.pointCount > 0 && this.pointCount < xs.length) {
			int lastX = this.xs[this.pointCount - 1];
			int lastY = this.ys[this.pointCount - 1];
			// vertical moves x and otherwise y moves. For example, last point (10,5) with
			// extendPoint(true, 3) adds (13,5).
			x = vertical ? lastX + length : lastX;
			y = vertical ? lastY : lastY + length;
		
			// add the x,y to the arrays
			this.xs[this.pointCount] = x;
			this.ys[this.pointCount] = y;
			this.pointCount++;
		}
	}
	
	/** 
	 * Calculates the current bounds.
	 */
	public final void computeBounds() {
		// begin must have run first, since bounds is created there and there is always at least
		// one point.
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;
		
		for (int i=0; i < this.pointCount; i++) {
			// loop and check for min and max x and y's
			int x = this.xs[i];
			minX = Math.min(minX, x);
			maxX = Math.max(maxX, x);
			
			int y = this.ys[i];
			minY = Math.min(minY, y);
			maxY = Math.max(maxY, y);
		}
		
		// set x, y, width and height
		this.bounds.x = minX;
		this.bounds.y = minY;
		// Width and height are max minus min, so containsPoint treats the right and bottom edges
		// as inclusive.
		this.bounds.width = maxX - minX;
		this.bounds.height = maxY - minY;
	}
	
	/**
	 * reset implementation
	 */
	public final void reset() {
		// lineWidth and bounds are left alone; bounds is replaced by the next begin.
		this.startX = 0;
		this.startY = 0;
		this.mode = 0;
		this.filled = false;
		this.xs = null;
		this.ys = null;
		this.pointCount = 0;
		this.closed = false;
	}

	/**
	 * Checks whether the specified point is contained within the region (or at least the bounding box).
	 * 
	 * @param x the x coordinate to check
	 * @param y the y coordinate to check
	 * @return true if the given point is inside this Area, false otherwise
	 */
	public final boolean containsPoint(final int x, final int y) {
		boolean result = false;
		
		// Fewer than three points never contain anything.
		if (this.pointCount > 2) {
			// Four points are taken as a rectangle and tested against bounds. computeBounds must
			// have run, or the zero width makes this false.
			if (this.pointCount == 4) {
				// if it is rectangular then can just do bounds test
				Rectangle r = this.bounds;
				result = r.width > 0 && r.height > 0 && x >= r.x && x <= r.x + r.width
						&& y >= r.y && y <= r.y + r.height;
			} else {
				// Even-odd test: this counts edges crossing a ray from the point toward +x.
				int count = 0;
				
				int x1 = this.xs[this.pointCount - 1];
				int y1 = this.ys[this.pointCount - 1];
				
				for (int i=0; i < this.pointCount; i++) {
					int x2 = this.xs[i];
					int y2 = this.ys[i];
					
					// horizontal edges are skipped
					edge: if (y2 != y1) {
						int minX;
						if (x2 < x1) {
		                    // v1~~~v2~~~x~~
		                    if (x >= x1) {
		                        // The whole edge lies at or left of x, so it cannot cross the ray.
		                        break edge;
		                    }
		                    minX = x2;
		                } else {
		                    // v2~~~v1~~~x~~
		                    if (x >= x2) {
		                        break edge;
		                    }
		                    minX = x1;
		                }
						
						int dx, dy;
						// check if the line being checked go up or down
		                if (y2 < y1) {
		                    // v2...x...v1
		                    if (y < y2 || y >= y1) {
		                        break edge;
		                    }
		                    
		                    // The whole edge lies right of x and spans y, so it crosses.
		                    if (x < minX) {
		                        count++;
		                        break edge;
		                    }
		                    dx = x - x2;
		                    dy = y - y2;
		                } else {
		                    // v1...x...v2
		                    if (y < y1 || y >= y2) {
		                        break edge;
		                    }
		                    
		                    if (x < minX) {
		                        count++;
		                        break edge;
		                    }
		                    dx = x - x1;
		                    dy = y - y1;
		                }

		                // the edge crosses to the right of the point
		                if (dx < dy * (x1 - x2) / (y1 - y2)) {
		                    count++;
		                }
					}					

					// move to next point
					x1 = x2;
	    			y1 = y2;
				}
				
				// An odd number of crossings means the point is inside.
				result = (count & 1) != 0;
			}
		}
		
        return result;
	}
}
