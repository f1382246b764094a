package net.belralia.client;

import net.belralia.client.comms.SegmentCache;
import net.belralia.shared.BitReadException;

public final class RequestWorker implements Runnable
{
    //Worker thread priority
    private int priority;
    private MidletController client;
    private SegmentCache comms;
    private int state;
    private RingBuffer queue;

    private long lastStart = -1;
    private long lastGc = -1;
    private long lastSuccess = -1;

    //Threading
    private Thread thread;
    private volatile boolean stopped;

    //Activity watchdog
    private static final long MAX_ACTIVE_DURATION = 30000;
    private long activeSince;

    private int pendingX;
    private int pendingY;
    private int[] countBuf = new int[1];

    //Idle shutdown mark
    private long lastSweep = -1;

    //Constants
    private static final long GC_INTERVAL = 10000;
    private static final long IDLE_CHECK_WINDOW = 600000;

    //Worker states
    private static final int STATE_INIT = 0;
    private static final int STATE_DRAW_FULL = 1;
    private static final int STATE_NET_SYNC = 2;
    private static final int STATE_IMAGE = 3;
    private static final int STATE_DRAW_PARTIAL = 4;


    public RequestWorker(MidletController client, SegmentCache comms, int priority)
    {
        this.priority = priority;
        this.client = client;
        this.comms = comms;
        this.queue = new RingBuffer(2);
        this.state = STATE_INIT;
        this.stopped = true;
        this.activeSince = -1;
    }

    public final void start()
    {
        if(stopped == true)
        {
            stopped = false;
            lastStart = System.currentTimeMillis();
            state = STATE_INIT;
            thread = new Thread(this, "WorkerThread");
            thread.setPriority(priority);
            thread.start();
        }
    }

    public final void stop()
    {
        stopped = true;
        try
        {
            if(thread != null)
            {
                thread.join();
            }
        }
        catch(InterruptedException ex)
        { }
        finally
        {
            thread = null;
        }
        lastStart = -1;
        lastGc = -1;
    }

    //Thread main loop
    public final void run()
    {

        while(stopped == false)
        {

            try
            {
                if(isStopRequested())
                {
                    return;
                }

                if(stopped)
                {
                    return;
                }

                long now = System.currentTimeMillis();

                if(this.isActive())
                {
                    this.checkActivityTimeout();
                }

                periodicSave(now);

                switch(state)
                {
                    //Initial state, check for garbage collect & socket sync
                    case STATE_INIT:
                    {
                        state = this.nextState(state);
                        if(!stopped)
                        {
                            long gcRef = (lastGc == -1) ? now - lastStart : now - lastGc;
                            if(gcRef >= GC_INTERVAL)
                            {
                                if(isStopRequested())
                                {
                                    break;
                                }
                            
                                collectGarbage(now);
                            }
                                
                            if(!isStopRequested() && stopped)
                            {
                            }
                        }
                        break;
                    }
                            
                    //Apply the pending position
                    case STATE_DRAW_FULL:
                    {
                        try
                        {
                            if(isStopRequested())
                            {
                                break;
                            }

                            this.flushQueue();

                            client.applyConfig(pendingX, pendingY);

                            if(isStopRequested())
                            {
                                break;
                            }
                            state = STATE_INIT;
                        }
                        catch(Exception ex)
                        {
                            //Do nothing
                        }
                        break;
                    }

                    //Network i/o sync
                    case STATE_NET_SYNC:
                    {
                        try
                        {
                            client.sync();
                            lastSuccess = System.currentTimeMillis();
                        }
                        catch(Exception ex)
                        {
                            //Do nothing
                        }
                        if(!stopped && !isStopRequested())
                        {
                            state = this.nextState(state);
                            if(isStopRequested())
                            {
                            }
                        }
                        break;
                    }

                    //Decode image
                    case STATE_IMAGE:
                    {
                        try
                        {
                            ImageTile imageData;
                            boolean res;
                            int count;
                            synchronized(queue)
                            {
                                count = queue.getSize();
                                if(count != 0)
                                {
                                    while(true)
                                    {
                                        if(queue.isEmpty())
                                        {
                                            break;
                                        }

                                        imageData = (ImageTile)queue.poll();
                                        if(imageData != null)
                                        {
                                            res = imageData.decode();
                                            if(res == true)
                                            {
                                                client.dispatch(imageData);
                                            }
                                        }

                                        if(stopped)
                                        {
                                            break;
                                        }

                                        if(isStopRequested())
                                        {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        catch(OutOfMemoryError ex)
                        {
                        }
                        catch(BitReadException ex)
                        {
                            //Do nothing
                        }
                        catch(Exception ex)
                        {
                            //Do nothing
                        }

                        if(!stopped && !isStopRequested())
                        {
                            state = this.nextState(state);
                            if(isStopRequested())
                            {
                            }
                            else
                            {
                                this.collectGarbage(now);
                                if(!isStopRequested() && stopped)
                                {
                                }
                            }
                        }
                        break;
                    }

                    //Collect expired cache items
                    case STATE_DRAW_PARTIAL:
                    {
                        if(isStopRequested())
                        {
                            break;
                        }

                        short[] values;

                        synchronized(comms)
                        {

                            try
                            {

                                values = this.comms.collectExpiredSegments(countBuf);

                                if(isStopRequested())
                                {
                                    break;
                                }

                                if(countBuf[0] != 0)
                                {
                                    ClientStats.pauseCount += countBuf[0];
                                    client.onExpiredSegments(countBuf[0], values);
                                }

                                if(isStopRequested() || stopped)
                                {
                                    break;
                                }

                                values = this.comms.collectExpiredResources(countBuf);

                                if(isStopRequested())
                                {
                                    break;
                                }

                                if(countBuf[0] != 0)
                                {
                                    ClientStats.pauseCount += countBuf[0];
                                    client.onExpiredResources(countBuf[0], values);
                                }

                                if(isStopRequested() || stopped)
                                {
                                    break;
                                }

                                values = this.comms.collectExpiredExtensions(countBuf);

                                if(isStopRequested())
                                {
                                    break;
                                }

                                if(countBuf[0] != 0)
                                {
                                    ClientStats.pauseCount += countBuf[0];
                                    client.onExpiredExtensions(countBuf[0], values);
                                }

                                if(isStopRequested() || stopped)
                                {
                                    break;
                                }

                                values = this.comms.collectExpiredTags(countBuf);

                                if(isStopRequested())
                                {
                                    break;
                                }

                                if(countBuf[0] != 0)
                                {
                                    ClientStats.pauseCount += countBuf[0];
                                    client.onExpiredTags(countBuf[0], values);
                                }

                                if(isStopRequested() || stopped)
                                {
                                    break;
                                }
                            }
                            catch (BitReadException ex)
                            { }
                        }

                        if( !stopped )
                        {
                            state = this.nextState(state);

                            if( !isStopRequested() )
                            {
                                this.collectGarbage(now);
                            }
                        }
                        break;
                    } //end case STATE_DRAW_PARTIAL

                    default:
                    {
                        break;
                    }
                } //end switch(state)

                if( stopped )
                {
                    return;
                }

                if( isStopRequested() )
                {
                    return;
                }

                if ( state != STATE_DRAW_FULL )
                {
                    ArrayUtil.afterWorkerPass();
                }

                try
                {
                    Thread.sleep(100);
                }
                catch(InterruptedException ex)
                { }

                if( !stopped )
                {
                    continue;
                }
                else
                {
                    return;
                }
            }
            catch(OutOfMemoryError ex2)
            {
                this.client.onFinish();
            }
            catch( Exception ex1 )
            {
                this.client.onException( ex1 );
            }
        }
    }

    //Check for invactivity
    private synchronized void periodicSave(long now)
    {
        if(this.lastSweep == -1)
        {
            long mrk;

            mrk = ClientStats.lastActivity;

            if(mrk == -1)
            {
                mrk = this.lastSweep > this.lastStart ? this.lastSweep : this.lastStart;
            }

            if(now - mrk > IDLE_CHECK_WINDOW)
            {
                this.lastSweep = now;
                client.shutdown();
            }
        }
    }

    public final synchronized void clearIdleMark()
    {
        this.lastSweep = -1;
    }
    
    public final synchronized void scheduleDraw(int x, int y)
    {
        this.pendingX = x;
        this.pendingY = y;
        this.state = STATE_DRAW_FULL;
    }

    public final void flushQueue()
    {
        synchronized(this.queue)
        {
            this.queue.clear();
        }
    }

    public final void enqueue(int id, ImageTile tile)
    {
        if(isStopRequested())
        {
            return;
        }

        synchronized(this.queue)
        {
            this.queue.add(id, -1, tile);
        }
    }
    
    public final synchronized void markActive()
    {
        this.activeSince = System.currentTimeMillis();
    }
    
    public final synchronized void markInactive()
    {
        this.activeSince = -1;
    }
    
    private synchronized boolean isActive()
    {
        if(this.activeSince != -1)
        {
            return true;
        }
        return false;
    }
    
    private synchronized void checkActivityTimeout()
    {
        long elapsed;

        if(this.activeSince == -1)
        {
            return;
        }

        elapsed = System.currentTimeMillis() - this.activeSince;

        if(elapsed > MAX_ACTIVE_DURATION)
        {
            //Report the stalled activity
            this.client.onFault(new BitReadException(-207));
            markInactive();
        }
    }
    
    private void collectGarbage(long now)
    {
        System.gc();
        lastGc = now;
    }

    private static boolean isStopRequested()
    {
        if( MidletController.isFinished() )
        {
            return true;
        }
        return false;
    }

    private int nextState(int state)
    {
        int newState = state;
        long now;

        //A pending draw keeps its state
        if(state != STATE_DRAW_FULL)
        {
            switch(state)
            {
                case STATE_INIT:
                {
                    //Socket sync
                    if(!isStopRequested())
                    {

                        now = System.currentTimeMillis();

                        if(this.lastSuccess == -1)
                        {
                            //Check for early timeout if we havent sync'd
                            if(now - lastStart > 10000)
                            {
                                newState = STATE_NET_SYNC;
                            }
                            else
                            {
                                newState = STATE_IMAGE;
                            }
                        }
                        else
                        {
                            if( now - this.lastSuccess >= 30000)
                            {
                                newState = STATE_NET_SYNC;
                            }
                            else
                            {
                                newState = STATE_IMAGE;
                            }
                        }
                    }
                    break;
                }

                case STATE_NET_SYNC:
                {
                    if(!isStopRequested())
                    {
                        newState = STATE_IMAGE;
                    }
                    break;
                }

                case STATE_IMAGE:
                {
                    if(!isStopRequested())
                    {
                        newState = STATE_DRAW_PARTIAL;
                    }
                    break;
                }

                case STATE_DRAW_PARTIAL:
                {
                    if(!isStopRequested())
                    {
                        newState = STATE_INIT;
                    }
                    break;
                }
            }

            if(newState == state)
            {
                newState = STATE_INIT;
            }
        }

        return newState;
    }
}
