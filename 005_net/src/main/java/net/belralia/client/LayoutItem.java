/*
 * Base for items placed in a scrollable layout. attach binds an item to a ScrollArea and records
 * its area and bounds, placeBar stores a scroll bar position, and reset returns the item to the
 * detached, dirty state. The dirty flag is set by reset and cleared only by placeBar.
 */
package net.belralia.client;

public abstract class LayoutItem {

    protected int lastSize = -1;
    protected int leftWidth = -1;
    private int startY = -1;
    private ScrollArea data;
    private Rectangle area;
    private Rectangle bounds;
    private int barY = -1;
    private int barX = -1;

    private boolean dirty;

    /**
     * bounds is null until attach and again after reset, so getOriginX and getOriginY need an
     * attached item.
     */
    public final int getOriginX() {

        return bounds.x;
    }

    public final int getOriginY() {

        return bounds.y;
    }

    public final int getBarX() {

        return barX;
    }

    public final int getBarY() {

        return barY;
    }

    public final Rectangle getArea() {

        return area;
    }

    public final boolean isDetached() {

        return data == null;
    }

    public final boolean isDirty() {

        return dirty;
    }

    public final void reset() {

        data = null;
        area = null;
        bounds = null;
        dirty = true;
        barX = -1;
        barY = -1;
        startY = -1;
    }

    public final void placeBar(int x, int y, ScrollBar bar) {

        this.barX = x;
        // bar.barPosition offsets the y coordinate: y 10 with a barPosition of 4 stores 14.
        this.barY = y + bar.barPosition;
        dirty = false;
    }

    public final void attach(int areaX, int areaY, ScrollArea data) {

        // Re-attaching a ScrollArea with the same sequence keeps the existing area and bounds.
        if (this.data != null && (this.data.sequence == data.sequence)) {

            return;
        }

        this.data = data;
        area = new Rectangle();
        area.set(areaX, areaY, this.data.x, this.data.y);
        startY = areaY;
        bounds = new Rectangle();
        int totalHeight;
        // An area with no items is flagged empty and disabled, gets a cellWidth of half data.y,
        // and takes data.y as its height. With y 40 that gives a width of 20 and a height of 40.
        // Otherwise the height is itemCount.
        if (this.data.itemCount == 0) {
            this.data.isEmpty = true;
            this.data.enabled = false;
            this.data.cellWidth = this.data.y >> 1;
            totalHeight = this.data.y;
        } else {
            this.data.isEmpty = false;
            this.data.enabled = true;
            totalHeight = this.data.itemCount;
        }

        bounds.set(0, 0, this.data.xOffset, totalHeight);
    }

    public final void updateHeight(int newHeight) {
        // Detached items ignore the call; an attached item takes the new count as its height and
        // is enabled.
        if (data != null) {
            data.itemCount = newHeight;
            bounds.height = newHeight;
            data.enabled = true;
        }
    }
}
