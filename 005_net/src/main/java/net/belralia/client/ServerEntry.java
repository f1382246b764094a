/*
 * Describes one text input field: its label, maximum size, initial text, whether it is required or
 * a password, an input type and a non-predictive flag. The four factories differ only in the
 * password and single-field flags they pass to the private constructor, which turns a null initial
 * text into an empty string. The public no-arg constructor leaves every field at its Java default.
 */
package net.belralia.client;

public final class ServerEntry {

  public String label;

  public int maxSize;

  public String initialText;

  public boolean required;

  public boolean password;

  public int inputType;

  public boolean nonPredictive;

  public ServerEntry() {}

  public static ServerEntry of(
    String label,
    int maxSize,
    String initialText,
    boolean required,
    int inputType,
    boolean nonPredictive
  ) {
    return new ServerEntry(label, maxSize, initialText, required, false, false, inputType, nonPredictive);
  }

  public static ServerEntry ofPassword(
    String label,
    int maxSize,
    String initialText,
    boolean required,
    int inputType,
    boolean nonPredictive
  ) {
    return new ServerEntry(label, maxSize, initialText, required, true, false, inputType, nonPredictive);
  }

  public static ServerEntry ofSingleField(
    String label,
    int maxSize,
    String initialText,
    boolean required,
    int inputType,
    boolean nonPredictive
  ) {
    return new ServerEntry(label, maxSize, initialText, required, false, true, inputType, nonPredictive);
  }

  public static ServerEntry ofSingleFieldPassword(
    String label,
    int maxSize,
    String initialText,
    boolean required,
    int inputType,
    boolean nonPredictive
  ) {
    return new ServerEntry(label, maxSize, initialText, required, true, true, inputType, nonPredictive);
  }

  // the single-field flag is accepted but not stored
  private ServerEntry(
    String label,
    int maxSize,
    String initialText,
    boolean required,
    boolean password,
    boolean singleField,
    int inputType,
    boolean nonPredictive
  ) {
    this.label = label;
    this.maxSize = maxSize;
    this.initialText = initialText != null ? initialText : "";
    this.required = required;
    this.password = password;
    this.inputType = inputType;
    this.nonPredictive = nonPredictive;
  }
}
