/*
 * Builds an input form from a field description and reports the results to the platform. Each
 * entry's inputType picks both the widget kind and its constraint; initial values that fail to
 * parse or set leave the widget empty. On OK the fields are read with required-field checking and
 * forwarded only if all pass; on BACK they are read without checking and forwarded with a false
 * flag. Both paths send the entries' inputType bytes alongside the trimmed strings, indexed like
 * spec.entries.
 */
package app.ui;

import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import net.belralia.client.BaseScreen;
import net.belralia.client.MemoryStats;
import net.belralia.client.ServerEntry;
import net.belralia.client.Timetable;
import net.belralia.platform.javame.MidletPlatform;

/**
 * Form built from a {@link Timetable} field description. Every
 * {@link ServerEntry} becomes either a {@link DateField} or a {@link TextField};
 * the entered values are handed to the {@link MidletPlatform} when the form is
 * confirmed or left.
 */
public final class FieldForm extends Form implements CommandListener, BaseScreen {
  private int formId;
  private MidletPlatform callback;

  private ItemStateHandler itemListener;

  private Timetable spec;
  private Item[] items;

  private Command cancelCommand;
  private Command saveCommand;


  /**
   * Creates the form described by the <code>spec</code> parameter.
   *
   * @param formId identifier passed back with the collected values
   * @param spec form description; its name is used as the form title
   * @param platform callback receiving the collected values
   */
  public FieldForm(final int formId, final Timetable spec,
      final MidletPlatform platform) {
    super(spec.name);

    this.formId = formId;
    this.spec = spec;
    callback = platform;

    items = new Item[spec.entryCount];
    for (int i = 0; i < spec.entryCount; i++) {
      final ServerEntry entry = spec.entries[i];

      // The same mapped value serves as the DateField mode or as the TextField constraints,
      // depending on the branch taken.
      final int fieldType = MidletPlatform.mapGameAction(entry.inputType);

      if (Timetable.isDateKind(entry.inputType)) {
        // This is a DateField
        final DateField field = new DateField(entry.label, fieldType);
        try {
          switch (fieldType) {
            case DateField.DATE:
              field.setDate(Timetable.parseDate(entry.initialText));
              break;

            case DateField.TIME:
              field.setDate(Timetable.parseTime(entry.initialText));
              break;

            case DateField.DATE_TIME:
              field.setDate(Timetable.parseDateTime(entry.initialText));
              break;
          }
        } catch (final Exception e) {}
        items[i] = field;
      } else {
        items[i] = FieldForm.createTextField(entry, fieldType);
      }

      this.append(items[i]);
    }

    // commandAction dispatches on these command types, not on the command objects.
    saveCommand = new Command(spec.okLabel, Command.OK, 0x1);
    cancelCommand = new Command(spec.cancelLabel, Command.BACK, 0x1);
    this.addCommand(saveCommand);
    this.addCommand(cancelCommand);
    this.setCommandListener(this);

    // ItemStateListener of the form
    itemListener = new ItemStateHandler();
    this.setItemStateListener(itemListener);
  }

  private static TextField createTextField(final ServerEntry entry,
      int fieldType) {
    // Password takes precedence: an entry with both flags gets only PASSWORD.
    if (entry.password) {
      fieldType |= TextField.PASSWORD;
    } else if (entry.nonPredictive) {
      fieldType |= TextField.NON_PREDICTIVE;
    }
    // The field starts with maximum size 1 and is widened next.
    final TextField field = new TextField(entry.label, "", 1, fieldType);

    try {
      field.setMaxSize(entry.maxSize);

    } catch (final IllegalArgumentException e) {
      // If entry.maxSize is rejected, the limit becomes the trimmed initial text length, or 10
      // when that text is null or blank; initial text "  abcd " gives 4.
      field.setMaxSize((entry.initialText == null || entry.initialText.trim().length() == 0)
          ? 10 : entry.initialText.trim().length());
    }

    try {
      // Text longer than the limit or breaking the constraints throws and is ignored, leaving the
      // field empty.
      field.setString(entry.initialText);

    } catch (final IllegalArgumentException e) {}

    return field;
  }

  public final void notifyShown() {
    if (spec.hasMessage()) {
      callback.putPair(this.getTitle(), spec.message);
    }
  }

  public final void commandAction(final Command command,
      final Displayable displayable) {
   MemoryStats.markNow();

    // The cancelable alert is shown before the command type is examined, for every command
    // including STOP.
    callback.showCancelableAlert(this.getTitle(), this, this);

    if (command.getCommandType() == Command.OK) {
      // OK
      final String[] content = new String[spec.entryCount];
      // Validation
      if (readFields(content, true)) {
        final byte[] formFields = collectBytes();

        callback.forwardResult(formId, true, formFields, content);
      }
    } else if (command.getCommandType() == Command.BACK) {
      // Cancel
      final String[] content = new String[spec.entryCount];
      this.readFields(content, false);

      final byte[] formFields = collectBytes();
      callback.forwardResult(formId, false, formFields, content);

    } else if (command.getCommandType() == Command.STOP) {
      // A STOP command, which this form does not add itself, puts the form back on the display.
      callback.showDisplayable(this);
    }
  }

  /**
   * Each inputType is narrowed to a byte, so values above 127 wrap to negatives.
   */
  private byte[] collectBytes() {
    final byte[] formFields = new byte[spec.entryCount];

    for (int i = 0; i < formFields.length; i++) {
      formFields[i] = (byte) spec.entries[i].inputType;
    }

    return formFields;
  }

  private boolean readFields(final String[] content,
      final boolean checkRequired) {
    // valid becomes true only when the loop completes; the first missing required field throws,
    // and its message is shown via putPair under the form title.
    boolean valid = false;
    try {
      for (int i = 0; i < spec.entryCount; i++) {
        final ServerEntry entry = spec.entries[i];
        String string = null;
        if (items[i] instanceof DateField) {
          final DateField dateField = (DateField) items[i];
          Date date = null;
          // Dates are formatted by the field's current input mode; a formatting failure leaves the
          // string null.
          if ((date = dateField.getDate()) != null) {
            try {
              switch (dateField.getInputMode()) {
                case DateField.DATE:
                  string = Timetable.formatDate(date);
                  break;

                case DateField.TIME:
                  string = Timetable.formatTime(date);
                  break;

                case DateField.DATE_TIME:
                  string = Timetable.formatDateTime(date);
                  break;
              }
            } catch (Exception e) {}
          }
        } else {
          final TextField textField = ((TextField) items[i]);
          string = textField.getString();
        }

        // Required means non-blank after trimming, and is checked only when checkRequired is set,
        // as on OK.
        if ((checkRequired) && entry.required && ((string == null) || (string.trim().length() == 0)) ){
           throw new Exception(entry.label + " is required");
        }

        // A null value leaves content[i] null, as for a DateField with no date.
        if (string != null) {
          content[i] = string.trim();
        }
      }
      valid = true;
    } catch (final Exception e) {
      callback.putPair(this.getTitle(), e.getMessage());
    }
    return valid;
  }
}
