/*
 * Single-field dialog: a text box edits the first field of a DialogSpec and reports to the
 * ScreenManager under its request id. It offers an OK and a back command, and a required field
 * must not be blank.
 */
package app.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import net.belralia.client.Diagnostics;
import net.belralia.client.FieldSpec;
import net.belralia.client.InputScreen;
import net.belralia.client.comms.DialogSpec;
import net.belralia.platform.javame.ScreenManager;

public final class TextInputScreen extends TextBox implements CommandListener, InputScreen {
   private int requestId;
   private ScreenManager callback;
   private FieldSpec fieldSpec;
   private DialogSpec dialogSpec;
   private Command cancelCommand;
   private Command okCommand;

   public TextInputScreen(int requestId, DialogSpec spec, ScreenManager cb) {
      // The initial maximum size of 1 and null text are placeholders, replaced once the field spec
      // is read below.
      super(spec.title, (String)null, 1, 0);
      this.requestId = requestId;
      this.callback = cb;

      try {
         // Only the first field spec is used; any further fields in the spec are ignored.
         this.fieldSpec = spec.fields[0];
         this.dialogSpec = spec;
         this.setMaxSize(this.fieldSpec.maxSize);
         this.setString(this.fieldSpec.text);
         // 65536 is TextField.PASSWORD, which masks input; otherwise 0, TextField.ANY.
         if (this.fieldSpec.password) {
            this.setConstraints(65536);
         } else {
            this.setConstraints(0);
         }
      } catch (Exception ex) {
         // The failure is only printed, and the commands below are still added.
         ex.printStackTrace();
      }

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
         String temp = this.getString();
         // A blank text such as "  " in a required field shows the alert and returns without
         // calling submit.
         if (this.fieldSpec.required && (temp == null || temp.trim().length() == 0)) {
            this.callback.showAlert(this.getTitle(), this.fieldSpec.label + " is required");
            return;
         }

         // The raw text is submitted without trimming, as a one-element array.
         this.callback.submit(this.requestId, true, new String[]{temp});
      } else if (c.getCommandType() == 2) {
         this.callback.submit(this.requestId, false, (String[])null);
      } else if (c.getCommandType() == 6) {
         this.callback.showHelp((InputScreen)this);
      }

   }
}
