/*
 * Turns key presses and pointer positions into game actions while NavigationController reports
 * busy, routing each one through the connection's lookups and the menu's states. Key handlers map
 * a key to an action index and pass it to dispatchAction. For actions 14 to 18, the connection or
 * the text panel may claim the input first; other actions go straight to applyAction. applyAction
 * asks the connection to fill a single x/y slot for the action, then either dispatches it on the
 * connection, posts it to the game, or has the game process its queue. Errors are handed to the
 * game controller rather than thrown.
 */
package net.belralia.client;

import net.belralia.client.comms.PacketBuilder;
import net.belralia.shared.BufferException;

public final class TurnController {
	private NavigationController game;
	private PacketBuilder connection;
	private ViewCallback screen;
	private TextRenderer panel;
	private ClientWorker menu;
	/**
	 * One-element arrays used as out-parameters for fillSlots; each holds -1 until the first fill.
	 */
	private int[] xCoords;
	private int[] yCoords;

	public TurnController(NavigationController game, PacketBuilder connection, ViewCallback screen, TextRenderer panel, ClientWorker menu) {
		this.game = game;
		this.connection = connection;
		this.screen = screen;
		this.panel = panel;
		this.menu = menu;
		this.xCoords = new int[]{-1};
		this.yCoords = new int[]{-1};
	}

	public final boolean isTurnSet(int orientation) {
		// Returns whether the screen's orientation matches, switching the menu to live mode if it
		// does and to settle mode if it does not.
		if(getOrientation(this.screen.getWidth(), this.screen.getHeight()) != orientation) {
			this.menu.enterSettle();
			return false;
		} else {
			this.menu.enterLive();
			return true;
		}
	}

	// 1 when the area is wider than it is tall, otherwise 0
	public static int getOrientation(int width, int height) {
		return height < width ? 1 : 0;
	}

	public final void handleKeyA(int key) {
		try {
			if(NavigationController.isBusy()) {
				this.dispatchAction(this.connection.lookupIndex(key));
			}
		} catch(OutOfMemoryError e) {
			this.game.onOutOfMemory(e);
			return;
		} catch(BufferException e) {
			this.game.onFailure(e);
			return;
		}
	}

	public final void handleKeyB(int key) {
		try {
			if(NavigationController.isBusy()) {
				this.dispatchAction(this.connection.lookupIndex(key));
			}
		} catch(OutOfMemoryError e) {
			this.game.onOutOfMemory(e);
			return;
		} catch(Exception e) {
			this.game.onException(e);
			return;
		}
	}

	public final boolean tryAdvance() {
		boolean handled = false;
		try {
			if(NavigationController.isBusy()) {
				handled = true;
				// The same action dispatchAction falls back to for keys 15 and 17; tryRetreat uses
				// 16, the fallback for 14 and 16.
				this.applyAction(17);
			}
		} catch(OutOfMemoryError e) {
			this.game.onOutOfMemory(e);
			return handled;
		} catch(Exception e) {
			this.game.onException(e);
			return handled;
		}

		return handled;
	}

	public final boolean tryRetreat() {
		boolean handled = false;
		try {
			if(NavigationController.isBusy()) {
				handled = true;
				this.applyAction(16);
			}
		} catch(OutOfMemoryError e) {
			this.game.onOutOfMemory(e);
			return handled;
		} catch(Exception e) {
			this.game.onException(e);
			return handled;
		}

		return handled;
	}

	public final boolean tryMoveA(int x, int y) {
		boolean handled = false;
		try {
			if(NavigationController.isBusy()) {
				Stats.markSendTime();
				if(handled = this.connection.isPendingCommand(x, y)) {
					this.menu.enterVerify();
				}
			}
		} catch(OutOfMemoryError e) {
			this.game.onOutOfMemory(e);
			return handled;
		} catch(Exception e) {
			this.game.onException(e);
			return handled;
		}

		return handled;
	}

	public final boolean tryMoveB(int x, int y) {
		boolean handled = false;
		try {
			if(NavigationController.isBusy()) {
				Stats.markSendTime();
				if(handled = this.connection.isPendingUpdate(x, y)) {
					this.menu.enterVerify();
				}
			}
		} catch(OutOfMemoryError e) {
			this.game.onOutOfMemory(e);
			return handled;
		} catch(Exception e) {
			this.game.onException(e);
			return handled;
		}

		return handled;
	}

	public final boolean tryMoveC(int x, int y) {
		boolean handled = false;
		try {
			if(NavigationController.isBusy()) {
				int action;
				// getCount returns -1 when no action applies at the point; any other value is
				// applied as the action.
				if((action = this.connection.getCount(x, y)) != -1) {
					handled = true;
					this.applyAction(action);
				}
			}
		} catch(OutOfMemoryError e) {
			this.game.onOutOfMemory(e);
			return handled;
		} catch(Exception e) {
			this.game.onException(e);
			return handled;
		}

		return handled;
	}

	private void dispatchAction(int action) throws BufferException {
		Stats.markSendTime();
		// While the menu is in its failed state, every key is ignored.
		if(!this.menu.isFailed()) {
			switch(action) {
				case 14:
					boolean connected;
					// If the connection reports connected, the menu enters verify and nothing more
					// happens; otherwise the key falls back to action 16. Case 15 does the same
					// with isFull and action 17.
					if(connected = this.connection.isConnected()) {
						this.menu.enterVerify();
						return;
					}

					this.applyAction(16);
					return;
				case 15:
					boolean full;
					if(full = this.connection.isFull()) {
						this.menu.enterVerify();
						return;
					}

					this.applyAction(17);
					return;
				case 16:
					int retreatAction = action;
					boolean retreated;
					// While the panel's layout is active the panel decides, and otherwise the
					// connection does; if neither claims the key, action 16 itself is applied.
					if(this.panel.getLayoutState().isActive()) {
						if(retreated = this.panel.isReady()) {
							this.screen.clearScreen();
						}
					} else if(retreated = this.connection.isBusy()) {
						this.menu.enterVerify();
					}
					if(!retreated) {
						this.applyAction(retreatAction);
					}

					return;
				case 17:
					int advanceAction = action;
					boolean advanced;
					if(this.panel.getLayoutState().isActive()) {
						if(advanced = this.panel.isBusy()) {
							this.screen.clearScreen();
						}
					} else if(advanced = this.connection.isReady()) {
						this.menu.enterVerify();
					}
					if(!advanced) {
						this.applyAction(advanceAction);
					}

					return;
				case 18:
					this.menu.enterVerify();
					// Action 18 enters verify and then applies whatever status the connection
					// reads.
					this.applyAction(this.connection.readStatus());
					return;
				default:
					this.applyAction(action);
					return;
			}
		}
	}

	private void applyAction(int action) throws BufferException {
		Stats.markSendTime();
		if(this.connection.fillSlots(action, this.xCoords, this.yCoords)) {
			int x = this.xCoords[0];
			int y = this.yCoords[0];
			// Coordinates go in as (y, x). Flagged slots, and any slot while the game is not
			// running, go straight to the connection. Otherwise column 0 or two-player slots are
			// posted as events, and the rest make the game process its queue.
			if(this.connection.isFlagged(y, x)) {
				this.connection.dispatch(y, x);
			} else if(!NavigationController.isRunning()) {
				this.connection.dispatch(y, x);
			} else {
				int column = x;
				if(x == 0) {
					this.game.postEvent(y, x);
				} else if(PacketBuilder.isTwoPlayer(y, column)) {
					this.game.postEvent(y, x);
				} else {
					this.game.processQueue();
				}
			}
		} else if(NavigationController.isRunning()) {
			this.game.processQueue();
		}

	}
}
