/*
 * Stand-in for JSR 75 PIM (a phone's contact book), which MicroEmulator 2.0.4 lacks: an entry
 * of the book, with no members the client calls.
 */
package javax.microedition.pim;

public interface PIMItem {
}
