/*
 * Shows a FormSpec as an LCDUI Form with one TextField per field and OK and Back commands, and
 * reports the result through MidletController.applySettings. Every command first puts an endless
 * "Please wait..." alert over the form. OK then checks required fields in collectValues and sends
 * the trimmed values, Back sends false and null, and the alert's Cancel returns to the form. start
 * shows the spec's message as an error alert, and stop drops the wait alert.
 */
package app.render;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import net.belralia.client.ClientStats;
import net.belralia.client.MidletController;

public final class MultiFieldScreen extends Form implements Lifecycle, CommandListener {
   private MidletController controller;
   private Command okCommand;
   private Command backCommand;
   private Alert alert;
   private FormSpec form;
   private TextField[] fields;

   public MultiFieldScreen(FormSpec spec, MidletController controller) {
      super(spec.title);
      this.form = spec;
      this.controller = controller;
      this.fields = new TextField[spec.fieldCount];

      for(int i = 0; i < spec.fieldCount; ++i) {
         MenuItem field = spec.fields[i];
         // The item's text becomes the label, its description the initial value and its id the
         // maximum length.
         this.fields[i] = new TextField(field.text, field.description, field.id, 0);
         if (field.bold) {
            // 65536 is TextField.PASSWORD, so bold items get masked input; other items use ANY
            // (0).
            this.fields[i].setConstraints(65536);
         } else {
            this.fields[i].setConstraints(0);
         }

         this.append(this.fields[i]);
      }

      // Command types 4 and 2 are OK and BACK; commandAction dispatches on these same values.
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
      this.alert = new Alert(this.getTitle(), "Please wait...", (Image)null, AlertType.INFO);
      // A non-interactive gauge with INDEFINITE maximum and CONTINUOUS_RUNNING value acts as a
      // spinner; timeout -2 is Alert.FOREVER, so the alert stays until something replaces it.
      Gauge gauge = new Gauge((String)null, false, -1, 2);
      this.alert.setIndicator(gauge);
      this.alert.setTimeout(-2);
      // Type 6 is STOP. The alert's listener is this screen, so Cancel re-enters commandAction,
      // which shows a fresh wait alert before the Cancel branch puts the form back.
      this.alert.addCommand(new Command("Cancel", 6, 1));
      this.alert.setCommandListener(this);
      this.controller.getDisplay().setCurrent(this.alert, this);
      if (command.getCommandType() == 4) {
         String[] values = new String[this.form.fieldCount];
         // On failure, collectValues has already replaced the wait alert with an error alert, so
         // nothing is sent.
         if (this.collectValues(values)) {
            this.controller.applySettings(true, values);
         }
      } else if (command.getCommandType() == 2) {
         this.controller.applySettings(false, (String[])null);
      } else if (command.getCommandType() == 6) {
         this.alert = null;
         this.controller.getDisplay().setCurrent(this);
      }

   }

   /**
    * Fills out with trimmed values in field order and returns true only if the loop finishes. A
    * checked (required) field that is null or blank throws; the catch shows the message, such as
    * "Name is required", and returns false with out only partly filled.
    */
   private boolean collectValues(String[] out) {
      boolean valid = false;

      try {
         for(int i = 0; i < this.form.fieldCount; ++i) {
            MenuItem field = this.form.fields[i];
            String value = this.fields[i].getString();
            if (field.checked && (value == null || value.trim().length() == 0)) {
               throw new Exception(new StringBuffer().append(field.text).append(" is required").toString());
            }

            out[i] = value.trim();
         }

         valid = true;
      } catch (Exception e) {
         this.showError(e.getMessage());
      }

      return valid;
   }

   private void showError(String message) {
      Alert errorAlert = new Alert(this.getTitle(), message, (Image)null, AlertType.ERROR);
      // Passing this as the next displayable returns to the form once the alert is dismissed.
      this.controller.getDisplay().setCurrent(errorAlert, this);
   }
}
