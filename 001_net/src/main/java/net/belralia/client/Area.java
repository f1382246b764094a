/*
 * Describes a region as a list of integer points, where each point after the first is offset from
 * the previous one along a single axis. A caller sets the first point with init, extends the
 * outline with addPoint, and computes the bounding box with computeBounds. It then shifts the
 * points into screen coordinates with projectToScreen before testing hits with contains. The
 * bounds rectangle is shared: computeBounds sets its size and projectToScreen moves its origin
 * into screen space.
 */
package net.belralia.client;

import net.belralia.shared.Parsable;

public class Area implements Parsable {
	
	public int areaIndex;
	public boolean closed;
	public int level;
	public int category;
	public byte flags;
	public boolean visible;
	private int[] pointX;
	private int[] pointY;
	public int[] screenX;
	public int[] screenY;
	public boolean built;
	private int pointCount;
	private Rectangle bounds;
	
	public Area() {
	}

	/**
	 * Expects pointCount to be zero, as after construction or clear; the arrays hold maxPoints + 1
	 * entries, room for the first point plus up to maxPoints added ones.
	 */
	public final void init(int areaIndex2, boolean closed2, int level2, int category2, byte flags2, boolean visible2, int pointX2, int pointY2, int maxPoints) {
		areaIndex = areaIndex2;
		closed = closed2;
		level = level2;
		category = category2;
		flags = flags2;
		visible = visible2;
		bounds = new Rectangle();
		this.pointX = new int[maxPoints + 1];
		pointY = new int[maxPoints + 1];
		this.pointX[pointCount] = pointX2;
		pointY[pointCount] = pointY2;
		screenX = new int[this.pointX.length];
		screenY = new int[pointY.length];
		pointCount++;
		built = true;
	}

	public final int getKey() {
		return pointCount;
	}

	public final boolean isNotBuilt() {
		return !built;
	}

	public final Rectangle getBounds() {
		return bounds;
	}

	public final boolean isOpen() {
		return !closed;
	}

	/**
	 * Moves from the previous point along x when isX is set, else along y: from (10, 20),
	 * addPoint(true, 5) gives (15, 20) and addPoint(false, -3) then gives (15, 17). Calls made
	 * before init, or once the arrays are full, are ignored.
	 */
	public final void addPoint(boolean isX, int value) {
		if ((pointCount > 0) && (pointCount < pointX.length)) {
			int previousX = pointX[(pointCount - 1)];
			int previousY = pointY[(pointCount - 1)];
			int x = isX ? previousX + value : previousX;
			int y = isX ? previousY : previousY + value;
			this.pointX[pointCount] = x;
			pointY[pointCount] = y;
			pointCount += 1;
		}
	}

	public final void computeBounds() {
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;
		for (int i = 0; i < pointCount; i++) {
			int x = pointX[i];
			minX = Math.min(minX, x);
			maxX = Math.max(maxX, x);
			int y = pointY[i];
			minY = Math.min(minY, y);
			maxY = Math.max(maxY, y);
		}
		bounds.x = minX;
		bounds.y = minY;
		bounds.width = (maxX - minX);
		bounds.height = (maxY - minY);
	}

	/**
	 * Overwrites only the bounds origin and keeps the width and height from computeBounds, so
	 * computeBounds must run first.
	 */
	public final void projectToScreen(int offsetX, int offsetY) {
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;

		for (int i = 0; i < pointCount; i++) {
			int x = offsetX + pointX[i];
			screenX[i] = x;
			minX = Math.min(minX, x);
			int y = offsetY + pointY[i];
			screenY[i] = y;
			minY = Math.min(minY, y);
		}

		bounds.x = minX;
		bounds.y = minY;
	}

	public final void clear() {
		areaIndex = 0;
		level = 0;
		flags = 0;
		visible = false;
		pointX = null;
		pointY = null;
		screenX = null;
		screenY = null;
		pointCount = 0;
		built = false;
	}

	public final boolean contains(int x, int y) {
		boolean result = false;

		// Fewer than three points enclose nothing, so the result stays false.
		if (pointCount > 2) {
			if (pointCount == 4) {
				// four points are treated as a rectangle
				result = bounds.contains(x, y);
			} else {
				// ray casting: an odd number of crossed edges means inside
				int count = 0;
				int prevX = screenX[(pointCount - 1)];
				int prevY = screenY[(pointCount - 1)];

				for (int i = 0; i < pointCount; i++) {
					int curX = screenX[i];
					int curY = screenY[i];

					// Horizontal edges never cross the rightward ray and are skipped; the
					// half-open y ranges below stop a shared vertex from being counted twice.
					edge: if (curY != prevY) {
						int minX;
						if (curX < prevX) {
							if (x >= prevX) {
								break edge;
							}
							minX = curX;
						} else {
							if (x >= curX) {
								break edge;
							}
							minX = prevX;
						}

						int dx;
						int dy;
						if (curY < prevY) {
							if ((y < curY) || (y >= prevY)) {
								break edge;
							}
							if (x < minX) {
								count++;
								break edge;
							}
							dx = x - curX;
							dy = y - curY;
						} else {
							if ((y < prevY) || (y >= curY)) {
								break edge;
							}
							if (x < minX) {
								count++;
								break edge;
							}
							dx = x - prevX;
							dy = y - prevY;
						}

						// Integer test of whether the edge, at height y, lies to the right of the
						// point, measured from the edge's lower endpoint.
						if (dx < dy * (prevX - curX) / (prevY - curY)) {
							count++;
						}
					}

					prevX = curX;
					prevY = curY;
				}
				result = (count & 0x1) != 0;
			}
		}

		return result;
	}
}
