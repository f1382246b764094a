/*
 * Shows a one-line text entry for the first field of a Timetable form and reports the typed text
 * back through MidletPlatform. The constructor derives TextField constraints from the field's
 * input type and flags, sizes the box, and adds OK and cancel commands that carry the form's
 * labels. commandAction forwards the text with a success flag under the request id given at
 * construction, or reports a required-field message instead. notifyShown passes the form's
 * message, if it has one, to putPair.
 */
package app.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import net.belralia.client.BaseScreen;
import net.belralia.client.MemoryStats;
import net.belralia.client.ServerEntry;
import net.belralia.client.Timetable;
import net.belralia.platform.javame.MidletPlatform;

public final class InputBox extends TextBox
        implements CommandListener, BaseScreen {

    /**
     * Sent back in every forwardResult call so the platform can match the answer to its request.
     */
    private int requestId;
    private MidletPlatform handler;
    private ServerEntry fieldDef;
    private Timetable formDef;
    private Command cancelCommand;
    private Command okCommand;

    public InputBox(int reqId, Timetable formDef,
            MidletPlatform platform) {
        // Starts with max size 1 and ANY; the real constraints and size are set below, once the
        // field definition has been read.
        super(formDef.name, null, 1, TextField.ANY);
        this.requestId = reqId;
        this.handler = platform;
        try {
            // Only the first entry is used. An empty entries array throws here, and the outer
            // catch prints the error while the commands are still added afterwards.
            this.fieldDef = formDef.entries[0];
            this.formDef = formDef;
            int flags = MidletPlatform.mapGameAction(fieldDef.inputType);
            
            // For date kinds the mapped flags are replaced outright by ANY, and any bits set
            // earlier are dropped.
            if (Timetable.isDateKind(flags)) {
                flags = TextField.ANY;
            }
            
            // PASSWORD wins over NON_PREDICTIVE: the second is added only to fields that are not
            // passwords.
            if (fieldDef.password) {
                flags |= TextField.PASSWORD;
            } else if (fieldDef.nonPredictive) {
                flags |= TextField.NON_PREDICTIVE;
            }
            
            this.setConstraints(flags);

            // If the platform rejects the requested size, the fallback is the length of the
            // trimmed initial text, or 10 when that text is null or blank; for example, "  abc "
            // gives 3.
            try {
                this.setMaxSize(fieldDef.maxSize);
            } catch (IllegalArgumentException e) {
                this.setMaxSize((fieldDef.initialText == null || fieldDef.initialText.trim().length() == 0)
                        ? 10 : fieldDef.initialText.trim().length());
            }
            // Initial text that the constraints or size reject is dropped silently, and the box
            // stays empty.
            try {
                this.setString(fieldDef.initialText);
            } catch (IllegalArgumentException e) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.okCommand = new Command(formDef.okLabel, Command.OK, 1);
        this.cancelCommand = new Command(formDef.cancelLabel, Command.BACK, 1);
        this.addCommand(this.okCommand);
        this.addCommand(this.cancelCommand);
        this.setCommandListener(this);
    }

    public final void notifyShown() {
        if (this.formDef.hasMessage()) {
            this.handler.putPair(this.getTitle(), this.formDef.message);
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        MemoryStats.markNow();
        this.handler.showCancelableAlert(this.getTitle(), this, this);
        if (command.getCommandType() == Command.OK) {
            String text = this.getString();
            // An optional field passes even when empty. A required field needs non-blank text;
            // otherwise a "<label> is required" message is sent and no result is forwarded.
            if (!this.fieldDef.required || text != null && text.trim().length() != 0) {
                // The input type is sent as a single byte, so values outside -128..127 wrap.
                byte[] bytes = { (byte) this.fieldDef.inputType };
                this.handler.forwardResult(this.requestId, true, bytes, new String[] { text });
            }else{
               handler.putPair(this.getTitle(), new StringBuffer().append(this.fieldDef.label).append(" is required").toString());
            }
        } else if (command.getCommandType() == Command.BACK) {
            // Cancelling still forwards the current text, but with the success flag set to false.
            String text = this.getString();
            byte[] bytes = { (byte) this.fieldDef.inputType };
            this.handler.forwardResult(this.requestId, false, bytes, new String[] { text });
        } else if (command.getCommandType() == Command.STOP) {
            // A STOP command shows this box again through showDisplayable.
            this.handler.showDisplayable(this);
        }
    }
}
