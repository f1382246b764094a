package app.ui;

import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import net.belralia.client.FormField;
import net.belralia.client.ObjectPool;
import net.belralia.client.Refreshable;
import net.belralia.client.Stats;
import net.belralia.platform.javame.PlatformAdapter;
import net.belralia.shared.GameEntry;

/**
 * Displays the fields of a form.
 */
public final class FormScreen extends Form implements CommandListener, Refreshable {
	
    // Individual fields in the form
    private Item[] items; 

    // The form
    private GameEntry form;

    // The listener
    private PlatformAdapter listener;
    
    // The request id so a response screen knows where it came from
    private int requestId;

    // Commands for the form
    private Command okCommand;
    private Command cancelCommand;

    // Item state listener of the form
    private ItemChangeListener stateListener;
    
    /**
     * Constructor
     * 
     * @param requestId the request id passed back with the result
     * @param form the form to display
     * @param listener the listener
     */
    public FormScreen(int requestId, GameEntry form, PlatformAdapter listener) {
        super(form.name);
        this.requestId = requestId;
        this.form = form;
        this.listener = listener;

        // One slot per form field, so items[i], form.players[i] and the arrays built later all
        // share the same index.
        items = new Item[form.slots];
        
        for (int i = 0; i < form.slots; i++) {
            
        	FormField field = form.players[i];
            int type;
            
            // Translate the field type
            type = PlatformAdapter.mapGameAction(field.type);
            
            // If it is time/date use the date field
            if (ObjectPool.isDateType(field.type)) {
            	// The DateField mode is the mapped type. The switch picks the parser for that
            	// mode, and a mode other than the three date kinds leaves the field without a
            	// date.
            	DateField date = new DateField(field.label, type);
            	
            	// A null or malformed value throws here and is swallowed, so the field just starts
            	// empty. collectValues then reports it as a null value.
            	try {
	            	switch (type) {
	            	case DateField.DATE: date.setDate(ObjectPool.parseDate(field.value)); break;
	            	case DateField.TIME: date.setDate(ObjectPool.parseTime(field.value)); break;
	            	case DateField.DATE_TIME: date.setDate(ObjectPool.parseDateTime(field.value)); break;
	            	}
            	} catch (Exception e) {
            		// invalid values are ignored
            	}
            	items[i] = date;
            	
            // Otherwise use a text field
            } else {
            	items[i] = createTextField(field, type);
            }
            append(items[i]);
        }
        
        okCommand = new Command(form.label, Command.OK, 1);
        cancelCommand = new Command(form.address, Command.BACK, 1);
        addCommand(okCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
        stateListener = new ItemChangeListener();
        setItemStateListener(stateListener);
    }
    
    /**
     * Create a text field
     * 
     * @param field the field
     * @param type input type
     * @return TextField the text field
     */
    private static TextField createTextField(FormField field, int type) {
		int maxLength  = field.maxSize;
		int constraints = type;
		
		// Numeric takes precedence over phoneType, so at most one modifier flag is ORed into the
		// mapped type.
		if (field.numeric) {
        	constraints |= TextField.PASSWORD;
        } else if (field.phoneType) {
        	constraints |= TextField.NON_PREDICTIVE;
        }
    	
		// Create and return the text field
    	TextField text = new TextField(field.label, "", 1, constraints);

        // fall back to the length of the value if the max size is refused
		try {
			// The field was created with max size 1. The device may refuse the requested size, and
			// then the trimmed value length is used instead, or 10 if the value is null or blank.
			// For example, a value of " abc " gives a max size of 3.
			text.setMaxSize(maxLength);
		} catch (IllegalArgumentException e) {
			int max = (field.value == null || field.value.trim().length() == 0) ? 10 : field.value.trim().length();
			text.setMaxSize(max);
		}

		// Add the value to the text field, if there is one
		try {
			// setString throws if the value does not fit the max size or constraints. The field is
			// then left empty instead of failing the screen.
			text.setString(field.value);
		} catch (IllegalArgumentException e) {
			// invalid values are ignored
		}
    	
		return text;
    }
    
    /**
     * Called to refresh the form
     */
    public final void refresh() {
    	// Refresh only reports a pending token as an error and does not rebuild or reload the
    	// fields.
    	if (form.hasToken()) {
			listener.showError(getTitle(), form.token);
		}
    }

    /**
     * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
     */
    public final void commandAction(Command c, Displayable s) {
        // The send time and progress alert come before any validation. They therefore happen for
        // OK, BACK and STOP alike, and also when validation fails.
        Stats.markSendTime();
        listener.showProgressAlert(getTitle(), this, this);
        
        if (c.getCommandType() == Command.OK) {
            String[] finalValues = new String[form.slots];
            // On a failed check nothing is dispatched; collectValues has already shown the error.
            if (collectValues(finalValues, true)) { // Collect and attempt final validation of values - skipped if it failed
	            byte[] types = collectTypeCodes();
	            listener.dispatchMessage(requestId, true, types, finalValues);
            }
        } else if (c.getCommandType() == Command.BACK) {
            // Don't try to finally validate values on cancel, just gather them
        	String[] finalValues = new String[form.slots];
            // Cancel still sends the current values, unvalidated, with confirmed set to false.
            collectValues(finalValues, false);
            byte[] types = collectTypeCodes();
            listener.dispatchMessage(requestId, false, types, finalValues);
        } else if (c.getCommandType() == Command.STOP) {
            // STOP brings this screen back without dispatching anything.
            listener.showDisplayable(this);
        }
    }    
    
    /**
     * Collect the type codes into a byte array
     * 
     * @return a byte array containing all the type codes
     */
    private byte[] collectTypeCodes() {
    	byte[] types = new byte[form.slots];
        for (int i = 0; i < types.length; i++) {
        	// Type codes are narrowed to a byte, and their order matches the values array sent
        	// with them.
        	types[i] = (byte)form.players[i].type;
        }
        return types;
    }
    
    /**
     * Collect all the values and store them in the target string
     * 
     * @param target where to store values
     * @param errorTest whether or not to do error checking
     * @return boolean whether or not the test was successful or skipped
     */
    private boolean collectValues(String[] target, boolean errorTest) {
    	// The first empty required field stops the loop. Values collected before it stay in
    	// target, later entries stay null, and the error message is "<label> is required".
    	try {
        	for (int i = 0; i < form.slots; i++) {
        		FormField field = form.players[i];
                String txt = null;
                
                // Grab the string or null depending on the field type
                if (items[i] instanceof DateField) {
                	DateField date = (DateField) items[i];
                	Date d = date.getDate();

                	if (d != null) {
                		try {
	                		// The format follows the DateField's own input mode, not the field's
	                		// type code.
	                		switch (date.getInputMode()) {
	                		case DateField.DATE: txt = ObjectPool.formatDate(d); break;
	                		case DateField.TIME: txt = ObjectPool.formatTime(d); break;
	                		case DateField.DATE_TIME: txt = ObjectPool.formatDateTime(d); break;
	                		}
                		} catch (Exception e) {
                			// invalid values are ignored
                		}
                	}
                } else {
                	TextField text = (TextField) items[i];
                	txt = text.getString();
                }
                
                // Error test on final submit, not on cancel
                if (errorTest && field.required && (txt == null || txt.trim().length() == 0)) {
                	throw new Exception(field.label + " is required");
                }
                // Null stays null in target, for example an unset date or a failed format. All
                // other values are trimmed.
                if (txt != null) {
                	target[i] = txt.trim();
                }
        	}
        	return true;
    	} catch (Exception e) {
    		listener.showError(getTitle(), e.getMessage());
    	}
    	return false;
    }
    
}
