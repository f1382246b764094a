/*
 * Stand-in for JSR 179's LocationProvider (a GPS device, which MicroEmulator 2.0.4 lacks and no
 * registry serves): the members the client calls. Its one provider, whatever the criteria, reports
 * the position given in the system properties location.latitude and location.longitude (degrees,
 * e.g. -Dlocation.latitude=51.5 -Dlocation.longitude=-0.12), read at each request; with none set
 * it throws LocationException, as a device without a fix does.
 */
package javax.microedition.location;

public class LocationProvider {

    protected LocationProvider() {
    }

    public static LocationProvider getInstance(Criteria criteria) throws LocationException {
        return new LocationProvider();
    }

    public Location getLocation(int timeout) throws LocationException, InterruptedException {
        String latitude = System.getProperty("location.latitude");
        String longitude = System.getProperty("location.longitude");
        if (latitude == null || longitude == null) {
            throw new LocationException("no position: location.latitude and location.longitude are not set");
        }
        try {
            return new Location(new QualifiedCoordinates(Double.parseDouble(latitude), Double.parseDouble(longitude),
                    Float.NaN, Float.NaN, Float.NaN));
        } catch (NumberFormatException e) {
            throw new LocationException("no position: " + e.getMessage());
        }
    }
}
