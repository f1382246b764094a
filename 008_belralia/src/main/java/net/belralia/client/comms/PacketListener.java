/*
 * Declares the callbacks through which the client comms layer reports connection lifecycle signals
 * (reset, timeout, closed, started, stopped), decoded values and protocol objects, and failures
 * split into out-of-memory, protocol and general exceptions. Each method returns void, so
 * implementations act only through side effects.
 */
package net.belralia.client.comms;

import net.belralia.client.ActionEvent;
import net.belralia.client.ActionUpdate;
import net.belralia.client.comms.protocol.pup.CachedBlob;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PageListPacket;
import net.belralia.shared.ProtocolException;

public interface PacketListener {
	
	void onReset();
	
	void onBoolState(int p0, boolean p1);
	
	void onHeader(int p0, int p1, long p2, int p3, byte p4, int p5);
	
	void onTimeout();
	
	void onClosed();
	
	void onIndex(int p0);
	
	void onIntPair(int p0, int p1);
	
	void onStringEvent(int p0, String p1);
	
	void onEvent(ActionEvent p0);
	
	void onFragmentRetry(CachedBlob p0);
	
	void onFragment(CachedBlob p0);
	
	void onChunk(CachedBlob p0);
	
	void onData(ActionUpdate p0);
	
	void onCode(int p0);
	
	void onStarted();
	
	void onStopped();
	
	void onPacket(PUPRawPacket p0);
	
	void onNotice(PageListPacket p0);
	
	/**
	 * Takes the Error itself rather than an Exception, so memory exhaustion reaches listeners
	 * apart from onException.
	 */
	void onOutOfMemory(OutOfMemoryError p0);
	
	void onProtocolError(ProtocolException p0);
	
	void onException(Exception p0);
	
}
