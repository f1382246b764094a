/*
 * Coordinates channel loading between the game client, its session and the host display, and runs
 * a background worker thread that moves queued data from a Router into the session. The worker
 * loop drains four Router queues (notices, pups, items, removals) under the Router's lock,
 * delivers valid items from the pending ItemQueue to the host, then sleeps 500 ms and repeats
 * until nothing remains. After that it waits on this object until enqueueItem or wakeUp notifies
 * it. Alongside the thread, a volatile status code and phase track the connection lifecycle: the
 * enter and abort methods set status and update the host view, and status 10 marks shutdown. start
 * or startRetry launches the thread and stopWorker stops it.
 */
package net.belralia.client;

import net.belralia.client.comms.CommsController;
import net.belralia.client.comms.protocol.pup.PupHeader;
import net.belralia.shared.ProtocolException;

public final class ConnectionWorker implements Runnable
{

  
  private GameClient controller;
  private GameSession sendQueue;

  
  private Host host;
  private Router packetQueue;
  
  private Platform display;

  
  /**
   * phase is 0 before start, 1 after start or startRetry, and 2 after markWaiting; abortLoad acts
   * only in 2, and finishStart moves 2 back to 1.
   */
  private volatile int phase;
  /**
   * Only this class's methods set status: 1 on start, 2 on startRetry, 3 from markDelayed, 4, 5,
   * 6, 7 and 9 from the enter methods, and 10 from every abort method.
   */
  private volatile int status;

  
  private CommsController connection;

  
  private Thread thread;
  private volatile boolean stopped;
  private int threadPriority;

  
  /**
   * One-element out parameter: each Router poll stores its count in scratch[0]. It is touched only
   * while holding the packetQueue lock, so run and hasPendingData don't overwrite each other's
   * count.
   */
  private int[] scratch;

  private ItemQueue pending;

  
  private boolean connected;
  private boolean loadingStarted;
  private boolean cancelled;
  private boolean ready;


  public ConnectionWorker( GameClient controller , GameSession sendQueue ,
                           Host host , Platform display , int traceProbability )
  {

    this.controller = controller;
    this.sendQueue = sendQueue;

    this.host = host;
    
    this.display = display;
    // The Router and CommsController are built here and attached to the host, so all three share
    // the same queue instance that run drains.
    packetQueue = new Router( sendQueue , this );
    connection = new CommsController( controller , packetQueue , display , sendQueue , this );

    host.attach( this , connection , packetQueue );
    // The constructor argument is used as the worker thread's priority in launchThread; GameClient
    // passes its GUI priority level.
    this.threadPriority = traceProbability;
    // stopped starts true so the first launchThread actually creates a thread.
    stopped = true;
    scratch = new int[ 1 ];
    pending = new ItemQueue( 2 );
    ready = true;
    status = 0;
    phase = 0;

  }//end constructor


  public final synchronized void start()
  {
    phase = 1;
    status = 1;
    // Resetting loadingStarted re-arms cancel, which flushes the controller queue only on the
    // first cancel after each start.
    loadingStarted = false;
    cancelled = false;
    host.init( controller , sendQueue );
    launchThread();

  }//end method start


  public final synchronized void startRetry()
  {
    phase = 1;
    status = 2;
    loadingStarted = false;
    cancelled = false;
    host.restart();
    launchThread();

  }//end method startRetry


  public final synchronized void stopWorker() {

    host.stop();
    ConnectionWorker worker = this;

    try {

      worker.stopped = true;

      if ( worker.thread != null )
        worker.thread.interrupt();

    } catch ( Exception e2 ) {
    } finally {
      // Cleared in finally so a later launchThread, which checks only stopped, builds a fresh
      // thread.
      worker.thread = null;
    }

  }//end method stopWorker


  public final int getStatus() {

    return status;

  }//end method getStatus


  public final boolean isStarting() {

    switch ( phase )
    {
      default:
        return false;

      case 1:
        return true;

    }//end switch

  }//end method isStarting


  public final boolean isShutdown() {

    switch ( status )
    {
      default:
        return false;

      case 10:
        return true;

    }//end switch

  }//end method isShutdown


  public final void markWaiting() {

    phase = 2;

  }//end method markWaiting


  public final synchronized void abortLoad()
  {
    if ( phase == 2 )
    {
      host.cancelLoad();
      connection.cancel();
      packetQueue.clear();
      // Interrupting the worker cuts short its 500 ms sleep or its wait, so it sees the cleared
      // queues without delay.
      thread.interrupt();
      clearPending();

    }//end routine

  }//end method abortLoad


  public final synchronized void onIdle() {

  }//end method onIdle


  public final synchronized void finishStart()
  {
    if ( phase == 2 )
    {
      phase = 1;
    }

  }//end method finishStart


  public final int getScreenWidth() {

    return host.getWidth();

  }//end method getScreenWidth


  public final int getScreenHeight() {

    return host.getHeight();

  }//end method getScreenHeight


  public final void refresh( boolean loading ) {

    host.refresh( loading );

  }//end method refresh


  public final void markDelayed() {

    // Only status 1 (a plain start) becomes 3; a retry start (2) or any later status is left as
    // is, and resumeFromDelay then does nothing.
    if ( status == 1 )
      status = 3;

  }//end method markDelayed


  public final void resumeFromDelay() {

    if ( status == 3 )
      host.resume();

  }//end method resumeFromDelay


  public final void refreshDisplay() {

    host.flush();

  }//end method refreshDisplay


  public final boolean isReady() {

    return ready;

  }//end method isReady


  public final void markBusy() {

    ready = false;

  }//end method markBusy


  public final boolean isCancelled()
  {

    return cancelled;

  }//end method isCancelled


  public final synchronized void cancel()
  {
    cancelled = true;

    if ( !loadingStarted )
    {
      loadingStarted = true;
      controller.flushQueue();

    }//end routine

  }//end method cancel


  public final void restartIfNeeded()
  {

    // Status 6 is folded back to 5; the host view is reset and redrawn only when the host reports
    // that it needs a reset.
    if ( status == 5 || status == 6 )
    {
      status = 5;
      if ( host.needsReset() )
      {
        host.resetView();
        host.redraw();
      }
    }

  }//end method restartIfNeeded


  public final boolean isConnected()
  {

    return connected;

  }//end method isConnected


  public final void applyResult( ChannelRecord eo , boolean isNewSession )
  {
    status = 5;
    // Clearing connected makes the next tryApplyEntry apply its entity again instead of returning
    // early.
    connected = false;

    Stats.channelLoads++;
    // Items still pending belong to the previous channel, so they are dropped before the new
    // channel is set on the router.
    clearPending();
    packetQueue.setChannel( eo );

    // GameClient.switchInternal passes true when the record is the channel already current, which
    // reloads it instead of loading it.
    if ( isNewSession )
    {
      connection.reloadChannel( eo );
    }
    else
    {
      connection.loadChannel( eo );
    }//end if

    cancelled = false;
    host.showChannel( eo );
    host.resetView();
    display.activate();
    host.redraw();

  }//end method applyResult


  public final boolean tryApplyEntry( ChannelRecord eo )
  {
    status = 5;
    boolean notified = false;

    // Once connected, later calls return true without looking anything up or applying it, until
    // applyResult clears the flag.
    if ( connected )
    {
      notified = true;
    }
    else
    {
      connected = true;
      Stats.channelLoads++;

      int ids[] = eo.getNoticeIds();

      // The second notice id names the action to apply. For example, ids {4, 9} look up notice 9,
      // while a record with fewer than two ids only marks the worker connected and returns false.
      if ( ids.length > 1 )
      {
        int actionId = ids[ 1 ];
        Notice action;

        if ( ( action = packetQueue.getNotice( actionId ) ) != null && action instanceof Entity )
        {
          notified = display.applyEntity( eo.id , (Entity) action );
          host.resetView();
        }//end routine

      }//end routine

    }//end if

    return notified;

  }//end method tryApplyEntry


  public final boolean dispatchMessage( Notice action )
  {
    Stats.update();
    boolean notified = false;

    // The assignment inside the condition makes acceptNotice's result both the test and the return
    // value, so a rejected notice is neither sent nor reported.
    if ( notified = packetQueue.acceptNotice( action.id ) )
    {

      connection.send( action );

      // A DataPacket is followed by the request it answers, found in the session by requestId, so
      // both are sent in that order.
      if ( action instanceof DataPacket )
      {
            DataPacket reply = (DataPacket) action;
        Notice request = sendQueue.getRequest( reply.requestId );
        connection.send( request );

      }//end routine

    }//end if

    return notified;

  }//end method dispatchMessage


  public final boolean acceptPup( PupHeader hdr )
  {
    return packetQueue.acceptPup( hdr.id );

  }//end method acceptPup


  public final boolean acceptPupReply( PupHeader hdr )
  {
    return packetQueue.acceptPupReply( hdr.id );

  }//end method acceptPupReply


  public final boolean verifyItem( int segmentId )
  {
    return packetQueue.acceptItem( segmentId );

  }//end method verifyItem


  public final boolean verifyItemRemoval( int segmentId )
  {
    return packetQueue.acceptItemRemoval( segmentId );

  }//end method verifyItemRemoval


  public final void processNext() throws ProtocolException
  {
    int targetIndex;

    // -1 means no channel is waiting; the client then enters its preload phase and status becomes
    // 4 before the session starts preloading.
    if ( ( targetIndex = sendQueue.nextPendingChannel() ) != -1 )
    {
      controller.selectAndNotify( targetIndex );
    }
    else
    {
      controller.startPreload();
      status = 4;
      host.showSyncing();

      sendQueue.startPreload();
    }
    //end if

  }//end method processNext


  public final void enterPaused() {

    status = 7;
    host.showPaused();

  }//end method enterPaused


  public final void enterSyncing() {

    status = 4;
    host.showSyncing();

  }//end method enterSyncing


  public final void enterLoading() {

    Stats.update();
    status = 6;
    host.redraw();

  }//end method enterLoading


  public final void queueOutgoing( Notice action )
  {
    action.status = 0;
    status = 5;
    host.showNotice( action );
    sendQueue.markHandled( action.id );

  }//end method queueOutgoing


  public final void enterReady() {

    status = 5;
    host.showReady();

  }//end method enterReady


  public final void enterBlocked() {

    status = 7;
    host.showBlocked();

  }//end method enterBlocked


  public final void abortNoConnection() {

    status = 10;
    host.showShutdown( "Connection required. Shutting down..." );

  }//end method abortNoConnection


  public final void abortCouldNotConnect() {

    status = 10;
    host.showShutdown( "Could not establish connection. Shutting down..." );

  }//end method abortCouldNotConnect


  public final void abortStartFailed() {

    status = 10;
    host.showShutdown( "Unable to start application. Shutting down..." );

  }//end method abortStartFailed


  public final void abortUnrecoverable() {

    status = 10;
    host.showShutdown( "Unrecoverable system error. Shutting down..." );

  }//end method abortUnrecoverable


  public final void enterFinishing() {

    status = 9;
    host.redraw();

  }//end method enterFinishing


  public final void enterReconnect() {

    status = 5;
    host.redraw();

  }//end method enterReconnect



  //////////////////////////////////////// ////////////////////////////////////////

  public final synchronized void wakeUp()
  {
    notify();

  }//end method wakeUp


  public final synchronized void enqueueItem( int id , Item item )
  {
    // The item queue has its own lock, separate from this monitor, so run drains it holding only
    // that lock; notify then wakes run if it is waiting on this object.
    synchronized ( pending ) { pending.put( id , -1 , item ); }
    notify();

  }//end method enqueueItem


  public final void run() {

    // An interrupt from stopWorker or abortLoad ends the wait or sleep; the InterruptedException
    // is swallowed and this loop rechecks stopped.
    while ( !stopped )
    {
      try
      {
        boolean noMoreWork = false;

        while ( !noMoreWork )
        {
          synchronized ( packetQueue )
          {
            {
              // Each poll returns an array and puts its count in scratch[0]; a non-zero count is
              // added to Stats.queuedCount and the array is stored in the session.
              short[] ab = packetQueue.pollNotices( scratch );
              int p = scratch[ 0 ];
              if ( p != 0 )
              {
                Stats.queuedCount += p;
                sendQueue.storeNotices( p , ab );
              }//end routine
            }

            {
              short[] ab = packetQueue.pollPups( scratch );
              int p = scratch[ 0 ];
              if ( p != 0 )
              {
                Stats.queuedCount += p;
                sendQueue.storePups( p , ab );
              }//end routine
            }

            {
              short[] ab = packetQueue.pollItems( scratch );
              int p = scratch[ 0 ];
              if ( p != 0 )
              {
                Stats.queuedCount += p;
                sendQueue.storeItems( p , ab );
              }//end routine
            }

            {
              short[] ab = packetQueue.pollRemovals( scratch );
              int p = scratch[ 0 ];
              if ( p != 0 )
              {
                Stats.queuedCount += p;
                sendQueue.storeRemovals( p , ab );
              }//end routine
            }

          }//end lock

          if ( stopped )
            break;

          Item[] items =  null ;
          int count = 0;

          synchronized ( pending )
          {
            int size = pending.size();

            if ( size != 0 )
            {
              // The array is sized to the queue length before filtering, so when some items fail
              // isValid the slots from count onward stay null.
              items = new Item[ size ];
              for ( ; !pending.isEmpty(); )
              {
                Item obj =  null ;
                if ( ( obj = (Item)pending.poll() ) != null && obj.isValid() )
                  items[ count++ ] = obj;

              }//end loop

            }//end routine

          }//end lock

          if ( items != null && count > 0 )
            host.showItems( items );

            if ( stopped )
            break;

          // hasPendingData itself drains and stores whatever arrived meanwhile, so this check does
          // the work of another pass. The loop ends only when all four Router queues and the item
          // queue were found empty.
          noMoreWork = !hasPendingData() && !hasPendingItems();
          if ( stopped || noMoreWork )
            break;

          try
          {
            Thread.sleep( 500L );
          }
          catch ( InterruptedException ioe2 ) {}

        }//end loop

        // enqueueItem holds this same monitor, so rechecking here means an item added after the
        // drain is seen now instead of being missed by wait.
        synchronized ( ConnectionWorker.this )
        {
          if ( !stopped && !hasPendingItems() && !hasPendingData() )
            wait();
        }

      } catch ( InterruptedException ioe ) {

      } catch ( OutOfMemoryError pne ) {

      } catch ( Exception e ) {}

    }//end loop

  }//end method run


  private void clearPending()
  {
    synchronized ( pending ) { pending.clear(); }

  }//end method clearPending


  private boolean hasPendingItems() {

    synchronized ( pending ) { return pending.size() != 0; }

  }//end method hasPendingItems


  private boolean hasPendingData()
  {
    boolean isPending = false;

    synchronized ( packetQueue )
    {
      short[] ab = packetQueue.pollNotices( scratch );
      int p = scratch[ 0 ];
      if ( p != 0 ) { Stats.queuedCount += p; sendQueue.storeNotices( p , ab ); }

      ab = packetQueue.pollPups( scratch );
      int r = scratch[ 0 ];
      if ( r != 0 ) { Stats.queuedCount += r; sendQueue.storePups( r , ab ); }

      ab = packetQueue.pollItems( scratch );
      int b = scratch[ 0 ];
      if ( b != 0 ) { Stats.queuedCount += b; sendQueue.storeItems( b , ab ); }

      ab = packetQueue.pollRemovals( scratch );
      int m = scratch[ 0 ];
      if ( m != 0 ) { Stats.queuedCount += m; sendQueue.storeRemovals( m , ab ); }

      // True if any of the four polls returned data, even though that data has already been stored
      // in the session.
      isPending = p > 0 || r > 0 || b > 0 || m > 0;

    }//end lock
    return isPending;

  }//end method hasPendingData


  private void launchThread()
  {
    if ( stopped )
    {
      stopped = false;
      thread = new Thread( this , "WorkerThread" );
      // Thread.setPriority clamps the value to the thread group's maximum and throws
      // IllegalArgumentException for a value outside MIN_PRIORITY to MAX_PRIORITY.
      thread.setPriority( threadPriority );
      thread.start();

    }//end routine

  }//end method launchThread


}
