/*
 * Tracks vertical scrolling of content inside a fixed-size box: bounds is the box on screen, and
 * clip is the content rectangle whose y runs from 0 down to negative values as the content moves
 * up. offset, set by configure, shrinks by step on backward scrolls and is clamped at offsetBase,
 * the box top. setup must run before the scroll methods or getLeft and getTop, which use params,
 * clip and bounds; reset nulls them again. Subclasses are told through onScroll after each forward
 * scroll.
 */
package net.belralia.client;

public abstract class ScrollableItem {
    protected int anchor;
    private int offsetBase;
    private ScrollParams params;
    private Rectangle clip;
    private Rectangle bounds;
    private boolean visible;
    private int span;
    protected int offset;
    protected int step;
    private boolean done;
    protected int limit;

    public ScrollableItem() {
        super();
        this.anchor = -1;
        this.offsetBase = -1;
        this.limit = -1;
        this.span = -1;
        this.offset = -1;
        this.step = 0;
    }

    public final boolean isVisible() {
        return this.visible;
    }

    public final int getLeft() {
        return this.clip.x;
    }

    public final int getTop() {
        return this.clip.y;
    }

    public final int getSpan() {
        return this.span;
    }

    public final int getOffset() {
        return this.offset;
    }

    public final Rectangle getBounds() {
        return this.bounds;
    }

    public final boolean isDetached() {
        return this.params == null;
    }

    public final boolean isDone() {
        return this.done;
    }

    public final void reset() {
        this.params = null;
        this.bounds = null;
        this.clip = null;
        this.visible = false;
        this.done = true;
        this.step = 0;
        this.span = -1;
        this.offset = -1;
        this.offsetBase = -1;
        this.anchor = -1;
    }

    /**
     * The stored offset is the given offset plus def.offset; done stays false until reset.
     */
    public final void configure(final int span, final int offset, final SpriteElement def) {
        this.span = span;
        this.offset = offset + def.offset;
        this.done = false;
    }

    public final void setup(final int newX, final int newY, final ScrollParams params) {
        // Full setup runs only for new params or params with another id; otherwise the item is
        // just made visible again and keeps its scroll position.
        if (this.params == null || this.params.id != params.id) {
            this.params = params;
            this.bounds = new Rectangle();
            this.bounds.set(newX, newY, this.params.width, this.params.height);
            // offsetBase is the box top and anchor its bottom edge.
            this.offsetBase = newY;
            this.anchor = this.offsetBase + this.params.height;
            this.clip = new Rectangle();
            // A content height of 0 means unknown: scrollStep becomes half the box height (80
            // gives 40) and the clip uses the box height until setStep supplies the real height.
            // These writes change the params object itself.
            switch (this.params.contentHeight) {
                case 0: {
                    this.params.autoStep = true;
                    this.params.measured = false;
                    this.params.scrollStep = this.params.height >> 1;
                    this.clip.set(0, 0, this.params.contentWidth, this.params.height);
                    break;
                }
                default: {
                    this.params.autoStep = false;
                    this.params.measured = true;
                    this.clip.set(0, 0, this.params.contentWidth, this.params.contentHeight);
                    break;
                }
            }
            if (this.params.isScrollable()) {
                this.step = computeStep(this.params);
            }
            this.visible = true;
        }
        else {
            this.visible = true;
        }
    }

    /**
     * The value becomes both params.contentHeight and the clip height; nothing happens before
     * setup.
     */
    public final void setStep(final int newStep) {
        if (this.params != null) {
            this.clip.height = (this.params.contentHeight = newStep);
            this.params.measured = true;
            if (this.params.isScrollable()) {
                this.step = computeStep(this.params);
            }
        }
    }

    /**
     * Only scroll mode 0 moves; other modes return false. clip.y moves toward 0 by scrollStep and
     * is clamped there, which also snaps offset to offsetBase. Example: y -30 with step 40 gives
     * 10, clamped to 0. Returns false when already at the top.
     */
    public final boolean scrollBackward() {
        boolean ret = false;
        final int b = this.params.scrollStep;
        switch (this.params.scrollMode) {
            case 0: {
                if (this.clip.y < 0) {
                    this.clip.y += b;
                    if (this.clip.y > 0) {
                        this.clip.y = 0;
                        this.offset = this.offsetBase;
                    }
                    else {
                        this.offset -= this.step;
                        if (this.offset < this.offsetBase) {
                            this.offset = this.offsetBase;
                        }
                    }
                    ret = true;
                }
                break;
            }
        }
        return ret;
    }

    protected abstract void onScroll();

    /**
     * Scrolls while the content bottom lies below the box bottom and clamps so the two align.
     * Example: box 100, content 250, y -120, scrollStep 40: y becomes -160, bottom 90 < 100, so y
     * is set to -150.
     */
    public final boolean scrollForward() {
        boolean ret = false;
        final int b = this.params.scrollStep;
        switch (this.params.scrollMode) {
            case 0: {
                final int lowerBound = this.bounds.height;
                if (lowerBound < this.clip.y + this.clip.height) {
                    this.clip.y -= b;
                    if (this.clip.y + this.clip.height < lowerBound) {
                        this.clip.y = lowerBound - this.clip.height;
                    }
                    this.onScroll();
                    ret = true;
                    break;
                }
                break;
            }
        }
        return ret;
    }

    /**
     * Scales scrollStep by the box-to-content ratio: height 100, scrollStep 40, contentHeight 250
     * gives 100*40/250.0 = 16. A content height of 0 returns scrollStep unchanged.
     */
    private static int computeStep(final ScrollParams params) {
        int step;
        if (params.contentHeight != 0) {
            step = (int)(params.height * params.scrollStep / (float)params.contentHeight);
        }
        else {
            step = params.scrollStep;
        }
        return step;
    }
}
