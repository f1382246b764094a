/*
 * Stand-in for MMAPI's VideoControl (a camera, which MicroEmulator 2.0.4
 * lacks): the members the client calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setVisible(boolean visible);

    void setDisplayLocation(int x, int y);

    void setDisplaySize(int width, int height);

    byte[] getSnapshot(String type) throws MediaException;
}
