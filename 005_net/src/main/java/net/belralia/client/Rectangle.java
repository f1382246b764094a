package net.belralia.client;

import net.belralia.shared.Resettable;

/**
 * A rectangle of the page: its bounds and, for those that come in a
 * RectanglePacket, how it is drawn. Pooled by PoolRegistry.
 */
public final class Rectangle implements Resettable {

    public int x;
    public int y;
    public int width;
    public int height;
    public byte arcSize;
    public boolean roundTopLeft;
    public boolean roundTopRight;
    public boolean roundBottomLeft;
    public boolean roundBottomRight;
    public int color;

    public final void set(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final boolean contains(int px, int py) {
        return px >= x && py >= y && px < x + width && py < y + height;
    }

    public final void reset() {
        x = y = width = height = 0;
    }
}
