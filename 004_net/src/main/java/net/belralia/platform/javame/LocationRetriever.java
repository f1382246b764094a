/*
 * Fetches one device position on a background thread started by onSelect and passes latitude and
 * longitude to the given PositionListener. Each onSelect call starts a new thread. If there is no
 * provider, the fix is invalid, there are no coordinates, or an exception occurs, the callback is
 * not called.
 */
package net.belralia.platform.javame;

import javax.microedition.location.Coordinates;
import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationProvider;

import net.belralia.client.PositionListener;
import net.belralia.client.SelectionListener;

public class LocationRetriever implements Runnable, SelectionListener
{
	private PositionListener callback;
	private Thread thread;

	public LocationRetriever()
	{
	}
	
	public final void onSelect(PositionListener callback)
	{
		this.callback = callback;
		thread = new Thread(this, "LocatorThread");
		thread.start();
	}

	public void run()
	{
		try
		{
			Criteria criteria = new Criteria();
			// Asks for a provider that can meet 500-metre horizontal accuracy. A null provider
			// means none matched, and nothing is reported.
			criteria.setHorizontalAccuracy(500);
			
			LocationProvider provider = LocationProvider.getInstance(criteria);
			if (provider != null)
			{
				// Waits up to 30 seconds for a fix, since this timeout is given in seconds.
				Location found = provider.getLocation(30);
				if (found.isValid())
				{
				  // Latitude starts at the -1.0 sentinel, so when there are no coordinates the
				  // check below fails and the callback is skipped.
				  double latitude = -1.0, longitude = 0;
				  double targetlat = -1.0, targetlon = -1.0;
				    
			    Coordinates coords = found.getQualifiedCoordinates();
			    if (coords != null)
			    {
			    	latitude = coords.getLatitude();
			    	longitude = coords.getLongitude();
			    }
			       
				  // Both values must differ from -1.0. For example, a fix at latitude 51.5 and
				  // longitude -1.0 is not reported.
				  if ((latitude != targetlat) && (longitude != targetlon))
					  callback.setPosition(latitude, longitude);
				}
				else
					found.getExtraInfo("text/plain");
			}
		}
		catch (LocationException le)
		{
			le.toString();
		}
		catch (Exception e)
		{
			e.toString();
		}
		// Clears the thread reference once this lookup ends, whatever its outcome.
		thread = null;
	}
}
