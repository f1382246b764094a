/*
 * Single-field counterpart of the form screen, built on a TextBox. It edits spec.fields[0] and, on
 * OK, sends that one value to MidletController.applySettings unless the field is required and
 * blank. Every command first shows an endless wait alert; Back sends false and null, and the
 * alert's Cancel returns to the text box. start shows the spec's message as an error, and stop
 * drops the wait alert.
 */
package app.render;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import net.belralia.client.ClientStats;
import net.belralia.client.MidletController;

public final class TextInputScreen extends TextBox implements Lifecycle, CommandListener {
   private MidletController controller;
   private Command okCommand;
   private Command backCommand;
   private Alert alert;
   private FormSpec form;
   private MenuItem field;

   public TextInputScreen(FormSpec spec, MidletController controller) {
      // The box starts empty with a maximum size of 1; the real limit is set below.
      super(spec.title, (String)null, 1, 0);
      this.controller = controller;

      try {
         this.field = spec.fields[0];
         this.form = spec;
         // The maximum size must be raised before setString, because a TextBox rejects text longer
         // than its current maximum.
         this.setMaxSize(this.field.id);
         this.setString(this.field.description);
         if (this.field.bold) {
            // 65536 is TextField.PASSWORD, which masks input for bold items.
            this.setConstraints(65536);
         } else {
            this.setConstraints(0);
         }
      } catch (Exception e) {
         // A failure here, such as a spec with no fields, is printed, and the box still gets its
         // commands.
         e.printStackTrace();
      }

      this.okCommand = new Command(spec.okLabel, 4, 1);
      this.backCommand = new Command(spec.backLabel, 2, 1);
      this.addCommand(this.okCommand);
      this.addCommand(this.backCommand);
      this.setCommandListener(this);
   }

   public final void start() {
      if (this.form.hasMessage()) {
         this.showError(this.form.message);
      }

   }

   public final void stop() {
      this.alert = null;
   }

   public final void commandAction(Command command, Displayable displayable) {
      ClientStats.markActivity();
      // This wait alert has no text, only the spinning gauge, and stays up until replaced.
      this.alert = new Alert(this.getTitle(), (String)null, (Image)null, AlertType.INFO);
      Gauge gauge = new Gauge((String)null, false, -1, 2);
      this.alert.setIndicator(gauge);
      this.alert.setTimeout(-2);
      this.alert.addCommand(new Command("Cancel", 6, 1));
      this.alert.setCommandListener(this);
      this.controller.getDisplay().setCurrent(this.alert, this);
      if (command.getCommandType() == 4) {
         String value = this.getString();
         // A checked field counts as required; a null or blank value brings up an error alert in
         // place of the wait alert.
         if (this.field.checked && (value == null || value.trim().length() == 0)) {
            this.showError(new StringBuffer().append(this.field.text).append(" is required").toString());
         } else {
            // Unlike the form screen, this sends the value untrimmed, as a one-element array.
            this.controller.applySettings(true, new String[] { value });
         }
      } else if (command.getCommandType() == 2) {
         this.controller.applySettings(false, (String[])null);
      } else if (command.getCommandType() == 6) {
         this.alert = null;
         // Reached from the alert's Cancel command, since this screen also listens to the alert.
         this.controller.getDisplay().setCurrent(this);
      }

   }

   private void showError(String message) {
      Alert errorAlert = new Alert(this.getTitle(), message, (Image)null, AlertType.ERROR);
      this.controller.getDisplay().setCurrent(errorAlert, this);
   }
}
