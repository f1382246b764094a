package app.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.belralia.client.AbstractRenderer;
import net.belralia.client.Area;
import net.belralia.client.AreaController;
import net.belralia.client.CacheArrays;
import net.belralia.client.ClientController;
import net.belralia.client.ImageFrame;
import net.belralia.client.Rectangle;
import net.belralia.client.ResourceCacheManager;
import net.belralia.client.Statistics;
import net.belralia.client.TextMeasurer;
import net.belralia.client.Tile;
import net.belralia.client.caching.ObjectPools;
import net.belralia.client.comms.protocol.pup.PupHeader;
import net.belralia.client.comms.protocol.pup.PupListPacket;
import net.belralia.platform.javame.Images;

public final class ScreenRenderer extends AbstractRenderer {
	public ScreenRenderer(ClientController controller, ResourceCacheManager manager, GameCanvas canvas) {
		super(controller, manager, canvas);
		backgroundImage = Images.getPlaceholderImage();
		
		defaultWidth = backgroundImage.getWidth();
		defaultHeight = backgroundImage.getHeight();
		
		ticker = new ImageSource();
	}
	/**
	* Purge all cached state and text layouts
	*/
	 public synchronized void paint() {
	 	// reset caches
		reset();
		
		((ImageSource) ticker).clear();
		
		// clear text caches
		 CacheArrays.clearArray(textCache);
	}

	 /**
	* Render the current frame onto the supplied graphics
	* 
	* @param target graphics instance
	* @see Graphics 
	*/
	public void renderFrame(Graphics target) { 
		// only render in the loaded state
		if(ClientController.getState() != 12) {
			return;
		}
		
		long start = System.currentTimeMillis();
		
		graphics = target;
		renderAll();
		
		// draw overlay (if present)
		if(sprite != null) {
			drawSprite(sprite, context.getOverlayPosition());
		}
		long end = System.currentTimeMillis();
		long duration = end - start;

		// Accumulate draw time and count, so an average paint time is paintTime divided by
		// paintCount.
		Statistics.paintTime += duration;
		Statistics.paintCount++;
	}

	public ImageSource getState() {
		return (ImageSource) ticker;
	}
	
	// save existing clipping rectangle; apply incoming size and position for subsequent draws
	@Override
	protected synchronized void applyClip(Rectangle _rectangle) {
		// store the existing clip
		// 	create frame
		Rectangle frame = ObjectPools.obtainRectangle();
		frame.set(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
		// 	push it onto the stack
		pool.push(-1, frame);
		
		// apply the new rectangle to the buffer
		graphics.setClip(_rectangle.x, _rectangle.y, _rectangle.width, _rectangle.height);
	}
	
	// restore the last saved clipping rectangle region
	@Override
	protected synchronized void releaseFrame()
	{
		// read size/position of previous rectangle, then apply to buffer
		Rectangle last = (Rectangle) pool.pop();
		
		// An empty stack means the calls were unbalanced, so the stack is cleared rather than
		// restoring a clip.
		if(last != null) {
			graphics.setClip(last.x, last.y, last.width, last.height);
			
		} else {
			pool.clear();
		}
		
		ObjectPools.releaseRectangle(last);
	}
	
	// fill incoming area with solid white
	@Override
	protected synchronized void paintRect(Rectangle _rectangle) {
		graphics.setClip(_rectangle.x, _rectangle.y, _rectangle.width, _rectangle.height);
		graphics.setColor(0xffffff);
		graphics.fillRect(_rectangle.x, _rectangle.y, _rectangle.width, _rectangle.height);
	}
	
	// highlight perimeter on areas
	private synchronized void drawOutline(int offsetX, int offsetY, Area area)
	{
		Rectangle previous = null;
		
		try	{
			previous = ObjectPools.obtainRectangle();
			previous.set(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight()); 
			
			// add 1px padding around bounds
			Rectangle bounds = area.getBounds();
			
			// Widening the clip by 1 pixel on each side keeps outline pixels on the area's edge
			// from being cut off.
			graphics.setClip(offsetX + bounds.x - 1, offsetY + bounds.y - 1, bounds.width + 2, bounds.height + 2);
			
			// plot area vertices onto screen, using the current colour
			int x_coords[] = area.xPoints;
			int y_coords[] = area.yPoints;
			int coord_count = area.xPoints.length;
		
			// plot[0]
			int offsetPaintX = offsetX + x_coords[0];
			int offsetPaintY = offsetY + y_coords[0];
	 		
			// plot remaining points, then draw lines between them
			int x_0 = 0;
			int y_0 = 0;
			
			for(int _i = 0; _i < coord_count; _i++) {
				if(_i == 0) {
					x_0 = offsetPaintX;
					y_0 = offsetPaintY;
				} else {
					int x_1 = offsetX + x_coords[_i];
					int y_1 = offsetY + y_coords[_i];
					
					// draw line from prev x,y, to current x,y
					graphics.drawLine(x_1, y_1, x_0, y_0);
					
					// replace prev x,y coords
					x_0 = x_1;
					y_0 = y_1;
				}
			}
			
			// draw to initial corner
			graphics.drawLine(x_0, y_0, offsetPaintX, offsetPaintY);

			// reset to original clip bounds
			graphics.setClip(previous.x, previous.y, previous.width, previous.height);
		
			
		} catch(Exception e){
		} finally {
			if(previous != null)
				ObjectPools.releaseRectangle(previous);
		}
	}
	
	@Override
	protected synchronized boolean drawRegionWith(int _offset_x, int _offset_y, Rectangle _view, AreaController regions) { 
		// reset clip to match specified view port
		graphics.setClip(_view.x, _view.y, _view.width, _view.height);
		
		// highlight active area (if present)
		Area highlight = regions.currentArea();
		
		if(highlight != null) {
			// Each outline uses its area's colour, and the caller's colour is put back afterwards.
			int paint = graphics.getColor();
			graphics.setColor(highlight.color);
			drawOutline(_offset_x, _offset_y, highlight);
			graphics.setColor(paint);
		}
		
		// highlight indexed area (if present)
		Area indexed = regions.indexedArea();
		
		if(indexed != null) {
			int paint = graphics.getColor();
			graphics.setColor(indexed.color);
			drawOutline(_offset_x, _offset_y, indexed);
			graphics.setColor(paint);
		}

		// return to caller
		return true;
	}

	// place frame image at the source's location (if present)
	@Override
	protected synchronized void drawEffect(int index, ImageFrame frame) 
	{
		Image layers = null;
		ImageSource state = (ImageSource) ticker;
		
		if(((layers = state.getImage(index, frame)) != null)) {
			// The source's getLastIndex and getPosition values are used as the image's x and y,
			// anchored top-left.
			graphics.drawImage(layers, state.getLastIndex(), state.getPosition(), 0x14);
		}
	}
	
	// draw text items to screen, using cached layouts where available
	// layouts are looked up by the id of the text
	@Override
	protected synchronized boolean drawElement(int x, int y, PupListPacket item, PupHeader text, int heights[])
	{
		TextLayout active = null;
		boolean valid = true; // valid text (default assumption)
		
		int expired = -0x1;
		int recycled = -0x1;
			
		for(int i = 0x0; i < textCache.length; i++)
		{
			TextLayout layout = textCache[i];
			
			// Record the first free slot and any slot already holding this text's id.
			if(layout == null) {
				if(expired == -0x1) 
					expired = i;
				
			} else if(layout.key == text.id) {
				recycled = i;
			}		
		}
		
		// fetch / construct layout
		if(recycled == -0x1) {
			// When all five slots are taken and this text isn't cached, the layout is built and
			// used but not stored, so it is rebuilt on every draw until paint() clears the cache.
			if((active = buildText(item, text)) != null && expired != -0x1) {
				// place new instance into free slot
				textCache[expired] = active;
			}
			
		} else {
			// reuse existing cache result
			active = textCache[recycled];
		}
		
		// render text label onto screen
		if(active != null) {
			// The caller learns the full block height through heights[0], including lines skipped
			// as out of view.
			heights[0] = active.totalHeight;
			
			// store current colour; 
			int frame = graphics.getColor();
			
			graphics.setFont(active.font);
			graphics.setColor(active.color);
			
			// visible bounds
			Rectangle frames = ticker.getViewport();

			// draw lines of buffered text to screen
			for(int i = 0x0; i < active.lines.length; i++) { 
				int lineX = x;
				int lineY = y;
				int maxWidth = active.wrapWidth;
				int height = active.lineHeight;
				
				// determine if line is in view bounds
				boolean visible = (lineX <= (frames.x + frames.width)) &&
								  ((lineX + maxWidth) >= frames.x) &&
								  (lineY <= (frames.y + frames.height)) &&
								  ((lineY + height) >= frames.y);
								
				if(visible)
					graphics.drawString(active.lines[i], lineX, lineY, Graphics.TOP | Graphics.LEFT);
					
				y += (active.lineHeight + active.lineSpacing);
			}

			// reset foreground colour
			graphics.setColor(frame);
		} else {
			valid = false;
		}
		return valid;
	}

	// build a wrapped text layout from supplied list data
	private synchronized TextLayout buildText(PupListPacket parent, PupHeader data)
	{
		String text = null;
		 
		// Encoding 4 payloads are unpacked before decoding. If unpacking returns null, no layout
		// is built and drawElement returns false.
		boolean isPacked = data.encoding == 4;
		
		if(!isPacked) {
			text = CacheArrays.decodeText(data.payload);
			
		} else {
			byte content[] = CacheArrays.unpack(data.payload);
			
			if(content != null) {
				text = CacheArrays.decodeText(content);
			}
		}
		
		if(text != null) {
			TextLayout layout = new TextLayout();
			layout.key = data.id;
			layout.wrapWidth = parent.width;
			layout.font = createFont(parent);
			layout.lineHeight = layout.font.getHeight();
			layout.lineSpacing = layout.lineHeight >> 0x1; // allow 50% padding between lines
			layout.color = parent.color;
			
			// sort into multiple lines
			String[] lines = CacheArrays.wrapText(text, new TextMeasurer(layout.font), layout.wrapWidth);
			
			// determine text height
			int totalHeight = ((lines.length * layout.lineHeight) + ((lines.length - 0x1) * layout.lineSpacing));
				
			// update values
			layout.lines = lines;
			layout.totalHeight = totalHeight;
			
			return layout;
		}
		
		return null;
	}	
	
	// write specified pixels onto the canvas
	@Override
	protected synchronized void drawPixels(int[] _pixels, int _offset, int _scanlength, int _x, int _y, int _width, int _height, boolean _all_pixels) {	
		graphics.drawRGB(_pixels, _offset, _scanlength, _x, _y, _width, _height, _all_pixels);
	}
	
	@Override
	protected synchronized void drawPlaceholder(int x, int y)
	{
		graphics.drawImage(backgroundImage, x, y, 0x14);
	}
	
	// draw incoming tile to canvas, from raw pixels or encoded image data
	@Override
	protected synchronized void drawEntry(Tile cell, int x, int y)
	{
		// determine method of reconstructing frame from raw data
		if(cell.isDecoded()) {
			if(cell.pixels == null) {
				// no pixel data; draw placeholder image instead
				graphics.drawImage(backgroundImage, x, y, 0x14);
			} else {
				// use pixel data directly
				graphics.drawRGB(cell.pixels, 0, cell.width, x, y, cell.width, cell.height, false);
			}	
		} else {
			try {
				// An undecoded tile is decoded from its bytes on every draw, and bytes that fail
				// to decode leave the cell blank.
				Image image = Image.createImage(cell.data, 0, cell.data.length);
				graphics.drawImage(image, x, y, 0x14);
			} catch(Exception e) {
			}
		}
	}
	
	// draw box region, with optional rounded corners
	@Override
	protected boolean drawClipped(int x, int y, Rectangle rect) {
		// assume success
		boolean isSuccess = true;
		graphics.getColor();
		
		if(rect.radius == 0) {
			// simply draw a regular rectangle to frame
			graphics.setColor(rect.color);
			graphics.fillRect(x, y, rect.width, rect.height);
		} else {
			Graphics g = graphics;
			Rectangle clip = null;
			
			try {
				// save existing clip region
				clip = ObjectPools.obtainRectangle();
				clip.set(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
				
				// draw solid background for content
				g.setColor(rect.color);
				// Each corner that should stay square is refilled as a radius-sized square,
				// clipped to that square. For example, x 10, width 100 and radius 8 put the
				// top-right square at x 102.
				g.fillRoundRect(x, y, rect.width, rect.height, rect.radius, rect.radius);
				
				// repaint corners to square edging
				if(!rect.roundTopLeft) {
					// top left corner
					g.setClip(x, y, rect.radius, rect.radius);
					g.fillRect(x, y, rect.radius, rect.radius);
				}
				if(!rect.roundTopRight) {
					int edgeX = x + rect.width - rect.radius;
					// top right corner
					g.setClip(edgeX, y, rect.radius, rect.radius);
					g.fillRect(edgeX, y, rect.radius, rect.radius);
				}
				
				// draw square corner at bottom left corner (if enabled)
				if(!rect.roundBottomLeft) {
					int edgeY = y + rect.height - rect.radius;
					g.setClip(x, edgeY, rect.radius, rect.radius);
					g.fillRect(x, edgeY, rect.radius, rect.radius);
				}
				
				// draw bottom right corner (if enabled)
				if(!rect.roundBottomRight) {
					int edgeX = x + rect.width - rect.radius;
					int edgeY = y + rect.height - rect.radius;
					g.setClip(edgeX, edgeY, rect.radius, rect.radius);
					g.fillRect(edgeX, edgeY, rect.radius, rect.radius);
				}
				
				// restore clip to original state
				graphics.setClip(clip.x, clip.y, clip.width, clip.height);
			}
			catch(Exception e)
			{
				isSuccess = false;
			}
			finally {
				if(clip != null)
					ObjectPools.releaseRectangle(clip);
			}
		}
		
		// reset colour to white
		graphics.setColor(0xffffff);
		
		return isSuccess;
	}
	
	//////////////////////////////////////////////
	// Renderer-specific member variables
	/////////////////////////////////////////////

	private Graphics graphics = null;
	private TextLayout textCache[] = new TextLayout[0x5];
	
	// native image used to paint placeholder background for each cell
	private Image backgroundImage = null;
	
	
	/**
	* build system font for the item's options
	* 
	*/
	private static Font createFont(PupListPacket l)
	{
		Font f = null;
		int size = 0;
		int face = 0;
		
		try
		{
			// Unknown size or face values stay 0, which are Font.SIZE_MEDIUM and Font.FACE_SYSTEM.
			switch(l.fontSize)
			{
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
			
			switch(l.fontFace)
			{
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
			
			// multiple styles can be applied at once
			int style = l.bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN;
					
			// apply ITALIC style
			if(l.italic)
				style |= Font.STYLE_ITALIC;
					
			// apply UNDERLINED style
			if(l.underlined)
				style |= Font.STYLE_UNDERLINED;
			
			// create new instance
			f = Font.getFont(face, style, size);
		}
		catch(Exception e){
			// If the styled font is refused, retry with plain style at the same face and size.
			f = Font.getFont(face, Font.STYLE_PLAIN, size);
		}
		
		return f;
	}
 }
