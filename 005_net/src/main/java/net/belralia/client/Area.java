/*
 * Holds one polygon in a pooled object. init stores its style fields and first vertex, extendPoint
 * appends axis-aligned vertices, computeBounds measures the raw vertices, and transform writes
 * translated copies used for hit testing. containsPoint reads the translated vertices, and for
 * four points the bounds, so computeBounds and transform must run before it. reset drops the
 * arrays, so init must run again before the object is reused.
 */
package net.belralia.client;

import net.belralia.shared.Resettable;

public class Area implements Resettable {
	public int type;
	public boolean filled;
	public int colour;
	public int depth;
	public byte layer;
	public boolean visible;
	private int[] xs;
	private int[] ys;
	public int[] transformedXs;
	public int[] transformedYs;
	public boolean closed;
	private int pointCount;
	private Rectangle bounds;

	/**
	 * The arrays hold the first vertex plus capacity further ones, so capacity 3 gives room for 4
	 * points. The first vertex is written at pointCount, which is 0 on a fresh or reset object.
	 */
	public final void init(int type, boolean filled, int colour, int depth, byte layer, boolean visible, int x, int y, int capacity) {
		this.type = type;
		this.filled = filled;
		this.colour = colour;
		this.depth = depth;
		this.layer = layer;
		this.visible = visible;
		this.bounds = new Rectangle();
		this.xs = new int[capacity + 1];
		this.ys = new int[capacity + 1];
		this.xs[this.pointCount] = x;
		this.ys[this.pointCount] = y;
		this.transformedXs = new int[this.xs.length];
		this.transformedYs = new int[this.ys.length];
		this.pointCount++;
		this.closed = true;
	}

	public final int getPointCount() {
		return this.pointCount;
	}

	public final boolean isOpen() {
		if (!this.closed) {
			return true;
		} else {
			return false;
		}
	}

	public final Rectangle getBounds() {
		return this.bounds;
	}

	public final boolean isHollow() {
		if (!this.filled) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Appends a vertex offset from the last one along a single axis: last (10,4), horizontal,
	 * delta -3 gives (7,4). Once the arrays are full, the call does nothing.
	 */
	public final void extendPoint(boolean horizontal, int delta) {
		if (this.pointCount > 0 && this.pointCount < this.xs.length) {
			int lastX = this.xs[this.pointCount - 1];
			int lastY = this.ys[this.pointCount - 1];
			int newX = horizontal ? lastX + delta : lastX;
			int newY = horizontal ? lastY : lastY + delta;
			this.xs[this.pointCount] = newX;
			this.ys[this.pointCount] = newY;
			this.pointCount++;
		}
	}

	/**
	 * Width and height are spans between the extreme vertices, so a single point gives 0 by 0.
	 */
	public final void computeBounds() {
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;

		for (int i = 0; i < this.pointCount; i++) {
			int x = this.xs[i];
			minX = Math.min(minX, x);
			maxX = Math.max(maxX, x);
			int y = this.ys[i];
			minY = Math.min(minY, y);
			maxY = Math.max(maxY, y);
		}

		this.bounds.x = minX;
		this.bounds.y = minY;
		this.bounds.width = maxX - minX;
		this.bounds.height = maxY - minY;
	}

	/**
	 * Only x and y of bounds move to the translated minimum. Width and height keep the values from
	 * computeBounds, which a translation does not change.
	 */
	public final void transform(int dx, int dy) {
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;

		for (int i = 0; i < this.pointCount; i++) {
			int tx = dx + this.xs[i];
			this.transformedXs[i] = tx;
			minX = Math.min(minX, tx);
			int ty = dy + this.ys[i];
			this.transformedYs[i] = ty;
			minY = Math.min(minY, ty);
		}

		this.bounds.x = minX;
		this.bounds.y = minY;
	}

	@Override
	public final void reset() {
		this.type = 0;
		this.colour = 0;
		this.layer = 0;
		this.visible = false;
		this.xs = null;
		this.ys = null;
		this.transformedXs = null;
		this.transformedYs = null;
		this.pointCount = 0;
		this.closed = false;
	}

	// Four points are tested against the bounds; other polygons use even-odd ray crossing.
	public final boolean containsPoint(int x, int y) {
		boolean result = false;
		// Fewer than three points enclose nothing and yield false.
		if (this.pointCount > 2) {
			boolean inside;
			if (this.pointCount == 4) {
				inside = this.bounds.contains(x, y);
			} else {
				int crossings = 0;
				int prevX = this.transformedXs[this.pointCount - 1];
				int prevY = this.transformedYs[this.pointCount - 1];

				for (int i = 0; i < this.pointCount; i++) {
					int curX = this.transformedXs[i];
					int curY;
					edge: {
						// Horizontal edges are skipped. An edge counts when y lies in its
						// half-open range [lower, upper) and the edge lies to the right of x.
						// Example: edge (0,0)-(10,10) with point (3,5) gives offsetX 3 against
						// 5*(-10)/(-10) = 5, so it counts.
						if ((curY = this.transformedYs[i]) != prevY) {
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

							int offsetX;
							int offsetY;
							if (curY < prevY) {
								if (y < curY || y >= prevY) {
									break edge;
								}

								if (x < minX) {
									++crossings;
									break edge;
								}

								offsetX = x - curX;
								offsetY = y - curY;
							} else {
								if (y < prevY || y >= curY) {
									break edge;
								}

								if (x < minX) {
									++crossings;
									break edge;
								}

								offsetX = x - prevX;
								offsetY = y - prevY;
							}

							if (offsetX < offsetY * (prevX - curX) / (prevY - curY)) {
								++crossings;
							}
						}
					}

					prevX = curX;
					prevY = curY;
				}

				inside = (crossings & 1) != 0;
			}
			result = inside;
		}
		return result;
	}
}
