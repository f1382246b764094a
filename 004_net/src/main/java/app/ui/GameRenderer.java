/*
 * Draws text scenes onto a MIDP Canvas by supplying the platform drawing calls that TextRenderer
 * invokes. Each paint goes through render(), which stores the raw Graphics in graphics2 and wraps
 * it in a ClipGraphics for the base class before drawing the active element. The callbacks then
 * draw glyph images, wrapped text, RGB pixel runs, cached images and filled regions straight onto
 * graphics2. Wrapped text is built once per payload id and kept in a five-slot cache that only
 * reset() empties. layoutState is set to a ScrollBackground, which supplies glyph images, the
 * scroll offset and the viewport.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.belralia.client.CachedImage;
import net.belralia.client.ClientSession;
import net.belralia.client.ClientUtils;
import net.belralia.client.ClientWorker;
import net.belralia.client.ClipGraphics;
import net.belralia.client.NavigationController;
import net.belralia.client.Rectangle;
import net.belralia.client.ScrollBar;
import net.belralia.client.SendQueue;
import net.belralia.client.TextMeasurer;
import net.belralia.client.TextRenderer;
import net.belralia.client.caching.CacheManager;
import net.belralia.client.comms.PacketBuilder;
import net.belralia.client.comms.protocol.pup.PayloadPacket;
import net.belralia.client.comms.protocol.pup.RawTextPacket;
import net.belralia.platform.javame.ResourceImages;

/**
 * Canvas-based text-scene renderer.
 *
 * <p>Extends {@link TextRenderer} to provide drawing operations specific
 * to the Canvas display layer.</p>
 */
public final class GameRenderer extends TextRenderer
{
    /**
     * Placeholder image, drawn wherever a decoded image entry has no pixels; its width and height
     * also seed offsetX and offsetY in the constructor.
     */
    private Image backImage;
    /**
     * Fixed five-slot cache of wrapped text blocks; slots are only filled, never evicted, until
     * reset() clears them all, so a sixth distinct payload id is not drawn.
     */
    private TextBlock[] textCache = new TextBlock[5];
    /**
     * Raw MIDP Graphics for the current paint; every draw callback writes through it, so render()
     * must have set it before any of them run.
     */
    private Graphics graphics2;

    /**
     * Initialises the renderer with dependencies from the client session.
     */
    public GameRenderer(NavigationController navigation, SendQueue sendQueue, GameCanvas canvas,
                        ClientSession session, PacketBuilder packetBuilder, ClientWorker worker)
    {
        super(navigation, sendQueue, canvas, session, packetBuilder, worker);
        this.backImage = ResourceImages.getPlaceholder();
        this.offsetX = this.backImage.getWidth();
        this.offsetY = this.backImage.getHeight();
        // A ScrollBackground is installed here because reset() and drawGlyphs both cast
        // layoutState to that type.
        this.layoutState = new ScrollBackground();
    }

    /**
     * Resets the renderer state and empties the text cache.
     */
    public final synchronized void reset()
    {
        resetState();
        ((ScrollBackground)this.layoutState).clear();
        // Emptying the cache frees all five slots, so blocks for new payload ids can be built
        // again.
        ClientUtils.clearArray(this.textCache);
    }

    // ── Drawing operations ────────────────────────────────────────────────

    /**
     * Wraps the platform-specific {@code Graphics} in a
     * {@link ClipGraphics} and delegates to the base class render.
     *
     * @param target the platform-specific graphics context.
     * @return the result of the base class dirty-region check.
     */
    public final boolean render(Graphics target)
    {
        try
        {
            // Stored before anything draws, since the callbacks reached through drawElementAt use
            // graphics2 directly rather than the wrapper.
            this.graphics2 = target;
            // The ClipGraphics wrapper is created on the first paint and only retargeted on later
            // ones, so no new wrapper is made per frame.
            if (this.graphics == null)
            {
                this.graphics = new ClipGraphics(this.graphics2);
            }
            else
            {
                ((ClipGraphics)this.graphics).setGraphics(this.graphics2);
            }

            // Dirty state is read before the element is drawn, so the result reflects regions
            // pending at the start of this paint.
            boolean dirty = this.hasDirtyRegions();
            if (this.activeElement != null)
            {
                this.drawElementAt(this.activeElement, this.elementIndexes.toArray());
            }
            return dirty;
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    /**
     * {@inheritDoc}
     *
     * <p>Draws the image built by the {@link ScrollBackground} at its
     * current offset.</p>
     */
    protected final synchronized void drawGlyphs(int index, ScrollBar scrollBar)
    {
        ScrollBackground background = (ScrollBackground)this.layoutState;
        Image image;
        if ((image = background.buildImage(index, scrollBar)) != null)
        {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the image's top-left corner lands at
            // the scroll offset and position.
            this.graphics2.drawImage(image, background.getScrollOffset(), background.getPosition(), 20);
        }
    }

    /**
     * {@inheritDoc}
     *
     * <p>Takes the {@link TextBlock} for the given payload from a 5-entry
     * cache keyed by payload id, building it on a miss when a slot is free.
     * Each cached block stores the pre-wrapped lines and total height, which
     * is written to {@code heightOut[0]}.</p>
     *
     * <p>Lines outside the visible viewport are skipped.</p>
     */
    protected final synchronized boolean drawPacket(int x, int y, RawTextPacket style, PayloadPacket payload,
            int[] heightOut)
    {
        boolean drawn = true;

        try
        {
            TextBlock block = null;
            int freeSlot = -1;
            int foundSlot = -1;

            // One pass records the first empty slot and any slot whose key matches the payload id;
            // if the id sits in more than one slot, the last match wins.
            for (int slot = 0; slot < this.textCache.length; ++slot)
            {
                TextBlock cached;
                if ((cached = this.textCache[slot]) == null)
                {
                    if (freeSlot == -1)
                    {
                        freeSlot = slot;
                    }
                }
                else if (cached.key == payload.id)
                {
                    foundSlot = slot;
                }
            }

            if (foundSlot == -1)
            {
                // On a miss with no free slot nothing is built, block stays null, and the method
                // returns false without writing heightOut.
                if (freeSlot != -1 && (block = this.createTextBlock(style, payload)) != null)
                {
                    this.textCache[freeSlot] = block;
                }
            }
            else
            {
                block = this.textCache[foundSlot];
            }

            if (block != null)
            {
                heightOut[0] = block.height;
                // Only the colour is saved and restored afterwards; the font set below stays on
                // graphics2 for later callers.
                int previousColor = this.graphics2.getColor();
                this.graphics2.setFont(block.font);
                this.graphics2.setColor(block.color);
                Rectangle viewport = this.layoutState.getViewport();

                for (int line = 0; line < block.lines.length; ++line)
                {
                    int lineWidth = block.maxWidth;
                    int lineHeight = block.lineHeight;
                    int lineX = x;
                    int lineY = y;
                    Rectangle area = viewport;
                    // A line is drawn only if its box, maxWidth wide and lineHeight tall, touches
                    // the viewport, with edges counted as touching.
                    if ((lineX <= area.x + area.width && lineX + lineWidth >= area.x
                            && lineY <= area.y + area.height && lineY + lineHeight >= area.y) ? true : false)
                    {
                        this.graphics2.drawString(block.lines[line], x, y, 20);
                    }
                    // y advances for every line, visible or not, so later lines keep their places;
                    // with lineHeight 12 and lineGap 6 each line starts 18 pixels below the
                    // previous one.
                    y += block.lineHeight + block.lineGap;
                }

                this.graphics2.setColor(previousColor);
            }
            else
            {
                drawn = false;
            }
        }
        catch (Exception e)
        {
            throw e;
        }

        return drawn;
    }

    /**
     * Builds a text block for the given text packet, or returns
     * {@code null} if the payload yields no text.
     */
    private synchronized TextBlock createTextBlock(RawTextPacket style, PayloadPacket payload)
    {
        TextBlock block = null;

        try
        {
            // Mode 4 payloads are unpacked before decoding.
            boolean packed = payload.mode == 4;
            String text = null;
            if (!packed)
            {
                text = ClientUtils.decodeUtf8(payload.data);
            }
            else
            {
                byte[] unpacked;
                // If gunzip yields null, text stays null and no block is returned, so drawPacket
                // treats the payload as undrawn.
                if ((unpacked = ClientUtils.gunzip(payload.data)) != null)
                {
                    text = ClientUtils.decodeUtf8(unpacked);
                }
            }

            if (text != null)
            {
                (block = new TextBlock()).key = payload.id;
                block.maxWidth = style.wrapWidth;
                block.font = createFont(style);
                block.lineHeight = block.font.getHeight();
                // The gap between lines is half the font height, rounded down by the shift: a
                // 13-pixel font gives a 6-pixel gap.
                block.lineGap = block.lineHeight >> 1;
                block.color = style.colour;
                String[] lines;
                // Total height counts every line plus one gap between each pair: three lines of 12
                // pixels with 6-pixel gaps give 3*12 + 2*6 = 48.
                int totalHeight = (lines = ClientUtils.wrapText(text,
                        new TextMeasurer(block.font), block.maxWidth))
                        .length * block.lineHeight + (lines.length - 1) * block.lineGap;
                block.lines = lines;
                block.height = totalHeight;
            }
        }
        catch (OutOfMemoryError error)
        {
            throw error;
        }
        catch (Exception e)
        {
            throw e;
        }

        return block;
    }

    /**
     * {@inheritDoc}
     */
    protected final synchronized void drawSequence(int[] rgb, int offset, int scanLength, int x, int y, int width, int height, boolean alpha)
    {
        this.graphics2.drawRGB(rgb, offset, scanLength, x, y, width, height, alpha);
    }

    /**
     * {@inheritDoc}
     */
    protected final synchronized void drawAt(int x, int y)
    {
        this.graphics2.drawImage(this.backImage, x, y, 20);
    }

    /**
     * {@inheritDoc}
     */
    protected final synchronized void drawEntry(CachedImage entry, int x, int y)
    {
        // Decoded entries draw their pixel array, or the placeholder when the array is null;
        // undecoded entries are rebuilt from their encoded bytes.
        if (entry.isDecoded())
        {
            if (entry.pixels == null)
            {
                this.graphics2.drawImage(this.backImage, x, y, 20);
            }
            else
            {
                // Pixels are stored row by row, so columns serves as both the scan length and the
                // width.
                this.graphics2.drawRGB(entry.pixels, 0, entry.columns, x, y, entry.columns, entry.rows, false);
            }
        }
        else
        {
            try
            {
                // The image is decoded again on every call; if decoding throws, the exception is
                // swallowed and nothing is drawn at that spot.
                Image image = Image.createImage(entry.data, 0, entry.data.length);
                this.graphics2.drawImage(image, x, y, 20);
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * <p>Fills the region; corners that are not rounded are squared off
     * by filling them under a temporary clip.</p>
     */
    protected final boolean drawRegion(int x, int y, Rectangle region)
    {
        boolean drawn = true;
        this.graphics2.getColor();
        // A zero radius takes the plain rectangle path with no clip changes.
        if (region.cornerRadius == 0)
        {
            this.graphics2.setColor(region.colour);
            this.graphics2.fillRect(x, y, region.width, region.height);
        }
        else
        {
            Graphics target = this.graphics2;
            Rectangle savedClip = null;

            try
            {
                // The saved clip goes into a pooled rectangle from CacheManager, which the finally
                // block hands back even if drawing throws.
                savedClip = CacheManager.getRectangle();
                savedClip.set(target.getClipX(), target.getClipY(), target.getClipWidth(), target.getClipHeight());
                this.graphics2.setColor(region.colour);
                // The whole region is first drawn with all four corners rounded; each corner
                // flagged as not rounded is then filled in as a cornerRadius square, clipped to
                // that square so nothing around it changes.
                this.graphics2.fillRoundRect(x, y, region.width, region.height, region.cornerRadius, region.cornerRadius);
                if (!region.roundTopLeft)
                {
                    target.setClip(x, y, region.cornerRadius, region.cornerRadius);
                    target.fillRect(x, y, region.cornerRadius, region.cornerRadius);
                }

                if (!region.roundTopRight)
                {
                    // For a region at x 10 with width 100 and radius 8, the top-right square
                    // starts at 10 + 100 - 8 = 102.
                    int cornerX = x + region.width - region.cornerRadius;
                    target.setClip(cornerX, y, region.cornerRadius, region.cornerRadius);
                    target.fillRect(cornerX, y, region.cornerRadius, region.cornerRadius);
                }

                if (!region.roundBottomLeft)
                {
                    int cornerY = y + region.height - region.cornerRadius;
                    target.setClip(x, cornerY, region.cornerRadius, region.cornerRadius);
                    target.fillRect(x, cornerY, region.cornerRadius, region.cornerRadius);
                }

                if (!region.roundBottomRight)
                {
                    int cornerX = x + region.width - region.cornerRadius;
                    int cornerY = y + region.height - region.cornerRadius;
                    target.setClip(cornerX, cornerY, region.cornerRadius, region.cornerRadius);
                    target.fillRect(cornerX, cornerY, region.cornerRadius, region.cornerRadius);
                }

                // Restores the clip captured before the corner fills, so later drawing is not
                // confined to the last corner square.
                this.graphics2.setClip(savedClip.x, savedClip.y, savedClip.width, savedClip.height);
            }
            catch (Exception e)
            {
                drawn = false;
            }
            finally
            {
                if (savedClip != null)
                {
                    CacheManager.setRectangle(savedClip);
                }
            }
        }

        // Colour is left at white on both paths, not at the colour in use before the call.
        this.graphics2.setColor(0xffffff);
        return drawn;
    }

    /**
     * Maps a text style packet to a platform font with the correct
     * size, face, and style flags.
     *
     * @param style the text packet whose style properties define the font.
     */
    private static javax.microedition.lcdui.Font createFont(RawTextPacket style)
    {
        int face = 0;
        int size = 0;

        javax.microedition.lcdui.Font font;
        try
        {
            // alignment picks the MIDP size constant: 0 is SIZE_MEDIUM, 8 SIZE_SMALL, 16
            // SIZE_LARGE; any other value keeps 0.
            switch (style.alignment)
            {
                case 0:
                    size = 0;
                    break;
                case 1:
                    size = 8;
                    break;
                case 2:
                    size = 16;
                    break;
            }

            // spacing picks the face: 0 is FACE_SYSTEM, 32 FACE_MONOSPACE, 64 FACE_PROPORTIONAL;
            // any other value keeps 0.
            switch (style.spacing)
            {
                case 0:
                    face = 0;
                    break;
                case 1:
                    face = 32;
                    break;
                case 2:
                    face = 64;
                    break;
            }

            // Bits chosen by the bold, underlined and italicised flags are OR'd into one style
            // value.
            int fontStyle = style.bold ? 1 : 0;
            if (style.underlined)
            {
                fontStyle |= 2;
            }

            if (style.italicised)
            {
                fontStyle |= 4;
            }

            font = javax.microedition.lcdui.Font.getFont(face, fontStyle, size);
        }
        catch (Exception e)
        {
            // If getFont rejects the combination, the same face and size are retried with plain
            // style 0.
            font = javax.microedition.lcdui.Font.getFont(face, 0, size);
        }

        return font;
    }
}
