/*
 * Builds a form with one text field per entry in a DialogSpec and reports the user's choice to a
 * ScreenManager under the request id it was created with. The constructor creates the fields, adds
 * an OK and a back command, and registers itself as their listener. commandAction dismisses the
 * screen, then on OK validates and gathers the field texts through collectValues and calls submit
 * with true and the values. On back it calls submit with false and null, and a failed validation
 * goes to showAlert instead of submit.
 */
package app.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import net.belralia.client.Diagnostics;
import net.belralia.client.FieldSpec;
import net.belralia.client.InputScreen;
import net.belralia.client.comms.DialogSpec;
import net.belralia.platform.javame.ScreenManager;

public final class FormScreen extends Form implements CommandListener, InputScreen {
   private int requestId;
   private ScreenManager callback;
   private DialogSpec dialogSpec;
   private TextField[] fields;
   private Command cancelCommand;
   private Command okCommand;

   public FormScreen(int requestId, DialogSpec spec, ScreenManager cb) {
      super(spec.title);
      this.requestId = requestId;
      this.dialogSpec = spec;
      this.callback = cb;
      // Field i mirrors spec.fields[i], so spec.fields must hold at least fieldCount entries.
      this.fields = new TextField[spec.fieldCount];

      for(int i = 0; i < spec.fieldCount; ++i) {
         FieldSpec fieldSpec = spec.fields[i];
         this.fields[i] = new TextField(fieldSpec.label, fieldSpec.text, fieldSpec.maxSize, 0);
         // 65536 is TextField.PASSWORD, which masks the typed text; other fields use 0,
         // TextField.ANY.
         if (fieldSpec.password) {
            this.fields[i].setConstraints(65536);
         } else {
            this.fields[i].setConstraints(0);
         }

         this.append(this.fields[i]);
      }

      // Type 4 is Command.OK and type 2 is Command.BACK; commandAction tells the two apart by
      // these types, not by their labels.
      this.okCommand = new Command(spec.okLabel, 4, 1);
      this.cancelCommand = new Command(spec.cancelLabel, 2, 1);
      this.addCommand(this.okCommand);
      this.addCommand(this.cancelCommand);
      this.setCommandListener(this);
   }

   public final void showInfo() {
      if (this.dialogSpec.hasInfo()) {
         this.callback.showAlert(this.getTitle(), this.dialogSpec.infoText);
      }

   }

   public final void commandAction(Command c, Displayable form) {
      Diagnostics.onCommand();
      // dismiss runs for every command, before the command type is checked.
      this.callback.dismiss(this.getTitle(), this, this);
      if (c.getCommandType() == 4) {
         String[] values = new String[this.dialogSpec.fieldCount];
         if (this.collectValues(values)) {
            this.callback.submit(this.requestId, true, values);
         }
      } else if (c.getCommandType() == 2) {
         this.callback.submit(this.requestId, false, (String[])null);
      } else if (c.getCommandType() == 6) {
         this.callback.showHelp((InputScreen)this);
      }

   }

   /**
    * Fills values in field order with trimmed text and returns true. A required field that is null
    * or only blanks, such as "   ", stops the loop, and its label plus " is required" is shown as
    * an alert with a false result. A null text leaves that slot null.
    */
   private boolean collectValues(String[] values) {
      boolean ok = false;

      try {
         for(int i = 0; i < this.dialogSpec.fieldCount; ++i) {
            FieldSpec fieldSpec = this.dialogSpec.fields[i];
            String temp = this.fields[i].getString();
            if (fieldSpec.required && (temp == null || temp.trim().length() == 0)) {
               throw new Exception(fieldSpec.label + " is required");
            }

            if (temp != null) {
               values[i] = temp.trim();
            }
         }

         ok = true;
      } catch (Exception ex) {
         this.callback.showAlert(this.getTitle(), ex.getMessage());
      }

      return ok;
   }
}
