/*
 * Stand-in for JSR 179's Criteria (what is asked of a GPS device; see LocationProvider): the
 * members the client calls. The stand-in's one provider meets any criteria.
 */
package javax.microedition.location;

public class Criteria {

    public void setHorizontalAccuracy(int accuracy) {
    }
}
