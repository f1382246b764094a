/*
 * Draws a scene for the superclass's rendering pipeline onto an LCDUI Graphics. paintFrame stores
 * the Graphics and hands off to renderCommands, and every protected draw method below paints
 * through that stored Graphics, so they rely on paintFrame having run first. Text payloads are
 * decoded, wrapped and cached as Layout objects in five slots keyed by payload sequence. popClip
 * and updateState empty that cache and reset the bar images before the superclass clears or swaps
 * the surface, so cached text is not carried from one scene into the next. Images without usable
 * data fall back to a bundled icon.
 */
package app.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.util.SessionController;
import net.belralia.client.AbstractRenderer;
import net.belralia.client.CachedImage;
import net.belralia.client.ClientUtils;
import net.belralia.client.ConnectionManager;
import net.belralia.client.GraphicsWrapper;
import net.belralia.client.NavigationManager;
import net.belralia.client.ObjectManager;
import net.belralia.client.PacketSegment;
import net.belralia.client.Rectangle;
import net.belralia.client.ScrollBar;
import net.belralia.client.SegmentRouter;
import net.belralia.client.TextMeasurer;
import net.belralia.client.caching.PoolRegistry;
import net.belralia.client.comms.protocol.pup.PayloadPacket;
import net.belralia.client.comms.protocol.pup.RawTextPacket;
import net.belralia.platform.javame.ImageLoader;

/**
 * Renders the current scene onto the screen.
 */
public final class ScreenRenderer extends AbstractRenderer {
	/**
	 * An image used as a fallback when an object has no image data.
	 */
	private Image fallbackImage;

	/**
	 * An array of working text Segment.
	 */
	private Layout[] textLines;

	/**
	 * Construct a new ScreenRenderer.
	 */
	public ScreenRenderer(NavigationManager nav, ObjectManager om, GameScreen screen, ConnectionManager ns, SegmentRouter sh, SessionController session) {
		super(nav, om, screen, ns, sh, session);
		// Five slots bound the cache; when all are full, a new layout is still drawn but is not
		// stored.
		this.textLines = new Layout[5];
		this.fallbackImage = ImageLoader.loadMsIcon();
		// The superclass offsets take the fallback icon's width and height.
		this.offsetX = this.fallbackImage.getWidth();
		this.offsetY = this.fallbackImage.getHeight();
		// drawOverlay and clearTextLines cast renderState to TiledBarImages, so it must stay that
		// type.
		this.renderState = new TiledBarImages();
	}

	public final synchronized void popClip() {
		this.clearTextLines();
		super.clear();
	}

	public final synchronized void updateState(PacketSegment newScene) {
		this.clearTextLines();
		super.setSurface(newScene);
	}

	/**
	 * Invoked when the display needs to paint itself.
	 */
	public final boolean paintFrame(Graphics graphics) {
		boolean rc = false;
		try {
			// The draw callbacks use this field; the wrapper is created once and re-pointed on
			// later frames so it follows the current Graphics.
			this.graphics2 = graphics;
			if (super.graphics == null) {
				super.graphics = new GraphicsWrapper(this.graphics2);
			} else {
				super.graphics.setGraphics(this.graphics2);
			}
			rc = super.renderCommands();
			// The current object is drawn after the commands, so it paints on top of them.
			if (super.currentObject != null) {
				super.drawObjectAt(super.currentObject, super.surface.getData());
			}
		} catch (Exception e) {
			throw e;
		}
		return rc;
	}

	protected final synchronized void drawOverlay(int height, ScrollBar bar) {
		TiledBarImages renderState = (TiledBarImages) this.renderState;
		// The three pieces are stacked downward from the returned origin: with a 10-pixel left end
		// and a 50-pixel bar starting at y 20, the bar is drawn at 30 and the right end at 80.
		renderState.layout(height, bar.x);
		Image leftImage = renderState.getLeftEnd();
		Image rightImage = renderState.getRightEnd();
		Image barImage = renderState.getBar();
		int x = renderState.getBarX();
		int y = renderState.getBarY();
		this.graphics2.drawImage(leftImage, x, y, Graphics.TOP | Graphics.LEFT);
		y += leftImage.getHeight();
		this.graphics2.drawImage(barImage, x, y, Graphics.TOP | Graphics.LEFT);
		y += barImage.getHeight();
		this.graphics2.drawImage(rightImage, x, y, Graphics.TOP | Graphics.LEFT);
	}

	protected final synchronized boolean layoutSequence(int x, int y, RawTextPacket rawText, PayloadPacket payload, int[] dimension) {
		boolean valid = true;
		try {
			Layout layout = null;
			int freeIndex = -1;
			int seqIndex = -1;
			// One pass finds both the first empty slot and any layout already built for this
			// sequence number.
			for (int i = 0; i < this.textLines.length; i++) {
				Layout line;
				if ((line = this.textLines[i]) == null) {
					if (freeIndex == -1) {
						freeIndex = i;
					}
				} else if (line.lineHeight == payload.sequence) {
					seqIndex = i;
				}
			}
			if (seqIndex == -1) {
				// Only a miss decodes and wraps the text; if no slot is free, the layout is drawn
				// this time and rebuilt on the next call.
				if ((layout = this.createTextLine(rawText, payload)) != null) {
					if (freeIndex != -1) {
						this.textLines[freeIndex] = layout;
					}
				}
			} else {
				layout = this.textLines[seqIndex];
			}
			// False when the payload yields no text, for example a compressed payload that gunzip
			// cannot expand.
			if ((valid = layout != null)) {
				// The caller receives the block's total height as computed in createTextLine.
				dimension[0] = layout.margin;
				int color_tmp = this.graphics2.getColor();
				this.graphics2.setFont(layout.font);
				this.graphics2.setColor(layout.height);
				Rectangle clip = super.renderState.getArea();
				for (int i = 0; i < layout.labels.length; i++) {
					int width = layout.y;
					int height = layout.width;
					// Lines wholly outside the clip area are skipped, but y still advances so
					// later lines keep their place; the horizontal extent uses the wrap width held
					// in layout.y.
					if (x <= (clip.x + clip.width) && (x + width) >= clip.x && y <= (clip.y + clip.height) && (y + height) >= clip.y) {
						this.graphics2.drawString(layout.labels[i], x, y, Graphics.TOP | Graphics.LEFT);
					}
					// Rows step by font height plus half of it, so a 16-pixel font puts rows 24
					// pixels apart.
					y += layout.width + layout.x;
				}
				// Only the colour is restored; the layout's font stays set on the Graphics.
				this.graphics2.setColor(color_tmp);
			}
		} catch (Exception e) {
			throw e;
		}
		return valid;
	}

	/**
	 * Create a formatted text Segment.
	 */
	private synchronized Layout createTextLine(RawTextPacket rawText, PayloadPacket payload) {
		Layout layout = null;
		try {
			String text = null;
			// payload type 4 carries compressed text
			boolean compressed = payload.payloadType == 4;
			// Payloads of any other type are read as UTF-8 directly.
			if (!compressed) {
				text = ClientUtils.decodeUtf8(payload.payload);
			} else {
				byte[] decompressed;
				// A null from gunzip leaves text null, so no layout is built and null is returned.
				if ((decompressed = ClientUtils.gunzip(payload.payload)) != null) {
					text = ClientUtils.decodeUtf8(decompressed);
				}
			}
			if (text != null) {
				layout = new Layout();
				layout.lineHeight = payload.sequence; // payload sequence
				layout.y = rawText.width; // wrap width
				layout.font = ScreenRenderer.createFont(rawText); // text line font
				layout.width = layout.font.getHeight(); // font height
				layout.x = layout.width >> 1; // text line spacing
				layout.height = rawText.colour; // text font colour
				String[] labels;
				// Block height is n lines of font height plus n-1 gaps: 3 lines of a 16-pixel font
				// with 8-pixel spacing give 3*16 + 2*8 = 64.
				int margin = (labels = ClientUtils.wrapText(text, new TextMeasurer(layout.font), layout.y)).length * layout.width + (labels.length - 1) * layout.x;
				layout.labels = labels;
				layout.margin = margin;
			}
		} catch (OutOfMemoryError e) {
			throw e;
		} catch (Exception e) {
			throw e;
		}
		return layout;
	}

	protected final synchronized void drawRawData(int[] rawData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
		this.graphics2.drawRGB(rawData, offset, scanlength, x, y, width, height, processAlpha);
	}

	protected final synchronized void drawPlaceholder(int x, int y) {
		this.graphics2.drawImage(this.fallbackImage, x, y, Graphics.TOP | Graphics.LEFT);
	}

	protected final synchronized void drawSprite(CachedImage image, int x, int y) {
		if (image.isUncompressed()) {
			// An uncompressed image with no pixels is drawn as the fallback icon; otherwise rows
			// are read with a scan length equal to the width and alpha is ignored.
			if (image.pixels == null) {
				this.graphics2.drawImage(this.fallbackImage, x, y, Graphics.TOP | Graphics.LEFT);
			} else {
				this.graphics2.drawRGB(image.pixels, 0, image.width, x, y, image.width, image.height, false);
			}
		} else {
			try {
				// Compressed data is decoded again on every draw; if decoding fails, the sprite is
				// left undrawn without any error.
				Image img = Image.createImage(image.data, 0, image.data.length);
				this.graphics2.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
			} catch (Exception e) {
				return;
			}
		}
	}

	protected final boolean renderClipped(int x, int y, Rectangle rectangle) {
		boolean valid = true;
		// A zero arc means a plain rectangle with no clip changes.
		if (rectangle.arcSize == 0) {
			this.graphics2.setColor(rectangle.color);
			this.graphics2.fillRect(x, y, rectangle.width, rectangle.height);
		} else {
			Rectangle oldClip = null;
			try {
				oldClip = PoolRegistry.getRectangle();
				// The clip is saved in a pooled Rectangle because squaring corners narrows it; the
				// finally block returns the Rectangle to the pool.
				oldClip.set(this.graphics2.getClipX(), this.graphics2.getClipY(), this.graphics2.getClipWidth(), this.graphics2.getClipHeight());
				this.graphics2.setColor(rectangle.color);
				this.graphics2.fillRoundRect(x, y, rectangle.width, rectangle.height, rectangle.arcSize, rectangle.arcSize);
				// fillRoundRect rounds all four corners, so each corner not flagged round is
				// refilled as an arcSize square to make it sharp; with x 10, width 100 and arc 8,
				// the right-hand squares start at x 102.
				if (!rectangle.roundTopLeft) {
					// square top left corner
					this.graphics2.setClip(x, y, rectangle.arcSize, rectangle.arcSize);
					this.graphics2.fillRect(x, y, rectangle.arcSize, rectangle.arcSize);
				}
				if (!rectangle.roundTopRight) {
					// square top right corner
					int x_offset = x + rectangle.width - rectangle.arcSize;
					this.graphics2.setClip(x_offset, y, rectangle.arcSize, rectangle.arcSize);
					this.graphics2.fillRect(x_offset, y, rectangle.arcSize, rectangle.arcSize);
				}
				if (!rectangle.roundBottomLeft) {
					// square bottom left corner
					int y_offset = y + rectangle.height - rectangle.arcSize;
					this.graphics2.setClip(x, y_offset, rectangle.arcSize, rectangle.arcSize);
					this.graphics2.fillRect(x, y_offset, rectangle.arcSize, rectangle.arcSize);
				}
				if (!rectangle.roundBottomRight) {
					// square bottom right corner
					int x_offset = x + rectangle.width - rectangle.arcSize;
					int y_offset = y + rectangle.height - rectangle.arcSize;
					this.graphics2.setClip(x_offset, y_offset, rectangle.arcSize, rectangle.arcSize);
					this.graphics2.fillRect(x_offset, y_offset, rectangle.arcSize, rectangle.arcSize);
				}
				this.graphics2.setClip(oldClip.x, oldClip.y, oldClip.width, oldClip.height);
			} catch (Exception e) {
				// Any failure while drawing the rounded shape is reported to the caller as false
				// rather than propagated.
				valid = false;
			} finally {
				if (oldClip != null) {
					PoolRegistry.release(oldClip);
				}
			}
		}
		// The colour is left white after either path.
		this.graphics2.setColor(0xffffff);
		return valid;
	}

	/**
	 * Decode the text attributes into a font.
	 */
	private static Font createFont(RawTextPacket rawText) {
		Font font = null;
		int size = Font.SIZE_MEDIUM;
		int face = Font.FACE_SYSTEM;
		try {
			// alignment 0, 1 and 2 select medium, small and large sizes, and any other value keeps
			// medium; fontIndex selects the face the same way, defaulting to the system face.
			switch (rawText.alignment) {
				case 0:
					size = Font.SIZE_MEDIUM;
					break;
				case 1:
					size = Font.SIZE_SMALL;
					break;
				case 2:
					size = Font.SIZE_LARGE;
					break;
			}
			switch (rawText.fontIndex) {
				case 0:
					face = Font.FACE_SYSTEM;
					break;
				case 1:
					face = Font.FACE_MONOSPACE;
					break;
				case 2:
					face = Font.FACE_PROPORTIONAL;
					break;
			}
			int style = (rawText.bold ? Font.STYLE_BOLD : 0);
			if (rawText.italic) style |= Font.STYLE_ITALIC;
			if (rawText.underline) style |= Font.STYLE_UNDERLINED;
			font = Font.getFont(face, style, size);
		} catch (Exception err) {
			// If building the styled font throws, the same face and size are retried with plain
			// style.
			font = Font.getFont(face, Font.STYLE_PLAIN, size);
		}
		return font;
	}

	/**
	 * Reset/clear the text Segment.
	 */
	private void clearTextLines() {
		((TiledBarImages) this.renderState).reset2();
		// Emptying the slots forces every text payload to be decoded and wrapped again on its next
		// draw.
		ClientUtils.clearArray(this.textLines);
	}

	private Graphics graphics2;
}
