/*
 * Stand-in for JSR 179's Location (a GPS device's fix; see LocationProvider): the members the
 * client calls.
 */
package javax.microedition.location;

public class Location {

    private final QualifiedCoordinates coordinates;

    Location(QualifiedCoordinates coordinates) {
        this.coordinates = coordinates;
    }

    public boolean isValid() {
        return coordinates != null;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }

    /** No extra information comes with the stand-in's fix. */
    public String getExtraInfo(String mimetype) {
        return null;
    }
}
