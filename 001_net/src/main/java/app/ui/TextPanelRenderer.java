/*
 * Draws a text-and-image panel onto a MIDP Graphics object for the inherited screen renderer.
 * drawFrame stores the frame's Graphics in a field and points the shared GraphicsContext at it, so
 * every other draw method must run inside a drawFrame call. Message text is decoded, wrapped and
 * styled once by createTextLines and kept in a five-slot cache keyed by message id, which
 * drawTextLines reuses on later frames. refresh and refreshFrom empty that cache and the tiled
 * background before resetting, so the text is laid out again.
 */
package app.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.event.Listener;
import net.belralia.client.AppCore;
import net.belralia.client.Connectivity;
import net.belralia.client.Display2;
import net.belralia.client.Entry;
import net.belralia.client.EntityCache;
import net.belralia.client.Event;
import net.belralia.client.FontMeasurer;
import net.belralia.client.Frame;
import net.belralia.client.GraphicsContext;
import net.belralia.client.MapData;
import net.belralia.client.Rectangle;
import net.belralia.client.ScreenRenderer;
import net.belralia.client.caching.CacheRegistry;
import net.belralia.client.comms.protocol.pup.PupMessage;
import net.belralia.client.comms.protocol.pup.PupTextStyle;
import net.belralia.platform.javame.ImageLoader;

public final class TextPanelRenderer extends ScreenRenderer
{
	private Graphics graphics;
	private Image backgroundImage;
	
	private ItemStyle[] textLines = new ItemStyle[5];

	public TextPanelRenderer(AppCore appCore, EntityCache entityCache, CanvasWrapper canvasWrapper, Display2 display2, Event event, Listener dispatcher)
	{
		super(appCore, entityCache, canvasWrapper, display2, event, dispatcher);
		
		backgroundImage = ImageLoader.loadMenuIcon();
		// The tile size is taken from the loaded image, which is also the placeholder drawn by
		// drawBackground and drawBitmap.
		tileWidth = this.backgroundImage.getWidth();
		tileHeight = this.backgroundImage.getHeight();
	    
		this.background = new TiledBackground();
	}

	public final synchronized void refresh()
	{
		this.clearCache();
		this.reset();
	}
	
	public final synchronized void refreshFrom(MapData data)
	{
		this.clearCache();
		this.reset(data);
	}	
	
	public final boolean drawFrame(Graphics g)
	{
		try
		{
			this.graphics = g;
			
			// The context is built once and reused, and only its Graphics is swapped on each
			// frame.
			if  (this.graphicsContext == null)
			{
				this.graphicsContext = new GraphicsContext(this.graphics);
			}
			else
			{
				((GraphicsContext) this.graphicsContext).setGraphics(this.graphics);
			}
			
			boolean result = this.render();

			// The overlay is drawn after render so it sits on top of the frame.
			if (this.overlay != null)
			{
				this.drawOverlay(this.overlay, this.core.currentFrame());				
			}			

			return result;
		}		
		catch (Exception ex)
		{		
			throw  ex;
		}
	}
	
	protected final synchronized void drawImageStack(int itemIndex, Frame frame)
	{
		TiledBackground tb = (TiledBackground) this.background;

		// Layout must run first, because it sets the position and images read below.
		tb.layout(itemIndex, frame.offset);			
		
		Image i1 = tb.getBarImage();
		Image i2 = tb.getEndImage();
		Image i3 = tb.getBannerImage();

		int anchor = Graphics.TOP | Graphics.LEFT;

		int dx = tb.getX();
		int dy = tb.getY();

		// The three images stack downward in the order bar, banner, end, each starting where the
		// one above ends.
		graphics.drawImage(i1, dx, dy, anchor);
		dy += i1.getHeight();
		graphics.drawImage(i3, dx, dy, anchor);
		dy += i3.getHeight();
		graphics.drawImage(i2, dx, dy, anchor);
	}

	protected final synchronized boolean drawTextLines(int x, int y, PupTextStyle pupTextStyle, PupMessage message, int[] maxLineWidth)
	{
		boolean result = true;
		ItemStyle entry = null;
		
		try
		{		
			// look for cached entry
			final int notSet = -1;		
			// Both searches finish in a single pass: unusedIndex keeps the first empty slot, and
			// existingIndex keeps the last slot whose key matches the message id.
			int unusedIndex = notSet;
			int existingIndex = notSet;
			
			for (int i = 0; i < textLines.length; i++)
			{
				ItemStyle cached;
				
				if ((cached = textLines[i]) == null)
				{
					if  (unusedIndex == notSet)
					{
						unusedIndex = i;
					}
				}
				else
				{
					if (cached.alignment == message.id)
					{
						existingIndex = i;
					}
				}
			}

			if (existingIndex == notSet) // not found
			{
				// When all five slots are taken and the id is not cached, no entry is made and the
				// method returns false.
				if	(unusedIndex != notSet) 
				{
					entry = createTextLines(pupTextStyle, message);
					
					if (entry != null)
					{
						textLines[unusedIndex] = entry;					
					}
				}
			}
			else
			{
				entry = textLines[existingIndex];
			}

			if (entry != null)
			{
				// Element zero of maxLineWidth receives the block's total height, maxLength.
				maxLineWidth[0] = entry.maxLength;
				// The caller's colour is saved so it can be put back after the text colour, which
				// is held in rowHeight.
				int savedColour = graphics.getColor();
				graphics.setFont(entry.font);
				graphics.setColor(entry.rowHeight);			
	            Rectangle repaintArea = background.getRepaintArea();
				
				for (int i = 0; i < entry.options.length; i++)
			    { 
			    	// Each line's box is the style width across by the font height down, and the
			    	// overlap test includes its edges.
			    	int w = entry.padding;
			    	int h = entry.columnWidth;

		            // only draw lines that overlap the repaint area
		            if (x <= repaintArea.x + repaintArea.width && x + w >= repaintArea.x
		            		&& y <= repaintArea.y + repaintArea.height && y + h >= repaintArea.y)
		            {
		    	        graphics.drawString(entry.options[i], x, y, Graphics.LEFT | Graphics.TOP);
		            }
		                        	        			    	
			    	// Each line moves down by the font height plus the half-height gap, so the
			    	// spacing matches maxLength.
			    	y += entry.columnWidth + entry.count;
			    }			

				graphics.setColor(savedColour);
			}		
			else
			{
				result = false;
			}
		}
		catch (Exception ex)
		{
			throw ex;
		}

		return result;
	}	

	/**
	* Create the font to use for the text and break it into lines.
	* 
	* @return the new entry, or null if the message has no text
	*/
	private synchronized ItemStyle createTextLines(PupTextStyle pupTextStyle, PupMessage message)
	{
		ItemStyle entry = null;
		
		try
		{
			String text = null;
			
			// encoding 4 carries the text packed
			if (message.encoding == 4)
			{	  
				// When unpacking yields null, text stays null and no entry is created.
				byte[] bytes = Connectivity.unpack(message.payload);
				if (bytes != null)
				{
					text = Connectivity.decodeText(bytes);
				}				
			}
			else
			{
				text = Connectivity.decodeText(message.payload);
			}	   
		  
			if (text != null)
			{
				entry = new ItemStyle();

				// The message id is stored in alignment and serves as the cache key.
				entry.alignment = message.id;
				entry.padding = pupTextStyle.width;
				entry.font = createFont(pupTextStyle);
				entry.columnWidth = entry.font.getHeight();
				entry.count =  entry.columnWidth >> 1; // 1 / 2 default text height

				entry.rowHeight = pupTextStyle.color;			
									
				FontMeasurer painter = new FontMeasurer(entry.font);
				
				// Wrapping measures the text with the chosen font against the style width,
				// entry.padding.
				String[] options = Connectivity.wrapText(text, painter, entry.padding);
				
				// For example, 3 lines with a font height of 16 give a gap of 8, so the height is
				// 3*16 + 2*8 = 64.
				int maxLength = options.length * entry.columnWidth + (options.length - 1) * entry.count;							
				
				entry.options = options;
				entry.maxLength = maxLength;
			}
		}
		catch (OutOfMemoryError errorEx)
		{
			throw errorEx;
		}		
		catch (Exception ex)
		{
			throw ex;
		}		
		
		return entry;	
   	}

	protected final synchronized void drawPixels(int[] argbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha)
	{
		graphics.drawRGB(argbData, offset, scanlength, x, y, width, height, processAlpha);	
	}

	protected final synchronized void drawBackground(int x, int y)
	{
		graphics.drawImage(backgroundImage, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Raster entries are drawn from their pixel array, and other entries are decoded as image
	 * bytes on every call.
	 */
	protected final synchronized void drawBitmap(Entry entry, int x, int y)
	{  
		if  (entry.isRaster())
		{
			// With no pixel data yet, the background image is drawn in its place.
			if (entry.pixels == null)
			{
				graphics.drawImage(backgroundImage, x, y, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				graphics.drawRGB(entry.pixels, 0, entry.width, x, y, entry.width, entry.height, false);
			}
		}
		else
		{
			try
			{
				// When decoding or drawing fails, the exception is swallowed and nothing is drawn
				// for this entry.
				Image image = Image.createImage(entry.data, 0, entry.data.length);
				graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
			}
			catch (Exception ex)
			{
			
			} 
		}
	}	

	/**
	 * Fills a rectangle whose corners may be rounded.
	 * 
	 * @param x
	 * 			The x position of the rectangle
	 * @param y
	 * 			The y position of the rectangle
	 * @param r
	 * 			The rectangle giving the size, colour and corners to draw
	 * @return The success or otherwise of filling the RoundRectangle
	 */
	protected final boolean fillRoundedBox(int x, int y, Rectangle r)
	{
		boolean result = true;
		
		// A zero radius needs no clipping, so a plain rectangle is filled.
		if (r.cornerRadius == 0)
		{
			graphics.setColor(r.color);
			graphics.fillRect(x, y, r.width, r.height);
		}
		else
		{		
			// the Graphics object we are drawing to
			Graphics rectGraphics = graphics;
			Rectangle clip = null;
			
			try
			{
				// The current clip is copied into a pooled rectangle, because each square-corner
				// step below replaces it.
				clip = CacheRegistry.obtainRectangle();
				clip.set(rectGraphics.getClipX(), rectGraphics.getClipY(), rectGraphics.getClipWidth(), rectGraphics.getClipHeight());
				
				graphics.setColor(r.color);
				graphics.fillRoundRect(x, y, r.width, r.height, r.cornerRadius, r.cornerRadius);
  
				// Each corner that should stay square is clipped to a radius-sized square and
				// refilled, which covers the rounded arc; for example, with x=10, width 50 and
				// radius 6, the right-hand corner squares span x 54 to 60.
				if (!r.roundTopLeft) 
				{
					rectGraphics.setClip(x, y, r.cornerRadius, r.cornerRadius);
					rectGraphics.fillRect(x, y, r.cornerRadius, r.cornerRadius);
				} 

				if (!r.roundTopRight) 
				{
					rectGraphics.setClip(x + r.width - r.cornerRadius, y, r.cornerRadius, r.cornerRadius);	
					rectGraphics.fillRect(x + r.width - r.cornerRadius, y, r.cornerRadius, r.cornerRadius);
				} 

				if (!r.roundBottomLeft) 
				{
					rectGraphics.setClip(x, y + r.height - r.cornerRadius, r.cornerRadius, r.cornerRadius);
					rectGraphics.fillRect(x, y + r.height - r.cornerRadius, r.cornerRadius, r.cornerRadius);
				} 

				if (!r.roundBottomRight) 
				{
					rectGraphics.setClip(x + r.width - r.cornerRadius, y + r.height - r.cornerRadius, r.cornerRadius, r.cornerRadius);
					rectGraphics.fillRect(x + r.width - r.cornerRadius, y + r.height - r.cornerRadius, r.cornerRadius, r.cornerRadius);
				}
				
				// The caller's clip is put back once all four corners are done.
				graphics.setClip(clip.x, clip.y, clip.width, clip.height);				
		    }
			catch (Exception ex)
			{
				result = false;
			}
			finally
			{
				// The pooled rectangle goes back to the registry whether or not drawing threw.
				if (clip != null)
				{
					CacheRegistry.releaseRectangle(clip);
				}
			}		
		}
		
		// The colour is left at white on every path, including the zero-radius path.
		graphics.setColor(0xffffff);
		
		return result;
	}

    	/**
     	* Select the font from the font parameters
     	* 
      	*/
    	private static Font createFont(PupTextStyle pupTextStyle)
    	{
		// These defaults stand whenever the style carries a size or face code outside 0 to 2.
		int size = Font.SIZE_MEDIUM;
		int faceType = Font.FACE_SYSTEM;
		Font font;
		
		try
		{
			switch  (pupTextStyle.size)
			{
				case (0):
				{
					size = Font.SIZE_MEDIUM;
					break;
				}
				case (1):
				{
					size = Font.SIZE_SMALL;
					break;
				}
				case (2):
				{
					size = Font.SIZE_LARGE;
					break;
				}			
				default:
				{
					break;
				}
			}

			switch  (pupTextStyle.face)
			{
				case (0):
				{
					faceType = Font.FACE_SYSTEM;
					break;
				}
				case (1):
				{
					faceType = Font.FACE_MONOSPACE;
					break;
				}
				case (2):
				{
					faceType = Font.FACE_PROPORTIONAL;
					break;
				}
				default:
				{
					break;
				}
			}

			// Bold picks the base style, and italic and underline are OR'd onto it, so any mix of
			// the three can be asked for.
			int flags = pupTextStyle.bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN;
	        
			if (pupTextStyle.italic)
			{
				flags = flags | Font.STYLE_ITALIC;
			}
	        		        
			if (pupTextStyle.underlined)
			{
				flags = flags | Font.STYLE_UNDERLINED;
			}	        
	        
			font = Font.getFont(faceType, flags, size);
		}
        
		catch (Exception ex)
		{
			// If building the styled font throws, the same face and size are used in plain style.
			font = Font.getFont(faceType, Font.STYLE_PLAIN, size);
		}
        	
        	return font;
    	}	
    
    	private void clearCache()
    	{
		((TiledBackground) this.background).clear();
	    	// Every text-line slot is emptied so messages are wrapped again on their next draw.
	    	Connectivity.clearAll(this.textLines);
    	}	
}
