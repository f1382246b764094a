package app.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import net.belralia.client.FormField;
import net.belralia.client.ObjectPool;
import net.belralia.client.Refreshable;
import net.belralia.client.Stats;
import net.belralia.platform.javame.PlatformAdapter;
import net.belralia.shared.GameEntry;

/**
 * Displays the first field of a form in a text box.
 */
public final class TextEntryScreen extends TextBox implements CommandListener, Refreshable {
	
	// Request id for matching
	private int requestId;
    
    // The form
    private GameEntry form;
    
    // The form field
    private FormField field;
    
    // The listener
    private PlatformAdapter listener;
    
    // Commands for the form
    private Command okCommand;
    private Command cancelCommand;
    
    /**
     * Constructor
     * 
     * @param requestId the request id passed back with the result
     * @param form the form whose first field is shown
     * @param listener the listener
     */
    public TextEntryScreen(int requestId, GameEntry form, PlatformAdapter listener) {
        // The box starts with no text, max size 1 and ANY; the real constraints and size are
        // applied below.
        super(form.name, null, 1, TextField.ANY);
        this.requestId = requestId;
        this.listener = listener;
        
    	try {
    		// Only the first field of the form is shown. An exception anywhere in this block is
    		// printed, and the box keeps whatever was set up to that point.
    		this.field = form.players[0];
    		this.form = form;
    		int maxLength = field.maxSize; 
    		int inputMode = PlatformAdapter.mapGameAction(this.field.type);
    		
    		// date and time modes fall back to plain text
    		if (ObjectPool.isDateType(inputMode)) {
	        	inputMode = 0;
	        }
    		if (field.numeric) {
	        	inputMode |= TextField.PASSWORD;
	        } else if (field.phoneType) {
	        	inputMode |= TextField.NON_PREDICTIVE;
	        }
    		
    		// Apply constraints
    		setConstraints(inputMode);

    		// fall back to the length of the value if the max size is refused
    		try {
    			setMaxSize(maxLength);
    		} catch (IllegalArgumentException e) {
    			// If the size is refused, the trimmed value length is used, or 10 when the value
    			// is null or blank.
    			int max = (field.value == null || field.value.trim().length() == 0) ? 10 : field.value.trim().length();
    			setMaxSize(max);
    		}
    		
    		// Add the value to the text field, if there is one
    		try {
    			// A value that does not fit the size or constraints is rejected, and the box stays
    			// empty.
    			setString(field.value);
    		} catch (IllegalArgumentException e) {
    			// invalid values are ignored
    		}
    	
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
        
        // Add the commands
        okCommand = new Command(form.label, Command.OK, 1);
        cancelCommand = new Command(form.address, Command.BACK, 1);
        addCommand(okCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
        
        new ItemChangeListener();
    }
    
    /**
     * Called to refresh the form
     */
    public final void refresh() {
    	if (form.hasToken()) {
			listener.showError(getTitle(), form.token);
		}
    }

    /**
     * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
     */
    public final void commandAction(Command c, Displayable s) {
        Stats.markSendTime();
        listener.showProgressAlert(getTitle(), this, this);
        
        if (c.getCommandType() == Command.OK) {
        	String txt = getString();
        	// The required check uses the trimmed text, but the text dispatched is the raw,
        	// untrimmed string.
        	if (!field.required || (txt != null && txt.trim().length() != 0)) { 
                byte[] types = new byte[] {(byte)field.type};
                String[] finalValues = new String[] { txt };
                listener.dispatchMessage(requestId, true, types, finalValues);
            } else {
            	listener.showError(getTitle(), field.label + " is required");
            }
            
        } else if (c.getCommandType() == Command.BACK) {
        	String txt = getString();
            byte[] types = new byte[] {(byte)field.type};
            String[] values = new String[] { txt };
            // Cancel sends the raw text with confirmed set to false and no required check.
            listener.dispatchMessage(requestId, false, types, values);
        } else if (c.getCommandType() == Command.STOP) {
            listener.showDisplayable(this);
        }
    }    
}
