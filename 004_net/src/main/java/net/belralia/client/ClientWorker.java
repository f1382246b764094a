package net.belralia.client;

import net.belralia.client.comms.PacketBuilder;
import net.belralia.client.comms.protocol.pup.PayloadPacket;
import net.belralia.shared.BufferException;

public final class ClientWorker implements Runnable {
    private volatile int state;
    private volatile int phase;
    private NavigationController host;
    private ClientSession session;
    private ViewCallback panel;
    private NavigationService textTable;
    private PacketBuilder comms;
    private SendQueue sender;
    private CircularQueue queue;
    private ClientConfig settings;
    private Thread thread;
    private volatile boolean stopped;
    private int priority;
    private int errorCode;
    private int[] slotBuffer;
    private boolean loadingFlag;
    private boolean busyFlag;
    private boolean doneFlag;
    private boolean firstRunFlag;
    
    public ClientWorker(NavigationController parent, ClientSession sess, 
                        ViewCallback display, NavigationService txt, int pri) {
        host = parent;
        session = sess;
        settings = sess.getSettings();
        panel = display;
        textTable = txt;
        sender = new SendQueue(sess, this);
        comms = new PacketBuilder(parent, sender, txt, sess, this);
        display.show(this, comms, sender);
        priority = pri;
        stopped = true;
        slotBuffer = new int[1];
        queue = new CircularQueue(2);
        firstRunFlag = true;
        phase = 0;
        state = 0;
    }
    
    public final synchronized void start() {
        state = 1;
        phase = 1;
        busyFlag = false;
        doneFlag = false;
        panel.attach(host, session);
        startThread();
    }
    
    public final synchronized void stop() {
        state = 1;
        phase = 2;
        sender.reset();
        busyFlag = false;
        doneFlag = false;
        panel.initialise();
        startThread();
    }
    
    public final synchronized void halt() {
        panel.resume();
        stopped = true;
        try {
            if(thread != null) {
                thread.interrupt();
            }
        } catch(Exception e) {}
        
        thread = null;
    }
    
    public final int getPhase() {
        return phase;
    }
    
    public final boolean isLoading() {
        if(state == 1) {
            return true;
        } else {
            return false;
        }
    }
    
    public final boolean isFailed() {
        if(phase == 10) {
            return true;
        } else {
            return false;
        }
    }
    
    public final PacketBuilder getComms() {
        return comms;
    }
    
    public final void markReady() {
        state = 2;
    }
    
    public final synchronized void abort() {
        if(state == 2) {
            panel.pause();
            comms.flushQueues();
            sender.reset();
            thread.interrupt();
            flushQueue();
        }
    }
    
    public final synchronized void pause() {
    }
    
    public final synchronized void unlock() {
        if(state == 2) {
            state = 1;
        }
    }
    
    public final int getPanelWidth() {
        return panel.getWidth();
    }
    
    public final int getPanelHeight() {
        return panel.getHeight();
    }
    
    public final void setPanelVisible(boolean flag) {
        panel.setActive(flag);
    }
    
    public final void markBusy() {
        if(phase == 1) {
            phase = 3;
        }
    }
    
    public final void finishWork() {
        if(phase == 3) {
            panel.onBack();
        }
    }
    
    public final void repaintPanel() {
        panel.onForward();
    }
    
    public final boolean isFirstRun() {
        return firstRunFlag;
    }
    
    public final void clearFirstRun() {
        firstRunFlag = false;
    }
    
    public final boolean isDone() {
        return doneFlag;
    }
    
    public final synchronized void finishLoad() {
        doneFlag = true;
        if(!busyFlag) {
            busyFlag = true;
            host.releaseResources();
        }
    }
    
    public final void refreshText() {
        textTable.setTimestamp(errorCode, session.getCacheStamp());
    }
    
    public final void resetLoad() {
        if((phase == 5) || (phase == 6)) {
            phase = 5;
            if(panel.isReady()) {
                panel.refresh();
                panel.clearScreen();
            }
        }
    }
    
    public final boolean isOpen() {
        return loadingFlag;
    }
    
    public final void applyResult(PupSegment pu, boolean flag) {
        phase = 5;
        loadingFlag = false;
        Stats.sentTotal ++;
        flushQueue();
        sender.track(pu);
        if(flag) {
            comms.addSecondary(pu);
        } else {
            comms.addPrimary(pu);
        }
        
        doneFlag = false;
        panel.handleEvent(pu);
        panel.refresh();
        textTable.prepare();
        panel.clearScreen();
    }
    
    public final boolean handleResponse(PupSegment pu) throws BufferException {
        int off;
        int[] vals;
        boolean result = false;
        phase = 5;
        if(loadingFlag) {
            result = true;
        } else {
            loadingFlag = true;
            Stats.sentTotal ++;
            vals = pu.getWords();
            if(vals.length == 0) {
                return result;
            }
            
            off = vals[1];
            PacketBundle ek = sender.findBundle(off);
            if(ek == null) {
                return result;
            }
            
            if(ek instanceof Endpoint) {
                Endpoint cica = (Endpoint)ek;
                int flag = pu.flagA;
                if((flag != 16) || (cica.mode != 0)) {
                    throw new BufferException(-43);
                }
                
                result = textTable.canAccept(pu.index, cica);
                panel.refresh();
            }
        }
        
        return result;
    }
    
    public final void tryNext() throws BufferException {
        int cnt;
        if((cnt = session.pollItem()) != -1) {
            host.requestEntryNow(cnt);
        } else {
            host.prepareRender();
            phase = 4;
            panel.disposeView();
            session.requestSelected();
        }
    }
    
    public final void enterWaiting() {
        phase = 7;
        panel.onRestore();
    }
    
    public final void enterRetry() {
        phase = 4;
        panel.disposeView();
    }
    
    public final void enterVerify() {
        Stats.markSendTime();
        phase = 6;
        panel.clearScreen();
    }
    
    public final void ackPacket(PacketBundle ek) {
        ek.status = 0;
        phase = 5;
        panel.setLayer(ek);
        session.cancelItem(ek.id);
    }
    
    public final void enterIdle() {
        phase = 5;
        panel.flush();
    }
    
    public final void enterLoading() {
        phase = 7;
        panel.onSuspend();
    }
    
    public final void failNoConnection() {
        fail(600);
    }
    
    public final void failTimeout() {
        fail(601);
    }
    
    public final void failRefused() {
        fail(602);
    }
    
    public final void showError(String msg) {
        if(phase == 10) {
            return;
        }
        
        phase = 10;
        errorCode = 602;
        StringBuffer buf = new StringBuffer();
        if(msg != null) {
            buf.append(msg);
            buf.append(" ");
            if(settings.fullscreen) {
                buf.append(textTable.getName(4));
            } else {
                buf.append(textTable.getName(5));
            }
        }
        
        panel.showMessage(buf.toString());
    }
    
    public final void failUnknown() {
        fail(603);
    }
    
    public final void enterSettle() {
        phase = 9;
        panel.clearScreen();
    }
    
    public final void enterLive() {
        phase = 5;
        panel.clearScreen();
    }
    
    public final synchronized void wakeUp() {
        notify();
    }
    
    public final boolean acceptHeader(PayloadPacket pkt) {
        return sender.matchesHeader(pkt.packetId);
    }
    
    public final boolean acceptReply(PayloadPacket pkt) {
        return sender.matchesReply(pkt.packetId);
    }
    
    public final boolean checkSlot(int slot) {
        return sender.hasSlot(slot);
    }
    
    public final boolean checkBank(int bank) {
        return sender.hasBank(bank);
    }
    
    public final synchronized void enqueue(int idx, CachedImage cimg) {
        synchronized(queue) {
            queue.add(idx, -1, cimg);
        }
        
        notify();
    }
    
    public final boolean sendPacket(PacketBundle ek) {
        Stats.markSendTime();
        boolean flag = true;
        if(flag = sender.canSend(ek.id)) {
            comms.routeItem(ek);
            if(ek instanceof ReplaceableSegment) {
                ReplaceableSegment dj = (ReplaceableSegment)ek;
                PacketBundle ek1 = session.getRecord(dj.replaceId);
                comms.routeItem(ek1);
            }
        }
        
        return flag;
    }
    
    public final void run() {
        int len = 0;
        
        while(!stopped) {
            try {
                for(len = 0; len == 0; ) {
                    short[] pkts;
                    int dex = 0;
                    synchronized(sender) {
                        pkts = sender.takeUpdates(slotBuffer);
                        if((dex = slotBuffer[0]) != 0) {
                            Stats.sendBytes += dex;
                            session.sendUpdate(dex, pkts);
                        }
                        
                        pkts = sender.takeBatches(slotBuffer);
                        if((dex = slotBuffer[0]) != 0) {
                            Stats.sendBytes += dex;
                            session.sendBatch(dex, pkts);
                        }
                        
                        pkts = sender.takeData(slotBuffer);
                        if((dex = slotBuffer[0]) != 0) {
                            Stats.sendBytes += dex;
                            session.sendData(dex, pkts);
                        }
                        
                        pkts = sender.takeDeltas(slotBuffer);
                        if((dex = slotBuffer[0]) != 0) {
                            Stats.sendBytes += dex;
                            session.sendDelta(dex, pkts);
                        }
                    }
                    
                    if(stopped) {
                        break;
                    }
                    
                    dex = 0;
                    CachedImage[] imgs = null;
                    synchronized(queue) {
                        if((dex = queue.size()) != 0) {
                            imgs = new CachedImage[dex];
                            dex = 0;
                            while(!queue.isEmpty()) {
                                CachedImage cimg;
                                if(((cimg = (CachedImage)queue.poll()) != null)
                                    && cimg.decode()) {
                                    imgs[dex++] = cimg;
                                }
                            }
                        }
                    }
                    
                    if((imgs != null) && (dex > 0)) {
                        panel.setItems(imgs);
                    }
                    
                    if(stopped) {
                        break;
                    }
                    
                    len = (hasPending() || hasQueued())?0:1;
                    if(stopped || (len != 0)) {
                        break;
                    }
                    
                    try {
                        Thread.sleep(500);
                    } catch(InterruptedException ee) {}
                }
                
                synchronized(this) {
                    wait();
                }
            } catch(InterruptedException e) {} catch(OutOfMemoryError oom) {} catch(Exception e) {}
        }
    }
    
    private void flushQueue() {
        synchronized(queue) {
            queue.clear();
        }
    }
    
    private boolean hasQueued() {
        int len;
        
        synchronized(queue) {
            len = queue.size();
        }
        
        if(len != 0) {
            return true;
        } else {
            return false;
        }
    }
    
    private boolean hasPending() {
        int num1, num2;
        num1 = 0;
        num2 = 0;
        int num3 = 0;
        int num4 = 0;
        boolean flag = false;
        synchronized(sender) {
            sender.takeUpdates(slotBuffer);
            num1 = slotBuffer[0];
            sender.takeBatches(slotBuffer);
            num2 = slotBuffer[0];
            sender.takeData(slotBuffer);
            num3 = slotBuffer[0];
            sender.takeDeltas(slotBuffer);
            num4 = slotBuffer[0];
            flag = (((num1 > 0) || (num2 > 0)) || (num3 > 0)) || (num4 > 0);
        }
        
        return flag;
    }
    
    private void startThread() {
        if(stopped) {
            stopped = false;
            thread = new Thread(this, "WorkerThread");
            thread.setPriority(priority);
            thread.start();
        }
    }
    
    private void fail(int code) {
        if(phase == 10) {
            return;
        }
        
        phase = 10;
        errorCode = code;
        StringBuffer buf = new StringBuffer();
        String msg = null;
        if((msg = textTable.getName(0)) != null) {
            buf.append(msg);
            buf.append(" ");
            if(settings.fullscreen) {
                buf.append(textTable.getName(4));
            } else {
                buf.append(textTable.getName(5));
            }
        }
        
        panel.showMessage(buf.toString());
    }
}
