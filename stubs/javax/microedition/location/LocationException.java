/*
 * Stand-in for JSR 179's LocationException (a GPS device without a fix; see LocationProvider).
 */
package javax.microedition.location;

public class LocationException extends Exception {

    public LocationException(String message) {
        super(message);
    }
}
