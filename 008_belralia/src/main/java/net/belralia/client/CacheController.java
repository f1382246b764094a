/*
 * Turns navigation input into actions on a PacketBuilder connection and into UI refreshes. Each
 * public entry point does nothing unless AppState.isActive(), and it passes caught errors to
 * client.handleError. Command indexes go through connection.resolveIndex into dispatch. dispatch
 * handles type codes 14 to 18 with readiness or scroll checks and otherwise falls back to
 * processSlot. processSlot has the connection fill two shared one-element arrays with a slot and
 * an address. It then performs, opens or rejects that target, depending on the flag check and on
 * AppState.isRestricted().
 */
package net.belralia.client;

import net.belralia.client.comms.PacketBuilder;
import net.belralia.shared.ProtocolException;

public final class CacheController {
   /** Members */

   private Surface window;
   private PacketBuilder connection;
   private ScreenRenderer prefs;
   private AppState client;
   private UiController cacheState;

   // Shared temp buffers to prevent excess allocation
   private int[] pendingSlot, pendingAddress;

   /** Constructors */

   public CacheController(AppState client, PacketBuilder connection, Surface window, ScreenRenderer prefs, UiController cacheState) {
      this.client = client;
      this.connection = connection;
      this.window = window;
      this.prefs = prefs;
      this.cacheState = cacheState;
      // These one-element arrays act as out-parameters for connection.fillTargets. Every
      // processSlot call reuses them, so their contents are read straight after each fill.
      this.pendingSlot = new int[] {-1};
      this.pendingAddress = new int[] {-1};
   }

   /** Main Methods: Basic Navigation */

   // 1 when wider than high, else 0
   public static int orientationOf(int width, int height) {

      // Example: 800 by 600 gives 1, while 600 by 800 and a square 600 by 600 both give 0, because
      // equal sides do not count as wider.
      int result = 0;
      if ( height < width )
         result = 1;
      return result;
   }

   public final boolean matchesOrientation (int orientation) {
      boolean valid;

      // cacheState is told the outcome in both cases so the UI can react, and the caller gets the
      // same answer back.
      if ( orientationOf(window.getWidth(), window.getHeight()) != orientation ) {
         cacheState.onOrientationMismatch();
         valid = false;

      } else {
         cacheState.onOrientationMatch();
         valid = true;
      }

      return valid;
   }

   public final void dispatchCommand (int index) {

      // Only OutOfMemoryError and ProtocolException are handled here, so a runtime exception from
      // dispatch reaches the caller; dispatchCommandSafe handles every Exception instead.
      try {
         if ( AppState.isActive() )
            dispatch(connection.resolveIndex(index));
      } catch ( OutOfMemoryError e ) {
         client.handleError(e);
      } catch ( ProtocolException pe ) {
         client.handleError(pe);
      }
   }

   public final void dispatchCommandSafe (int index) {

      try {
         if ( AppState.isActive() )
            dispatch(connection.resolveIndex(index));

      } catch ( OutOfMemoryError e ) {
         client.handleError(e);
      } catch ( Exception ex ) {
         client.handleError(ex);
      }
   }

   public final boolean requestNext() {
      boolean valid = false;

      try {
         // valid is set to true before processSlot runs, so the result only reports that the
         // client was active, even when the action then fails and is handled below.
         if ( AppState.isActive() ) {
            valid = true;
            processSlot(17);
         }
      } catch ( OutOfMemoryError e ) {
         client.handleError(e);
      } catch ( Exception ex ) {
         client.handleError(ex);
      }

      return valid;
   }

   public final boolean requestPrevious() {
      boolean valid = false;

      try {
         if ( AppState.isActive() ) {
            valid = true;
            processSlot(16);
         }
      } catch ( OutOfMemoryError e ) {
         client.handleError(e);
      } catch ( Exception ex ) {
         client.handleError(ex);
      }

      return valid;
   }

   public final boolean tryBuild (int x, int y) {
      boolean valid = false;

      try {
         if ( AppState.isActive() ) {
            ClientStats.recordActivity();
      		// The assignment inside the condition makes canPerform's answer the return value, and
      		// the UI refreshes only when that answer is true.
      		if (  valid = connection.canPerform(x, y) )
               cacheState.refresh();
         }
      } catch ( OutOfMemoryError e ) {
         client.handleError(e);
      } catch ( Exception ex ) {
         client.handleError(ex);
      }

      return valid;
   }

   public final boolean tryBuildAt (int x, int y) {
      boolean valid = false;

      try {
         if ( AppState.isActive() ) {
            ClientStats.recordActivity();
      		if ( valid = connection.canPerformWith(x, y) )
               cacheState.refresh();
         }
      } catch ( OutOfMemoryError e ) {
         client.handleError(e);
      } catch ( Exception ex ) {
         client.handleError(ex);
      }

      return valid;
   }

   public final boolean tryMoveTo (int x, int y) {
      boolean valid = false;

      try {
         if ( AppState.isActive() ) {
         	int slot = connection.queryValue(x, y);

            // queryValue gives -1 when the point maps to no slot, and then the method returns
            // false without acting.
            if ( slot != -1 ) {
               valid = true;
               processSlot(slot);
            }
         }
      } catch ( OutOfMemoryError e ) {
         client.handleError(e);
      } catch ( Exception ex ) {
         client.handleError(ex);
      }

      return valid;
   }

   /** Helper Methods */

   private void dispatch (int type) throws ProtocolException {
      ClientStats.recordActivity();

      // Ignore all input while input is blocked
      if ( cacheState.isInputBlocked() ) {
         return;
      }

      switch ( type ) {
         case 14 :
            // If the connection is not ready, type 14 skips the refresh and falls back to
            // processSlot(16).
            if ( connection.isReady() ) {
               cacheState.refresh();
            } else {
               processSlot(16);
               return;
            }
            break;
         case 15 :
            if ( connection.isDone() ) {
               cacheState.refresh();
            } else {
               processSlot(17);
               return;
            }
            break;
         case 16 : {
            boolean done;
            // When the renderer's mode is enabled, only scrolling is tried and the connection is
            // not asked. In both branches a false result passes the slot on to processSlot.
            if ( prefs.getMode().isEnabled() ) {
               if ( done = prefs.scrollBack() )
                  window.refresh();
            } else if ( done = connection.isQueueFull() ) {
               cacheState.refresh();
            }
            if ( !done )
               processSlot(16);
            return;
         }
         case 17 : {
            boolean done;
            if ( prefs.getMode().isEnabled() ) {
               if ( done = prefs.scrollForward() )
                  window.refresh();
            } else if ( done = connection.isBusy() ) {
               cacheState.refresh();
            }
            if ( !done )
               processSlot(17);
            return;
         }
         case 18 :
            cacheState.refresh();
            // The connection's status code becomes the slot to act on after the refresh.
            processSlot(connection.getStatusCode());
            return;
         default :
            processSlot(type);
            break;
      }
   }

   // Resolves a slot to its target and performs the action on it
   private void processSlot (int slot) throws ProtocolException {
      ClientStats.recordActivity();
   	int address;

      if ( connection.fillTargets(slot, pendingSlot, pendingAddress) ) {
      	// When fillTargets succeeds, the slot parameter is replaced by the filled slot and the
      	// address is read, so the checks below use the resolved pair.
      	slot = pendingSlot[0];
      	address = pendingAddress[0];

      	// A flagged target always goes to handleAction, and so does an unflagged one unless the
      	// app is restricted. In restricted mode only slot 0, or a pair that isPairMatch accepts,
      	// is opened, and anything else is rejected.
      	if ( !connection.isFlagged(address, slot) ) {

         	if ( !AppState.isRestricted() ) {
         		connection.handleAction(address, slot);
         	} else {

         	   if ( slot == 0 ) {
         			client.openTarget(address, slot);
         		} else if ( PacketBuilder.isPairMatch(address, slot) ) {
         			client.openTarget(address, slot);
         		} else {
         			client.rejectTarget();
         		}
         	}
         } else {
         	connection.handleAction(address, slot);
         }
      } else if ( AppState.isRestricted() ) {
         client.rejectTarget();
      }
   }
}
