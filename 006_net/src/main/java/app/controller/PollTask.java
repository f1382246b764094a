/*
 * Polls the object manager for four kinds of timed events against one shared timestamp and sends
 * each non-empty batch to the session. The polls run in a fixed order: timeouts, expiries, alarms,
 * then refreshes. countBuffer is a one-slot out-parameter that each poll overwrites with its batch
 * size, so it is read right after each call. Errors go to the callback instead of propagating out
 * of execute.
 */
package app.controller;

import net.belralia.client.ObjectManager;
import net.belralia.client.ClientSession;
import net.belralia.client.Stats;

public final class PollTask implements CacheListener {
      
  private ObjectManager tracker;
  private ClientSession session; 
  private CommsCallback listener;

  private int[] countBuffer;
  
  
  public PollTask(int priority, ObjectManager tracker, ClientSession session, CommsCallback listener) {
    this.tracker = tracker;
    this.session = session;
    this.listener = listener;
    
    this.countBuffer = new int[1];
  }
  
  
  public final void execute() {
    try {

      // One timestamp serves all four polls, so each judges against the same instant.
      long time = System.currentTimeMillis();
      
      short[] triggeredIds;
      int triggeredCount;
      
      // Feed back triggered events as each is processed; the count of each batch comes back in countBuffer
      triggeredIds=tracker.pollTimeouts(countBuffer,time);
      // Only non-zero batches reach the session, and each one adds its count to the global
      // triggered-event total.
      if ((triggeredCount=countBuffer[0]) !=0) {
        Stats.triggeredEvents+=triggeredCount;
        session.sendTimeouts(triggeredCount,triggeredIds);
      }
      triggeredIds=tracker.pollExpiries(countBuffer,time);
      if ((triggeredCount=countBuffer[0]) !=0) {
        Stats.triggeredEvents+=triggeredCount;
        session.sendExpiries(triggeredCount,triggeredIds);
      }
      triggeredIds=tracker.pollAlarms(countBuffer,time);
      if ((triggeredCount=countBuffer[0]) !=0) {
        Stats.triggeredEvents+=triggeredCount;
        session.sendAlarms(triggeredCount,triggeredIds);
      }
      triggeredIds=tracker.pollRefreshes(countBuffer,time);
      if ((triggeredCount=countBuffer[0]) !=0) {
        Stats.triggeredEvents+=triggeredCount;
        session.sendRefreshes(triggeredCount,triggeredIds);
      }
    }
    catch (OutOfMemoryError oome) {
      listener.reportMemoryError(oome);
    }
    catch (Exception exception) {
      listener.reportException(exception);
    }
  }
}
