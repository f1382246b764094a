/*
 * Runs a frame animation on its own thread. start launches a loop that sleeps while inactive, and
 * startTransition or playFinal stamp a start time, mark it active and notify the monitor to wake
 * it. Each pass advances the current frame and asks the host to redraw, keeping at least 40 ms
 * after the previous frame plus a 100 ms pause after each redraw. selectSecond, selectThird and
 * playFinal switch among the three frames and record one frame's bounds as a dirty rectangle,
 * which takeDirtyRect hands out once and clears. stop sets the flag and interrupts the thread so a
 * blocked wait or sleep returns.
 */
package net.belralia.client;

public final class Animator
  implements Runnable
{
  
  private Thread thread = null;
  /**
   * Both flags are volatile because run reads them on the animation thread while start, stop and
   * the select methods write them from other threads; stopped starts true so the first start call
   * creates a thread.
   */
  private volatile boolean stopped = true;
  private volatile boolean active = false;

  
  private long startTime;
  private long lastFrameTime;
  private Host host;
  private Frame fromFrame;
  private Frame toFrame;
  private Frame endFrame;
  private Frame currentFrame;
  private Rectangle dirtyRect;


  public Animator( Host host , Frame fromFrame , Frame toFrame , Frame endFrame )
  {

    this.host = host;
    this.fromFrame = fromFrame;

    this.toFrame = toFrame;
    // toFrame's color is set once here, while fromFrame's color is set again on every
    // startTransition and reset.
    this.toFrame.setColor( Settings.colorBlack );

    this.endFrame = endFrame;

    dirtyRect = new Rectangle();
  };//end method Animator
  

  public final void start()
  {
    // A second start while running creates no extra thread; start after stop does create one.
    if ( !stopped )
      return;

    thread = new Thread( this , "AnimationThread" );
    thread.setPriority( 5 );
    stopped = false;
    active = false;
    thread.start();

  }//end method start


  public  final void stop() {
	try {

      stopped = true;
      active = false;

      if ( thread != null )
        thread.interrupt();

    }
    catch ( Exception e )
    {
    }
    finally
    {
      thread = null;
    }

  }//end method stop

  public synchronized final void startTransition( boolean initial ) 
  {

    dirtyRect.set( 0 , 0 , 0 , 0 );

    if ( initial )
      fromFrame.setColor( 16777215 );
    else
      fromFrame.setColor( Settings.colorBlack );

    currentFrame = fromFrame;

    startTime = System.currentTimeMillis();
    // -1 marks that no frame has been drawn yet, so run measures the first delay from startTime
    // instead of from a previous frame.
    lastFrameTime = -1L;
    active = true;
    // Wakes run if it is blocked in wait; the method is synchronized, so the caller holds the
    // monitor that notify requires.
    notify();

  }//end method startTransition


  public synchronized final void selectSecond() {
    dirtyRect.set( fromFrame.getX() , fromFrame.getY() , fromFrame.getWidth() , fromFrame.getHeight() );
    currentFrame = toFrame;

  }//end method selectSecond


  public synchronized final void selectThird()
  {
    dirtyRect.set( toFrame.getX() , toFrame.getY() , toFrame.getWidth() , toFrame.getHeight() );
    currentFrame = endFrame;

  }//end method selectThird


  public synchronized final void reset()
  {
    active = false;
    fromFrame.setColor( 16777215 );
    dirtyRect.set( 0 , 0 , 0 , 0 );

  }// end method reset


  public synchronized final void playFinal()
  {
    dirtyRect.set( endFrame.getX() , endFrame.getY() , endFrame.getWidth() , endFrame.getHeight() );
    currentFrame = endFrame;

    startTime = System.currentTimeMillis();
    lastFrameTime = -1L;
    active = true;
    notify();

  }//end method playFinal


  public synchronized final void pause() {
    active = false;

  }//end method pause


  public synchronized final void halt() {
    active = false;

  }//end method halt


  public final void run()
  {
    while ( !stopped )
    {
	  try {

        if ( !active )
        {
          synchronized ( this )
          {
            // Rechecks active under the lock so a notify sent between the unsynchronized check and
            // wait isn't lost.
            if ( !active )
              wait();
          }
          continue;
        }//end routine

        long time = System.currentTimeMillis();
        // Example: startTransition at 1000 ms and a first pass at 1010 ms give duration 10, so the
        // thread sleeps 30 ms; later passes measure from lastFrameTime instead.
        long duration = time - startTime;
        if ( lastFrameTime != -1L )
          duration = time - lastFrameTime;

        // keep at least 40 ms between frames
        if ( duration < 40L )
          try
          {
            Thread.sleep( 40L - duration );
          }
          catch ( Exception e2 )
          {
          }

        lastFrameTime = System.currentTimeMillis();
        currentFrame.nextFrame();

        host.redraw();

        if ( stopped )
          break;

        try
        {
          // An interrupt from stop ends this sleep early, and the stopped check below then leaves
          // the loop.
          Thread.sleep( 100L );
        }
        catch ( InterruptedException e )
        {
        }

        if ( !stopped )
          continue;

        break;

      }
      catch ( OutOfMemoryError om )
      {
      }
      catch ( Exception e )
      {
      }

    }//end loop

  }//end method run


  public final Rectangle takeDirtyRect()
  {
    Rectangle rect = null;

    // A width of 0 means no pending dirty area, as set by startTransition and reset, so the caller
    // gets null.
    if ( dirtyRect.width != 0 ) {
      rect = new Rectangle();
      rect.set( dirtyRect.x , dirtyRect.y, dirtyRect.width , dirtyRect.height );
      dirtyRect.set( 0 , 0 , 0 , 0 );

    }//end routine

    return rect;

  }//end method takeDirtyRect


  public final void centerFrames( int width , int height ) {
    // Subtraction binds tighter than >>, so x is half the free width: screen 240 and frame 100
    // give (240-100)>>1 = 70, and y puts the frame flush with the bottom edge.
    int x = width - fromFrame.getWidth() >> 1;
    int y = height - fromFrame.getHeight();
    fromFrame.setPosition( x , y );

    x = width - toFrame.getWidth() >> 1;
    y = height - toFrame.getHeight();
    toFrame.setPosition( x , y );

    x = width - endFrame.getWidth() >> 1;
    y = height - endFrame.getHeight();
    endFrame.setPosition( x , y );

  }// end method centerFrames


}
