/*
 * Stand-in for JSR 120 (Wireless Messaging), which MicroEmulator 2.0.4 does not
 * have and no registry serves: a message, as the client uses it.
 */
package javax.wireless.messaging;

public interface Message {
}
