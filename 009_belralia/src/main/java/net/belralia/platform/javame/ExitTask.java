/*
 * Timer task that calls the host's save, which exits the MIDlet, and ignores exceptions.
 */
package net.belralia.platform.javame;

import java.util.TimerTask;

final class ExitTask extends TimerTask
{
	private final PlatformHost host;

	ExitTask(PlatformHost host) {
		this.host = host;
	}

	public final void run() {
		try {
			host.save();
		} catch (Exception ex) {
		}
	}
}
