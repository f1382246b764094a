/*
 * Stand-in for JSR 120 (Wireless Messaging): a text message, with the member
 * the client calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

    void setPayloadText(String text);
}
