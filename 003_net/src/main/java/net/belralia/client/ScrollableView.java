/*
 * Tracks a vertical scroller over one content model. clipRect is the visible frame and scrollRect
 * the content, whose y runs from 0 down to negative values as the content moves up. setFrame must
 * come before scrolling, because scrollUp and scrollDown dereference the model. In scroll mode 0,
 * each call moves the content by the model's cursor. scrollUp also moves posY up by step, clamped
 * at anchor, while only scrollDown calls the subclass's onScrolled.
 */
package net.belralia.client;

public abstract class ScrollableView {
    private PupIndexedEntry model;
    private Rectangle scrollRect;
    private Rectangle clipRect;
    private boolean visible;
    private boolean dirty;

    protected int index = -1;
    private int lastIndex = -1;
    protected int posY = -1;
    private int anchor = -1;
    protected int baseY = -1;
    protected int step = 0;

    public final boolean isVisible() {
        return visible;
    }

    public final int getScrollX() {
        return scrollRect.x;
    }

    public final int getScrollY() {
        return scrollRect.y;
    }

    public final int getLastIndex() {
        return lastIndex;
    }

    public final int getPosition() {
        return posY;
    }

    public final Rectangle getClipRect() {
        return clipRect;
    }

    public final boolean isDetached() {
        return model == null;
    }

    /**
     * dirty is set by reset and cleared by attach, so this reports a reset not yet followed by
     * attach.
     */
    public final boolean isReset() {
        return dirty;
    }

    public final void reset() {
        clear();
    }

    /**
     * Records the index and places posY at base plus the entry's offset; e.g. base 100 with offset
     * 12 gives 112.
     */
    public final void attach(int idx, int base, ViewOffset entry) {
        lastIndex = idx;
        posY = base + entry.offset;
        dirty = false;
    }

    /**
     * A model with the same id keeps all state and just shows the view again. A new model rebuilds
     * both rectangles and writes the scroll flags back into the model; for zero content length it
     * also writes a cursor of half the height. anchor is the frame's top and baseY its bottom,
     * e.g. y 30 with height 200 gives 230.
     */
    public final void setFrame(int x, int y, PupIndexedEntry frame) {
        if (model != null) {
            if (model.id == frame.id) {
                visible = true;
                return;
            }
        }

        model = frame;
        clipRect = new Rectangle();
        clipRect.set(x, y, model.width, model.height);
        anchor = y;
        baseY = anchor + model.height;

        scrollRect = new Rectangle();
        if (model.contentLength == 0) {
            model.finished = true;
            model.hasLength = false;
            model.cursor = model.height >> 1;
            scrollRect.set(0, 0, model.totalCount, model.height);
        } else {
            model.finished = false;
            model.hasLength = true;
            scrollRect.set(0, 0, model.totalCount, model.contentLength);
        }
        if (model.hasMore()) {
            step = computeExtent(model);
        }
        visible = true;
    }

    protected abstract void onScrolled();

    /**
     * Ignored while no model is set; otherwise the content rectangle takes the new height and step
     * is recomputed.
     */
    public final void setLength(int size) {
        if (model != null) {
            model.contentLength = size;
            scrollRect.height = size;
            model.hasLength = true;
            if (model.hasMore()) {
                step = computeExtent(model);
            }
        }
    }

    /**
     * Scales the cursor by visible height over content length, truncating: height 100, cursor 20
     * and content 400 give 2000 / 400 = 5. With no content length, the cursor itself is used.
     */
    private static int computeExtent(PupIndexedEntry model) {
        int retVal = 0;
        if (model.contentLength != 0) {
            retVal = (int) ((((float) (model.height * model.cursor)) / model.contentLength));
        } else {
            retVal = model.cursor;
        }
        return retVal;
    }

    /**
     * Acts only while content is scrolled (y below 0). From y -30 with cursor 50, y would reach
     * 20, so it clamps to 0 and posY returns to anchor. From y -200, it goes to -150 and posY
     * moves up by step.
     */
    public final boolean scrollUp() {
        boolean retVal = false;
        int incr = model.cursor;

        switch (model.scrollMode) {
            case 0: {
                int y = scrollRect.y;
                if (y < 0) {
                    y += incr;
                    if (y > 0) {
                        y = 0;
                        posY = anchor;
                    } else {
                        posY -= step;
                        if (posY < anchor) {
                            posY = anchor;
                        }
                    }
                    scrollRect.y = y;
                    retVal = true;
                }

            }
            break;
        }
        return retVal;
    }

    /**
     * Moves content up while its bottom lies below the frame's bottom, then clamps so the two
     * meet: frame 100, content 300, y -180 and cursor 50 give -230, clamped to -200.
     */
    public final boolean scrollDown() {
        boolean retVal = false;
        int incr = model.cursor;
        switch (model.scrollMode) {
            case 0: {
                int y = scrollRect.y;
                int height = clipRect.height;
                if (height < y + scrollRect.height) {
                    y -= incr;
                    if (y + scrollRect.height < height) {
                        y = height - scrollRect.height;
                    }
                    scrollRect.y = y;
                    onScrolled();
                    retVal = true;
                }

            }
            break;
        }
        return retVal;
    }

    private void clear() {
        model = null;
        clipRect = null;
        scrollRect = null;
        visible = false;
        dirty = true;

        anchor = -1;
        baseY = -1;
        step = 0;
        lastIndex = -1;
        posY = -1;
    }
}
