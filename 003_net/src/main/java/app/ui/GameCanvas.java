package app.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import net.belralia.client.CacheArrays;
import net.belralia.client.CacheIndex;
import net.belralia.client.CachedPacket;
import net.belralia.client.ClientConfig;
import net.belralia.client.ClientController;
import net.belralia.client.Rectangle;
import net.belralia.client.ResourceCacheManager;
import net.belralia.client.ScreenView;
import net.belralia.client.TextMeasurer;
import net.belralia.client.Tile;
import net.belralia.platform.javame.Images;

// full-screen canvas that owns the renderer, the off-screen buffer and the animation thread
public final class GameCanvas extends Canvas implements Runnable, ScreenView {
	public GameCanvas()	{
		setFullScreenMode(true);
		
		// startThread creates a thread only while animationStopped is true, so this starts as
		// stopped.
		animationStopped = true;
		paused = 0;
		animationMode = 0;
		drawEnabled = true;  
	}
	
	public synchronized void onResume()
	{
		paused = 1;
	}
	
	public synchronized void scrollUp()
	{
		paused = 0;
	}
	
	/**
	* Layout & initialise canvas for drawing
	* @param controller client controller
	* @param session resource cache manager
	*/
	public void attach(ClientController controller, ResourceCacheManager session) {
		try {
			// store for future use
			this.controller = controller;
			this.session = session;
			
			Image progress = Images.getSpinnerImage();
			
			// loading spinner
			spinner = new Sprite(progress, 0x3c, 0x14);
			
			spinnerBounds = new Rectangle();
	
			// register this canvas with renderer
			renderer = new ScreenRenderer(controller, session, this);
			
			// start animation thread
			startThread();
			
			// activate screen rendering
			ready = true;
			drawEnabled = true;
			
			// initialise viewpane dimensions
			width = 0x0;
			height = 0x0;
			sizeChanged(getWidth(), getHeight());
			
		} catch(OutOfMemoryError e) {
			controller.onFinish();
		}
	}
	
	public void scrollDown() {
		ready = true;
	}
	
	public void onPause()
	{
		interruptThread();
	}
	
	public boolean isContentReady() {
		return renderer.getState().isReady();
	}
	
	public void releaseRenderer() {
		renderer.flushPendingA();
	}
	
	public void acquireRenderer() {
		renderer.flushPendingL();
	}
	
	/** 
	* Update buffer to match incoming view dimensions
	* @param w width
	* @param h height
	*/
	public void sizeChanged(int w, int h) {
		// Size changes that arrive while paused are ignored.
		if(paused == 0) {
			try {
				CacheArrays.collectGarbage();
				
				if (ready) {
					// attach zeroes width before calling here, so the first size after attach is
					// the one that records the orientation.
					boolean firstSize = width == 0;
					
					if(w != width || h != height) {
						// Only a width change re-checks orientation; a change in height alone
						// keeps drawEnabled as it was.
						boolean changed = width != w;
						
						width = w;
						height = h;
						
						// update buffer size
						buffer = Image.createImage(width, height);
						bufferGraphics = buffer.getGraphics();
						
						// resize w/ latest dimensions
						renderer.setSize(width, height);
						
						// position spinner along bottom
						spinnerX = (width - 60) >> 1;
						// The spinner sits in the bottom 20 pixels, centred horizontally; for
						// example, width 240 gives x 90, and height 320 gives y 300.
						spinnerY = height - 20;
						
						spinner.setPosition(spinnerX, spinnerY);
						spinnerBounds.set(spinnerX, spinnerY, 60, 20);
						
						// remember the initial orientation
						if(firstSize) {
							orientation = orientationOf(width, height);
						} else if(changed) {
							updateDrawEnabled();
						}
					} 
				}
				
				CacheArrays.collectGarbage();
			} catch(OutOfMemoryError e) {
				this.controller.onFinish();
			}
		}
	}
	
	// obtain orientation from supplied dimensions
	private static int orientationOf(int w, int h) {
		int orientation = 0;
		
		// A square screen counts as portrait (0).
		if(h < w) {
			orientation = 1;
		}
		
		return orientation;
	}
	
	// draw only while the orientation matches the initial one
	private synchronized void updateDrawEnabled() {
		int alt = orientationOf(width, height);
		
		// check for change in orientation
		if(alt != orientation) {
			// disable drawing
			drawEnabled = false;
		} else {
			drawEnabled = true;
		}
		
		// update screen
		repaint();
	}
	
	
	public void start() {
		repaint();
	}
	
	/** 
	* Paint into the off-screen buffer (if present), then copy it to the screen
	* @param g graphics instance
	*/
	public void paint(Graphics g) {
		// Drawing goes to the off-screen buffer once one exists; before the first sizeChanged it
		// goes straight to the screen.
		Graphics dest = g;
		
		if(buffer != null) {
			dest = bufferGraphics;
		}
		
		// While paused, nothing new is drawn, but the last buffer contents are still copied to the
		// screen below.
		if(paused != 1) {
			try {
				CacheArrays.collectGarbage();
				
				if(!ready) {
					int w = getWidth();
					int h = getHeight();
					
					dest.setClip(0x0, 0x0, w, h);
					dest.setColor(ClientConfig.backgroundColor);
					dest.fillRect(0x0, 0x0, w, h);
					drawLogo(w, h, Images.getLogoImage(), dest);
					
				} else {
					// check state
					int state = ClientController.getState();
					int phase = ClientController.getPhase();
					
					// any other state shows the splash screen
					boolean showSplash = (state != 11 && 
							   		   state != 12 &&
							   		   state != 13 &&
							   		   state != 15);
					
					// determine if displaying splash screen; otherwise render live content
					if(showSplash) {
						drawSplash(dest, state, phase);
						
					} else if(!drawEnabled) {
						// This runs when the orientation differs from the initial one: the splash
						// screen shows message 16, drawn as state 12 phase 1 so no corner icon
						// appears.
						statusText = controller.getMessage(16);
						drawSplash(dest, 12, 1);
					} else {
						// check for current phase
						switch(phase) {
							case 0:
								// draw loading glyphs
								spinner.nextFrame();
								
								// cap bounds to draw spinner icon
								int clipX = dest.getClipX();
								int clipY = dest.getClipY();
								int clipW = dest.getClipWidth();
								int clipH = dest.getClipHeight();
								
								// Clip to the spinner's 60x20 cell so only the current frame is
								// drawn, then restore the caller's clip for later drawing.
								dest.setClip(spinnerBounds.x, spinnerBounds.y, spinnerBounds.width, spinnerBounds.height);
							  		
								spinner.paint(dest);
												
								// restore clipping rectangle
								dest.setClip(clipX, clipY, clipW, clipH);
								break;
								
							case 1: {
								// paint new frame to screen
								if(ClientController.getState() == 12 && paused == 0 && session.isReady()) {
									renderer.renderFrame(dest);
								}
								break;
							}
							
							case 3:
								drawSplash(dest, state, phase);
								break;
								
							default:
								break;
						}
					}
				}
					
				CacheArrays.collectGarbage();
				
			} catch(OutOfMemoryError e) {
				controller.onFinish();
			} catch(Exception e) {
				e.printStackTrace();
				controller.reportError(e);
			}
		}
		
		if(buffer != null) {
			// copy the off-screen buffer to the screen
			g.drawImage(buffer, 0x0, 0x0, 0x14);
		}
	}
	
	public void showNotify() {
		if(paused == 0) {
			try {
				setFullScreenMode(true);
				
				repaint();
				
			} catch(OutOfMemoryError e) {
				controller.onFinish();
			}
		}
	}
	
	public void hideNotify() {
	}
	
	/**
	* Pass incoming tiles to the renderer
	*/
	public void setItems(Tile incoming[]) {
		try {
			CacheArrays.collectGarbage();
			
			renderer.addEntries(incoming);
			repaint();
			
			CacheArrays.collectGarbage();
			
		} catch(OutOfMemoryError e) {
			controller.onFinish();
		}
	}
	
	/**
	* Apply supplied state to the renderer
	* @param canvas canvas data
	*/
	public void addItem(CacheIndex canvas) {
		try {
			CacheArrays.collectGarbage();
			
			// New state restarts the loading spinner from its first frame.
			spinner.setFrame(0x0);
			
			renderer.setState(canvas);
			
			CacheArrays.collectGarbage();
			
		} catch(OutOfMemoryError e) {
			controller.onFinish();
		}
	}
	
	/**
	* Stop animation and purge the renderer
	*/
	public void hide() {
		// Stop the animation first so it can't repaint while the renderer's caches are being
		// purged.
		interruptThread();
		
		renderer.paint();
	}
	
	/**
	* Apply overlay sprite to screen
	* @param _sprite sprite data
	*/
	public void setOverlay(CachedPacket _sprite) {
		try {
			renderer.setSprite(_sprite);
			repaint();
			
		} catch(OutOfMemoryError e) {
			controller.onFinish();
		}
	}
	
	/**
	* Remove existing overlay sprite
	*/
	public void refreshRenderer() {
		try {
			renderer.clearSprite();
			repaint();
			
		} catch(OutOfMemoryError e) {
			controller.onFinish();
		}
	}
	
	/**
	 * Start animated repainting, starting the thread if needed
	 */
	public synchronized void refresh() {
		try {
			// A call made while already animating leaves the timing alone, so repeated calls don't
			// reset animationStart.
			if(animationMode == 0x0) {
				animationStart = System.currentTimeMillis();
				lastFrameTime = -0x1;
				
				if(animationThread == null) {
					startThread();
				}
				animationMode = 0x1;
			} 
		
		} catch(OutOfMemoryError e) {
			controller.onFinish();
		}
	}
	
	/**
	* Stop animated repainting
	*/
	public synchronized void onClose() {
		// Resetting lastFrameTime makes the next refresh measure from its own start time.
		animationMode = 0x0;
		lastFrameTime = -0x1;
	}
	
	
	/**
	 * Start the animation thread if it is stopped
	 */
	private void startThread() {
		// Only one animation thread runs at a time; the constructor starts with animationStopped
		// true, so the first call always creates one.
		if(animationStopped) {
			animationThread = new Thread(this, "AnimationThread");
			animationThread.setPriority(Thread.NORM_PRIORITY);
			
			animationMode = 0x0;
			animationStopped = false;
			
			animationThread.start();
		} 
	}
	
	/**
	 * Stop the animation thread if it is running
	 */
	private void interruptThread() {
		if(!animationStopped) {
			// Set the flag before interrupting, so a thread woken from sleep sees it and leaves
			// the loop.
			animationStopped = true;
			
			try {
				animationThread.interrupt();
				
			}catch(Exception e) {
				
			} finally	{	
				animationThread = null;
			}
		}
	}
	
	/**
	 * Animation loop
	 */
	public void run()
	{
		for(;;)	{
			if(animationStopped) {
				break;
			}
			
			if(paused == 0 && drawEnabled) {
				try {
					CacheArrays.collectGarbage();
					
					// repaint no more often than every 40ms
					if(animationMode == 0x1) {
						long start = System.currentTimeMillis();
						
						long elapsed = start - animationStart;
						// The first frame after refresh measures from animationStart, and later
						// frames measure from the previous frame. For example, if the last frame
						// was 15ms ago, the thread sleeps 25ms.
						long duration = lastFrameTime != -0x1 ? (start - lastFrameTime) : elapsed;
						
						if(duration < 40L) {
							try {
								Thread.sleep(40L - duration);
							} catch(Exception e)
							{
								
							}
						}
						
						lastFrameTime = System.currentTimeMillis();
						repaint();
					}		
					
					// animationStopped is checked around each sleep so interruptThread ends the
					// loop without waiting for another repaint.
					if(animationStopped) {
						break;
					}
					
					try {
						// This 100ms sleep runs on every pass while animating or idle, so the gap
						// between repaints is usually above 100ms.
						Thread.sleep(100L);
					} catch(InterruptedException e) {
						
					}
					
					if(animationStopped)
						break;
					else {
						CacheArrays.collectGarbage();
					}
					
				} catch(OutOfMemoryError e) {
					controller.onFinish();
					
				} catch(Exception e) {
					controller.reportError(e);
				}
			}
		}
	}
	
	public void pointerPressed(int x, int y) {
		// Pointer and key input reach the controller only while unpaused and drawing in the
		// initial orientation.
		if(paused == 0 && drawEnabled) {
			controller.onPointerPressed(x, y);
		}
	}
	
	public void pointerDragged(int x, int y) {
		if(paused == 0 && drawEnabled) {
			controller.onPointerDragged(x, y);
		}
	}
	
	public void pointerReleased(int x, int y) {
		if(paused == 0 && drawEnabled) {
			controller.onPointerReleased(x, y);
		}
	}
	
	public void keyPressed(int keyCode) {
		if(paused == 0 && drawEnabled) {
			controller.onTouchDown(keyCode);
		}
	}
	
	public void keyReleased(int keyCode) {
		
	}

	public void keyRepeated(int keyCode) {
		if(paused == 0 && drawEnabled) {
			controller.onTouchUp(keyCode);
		}
	}
	
	
	/**
	* Check is canvas is currently being displayed
	* @return true if canvas is shown
	*/
	public boolean isVisible() {
		return isShown();
	}
	
	/**
	* Set the status text
	* @param message status text
	*/
	public void showMessage(String message) {
		statusText = message;
		repaint();
	}
	
	/**
	* Set the status text and whether the prompt icon is shown
	* @param message status text
	* @param protect true to show the prompt icon
	*/
	public void showPrompt(String message, boolean protect) {
		statusText = message;
		showIcon = protect;
		
		// schedule update
		repaint();
	}
	
	/**
	* Draw logo, centred horizontally
	* @param g graphics instance
	* @return Y coordinate of painted logo
	*/
	private static int drawLogo(int w, int h, Image logo, Graphics g) {
		// The logo is placed an eighth of the spare height from the top. For example, h 320 and a
		// logo 80 high give y 30.
		int y = (h - logo.getHeight()) >> 0x3;
		
		g.drawImage(logo, (w - logo.getWidth()) >> 0x1, y, 0x14);
		
		int logoY = y;
		
		return logoY;
	}
	
	/**
	* Show splash screen with host, path and status text
	* @param g graphics instance
	* @param context client state
	* @param mode client phase
	*/
	private void drawSplash(Graphics g, int context, int mode)
	{
		int w = getWidth();
		int h = getHeight();
		int centerX = w >> 0x1;
	
		// clear background
		g.setClip(0x0, 0x0, w, h);
		g.setColor(ClientConfig.backgroundColor);
	   	g.fillRect(0x0, 0x0, w, h);
	   	
	   	Image logo = Images.getLogoImage();
	   	
	   	int logoY = drawLogo(w, h, logo, g);
	 
		Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		int lineHeight = f.getHeight();
	   	
		g.setFont(f);
		g.setColor(ClientConfig.textColor);
			
		// print host and path
		int y_0 = logoY + logo.getHeight() + lineHeight + 0x5;
		String hostString = controller.getHost();
		
		if(hostString != null && hostString.trim().length() > 0) {
			g.drawString(hostString.trim(), centerX, y_0, Graphics.BASELINE | Graphics.HCENTER);
		}
		
		y_0 += (lineHeight + 0x2);
		String handleString = controller.getPath();
		
		if(handleString != null && handleString.trim().length() > 0) {
			g.drawString(handleString.trim(), centerX, y_0, Graphics.BASELINE | Graphics.HCENTER);
		} 
	  	 
	    if(statusText != null) {
	    	String[] toprint = null;
	    	Font bf = f;
	    	String str = statusText;
	    	
	    	if(statusText!=null) {
			    // A 2-pixel margin is kept on each side, and text that fits in one line skips
			    // wrapping.
			    int maxWidth = w - 0x4;
	   			int stringWidth = bf.stringWidth(str);
		  		
	    		if(stringWidth <= maxWidth) {
		    		toprint = new String[] {str};
	    		} else {
	    			toprint = CacheArrays.wrapText(str, new TextMeasurer(bf), maxWidth);
	    		}
	   	 	} 
	    	
			    if(toprint != null) {
			    	// status text starts three lines below the path, clipped above the spinner
			    	int hStat = 3;
			    	// With a 16-pixel font, the status text starts 48 pixels below the path and
			    	// each line is 20 pixels below the previous one.
			    	int lineStepper = hStat * lineHeight;
			    	int blankPad = 4;
			    	int startY = y_0 + lineStepper;
			    	
			    	blankPad += lineHeight;
			    	
			    	// Clipping to the area above spinnerY keeps long status text out of the
			    	// spinner strip.
			    	g.setClip(0x0, startY, getWidth(), spinnerY - startY);
			    	
			    	int ty = startY;
			    	
			    	g.setColor(ClientConfig.textColor);
			    	
			    	for(int i = 0; i < toprint.length; i++) {
			    		String sstatus = toprint[i];
			    		
			    		if(sstatus != null)	{
			    			g.drawString(sstatus, centerX, ty, Graphics.HCENTER | Graphics.TOP);
			    		}
								    		
			    		ty += blankPad;
			    	}
			    }
	   	}
	    
    	// reset clip region
    	g.setClip(0x0, 0x0, w, h);
	  	 
		// icon in the bottom right corner
		if(mode == 3) {
			// In phase 3, context 1 shows the prompt icon only when showIcon is set, and every
			// other context shows the status icon. Both are inset 2 pixels from the bottom-right
			// corner.
			if(context == 1) {
				if(showIcon) {
					Image icon = Images.getPromptIcon();
					g.drawImage(icon, w - icon.getWidth() - 0x2, h - icon.getHeight() - 0x2, 0x14);
				}
			} else {
				Image icon = Images.getStatusIcon();
				g.drawImage(icon, w - icon.getWidth() - 0x2, h - icon.getHeight() - 0x2, 0x14);
			}
		} 
	}

	
	/////////////////////////////////
	// renderer-specific fields
	////////////////////////////////
	
	// spinner for loading screen
	private Sprite spinner = null;
	private Rectangle spinnerBounds = null;
	private int spinnerX = 0x0;
	private int spinnerY = 0x0;
	
	private ScreenRenderer renderer = null;
	
	// cached values for display dimensions
	private int width = 0x0;
	private int height = 0x0;
	
	// initial orientation: 1 if landscape (height < width), else 0
	private int orientation = 0;
	
	private ClientController controller = null;
	private ResourceCacheManager session = null;
	
	// offscreen buffer
	private Image buffer = null;
	private Graphics bufferGraphics = null;
	
	///////////////////////////
	// status-related
	//////////////////////////
	
	// status text currently shown
	private String statusText = null;
	
	// whether prompt icon is shown
	private boolean showIcon = false;
	
	
	private Thread animationThread = null;
	
	private boolean ready = false;
	private volatile boolean animationStopped = false; 
	
	// spinner controls
	private volatile int animationMode = 0x0;
	private long animationStart = 0x0;
	private long lastFrameTime = 0x0;
	
	// whether paused (0x0 - running; 0x1 - paused)
	private volatile int paused = 0x0;
	
	// whether able to draw content (true iff orientation matches the initial one)
	private volatile boolean drawEnabled = false;
}
