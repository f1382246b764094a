/*
 * Sends outgoing packets from a dedicated thread. Each send method builds bytes with PacketBuilder
 * and calls queueBytes, which pushes them onto a ring buffer and notifies the thread; run waits
 * while the queue is empty and writes each popped array to the ByteSink. Note that running is true
 * while stopped: start clears it and launches the thread, and stop sets it, interrupts the thread,
 * then writes any remaining items on the caller's thread. flushPending alone bypasses the queue
 * and writes at once. Every write updates ClientStats counters.
 */
package net.belralia.client.comms;

import net.belralia.client.ClientStats;
import net.belralia.client.RingBuffer;
import net.belralia.shared.ProtocolException;

public final class Transmitter implements Runnable {
	
	private PacketHandler owner;
	private ByteSink sink;
	private RingBuffer outQueue;
	private Thread thread;
	// true while the transmitter is stopped
	private boolean running;
	/**
	 * Starts at -1 so the first queued item is numbered 0.
	 */
	private int sequence = -1;
	
	public Transmitter(final PacketHandler packetReceiver, final ByteSink byteSink) {
		this.owner = packetReceiver;
		this.sink = byteSink;
		this.outQueue = new RingBuffer(30);
		this.running = true;
	}
	
	/**
	 * Acts only when stopped, so repeated calls create no second thread.
	 */
	public final void start() {
		if (this.running) {
			this.running = false;
			(this.thread = new Thread(this, "Transmitter")).start();
		}
	}
	
	/**
	 * The flag is set before the interrupt so the woken loop returns; queued items are then
	 * written synchronously before the buffer is cleared.
	 */
	public final void stop() {
		this.running = true;
		if (this.thread != null) {
			try {
				this.thread.interrupt();
			} catch (Exception ex) {} finally {
				this.thread = null;
			}
		}
		this.drainQueue();
		this.outQueue.clear();
		this.sequence = -1;
	}
	
	public final void sendText(final String text, final long seed) throws ProtocolException {
		this.queueBytes(PacketBuilder.buildHttpRequest(text, seed));
	}
	
	public final void sendExtended(final String name, final int id, final long varA, final long varB, final int f1, final boolean b1, final int dims, final int px, final int py, final boolean b2, final boolean b3, final int flags, final int comp, final int bnum, final byte type, final int rot, final String title, final int iter, final long amount, final String query, final String category, final String tag, final boolean negX, final boolean negY, final String version, final long counter, final long size, final boolean parity, final String primary, final String secondary, final short extraVar, final int sizeValue, final boolean hasExtraSize, final String extraSize) throws ProtocolException {
		this.queueBytes(PacketBuilder.buildProfileUpdate(name, 14, varA, varB, f1, b1, dims, px, (short) py, b2, b3, flags, comp, bnum, type, rot, title, iter, amount, query, category, tag, negX, negY, version, counter, size, parity, primary, secondary, extraVar, 120000, hasExtraSize, extraSize));
	}
	
	/**
	 * id is narrowed to short, so values above 32767 wrap.
	 */
	public final void sendBoolState(final int id, final boolean enabled) throws ProtocolException {
		this.queueBytes(PacketBuilder.buildShortArrayFlagged(3, 1, new short[] { (short) id }, enabled));
	}
	
	public final void sendIntCommand(final int id) throws ProtocolException {
		this.queueBytes(PacketBuilder.buildShortArray(5, 1, new short[] { (short) id }));
	}
	
	/**
	 * Writes a ping immediately on the caller's thread, ahead of anything still queued; a
	 * ProtocolException from building it is ignored.
	 */
	public final void flushPending() {
		try {
			this.dispatchBytes(PacketBuilder.buildPing());
		} catch (ProtocolException ex) {}
	}
	
	public final void sendLongArray(final int id, final long[] values) {
		this.queueBytes(PacketBuilder.buildLongValues(id, values));
	}
	
	public final void sendIntMatrix(final int[][] matrix) {
		this.queueBytes(PacketBuilder.buildIntPairs(matrix));
	}
	
	public final void sendIntPair(final int a, final int b) {
		this.queueBytes(PacketBuilder.buildSlotRequest(a, b));
	}
	
	public final void sendIntPairReversed(final int a, final int b) {
		this.queueBytes(PacketBuilder.buildActionRequest(a, b));
	}
	
	public final void sendIntBoolPair(final int id, final int val, final boolean flag) {
		this.queueBytes(PacketBuilder.buildStateFlag(id, val, flag));
	}
	
	public final void sendShortArray(final int id, final short[] arr) throws ProtocolException {
		this.queueBytes(PacketBuilder.buildShortArray(0, id, arr));
	}
	
	public final void sendShortArrayAlt(final int id, final short[] arr) throws ProtocolException {
		this.queueBytes(PacketBuilder.buildShortArray(4, id, arr));
	}
	
	public final void sendShortArrayOther(final int id, final short[] arr) throws ProtocolException {
		this.queueBytes(PacketBuilder.buildShortArray(1, id, arr));
	}
	
	public final void sendShortArrayThird(final int id, final short[] arr) throws ProtocolException {
		this.queueBytes(PacketBuilder.buildShortArray(2, id, arr));
	}
	
	public final void sendMixedArrays(final int id, final boolean flag, final byte[] b, final String[] s) throws ProtocolException {
		this.queueBytes(PacketBuilder.buildStringList(id, flag, b, s));
	}
	
	public final void sendIntArrayFields(final int id, final int a, final int b, final int[] arr, final int subId) {
		this.queueBytes(PacketBuilder.buildPathUpdate(id, a, b, arr, subId));
	}
	
	public final void sendDoublePair(final double a, final double b) {
		this.queueBytes(PacketBuilder.buildCoordinates(a, b));
	}
	
	/**
	 * Any Throwable from building or queuing is swallowed, so the caller gets no signal of
	 * failure.
	 */
	public final void sendStringPair(final int id, final String s1, final String s2) {
		try {
			this.queueBytes(PacketBuilder.buildChatMessage(id, s1, s2));
		} catch (Throwable t) {}
	}
	
	public final void sendSingleInt(final int id) {
		this.queueBytes(PacketBuilder.buildSimpleRequest(0));
	}
	
	/**
	 * Synchronized so wait releases the monitor, letting queueBytes push and notify while the
	 * thread sleeps.
	 */
	@Override
	public final synchronized void run() {
		while (!this.running) {
			try {
				// A wake-up with the queue still empty makes pop return nothing to send, which the
				// null check below absorbs.
				if (this.outQueue.isEmpty()) {
					this.wait();
				}
				// stop sets the flag before interrupting, so a woken thread exits here instead of
				// sending.
				if (this.running) {
					return;
				}
				final Object data = this.outQueue.pop();
				if (data != null) {
					this.dispatchBytes((byte[]) data);
				}
			} catch (OutOfMemoryError oom) {
				this.owner.onOutOfMemory(oom);
			} catch (InterruptedException ex) {} catch (Exception ex2) {
				this.owner.onException(ex2);
			} finally {
				Thread.yield();
			}
		}
	}
	
	/**
	 * Discards unsent items without stopping the thread.
	 */
	public final synchronized void reset() {
		this.outQueue.clear();
		this.sequence = -1;
	}
	
	/**
	 * When the buffer is full the bytes are dropped and false is returned.
	 */
	private synchronized boolean queueBytes(final byte[] data) {
		boolean added = false;
		try {
			if (!this.outQueue.isFull()) {
				// Pre-increment, then modulo keeps the number in range: at Integer.MAX_VALUE - 1
				// the next value is MAX_VALUE % MAX_VALUE = 0.
				this.sequence = ++this.sequence % Integer.MAX_VALUE;
				added = this.outQueue.push(this.sequence, -1, data);
				this.notify();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return added;
	}
	
	/**
	 * Elapsed wall-clock time of the sink write is added to ClientStats.writeTimeTotal alongside
	 * the packet and byte counts.
	 */
	private synchronized void dispatchBytes(final byte[] data) {
		ClientStats.sentPackets++;
		ClientStats.sentBytes += data.length;
		final long t1 = System.currentTimeMillis();
		this.sink.write(data, data.length);
		final long t2 = System.currentTimeMillis();
		final long elapsed = t2 - t1;
		ClientStats.writeCount++;
		ClientStats.writeTimeTotal += elapsed;
	}
	
	/**
	 * Any error ends the drain silently; stop then clears whatever remains.
	 */
	private synchronized void drainQueue() {
		try {
			while (!this.outQueue.isEmpty()) {
				final Object data = this.outQueue.pop();
				if (data != null) {
					this.dispatchBytes((byte[]) data);
				}
			}
		} catch (OutOfMemoryError ex2) {} catch (Exception ex) {}
	}
	
}
