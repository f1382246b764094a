package net.belralia.client.comms;

import net.belralia.client.CircularQueue;
import net.belralia.client.Stats;
import net.belralia.shared.BufferException;

public final class Transmitter implements Runnable {
    private CommsConnection listener;
    private ConnectionHandler packetSink;
    private CircularQueue queue;
    private Thread thread;
    private boolean running;
    private int sequence = -1;

    public Transmitter(CommsConnection listener, ConnectionHandler sink) {
        this.listener = listener;
        packetSink    = sink;
        queue         = new CircularQueue(30);
        this.running    = true;
    }

    public final void start() {
        if (running) {
            running = false;
            thread = new Thread(this, "Transmitter");
            thread.start();
        }
    }

    public final void stop() {
        running = true;
        if (thread != null) {
            try {
                thread.interrupt();
            } catch (Exception ignored) {}
            finally {
                thread = null;
            }
        }
        drainQueue();
        queue.clear();
        this.sequence = -1;
    }

    public final void sendStringAndLong(String string, long value) throws BufferException {
        enqueue(PacketBuilder.buildHttpGet(string, value));
    }
    public final void sendLargeRequest(String uri,
                                                   int uriLength,
                                                   long l1,
                                                   long l2,
                                                   int codePage,
                                                   boolean f1,
                                                   int width,
                                                   int height,
                                                   int depth,
                                                   boolean flag4,
                                                   boolean flag5,
                                                   int connectionId,
                                                   int sessionSlot,
                                                   int encoding,
                                                   byte minY,
                                                   int u3_length,
                                                   String u3_string,
                                                   int capDepth,
                                                   long  caps,
                                                   String apps,
                                                   String userName,
                                                   String password,
                                                   boolean flag6,
                                                   boolean flag7,
                                                   String domain,
                                                   long l4,
                                                   long l5,
                                                   boolean flag8,
                                                   String hwId,
                                                   String entId,
                                                   short wanPort,
                                                   int pipeline,
                                                   boolean flag9,
                                                   String shellCwd,
                                                   boolean flag10,
                                                   boolean flag11
    ) throws BufferException {
        byte[] p = PacketBuilder.buildLoginPacket(uri,
                uriLength,
                l1,
                l2,
                codePage,
                f1,
                width,
                height,
                (short) depth,
                flag4,
                flag5,
                connectionId,
                sessionSlot,
                encoding,
                minY,
                u3_length,
                u3_string,
                capDepth,
                caps,
                apps,
                userName,
                password,
                flag6,
                flag7,
                domain,
                l4,
                l5,
                flag8,
                hwId,
                entId,
                wanPort,
                pipeline,
                flag9,
                shellCwd,
                flag10,
                flag11);
        enqueue(p);
    }
    public final void sendShortFlag(int value, boolean flag) throws BufferException {
        enqueue(PacketBuilder.buildShortListFlagged(3, 1, new short[]{(short) value}, flag));
    }
    public final void sendShortValue(int value) throws BufferException {
        enqueue(PacketBuilder.buildShortList(5, 1, new short[]{(short) value}));
    }
    public final void sendPing() {
        try {
            transmit(PacketBuilder.buildPingPacket());
        } catch (BufferException ignored) {}
    }
    public final void sendLongArray(int connId, long[] array) {
        enqueue(PacketBuilder.buildLongsPacket(connId, array));
    }
    public final void sendIntMatrix(int[][] array) {
        enqueue(PacketBuilder.buildPairsPacket(array));
    }
    public final void sendIntPair(int v1, int v2) {
        enqueue(PacketBuilder.buildIdPacket(v1, v2));
    }
    public final void sendIntPairRaw(int v1, int v2) {
        enqueue(PacketBuilder.buildTypePacket(v1, v2));
    }
    public final void sendIntPairFlag(int v1, int v2, boolean flag) {
        enqueue(PacketBuilder.buildFlagPacket(v1, v2, flag));
    }
    public final void sendShorts(int mode, short[] data) throws BufferException {
        enqueue(PacketBuilder.buildShortList(0, mode, data));
    }
    public final void sendShortsAlt(int mode, short[] data) throws BufferException {
        enqueue(PacketBuilder.buildShortList(4, mode, data));
    }
    public final void sendShortsSecond(int mode, short[] data) throws BufferException {
        enqueue(PacketBuilder.buildShortList(1, mode, data));
    }
    public final void sendShortsThird(int mode, short[] data) throws BufferException {
        enqueue(PacketBuilder.buildShortList(2, mode, data));
    }
    public final void sendBytesAndStrings(int dict_id, boolean flag, byte[] table, String[] strings)
            throws BufferException {
        enqueue(PacketBuilder.buildStringListPacket(dict_id, flag, table, strings));
    }
    public final void sendIntArrayRequest(int scrX,
                                                  int scrY,
                                                  int localX,
                                                  int [] rectOffsets,
                                                  int destCode) throws BufferException {
        enqueue(PacketBuilder.buildPositionsPacket(scrX,
                                                    scrY,
                                                    localX,
                                                    rectOffsets,
                                                    destCode));
    }
    public final void sendDoublePair(double v1, double v2) {
        enqueue(PacketBuilder.buildCoordinatesPacket(v1, v2));
    }
    public final void sendStringPair(int connId, String data, String path) {
        try {
            enqueue(PacketBuilder.buildChatPacket(connId, data, path));
        } catch (Throwable ignored) {}
    }
    public final void sendOpcode(int opCode) {
        enqueue(PacketBuilder.buildSinglePacket(0));
    }

    public final synchronized void run() {
        while (!running) {
            try {
                if (queue.isEmpty()) {
                    wait();
                }
                if (running) {
                    return;
                }
                Object p = queue.poll();
                if (p != null) {
                    transmit((byte[]) p);
                }
            } catch (OutOfMemoryError error) {
                listener.reportOutOfMemory(error);
            } catch (InterruptedException ex) {
            } catch (Exception ex) {
                listener.reportException(ex);
            } finally {
                Thread.yield();
            }
        }
    }

    public final synchronized void reset() {
        queue.clear();
        sequence = -1;
    }

    private synchronized boolean enqueue(byte[] p) {
        boolean status = false;
        try {
            if (!queue.isFull()) {
                this.sequence = ++this.sequence % Integer.MAX_VALUE;
                status = queue.add(sequence, -1, p);
                notify();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

//  ##########################
//          PRIVATE  API
//  ##########################

    private synchronized void transmit(byte[] p) {
        Stats.ackCount++;
        Stats.retryCount+=p.length;
        long t1 = System.currentTimeMillis();
        packetSink.receiveBytes(p, p.length);
        long t2 = System.currentTimeMillis();
        Stats.errorCount++;
        Stats.startTime+=(t2-t1);
    }

    private synchronized void drainQueue() {
        try {
            while (!queue.isEmpty()) {
                Object p = queue.poll();
                if (p != null ) {
                    transmit((byte[]) p);
                }
            }
        } catch (OutOfMemoryError ignored) {
        } catch (Exception ignored) {
        }
    }
}
