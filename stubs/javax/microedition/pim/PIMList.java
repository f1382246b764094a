/*
 * Stand-in for JSR 75 PIM (a phone's contact book): a list of entries, with the members the
 * client calls.
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {

    Enumeration items() throws PIMException;

    void close() throws PIMException;
}
