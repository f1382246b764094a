/*
 * Stand-in for MMAPI's RecordControl (a microphone, which MicroEmulator 2.0.4
 * lacks): the members the client calls.
 */
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;

public interface RecordControl extends Control {

    void setRecordStream(OutputStream stream);

    void startRecord();

    void commit() throws IOException;

    String getContentType();
}
