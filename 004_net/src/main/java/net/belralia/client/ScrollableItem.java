/*
 * Tracks one item's scroll state inside a ScrollArea. attach binds the item to an area and builds
 * a viewport and a content-bounds rectangle. resize gives the area a fixed content height. advance
 * and retreat shift the content's vertical offset by the area's columnCount, with step linking
 * that movement to a scroll position. advance, retreat and resize read the attached area and
 * bounds, so attach must come first; after reset, a new attach is needed.
 */
package net.belralia.client;

/**
 * An item that scrolls within a scroll area.
 */
public abstract class ScrollableItem {
    public final boolean isPlaced() {
        return placed;
    }

    public final int getX() {
        return bounds.a;
    }

    public final int getY() {
        return bounds.b;
    }

    public final int getScrollOffset() {
        return scrollOffset;
    }

    public final int getPosition() {
        return position;
    }

    public final Rectangle getViewport() {
        return viewport;
    }

    public final boolean hasNoSegment() {
        return segment == null;
    }

    public final boolean isFinished() {
        return finished;
    }

	/**
	 * Returns the item to its unattached state, using -1 as the "unset" marker for offsets and
	 * positions.
	 */
	public final void reset() {
        segment = null;
        viewport = null;
        bounds = null;
        placed = false;
        finished = true;
        step = 0;
        scrollOffset = -1;
        position = -1;
        endY = -1;
        anchor = -1;
    }

    /**
     * Records the scroll offset and the position relative to the scroll bar.
     * 
     * @param position
     *            the scroll offset
     * @param gap
     *            added to the scroll bar's position
     * @param bar
     *            the scrollbar
     */
    public final void startAt(final int position,
            final int gap, final ScrollBar bar) {
        // The position is measured from the scroll bar: a gap of 4 with the bar at 10 gives 14.
        this.scrollOffset = position;
        this.position = gap + bar.position;
        this.finished = false;
    }

    public final void attach(final int x, final int y,
            final ScrollArea segment) {
        // Attaching an area with the same top again only sets placed, so the earlier viewport and
        // bounds stay and the new x and y are ignored.
        if (this.segment != null && this.segment.top == segment.top) {
            placed = true;
        } else {
            this.segment = segment;
            viewport = new Rectangle();
            viewport.a(x, y, this.segment.width, this.segment.height);
            this.anchor = y;
            this.endY = this.anchor + this.segment.height;
            bounds = new Rectangle();
            // A zero limit means no content height is known: the bounds take the area's height,
            // and columnCount is half of it, so a height of 40 moves 20 per call.
            if (this.segment.limit == 0) {
                // Unbounded mode.
                this.segment.unbounded = true;
                this.segment.bounded = false;
                this.segment.columnCount = this.segment.height >> 1;
                bounds.a(0, 0, this.segment.offset, this.segment.height);
            } else {
                // Bounded mode.
                this.segment.unbounded = false;
                this.segment.bounded = true;
                bounds.a(0, 0, this.segment.offset, this.segment.limit);
            }
            // The step is only recalculated when the area reports more content; otherwise the
            // previous value is kept.
            if (this.segment.hasMore()) {
                this.step = computeStep(this.segment);
            }
            placed = true;
        }
        return;
    }

    public final void resize(final int data) {
        if (segment != null) {
            // Switches the area to bounded mode with the given content height, and keeps bounds.d
            // in step with the limit.
            segment.limit = data;
            bounds.d = data;
            segment.bounded = true;
            if (segment.hasMore()) {
                this.step = computeStep(segment);
            }
        }
        return;
    }

    /**
     * Scrolls the content back towards its start, moving the position back
     * by the step down to the anchor.
     * 
     * @return true if the content moved.
     */
    public final boolean advance() {
        boolean proceed = false;
        final int amount = segment.columnCount;
        switch (segment.mode) {
        case 0: // vertical
            // bounds.b is the content's top offset and is negative while scrolled. For example,
            // -30 plus 20 gives -10 and the position drops by step; the next call gives 10, which
            // clamps to 0 and snaps the position to the anchor.
            if (bounds.b < 0) {
                bounds.b += amount;
                if (bounds.b > 0) {
                    bounds.b = 0;
                    this.position = anchor;
                } else {
                    this.position = this.position - step;
                    if (this.position < this.anchor) {
                        this.position = this.anchor;
                    }
                }
                proceed = true;
            }
            break;
        default:
            break;
        }
        return proceed;
    }
    
    protected abstract void updatePosition();

    public final boolean retreat() {
        boolean proceed = false;
        final int amount = segment.columnCount;
        switch (segment.mode) {
        case 0: // vertical
            // Moves the content up while its bottom lies past the viewport height. With a viewport
            // of 40, content of 100, b of -50 and an amount of 20, b becomes -70; the bottom is
            // then 30, so b clamps to -60.
            final int start = viewport.d;
            if (start < bounds.b + bounds.d) {
                bounds.b -= amount;
                if (bounds.b + bounds.d < start) {
                    bounds.b = start - bounds.d;
                }
                updatePosition();
                proceed = true;
            }
            break;
        default:
            break;
        }
        return proceed;
    }

    private static int computeStep(final ScrollArea segment) {
        int step;
        if (segment.limit != 0) {
            // Scales columnCount by height over limit: 40 times 20 over 100 gives 8, with the
            // float result truncated.
            step = (int) (((segment.height * segment.columnCount) / ((float) segment.limit)));
        } else {
            step = segment.columnCount;
        }
        return step;
    }

    protected int startX = -1;

    protected int position = -1;

    protected int step = 0;

    protected int endY = -1;

    private ScrollArea segment;

    private Rectangle bounds;

    private boolean finished;

    private boolean placed;

    private int scrollOffset = -1;

    private Rectangle viewport;

    /**
     * The y passed to attach; advance never lets the position fall below it.
     */
    private int anchor = -1;
}
