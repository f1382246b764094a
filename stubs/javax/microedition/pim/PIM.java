/*
 * Stand-in for JSR 75 PIM (a phone's contact book), which MicroEmulator 2.0.4 lacks. The
 * device's contacts are the vCards of the file named by the system property pim.contacts.file
 * (BEGIN:VCARD ... END:VCARD blocks); without it the device has no contact list. Only the
 * members the client calls.
 */
package javax.microedition.pim;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class PIM {

    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    private static final class Card implements PIMItem {
        final String text;

        Card(String text) {
            this.text = text;
        }
    }

    public static PIM getInstance() {
        return new PIM();
    }

    public PIMList openPIMList(int type, int mode) throws PIMException {
        String file = System.getProperty("pim.contacts.file");
        if (type != CONTACT_LIST || file == null) {
            throw new PIMException("no contact list");
        }
        final Vector cards = new Vector();
        try {
            InputStream in = new FileInputStream(file);
            StringBuffer all = new StringBuffer();
            for (int c; (c = in.read()) != -1;) {
                all.append((char) c);
            }
            in.close();
            String text = all.toString();
            for (int start; (start = text.indexOf("BEGIN:VCARD")) != -1;) {
                int end = text.indexOf("END:VCARD", start) + "END:VCARD".length();
                cards.addElement(new Card(text.substring(start, end) + "\r\n"));
                text = text.substring(end);
            }
        } catch (IOException e) {
            throw new PIMException(e.getMessage());
        }
        return new PIMList() {
            public Enumeration items() {
                return cards.elements();
            }

            public void close() {
            }
        };
    }

    public void toSerialFormat(PIMItem item, OutputStream out, String encoding, String format)
            throws PIMException {
        try {
            out.write(((Card) item).text.getBytes(encoding));
        } catch (IOException e) {
            throw new PIMException(e.getMessage());
        }
    }
}
