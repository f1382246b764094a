/*
 * Drives a client's lifecycle and screen by routing server responses, timed events and queued
 * messages between the session, the object manager, the item handler and the screen. The
 * constructor wires these together and builds one task queue, which later runs both the poll task
 * and the message queue as scheduled work. Two volatile fields carry shared state: state follows
 * the lifecycle through start, halt, suspend, resume and activate, and status tracks the display
 * phase that processResponse, the show methods and updateScreen move through. Error display pins
 * status at STATUS_FAILED after the first call, so later errors are ignored.
 */
package app.controller;

import net.belralia.client.ActionRequest;
import net.belralia.client.AlertData;
import net.belralia.client.CacheEntry;
import net.belralia.client.CacheEntry2;
import net.belralia.client.ClientConfig;
import net.belralia.client.ClientSession;
import net.belralia.client.ConnectParams;
import net.belralia.client.ErrorHandler;
import net.belralia.client.ItemHandler;
import net.belralia.client.ObjectManager;
import net.belralia.client.Screen;
import net.belralia.client.Stats;
import net.belralia.client.TargetedRequest;
import net.belralia.client.comms.protocol.pup.PUPFragment;
import net.belralia.shared.CacheException;

public final class ClientController implements CommsCallback, ResultListener {
  /**
   * Values for status, read from outside through getStatus; they describe the display phase rather
   * than the lifecycle.
   */
  public static final int STATUS_UNSTARTED      = 0; // Not yet started
  public static final int STATUS_STARTING       = 1; // In the process of starting
  public static final int STATUS_RUNNING        = 2;
  public static final int STATUS_PRELOADING     = 3;
  public static final int STATUS_LOADING        = 4;
  public static final int STATUS_WITHOUT_REPLY  = 5;
  public static final int STATUS_WITH_REPLY     = 6;
  public static final int STATUS_POLLING        = 7;
  public static final int STATUS_EXIT_MESSAGE   = 9;
  public static final int STATUS_FAILED         = 10;
  
  
  /**
   * Lifecycle values for state; they are read only through isStarted and the guards in resume,
   * runQueue and activate.
   */
  private static final int STATE_STARTABLE       = 0;
  private static final int STATE_STARTING        = 1;
  private static final int STATE_RUNNING         = 2;
  
  
  private ClientSession session;
  private ConnectParams messages;
  private Screen screen;
  
  private ObjectManager objects;
  private TaskQueue taskQueue;
  private PollTask timerTask;
  
  private ClientConfig capabilities;
  private MessageQueue messageQueue;
  
  private ItemHandler itemHandler;
  
  private int errorCode;
  
  /**
   * Volatile so that the unsynchronized getters see writes made under the monitor by the
   * synchronized lifecycle methods.
   */
  private volatile int state;
  private volatile int status;
  
  /**
   * Set when processResponse handles a non-zero response type and cleared on type 0; exposed
   * through isAwaitingReply.
   */
  private boolean awaitingReply;
  /**
   * notified makes finish call host.onFinished at most once until start or halt clears it again;
   * finished mirrors the last finish call and is cleared on each type 0 response.
   */
  private boolean notified;
  private boolean finished;
  /**
   * True from construction until clearFirstRun; inside this class it is read only through
   * isFirstRun.
   */
  private boolean firstRun;

  private ErrorHandler host;
  
  
  
  /**
   * idleTaskQueueMillis goes straight to the TaskQueue. The object manager is built before the
   * item handler, which takes it, and the screen is attached only once both exist. The message
   * queue and poll task both call back into this controller.
   */
  public ClientController(ErrorHandler host, ClientSession session, Screen screen, ConnectParams messages,
      int idleTaskQueueMillis) {
    this.host = host;
    this.session = session;
    this.capabilities=session.getConfig();
    this.screen = screen;
    this.messages = messages;
    
    objects = new ObjectManager(session,this);
    itemHandler = new ItemHandler(host,objects,messages,session,this);
    screen.attach(this, itemHandler, objects);
    
    taskQueue = new TaskQueue(idleTaskQueueMillis);
    messageQueue = new MessageQueue(1,this);
    timerTask = new PollTask(0,objects,session,this);

    this.firstRun = true;
    this.status = STATUS_UNSTARTED;
    this.state = STATE_STARTABLE;
  }  
  
  
  /**
   * Enters the starting lifecycle and phase, and clears notified and finished so host.onFinished
   * can fire again. It then starts the screen and the task queue.
   */
  public final synchronized void start() {
    state = STATE_STARTING;
    status = STATUS_STARTING;
    notified = false;
    finished = false;
    screen.start(host, session);
    taskQueue.start();
  }
  
  /**
   * Restarts without a fresh screen start: objects are cleared, the screen is reset, status jumps
   * straight to STATUS_RUNNING and the task queue is started again. Like start, it lets finish
   * notify the host again.
   */
  public final synchronized void halt() {
    state = STATE_STARTING;
    status = STATUS_RUNNING;
    objects.clear();
    notified = false;
    finished = false;
    screen.reset();
    taskQueue.start();
  }
    
  /**
   * Stops the task queue so no poll or message work runs while paused; state and status keep their
   * values.
   */
  public final synchronized void pause() {
    screen.pause();
    taskQueue.stop();
  }
  
  
  public final void resetObjects() {
    objects.reset();
  }
  
  public final int getStatus() {
    return status;
  }

  /**
   * True while state is STATE_STARTING, which start, halt and activate set; suspend moves state to
   * STATE_RUNNING, which makes this false.
   */
  public final boolean isStarted() {
    return (state == STATE_STARTING);
  }
  
  public final boolean isFailed() {
    return (status == STATUS_FAILED);
  }
  
  public final ItemHandler getItemHandler() {
    return itemHandler;
  }
  
  /**
   * Applies a response to the session, then takes one of two paths by type. Type 0 is a full
   * update: the reply flag is cleared, pending messages are dropped, objects and the item handler
   * are updated and the screen is rendered. Any other type names an alert object through ids[1]
   * and shows it according to the type. The result is 1 only when that alert object is unknown,
   * and 0 otherwise. When 0 is returned and this is not the loading response, the session is asked
   * for the next one.
   */
  public final int processResponse(CacheEntry2 response, boolean force) throws CacheException {
    boolean processed;
    // Captured before applyResponse runs; a response matching the session's loading id takes the
    // loadParts route and does not trigger requestNext.
    boolean loadingParts = (response.requestId==session.getLoadingId());
        
    session.applyResponse(response, force);
    
    screen.invalidate();
    if (response.type==0) {
      // Un-flag outbound reply waiting
      status = STATUS_WITHOUT_REPLY;
      awaitingReply = false;
      // Count the response and drop queued messages
      Stats.responses++;
      // Discards entries queued through queueMessage that the message queue has not yet drained.
      messageQueue.clear();
      // Update object manager
      objects.update(response);
      // Process item handler  
      if (loadingParts) {
        itemHandler.loadParts(response);
      }
      else {
        itemHandler.load(response);
      }
      
      // Cleared so isFinished reports false until finish is called again after this render.
      finished=false;
      // Attempt the render.
      screen.render(response);
      screen.invalidate();
      screen.redraw();
      // This clears the ConnectParams, which is separate from the messageQueue cleared above.
      messages.clear();
      processed = false;
    }
    else {
      processed = false;
      // Flag outbound reply waiting
      status = STATUS_WITHOUT_REPLY;
      // Non-zero types leave status at STATUS_WITHOUT_REPLY but mark that a reply is outstanding.
      awaitingReply = true;
      // Update stats
      Stats.responses++;
      // Find the referenced object - it has to be an alert
      int[] ids = response.getIds();
      // ids[1] holds the alert object's id, so a response with fewer than two ids is rejected with
      // -42 before any lookup.
      if (ids.length < 2) {
        throw new CacheException(-42);
      }
      int longId = ids[1];
      ActionRequest messageObj = objects.getObject(longId);
      // An unknown id is not an error: the response counts as processed, 1 is returned and no next
      // request is issued.
      if (messageObj == null) {
        processed = true;
      }
      else {
        if ((messageObj instanceof AlertData) == false) {
          throw new CacheException(-49);
        }
        long time = session.getTime();
        AlertData alertData = (AlertData)messageObj;
        // Trigger appropriate message display - inspect the message data first
        switch (response.type) {
          case 13: {
            if (alertData.kind !=3) {
              throw new CacheException(-43);
            }
            if (capabilities.dataAlertsAllowed == false) {
              throw new CacheException(-46);
            }
          } break;
          case 14: {
            if (alertData.kind !=2) {
              throw new CacheException(-43);
            }
            messages.showAlert(response.requestId,time,alertData);
          } break;
          case 15: {
            if (alertData.kind !=1) {
              throw new CacheException(-43);
            }
            if (capabilities.queryAlertsAllowed == false) {
              throw new CacheException(-44);
            }
            messages.showQuery(response.requestId,time,alertData);
          } break;
          case 16: {
            if (alertData.kind !=0) {
              throw new CacheException(-43);
            }
            messages.showLink(response.requestId,alertData);
          } break;
        }
      }
    }
    // For example, a type 14 alert with a known object returns 0 and, outside loading, requests
    // the next response.
    if ((processed==false) && (loadingParts==false)) {
      session.requestNext(force);
    }
    return processed ? 1 : 0;
  }
  
  public final boolean isAwaitingReply() {
    return awaitingReply;
  }
  
  
  /**
   * A pending start-up code other than -1 goes to host.onStartError and loading does not begin.
   * Otherwise the host, status and screen move to loading before the session starts loading.
   */
  public final void advance() throws CacheException {
    // Move on to the loading state unless a start-up code is pending
    int n = session.getPendingCode();
    if (n !=-1) {
      host.onStartError(n);
      return;
    }
    host.onLoading();
    status = STATUS_LOADING;
    screen.showLoading();
    session.beginLoading();
  }

  
  public final void suspend() {
    state = STATE_RUNNING;
  }
  
  /**
   * Acts only in the running state: it resumes the screen, then resets the item handler, clears
   * objects, stops the task queue and drops pending messages. In any other state it does nothing.
   */
  public final synchronized void resume() {
    if (state == STATE_RUNNING) {
      screen.resume();
      itemHandler.reset();
      objects.clear();
      taskQueue.stop();
      messageQueue.clear();
    }
  }
  
  public final synchronized void runQueue() {
    if (state == STATE_RUNNING) {
      taskQueue.start();
    }
  }

  /**
   * Returns a suspended controller to STATE_STARTING so isStarted reports true again; status is
   * untouched.
   */
  public final synchronized void activate() {
    if (state == STATE_RUNNING) {
      state = STATE_STARTING;
    }
  }
  
  public final int getScreenWidth() {
    return screen.getWidth();
  }
  
  public final int getScreenHeight() {
    return screen.getHeight();
  }

  public final void setDisplayMode(boolean fullscreen) {
    screen.setFullScreen(fullscreen);
  }
  
  
  /**
   * Advances only from STATUS_STARTING, so a repeated or late call cannot move a later phase back.
   */
  public final void markReady() {
    if (status == STATUS_STARTING) {
      status = STATUS_PRELOADING;
    }
  }
  
  /**
   * The screen is shown only in the preloading phase that markReady enters.
   */
  public final void showScreen() {
    if (status == STATUS_PRELOADING) {
      screen.show();
    }
  }
  
  public final void refreshScreen() {
    screen.refresh();
  }
  
  public final boolean isFirstRun() {
    return firstRun;
  }

  public final void clearFirstRun() {
    firstRun = false;
  }
  
  public final boolean isFinished() {
    return finished;
  }
  
  /**
   * Synchronized so concurrent callers cannot both see notified as false; the host hears
   * onFinished at most once until start or halt resets notified.
   */
  public final synchronized void finish() {
    finished=true;
    if (notified==false) {
      notified = true;
      host.onFinished();
    }
  }
  
  public final void reportError() {
    // errorCode is the code stored by the most recent showErrorCode call that took effect, or 0 if
    // none has.
    messages.reportError(errorCode,session.getTime());
  }
  
  
  /**
   * The request goes to the item handler only when register returns true; a TargetedRequest also
   * adds the session's request for its targetId. The register result is returned, and nothing is
   * added when it is false.
   */
  public final boolean addObject(ActionRequest request) {
    Stats.recordActivity();
    boolean addedIn;
    if ((addedIn=objects.register(request.id))) {
      itemHandler.add(request);
      if (request instanceof TargetedRequest) {
        TargetedRequest targetActionRequest = (TargetedRequest)request;
        ActionRequest targetRequest = session.getRequest(targetActionRequest.targetId);
        itemHandler.add(targetRequest);
      }
    }
    return addedIn;
  }
  
  // Methods walking object manager

  public final boolean acceptPup(PUPFragment fragment) {
    boolean validated;
    // Both PUP methods pass only the fragment's data to the object manager and return its verdict
    // unchanged.
    validated = objects.acceptPup(fragment.data);
    return validated;
  }
  
  public final boolean checkPup(PUPFragment fragment) {
    boolean validated;
    validated = objects.checkPup(fragment.data);
    return validated;
  }
  
  public final boolean isObjectEnabled(int oid) {
    boolean enabled;
    enabled = objects.isEnabled(oid);
    return enabled;
  }
  
  public final boolean isObjectVisible(int oid) {
    boolean visible;
    visible = objects.isVisible(oid);
    return visible;
  }    

  /**
   * Acts only in the two reply phases: it folds STATUS_WITH_REPLY back to STATUS_WITHOUT_REPLY and
   * redraws only when the screen reports itself dirty.
   */
  public final void updateScreen() {
    if ((status == STATUS_WITHOUT_REPLY) || (status == STATUS_WITH_REPLY)) {
      status = STATUS_WITHOUT_REPLY;
      if (screen.isDirty()) {
        screen.invalidate();
        screen.redraw();
      }
    }
  }
  
  public final void showPrompt() {
    status = STATUS_POLLING;
    screen.showPrompt();
  }
  
  public final void showLoading() {
    status = STATUS_LOADING;
    screen.showLoading();
  }
  
  public final void beginPlay() {
    Stats.recordActivity();
    status = STATUS_WITH_REPLY;
    screen.redraw();
  }
  
  public final void removeObject(ActionRequest request) {
    // Zeroes the request's state, then removes it from the screen and cancels it in the session by
    // id.
    request.state = 0;
    status = STATUS_WITHOUT_REPLY;
    screen.removeRequest(request);
    session.cancelRequest(request.id);
  }

  public final void resumeScreen() {
    status = STATUS_WITHOUT_REPLY;
    screen.restore();
  }

  public final void showNotice() {
    status = STATUS_POLLING;
    screen.showNotice();
  }
  
  /**
   * Fixed-code helpers; showErrorCode maps codes 600 to 603 to message texts 100 to 103.
   */
  public final void showError600() {
    showErrorCode(600);
  }
  
  public final void showError601() {
    showErrorCode(601);
  }
  
  public final void showError602() {
    showErrorCode(602);
  }
  
  /**
   * Reports code 602 but shows the given text in place of text 102.
   */
  public final void showErrorText(String string) {
    showErrorCode(602,string);
  }
  
  public final void showError603() {
    showErrorCode(603);
  }
  
  public final void waitForInput() {
    status = STATUS_EXIT_MESSAGE;
    screen.redraw();
  }
  
  public final void resumeDisplay() {
    status = STATUS_WITHOUT_REPLY;
    screen.redraw();
  }
  
  
  public final void checkAndSchedule() {
    boolean timed;
    // Schedules the poll task only when the object manager reports pending timers.
    if ((timed=objects.hasTimers())) {
      scheduleTimerTask();
    }
  }
  
  public final void scheduleTimerTask() {
    taskQueue.schedule(timerTask);
  }
  
  public final void queueMessage(int type, CacheEntry cacheElement) {
    // Enqueues before scheduling, so the entry is in place when the message queue runs; one run
    // may drain several enqueued entries.
    messageQueue.enqueue(type,cacheElement);
    taskQueue.schedule(messageQueue);
  }
  
  public final void enqueueRequest(CacheListener request) {
    // All three enqueue methods schedule on the same task queue in the same way.
    taskQueue.schedule(request);
  }
  
  public final void enqueueBackground(CacheListener request) {
    taskQueue.schedule(request);
  }
  
  public final void enqueueIdle(CacheListener request) {
    taskQueue.schedule(request);
  }
  
  
  // Callback interface
  
  public final void onItemsLoaded(CacheEntry[] cacheElements) {
    // Called from MessageQueue.execute with the valid entries it drained.
    screen.updateItems(cacheElements);
  }
  
  public final void onMemoryError(OutOfMemoryError oome) {
    host.onMemoryError(oome);
  }

  public final void onException(Exception exception) {
    host.onException(exception);
  }
  
  public final void reportMemoryError(OutOfMemoryError oome) {
    // These forward to the host exactly as onMemoryError and onException do; PollTask reaches them
    // through CommsCallback.
    host.onMemoryError(oome);
  }
  
  public final void reportException(Exception exception) {
    host.onException(exception);
  }
  

  /**
   * Shows an error only once, because after the first call status stays STATUS_FAILED and later
   * calls return at once. With a null string the screen gets an empty message, because text 104 or
   * 105 is appended only after a caller text.
   */
  private void showErrorCode(int reportedError, String string) {
    if (status == STATUS_FAILED) {
      return;
    }
    status = STATUS_FAILED;
    errorCode = reportedError;
    StringBuffer buffer = new StringBuffer();
    if (string !=null) {
      buffer.append(string).append(" ");
    }
    if (string !=null) {
      // finalTextEnabled picks which closing text, 104 or 105, follows the main text.
      if (capabilities.finalTextEnabled) {
        buffer.append(messages.getText(104));
      }
      else {
        buffer.append(messages.getText(105));
      }
    }
    screen.showError(buffer.toString());
  }  

  
  /**
   * Maps 600 to 603 onto texts 100 to 103, and any other code leaves localCode at 0. For example,
   * 601 shows text 101, a space, then text 104 or 105. If the looked-up text is null, the screen
   * gets an empty string.
   */
  private void showErrorCode(int reportedError) {
    if (status == STATUS_FAILED) {
      return;
    }
    status = STATUS_FAILED;
    errorCode = reportedError;
    
    int localCode = 0;
    switch (reportedError) {
      case 600: {
        localCode = 100;
      } break;
      case 601: {
        localCode = 101;
      } break;
      case 602: {
        localCode = 102;
      } break;
      case 603: {
        localCode = 103;
      } break;
    }
    // get the texts
    StringBuffer buffer = new StringBuffer();
    String string = messages.getText(localCode);
    if (string !=null) {
      buffer.append(string).append(" ");
    }
    if (string !=null) {
      if (capabilities.finalTextEnabled) {
        buffer.append(messages.getText(104));
      }
      else {
        buffer.append(messages.getText(105));
      }
    }
    screen.showError(buffer.toString());
  }  
  
}
