/*
 * Handles the Ok and Exit commands of the confirmation alert from PlatformHost.setEntryName: Ok
 * reports true with the stored pending code to the engine, anything else reports false with -1,
 * and the pending code is then cleared.
 */
package net.belralia.platform.javame;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class AlertCommandListener implements CommandListener
{
	private final PlatformHost host;

	AlertCommandListener(PlatformHost host) {
		this.host = host;
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command.getCommandType() == Command.OK)
			PlatformHost.getEngine(host).processResponse(true, PlatformHost.getPendingCode(host));
		else
			PlatformHost.getEngine(host).processResponse(false, -1);

		PlatformHost.clearPendingCode(host, -1);
	}
}
