/*
 * Tracks a connection through three states (connected, pending, disconnected) and responds to
 * failures by driving the screen, scheduler, session and controller. It also holds static readers
 * that decode PUP command descriptors into pooled packets. The error handlers act only while
 * connected: they switch to pending, call notifyFailure, then call recordError, which requests a
 * sync or disconnects if the same code repeats within 10 seconds. restore rebuilds the session
 * using what recordError stored, finishRestore returns to connected and reports the stored error,
 * and a failure inside restore leads to disconnected through markFailed.
 */
package net.belralia.client;

import net.belralia.client.caching.CacheManager;
import net.belralia.client.comms.PUPCommsPacket;
import net.belralia.shared.BufferException;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.GameEntry;

/**
 * Represents all data and state held as part of a connection to the PUP network
 */
public class PupConnection
{
   /** Representation of a failed connection */
   private static final int STATE_DISCONNECTED = 2;

   /** Representation of a pending connection */
   private static final int STATE_PENDING = 1;

   /** Representation of a connected connection */
   private static final int STATE_CONNECTED = 0;

   /** Controller */
   private NavigationController host;

   /** Canvas */
   private ClientWorker screen;

   /** Real time clock */
   private Heartbeat scheduler;

   /** Client */
   private ClientSession errorReporter;

   /** Current state of connection */
   private volatile int state;

   /** Code of the last error */
   private int errorCode;

   /** Last error screen code */
   private int lastCode;

   /** Last argument for the last code */
   private int lastArg;

   /** System clock time when the last error was recorded */
   private long lastTime;

   /** Exception for failure */
   private Throwable lastError;

   /** Error args */
   private int[] errorArgs;

   /** Count of number of consecutive retries performed */
   private volatile int retryCount;


   /**
    * Permit handling operations
    */
   public void resetState()
   {
      // Setting lastTime to -1 guarantees that the next recordError is never treated as a repeat.
      retryCount = 0;
      state = STATE_CONNECTED;

      lastTime = -1;
   }


   /**
    * Reset the retry counters
    */
   public void resetCounters()
   {
      // Has the same effect as resetState.
      retryCount = 0;
      state = STATE_CONNECTED;

      lastTime = -1;
   }


   /**
    * Fail with a timeout and disconnect
    */
   public void pause()
   {
      screen.failTimeout();

      scheduler.requestDisconnect();
   }


   /**
    * Restart the watch while connected
    */
   public synchronized void resume()
   {
      // Ignored unless connected, so a pending or failed connection keeps its watch state.
      if (state == STATE_CONNECTED)
      {
         scheduler.restartWatch();
         retryCount = 0;
      }
   }


   /**
    * Count a retry while connected
    */
   public synchronized void retry()
   {
      // Has no effect unless connected; while connected, three calls in a row with no reset
      // terminate the scheduler.
      if (state == STATE_CONNECTED)
      {
         countRetry();
      }
   }


   /**
    * Reset the timeout while connected
    */
   public synchronized void restart()
   {
      if (state == STATE_CONNECTED)
      {
         scheduler.onTimeoutReset();
         retryCount = 0;
      }
   }


   /**
    * Count a retry while connected
    */
   public synchronized void retryLater()
   {
      if (state == STATE_CONNECTED)
      {
         countRetry();
      }
   }


   /**
    * Cancel termination and reset the state
    */
   public void shutdown()
   {
      // Runs without the lock, and forces the state back to connected whatever it was.
      scheduler.cancelTerminate();
      retryCount = 0;
      state = STATE_CONNECTED;
   }


   /**
    * Fail with an unknown error and disconnect
    */
   public void dispose()
   {
      screen.failUnknown();

      scheduler.requestDisconnect();
   }


   /**
    * Restore after a failure
    */
   public synchronized void restore()
   {
      try
      {
         // Acts only while pending. On success the state stays pending; finishRestore is the step
         // that returns it to connected.
         if (state == STATE_PENDING)
         {
            // The steps run in order: wait for the controller, abort the screen, switch world to
            // the target and code that recordError stored, reset session stats, then refresh and
            // signal ready before pausing the screen and setting the target.
            host.awaitReady();

            screen.abort();

            errorReporter.changeWorld(lastArg, lastCode);

            // Reset app
            Stats.resetSession();

            System.gc();

            scheduler.requestRefresh();

            host.signalReady();

            screen.pause();

            errorReporter.setTarget(lastArg, lastCode);
         }
         // Returns without calling markFailed, so markFailed runs only when one of the steps above
         // throws.
         return;
      }
      catch (OutOfMemoryError oom)
      {
         // -7 is the same code that handleOutOfMemory records.
         errorCode = -7;
         lastError = oom;
      }
      catch (BufferException be)
      {
         errorCode = be.getCode();
         lastError = be;
      }
      catch (Exception e)
      {
         if (e instanceof BufferException)
         {
            lastError = (BufferException)e;
            errorCode = ((BufferException)lastError).getCode();
         }
         else
         {
            errorCode = -1;
            lastError = e;
         }
      }

      markFailed();
   }


   /**
    * Complete restore
    */
   public synchronized void finishRestore()
   {
      // Acts only from pending. It restores input and the session first, then reports lastError,
      // if set, as an absolute code, the simple class name and a message.
      if (state == PupConnection.STATE_PENDING)
      {
         state = STATE_CONNECTED;

         screen.unlock();
         errorReporter.resume();

         if (lastError != null)
         {
            try
            {
               int code = errorCode;

               // Sends the code as a positive number; for example, -7 is sent as 7.
               if (code < 0)
                  code = -code;

               String eClass = lastError.getClass().getName();
               String msg = lastError.getMessage();

               // A blank message is replaced by the full class name. For example, an
               // OutOfMemoryError with no message is sent as (7, "OutOfMemoryError",
               // "java.lang.OutOfMemoryError").
               if (msg == null || msg.trim().length() == 0)
                  msg = eClass;

               // lastIndexOf returns -1 for a name with no dot, so +1 keeps the whole name.
               eClass = eClass.substring(eClass.lastIndexOf('.') + 1);

               errorReporter.sendMessage(code, eClass, msg);
            }
            catch (Throwable t)
            {
               // Nothing
            }
         }
      }
   }


   /**
    * Fail if possible
    */
   public synchronized void failIfPending()
   {
      if (state == STATE_PENDING)
      {
         markFailed();
      }
   }


   /**
    * Signal communications is not possible
    */
   public void handleProtocolError(BufferException e)
   {
      // Only a connected connection reacts. -208, -201 and -9 disconnect at once. Other codes
      // depend on whether the controller is idle: if idle, the connection shows an error and
      // disconnects; if busy, GameEntry error codes abort, and anything else goes to pending and
      // recovery.
      if (state == STATE_CONNECTED)
      {
         int code = e.getCode();

         switch (code)
         {
         case -208:
            screen.failNoConnection();

            scheduler.requestDisconnect();

            break;

         case -201:
            screen.failTimeout();

            scheduler.requestDisconnect();

            break;

         case -9:
            showError(null);

            break;

         default:
            if (NavigationController.isIdle())
            {
               // Only -47 shows the exception's own message; every other idle-case code shows the
               // refused screen.
               if (code == -47)
               {
                  showError(e.getMessage());
               }
               else
               {
                  showError(null);
               }
            }
            else
            {
               if (GameEntry.isErrorCode(code))
               {
                  boolean abortInd = false;

                  // When a sync is pending, the controller is only marked aborted, and the state
                  // stays connected.
                  if (host.hasPendingSync())
                  {
                     abortInd = true;

                     NavigationController.markAborted();
                  }

                  if (!abortInd)
                  {
                     errorCode = code;
                     lastError = e;

                     // Abort screen
                     showErrorAbort();

                     markFailed();
                  }

                  break;
               }

               // The state change and the stored error are made under the lock, so restore and
               // finishRestore, which are synchronized, see them together.
               synchronized (this)
               {
                  state = STATE_PENDING;
                  errorCode = code;
                  lastError = e;

                  notifyFailure();
               }

               // Sets the defaults (10, 2); the table below overrides them for specific codes.
               errorArgs[0] = 10;
               errorArgs[1] = 2;

               // The leading zeros make these octal literals, but every digit is below 8, so each
               // value equals its decimal reading. For example, code -105 leads to recordError(3,
               // 2).
               switch (code)
               {
               case -007:
                  errorArgs[0] = 02;
                  errorArgs[1] = 02;

                  break;

               case -106:
                  errorArgs[0] = 04;
                  errorArgs[1] = 02;

                  break;

               case -105:
                  errorArgs[0] = 03;
                  errorArgs[1] = 02;

                  break;

               case -112:
                  errorArgs[0] = 01;
                  errorArgs[1] = 02;

                  break;

               case -124:
                  errorArgs[0] = 06;
                  errorArgs[1] = 03;

                  break;

               case -123:
                  errorArgs[0] = 05;
                  errorArgs[1] = 03;

                  break;

               case -144:
                  errorArgs[0] = 8;
                  errorArgs[1] = 04;

                  break;

               case -143:
                  errorArgs[0] = 07;
                  errorArgs[1] = 04;

                  break;

               default:
                  if (GameEntry.isErrorCode(code))
                  {
                     errorArgs[0] = 9;
                     errorArgs[1] = 2;
                  }
               }

               recordError(errorArgs[0], errorArgs[1]);
            }

            break;
         }
      }
   }


   /**
    * Signal manner of the error
    */
   public void handleException(Exception e)
   {
      // Any exception other than a BufferException is stored with code -1; the recovery target is
      // always (10, 2).
      if (state == STATE_CONNECTED)
      {
         synchronized (this)
         {
            state = STATE_PENDING;

            if (e instanceof BufferException)
            {
               lastError = (BufferException)e;
               errorCode = ((BufferException)lastError).getCode();
            }
            else
            {
               errorCode = -1;
               lastError = e;
            }

            notifyFailure();
         }

         recordError(10, 2);
      }
   }


   /**
    * Signal manner of the error
    */
   public void handleOutOfMemory(OutOfMemoryError oom)
   {
      // Records code -7 and calls recordError(2, 2); code 2 also increments Stats.lastError.
      if (state == STATE_CONNECTED)
      {
         synchronized (this)
         {
            state = STATE_PENDING;

            errorCode = -7;
            lastError = oom;

            notifyFailure();
         }

         recordError(2, 2);
      }
   }


   /**
    * Signal manner of the error
    */
   public void handleCode(int code)
   {
      // The caller's code becomes the recovery target, and 0 is used as the recorded code; no
      // exception is stored, so finishRestore sends no report.
      if (state == STATE_CONNECTED)
      {
         synchronized (this)
         {
            state = STATE_PENDING;

            errorCode = -1;
            lastError = null;

            notifyFailure();
         }

         recordError(0, code);
      }
   }


   /**
    * Standard constructor
    */
   public PupConnection(NavigationController host, ClientSession errorReporter, Heartbeat scheduler, ClientWorker screen)
   {
      // Every error field starts at -1, so the first recordError can never match a previous call.
      this.errorCode = -1;
      this.lastCode = -1;
      this.lastArg = -1;
      this.lastTime = -1;
      this.host = host;
      this.errorReporter = errorReporter;
      this.scheduler = scheduler;
      this.screen = screen;
      this.retryCount = 0;
      this.errorArgs = new int[2];
      this.state = STATE_CONNECTED;
   }


   /**
    * Display a standard error message if one is available
    */
   private void showError(String msg)
   {
      // A null message shows the refused screen; either way the scheduler is asked to disconnect.
      if (msg != null)
      {
         screen.showError(msg);
      }
      else
      {
         screen.failRefused();
      }

      scheduler.requestDisconnect();
   }


   /**
    * Mark as failed
    */
   private void markFailed()
   {
      // Moves to disconnected, so every handler and restore step gated on connected or pending
      // ignores later calls.
      state = STATE_DISCONNECTED;

      screen.unlock();

      errorReporter.resume();

      scheduler.terminate();
   }


   /**
    * Count a retry
    */
   private synchronized void countRetry()
   {
      // Only reaching exactly 3 terminates, and the count restarts at 0 afterwards.
      ++retryCount;
      if (retryCount == 3)
      {
         retryCount = 0;

         scheduler.terminate();
      }
   }


   /**
    * Handle arguments to various modes of failure
    */
   private void recordError(int code, int target)
   {
      // A second call with the same code within 10000 ms of the last accepted one disconnects
      // instead of requesting a sync. lastTime is not updated on a repeat, so with calls at 1000,
      // 8000 and 12000 ms, the second disconnects and the third counts as fresh (delta 11000).
      boolean screenInd = true;

      long tick = System.currentTimeMillis();

      long delta;
      if (code == lastCode && lastTime != -1 && (delta = tick - lastTime) <= 10000)
      {
         screenInd = false;

         screen.failUnknown();

         scheduler.requestDisconnect();
      }

      if (screenInd)
      {
         lastArg = target;
         lastCode = code;
         lastTime = tick;

         // Each accepted error bumps Stats.packetCount; only code 2, the out-of-memory case, also
         // bumps Stats.lastError.
         ++Stats.packetCount;

         if (code == 2)
         {
            ++Stats.lastError;
         }

         scheduler.requestSync();
      }
   }


   /**
    * Notify the failure
    */
   private void notifyFailure()
   {
      // Unlike showErrorAbort, this also puts the scheduler into its paused mode.
      host.markLoading();

      screen.markReady();

      errorReporter.pause();

      scheduler.enterPaused();
   }


   /**
    * Abort screen
    */
   private void showErrorAbort()
   {
      host.markLoading();

      screen.markReady();

      errorReporter.pause();
   }


   /**
    * Uninitialised connection
    */
   public PupConnection()
   {
   }


   /**
    * Return a packet to the pool
    */
   public static synchronized void recycle(PUPCommsPacket pkt)
   {
      // Returns a packet taken by the unmarshal methods below to the CacheManager pool.
      CacheManager.setPupCommsPacket(pkt);
   }


   /**
    * Read a reset command descriptor
    */
   public static synchronized PUPCommsPacket unmarshalResetCommand(ByteBuf buf) throws BufferException
   {
      try
      {
         PUPCommsPacket result = null;

         // Each unmarshal method first checks that enough bytes remain and returns null otherwise.
         // Each reads a 4-bit id first and copies it into packetType, and each converts a -3
         // buffer code to -48.
         int remaining = buf.remaining();

         if (remaining > 0)
         {
            result = CacheManager.getPupCommsPacket();

            // The command takes one byte: a 4-bit id, 1 flag bit and a 3-bit slot.
            result.playerId = buf.readBits(4);
            result.packetType = result.playerId;
            result.packetLength = 1;

            int target = buf.readBits(1);

            // A flag bit of 0 means active.
            result.active = target == 0;

            result.slot = buf.readBits(3);
         }

         return result;
      }
      catch (BufferException be)
      {
         if (be.getCode() == -3)
         {
            throw new BufferException(-48, "PUPUnMarshaller.unmarshalResetCommand");
         }
         throw be;
      }
   }


   /**
    * Read a control instruction descriptor
    */
   public static synchronized PUPCommsPacket unmarshalControlInstruction(ByteBuf buf) throws BufferException
   {
      try
      {
         PUPCommsPacket result = null;

         int remaining = buf.remaining();

         // Peeks the 3 bits after the id. Values 0 to 3 select the layout, and values 4 to 7 throw
         // -12.
         int cmd = buf.peekBits(3, 4);

         switch (cmd)
         {
         case 0:
            if (remaining >= 2)
            {
               result = CacheManager.getPupCommsPacket();

               // Read
               result.playerId = buf.readBits(4);
               // Case 0 uses 16 bits: a 4-bit id, a 3-bit target and a 9-bit slot, so 2 bytes.
               result.targetId = buf.readBits(3);

               result.packetType = result.playerId;
               result.packetLength = 2;

               result.slot = buf.readBits(9);
            }

            break;

         case 1:
         case 2:
            if (remaining > 0)
            {
               result = CacheManager.getPupCommsPacket();

               // Read
               result.playerId = buf.readBits(4);
               // Cases 1 and 2 fill one byte with a 4-bit id, a 3-bit target and 1 skipped bit.
               result.targetId = buf.readBits(3);
               buf.readBits(1);

               result.packetType = result.playerId;
               result.packetLength = 1;
            }

            break;

         case 3:
            if (remaining >= 5)
            {
               result = CacheManager.getPupCommsPacket();

               // Read
               result.playerId = buf.readBits(4);
               result.targetId = buf.readBits(3);
               result.packetType = result.playerId;
               buf.readBits(1);

               result.packetLength = 5;
               // Case 3 uses 5 bytes: an 8-bit header and a 32-bit slot.
               result.slot = buf.readBits(32);
            }

            break;

         default:
            // Error
            throw new BufferException(-12);
         }

         return result;
      }
      catch (BufferException be)
      {
         if (be.getCode() == -3)
         {
            throw new BufferException(-48, "PUPUnMarshaller.unmarshalControlInstruction");
         }
         throw be;
      }
   }


   /**
    * Read a login reply
    */
   public static synchronized PUPCommsPacket unmarshalLoginReply(ByteBuf buf) throws BufferException
   {
      try
      {
         PUPCommsPacket result = null;

         int remaining = buf.remaining();

         // The fixed part is 16 bytes. Its last byte, at bit 120, holds the length of the trailing
         // name. For example, a name length of 5 needs 21 bytes and gives packetLength 21.
         int len = (remaining >= 16) ? 16 : 0;

         if (len > 0)
         {
            int pLen = buf.peekBits(8, 120);

            if (remaining < (16 + pLen))
            {
               len = 0;
            }
         }

         if (len > 0)
         {
            result = CacheManager.getPupCommsPacket();

            // Create packet
            result.playerId = buf.readBits(4);
            result.packetType = result.playerId;
            result.packetLength = 16;
            result.slot = buf.readBits(4);
            result.posX = buf.readBits(4);
            buf.readBits(4);

            byte[] bytes = new byte[8];

            buf.readBytes(bytes, 8);

            long res = 0;

            int i = 0;
            for (i = 0; i < 8; ++i)
            {
               // Builds the timestamp big-endian; the 0xFF mask stops negative bytes from
               // sign-extending into the high bits.
               res = (res << 8) | (0xFF & bytes[i]);
            }

            result.timestamp = res;
            result.height = buf.readBits(16);
            result.kind = (byte) buf.readBits(8);
            result.flags = (short) buf.readBits(16);
            // posY holds the name length here, and it is added to packetLength.
            result.posY = buf.readBits(8);
            result.packetLength += result.posY;

            if (result.posY > 0)
            {
               bytes = new byte[result.posY];

               buf.readBytes(bytes, result.posY);

               String slotname = ClientUtils.decodeUtf8(bytes);

               result.names = new String[]{slotname};
            }
         }

         return result;
      }
      catch (BufferException be)
      {
         if (be.getCode() == -3)
         {
            throw new BufferException(-48, "PUPUnMarshaller.unmarshalLoginReply");
         }
         throw be;
      }
   }


   /**
    * Read an impression push
    */
   public static synchronized PUPCommsPacket unmarshalImpressionPush(ByteBuf buf) throws BufferException
   {
      try
      {
         PUPCommsPacket result = null;

         int remaining = buf.remaining();

         // The 3-byte header is a 4-bit id, a 12-bit slot and the 8-bit name length at bit 16. For
         // example, a name length of 4 makes the packet 7 bytes.
         int len = (remaining >= 3) ? 3 : 0;

         if (len > 0)
         {
            int snapshotLen = buf.peekBits(8, 16);

            len += snapshotLen;

            if (remaining < len)
            {
               len = 0;
            }
         }

         if (len > 0)
         {
            result = CacheManager.getPupCommsPacket();

            // Create packet
            result.playerId = buf.readBits(4);
            result.packetType = result.playerId;
            result.packetLength = len;
            result.slot = buf.readBits(12);
            result.posX = buf.readBits(8);

            if (result.posX > 0)
            {
               byte[] bytes = new byte[result.posX];

               buf.readBytes(bytes, result.posX);

               String slotname = ClientUtils.decodeUtf8(bytes);

               result.names = new String[]{slotname};
            }
         }

         return result;
      }
      catch (BufferException be)
      {
         if (be.getCode() == -3)
         {
            throw new BufferException(-48, "PUPUnMarshaller.unmarshalImpressionPush");
         }
         throw be;
      }
   }


   /**
    * Read a component end
    */
   public static synchronized PUPCommsPacket unmarshalComponentEnd(ByteBuf buf) throws BufferException
   {
      try
      {
         PUPCommsPacket result = null;

         int remaining = buf.remaining();

         // The command fits exactly in 3 bytes: a 4-bit id, a 3-bit slot, 12 bits for posX and 5
         // bits for posY.
         int len = (remaining >= 3) ? 3 : 0;

         if (len > 0)
         {
            result = CacheManager.getPupCommsPacket();

            result.playerId = buf.readBits(4);
            result.packetType = result.playerId;
            result.packetLength = 3;
            result.slot = buf.readBits(3);
            result.posX = buf.readBits(12);
            result.posY = buf.readBits(5);
         }

         return result;
      }
      catch (BufferException be)
      {
         if (be.getCode() == -3)
         {
            throw new BufferException(-48, "PUPUnMarshaller.unmarshalComponentEnd");
         }
         throw be;
      }
   }


   /**
    * Read a stats query
    */
   public static synchronized PUPCommsPacket unmarshalStatsQuery(ByteBuf buf) throws BufferException
   {
      try
      {
         PUPCommsPacket result = null;

         int remaining = buf.remaining();

         int len = (remaining >= 2) ? 2 : 0;

         if (len > 0)
         {
            result = CacheManager.getPupCommsPacket();

            // Create packet
            result.playerId = buf.readBits(4);
            result.packetType = result.playerId;
            result.packetLength = 2;
            result.slot = buf.readBits(7);
         }

         return result;
      }
      catch (BufferException be)
      {
         if (be.getCode() == -3)
         {
            throw new BufferException(-48, "PUPUnMarshaller.unmarshalStatsQuery");
         }
         throw be;
      }
   }


   /**
    * Read a parameter
    */
   public static synchronized PUPCommsPacket unmarshalParameterCommand(ByteBuf buf) throws BufferException
   {
      try
      {
         PUPCommsPacket result = null;

         int remaining = buf.remaining();

         int len = (remaining >= 2) ? 2 : 0;

         int choice = -1;

         if (len > 0)
         {
            // These 3 bits are the same ones later read into slot. A value of 0 adds a 17-bit
            // width, so the packet grows from 2 to 4 bytes (15 + 17 = 32 bits).
            choice = buf.peekBits(3, 4);

            if (choice == 0)
            {
               len = 4;
            }

            if (remaining < len)
            {
               len = 0;
            }
         }

         if (len > 0)
         {
            result = CacheManager.getPupCommsPacket();

            // Create packet
            result.playerId = buf.readBits(4);
            result.packetType = result.playerId;
            result.packetLength = len;
            result.slot = buf.readBits(3);
            result.posX = buf.readBits(7);
            result.posY = buf.readBits(1);

            if (choice == 0)
            {
               result.width = buf.readBits(17);
            }
         }

         return result;
      }
      catch (BufferException be)
      {
         if (be.getCode() == -3)
         {
            throw new BufferException(-48, "PUPUnMarshaller.unmarshalParameterCommand");
         }
         throw be;
      }
   }
}
