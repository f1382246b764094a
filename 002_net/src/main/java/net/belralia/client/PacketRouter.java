/*
 * Sorts incoming server packets and maps device keys to small action numbers for a Canvas.
 * Compressed image packets are rebuilt from numbered fragments and sent to the connection by type.
 * Command and response records are kept in two SlotStacks, and each goes back to the connection
 * when a matching completion or cancel arrives. The state field picks which stack the next request
 * or reply packet attaches to, and previousState lets a cancelled response restore the earlier
 * mode. All instance methods are synchronized on the router.
 */
package net.belralia.client;

import javax.microedition.lcdui.Canvas;

import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.TileImagePacket;
import net.belralia.shared.BitReadException;

public class PacketRouter {
	/**
	 * Modes for state, telling the attach methods which stack's top entry receives packets.
	 */
	private static final int STATE_IDLE = 0;
	private static final int STATE_PENDING_COMMAND = 1;
	private static final int STATE_PENDING_RESPONSE = 2;

	private ServerConnection sink;
	private SlotStack commandQueue;
	private SlotStack responseQueue;
	private TileImagePacket pendingMessage;
	/**
	 * The state just before the latest transition; cancelResponse swaps it back into state.
	 */
	private volatile int previousState;
	private volatile int state;

	private PacketRouter() {
	}

	/**
	 * 16 is the code mapKeyCode returns for the Canvas UP game action.
	 */
	public static boolean isUpKey(int keyCode) {
		if (keyCode == 16) {
			return true;
		}
		return false;
	}

	public static boolean isDownKey(int keyCode) {
		if (keyCode == 17) {
			return true;
		}
		return false;
	}

	/**
	 * True for the mapped codes 14 to 17 (left, right, up and down), so 18 (fire) gives false.
	 */
	public static boolean isDirectionKey(int keyCode) {
		boolean bl = false;
		if (isUpKey(keyCode)) {
			bl = true;
		}
		if (!bl) {
			if (isDownKey(keyCode)) {
				bl = true;
			}

			if (!bl) {
				if (keyCode == 14) {
					bl = true;
				}

				if (!bl) {
					if (keyCode == 15) {
						bl = true;
					}

					if (!bl) {
						return false;
					}
				}
			}
		}

		return true;
	}

	/**
	 * The result 99 means unmapped. Digit characters '0' to '9' give 0 to 9, so 53 gives 5; '*'
	 * gives 10 and '#' gives 11.
	 */
	public static int mapKeyCode(int keyCode, Canvas display) {
		int result = 99;
		if (keyCode >= 48 && keyCode <= 57) {
			// digit keys 0-9
			result = keyCode - 48;
		} else if (keyCode == 42) {
			result = 10;
		} else if (keyCode == 35) {
			result = 11;
		} else {
			// game action fallback
			try {
				// Canvas game actions map as UP to 16, LEFT to 14, DOWN to 17, RIGHT to 15 and
				// FIRE to 18.
				int action = display.getGameAction(keyCode);
				switch (action) {
					case 1:
						result = 16;
						break;
					case 2:
						result = 14;
						break;
					case 6:
						result = 17;
						break;
					case 5:
						result = 15;
						break;
					case 8:
						result = 18;
						break;
					default:
						break;
				}
			} catch (Exception e) {
				// getGameAction may not work for certain key codes
			}

			// fall back to raw device key codes
			if (result == 99) {
				// Reached only when the game action gave no mapping or threw; these raw codes are
				// grouped into 12 or 13.
				switch (keyCode) {
					case -6:
					case -21:
					case -202:
					case 9:
						result = 12;
						break;
					case -7:
					case -22:
					case -203:
					case 10:
						result = 13;
						break;
					default:
						break;
				}
			}
		}

		return result;
	}

	public PacketRouter(ServerConnection sink) {
		this.sink = sink;
		this.commandQueue = new SlotStack(2);
		this.responseQueue = new SlotStack(2);
		this.previousState = 0;
		this.state = 0;
	}

	/**
	 * Drops both stacks and any partly rebuilt image, and returns to idle.
	 */
	public synchronized void reset() {
		this.commandQueue.clearAll();
		this.responseQueue.clearAll();
		this.pendingMessage = null;
		this.previousState = 0;
		this.state = 0;
	}

	/**
	 * Uncompressed packets, and compressed ones that are fragment 0 of a 1-fragment set, are
	 * routed at once. Otherwise extra is the fragment count and variant the index. With extra 3,
	 * fragments 0, 1 and 2 must arrive in order, and fragment 2 is routed. A gap or repeat with
	 * the same id is dropped but keeps the pending data. A new id restarts only on its fragment 0.
	 */
	public synchronized void handleMessage(TileImagePacket packet)
			throws BitReadException {
		if (!packet.isCompressed) {
			this.routeMessage(packet);
			return;
		}
		if (packet.variant == 0 && packet.extra == 1) {
			this.routeMessage(packet);
			return;
		}

		if (this.pendingMessage == null) {
			if (packet.variant == 0) {
				this.pendingMessage = packet;
			}
		} else {
			if (packet.id == this.pendingMessage.id) {
				if (packet.variant == this.pendingMessage.variant + 1) {
					// The merged packet takes its header from the earlier fragments, so routing
					// sees the first fragment's type and size.
					packet.extra = this.pendingMessage.extra;
					packet.sizeX = this.pendingMessage.sizeX;
					packet.sizeY = this.pendingMessage.sizeY;
					packet.isFlipped = this.pendingMessage.isFlipped;
					packet.isTransparent = this.pendingMessage.isTransparent;
					packet.type2 = this.pendingMessage.type2;
					packet.dataLength += this.pendingMessage.dataLength;
					// Earlier data comes first, then this fragment's bytes.
					byte[] combined = new byte[packet.dataLength];
					System.arraycopy(this.pendingMessage.data, 0,
							combined, 0,
							this.pendingMessage.data.length);
					System.arraycopy(packet.data, 0,
							combined, this.pendingMessage.data.length,
							packet.data.length);
					packet.data = combined;
					if (packet.variant != this.pendingMessage.extra - 1) {
						this.pendingMessage = packet;
					} else {
						this.routeMessage(packet);
					}

					return;
				}
			} else {
				if (packet.variant == 0) {
					this.pendingMessage = packet;
				}
			}
		}
	}

	/**
	 * Keyed by request id; when the stack is full the request is ignored and the state is
	 * unchanged.
	 */
	public synchronized void enqueueCommand(PUPRawPacket request) {
		if (!this.commandQueue.isFull()) {
			CompositePacket composite = new CompositePacket(request);
			this.commandQueue.push(request.id, composite);
			this.previousState = this.state;
			this.state = STATE_PENDING_COMMAND;
		}
	}

	/**
	 * Stores the packet on the top entry of the stack named by the current state; idle ignores it.
	 */
	public synchronized void attachRequestPacket(PUPRawPacket packet) {
		switch (this.state) {
			case STATE_IDLE: {
				return;
			}
			case STATE_PENDING_COMMAND: {
				CompositePacket composite;
				if ((composite = (CompositePacket) this.commandQueue.peek()) != null) {
					composite.pending = packet;
				}
				break;
			}
			case STATE_PENDING_RESPONSE: {
				BaseResponse response;
				if ((response = (BaseResponse) this.responseQueue.peek()) != null) {
					response.pending = packet;
				}
			}
			default: {
				return;
			}
		}
	}

	/**
	 * Same routing as attachRequestPacket, but fills the queued slot instead of pending.
	 */
	public synchronized void attachReplyPacket(PUPRawPacket packet) {
		switch (this.state) {
			case STATE_IDLE: {
				return;
			}
			case STATE_PENDING_COMMAND: {
				CompositePacket composite;
				if ((composite = (CompositePacket) this.commandQueue.peek()) != null) {
					composite.queued = packet;
				}
				break;
			}
			case STATE_PENDING_RESPONSE: {
				BaseResponse response;
				if ((response = (BaseResponse) this.responseQueue.peek()) != null) {
					response.queued = packet;
				}
			}
			default: {
				return;
			}
		}
	}

	/**
	 * Pops entries until one has frameIndex equal to id, and discards the others popped. Flag bit
	 * 0x10 sets mode 1. If nothing matches, the stack ends empty and the state stays unchanged.
	 */
	public synchronized void completeCommand(int id, int flags) {
		CompositePacket composite;
		while ((composite = (CompositePacket) this.commandQueue.pop()) != null) {
			if (composite.frameIndex != id) {
				continue;
			}
			boolean hasFlag;
			if ((flags & 16) != 0) {
				hasFlag = true;
			} else {
				hasFlag = false;
			}

			if (hasFlag) {
				composite.mode = 1;
			} else {
				composite.mode = 0;
			}

			this.previousState = this.state;
			this.state = STATE_IDLE;
			this.sink.dispatchPacket(composite);
			return;
		}
	}

	/**
	 * When the stack is full the packet is ignored, even if its subtype is unknown.
	 */
	public synchronized void enqueueResponse(PUPRawPacket packet) throws BitReadException {
		if (!this.responseQueue.isFull()) {
			BaseResponse response;
			switch (packet.subtype) {
				case 0x01:
					response = new ResourceResponse(packet);
					break;
				case 0x02:
					response = new ListElement(packet);
					break;
				case 0x03:
					response = new TextRecord(packet);
					break;
				case 0x04:
					response = new ChunkedResponse(packet);
					break;
				case 0x05:
					response = new StatsResponse(packet);
					break;
				case 0x06:
					response = new MessageResponse(packet);
					break;
				default:
					// The stack and state are left untouched.
					throw new BitReadException(-223);
			}

			this.responseQueue.push(packet.id, response);
			this.previousState = this.state;
			this.state = STATE_PENDING_RESPONSE;
		}
	}

	/**
	 * Adds the packet to the newest response; with an empty stack it is dropped.
	 */
	public synchronized void dispatchResponse(PUPRawPacket packet) {
		Object obj;
		if ((obj = this.responseQueue.peek()) != null) {
			((BaseResponse) obj).addPacket(packet);
		}
	}

	/**
	 * Pops until a response with this id is found, and discards non-matching ones.
	 */
	public synchronized void cancelResponse(int id) {
		BaseResponse response = null;

		Object obj;
		for (obj = this.responseQueue.pop(); obj != null; obj = this.responseQueue.pop()) {
			response = obj != null ? (BaseResponse) obj : null;
			if (((BaseResponse) obj).id == id) {
				break;
			}

			response = null;
		}

		if (response != null) {
			// swap back to the state before the response was queued
			int restored = this.previousState;
			this.previousState = this.state;
			this.state = restored;
			this.sink.dispatchEvent(response);
		}
	}

	/**
	 * Clears any pending fragments first. type2 0 to 2 goes raw, 3 and 4 go as messages, 9 is
	 * decompressed, 5 to 8 throw -227, and anything else throws -226.
	 */
	private synchronized void routeMessage(TileImagePacket packet) throws BitReadException {
		this.pendingMessage = null;
		boolean flag = false;
		switch (packet.type2) {
			case 0:
			case 1:
			case 2: {
				flag = true;
				break;
			}
			default:
				break;
		}

		if (flag) {
			this.sink.dispatchRaw(packet);
			return;
		}

		flag = false;
		switch (packet.type2) {
			case 3:
			case 4: {
				flag = true;
				break;
			}
			default:
				break;
		}

		if (flag) {
			this.sink.dispatchMessage(packet);
		} else if (packet.type2 == 9) {
			this.deliverData(packet);
		} else {
			flag = false;
			switch (packet.type2) {
				case 5:
				case 6:
				case 7:
				case 8: {
					flag = true;
					break;
				}
				default:
					break;
			}

			if (flag) {
				throw new BitReadException(-227);
			} else {
				throw new BitReadException(-226);
			}
		}

	}

	/**
	 * If decompress returns null, the packet is silently dropped.
	 */
	private synchronized void deliverData(TileImagePacket packet) {
		byte[] decompressed;
		if ((decompressed = ArrayUtil.decompress(packet.data)) != null) {
			this.sink.process(decompressed, decompressed.length);
		}

	}
}
