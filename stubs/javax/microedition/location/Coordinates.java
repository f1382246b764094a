/*
 * Stand-in for JSR 179's Coordinates (a GPS device's position; see LocationProvider): the members
 * the client calls.
 */
package javax.microedition.location;

public class Coordinates {

    private final double latitude;
    private final double longitude;

    public Coordinates(double latitude, double longitude, float altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
