/*
 * Builds an LCDUI form from a spec object, appending one DateField or TextField per descriptor,
 * then adds OK and BACK commands and handles them itself. On OK it reads every item back by index,
 * checks required entries, and forwards the trimmed values plus one byte per descriptor to the
 * platform. BACK forwards the values without the required check. tick() shows the spec's message
 * whenever the spec reports an error. items[i] always pairs with spec.descriptors[i], so the
 * spec's count must not exceed its descriptor array.
 */
package app.ui;

import java.util.Date;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import net.belralia.client.DateUtil;
import net.belralia.client.InputMonitor;
import net.belralia.client.PacketDescriptor;
import net.belralia.client.Tickable;
import net.belralia.platform.javame.MidletPlatform;
import net.belralia.shared.ErrorCodes;

final public class ParamForm extends Form implements CommandListener, Tickable {
    private int formId;
    private MidletPlatform platform;
    private ErrorCodes formSpec;
    private Item[] items;
    private ItemChangeListener itemListener;
    private javax.microedition.lcdui.Command cancelCommand;
    private javax.microedition.lcdui.Command okCommand;

    public ParamForm(int id, ErrorCodes spec, MidletPlatform platform) {
        super(spec.title);
        this.formId = id;
        this.formSpec = spec;
        this.platform = platform;
        // Sized by spec.count; collectValues and collectBytes rely on items[i] matching
        // descriptors[i].
        this.items = new Item[spec.count];

        for (int i = 0; i < spec.count; ++i) {
            PacketDescriptor descriptor;
            // The mapped kind is used twice: as the DateField mode (1 date, 2 time, 3 date and
            // time) and as the TextField constraint flags.
            int kind = MidletPlatform.mapSoftKey((descriptor = spec.descriptors[i]).timeout);
            boolean date = DateUtil.isDateType(descriptor.timeout);
            if (date) {
                DateField field = new DateField(descriptor.host, kind);
                // A label that fails to parse leaves the field with no date, and any other kind
                // value sets no date at all.
                try {
                    switch (kind) {
                    case 1:
                        field.setDate(DateUtil.parseDate(descriptor.label));
                        break;
                    case 2:
                        field.setDate(DateUtil.parseTime(descriptor.label));
                        break;
                    case 3:
                        field.setDate(DateUtil.parseDateTime(descriptor.label));
                    }
                } catch (Exception e) {
                }
                this.items[i] = field;
            } else {
                this.items[i] = createTextField(descriptor, kind);
            }
            // Appending in loop order keeps the form's item order equal to the descriptor order.
            super.append(this.items[i]);
        }

        this.okCommand = new javax.microedition.lcdui.Command(spec.okLabel,
                javax.microedition.lcdui.Command.OK, 1);
        this.cancelCommand = new javax.microedition.lcdui.Command(
                spec.cancelLabel, javax.microedition.lcdui.Command.BACK, 1);
        this.addCommand(this.okCommand);
        this.addCommand(this.cancelCommand);
        this.setCommandListener(this);
        this.itemListener = new ItemChangeListener();
        this.setItemStateListener(this.itemListener);
    }

    private static TextField createTextField(PacketDescriptor descriptor,
                                             int flags) {
        // The password flag wins over the non-predictive flag; whichever applies is added to the
        // constraints taken from kind.
        if (descriptor.compressed) {
            flags |= TextField.PASSWORD;
        } else if (descriptor.enabled) {
            flags |= TextField.NON_PREDICTIVE;
        }
        // The maximum size of 1 is only a placeholder until setMaxSize below.
        TextField field = new TextField(descriptor.host, "", 1, flags);
        try {
            field.setMaxSize(descriptor.port);
        } catch (IllegalArgumentException e) {
            // When the platform rejects the port as a size, the trimmed label length is used
            // instead, or 10 when the label is null or blank; for example, a label of " abc "
            // gives 3.
            field.setMaxSize((descriptor.label == null || descriptor.label.trim().length() == 0) ? 10 :
                descriptor.label.trim().length());
        }
        try {
            // A label the field rejects, for example because it breaks the constraints, is dropped
            // and the field stays empty.
            field.setString(descriptor.label);
        } catch (IllegalArgumentException e) {
        }
        return field;
    }

    public final void tick() {
        if (this.formSpec.hasError()) {
            this.platform.showError(this.getTitle(), this.formSpec.message);
        }
    }

    public final void commandAction(javax.microedition.lcdui.Command c, Displayable form) {
        InputMonitor.onUserAction();
        // The cancelable alert is shown before the command type is checked, so it appears for
        // every command, STOP included.
        this.platform.showCancelableAlert(this.getTitle(), this, this);

        if (c.getCommandType() == javax.microedition.lcdui.Command.OK) {
            String[] values = new String[this.formSpec.count];
            boolean collected;
            // When the check fails, collectValues has already shown the error and nothing is
            // forwarded.
            if (collected = this.collectValues(values, true)) {
                byte[] timers = this.collectBytes();
                this.platform.forwardResponse(this.formId, true, timers, values);
            }
            return;
        } else if (c.getCommandType() == javax.microedition.lcdui.Command.BACK) {
            String[] values = new String[this.formSpec.count];
            // The result is ignored, so BACK forwards whatever was collected, with null for
            // entries that had no value.
            this.collectValues(values, false);
            byte[] timers = this.collectBytes();
            this.platform.forwardResponse(this.formId, false, timers, values);
            return;
        } else if (c.getCommandType() == javax.microedition.lcdui.Command.STOP) {
            // STOP puts this form back on screen.
            this.platform.restoreScreen(this);
        }
    }

    private byte[] collectBytes() {
        byte[] bytes = new byte[this.formSpec.count];
        for (int i = 0; i < bytes.length; ++i) {
            // The cast keeps only the low 8 bits, so a value of 300 is sent as 44.
            bytes[i] = (byte) this.formSpec.descriptors[i].timeout;
        }
        return bytes;
    }

    private boolean collectValues(String[] values, boolean validate) {
        boolean status = false;
        try {
            for (int index = 0; index < this.formSpec.count; ++index) {
                PacketDescriptor descriptor = this.formSpec.descriptors[index];
                String value = null;

                if (this.items[index] instanceof DateField) {
                    DateField field = (DateField) this.items[index];
                    Date date;
                    if ((date = field.getDate()) != null) {
                        try {
                            // The input mode was set from kind in the constructor, so each field
                            // is formatted the same way it was parsed.
                            switch (field.getInputMode()) {
                            case 1:
                                value = DateUtil.formatDate(date);
                                break;
                            case 2:
                                value = DateUtil.formatTime(date);
                                break;
                            case 3:
                                value = DateUtil.formatDateTime(date);
                                break;
                            default:
                                value = null;
                            }
                        } catch (Exception e) {
                        }
                    }
                } else {
                    TextField field = (TextField) this.items[index];
                    value = field.getString();
                }

                // A descriptor with the tls flag counts as required, but only when validating; a
                // null or blank value then aborts the whole read.
                if (validate && descriptor.tls
                        && (value == null || value.trim().length() == 0)) {
                    throw new Exception(descriptor.host + " is required");
                }

                // Null values leave the array entry null, and stored values have surrounding
                // spaces removed.
                if (value != null) {
                    values[index] = value.trim();
                }
            }
            status = true;
        } catch (Exception error) {
            this.platform.showError(this.getTitle(), error.getMessage());
        }
        return status;
    }
}
