/*
 * Tracks a scrolling view over a ChunkedResponse and the screen position of a scrollbar image
 * built from three soft-button images. attach binds a response and sets up bounds and a viewport
 * whose y runs from zero into negative values as content moves up. setHeight, scrollUp and
 * scrollDown then move the viewport by the response's offset, and move offsetY by scrollStep
 * within the anchor and bottom limits. renderBackdrop builds and caches the scrollbar image, and
 * scrollDown uses its height to cap offsetY. reset detaches everything; until attach runs again,
 * target and viewport are null, so the scroll methods and viewport getters must not be called.
 */
package app.render;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.belralia.client.ChunkedResponse;
import net.belralia.client.ImageLoader;
import net.belralia.client.Rectangle;
import net.belralia.client.StatsResponse;

public final class ScrollArea {
    private Image topImage;
    private Image tileImage;
    private Image bottomImage;
    private Image buffer;
    /**
     * Height the buffer was last built for; renderBackdrop compares the requested height with it
     * to decide whether to rebuild.
     */
    private int cachedHeight = -1;
    /**
     * anchorY is the top y given to attach and the smallest offsetY scrollUp allows; bottomY is
     * anchorY plus the content height and, less the buffer height, bounds offsetY in scrollDown.
     */
    private int anchorY = -1;
    private int bottomY = -1;
    /**
     * Response being scrolled; null means detached. attach compares its tag to decide whether a
     * new response replaces it.
     */
    private ChunkedResponse target;
    /**
     * viewport is the scrolled window, with y zero or negative while scrolled and height the
     * visible height; bounds is the content's screen rectangle.
     */
    private Rectangle viewport;
    private Rectangle bounds;
    private boolean unchanged;
    private int offsetX = -1;
    private int offsetY = -1;
    /**
     * Pixels offsetY moves per scroll step; kept from the last attach or setHeight until reset.
     */
    private int scrollStep = 0;
    private boolean idle;

    public ScrollArea() {
        this.topImage = ImageLoader.getSoftButtonTop();
        this.tileImage = ImageLoader.getSoftButtonView();
        this.bottomImage = ImageLoader.getSoftButtonBottom();
    }

    public final boolean isUnchanged() {
        return this.unchanged;
    }

    public final int getViewportX() {
        return this.viewport.x;
    }

    public final int getViewportY() {
        return this.viewport.y;
    }

    public final int getOffsetX() {
        return this.offsetX;
    }

    public final int getOffsetY() {
        return this.offsetY;
    }

    public final Rectangle getBounds() {
        return this.bounds;
    }

    public final boolean isDetached() {
        return this.target == null;
    }

    public final boolean isIdle() {
        return this.idle;
    }

    public final void reset() {
        this.buffer = null;
        this.target = null;
        this.bounds = null;
        this.viewport = null;
        this.unchanged = false;
        this.idle = true;
        this.scrollStep = 0;
        this.offsetY = -1;
        this.offsetX = -1;
        this.bottomY = -1;
        this.anchorY = -1;
    }

    /**
     * Positions the scrollbar directly, adding stats.left to y: y 10 with left 4 gives offsetY 14.
     * It also marks the area as in use.
     */
    public final void place(int x, int y, StatsResponse stats) {
        this.offsetX = x;
        this.offsetY = y + stats.left;
        this.idle = false;
    }

    /**
     * Does nothing while detached. Otherwise the new visible height becomes both the response
     * limit and the viewport height and forces paged mode; scrollStep is recomputed only when the
     * response reports more content.
     */
    public final void setHeight(int height) {
        if (this.target != null) {
            this.target.limit = height;
            this.viewport.height = height;
            this.target.paged = true;
            if (this.target.hasMore()) {
                this.scrollStep = computeRowHeight(this.target);
            }
        }
    }

    public final void attach(int x, int y, ChunkedResponse chunk) {
        // A response with the same tag as the current one keeps all existing scroll state and only
        // sets the unchanged flag.
        if (this.target != null && this.target.tag == chunk.tag) {
            this.unchanged = true;
        } else {
            this.target = chunk;

            this.bounds = new Rectangle();
            this.bounds.setBounds(x, y, this.target.width, this.target.height);
            this.anchorY = y;
            this.bottomY = this.anchorY + this.target.height;

            this.viewport = new Rectangle();
            // A zero limit means no visible height was given: each scroll moves half the content
            // height (height 300 gives offset 150), and the viewport covers the whole content
            // height.
            if (this.target.limit == 0) {
                this.target.unbounded = true;
                this.target.paged = false;
                this.target.offset = this.target.height >> 1;
                this.viewport.setBounds(0, 0, this.target.totalCount,
                        this.target.height);
            } else {
                // With a limit, the viewport height is the limit and paged mode is used.
                this.target.unbounded = false;
                this.target.paged = true;
                this.viewport.setBounds(0, 0, this.target.totalCount,
                        this.target.limit);
            }

            // When the response reports no more content, scrollStep keeps its previous value.
            if (this.target.hasMore()) {
                this.scrollStep = computeRowHeight(this.target);
            }

            this.unchanged = true;
        }
    }

    public final boolean scrollUp() {
        boolean changed = false;
        // The response offset is how far the viewport moves per call.
        int delta = this.target.offset;

        // Only segment 0 scrolls; any other segmentId leaves all state alone and returns false.
        switch (this.target.segmentId) {
            case 0:
                // Scrolling up is possible only while the viewport is above its start. For
                // example, y -30 with delta 20 becomes -10, and offsetY drops by scrollStep but
                // never below anchorY; y -10 would become 10, so it is clamped to 0 and offsetY
                // snaps to anchorY.
                if (this.viewport.y < 0) {
                    this.viewport.y += delta;

                    if (this.viewport.y > 0) {
                        this.viewport.y = 0;
                        this.offsetY = this.anchorY;
                    } else {
                        this.offsetY -= this.scrollStep;
                        if (this.offsetY < this.anchorY) {
                            this.offsetY = this.anchorY;
                        }
                    }

                    changed = true;
                }
                break;
        }

        return changed;
    }

    public final boolean scrollDown() {
        boolean changed = false;
        int delta = this.target.offset;

        // As in scrollUp, only segment 0 is handled.
        switch (this.target.segmentId) {
            case 0:
                int totalHeight;
                // Scrolls while the viewport still reaches past the bounds height. Example with
                // bounds height 100 and viewport height 150: y 0 goes to -30, whose bottom of 120
                // still exceeds 100; from -30 it goes to -60, whose bottom of 90 falls short, so y
                // is clamped to 100 - 150 = -50.
                if ((totalHeight = this.bounds.height) < this.viewport.y
                        + this.viewport.height) {
                    this.viewport.y -= delta;

                    if (this.viewport.y + this.viewport.height < totalHeight) {
                        this.viewport.y = totalHeight - this.viewport.height;
                    }

                    // offsetY moves only once renderBackdrop has built the buffer, because the
                    // buffer's height sets the limit of bottomY minus that height.
                    if (this.buffer != null) {
                        this.offsetY += this.scrollStep;
                        int maxOffset = this.bottomY - this.buffer.getHeight();
                        if (this.offsetY > maxOffset) {
                            this.offsetY = maxOffset;
                        }
                    }

                    changed = true;
                }
                break;
        }

        return changed;
    }

    // Scales the scroll offset to the visible height when a limit is set.
    private static int computeRowHeight(ChunkedResponse chunk) {
        int rowHeight;
        if (chunk.limit != 0) {
            // Example: height 200, offset 20 and limit 100 give 40; the cast truncates the float
            // result toward zero.
            rowHeight = (int) ((float) (chunk.height * chunk.offset) / chunk.limit);
        } else {
            rowHeight = chunk.offset;
        }
        return rowHeight;
    }

    // Builds the scrollbar image: top cap, repeated middle tile, bottom cap.
    public final Image renderBackdrop(int height, StatsResponse stats) {
        // Rebuilds only when the height differs from the cached one or no buffer exists; otherwise
        // the cached image is returned as is.
        if (height != this.cachedHeight || this.buffer == null) {
            this.cachedHeight = height;

            int tileWidth = this.tileImage.getWidth();
            int tileHeight = this.tileImage.getHeight();
            // The buffer is at least as wide as the middle tile.
            int bufferWidth = Math.max(stats.width, tileWidth);

            // A zero width or height yields null, and the height has already been cached at this
            // point.
            if (bufferWidth == 0 || height == 0) {
                return null;
            }

            this.buffer = Image.createImage(bufferWidth, height);

            int remainingHeight = height - this.topImage.getHeight()
                    - this.bottomImage.getHeight();
            // Rounds up so tiles cover the space between the caps: height 52 with 5-pixel caps and
            // an 8-pixel tile leaves 42, which is 5 tiles with remainder 2, so 6.
            int tileRepeats = remainingHeight / tileHeight;
            if (remainingHeight % tileHeight != 0) {
                tileRepeats++;
            }

            Graphics gc = this.buffer.getGraphics();
            int yPos = 0;

            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so each image is placed by its top-left
            // corner.
            gc.drawImage(this.topImage, 0, yPos, 20);
            yPos += this.topImage.getHeight();

            int startY = yPos;
            gc.drawImage(this.tileImage, 0, yPos, 20);

            // Each later tile is copied from the first tile already in the buffer rather than
            // drawn again from the tile image.
            for (int i = 1; i < tileRepeats; i++) {
                yPos += tileHeight;
                gc.copyArea(0, startY, tileWidth, tileHeight, 0, yPos, 20);
            }

            yPos += tileHeight;
            gc.drawImage(this.bottomImage, 0, yPos, 20);
        }

        return this.buffer;
    }
}
