/*
 * Turns user input into game actions, handling some of them on the client and sending the rest
 * through the packet sender. Key presses pass through dispatchAction, which converts the key with
 * the sender and passes the result to processAction. The try methods serve direct requests: each
 * does nothing until the client has started, shows the offline notice when offline, and otherwise
 * counts the action and sends or handles it. The session, inventory and view are shared with the
 * rest of the client, and every caught error is passed to the game's handleError.
 */
package net.belralia.client;

import net.belralia.client.comms.PacketSender;
import net.belralia.shared.ProtocolException;

public final class ActionDispatcher
{
	private GameClient game;
	private PacketSender comms;
	private GameView view;
	private Inventory inventory;
	private Session session;
	
	public ActionDispatcher(GameClient game, PacketSender comms, GameView view, Inventory inventory, Session session)
	{
		this.game = game;
		this.comms = comms;
		this.view = view;
		this.inventory = inventory;
		this.session = session;
	}
	
	/**
	 * Compares the view's current shape with the expected value from compareSizes and tells the
	 * session the outcome; for example, an 800x480 view gives 1, so an expected 0 counts as a
	 * mismatch.
	 */
	public final boolean isSizeMatching(int orientation)
	{
		int actual = compareSizes(view.getWidth(), view.getHeight());
		
		if (actual != orientation)
		{
			boolean matching = false;
			session.onOrientationMismatch();
			return matching;
		}
		else
		{
			boolean matching = true;
			session.onOrientationMatch();
			return matching;
		}
	}
	
	// 1 when the area is wider than it is tall, otherwise 0.
	public static int compareSizes(int width, int height)
	{
		// A square area, such as 480x480, also gives 0, because only a strictly smaller height
		// sets the result.
		byte result = 0;
		
		if (height < width)
		{
			result = 1;
		}
		
		return result;
	}
	
	/**
	 * Only OutOfMemoryError and ProtocolException are caught here, so other runtime exceptions
	 * reach the caller; dispatchActionLogged catches any Exception instead.
	 */
	public final void dispatchAction(int key)
	{
		try
		{
			if (GameClient.isStarted())
			{
				processAction(comms.toAction(key));
			}
		}
		catch (OutOfMemoryError e)
		{
			game.handleError(e);
		}
		catch (ProtocolException e)
		{
			game.handleError(e);
		}
	}
	
	public final void dispatchActionLogged(int key)
	{
		try
		{
			if (GameClient.isStarted())
			{
				processAction(comms.toAction(key));
			}
		}
		catch (OutOfMemoryError e)
		{
			game.handleError(e);
		}
		catch (Exception e)
		{
			game.handleError(e);
		}
	}
	
	/**
	 * Returns true only when the action was actually sent; when offline it shows the notice and
	 * returns false.
	 */
	public final boolean trySendOpcode17()
	{
		boolean sent = false;
		
		try
		{
			if (GameClient.isStarted())
			{
				if (GameClient.isOffline())
				{
					game.showOfflineNotice();
				}
				else
				{
					GameStats.countAction();
					comms.sendAction(17);
					sent = true;
				}
			}
		}
		catch (OutOfMemoryError e)
		{
			game.handleError(e);
		}
		catch (Exception e)
		{
			game.handleError(e);
		}
		
		return sent;
	}
	
	public final boolean trySendOpcode16()
	{
		boolean sent = false;
		
		try
		{
			if (GameClient.isStarted())
			{
				if (GameClient.isOffline())
				{
					game.showOfflineNotice();
				}
				else
				{
					GameStats.countAction();
					comms.sendAction(16);
					sent = true;
				}
			}
		}
		catch (OutOfMemoryError e)
		{
			game.handleError(e);
		}
		catch (Exception e)
		{
			game.handleError(e);
		}
		
		return sent;
	}
	
	/**
	 * Unlike the send methods, this returns true while offline, because showing the notice counts
	 * as handling the request.
	 */
	public final boolean tryUseItem(int x, int y)
	{
		boolean handled = false;
		
		try
		{
			if (GameClient.isStarted())
			{
				if (GameClient.isOffline())
				{
					handled = true;
					game.showOfflineNotice();
				}
				else
				{
					GameStats.countAction();
					handled = comms.useItem(x, y);
					
					if (handled)
					{
						// The session is refreshed only when the sender reports that it used the
						// item.
						session.update();
					}
				}
			}
		}
		catch (OutOfMemoryError e)
		{
			game.handleError(e);
		}
		catch (Exception e)
		{
			game.handleError(e);
		}
		
		return handled;
	}
	
	public final boolean tryUseAt(int x, int y)
	{
		boolean handled = false;
		
		try
		{
			if (GameClient.isStarted())
			{
				if (GameClient.isOffline())
				{
					handled = true;
					game.showOfflineNotice();
				}
				else
				{
					GameStats.countAction();
					handled = comms.useAt(x, y);
					
					if (handled)
					{
						session.update();
					}
				}
			}
		}
		catch (OutOfMemoryError e)
		{
			game.handleError(e);
		}
		catch (Exception e)
		{
			game.handleError(e);
		}
		
		return handled;
	}
	
	public final boolean tryFindAndUse(int x, int y)
	{
		boolean handled = false;
		
		try
		{
			if (GameClient.isStarted())
			{
				if (GameClient.isOffline())
				{
					handled = true;
					game.showOfflineNotice();
				}
				else
				{
					GameStats.countAction();
					int action;
					// findAction returns -1 when nothing at those coordinates maps to an action,
					// and the method then returns false.
					if ((action = comms.findAction(x, y)) != -1)
					{
						handled = true;
						comms.sendAction(action);
					}
				}
			}
		}
		catch (OutOfMemoryError e)
		{
			game.handleError(e);
		}
		catch (Exception e)
		{
			game.handleError(e);
		}
		
		return handled;
	}
	
	/**
	 * The action is counted before the busy check, so input that arrives while the session is busy
	 * is counted but otherwise dropped.
	 */
	private void processAction(int action)
	throws ProtocolException
	{
		GameStats.countAction();
		
		if (!session.isBusy())
		{
			boolean handled;
			switch (action)
			{
				case 14:
					// Paging is tried on the client first; if it fails, the key is sent as scroll
					// action 16, and 15 is likewise sent as 17.
					if (comms.pageUp())
					{
						session.update();
					}
					else if (GameClient.isOffline())
					{
						// While offline, needsConnection decides whether the action can still be
						// sent or only the notice is shown.
						if (comms.needsConnection(16))
						{
							game.showOfflineNotice();
						}
						else
						{
							comms.sendAction(16);
						}
					}
					else
					{
						comms.sendAction(16);
					}
					break;
				case 15:
					if (comms.pageDown())
					{
						session.update();
					}
					else if (GameClient.isOffline())
					{
						if (comms.needsConnection(17))
						{
							game.showOfflineNotice();
						}
						else
						{
							comms.sendAction(17);
						}
					}
					else
					{
						comms.sendAction(17);
					}
					break;
				case 16:
					// With the inventory open, only the inventory scrolls and the view is
					// refreshed; a failed inventory scroll goes straight to sending the action and
					// does not try comms.scrollUp.
					if (inventory.getSelection().isOpen())
					{
						if (handled = inventory.scrollUp())
						{
							view.refresh();
						}
					}
					else if (handled = comms.scrollUp())
					{
						session.update();
					}
					
					if (!handled)
					{
						if (GameClient.isOffline())
						{
							if (comms.needsConnection(action))
							{
								game.showOfflineNotice();
							}
							else
							{
								comms.sendAction(action);
							}
						}
						else
						{
							comms.sendAction(action);
						}
					}
					break;
				case 17:
					if (inventory.getSelection().isOpen())
					{
						if (handled = inventory.scrollDown())
						{
							view.refresh();
						}
					}
					else if (handled = comms.scrollDown())
					{
						session.update();
					}
					
					if (!handled)
					{
						if (GameClient.isOffline())
						{
							if (comms.needsConnection(action))
							{
								game.showOfflineNotice();
							}
							else
							{
								comms.sendAction(action);
							}
						}
						else
						{
							comms.sendAction(action);
						}
					}
					break;
				case 18:
					// The session is updated before the offline check, and the case returns
					// directly, skipping the break.
					session.update();
					
					if (GameClient.isOffline())
					{
						game.showOfflineNotice();
					}
					else
					{
						byte selected = comms.selectedAction();
						
						// selectedAction gives -1 when nothing is selected, and nothing is sent in
						// that case.
						if (selected != -1)
						{
							comms.sendAction(selected);
						}
					}
					
					return;
				default:
					if (GameClient.isOffline())
					{
						if (comms.needsConnection(action))
						{
							game.showOfflineNotice();
						}
						else
						{
							comms.sendAction(action);
						}
					}
					else
					{
						comms.sendAction(action);
					}
			}
		}
	}
}
