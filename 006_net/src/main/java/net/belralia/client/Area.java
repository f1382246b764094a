/*
 * Holds a clickable zone as a path of axis-aligned points plus its bounding box, and tests points
 * against it. init sizes the arrays and seeds the first point, and addPoint steps from the last
 * point either horizontally or vertically. updateBounds must run after the points are added,
 * because contains uses the bounds for four-point zones. reset drops the arrays so an instance can
 * be reused, and init must come before any other call.
 */
package net.belralia.client;

import net.belralia.shared.ResettableData;

public class Area implements ResettableData {
  public int oid;
  public boolean always;
  public int timeout;
  public int expiry;
  public byte style;
  public boolean tabbed;
  
  public int[] xPoints;
  public int[] yPoints;
  
  public boolean enabled;
    
  private int pointCount;
  
  private Rectangle bounds;
  
  
  /**
   * The arrays get npoints+1 slots: the seed point plus up to npoints added ones. The seed is
   * written at pointCount, so this relies on pointCount being 0, as on a new or reset instance.
   * bounds stays all zeros until updateBounds runs.
   */
  public final void init(int oid, boolean always, int timeout, int expiry, byte style, boolean tabbed, int bx, int by, int npoints) {
    this.oid = oid;
    this.always = always;
    this.timeout = timeout;
    this.expiry = expiry;
    this.style = style;
    this.tabbed = tabbed;
    
    this.bounds = new Rectangle();
    // Points
    xPoints = new int[npoints+1];
    yPoints = new int[npoints+1];
    // Seed with first point
    xPoints[pointCount]=bx;
    yPoints[pointCount]=by;
    pointCount++;
    // Enable this area
    enabled=true;
  }
  
  
  /**
   * True when the zone is disabled; init enables it and reset disables it.
   */
  public final boolean isOpen() {
    if (enabled==false) {
      return true;
    }
    return false;
  }
  
  
  public final Rectangle getBounds() {
    return bounds;
  }
  
  
  /**
   * Each step moves along one axis only, so every edge is horizontal or vertical. Calls beyond the
   * array capacity are ignored. For example, from (10,20), addPoint(true,5) gives (15,20) and then
   * addPoint(false,-3) gives (15,17).
   */
  public final void addPoint(boolean horizontal, int step) {
    int currentX,currentY;
    int newX,newY;
    if (pointCount>0 && pointCount<xPoints.length) {
      currentX = xPoints[pointCount-1];
      currentY = yPoints[pointCount-1];
      newX = (horizontal==true)?(currentX+step):(currentX);
      newY = (horizontal==true)?(currentY):(currentY+step);
      xPoints[pointCount] = newX;
      yPoints[pointCount] = newY;
      pointCount++;
    }
  }
  
  
  /**
   * Width and height are the spans between the extreme points, so x values of 10 and 15 give a
   * width of 5.
   */
  public final void updateBounds() {
    int l = Integer.MAX_VALUE;
    int t = Integer.MAX_VALUE;
    int r = Integer.MIN_VALUE;
    int b = Integer.MIN_VALUE;
    int x,y;
    
    for (int i=0; i<pointCount; i++) {
      x=xPoints[i];
      l = Math.min(l,x);
      r = Math.max(r,x);
      y=yPoints[i];
      t = Math.min(t,y);
      b = Math.max(b,y);
    }
    
    bounds.x = l;
    bounds.y = t;
    bounds.width = (r-l);
    bounds.height = (b-t);
  }
  
  // ResettableData
  
  public final void reset() {
    // bounds is left in place; init replaces it with a new Rectangle.
    oid = 0;
    timeout = 0;
    style = 0;
    tabbed = false;
    xPoints = null;
    yPoints = null;
    pointCount = 0;
    enabled = false;
  }

  /**
   * Needs at least three points. Exactly four points uses the bounding box, which matches the
   * rectangle traced by three axis steps from the seed only after updateBounds. Any other count
   * uses an even-odd rule: each edge that spans y (half-open, with the lower end included) and
   * lies to the right of the point adds a crossing, and an odd total means inside.
   */
  public final boolean contains(int x, int y) {
    boolean contains = false;
    
    if (pointCount > 2) {
      if (pointCount==4) {
        // Rectangular zone - bounding box shortcut
        contains = bounds.contains(x,y);
      }
      else {
        // General polygonic zone - count the edges crossed to the right of the point
        int crossings = 0;
        int prevX = xPoints[pointCount-1];
        int prevY = yPoints[pointCount-1];
        for (int n=0; n<pointCount; n++) {
          int curX = xPoints[n];
          int curY = yPoints[n];
          edge: {
            if (curY != prevY) {
              int minX;
              // Edges lying wholly at or left of x cannot be crossed by the rightward ray, so they
              // are skipped; minX records the edge's left end.
              if (curX < prevX) {
                if (x >= prevX) {
                  break edge;
                }
                minX = curX;
              }
              else {
                if (x >= curX) {
                  break edge;
                }
                minX = prevX;
              }
              int dx,dy;
              if (curY < prevY) {
                if (y < curY || y >= prevY) {
                  break edge;
                }
                // A point left of both ends of a spanning edge is counted as a crossing without
                // any arithmetic.
                if (x < minX) {
                  crossings++;
                  break edge;
                }
                dx = x - curX;
                dy = y - curY;
              }
              else {
                if (y < prevY || y >= curY) {
                  break edge;
                }
                if (x < minX) {
                  crossings++;
                  break edge;
                }
                dx = x - prevX;
                dy = y - prevY;
              }
              // For edges whose span contains x, dy*(prevX-curX)/(prevY-curY) is the edge's
              // horizontal offset from its lower endpoint at height y, in integer arithmetic. The
              // point crosses when it lies left of that offset.
              if (dx < dy * (prevX - curX) / (prevY - curY)) {
                crossings++;
              }
            }
          }
          prevX = curX;
          prevY = curY;
        }
        contains = (crossings & 1) != 0;
      }
    }
    
    return contains;
  }
}
