/*
 * Timer task that opens its stored URL through the host without the follow-up notice, then
 * disconnects the client engine, and swallows any exception.
 */
package net.belralia.platform.javame;

import java.util.TimerTask;

final class DelayedCallbackTask extends TimerTask
{
	private final String url;
	private final PlatformHost host;

	DelayedCallbackTask(PlatformHost host, String url) {
		this.host = host;
		this.url = url;
	}

	public final void run() {
		try {
			host.setFlag(url, false);
			PlatformHost.getEngine(host).disconnect();
		} catch (Exception e) {
		}
	}
}
