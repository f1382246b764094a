/*
 * Device stand-in for SMS (JSR 120), which MicroEmulator 2.0.4 lacks: MicroEmulator's
 * ConnectorImpl opens "sms://..." with the class org.microemu.cldc.<protocol>.Connection
 * (a ConnectionImplementation). The message sent is not sent anywhere: it is recorded, as a
 * line "sms://<number> <text>" printed on stdout and appended to the file named by the system
 * property microemu.sms.file, when set.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

    private String url;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        Connection c = new Connection();
        c.url = name;
        return c;
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            String text;

            public void setPayloadText(String text) {
                this.text = text;
            }

            public String toString() {
                return text;
            }
        };
    }

    public void send(Message message) throws IOException {
        String line = url + " " + message + "\n";
        System.out.print("sms stand-in: " + line);
        String file = System.getProperty("microemu.sms.file");
        if (file != null) {
            FileOutputStream out = new FileOutputStream(file, true);
            out.write(line.getBytes("UTF-8"));
            out.close();
        }
    }

    public void close() {
    }
}
