/*
 * Stand-in for JSR 75 PIM (a phone's contact book): the error its calls raise.
 */
package javax.microedition.pim;

public class PIMException extends Exception {

    public PIMException(String message) {
        super(message);
    }
}
