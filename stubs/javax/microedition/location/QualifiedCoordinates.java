/*
 * Stand-in for JSR 179's QualifiedCoordinates (a GPS device's position; see LocationProvider);
 * the accuracies are not kept.
 */
package javax.microedition.location;

public class QualifiedCoordinates extends Coordinates {

    public QualifiedCoordinates(double latitude, double longitude, float altitude, float horizontalAccuracy,
            float verticalAccuracy) {
        super(latitude, longitude, altitude);
    }
}
