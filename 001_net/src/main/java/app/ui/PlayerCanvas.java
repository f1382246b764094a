/*
 * Full-screen canvas that paints back and camera soft-key icons on white and forwards user input
 * to a MediaSession controller. Key presses, pointer releases and commands each become an action
 * code for handleAction: 0 exits, 1 runs the snapshot task, 2 uploads the received bytes, 3
 * discards them and 4 toggles mute. As a TransferListener, onData stores the delivered bytes and
 * shows their size. Failures release the player and are reported through the controller.
 * exitWithResult drops the canvas's references before returning the result to the platform.
 */
package app.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import app.event.Listener;
import app.io.StreamTask;
import app.io.TransferListener;
import net.belralia.client.AppCore;
import net.belralia.client.MediaSession;
import net.belralia.client.NativeScreenSegment;
import net.belralia.client.Rectangle;
import net.belralia.platform.javame.ImageLoader;
import net.belralia.platform.javame.MidletPlatform;
import net.belralia.platform.javame.binu;

public final class PlayerCanvas extends Canvas implements TransferListener, CommandListener
{
	private Player player;	
	private VideoControl videoControl;
	
	/**
	 * Bytes received in onData; uploaded by action 2 and cleared by discard and exit.
	 */
	private byte[]	 mediaData;
	
	private Image leftIcon;
	private Image rightIcon;
	private int bottomBarHeight;
	
	private Rectangle leftKeyBounds;
  private Rectangle rightKeyBounds;  
  
	private int mediaMode;
  private MediaSession controller;
  
  private binu application;
  private MidletPlatform platform;
  private Listener listener;
  private SnapshotTask backCommand;
  private NativeScreenSegment session;
    
	/**
	 * Setup errors are not thrown to the caller; each type goes to its handleError overload, which
	 * uses controller.
	 */
	public PlayerCanvas(int mediaMode, long messageID, binu applicationContext, MidletPlatform platform, Listener dispatcher, NativeScreenSegment session)
	{ 
	   this.setFullScreenMode(true);

		this.mediaMode = mediaMode;
	    this.application = applicationContext;
	    this.platform = platform;
	    this.listener = dispatcher;
	    this.session = session;
	    
	    try
	    {	  	 	
	      this.controller = new MediaSession(messageID, mediaMode, session, applicationContext, platform, this, this);
  	  	
	  	  this.setCommandListener(this);
	  	  this.backCommand = new SnapshotTask(this, 6, this);

			  this.leftIcon = ImageLoader.loadBackIcon();
			  this.rightIcon = ImageLoader.loadCameraIcon();

			  // Icon height plus 2 pixels above and below: a 20-pixel camera icon gives 24.
			  this.bottomBarHeight = this.rightIcon.getHeight() + 2 + 2;
	      
        this.leftKeyBounds = new Rectangle();
        this.rightKeyBounds = new Rectangle();
        
        // Only sizes are set here, and paint positions both boxes, so pointer hits before the
        // first paint are tested at the top-left corner.
        this.leftKeyBounds.set( 0, 0, this.leftIcon.getWidth(), this.leftIcon.getHeight());
        this.rightKeyBounds.set( 0, 0, this.rightIcon.getWidth(), this.rightIcon.getHeight());
	  		        
	       // The preview task is queued on the dispatcher, not run here.
	       this.listener.addTask(new VideoPreviewTask(this, 5, this));
	    }
	    catch (OutOfMemoryError ex) 
	    {
	      this.handleError(ex);
	    }
	    catch (SecurityException ex) 
	    {
	      this.handleError(ex);
	    }
	    catch (Exception ex) 
	    {
	      this.handleError(ex);
	    }	    
	}
	
	/**
	 * Paints the soft key icons on a white background
	 * @param g
	 */
	public final void paint(Graphics g)    
	{
    g.setColor(0xffffff);
    g.fillRect(0, 0, this.getWidth(), this.getHeight());     	

    // Both icons sit 2 pixels above the bottom, using the camera icon's height: on a
    // 320-pixel-high canvas with a 20-pixel icon, y is 298.
    int leftRightY = this.getHeight() - this.rightIcon.getHeight() - 2;
    
    this.leftKeyBounds.x = 0; 
    this.leftKeyBounds.y = leftRightY; 
    this.rightKeyBounds.x = this.getWidth() - this.rightIcon.getWidth(); 
    this.rightKeyBounds.y = leftRightY; 
    
	  g.drawImage(this.leftIcon, this.leftKeyBounds.x, this.leftKeyBounds.y, Graphics.TOP | Graphics.LEFT);
    g.drawImage(this.rightIcon,this.rightKeyBounds.x, this.rightKeyBounds.y, Graphics.TOP | Graphics.LEFT);
	}

	public final void keyPressed(int keyCode) 
	{
		try
		{
  		// Actions other than the three below are ignored.
  		int action = this.platform.mapKeyCode(keyCode);
  		
  		// action 12 closes, 13 and 18 send
  		if (action == 12)
  		{
  			this.handleAction(0);	      		
  		}
  		else if (action == 13)
  		{
  	      this.handleAction(1);
  		}
  		else if (action == 18)
  		{		  		
  			this.handleAction(1);
      }
	    }
	    catch (OutOfMemoryError ex) 
	    {
	      this.handleError(ex);
	    }
	    catch (SecurityException ex) 
	    {
	      this.handleError(ex);
	    }
	    catch (Exception ex) 
	    {
	      this.handleError(ex);
	    }
	}

	public final void pointerReleased(int x, int y)
	{
		try
		{
	  	// The left box is tested first, so a point inside both counts as close.
	  	if (this.leftKeyBounds.contains(x, y))
	  	{
	  		this.handleAction(0);	      		
	  	}
	  	else if (this.rightKeyBounds.contains(x, y))
	  	{
	      this.handleAction(1);
	  	}
	    }
	    catch (OutOfMemoryError ex) 
	    {
	      this.handleError(ex);
	    }
	    catch (SecurityException ex) 
	    {
	      this.handleError(ex);
	    }
	    catch (Exception ex) 
	    {
	      this.handleError(ex);
	    }	
	}

	/**
	 * Handles user selections from the command set
	 * @param c
	 * @param d
	 */
	public final void commandAction(Command c, Displayable d)
	{
		try
		{
	    // Commands are matched by identity with the controller's instances; any other command is
	    // ignored.
	    if  (c == this.controller.getDiscardCommand())
	    {
	    	this.handleAction(3);
	    }
	    else if (c == this.controller.getCaptureCommand())
	    {
	    	this.handleAction(2);
	    }	
	    else if (c == this.controller.getMuteCommand())
	    {
	    	this.handleAction(4);
	    }				    
	    }
	    catch (OutOfMemoryError ex) 
	    {
	      this.handleError(ex);
	    }
	    catch (SecurityException ex) 
	    {
	      this.handleError(ex);
	    }
	    catch (Exception ex) 
	    {
	      this.handleError(ex);
	    }		
	}

	private void handleAction(int actionValue)
	{
		// Codes without a case do nothing.
		switch (actionValue)
		{
			case(0): // close
			{
				this.exitWithResult(6, null, null);
				break;
			}
			case(1): // send
			{    
		        this.listener.runTask(this.backCommand);			
				break;
			}
			case(3): // discard
			{        
				this.mediaData = null;        
		        System.gc();
		        
				this.application.getDisplay().setCurrent((Displayable)this);        		
				break;
			}
			case(2): // capture and transfer
			{
				// Action 2 shows this canvas, releases the player, names the file, pauses the
				// session and only then starts the upload.
				this.application.getDisplay().setCurrent((Displayable)this);		        
				
				releaseMedia();
				
				String saveName = "capture.jpg";
				
		        this.controller.setFileName(saveName);
		                  
		        AppCore session = this.platform.getSession();
                // This local listener is the session's, not the field, so the transfer runs on the
                // session's listener.
                Listener listener = session.getListener();
                session.pause();
                
		        StreamTask xmit = new StreamTask(this.controller.getUploadUrl(), this.mediaData, -1L, saveName, this.controller.getMimeType(), this.controller.getCaption(), listener, this.controller);
		        this.controller.setTransfer(xmit);
		        listener.startTransfer(xmit);
        		
				break;
			}
			case(4): // mute
			{
				this.controller.toggleMute();
				break;
			}
		}
	}
	
	/**
	 * Receives the media data and shows a message with its size.
	 * @param data
	 */
	public final void onData(byte[] data)
	{
    try
    {    
      this.mediaData = data;
	
      // A null data array throws NullPointerException here, which the catch below passes to
      // handleError.
      long length = this.mediaData.length;
      String message;
  		
  		// Under 10240 bytes, string 301 shows the size in bytes. Otherwise string 302 gets the
  		// size shifted right by 10, which floors: 25700 bytes shows 25. The cast binds before the
  		// shift, so length is cut to int first.
  		if (MediaDownloader.isSmallEnough(length))
      {
        message = MidletPlatform.format(this.platform.getString(301), new Long[]{new Long(length)});
      }
      else
      {
        // size in kilobytes
        message = MidletPlatform.format(this.platform.getString(302), new Integer[]{new Integer((int) length >> 10)});
      }
      
      // Uses the session given to the constructor; exitWithResult sets it to null.
      this.controller.showMessage(session.name, message);
	 }
	    catch (OutOfMemoryError ex) 
	    {
	      this.handleError(ex);
	    }
	    catch (SecurityException ex) 
	    {
	      this.handleError(ex);
	    }
	    catch (Exception ex) 
	    {
	      this.handleError(ex);
	    }			
	}
	
	/***
	* Releases the media and reports the error.
	* @param fatalEx The exception thrown.
	*/
	public final void handleError(OutOfMemoryError fatalEx) 
	{
		this.releaseMedia();
	  this.controller.reportFailure(fatalEx);
	}		

	/***
	* Releases the media and reports the error.
	* @param fatalEx The exception thrown.
	*/
	public final void handleError(Exception fatalEx) 
	{
		this.releaseMedia();
	  // Only this overload reports through reportError; the other overloads use reportFailure.
	  this.controller.reportError(fatalEx);
	}		
	
	/**
	 * Releases the media and reports a failure.
	 * @param ex
	 */
	public final void onFailure(Exception ex)
	{
		this.releaseMedia();
		this.controller.reportFailure(ex);
	}

	/**
	* Releases the media and reports the error.
	* @param fatalEx The exception thrown.
	*/
	public final void handleError(SecurityException fatalEx) 
	{
		// A SecurityException is also an Exception, but Java picks this more specific overload, so
		// it is reported as a failure rather than an error, like OutOfMemoryError.
		this.releaseMedia();
	  this.controller.reportFailure(fatalEx);
	}		
	  
  /**
   * Exit this Canvas and hand the result to the platform.
   * 
   * @param resultCode the status code
   * @param capturedMediaPath the path to the captured media, if any
   * @param captureDescription the default name to relate the file to.
 */
  	public final void exitWithResult(int resultCode, String capturedMediaPath, String captureDescription) 
  	{
	  	// After this, listener, session, controller, the bytes and the snapshot task are null, so
	  	// any later input or callback that reaches them throws NullPointerException; the platform
	  	// call comes last.
	  	this.releaseMedia();
  		this.listener = null;
  		this.session = null;
      this.controller = null;
      this.mediaData = null;
	    this.backCommand = null;
 
  		System.gc();
		System.gc();
	
		this.platform.handleAction(this.mediaMode, resultCode, capturedMediaPath, captureDescription); 
  	}
	
	/**
	 * Close the player and release media resources
	 */
	private void releaseMedia()
	{
		// Can run repeatedly: the player is closed only when present and then cleared.
		if (this.player != null)
		{
			this.player.close();
			this.player = null;
		}
		
		this.videoControl = null;
	    System.gc();
	}
}
