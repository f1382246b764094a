/*
 * Runs a chunked upload as a state machine that a scheduler steps through by calling run once per
 * step, with each network-facing step re-queuing itself through sessionHost.schedule. State 2
 * writes a login packet. State 3 reads server packets and answers each acknowledgement with the
 * next chunk or a final commit packet. States 4, 5 and 6 clean up and report success, an error
 * code or cancellation through the callback. The volatile state field is shared with cancel, which
 * can be called from another thread, and setState never moves the state away from 6.
 */
package net.belralia.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import net.belralia.client.comms.protocol.pup.PacketParser;

public abstract class ChunkedTransfer implements Scheduler.Task {

	protected String address;
	protected Scheduler.Listener sessionHost;
	private long sessionId;
	protected String token;
	private String sessionKey;

	/**
	 * Values used by run: 2 = send login, 3 = exchanging packets, 4 = finished with a status
	 * message, 5 = failed with errorCode, 6 = cancelled, 7 = cleaned up.
	 */
	protected volatile int state;

	protected short chunkCount;
	protected long totalSize;

	protected InputStream sourceStream;
	protected OutputStream outputStream;
	protected InputStream inputStream;

	private int chunkSize;
	private byte[] outBuffer;
	private byte[] chunkBuffer;
	private PacketParser packetParser;
	private Packets.ByteWriter checksum;
	protected byte[] readBuffer;

	private long bytesSent;
	private int chunksRead;
	private int remoteOffset;
	private int errorCode;
	private String statusMessage;
	protected byte[] scratchBuffer;
	protected int pendingCount;

	protected TransferCallback callback;

	public ChunkedTransfer(int timeout, long password, String address, String token, Scheduler.Listener listener, TransferCallback callback) {
		this.sessionId = password;
		this.sessionKey = token;
		this.address = address;

		// Host and port are parsed but not kept; a malformed port still throws
		int sepIndex;
		if ((sepIndex = address.indexOf(":")) != -1) {
			String host = address.substring(0, sepIndex);
			int port = Integer.parseInt(address.substring(sepIndex + 1));
		}

		sessionHost = listener;
		this.callback = callback;
		state = 0;
		bytesSent = 0L;
		chunkSize = pickBufferSize(ClientSettings.uploadChunkSize);
		chunkBuffer = new byte[chunkSize];
		// outBuffer receives every encoded packet through the checksum writer that wraps it, and
		// it is sized 16 bytes beyond a full chunk.
		outBuffer = new byte[chunkSize + 16];
		readBuffer = new byte[512];
		packetParser = new PacketParser(2048, 1024);
		checksum = new Packets.ByteWriter(outBuffer);
	}

	// Halves the requested size until it fits in free memory, but never below 512
	private static int pickBufferSize(int requestedSize) {
		int size = requestedSize;
		Runtime runtime = Runtime.getRuntime();

		// Example with a requested size of 8192 and 20000 bytes free: each of 8192, 4096, 2048 and
		// 1024 plus 25600 exceeds 20000, so the size halves down to 512 and stops there.
		while (runtime.freeMemory() <= (long) (size + 25600)) {
			size >>= 1;
			if (size <= 512) {
				size = 512;
				break;
			}
		}

		return size;
	}

	protected int readInput() throws IOException {
		int bytesRead = inputStream.read(readBuffer, 0, readBuffer.length);
		return bytesRead;
	}

	/**
	 * All exceptions end the same way: the streams are closed and one failure callback reports the
	 * kind of error.
	 */
	protected final void run() {
		try {
			switch (state) {
			case 2:
				callback.onConnected();
				// setState leaves a cancel made during onConnected in place, so the next run
				// reports the cancellation instead of continuing.
				setState(3);
				// Resetting rewinds the writer so the packet starts at outBuffer[0]; the write
				// method returns the packet's length.
				checksum.reset();
				int loginSize = PendingCommand.writeLoginPacket(
						sessionId,
						sessionKey,
						totalSize,
						token,
						chunkSize,
						chunkCount,
						checksum
				);
				writeOutput(outBuffer, 0, loginSize);
				sessionHost.schedule(this);
				break;

			case 3:
				int bytesRead;
				// readInput reads at most 512 bytes; end of stream means the server went away, so
				// the transfer fails with error code 1.
				if ((bytesRead = readInput()) != -1) {
					packetParser.append(readBuffer, bytesRead);

					boolean hasPacket;
					Packets.Packet packet;
					// Handles every complete packet already buffered, as long as the state stays
					// 3: type 11 supplies the remote offset and starts the first chunk, 13
					// acknowledges a chunk, 15 ends with a "name:title" message and 16 ends with
					// an error code.
					do {
						if (!(hasPacket = packetParser.hasPacket())) {
							packet = null;
							break;
						}

						if ((packet = PacketParser.parse(packetParser.current())) == null) {
							packet = null;
							break;
						}

						packetParser.consume(packet.getSize());
						Packets.TypedPacket typedPacket;
						switch ((typedPacket = packet).type) {
						case 11:
							Packets.SmallIntPacket serverId = (Packets.SmallIntPacket) typedPacket;
							remoteOffset = serverId.value;
							sendNextChunk();
							break;
						case 13:
							// chunksRead counts from 1, so with 3 chunks the third acknowledgement
							// triggers the commit packet.
							if (chunksRead < chunkCount) {
								sendNextChunk();
							} else {
								checksum.reset();
								int commitSize = PendingCommand.writeTextPacket(remoteOffset, token, checksum);
								writeOutput(outBuffer, 0, commitSize);
								sessionHost.schedule(this);
							}
							break;
						case 15:
							Packets.StringPairPacket errorPkt = (Packets.StringPairPacket) typedPacket;
							state = 4;
							errorCode = 0;
							statusMessage = errorPkt.name + ":" + errorPkt.title;
							sessionHost.schedule(this);
							break;
						case 16:
							Packets.IntPacket ack = (Packets.IntPacket) typedPacket;
							state = 5;
							errorCode = ack.value;
							sessionHost.schedule(this);
							break;
						default:
							break;
						}
					} while (state == 3);

					// No complete packet is left and nothing has finished, so the task is queued
					// again to read more input.
					if (packet == null && state == 3) {
						sessionHost.schedule(this);
					}
				} else {
					errorCode = 1;
					setState(5);
					sessionHost.schedule(this);
				}
				break;

			case 4:
				cleanup();
				callback.onComplete(statusMessage);
				break;

			case 5:
				cleanup();
				callback.onError(errorCode);
				break;

			case 6:
				cleanup();
				callback.onError(6);
				break;

			default:
				break;
			}
		} catch (AbortException ec) {
			cleanup();
			callback.onFailure(0);
		} catch (OutOfMemoryError oom) {
			cleanup();
			callback.onOutOfMemory(oom);
		} catch (Exception ex) {
			ex.printStackTrace();
			cleanup();
			callback.onFailure(1);
		}
	}

	/**
	 * Only flags the transfer; the change takes effect the next time run executes, which then
	 * reports onError(6).
	 */
	public final void cancel() {
		state = 6;
	}

	protected final void setState(int newState) {
		if (state != 6) {
			state = newState;
		}
	}

	protected final void computeChunkCount() {
		float quotient = (float) totalSize / chunkSize;
		// Example: 10000 bytes in 4096-byte chunks gives 2.44, rounded up to 3.
		chunkCount = (short) ((int) Math.ceil(quotient));
	}

	/**
	 * Close errors are ignored and each stream is nulled, so a second cleanup does nothing more.
	 */
	protected void cleanup() {
		setState(7);
		closeSource();

		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (IOException ignored) {
			} finally {
				outputStream = null;
			}
		}

		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException ignored) {
			} finally {
				inputStream = null;
			}
		}

		System.gc();
	}

	private void closeSource() {
		if (sourceStream != null) {
			try {
				sourceStream.close();
			} catch (IOException ignored) {
			} finally {
				sourceStream = null;
			}
		}
	}

	/**
	 * An empty source throws here; run catches it and reports onFailure(1). After each chunk the
	 * task waits in state 3 for its acknowledgement.
	 */
	private void sendNextChunk() throws IOException {
		chunksRead++;
		int bytesRead;
		if ((bytesRead = readChunk()) == -1) {
			throw new IllegalStateException("sendNextChunk : no bytes read from input");
		} else {
			checksum.reset();
			int payloadSize = PendingCommand.writeDataPacket(remoteOffset, chunksRead, bytesRead, chunkBuffer, checksum);
			writeOutput(outBuffer, 0, payloadSize);
			bytesSent += (long) bytesRead;
			
			// Progress bucket in steps of 20 percent; computed but not used
			@SuppressWarnings("unused")
			int progressStep;
			long sent = bytesSent;
			long total = totalSize;
			long progress = bytesSent;
			int percentage = (int) Math.floor((double) sent / (double) total * 100.0D);
			if (percentage < 20) {
				progressStep = 1;
			} else if (percentage < 40) {
				progressStep = 2;
			} else if (percentage < 60) {
				progressStep = 3;
			} else if (percentage < 80) {
				progressStep = 4;
			} else {
				progressStep = 5;
			}

			callback.onProgress(bytesSent, totalSize);
			sessionHost.schedule(this);
		}
	}

	// Fills the chunk buffer until it is full or the source ends; -1 if nothing was read
	private int readChunk() throws IOException {
		int total = 0;
		// read may return fewer bytes than asked for, so the loop keeps reading. Only the final
		// chunk can come back short.
		while (total < chunkBuffer.length) {
			int n = sourceStream.read(chunkBuffer, total, chunkBuffer.length - total);
			if (n == -1) {
				break;
			}
			total += n;
		}
		return total == 0 ? -1 : total;
	}

	private void writeOutput(byte[] buffer, int offset, int length) throws IOException {
		outputStream.write(buffer, 0, length);
		outputStream.flush();
	}

}
