/*
 * Draws the game's text, images, outlines and filled shapes onto an MIDP Graphics while the engine
 * is in a drawing state. paint stores the frame's Graphics in a field, and each protected draw
 * method that the Renderer base class calls back into uses that field. Clip changes are saved in
 * pooled rectangles, either on clipStack or locally, and restored afterwards. Wrapped text is
 * cached in a small array of TextBlocks keyed by item id, so it is not re-decoded and re-wrapped
 * each frame.
 */
package app.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.belralia.client.Area;
import net.belralia.client.AreaLink;
import net.belralia.client.Engine;
import net.belralia.client.FontMeasurer;
import net.belralia.client.ImageData;
import net.belralia.client.ImageSpec;
import net.belralia.client.Rectangle;
import net.belralia.client.RenderContext;
import net.belralia.client.Renderer;
import net.belralia.client.Utils;
import net.belralia.client.Viewport;
import net.belralia.client.comms.protocol.pup.TextItem;
import net.belralia.client.comms.protocol.pup.TextStyle;

/**
 * Renderer backed by a TiledBackground model, sized to the platform placeholder image.
 */
public final class TextPanel extends Renderer {

    /**
     * Drawn wherever a picture has no pixels, and also sets this renderer's width and height.
     */
    private Image placeholderImage;
    /**
     * Up to five wrapped text blocks, matched by TextItem id; null entries are free slots.
     */
    private TextBlock[] textCache = new TextBlock[5];
    /**
     * Graphics of the frame being painted, set by paint; the draw methods below use it and need
     * paint to have run first.
     */
    private Graphics graphics;

    public TextPanel(Engine engine, RenderContext context, GameCanvas canvas) {
        super(engine, context, canvas);
        this.placeholderImage = net.belralia.platform.javame.PlatformImages.getPlaceholder();
        this.width = this.placeholderImage.getWidth();
        this.height = this.placeholderImage.getHeight();
        this.model = new TiledBackground();
    }

    /**
     * Drops base-class state, the model's tile cache and every cached text block, so all of them
     * are rebuilt on next use.
     */
    public final synchronized void release() {
        this.reset();
        ((TiledBackground) this.model).clearCache();
        Utils.clear(this.textCache);
    }

    public final void paint(Graphics target) {
        int state;
        // Nothing is drawn unless the engine state equals 12, and the graphics field keeps the
        // previous frame's target until then.
        if ((state = Engine.getState()) == 12) {
            this.graphics = target;
            this.prepareFrame();
            if (this.content != null) {
                this.drawContent(this.content, this.scroll.getPosition());
            }
        }
    }

    public final TiledBackground getModel() {
        return (TiledBackground) this.model;
    }

    protected final synchronized void applyClip(Rectangle clip) {
        Rectangle saved;
        (saved = net.belralia.client.caching.RectanglePool.obtain()).set(this.graphics.getClipX(), this.graphics.getClipY(), this.graphics.getClipWidth(), this.graphics.getClipHeight());
        this.clipStack.insert(-1, saved);
        this.graphics.setClip(clip.x, clip.y, clip.width, clip.height);
    }

    protected final synchronized void restoreClip() {
        // An empty stack yields null; the stack is then cleared, which keeps the current clip
        // rather than failing.
        Rectangle saved = (Rectangle) this.clipStack.pop();
        if (saved != null) {
            this.graphics.setClip(saved.x, saved.y, saved.width, saved.height);
        } else {
            this.clipStack.clear();
        }

        net.belralia.client.caching.RectanglePool.release(saved);
    }

    /**
     * Leaves the clip set to the area, so later drawing stays inside it until the clip is changed
     * again.
     */
    protected final synchronized void fillBackground(Rectangle area) {
        this.graphics.setClip(area.x, area.y, area.width, area.height);
        // 16777215 is 0xFFFFFF, white in the RGB int that Graphics.setColor takes.
        this.graphics.setColor(16777215);
        this.graphics.fillRect(area.x, area.y, area.width, area.height);
    }

    /**
     * Draws a closed polygon through the area's points, offset by (x, y), keeping the caller's
     * clip on the normal path.
     */
    private synchronized void drawOutline(int x, int y, Area area) {
        Rectangle savedClip = null;

        try {
            int prevX = 0;
            int prevY = 0;
            int pointX = 0;
            (savedClip = net.belralia.client.caching.RectanglePool.obtain()).set(this.graphics.getClipX(), this.graphics.getClipY(), this.graphics.getClipWidth(), this.graphics.getClipHeight());
            Rectangle bounds = area.getBounds();
            // The clip is the area's bounds widened by one pixel on each side, so lines along the
            // edges are not cut off.
            this.graphics.setClip(x + bounds.x - 1, y + bounds.y - 1, bounds.width + 2, bounds.height + 2);
            int[] xPoints = area.xPoints;
            int[] yPoints = area.yPoints;
            int count = area.xPoints.length;
            int firstX = x + xPoints[0];
            int firstY = y + yPoints[0];
            int index = 0;

            // For a triangle, index 0 only records the first point, index 1 draws p1 to p0, index
            // 2 draws p2 to p1, and the exit step draws p2 back to p0.
            while (true) {
                if (index >= count) {
                    // Close the polygon back to its first point.
                    this.graphics.drawLine(prevX, prevY, firstX, firstY);
                    this.graphics.setClip(savedClip.x, savedClip.y, savedClip.width, savedClip.height);
                    break;
                }

                if (index == 0) {
                    prevX = firstX;
                    prevY = firstY;
                } else {
                    pointX = x + xPoints[index];
                    int pointY = y + yPoints[index];
                    this.graphics.drawLine(pointX, pointY, prevX, prevY);
                    prevX = pointX;
                    prevY = pointY;
                }

                ++index;
            }
        } catch (Exception e) {
            return;
        } finally {
            if (savedClip != null) {
                net.belralia.client.caching.RectanglePool.release(savedClip);
            }

        }

    }

    /**
     * Draws the primary and then the secondary area of the link, each in its own colour and inside
     * the given clip; it always reports true.
     */
    protected final synchronized boolean drawAreaOutlines(int x, int y, Rectangle clip, AreaLink link) {
        this.graphics.setClip(clip.x, clip.y, clip.width, clip.height);
        Area area;
        if ((area = link.getPrimaryArea()) != null) {
            // The previous colour is put back after each outline, so the caller's colour is left
            // as it was.
            int previousColor = this.graphics.getColor();
            this.graphics.setColor(area.color);
            this.drawOutline(x, y, area);
            this.graphics.setColor(previousColor);
        }

        if ((area = link.getSecondaryArea()) != null) {
            int previousColor = this.graphics.getColor();
            this.graphics.setColor(area.color);
            this.drawOutline(x, y, area);
            this.graphics.setColor(previousColor);
        }

        return true;
    }

    protected final synchronized void drawIcon(int index, ImageSpec spec) {
        TiledBackground background = (TiledBackground) this.model;
        Viewport viewport = background;
        Image image;
        if ((image = background.buildTiledImage(index, spec)) != null) {
            // Anchor 20 is Graphics.TOP | LEFT, so (x, y) is the image's top-left corner; here it
            // is the viewport's origin.
            this.graphics.drawImage(image, viewport.getX(), viewport.getY(), 20);
        }

    }

    /**
     * Draws the item's wrapped lines from (x, y) downward and writes the block's total height into
     * heightOut[0]; returns false when the text cannot be built.
     */
    protected final synchronized boolean drawText(int x, int y, TextStyle style, TextItem item, int[] heightOut) {
        boolean result;
        try {
            TextBlock block = null;
            int freeSlot = -1;
            int cachedSlot = -1;

            drawn:
            {
                noSlot:
                {
                    // Reuse the cached block for this item, or build one in a free slot.
                    int slot;
                    // One pass finds both the lowest free slot and any slot already holding this
                    // item's id.
                    for (slot = 0; slot < this.textCache.length; ++slot) {
                        TextBlock cached;
                        if ((cached = this.textCache[slot]) == null) {
                            if (freeSlot == -1) {
                                freeSlot = slot;
                            }
                        } else if (cached.id == item.id) {
                            cachedSlot = slot;
                        }
                    }

                    if (cachedSlot == -1) {
                        if (freeSlot == -1) {
                            if (this.textCache.length == 0) {
                                break noSlot;
                            }

                            // Cache is full: drop the cached blocks and reuse the first slot.
                            Utils.clear(this.textCache);
                            freeSlot = 0;
                        }

                        // A null block means the item's data decoded to no text; nothing is cached
                        // or drawn.
                        if ((block = this.createTextBlock(style, item)) == null) {
                            return false;
                        }

                        this.textCache[freeSlot] = block;
                    } else {
                        block = this.textCache[cachedSlot];
                    }

                    if (block != null) {
                        heightOut[0] = block.height;
                        int previousColor = this.graphics.getColor();
                        this.graphics.setFont(block.font);
                        this.graphics.setColor(block.color);
                        Rectangle bounds = this.model.getBounds();

                        // Each line is tested against the model's bounds using the block's full
                        // width, and lines wholly outside are skipped but still advance y.
                        for (int line = 0; line < block.lines.length; ++line) {
                            boolean hidden = false;
                            int lineWidth = block.width;
                            int lineHeight = block.lineHeight;
                            int left = x;
                            int top = y;
                            Rectangle view = bounds;
                            if (left > view.x + view.width || left + lineWidth < view.x || top > view.y + view.height || top + lineHeight < view.y) {
                                hidden = true;
                            }

                            if (!hidden) {
                                this.graphics.drawString(block.lines[line], x, y, 20);
                            }

                            // With lineHeight 12 and lineGap 6, lines start at y, y + 18 and y +
                            // 36.
                            y += block.lineHeight + block.lineGap;
                        }

                        this.graphics.setColor(previousColor);
                        result = true;
                        break drawn;
                    }

                    return false;
                }

                return false;
            }
        } catch (Exception e) {
            throw e;
        }

        return result;
    }

    /**
     * Decodes the item's text, picks a font from the style, and wraps the text to the style's
     * width into a new TextBlock.
     */
    private synchronized TextBlock createTextBlock(TextStyle style, TextItem item) {
        TextBlock block = null;
        try {
            String text = null;
            // Format 4 data is decoded to bytes first and then to text; any other format is
            // decoded to text directly.
            boolean packed = item.format == 4;
            if (!packed) {
                text = Utils.decodeText(item.data);
            } else {
                byte[] bytes;
                if ((bytes = Utils.decodeBytes(item.data)) != null) {
                    text = Utils.decodeText(bytes);
                }
            }

            if (text != null) {
                (block = new TextBlock()).id = item.id;
                block.width = style.width;
                block.font = createFont(style);
                block.lineHeight = block.font.getHeight();
                // The gap between lines is half the font height, rounded down by the shift.
                block.lineGap = block.lineHeight >> 1;
                block.color = style.color;
                String[] lines;
                // The height counts gaps only between lines: 3 lines at height 12 with gap 6 give
                // 3 * 12 + 2 * 6 = 48.
                int totalHeight = (lines = Utils.wrapText(text, new FontMeasurer(block.font), block.width)).length * block.lineHeight + (lines.length - 1) * block.lineGap;
                block.lines = lines;
                block.height = totalHeight;
            }

            return block;
        } catch (OutOfMemoryError e) {
            throw e;
        } catch (Exception e) {
            throw e;
        }
    }

    protected final synchronized void drawRgbPixels(int[] rgb, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha) {
        this.graphics.drawRGB(rgb, offset, scanLength, x, y, width, height, processAlpha);
    }

    protected final synchronized void drawBackground(int x, int y) {
        this.graphics.drawImage(this.placeholderImage, x, y, 20);
    }

    /**
     * Raw RGB data is drawn directly, or the placeholder is drawn when its pixels are absent;
     * encoded bytes are decoded into an Image on every call.
     */
    protected final synchronized void drawImageData(ImageData data, int x, int y) {
        if (data.isRgb()) {
            if (data.rgb == null) {
                this.graphics.drawImage(this.placeholderImage, x, y, 20);
                return;
            }

            this.graphics.drawRGB(data.rgb, 0, data.width, x, y, data.width, data.height, false);
        } else {
            try {
                Image image = Image.createImage(data.bytes, 0, data.bytes.length);
                this.graphics.drawImage(image, x, y, 20);
            } catch (Exception e) {
            }

        }
    }

    /**
     * Fills the rectangle at (x, y) in its colour, rounding only the corners whose flags are set;
     * returns false if the rounded path throws.
     */
    protected final boolean fillRectangle(int x, int y, Rectangle rect) {
        boolean success = true;
        this.graphics.getColor();
        if (rect.cornerRadius == 0) {
            this.graphics.setColor(rect.color);
            this.graphics.fillRect(x, y, rect.width, rect.height);
        } else {
            Graphics g = this.graphics;
            Rectangle savedClip = null;

            try {
                (savedClip = net.belralia.client.caching.RectanglePool.obtain()).set(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
                this.graphics.setColor(rect.color);
                this.graphics.fillRoundRect(x, y, rect.width, rect.height, rect.cornerRadius, rect.cornerRadius);
                // Square off the corners that should not be rounded.
                if (!rect.roundTopLeft) {
                    g.setClip(x, y, rect.cornerRadius, rect.cornerRadius);
                    g.fillRect(x, y, rect.cornerRadius, rect.cornerRadius);
                }

                if (!rect.roundTopRight) {
                    int cornerX = x + rect.width - rect.cornerRadius;
                    g.setClip(cornerX, y, rect.cornerRadius, rect.cornerRadius);
                    g.fillRect(cornerX, y, rect.cornerRadius, rect.cornerRadius);
                }

                if (!rect.roundBottomLeft) {
                    int cornerY = y + rect.height - rect.cornerRadius;
                    g.setClip(x, cornerY, rect.cornerRadius, rect.cornerRadius);
                    g.fillRect(x, cornerY, rect.cornerRadius, rect.cornerRadius);
                }

                if (!rect.roundBottomRight) {
                    int cornerX = x + rect.width - rect.cornerRadius;
                    int cornerY = y + rect.height - rect.cornerRadius;
                    g.setClip(cornerX, cornerY, rect.cornerRadius, rect.cornerRadius);
                    g.fillRect(cornerX, cornerY, rect.cornerRadius, rect.cornerRadius);
                }

                // The clip is restored only on success; the pooled rectangle is released either
                // way.
                this.graphics.setClip(savedClip.x, savedClip.y, savedClip.width, savedClip.height);
            } catch (Exception e) {
                success = false;
            } finally {
                if (savedClip != null) {
                    net.belralia.client.caching.RectanglePool.release(savedClip);
                }

            }
        }

        // The colour is always left white afterwards, whatever it was on entry.
        this.graphics.setColor(16777215);
        return success;
    }

    /**
     * Maps the style's codes to MIDP Font constants; codes outside 0 to 2 keep 0, the system face
     * or medium size.
     */
    private static Font createFont(TextStyle style) {
        int face = 0;
        int size = 0;
        Font font;
        try {
            switch (style.size) {
                case 0:
                    size = 0;
                    break;
                case 1:
                    // 8 and 16 are Font.SIZE_SMALL and SIZE_LARGE; 0 is SIZE_MEDIUM.
                    size = 8;
                    break;
                case 2:
                    size = 16;
                    break;
                default:
                    break;
            }

            switch (style.face) {
                case 0:
                    face = 0;
                    break;
                case 1:
                    // 32 is Font.FACE_MONOSPACE and 64 is FACE_PROPORTIONAL.
                    face = 32;
                    break;
                case 2:
                    face = 64;
                    break;
                default:
                    break;
            }

            boolean bold = style.bold;
            boolean italic = style.italic;
            boolean underlined = style.underlined;
            int fontStyle = 0;
            // Style bits combine with OR: bold 1, italic 2, underlined 4, so bold plus underlined
            // gives 5.
            if (bold) {
                fontStyle |= 1;
            }

            if (italic) {
                fontStyle |= 2;
            }

            if (underlined) {
                fontStyle |= 4;
            }

            font = Font.getFont(face, fontStyle, size);
        } catch (Exception e) {
            // If the styled font cannot be made, the plain font of the same face and size is used.
            font = Font.getFont(face, 0, size);
        }

        return font;
    }
}
