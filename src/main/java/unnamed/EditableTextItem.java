/*
 * Lets the user edit the item's text in a full-screen MIDP TextBox. Attributes set the length
 * limit, the input constraints and a callback. A focused key press or any range event calls
 * showTextBox, which shows a TextBox with OK and Cancel. commandAction returns to the application
 * canvas, stores changed text and runs the callback. While focused, the item also assigns
 * callbackTarget under callbackName through DelimitedTokenizer and clears it on focus loss.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * An editable text item.
 */
public final class EditableTextItem extends TextItem
        implements CommandListener {
    
    /**
     * Stores the maximum number characters allowed for user input.
     */
    private int maxLength = 1000;
    
    /**
     * Stores the style flags used when creating an input box.
     */
    private int inputFlags = 0;
    
    /**
     * The command to execute when the value changes.
     */
    private Object callbackTarget;
    
    /**
     * The name assigned together with the target while focused.
     */
    private String callbackName;
    
    /**
     * The command used for taking the edited value.
     */
    private Command okCommand;
    
    /**
     * The text box used during input.
     */
    private TextBox textBox;
    
    /**
     * Creates a new <code>EditableTextItem</code> instance.
     */
    public EditableTextItem() {
        super("ac");
    }
    
    public final boolean setAttribute(String name, String value) {
    
        boolean handled = true;
        if ("u".equals(name)) {
            // maxLength is at least 1, so "0" or a negative value gives 1; the existing text is
            // cut to the new limit through setText.
            int limit = Integer.parseInt(value);
            maxLength = Math.max(1, limit);
            
            // Truncate the text if necessary
            String current;
            if ((current = getText()) != null && current.length() > limit)
            {
                setText(current);
            }
            
        } else if ("at".equals(name)) {

            // Set the flags for any editing canvases
            inputFlags = 0;
            DelimitedTokenizer tokenizer = new DelimitedTokenizer(value, ", ");
            while (tokenizer.hasMoreTokens()) {

                // Get the next token
                String token = tokenizer.nextToken();
                if ("e".equals(token)) {
            
                    // Use an e-mail address input
                    inputFlags |= TextField.EMAILADDR;
                } else if ("n".equals(token)) {
            
                    // Use an integer input
                    inputFlags |= TextField.NUMERIC;
                } else if ("p".equals(token)) {
            
                    // Use a phone number input
                    inputFlags |= TextField.PHONENUMBER;
                } else if ("u".equals(token)) {
            
                    // Use a URL input
                    inputFlags |= TextField.URL;
                } else if ("d".equals(token)) {
            
                    // Use a decimal input
                    inputFlags |= TextField.DECIMAL;
                } else if ("pw".equals(token)) {
            
                    // Mask the typed characters
                    inputFlags |= TextField.PASSWORD;
                } else if ("s".equals(token)) {
            
                    // Enable sensitive mode
                    inputFlags |= TextField.SENSITIVE;
                } else if ("np".equals(token)) {
            
                    // Enable non-predictive mode
                    inputFlags |= TextField.NON_PREDICTIVE;
                } else if ("cw".equals(token)) {
            
                    // Capitalize each word
                    inputFlags |= TextField.INITIAL_CAPS_WORD;
                } else if ("cs".equals(token)) {
            
                    // Capitalize each sentence
                    inputFlags |= TextField.INITIAL_CAPS_SENTENCE;
                }
            }
            
        } else if ("as".equals(name)) {
        
            // Parse and ignore the hexadecimal value
            Short.parseShort(value, 16);

        } else if ("au".equals(name)) {
        
            // Set the target of the upcoming update
            // callbackTarget is executed by commandAction after an accepted change, and it is the
            // value assigned under callbackName while focused.
            callbackTarget = value;
            
        } else {
            // Unlike the other names, "ac" is both kept here and passed on to the superclass.
            if ("ac".equals(name)) {
            
                // Set the name to assign while focused
                callbackName = value;
            }
            handled = super.setAttribute(name, value);
        }

        // Handle the setting
        return handled;
    }

    public final Object getAttribute(String name) {
        // Both "v" and "t" return the stored text, never the masked form shown on screen.
        return "v".equals(name) || "t".equals(name) ? getText() :
            super.getAttribute(name);
    }

    public final void setCallbackTarget(Object t) {
        callbackTarget = t;
    }

    public final BaseTextItem setText(String text) {
    
        // Limit the text length
        if (text != null) {
            // Every text is cut to maxLength, so a limit of 5 turns "abcdefg" into "abcde". The
            // stored text therefore stays within the maximum size that showTextBox gives the
            // TextBox.
            text = text.substring(0, Math.min(text.length(), maxLength));
        }
        return super.setText(text);
    }

    protected final String getDisplayText() {
        String s;
        // With the PASSWORD constraint any non-empty text is shown as eight asterisks whatever its
        // length; empty or null text is returned unchanged.
        if ((s = super.getDisplayText()) != null && s.length() > 0 &&
            (inputFlags & TextField.PASSWORD) == TextField.PASSWORD) {
            s = "********";
        }
        return s;
    }

    public final void paintWidget(Graphics g) {
    
        // Unlike TextItem, the editable item paints its background and border.
        paintBackground(g);
        paintBorder(g);
    }

    public final boolean isSelectable() {
        return true;
    }

    /**
     * Changes the color if the item is interactive.
     * 
     * @param g the graphics context
     */
    protected final void paintChildren(Graphics g) {
    
        // Check for button colors
        if (isHovered()) {
            Integer color;
            if ((color = getColor()) != null) {
                g.setColor(color.intValue());
            } else {
                g.setColor(0);
            }
        }

        // Render the text
        super.paintChildren(g);
    }

    public final void commandAction(Command command, Displayable displayable) {
        AppCanvas canvas = AppController.getCanvas();
        textBox.setConstraints(TextField.ANY);
        // The display returns to the canvas in full-screen mode for both OK and Cancel, and the
        // focus change is signalled before the result is handled.
        AppController.getInstance().getDisplay().setCurrent(canvas);
        canvas.setFullScreenMode(true);
        canvas.refreshDisplay();
        markDirty();
        requestFocus(false);
        if (command == okCommand) {
            String string = textBox.getString();
            // Only OK with a string different from the current text updates it, and the callback
            // runs only for such a change, after setText has applied the length limit.
            if (string != null && !string.equals(getText())) {
                setText(string);
                if (callbackTarget != null) {
                    DelimitedTokenizer.execute(callbackTarget, this);
                }
            }
        }

        // Release the text box
        okCommand = null;
        // The TextBox and its OK command are dropped after every close, so each edit builds new
        // ones.
        textBox = null;
        System.gc();
    }

    public final boolean onInputRange(byte type, int x, int y) {
        // Every range event opens the editor and is reported as handled.
        return showTextBox();
    }
    
    public final boolean onInput(byte type, int keyCode) {

        // Only a focused item opens the editor: on type 10 with one of the listed codes, or on
        // type 11 or 12 with code 16. Everything else goes to TextItem.
        if (isFocused() && (
        
            // Open the editor on these keys
            (type == 10 && (
                keyCode == 1024 ||
                keyCode == 2048 ||
                keyCode == 4096 ||
                keyCode == 8192 ||
                keyCode == 16384 ||
                keyCode == 32768 ||
                keyCode == 65536 ||
                keyCode == 131072 ||
                keyCode == 262144 ||
                keyCode == 2097152 ||
                keyCode == 1048576 ||
                keyCode == 1073741824
            )) ||

            // Accept the action key if clicked
            (type == 11 || type == 12) &&
            keyCode == 16
        )) {

            // Show the input box
            return showTextBox();
        }
        return super.onInput(type, keyCode);
    }
    
    public final boolean fire() {
        return showTextBox();
    }

    public final boolean showTextBox() {
    
        // Prompt the user for new value
        String s = getText();
        // A null text opens the box empty.
        String initialText = s == null ? "" : s;
        textBox = new TextBox
            (Constants.EDIT_TITLE, initialText,
             maxLength, inputFlags);
        // okCommand is kept so commandAction can tell OK from Cancel by identity; the item listens
        // for both commands.
        okCommand = new Command("OK", Command.OK, 0);
        textBox.addCommand(okCommand);
        textBox.addCommand(new Command("Cancel", Command.CANCEL, 0));
        textBox.setCommandListener(this);
        AppController.getInstance().getDisplay().setCurrent(textBox);
        
        return true;
    }

    protected final void onFocusLost(BaseWidget node) {
    
        // Handle losing the focus
        super.onFocusLost(node);

        // Clear the assigned value if necessary
        if (callbackName != null && callbackTarget != null) {
            // Clears the assignment made in onFocusGained when both callback fields are set.
            DelimitedTokenizer.assignValue(null, null, this);
        }
    }

    protected final void onFocusGained(BaseWidget node) {

        // Assign the value while focused
        if (callbackName != null && callbackTarget != null) {
            DelimitedTokenizer.assignValue
                (callbackName, callbackTarget, this);
        }
    }
}
