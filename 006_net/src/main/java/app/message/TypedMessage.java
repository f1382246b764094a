/*
 * A message type fixed at protocol 13 with code 11.
 */
package app.message;

public final class TypedMessage extends ProtocolMessage {
  public TypedMessage() {
    this.protocol = 13;
  }
  
  public final int getCode() {
    return 11;
  }
}
