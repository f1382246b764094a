/*
 * Coordinates the client. The constructor wires a ServerLink, ResourceCache, PacketDispatcher,
 * BackgroundWorker and InactivityTimer together, and the class then serves as their callback. The
 * static volatile fields state and mode are read by other classes: setState records the previous
 * state, notifies the link and shows a label, while setMode allows only certain transitions. Every
 * page load goes through loadPageInternal, which renders a cached entry or asks the server for it.
 * Errors go to handleError, which first tries handleRecoverableError's table, while suspend,
 * compact and saveAndExit end in saveState at state 11, and resumeSession and reconnect restart
 * from state 0.
 */
package net.belralia.client;

import net.belralia.client.caching.PoolManager;
import net.belralia.client.comms.protocol.pup.CachedPacket;
import net.belralia.client.comms.protocol.pup.CachedRawPacket;
import net.belralia.shared.ClientException;

public final class GameClient implements ClientCallback
{

	private ServerLink	serverLink;

    private BackgroundWorker actionQueue;

    private ResourceCache objectCache;

    private PacketDispatcher pageManager;

    private ClientCache connection;

    private ClientView display;

    private InactivityTimer idleTimer;

    /**
     * Shared across threads and read statically, for example by ClientUtil.checkMemory; setState
     * and handleError assign values 0 to 16.
     */
    private static volatile int state = 0;

    /**
     * Changed through setMode's transition rules, except where resumeSession and reconnect assign
     * 0 directly; the value 4 means stopped.
     */
    private static volatile int mode;

    /**
     * State before the last setState call. A value of 13 or 14 together with state 11 marks a
     * session saved by compact or suspend, which may reconnect.
     */
    private int previousState = 0;

    /**
     * The flag of the last page request sent to the server, passed again by retryPage.
     */
    private boolean reuseCache;

    /**
     * Failure from building the ServerLink, kept so that resumeSession can report it through
     * handleError.
     */
    private ClientException linkError;

    public GameClient(ClientCache cache, ClientView view)
	{
		state = 0;
		connection = cache;
		connection.setClient(this);
        display = view;
        // Raises the thread to priority 10 and reads back the priority actually granted. The
        // worker gets the granted value minus 3, and the cache entry is looked up with granted - 2
        // and granted - 1, so 7, 8 and 9 when 10 is granted.
        Thread.currentThread().setPriority(10);
        int i = Thread.currentThread().getPriority();
        int k = i - 1 - 1 - 1;
		ClientInfo clientinfo = cache.getEntry(i - 1 - 1, i - 1);
        try
		{
			serverLink = new ServerLink(this, clientinfo);
        }
        catch (ClientException clientexception)
		{
            linkError = clientexception;
        }
        GameStats.initStatsTable();
        objectCache = new ResourceCache(this);
        pageManager = new PacketDispatcher(this, objectCache, connection);
        actionQueue = new BackgroundWorker(this, objectCache, k);
        idleTimer = new InactivityTimer(120000, this);
    }

    public final AreaManager getActivePage()
	{
        return pageManager.getActive();
    }

    public final AreaManager getSecondaryPage()
	{
        return pageManager.getSecondary();
    }

    public final int getScreenWidth()
	{
        return display.getWidth();
    }

    public final int getScreenHeight()
	{
        return display.getHeight();
    }

    public final String getAppName()
	{
        return connection.getAppName();
    }

    public final String getAppVersion()
	{
        return connection.getAppVersion();
    }

    public static boolean isStopped()
	{
        if (mode == 4)
            return true;
        else
            return false;
    }

    public static int getMode()
	{
        return mode;
    }

    public static int getState()
	{
        return state;
    }

    /**
     * When state is already nonzero, only reloads the connection, unless the session was suspended
     * (state 11 after 13 or 14), which triggers a reconnect. From state 0 it initializes the
     * display and connects. Any failure outside the inner handlers is swallowed.
     */
    public final void resumeSession()
	{
        try
		{
            connection.reload();
            if (state != 0)
			{
                if (state == 11 && (previousState == 13 || previousState == 14))
                    reconnect();
                return;
            }
            try
			{
                setState(0);
                mode = 0;
                display.initialize(this, objectCache, pageManager);
                if (linkError != null)
                    throw linkError;
                serverLink.connect();
            }
            catch (ClientException clientexception)
			{
                handleError(clientexception);
            }
            catch (Exception exception)
			{
                handleError(new ClientException(-9, exception
						.getMessage()));
            }
        }
        catch (Exception _ex)
		{
        }
    }

    /**
     * Sets state 0 and mode 0 directly, which is the only way out of mode 4 since setMode never
     * leaves it. Restart errors become ClientException -9.
     */
    private void reconnect()
	{
        try
		{
            setState(0);
            mode = 0;
            display.onStop();
            serverLink.restart();
        }
        catch (Exception exception)
		{
            handleError(new ClientException(-9, exception
						.getMessage()));
        }
    }

    public final void beginLogin()
	{
        setState(2);
    }

    public final void beginSync()
	{
        setState(6);
    }

    public final void beginLoad()
	{
        setState(7);
    }

    public final void beginPlay()
	{
        setState(8);
    }

    public final void beginIdle()
	{
        setState(9);
    }

    public final void beginSave()
	{
        setState(10);
    }

    /**
     * Starts the worker and idle timer before entering state 12, the state ClientUtil.checkMemory
     * watches.
     */
    public final void beginCaching()
	{
        actionQueue.start();
        idleTimer.start();
        setState(12);
    }

    public final void beginTrade()
	{
        setState(3);
    }

    public final void beginLogout()
	{
        setState(4);
    }

    public final void beginClose()
	{
        setState(5);
    }

    public final void closeLink()
	{
		serverLink.close();
    }

    public final void requestPage(int i)
	{
        loadPageInternal(i, false);
    }

    public final void requestCurrentPage()
	{
		int i = serverLink.currentId();
        loadPageInternal(i, false);
    }

    /**
     * Loads the link's next page with the flag saved when the last request went to the server.
     */
    public final void retryPage()
	{
		loadPageInternal(serverLink.nextPageId(), reuseCache);
    }

    /**
     * Non-null text is shown at i instead of loading a page.
     */
    public final void reloadPageAt(int i, String s)
	{
        if (s != null)
        {
            connection.displayText(i, s);
            return;
        }
        loadPageInternal(i, false);
    }

    public final void openPageByIndex(int i)
	{
        loadPageInternal(i, false);
    }

    /**
     * On success, loads page; if page is -1 it loads the link's fallback page, then its fallback
     * id, and if both are -1 nothing happens. On failure it stops the client and saves.
     */
    public final void processResponse(boolean success, int page){
    	if(success){
    		try
    		{
    			if (page != -1)
    			{
    				loadPageInternal(page, false);
    			} else
    			{
    				int fallbackPage = serverLink.getFallbackPage();
    				if (fallbackPage == -1)
    					fallbackPage = serverLink.getFallbackId();
    				if (fallbackPage != -1)
    				{
    					setMode(0);
    					loadPageInternal(fallbackPage, false);
    					return;
    				}
    			}
    		}
    		catch (ClientException clientexception)
    		{
    			handleError(clientexception);
    		}
    	}else
    		disconnect();
    }
    public final void setItems(ImageDecoder aimagedecoder[])
	{
        display.setItems(aimagedecoder);
    }

    public final void resetConnectionState()
	{
		serverLink.clearRequests();
    }

    /**
     * j == 0 loads page i; any other j pulls the next pending page instead and ignores i.
     */
    public final synchronized void openPage(int i, int j)
	{
        if (j == 0)
            loadPageInternal(i, false);
        else
            fetchPage();
    }

    /**
     * Reconnects only a suspended session (state 11 reached from 14), and not while mode is 2.
     */
    public final void checkConnection()
	{
        GameStats.markStart();
        if (mode != 2 && isReconnecting())
            reconnectLocked();
    }

    private synchronized boolean isReconnecting()
	{
        if (state == 11 && previousState == 14)
            return true;
        else
            return false;
    }

    public final void disconnect()
	{
        setMode(4);
        connection.save();
    }

    private synchronized void reconnectLocked()
	{
        reconnect();
    }

    /**
     * Ignored once state is 11. Stops the client, enters state 13 and saves with flag true, so
     * previousState is 13 when saveState reaches 11 and resumeSession will reconnect.
     */
    public final void compact()
	{
        if (state != 11)
		{
            setMode(4);
            setState(13);
            try
			{
                saveState(true);
                System.gc();
            }
            catch (Exception _ex)
			{
            }
        }
    }

    /**
     * Like compact, but uses state 15 and flag false. With previousState 15, resumeSession will
     * not reconnect, and handleError ignores errors while state is 15.
     */
    public final void saveAndExit()
	{
        if (state != 11)
		{
            setMode(4);
            setState(15);
            try
			{
                saveState(false);
            }
            catch (Exception _ex)
			{
            }
        }
    }

    public final synchronized void suspend()
	{
        suspendLocked();
    }

    /**
     * Like compact, but uses state 14, the state that checkConnection and sendRequest look for
     * before reconnecting.
     */
    private synchronized void suspendLocked()
	{
        if (state != 11)
		{
            setMode(4);
            setState(14);
            try
			{
                saveState(true);
            }
            catch (Exception _ex)
			{
            }
        }
    }

    /**
     * Order matters: the timer and worker stop before outgoing data is flushed and the socket
     * closed, and state 11 is set only after the session stops. The link is marked suspended only
     * for flag false, i.e. from saveAndExit. Any exception ends the save early and leaves state at
     * 13, 14 or 15.
     */
    private void saveState(boolean flag)
	{
        try
		{
            idleTimer.stop();
            actionQueue.stop();
			serverLink.flushOutgoing();
            serverLink.closeSocket();
            display.refresh();
            serverLink.stopSession();
            serverLink.setSuspended(!flag);
            setState(11);
			serverLink.finishSave();
        }
        catch (Exception _ex)
		{
        }
    }

    public final String getLocalText(int i)
	{
        return connection.getLabel(16);
    }

    /**
     * Every call notifies the link, even for states that show no label. States 2..7 map to labels
     * 0..5, 8 to 7, 9 to 6 and 10 to 8. State 0 shows an empty string, while 1, 11 to 16 and
     * unknown values show nothing.
     */
    private void setState(int val)
	{
        previousState = state;
        state = val;
        String s = null;
        switch (val)
		{
        case 0:
            s = "";
            break;

        case 2:
            s = connection.getLabel(0);
            break;

        case 3:
            s = connection.getLabel(1);
            break;

        case 4:
            s = connection.getLabel(2);
            break;

        case 5:
            s = connection.getLabel(3);
            break;

        case 6:
            s = connection.getLabel(4);
            break;

        case 7:
            s = connection.getLabel(5);
            break;

        case 8:
            s = connection.getLabel(7);
            break;

        case 9:
            s = connection.getLabel(6);
            break;

        case 10:
            s = connection.getLabel(8);
            break;

        case 1:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        default:
        	break;
        }
        serverLink.notifyState(state);
        if (s != null)
            display.showMessage(s);
    }

    public final void processMessage(PacketGroup messageentry)
	{
        boolean flag;
        // Acts only if evictObject returns true; a FlagUpdate also routes the message for its
        // level before the display is refreshed.
        if (flag = objectCache.evictObject(messageentry.resourceId))
		{
            pageManager.routeEntry(messageentry);
            if (messageentry instanceof FlagUpdate)
			{
                PacketGroup messageentry1 = getMessage(((FlagUpdate) messageentry).level);
                pageManager.routeEntry(messageentry1);
            }
            notifyStateChanged();
        }
    }

    public final void applyPupReply(CachedPacket cachedpupreply)
	{
        boolean flag;
        if (flag = objectCache.removeTexture(cachedpupreply.resourceId))
            notifyStateChanged();
    }

    public final void removePupReply(CachedPacket cachedpupreply)
	{
        boolean flag;
        if (flag = objectCache.removeSound(cachedpupreply.resourceId))
            notifyStateChanged();
    }

    public final void removeEntry(int i)
	{
        boolean flag;
        if (flag = objectCache.evictPacket(i))
            notifyStateChanged();
    }

    public final void removeById(int i)
	{
        boolean flag;
        if (flag = objectCache.hasSprite(i))
            notifyStateChanged();
    }

    /**
     * Runs only while the display is running: it shows the display, switches to mode 1 if setMode
     * allows it, then ticks.
     */
    private void notifyStateChanged()
	{
        if (display.isRunning())
		{
            display.show();
            synchronized (this)
			{
                setMode(1);
            }
            display.tick();
        }
    }

    public final void storeItem(int i, ImageDecoder imagedecoder)
	{
        actionQueue.enqueue(i, imagedecoder);
    }

    public final void setShorts(int i, short aword0[])
	{
		serverLink.setShorts(i, aword0);
    }

    public final void appendShorts(int i, short aword0[])
	{
		serverLink.appendShorts(i, aword0);
    }

    public final void replaceShorts(int i, short aword0[])
	{
		serverLink.replaceShorts(i, aword0);
    }

    public final void updateShorts(int i, short aword0[])
	{
		serverLink.updateShorts(i, aword0);
    }

    public final PacketGroup getMessage(int i)
	{
		return serverLink.getMessage(i);
    }

    public final CachedRawPacket getRecord(int i)
	{
        return serverLink.getRecord(i);
    }

    public final ImageDecoder getItem(int i)
	{
        return serverLink.getItem(i);
    }

    public final CachedPacket getPupReply(int i)
	{
        return serverLink.getPupReply(i);
    }

    /**
     * Under the pool's lock, pops one pending page and loads it with flag true, which leaves the
     * pool enabled; with nothing pending it just ticks the display. If the pool is disabled, the
     * current page is requeued after the lock is released.
     */
    public final void fetchPage()
	{
        if (!isStopped())
		{
            boolean flag = false;
            synchronized (PoolManager.pupMessages)
			{
                if (PoolManager.pupMessages.enabled)
				{
                    int i;
                    if ((i = PoolManager.pupMessages.pending.count()) > 0)
					{
						loadPageInternal(PoolManager.pupMessages.pending.pop(), true);
                    }
                    else
                    {
                        display.tick();
                    }
                }
                else
                {
                    flag = true;
                }
            }
            if (flag)
			{
                display.clear();
				serverLink.requeue(serverLink.currentId());
            }
        }
    }

    /**
     * Does nothing while stopped, and a load with flag false disables the pool. A cached entry is
     * rendered at once. Otherwise the flag is kept for retryPage, the display is cleared and the
     * link is asked to load i. OutOfMemoryError goes through recovery code -7 via resetGame.
     */
    private void loadPageInternal(int i, boolean flag)
	{
        if (!isStopped())
        try
		{
            if (!flag)
                synchronized (PoolManager.pupMessages)
				{
                    PoolManager.pupMessages.enabled = false;
                }
            InventoryList queueentry;
            if ((queueentry = serverLink.getEntry(i)) != null)
			{
                actionQueue.clearTouch();
                boolean flag1 = i == serverLink.currentId();
				serverLink.markLoaded(i);
                // Entries with index 1 are treated as a chat message, taken from the object whose
                // id is aint[1], and are shown only if the connection accepts it.
                if (queueentry.index == 1)
				{
                    int aint[];
                    if ((aint = queueentry.getEntries()).length != 0)
					{
                        int j = aint[1];
                        PacketGroup messageentry;
                        if ((messageentry = objectCache.getObject(j)) != null && messageentry instanceof ChatMessage)
						{
                            boolean flag3 = connection.handleMessage(queueentry.messageId, (ChatMessage)messageentry);
                            if (flag3)
							{
                                GameStats.frames++;
                                setMode(1);
                                display.show();
                            }
                        }
                    }
                }
                else
                {
                    GameStats.frames++;
                    actionQueue.clearQueue();
                    objectCache.load(queueentry);
                    // The page that is already current is queued with a flush; any other page is
                    // added as primary.
                    if (flag1)
					{
						pageManager.enqueueWithFlush(queueentry);
                    }
                    else
                    {
						pageManager.addPrimary(queueentry);
                    }
                    display.push(queueentry);
                    synchronized (this)
					{
                        setMode(1);
                    }
                    display.show();
                    connection.reload();
                    display.tick();
                }
                // The reuse flag is passed to the link only for pages other than the current one.
                if (!flag1)
                {
					serverLink.setReuse(flag);
                }
            } else
            {
                reuseCache = flag;
                setMode(0);
                display.clear();
                actionQueue.touch();
				serverLink.requestLoad(i);
            }
        }
        catch (OutOfMemoryError _ex)
		{
            resetGame();
        }
        catch (ClientException clientexception)
		{
            handleError(clientexception);
        }
        catch (Exception exception)
		{
            reportException(exception);
        }
    }

    // modes 2 and 3 only give way to the listed modes
    private synchronized void setMode(int i)
	{
        // Mode 4 has no case, so once the client is stopped setMode never changes mode. From mode
        // 3, setMode(1) leaves it at 3, while setMode(0) gives 0.
        switch (mode)
		{
        case 0:
        case 1:
            mode = i;
            break;

        case 2:
            if (i == 3 || i == 0 || i == 4)
                mode = i;
            break;

        case 3:
            if (i == 0 || i == 4)
                mode = i;
            break;
        }
    }

    public final void sendRequest(int i, boolean flag, String as[])
	{
        try
		{
            // A suspended session (state 11 after 14) is reconnected, and this request is dropped.
            if (isReconnecting())
            {
                reconnectLocked();
                return;
            }
			serverLink.sendRequest(i, flag, as);
        }
        catch (ClientException clientexception)
		{
            handleError(clientexception);
        }
    }

    public final void setTimeout(long l)
	{
        try
		{
            connection.setTime(l);
        }
        catch (ClientException clientexception)
		{
            handleError(clientexception);
        }
    }

    public final void throwError(int i)
	{
        try
		{
            // label template: '*' takes 10, '#' marks where the value goes
            String s;
            // Label 10 must contain '*' before '#', or substring throws an unchecked exception.
            // "E*:#" with i = 5 gives "E10:5", and any text after '#' is dropped.
            int j = (s = connection.getLabel(10)).indexOf('*');
            int k = s.indexOf('#');
            String s1 = s.substring(0, j) + 10 + s.substring(j + 1, k) + i;
			throw new ClientException(-12, s1);
        }
        catch (ClientException clientexception)
		{
            handleError(clientexception);
        }
    }

    public final void flushCache()
	{
		serverLink.purge();
    }

    public final void resetGame()
	{
        try
		{
            // Unless the client is recovering or stopped, runs recovery for code -7, which bumps
            // GameStats.fpsCounter and schedules pending (0, 2).
            if (mode != 2 && mode != 4)
                handleRecoverableError(-7);
        }
        catch (OutOfMemoryError _ex)
		{
            System.out.println("*** MIDlet reset failed with OOM");
            _ex.printStackTrace();
        }
    }

    public final void reportException(Exception exception)
	{
        // Ignored in mode 2, and NullPointerException and InterruptedException are dropped. Any
        // other exception fills the shared PoolManager.sharedError with code -1 and "ClassName :
        // message", so each report overwrites the same instance.
        if (mode != 2)
		{
            boolean flag = true;
            if (exception instanceof NullPointerException)
                flag = false;
            else
            if (exception instanceof InterruptedException)
                flag = false;
            String s = exception.getClass().getName();
            if (flag)
			{
                ClientException clientexception;
                (clientexception = PoolManager.sharedError).setCode(-1);
                clientexception.setMessage(s + " : " + exception.getMessage());
                handleError(clientexception);
            }
        }
    }

    public final void handleError(ClientException clientexception)
	{
        // Ignored in mode 2 or 4 and in state 15. Codes in the recovery table are handled there;
        // any other code puts the client in mode 3 and shows a dialog.
        if (mode != 2)
		{
            int i = clientexception.getCode();
            if (mode == 4 || state == 15)
                return;
            if (!handleRecoverableError(i))
			{
                if (clientexception.isFatal())
				{
                    // Assigned directly, so unlike setState it keeps previousState and shows no
                    // label.
                    state = 1;
                    if (serverLink != null)
                        serverLink.notifyState(state);
                }
                actionQueue.clearTouch();
                setMode(3);
                boolean flag = true;
                String s;
                // Known codes map to labels 12, 17 or 9, else 13; -208 also passes false to the
                // dialog and flushes the connection cache afterwards. Unknown codes use the
                // exception's message, or label 14 with '*' replaced by the code, so "Error *" and
                // -5 give "Error -5".
                if (ClientException.isKnownCode(i))
                    switch (i)
					{
                    case -207:
                        s = connection.getLabel(12);
                        break;

                    case -208:
                        s = connection.getLabel(17);
                        flag = false;
                        break;

                    case -201:
                        s = connection.getLabel(9);
                        break;

                    default:
                        s = connection.getLabel(13);
                        break;
                    } else
                    if ((s = clientexception.getMessage()) == null)
					{
                        String s1;
                        int j;
                        j = (s1 = connection.getLabel(14)).indexOf('*');
						s = s1.substring(0, j) + clientexception.getCode() + s1.substring(j + 1);
                    }
                display.showDialog(s, flag);
                if (i == -208)
                    connection.flushCache();
            }
        }
    }

    private boolean handleRecoverableError(int errorCode)
	{
        boolean flag = true;
        int j = 0;
        int k = 0;
        // Each listed code pauses the network and yields a (j, k) pair for setRecovery, e.g. -123
        // gives (2, 5). Any other code returns false and changes nothing.
        switch (errorCode)
		{
        case -144:
            pauseNetwork();
            j = 1;
            k = 8;
            break;

        case -143:
            pauseNetwork();
            j = 1;
            k = 7;
            break;

        case -124:
            pauseNetwork();
            j = 2;
            k = 6;
            break;

        case -123:
            pauseNetwork();
            j = 2;
            k = 5;
            break;

        case -112:
            pauseNetwork();
            j = 0;
            k = 1;
            break;

        case -7:
            pauseNetwork();
            GameStats.fpsCounter++;
            j = 0;
            k = 2;
            break;

        case -105:
            pauseNetwork();
            j = 0;
            k = 3;
            break;

        case -106:
            pauseNetwork();
            j = 0;
            k = 4;
            break;

        default:
            flag = false;
            break;
        }
        if (flag)
		{
            GameStats.receives++;
            setRecovery(j, k);
        }
        return flag;
    }

    private void pauseNetwork()
	{
        display.onStart();
        serverLink.abort();
    }

    public final void scheduleRetry(int i)
	{
        setRecovery(i, 0);
    }

    /**
     * Mode 0 is refused while stopped, but the link and display are reset either way.
     */
    public final void resetSession()
	{
        setMode(0);
		serverLink.reset();
        display.reset();
    }

    private void setRecovery(int i, int j)
	{
        // setMode(2) succeeds only from mode 0 or 1, so the check after it skips setPending when
        // the mode was 3.
        if (mode != 2)
        {
            setMode(2);
            if (mode == 2)
                actionQueue.setPending(i, j);
        }
    }

    public final synchronized void reloadPage(int i, int j)
	{
        // Tears down in order (timer, dispatcher, range release, display, cache, counters),
        // calling System.gc() after each release step, then reserves the range again and restarts
        // the timer. Failures are routed as in loadPageInternal.
        try
		{
            idleTimer.stop();
            pageManager.flush();
			serverLink.releaseRange(i, j);
            System.gc();
            display.hide();
            System.gc();
            objectCache.clear();
            System.gc();
            GameStats.resetCounters();
            System.gc();
			serverLink.reserveRange(i, j);
            idleTimer.start();
        }
        catch (OutOfMemoryError _ex)
		{
            resetGame();
        }
        catch (ClientException clientexception)
		{
            handleError(clientexception);
        }
        catch (Exception exception)
		{
            reportException(exception);
        }
    }
}
