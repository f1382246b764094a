/*
 * Fetches one position fix on a background thread and hands it to the result listener given to
 * onEvent. Each onEvent call stores the listener and starts a new thread. run asks for a provider
 * with 500-metre horizontal accuracy and waits at most 30 seconds for a fix. A missing provider,
 * an invalid fix or any exception ends the thread without calling the listener.
 */
package net.belralia.platform.javame;

import javax.microedition.location.Coordinates;
import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationProvider;

import net.belralia.client.EventListener;
import net.belralia.client.LocationResult;

public class LocationRetriever implements Runnable, EventListener
{
	private LocationResult listener;
	private Thread thread;

	public final void onEvent (LocationResult listener) {
		this.listener = listener;
		thread = new Thread (this, "LocatorThread");
		thread.start ();
	}

	public void run() {
		try {
			Criteria  criteria = new Criteria();
			criteria.setHorizontalAccuracy(500);

			try {
				LocationProvider locationProvider = LocationProvider.getInstance(criteria);
				if (locationProvider != null) {
					Location location = locationProvider.getLocation(30);
					if (location.isValid()) {
						
						// Latitude starts at the -1.0 marker, so a fix without qualified
						// coordinates keeps it and fails the check below, and the listener is not
						// called.
						double latitude = -1.0D, longitude = 0.0D;
						Coordinates position = location.getQualifiedCoordinates();
						if (position != null) {
							latitude = position.getLatitude();
							longitude = position.getLongitude();
						}

						if (latitude != -1.0 && longitude != -1.0)
							listener.onLocation(latitude, longitude);
					} else {
						// Invalid location: the extra information is read but not used.
						location.getExtraInfo("text/plain");
					}

				}
			} catch (LocationException e) {
				e.toString();
			}

		} catch(Exception ex) {
			ex.toString();
		}	
		
		thread = null;
	}
}
