/*
 * Drives the client lifecycle and channel switching, and acts as the Platform's listener. The
 * constructor builds a GameSession, ConnectionWorker, PacketQueue and CommsStateMachine around the
 * given Platform and Host. start, beginSession, attemptRestart and the suspend and reload methods
 * then move two static codes, stage and phase, and call those helpers in a fixed order. Incoming
 * notices, pups and item checks go to the ConnectionWorker, and any it accepts mark the phase
 * synced. Channel switches all funnel into switchInternal, which applies a known channel record or
 * requests an unknown one from the session, and failures are routed to the CommsStateMachine's
 * handlers.
 */
package net.belralia.client;

import net.belralia.client.comms.protocol.pup.PupHeader;
import net.belralia.shared.ProtocolException;

public final class GameClient
implements ClientListener
{

	private Platform			  session;
	private GameSession			  outbox;
	private PacketQueue			  ticker;
	private CommsStateMachine     loader;
	private ConnectionWorker	  connectionManager;
	/**
	 * stage and phase are static and volatile, so every instance and thread shares one pair; the
	 * constructor resets both, and the static queries below read them without an instance.
	 */
	private static volatile int	  stage;

	private static volatile int	  phase;

	private static final int	  STAGE_INITIAL		  = 0;
	private static final int	  STAGE_STARTED		  = 1;
	private static final int	  STAGE_ABORTED		  = 2;
	private static final int	  STAGE_RECOVERY	  = 3;
	private static final int	  STAGE_RELOAD		  = 4;
	private static final int	  STAGE_SUSPENDED	  = 5;
	private static final int	  STAGE_STOPPED		  = 7;

	private static final int	  PHASE_BOOTSTRAP	  = 0;
	private static final int	  PHASE_READY		  = 1;
	private static final int	  PHASE_RESTARTING	  = 2;
	private static final int	  PHASE_SYNCING		  = 3;
	private static final int	  PHASE_SYNCED		  = 4;
	private static final int	  PHASE_WAITING		  = 5;
	private static final int	  PHASE_RELOAD		  = 6;
	private static final int	  PHASE_SWITCH_ON_TICK = 7;
	private static final int	  PHASE_EXIT		  = 8;

	// - phase interfaces
	public final int getWidth() {
		return connectionManager.getScreenWidth();
	} //#getWidth

	public final int getHeight() {
		return connectionManager.getScreenHeight();
	} //#getHeight

	public static final boolean isTerminated() {
		switch ( phase ) {
			case PHASE_EXIT:
				return true;
			default:
				return false;
		}
	} //#isTerminated

	/**
	 * Example: phase 3, 4 or 6 returns true, while phase 1 and every other code return false.
	 */
	public static final boolean isActive() {
		switch ( phase ) {
			case PHASE_SYNCING:
			case PHASE_SYNCED:
			case PHASE_RELOAD:
				return true;
			default:
				return false;
		}
	} //#isActive


	//--------------------------------------------------------------------------------

	public final void start() {
		try {

			session.activate();

			// Only the first start launches all four services, in the order loader, ticker,
			// worker, session. A start after attemptRestart has left stage 7 goes through
			// beginSession, and any other stage only reactivates the platform.
			if ( stage == STAGE_INITIAL ) {
				setStage( STAGE_STARTED );
				phase = PHASE_READY;

				loader.start();
				ticker.start();
				connectionManager.start();
				outbox.start();
			} else if ( stage == STAGE_STOPPED ) {
				beginSession();
			}

		} catch ( ProtocolException e ) {
			handleFailure( e );
		} catch ( OutOfMemoryError e ) {
			handleOutOfMemory( e );
		} catch ( Exception e ) {
			// Any other exception is wrapped in a ProtocolException with code -9 and the original
			// message, so one handler covers it.
			handleFailure( new ProtocolException( -9 , e.getMessage() ) );
		}

	} //#start

	private void beginSession() throws ProtocolException {
		Stats.update();
		setStage( STAGE_STARTED );
		// Phase 2, like phase 1, makes switchInternal skip the syncing setup when it requests an
		// unknown channel.
		phase = PHASE_RESTARTING;

		loader.resetState();

		ticker.start();
		// startRetry calls host.restart instead of host.init and sets status 2, which markDelayed
		// leaves alone.
		connectionManager.startRetry();
		outbox.restart();
	} //#beginSession

	public final void refresh() {

		if ( phase == PHASE_READY ) {
			ticker.resume();
		} else {
			ticker.refresh();
		}

		// The flag passed down is true in every phase except ready.
		connectionManager.refresh( phase != PHASE_READY );
	} //#refresh

	public final void suspend() {
		ticker.suspend();

		// Only in the ready phase does the worker record a delay (status 1 to 3), which finishLoad
		// later uses to resume the host.
		if ( phase == PHASE_READY ) {
			connectionManager.markDelayed();
		}
	} //#suspend

	//--------------------------------------------------------------------------------

	public final void finishLoad() {
		connectionManager.resumeFromDelay();
	} //#finishLoad

	//--------------------------------------------------------------------------------
	//

	public final void clearStatus() {
		loader.clearStatus();
	} //#clearStatus

	//--------------------------------------------------------------------------------
	//

	public final void interruptLoad() {
		connectionManager.refreshDisplay();
		setStage( STAGE_ABORTED );
	} //#interruptLoad

	//--------------------------------------------------------------------------------
	//

	public final void flushQueue() {
		outbox.flush();
		ticker.clear();
	} //#flushQueue

	//--------------------------------------------------------------------------------
	//

	public final void switchTo( int view ) {
		switchInternal( view , false );
	} //#switchTo

	public final void switchToCurrent() {
		// Selecting the current channel makes switchInternal treat it as a copy: it reloads the
		// channel and skips commitSelection.
		final int state = outbox.getCurrentChannel();
		switchInternal( state , false );
	} //#switchToCurrent

	// Public Commands

	public final void reloadCurrent( boolean acceptParallel ) {
		loader.prepareReload();
		switchInternal( outbox.getReloadChannel() , acceptParallel );
	} //#reloadCurrent

	public final void selectAndShow( final int channelIndex ) {
		switchInternal( channelIndex , false );
	} //#selectAndShow

	public final void clearMessages() {
		outbox.clearMessages();
	} //#clearMessages

	//--------------------------------------------------------------------------------
	//

	public final static boolean isWaiting() {
		switch ( phase ) {
			default:
				return false;

			case PHASE_RELOAD:
				return true;
		}
	} //#isWaiting

	public final static boolean isRunning() {
		switch ( phase ) {
			default:
				return false;

			case PHASE_READY:
				return true;
		}
	} //#isRunning

	//--------------------------------------------------------------------------------
	//

	public final void shutdown() {
		// The exit phase is set before the platform exits, so isTerminated already reports true to
		// any thread still running.
		setPhase( GameClient.PHASE_EXIT );
		session.exit();
	} //#shutdown


	public final synchronized void restart() {
		try {
			Stats.update();
			beginSession();
		} catch ( ProtocolException e ) {
			handleFailure( e );
		} catch ( OutOfMemoryError e ) {
			handleOutOfMemory( e );
		} catch ( Exception e ) {
			handleException( e );
		}

	} //#restart

	public final void reclaimMemory() {
		// Stage 7 means a teardown already completed, so a second call does nothing.
		if ( stage == STAGE_STOPPED ) {
			return;
		}

		setPhase( PHASE_EXIT );
		setStage( STAGE_RECOVERY );

		try {
			attemptRestart( true , false );
			// gc runs after teardown whatever attemptRestart returns, because that method catches
			// every Throwable itself.
			System.gc();
		} catch ( Exception e ) {}

	} //#reclaimMemory

	public final void suspendSession() {
		if ( stage == STAGE_STOPPED ) {
			return;
		}

		setPhase( PHASE_EXIT );
		setStage( STAGE_SUSPENDED );

		try {
			attemptRestart( false , false );
		} catch ( Exception e ) {}

	} //#suspendSession

	//--------------------------------------------------------------------------------
	//

	public final boolean hasPending() {
		return connectionManager.isConnected();
	} //#hasPending

	/**
	 * @param appConfig
	 * @throws ProtocolException
	 */
	public final synchronized void applyConfig( AppConfig appConfig ) throws ProtocolException {
		// The raw device info from the config is decoded through Utf8Codec before the platform
		// receives it.
		final String deviceInfo = Utf8Codec.decode( appConfig.deviceInfo );

		session.setDeviceInfo( deviceInfo );
		outbox.setStartChannel( appConfig.startChannel );

	} //#applyConfig


	public final synchronized void resetConnection() {
		connectionManager.enterBlocked();
		loader.resetConnection();
	} //#resetConnection


	public final void refreshAsync() {
		// refreshNow is itself synchronized; Java monitors are reentrant, so taking the same lock
		// again here doesn't block.
		synchronized ( this ) {
			refreshNow();
		}
	} //#refreshAsync


	private synchronized void refreshNow() {
		setPhase( PHASE_RELOAD );
		setStage( STAGE_RELOAD );

		try {
			attemptRestart( true , false );
		} catch ( Exception e ) {}

	} //#refreshNow


	public final synchronized void restoreSession() {
		try {
			setPhase( PHASE_SWITCH_ON_TICK );
			// preserveCache true keeps the ticker running and the session cache intact, then
			// beginSession restarts the services; any Exception or Error is reported to the loader
			// as a failed restore instead of propagating.
			attemptRestart( true , true );
			beginSession();

			loader.restoreSucceeded();
		} catch ( Exception e ) {
			loader.restoreFailed();
		} catch ( Error e ) {
			loader.restoreFailed();
		}

	} //#restoreSession


	/**
	 * Stops the worker and resets the session; returns whether every step completed.
	 */
	private boolean attemptRestart( boolean logout , boolean preserveCache ) {
		boolean good = false;

		try {

			// The cache flag guards two steps, stopping the ticker and discarding the session
			// cache; the session is paused before, and resumed after, the worker stops and the
			// session is disconnected and reset.
			if ( !preserveCache ) {
				ticker.stop();
			}
			outbox.pause();

			if ( !preserveCache ) {
				outbox.discardCache();
			}

			connectionManager.stopWorker();

			outbox.disconnect();

			// reset receives !logout, so every caller here except suspendSession passes false.
			outbox.reset(!logout);

			// Stage 7 is set only after the worker and session are down, which lets start and the
			// early returns above recognise a finished teardown.
			setStage( STAGE_STOPPED );

			outbox.resume();
			good = true;

		} catch ( Throwable kidWouldntWork ) {

		}
		return good;
	}
	public final void handleMessage( final Notice event ) {
		boolean mustSetPhase = false;
		// The worker both accepts and sends the notice; the phase moves to synced only when the
		// notice was accepted.
		if ( mustSetPhase = connectionManager.dispatchMessage( event ) ) {
			finishUpdate();
		}
	} //#handleMessage

	public final void handlePupMessage( final PupHeader pkt ) {
		final PupHeader eh = pkt;

		boolean mustSetPhase = false;
		if ( mustSetPhase = connectionManager.acceptPup( eh ) ) {
			finishUpdate();
		}
	} //#handlePupMessage

	public final void handlePupReply( final PupHeader eh ) {
		boolean mustSetPhase = false;
		if ( mustSetPhase = connectionManager.acceptPupReply( eh ) ) {
			finishUpdate();
		}
	} //#handlePupReply

	//--------------------------------------------------------------------------------
	//

	public final void handleRemoval( final int pupId ) {
		boolean mustSetPhase = false;
		// The id goes to verifyItem here, and handleChange passes its id to verifyItemRemoval;
		// both end in the Router's item checks.
		if ( mustSetPhase = connectionManager.verifyItem(pupId)) {
			finishUpdate();
		}
	} //#handleRemoval

	public final void handleChange( final int channelId ) {
		boolean mustSetPhase = false;

		if ( mustSetPhase = connectionManager.verifyItemRemoval( channelId ) ) {
			finishUpdate();
		}

	} //#handleChange

	//--------------------------------------------------------------------------------
	//

	private void finishUpdate() {
		// restartIfNeeded then moves worker status 6 back to 5 and redraws only if the host asks
		// for it.
		setPhase( PHASE_SYNCED );

		connectionManager.restartIfNeeded();
	} //#finishUpdate


	// Public Queries

	public final void storeItem( int deviceType , Item obj ) {
		connectionManager.enqueueItem( deviceType , obj );
	} //#storeItem

	public final Item getItem( int version ) {
		return outbox.getItem( version );
	} //#getItem

	public final PupHeader getPupMessage( int itemId ) {
		return outbox.getPupHeader( itemId );
	} //#getPupMessage

	/**
	 * @param channelId
	 */
	public final void selectFromList( int channelId ) {
		switchInternal( channelId , false );
	} //#selectFromList

	public final void selectAndNotify( int viewIndex ) {
		switchInternal( viewIndex , true );
	} //#selectAndNotify

	//--------------------------------------------------------------------------------
	//

	public final void startPreload() {
		setPhase( PHASE_SYNCING );
		ticker.preload();
	} //#startPreload

	//--------------------------------------------------------------------------------
	//

	public final void resetState() {
		connectionManager.enterPaused();
		loader.resetOnFail();
	} //#resetState

	public final synchronized void forceSelect( int targetChannel ) {
		loader.prepareSelect();
		switchInternal( targetChannel , true );

	} //#forceSelect


    //--------------------------------------------------------------------------------
    //

    private void switchInternal( int channelId , boolean acceptParallel ) {
      try {
        ChannelRecord ie = outbox.findChannel( channelId );
        if ( ie != null )
        {
          // Example: with channel 3 current, switching to 3 gives true, so applyResult reloads the
          // channel and commitSelection is skipped.
          final boolean copying = channelId == outbox.getCurrentChannel();
          
          outbox.selectChannel( channelId , acceptParallel );
          
          // Type 1 records go through tryApplyEntry, which sets the phase only if it reports
          // success; every other type sets synced first and then loads or reloads through
          // applyResult.
          if ( ie.type == 1 )
          {
            
            boolean mustSetPhase = false;
            if ( mustSetPhase = connectionManager.tryApplyEntry( ie ))
              setPhase( GameClient.PHASE_SYNCED );
            
            
          }
          else
          {
            setPhase( GameClient.PHASE_SYNCED );
            connectionManager.applyResult(ie, copying );
            
          }
          
          if(!copying) {
            outbox.commitSelection( acceptParallel );
          }

        }
        else
        {
          // Unknown channel: in phases 1 and 2 the request goes straight to the session, while any
          // other phase first enters syncing and has the ticker fetch pending data.
          switch ( phase )
          {
            case PHASE_READY:
            case PHASE_RESTARTING:
              break;

            default:
              setPhase( PHASE_SYNCING );
              connectionManager.enterSyncing();

              ticker.fetchPending();
              break;

          } //end switch

          outbox.requestChannel( channelId , acceptParallel );
        } //end if

      }
      catch ( OutOfMemoryError e ) {
        handleOutOfMemory( e );
      } catch ( ProtocolException e ) {
    	  handleFailure(e);
      } catch ( Exception e ) {
        handleException( e );
      } 

    } //#switchInternal



	private void setStage( int newGen ) {
		stage = newGen;

		// Stage 1 stays local to this class; every other stage is passed on to the session.
		if ( newGen != STAGE_STARTED ) {
			outbox.setStage( newGen );
		}
	} //#setStage


	private synchronized void setPhase( int op ) {
		phase = op;
		
	} //#setPhase

	public final void submitForm( int formId , boolean confirmed , byte[] data , String[] fields ) {
		try {
			// In the reload phase the form is not submitted: restart runs instead, and the form
			// data is not sent.
			if ( isWaiting() ) {
				restart();
				return;
			}
			outbox.submit( formId , confirmed , data , fields );
		} catch ( ProtocolException e ) {
			handleFailure( e );
		}
	} //#submitForm

	public final void retryRequests() {
		outbox.retry();
	} //#retryRequests

	public final void setLoaderMode( int mode ) {
		loader.setMode( mode );
	} //#setLoaderMode

	public final void enterWaiting() {
		setPhase( PHASE_WAITING );
	} //#enterWaiting

	public final void hideStatus() {
		loader.hideStatus();
	} //#hideStatus

	public final synchronized void pauseApp() {
	} //#pauseApp

	public final synchronized void resumeApp() {
	} //#resumeApp

	public final void stopServices() {
		ticker.flushPending();
		loader.stopServices();
		setPhase( PHASE_SYNCING );
	} //#stopServices

	public final void showStatus() {
		loader.showStatus();
	} //#showStatus

	public GameClient( Platform ch , Host gui ) 
	{
		stage = STAGE_INITIAL;
		phase = PHASE_BOOTSTRAP;

		session = ch;
		session.setListener( this );

		final Thread gameThread = Thread.currentThread();
		// setPriority clamps to the thread group's maximum, so gamePrio may be below MAX_PRIORITY;
		// from 10, the helpers get 9, 8 and 7.
		gameThread.setPriority( Thread.MAX_PRIORITY );

		// each helper thread runs one priority step below the previous one
		int gamePrio = gameThread.getPriority();

		int prioGUI = gamePrio - 1;
		int prioStar = prioGUI - 1;
		int prioWorker = prioStar - 1;

		// prioStar and prioWorker go to the platform's config, and prioGUI goes to the worker
		// thread and the ticker.
		ClientConfig engineConfig = session.createConfig( prioStar , prioWorker );
		outbox = new GameSession( this ,  engineConfig , session );
		connectionManager = new ConnectionWorker( this , this.outbox , gui , session , prioGUI );
		ticker = new PacketQueue( this , prioGUI );
		// The loader is built last because it takes the session, ticker and worker created above.
		loader = new CommsStateMachine( this , outbox , ticker , connectionManager );
	} //#GameClient



	public final void handleOutOfMemory( OutOfMemoryError e ) {
		loader.handleOutOfMemory( e );
	} //#handleOutOfMemory


	public final void handleFailure( ProtocolException e ) {
		loader.handleFailure( e );
	} //#handleFailure

	public final void handleException( Exception e ) {
		loader.handleException( e );
	} //#handleException

}//end class GameClient
