package net.belralia.client;

// Listener to update the position only
public interface PositionListener {

    // Called when the location is updated in the Client
    public void setPosition(double lat, double lon);

}
