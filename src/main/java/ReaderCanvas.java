import java.io.InputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

/*
 * ReaderCanvas.java
 *
 * Full-screen canvas that shows book text stored as resource chunks.
 *
 * Key responsibilities:
 * - Display formatted text pages
 * - Handle keyboard navigation (page turning, scrolling)
 * - Drive the settings menu (margins, layout, status bar)
 * - Auto-scroll functionality with adjustable timing
 * - Backlight control
 */
public class ReaderCanvas extends Canvas implements Runnable, CommandListener {
    // Page layout and rendering
    PageLayout layout;                    // Handles text layout and font rendering
    int pageStart;                       // Book position of the first byte in the buffer
    int position;                        // Current reading position in the book
    byte[] buffer;                       // Buffer holding two chunks of book text
    private static int pageHeight;       // Height available for text rendering (excludes margins)
    private static int pageWidth;        // Width available for text rendering (excludes margins)
    private static int screenWidth;      // Total screen width
    private static int screenHeight;     // Total screen height
    public String bookName = null;       // Current book identifier (null = no book open)
    private static int lineSpacing;      // Line spacing value passed to the layout (10 or 13)
    int totalLength;                     // Total bytes in the current book
    int mode;                            // Current display mode: 0=reading, 2=menu, 3=text overlay
    byte[] encodeBuffer = new byte[2000]; // Buffer for encoded overlay text
    boolean quickDismiss;                // Whether releasing a key closes the overlay
    int overlayKind;                     // Overlay type (0=help, 2=diagnostic info)
    
    Thread thread;                       // Background thread for auto-scroll functionality
    int autoType;                        // Auto-scroll type: 1=by page, 2=no movement, others=by line
    int autoInterval;                    // Auto-scroll interval in milliseconds
    boolean autoRunning;                 // Whether auto-scroll is currently active
    public static int dialogType;        // Current dialog type: 1=code entry, 3=position, 4=percent
    static Object lock = null;           // Unused
    static int backlightSetting;         // Backlight mode: 0=off, 1=permanent, 2=auto
    int nextPage;                        // Absolute position where the next page starts
    int nextLine;                        // Absolute position of the line after the first one on screen
    Image hourglass;                     // Loading indicator image
    boolean busy;                        // Whether performing background operation
    static short[] tableData;            // Settings menu data organized by tables
    static byte[] charTable;             // Menu text data
    long nextAutoTime;                   // Timestamp for next auto-scroll action
    long infoUntil;                      // Timestamp until which info text is displayed
    String infoText;                     // Temporary message text
    boolean showStatus;                  // Whether to show status bar overlay

    private int menuId;                  // Current menu table ID being displayed
    private int menuOffset;              // Offset of the current menu table in tableData
    private int menuItem;                // Currently selected menu item index
    private int menuScroll;              // Scroll offset for menu display

    /**
     * Creates a new ReaderCanvas instance.
     * Sets up fullscreen mode, loads resources, and initializes auto-scroll thread.
     */
    public ReaderCanvas() {
        // Use the RTL layout class if it is present
        try {
            layout = (PageLayout)Class.forName("RTL").newInstance();
        } catch(Exception e) {
            // Fall back to standard layout if RTL class not available
            layout = new PageLayout();
        }
        setFullScreenMode(true);  // Hide system UI for immersive reading
        hourglass = BookReaderMidlet.loadImage("/hourglass.png");  // Load loading spinner

        // Allocate page buffer (twice the configured chunk size)
        buffer = new byte[BookReaderMidlet.getInt("chunk", 0) << 1];
        mode = -1;
        autoInterval = BookReaderMidlet.getInt("as_int", 10000);  // Default: 10 seconds
        autoType = BookReaderMidlet.getInt("as_type", 0);  // Default: scroll by line

        // Start background thread for auto-scroll functionality
        (thread = new Thread(this)).start();
        busy = false;
    }
    
    // selected book changed, open file and show its content
    /**
     * Opens a book file and initializes the reading interface.
     * Sets up text layout, position tracking, and display settings.
     *
     * @param s Book filename/identifier to open
     */
    public void openBook(String s) {
        // Clear any temporary messages
        infoUntil = 0;

        bookName = s;
        // Load book-specific settings
        layout.wide = BookReaderMidlet.getString(bookName + "wide") != null;  // Two-byte character mode
        layout.rtl = BookReaderMidlet.getString(bookName + "rtl") != null; // Right-to-left text
        layout.lastPos = BookReaderMidlet.getInt(bookName + "lpos", 0);
        layout.relayout(false);  // Initialize text layout

        lineSpacing = BookReaderMidlet.getInt(bookName + "spacing", 10);         // Line spacing
        totalLength = BookReaderMidlet.getInt(bookName + "to", 0) -         // Total length minus
                BookReaderMidlet.getInt(bookName + "from", 0);            // From offset

        // Reset position tracking
        pageStart = -1;      // Force page reload
        position = 0;        // Start at beginning
        seekTo(BookReaderMidlet.getInt(bookName + "pos", 0));             // Seek to saved position

        autoRunning = false; // Stop auto-scroll
        nextAutoTime = 0;    // Reset auto-scroll timer

        // Remember this as the last opened book
        BookReaderMidlet.putString("lasttext", bookName);

        reloadPage();      // Refresh display
        nextPage = nextLine = -1;  // Invalidate page boundaries

        backlightSetting = BookReaderMidlet.getInt("light", 0);
        updateBacklight();  // Apply backlight settings
    }
    
    /**
     * Shows the access code prompt.
     * The input is numeric only if the stored code consists of digits.
     */
    public final void showNumberPrompt() {
        String s = BookReaderMidlet.getString("code");  // Get stored code
        int constraints = TextField.PASSWORD | TextField.NUMERIC;

        // Check whether the stored code is all digits
        for(int i = 0; i < s.length(); i++)
            if(s.charAt(i) < '0' || s.charAt(i) > '9') {
                constraints -= TextField.NUMERIC;
                break;
            }

        // Create dialog without a cancel command
        TextBox textbox = createTextBox(BookReaderMidlet.titlePrompt, "", constraints, 1);
        textbox.removeCommand(BookReaderMidlet.cmdCancel);
    }
    
    // reaction to dialog completion
    /**
     * Handles dialog completion events and user actions.
     * Processes different dialog types and applies user input.
     *
     * @param command The command that was triggered
     * @param displayable The displayable that generated the event
     */
    public void commandAction(Command command, Displayable displayable) {
        if(displayable instanceof TextBox) {
            TextBox textbox = (TextBox)displayable;

            if(dialogType == 1) {
                // Code entry dialog
                if((textbox.getConstraints() & TextField.PASSWORD) != 0) {
                    if(textbox.getString().equals(BookReaderMidlet.getString("code"))) {
                        // Correct code - return to main interface
                        BookReaderMidlet.display.setCurrent(bookName == null ? BookReaderMidlet.menuList : this);
                        backlightSetting = BookReaderMidlet.getInt("light", 0);
                        updateBacklight();
                    } else {
                        if(textbox.getTitle().equals(BookReaderMidlet.titlePrompt)) {
                            // Wrong code on first try - ask again with the other title
                            textbox.setString("");
                            textbox.setTitle(BookReaderMidlet.titleDefault);
                        } else {
                            // Exit application
                            BookReaderMidlet.midlet.destroyApp(true);
                        }
                    }
                } else if(textbox.getString().equals("123")) {
                    // Fixed code typed in the numeric dialog
                    if(BookReaderMidlet.getString("code") != null) {
                        showNumberPrompt();
                    } else {
                        BookReaderMidlet.display.setCurrent(this);
                        backlightSetting = BookReaderMidlet.getInt("light", 0);
                        updateBacklight();
                    }
                }
                return;
            }

            // Position/percent seeking dialogs
            if(dialogType == 4 || dialogType == 3) {
                if(command == BookReaderMidlet.cmdOk && textbox.getString().length() > 0) {
                    int pos = Integer.parseInt(textbox.getString());
                    if(dialogType == 4) {
                        // Convert percentage to byte position
                        pos = pos * totalLength / 100;
                    }
                    seekTo(pos);
                }
                BookReaderMidlet.display.setCurrent(this);
                return;
            }
            return;
        }

        // Handle list selections
        if(command == List.SELECT_COMMAND || command == BookReaderMidlet.cmdBack) {
            if(BookReaderMidlet.menuList.getSelectedIndex() >= 0) {
                if(bookName == null) {
                    // Book selection from main list
                    openBook("" + BookReaderMidlet.menuList.getSelectedIndex() + ".");
                } else {
                    // Entry selection: jump to the stored position
                    String entry = BookReaderMidlet.getString(bookName + BookReaderMidlet.menuList.getSelectedIndex());
                    seekTo(Integer.parseInt(entry.substring(0, entry.indexOf(":"))));
                }
                BookReaderMidlet.display.setCurrent(this);
            }
        } else if(command == BookReaderMidlet.cmdReturn) {
            BookReaderMidlet.display.setCurrent(this);
        } else if(command == BookReaderMidlet.cmdExit) {
            BookReaderMidlet.midlet.destroyApp(true);
        }
    }

    // info bar text
    /**
     * Formats the info bar text showing position and percentage.
     * Supports custom formatting via 't' for time and '%' for percentage.
     *
     * @return Formatted info bar text
     */
    private String formatInfoBar() {
        String result;

        // Get custom info bar format or use default time display
        if((result = BookReaderMidlet.getString("infobar")) == null)
            return timeString();

        // Replace % with percentage
        int i = result.indexOf('%');
        if(i != -1) {
            int j = 0;  // Count consecutive % characters
            int factor = 1;  // Scaling factor for percentage

            while(i + j < result.length() && result.charAt(i + j) == '%') {
                j++;
                factor *= 10;  // Support for %, %%, %%% variations
            }
            if(factor == 10) factor = 100;

            int value = position * factor / totalLength;
            String valStr = "" + value;

            // Add decimal point for 3-digit percentages
            if(valStr.length() > 2) {
                valStr = valStr.substring(0, 2) + "." + valStr.substring(2);
            }

            result = result.substring(0, i) + valStr + result.substring(i + j - 1);
        }

        // Replace 't' with current time
        i = result.indexOf('t');
        if(i != -1) {
            result = result.substring(0, i) + timeString() + result.substring(i + 1);
        }
        return result;
    }
    
    // current time
    /**
     * Returns current time formatted as HH:MM.
     * Supports 12/24 hour format based on settings.
     *
     * @return Time string
     */
    public static String timeString() {
        StringBuffer timeBuffer = new StringBuffer();
        Calendar c = Calendar.getInstance();
        int h = c.get(Calendar.HOUR_OF_DAY);

        // Convert to 12-hour format if AM/PM mode enabled
        if(h > 12 && BookReaderMidlet.getString("ampm") != null)
            h -= 12;

        if(h < 10) timeBuffer.append('0');
        timeBuffer.append(h);
        timeBuffer.append(':');

        int m = c.get(Calendar.MINUTE);
        if(m < 10) timeBuffer.append('0');
        timeBuffer.append(m);

        return timeBuffer.toString();
    }
    
    // fills page buffer, starting from 'from' in buffer, with data starting from 'pos' in book, length 'len'
    /**
     * Loads a chunk of book data into the page buffer.
     * Reads across two resource chunks when needed.
     *
     * @param pos Book position to read from
     * @param from Buffer offset to start writing at
     * @param len Number of bytes to read
     * @return Actual number of bytes read
     */
    private int loadChunk(int pos, int from, int len) {
        int actuallyLoaded = 0;
        try {
            // Book data is stored in resources of one chunk each
            int chunkSize = buffer.length >> 1;
            int chunk = pos / chunkSize;
            InputStream is = getClass().getResourceAsStream("/" + bookName + chunk);
            for(int n; actuallyLoaded < chunkSize && (n = is.read(buffer, from + actuallyLoaded, chunkSize - actuallyLoaded)) > 0; ) actuallyLoaded += n;

            // Handle multi-chunk reads
            if(len > chunkSize && actuallyLoaded == chunkSize) {
                is.close();
                is = getClass().getResourceAsStream("/" + bookName + (chunk + 1));
                for(int n; actuallyLoaded < chunkSize << 1 && (n = is.read(buffer, from + actuallyLoaded, (chunkSize << 1) - actuallyLoaded)) > 0; ) actuallyLoaded += n;
            }
            is.close();
        } catch(Exception e) {
            actuallyLoaded = 0;
        }
        return actuallyLoaded;
    }
    
    // jump to position, ensuring correct page
    /**
     * Jumps to a specific byte position in the book.
     * Loads the appropriate page data if needed.
     *
     * @param pos Target byte position
     */
    public synchronized void seekTo(int pos) {
        // Clamp position to valid range
        if(pos < 0)
            pos = 0;
        else if(pos >= totalLength)
            pos = totalLength - 1;

        // Align to character boundaries (two-byte character mode)
        if(layout.wide && pos % 2 == 1) pos--;

        boolean needLoad = false;  // Whether to load new page data
        boolean isForward = pos > position;  // Scrolling direction for efficiency

        // Check if new position requires reloading page buffer
        if(pageStart >= 0) {
            int end = pageStart + buffer.length;
            if(pos < pageStart || (pos + 2000 > end && totalLength > end))
                needLoad = true;
        }

        position = pos;

        // Load new page data if necessary
        if(pageStart < 0 || needLoad) {
            busy = true;
            repaint();
            serviceRepaints();

            int pageSize = buffer.length >> 1;
            // Align page start to page boundary
            int newPageStart = position - position % pageSize;

            // Try smart scrolling (copy existing page data)
            if(pageStart >= 0 && (isForward ? newPageStart - pageStart : pageStart - newPageStart) <= pageSize) {
                System.arraycopy(buffer, isForward ? pageSize : 0, buffer, isForward ? 0 : pageSize, pageSize);
                loadChunk(newPageStart + (isForward ? pageSize : 0), isForward ? pageSize : 0, pageSize);
            } else {
                // Full reload
                loadChunk(newPageStart, 0, pageSize << 1);
            }

            pageStart = newPageStart;
            busy = false;
        }

        // Update layout with new text position
        layout.setText(buffer, position - pageStart, totalLength - pageStart, lineSpacing);

        // Save current position
        BookReaderMidlet.putInt(bookName + "pos", position);

        // Track maximum position (furthest read point)
        if(position > BookReaderMidlet.getInt(bookName + "maxpos", 0))
            BookReaderMidlet.putInt(bookName + "maxpos", position);
    }
    
    // text drawing method (finally)
    /**
     * Main drawing method - renders text, info bars, and overlays.
     *
     * @param g Graphics context for drawing
     */
    public void paint(Graphics g) {
        screenWidth = getWidth();
        screenHeight = getHeight();
        if(bookName == null) {
            // Show credits when no book is open
            g.drawString("(c) Example Author", screenWidth>>1, screenHeight>>1, Graphics.BASELINE|Graphics.HCENTER);
            return;
        }

        if(busy && hourglass != null) {
            // Show loading indicator
            g.drawImage(hourglass, screenWidth>>1, screenHeight>>1, Graphics.HCENTER|Graphics.VCENTER);
            return;
        }

        // Calculate margins for text area
        int marginLeft = BookReaderMidlet.getInt("mgleft", 0);    // left
        int marginRight = BookReaderMidlet.getInt("mgright", 0);  // right
        int marginTop = BookReaderMidlet.getInt("mgtop", 0);    // up
        int marginBottom = BookReaderMidlet.getInt("mgbottom", 0);// down

        // Determine what status information to show
        int statusBarMode;
        if(infoUntil != 0) statusBarMode = 2;  // Message shown
        else if(mode == 2) statusBarMode = 0;  // Menu mode - line bar
        else if(mode != 0 || (!showStatus && BookReaderMidlet.getString("sbhide") != null)) statusBarMode = 3;
        else statusBarMode = BookReaderMidlet.getInt("sbpos", 0);

        byte[] settings = layout.settings;
        byte orientation = settings[3]; // text orientation

        // Adjust margins to make space for status bar
        if(statusBarMode == 1 || statusBarMode == 2) {
            int statusMargin = statusBarMode == 1 ? 2 : layout.lineHeight + 1;
            if(orientation == 0) {
                if(marginBottom < statusMargin) marginBottom = statusMargin;
            } else if(orientation == 1) {
                if(marginLeft < statusMargin) marginLeft = statusMargin;
            } else if(orientation == 2) {
                if(marginRight < statusMargin) marginRight = statusMargin;
            } else if(orientation == 3) {
                if(marginTop < statusMargin) marginTop = statusMargin;
            }
        }

        int textWidth = screenWidth - marginLeft - marginRight;   //text area width
        int textHeight = screenHeight - marginTop - marginBottom;  //text area height

        // Fill background
        g.setColor(0xff & settings[7], 0xff & settings[8], 0xff & settings[9]);  // bg color
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xff & settings[4], 0xff & settings[5], 0xff & settings[6]);  // fg color
        g.translate(marginLeft, marginTop);
        g.setClip(0, 0, textWidth, textHeight);
        // Set up coordinate system based on orientation
        if(orientation == 0) {
            pageWidth = textWidth;
            pageHeight = textHeight;
        } else {
            pageWidth = textHeight;
            pageHeight = textWidth;
        }

        // Handle menu scrolling
        if(mode == 2) {
            if(menuScroll > menuItem) menuScroll = menuItem;
            else if(menuItem >= menuScroll + pageHeight / layout.lineHeight)
                menuScroll = menuItem - pageHeight / layout.lineHeight + 1;
        }

        // Draw the main text
        drawText(g);
        if(mode == 0) {
            // Convert line positions to absolute book positions
            if(nextLine >= 0) nextLine += pageStart;
            if(nextPage >= 0) nextPage += pageStart;
        } else if(mode == 2) {
            // Draw menu selection bar
            g.setClip(0, 0, screenWidth, screenHeight);
            drawBar(g, 0, (menuItem - menuScroll) * layout.lineHeight, (orientation == 0 ? screenWidth : screenHeight) - 1, layout.lineHeight, false);
        }

        // Restore coordinates
        g.translate(-marginLeft, -marginTop);
        g.setClip(0, 0, screenWidth, screenHeight);  //on full area

        // Draw status bar if enabled
        if(statusBarMode != 3) {
            int x0;  // bar start x,y
            int y0;
            int x1;  // bar end x,y
            int y1;

            int rotation = orientation < 2 ? orientation : 5 - orientation;

            int startCorner = ((statusBarMode == 0 ? 1 : 3) + rotation) % 4;
            int endCorner = (2 + rotation) % 4;

            x0 = startCorner == 0 || startCorner == 3 ? 0 : screenWidth - 1;
            x1 = endCorner == 0 || endCorner == 3 ? 0 : screenWidth - 1;
            y0 = startCorner == 0 || startCorner == 1 ? 0 : screenHeight - 1;
            y1 = endCorner == 0 || endCorner == 1 ? 0 : screenHeight - 1;

            if(statusBarMode == 2) {
                // Draw text-based info bar
                String s = (infoUntil != 0 ? infoText : formatInfoBar());  // display message or info bar
                char[] text = s.toCharArray();

                int textX = 0;
                int textY = screenHeight - layout.lineHeight;

                int infoWidth;
                if(settings[0] != 0) {  // native font drawing
                    g.drawChars(text, 0, text.length, 0, screenHeight - 1, Graphics.BOTTOM|Graphics.LEFT);
                    infoWidth = layout.font.charsWidth(text, 0, text.length);
                } else { // drawn by the layout, rotated as needed
                    if(orientation == 0)
                        textX = textY;
                    else if(orientation == 2)
                        textX = screenWidth - layout.lineHeight;
                    infoWidth = layout.drawString(g, text, 0, text.length, 0, textX, (orientation == 0 ? screenWidth : screenHeight), layout.lineHeight);
                    g.setClip(0, 0, screenWidth, screenHeight);  //on full area
                }

                int rw = screenWidth;   // effective width
                int rh = screenHeight;   // effective height
                if(orientation != 0) {
                    rw = screenHeight;   // effective width
                    rh = screenWidth;   // effective height
                }
                int by = rh - layout.lineHeight;  // bar
                drawBar(g, infoWidth, by, rw - infoWidth - 1, layout.lineHeight - 1, false);
                drawBar(g, infoWidth, by, (rw - infoWidth) * position / totalLength - 1, layout.lineHeight, true);
            } else { // line bar
                g.setStrokeStyle(Graphics.DOTTED);
                g.drawLine(x0, y0, x1, y1);
                g.setStrokeStyle(Graphics.SOLID);
                int p = (x1 - x0 + y1 - y0) * position / totalLength;
                if(x0 != x1) x1 = x0 + p;
                else y1 = y0 + p;
                g.drawLine(x0, y0, x1, y1);     // linear bar
            }
        }
    }

    /**
     * Helper method to draw a progress bar rectangle.
     * Handles orientation-specific coordinate transformations.
     */
    private void drawBar(Graphics g, int x, int y, int ww, int hh, boolean fill) {
        if(layout.settings[3] == 1 || layout.settings[3] == 2) {
            int t = x;
            if(layout.settings[3] == 1) {
                x = screenWidth - y - hh - 1;
                y = t;
            } else {
                x = y;
                y = screenHeight - t - ww - 1;
            }
            int tt = hh;
            hh = ww;
            ww = tt;
        } else if(layout.settings[3] == 3) {
        }
        if(fill) g.fillRect(x, y, ww, hh);
        else g.drawRect(x, y, ww, hh);
    }
    
    // ticker
    /**
     * Background thread for auto-scroll functionality.
     * Handles timing for automatic page turning and info message expiration.
     */
    public void run() {
        while(thread != null) {
            if(isShown() && mode == 0) {
                long t = System.currentTimeMillis();

                // Handle info message expiration
                if(infoUntil < t) {
                    if(infoUntil > 0) {
                        infoUntil = 0;
                        repaint();
                    }

                    // Handle auto-scroll timing
                    if(autoRunning && nextAutoTime < t) {
                        // Calculate next scroll time
                        nextAutoTime = t + (autoType == 1 ? autoInterval : (autoInterval / (pageHeight / layout.lineHeight)));
                        if(autoType != 2) BookReaderMidlet.display.callSerially(new Runnable() { public void run() { turnPage(autoType == 1); } });
                        if(backlightSetting == 1) updateBacklight();
                        repaint();
                    }
                }
            }
            try {
                Thread.sleep(500L);
            } catch(Exception e) {
            }
        }
    }
    
    /**
     * Creates and displays a text input dialog.
     * Used for code entry, position and percentage input.
     */
    public TextBox createTextBox(String title, String text, int inputType, int action) {
        TextBox result = new TextBox(title, text, 50, inputType);
        result.addCommand(BookReaderMidlet.cmdOk);
        result.addCommand(BookReaderMidlet.cmdCancel);
        result.setCommandListener(this);
        dialogType = action;
        BookReaderMidlet.display.setCurrent(result);
        return result;
    }

    // backlight
    /**
     * Updates backlight based on current settings.
     */
    public static void updateBacklight() {
        if(backlightSetting == 0) {
            return;
        }
        BookReaderMidlet.display.flashBacklight(backlightSetting == 1 ? 60000 : 0);
    }

    // key processing
    /**
     * Handles key release events.
     * Dismisses overlay text or the temporary status bar.
     *
     * @param keyCode The released key code
     */
    public final void keyReleased(int keyCode) {
        if(mode == 3 && quickDismiss) {
            reloadPage(); //close overlay
        } else if(showStatus) {
            showStatus = false;
            repaint();
        }
    }
    
    public final void keyPressed(int keyCode) {
        infoUntil = 0;
        if(mode == 3) {
            // Handle overlay text display
            if(overlayKind == 0) {
                if(keyCode == KEY_POUND) reloadPage(); //close help page
                else showOverlay(BookReaderMidlet.keyLabel+keyCode+'\n'+BookReaderMidlet.helpText, 0, false);
            } else {
                if(overlayKind == 2 && keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
                    ;
                reloadPage();
            }
            repaint();
            return;
        }
        showStatus = false;

        // Map key codes to actions
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch(Exception e) {
        }
        // Use the raw code for digit, # and * keys unless they map to a game action
        if(((keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) || keyCode == KEY_POUND || keyCode == KEY_STAR) &&
                (BookReaderMidlet.getString("rawkeys") != null || action == 0 || action > FIRE)) {
            action = keyCode;
        }

        // Map action to verb ID
        String s;
        if(mode == 2 && action >= '0' && action <= '9')
            s = "0123456789";
        else if(layout.settings[3] == 0)
            s = "0123456789*#\b\5\1\2\6";
        else if(layout.settings[3] == 1)
            s = "0123456789*#\b\6\5\1\2";
        else
            s = "0123456789*#\b\1\2\6\5";
        int verbId = s.indexOf(action);

        // Get action for key code
        String verb_id = BookReaderMidlet.getString("codeverb." + keyCode);

        // Handle menu navigation
        if(mode == 2) {
            if(backlightSetting == 2) updateBacklight();
            // Handle menu-specific actions
            if("closemenu".equals(verb_id))
                reloadPage();
            else {
                if("select".equals(verb_id)) verbId = 12;
                handleMenuKey(verbId);
            }
            repaint();
            return;
        }
        if(autoRunning) {
            // Check for auto-scroll specific verbs
            String verb = BookReaderMidlet.getString("as_verb." + verbId);
            if(verb != null) verb_id = verb;
        }
        if(verb_id == null)
            verb_id = BookReaderMidlet.getString("keyverb." + verbId);
        if(verb_id != null) {
            if(verb_id.startsWith("item.")) {
                // Direct menu entry activation
                selectEntry(Integer.parseInt(verb_id.substring(5)));
            } else if(verb_id.equals("up")) {
                scrollLines(false);
            } else if(verb_id.equals("down")) {
                turnPage(false);
            } else if(verb_id.equals("pgup")) {
                scrollLines(true);
            } else if(verb_id.equals("pgdn")) {
                turnPage(true);
            } else if(verb_id.equals("select")) {
                // Open settings menu
                autoRunning = false;  // Stop auto-scroll
                openMenu(0, 0);       // Open main menu
            }
            repaint();
        }
        updateBacklight();
    }

    // scrolling back (one line or one page)
    /**
     * Scrolls the text backwards.
     * Finds the start of the target line before the current position.
     *
     * @param wholePage true to go back a whole page, false for a single line
     */
    private void scrollLines(boolean wholePage) {
        if(position > 0) {
            int linesToScroll = 1;

            if(wholePage) {
                linesToScroll = pageHeight / layout.lineHeight;
                // Handle partial lines
                if(BookReaderMidlet.getString("incbotln") != null) {
                    if(pageHeight % layout.lineHeight != 0) {
                        linesToScroll++;
                    }
                }
                if(BookReaderMidlet.getString( "spareline") != null) linesToScroll--;
            }

            // Find the target line position
            int current = position;
            seekTo(position - 2000);  // Load some preceding text

            int[] linesPos = new int[linesToScroll];
            int linesLen = 0;
            boolean lfull = false;

            // Find the line we want to scroll to
            for(; ; ) {
                int linePos = layout.linePos + pageStart;
                layout.nextLine(pageWidth);
                if(layout.linePos + pageStart > current) {
                    // Found the line - position accordingly
                    int to_ix = linesLen - linesToScroll;
                    if(to_ix < 0)
                        to_ix = lfull ? linesPos.length + to_ix : 0;

                    int target = linesPos[to_ix];
                    linesPos = null;  // Clear large array
                    System.gc();      // Free memory immediately
                    seekTo(target);     // Jump to found position
                    return;
                }
                if(linesLen >= linesPos.length) {
                    linesLen = 0;
                    lfull = true;
                }
                linesPos[linesLen++] = linePos;  // Remember line start position
            }
        }
    }
    
    /**
     * Moves forward using the positions found while drawing.
     *
     * @param wholePage true for the next page, false for the next line
     */
    private void turnPage(boolean wholePage) {
        if(nextPage != -1) {
            seekTo(wholePage ? nextPage : nextLine);
        }
    }
    
    /**
     * Applies current settings to the layout engine.
     */
    private void applySettings() {
        layout.maxLines = BookReaderMidlet.getInt("tibrcnt", 2);
        layout.skipBlank = BookReaderMidlet.getString("skipblank") != null;
        layout.hideInfo = BookReaderMidlet.getString("hideinfo") != null;
    }
    
    /**
     * Writes text into the buffer for the layout.
     * Returns true if the text was stored as two-byte characters.
     */
    public static boolean encodeText(String s, byte dest[], int offset) {
        String escaping = new String(PageLayout.escapeTable);
        boolean singleByte = true;
        for(int i = 0; i < s.length(); i++) if(s.charAt(i) > 255) singleByte = false;

        for(int i = 0; i < s.length(); i++) {
            if(singleByte) {
                dest[offset++] = (byte)s.charAt(i);
            } else {
                int p = escaping.indexOf(s.charAt(i));
                if(p < 0) {
                    // Character not in escape table - store the text as two-byte characters
                    for(int j = 0; j < s.length(); j++) {
                        dest[offset++] = (byte)(s.charAt(j) & 0xff);
                        dest[offset++] = (byte)(s.charAt(j) >> 8);
                    }
                    return true;
                }
                dest[offset++] = (byte)(p & 0xff);
            }
        }
        return false;
    }
    
    // show message and clear it after some timeout
    /**
     * Shows a temporary message to the user.
     * Message will auto-hide after a short timeout.
     *
     * @param s Message text to display
     */
    private void showMessage(String s) {
        infoText = s;
        infoUntil = System.currentTimeMillis() + 300;  // 300ms display time
        repaint();
    }
    
    // quickhide = release key to hide
    // kind 0 - help, 2 - diagnostic info
    /**
     * Shows overlay text for help or diagnostic info.
     *
     * @param s Text to display
     * @param kind Type of overlay (0=help, 2=diagnostic info)
     * @param quickHide Whether releasing a key dismisses the overlay
     */
    private void showOverlay(String s, int kind, boolean quickHide) {
        quickDismiss = quickHide;
        mode = 3;  // Overlay display mode
        overlayKind = kind;

        // Encode text for proper display/layout
        applySettings();
        layout.wide = encodeText(s, encodeBuffer, 0);
        layout.wrapMode = 2;  // Word wrap mode
        layout.setText(encodeBuffer, 0, s.length() << (layout.wide ? 1 : 0), 10);
    }
    
    // help or quick status closed, get back to reading page
    /**
     * Returns to reading mode from overlays or menus.
     * Restores normal text display.
     */
    private void reloadPage() {
        applySettings();

        // Store the layout's saved value for this book
        BookReaderMidlet.putInt(bookName + "lpos", layout.lastPos);

        // Restore layout settings for this book
        layout.wide = BookReaderMidlet.getString(bookName + "wide") != null;
        layout.wrapMode = BookReaderMidlet.getInt("wrap", 2);
        mode = 0;  // Return to reading mode

        // Reload the current page content
        layout.setText(buffer, position - pageStart, totalLength - pageStart, lineSpacing);
        repaint();
    }
    
    // menu setup
    /**
     * Opens a menu and prepares its display.
     * Loads menu data and positions cursor at selected item.
     *
     * @param menuId Menu ID to open
     * @param selectedItem Initial selected item index
     */
    private void openMenu(int menuId, int selectedItem) {
        applySettings();
        this.menuId = menuId;

        // Calculate menu data offset in tableData array
        menuOffset = 3 + tableData[1] + tableData[2] + tableData[3 + tableData[1] + menuId];

        menuScroll = 0;
        menuItem = selectedItem;

        // Configure layout for menu display
        layout.wide = (tableData[0] != 0);  // Two-byte menu text
        layout.wrapMode = 0;                // No wrapping in menus
        mode = 2;  // Menu mode
        repaint();
    }
    
    // menu item activation (or code execution)
    /**
     * Selects a menu entry by its command ID.
     * Handles submenu navigation and command execution.
     *
     * @param entryIdx Command ID of the entry to select
     */
    private void selectEntry(int entryIdx) {
        int menuId = tableData[3 + entryIdx];
        if(menuId >= 0) {
            // This is a submenu entry - open the menu
            openMenu(menuId, 0);
        } else {
            // This is a command entry - find it in menus and execute
            for(int i = 0; i < tableData[2]; i++) {
                int offset = 3 + tableData[1] + tableData[2] + tableData[3 + tableData[1] + i];
                for(int j = 0; j < tableData[offset]; j++)  //linear search
                    if(tableData[offset + 4 + (j << 1)] == entryIdx) {
                        // Found the command - set up menu state and execute
                        openMenu(i, j);
                        if(handleCommandKey(entryIdx) && mode == 2)
                            reloadPage();
                        return;
                    }
            }
        }
    }
    
    // drive menu on key press (verb index)
    /**
     * Handles key presses while in menu mode.
     * Index 16 moves down, 14 up, 15 goes to the parent menu,
     * 0-11 pick an item by its hint key, 12 and 13 activate the current item.
     *
     * @param verbId Verb index of the pressed key
     */
    private void handleMenuKey(int verbId) {
        if(verbId == 16) {
            // Move selection down
            if(menuItem < tableData[menuOffset] - 1) menuItem++;
            else menuItem = 0;  // Wrap to top
        } else if(verbId == 14) {
            // Move selection up
            if(menuItem > 0) menuItem--;
            else menuItem = tableData[menuOffset] - 1;  // Wrap to bottom
        } else if(verbId == 15) {
            // Go back to parent menu
            if(menuId != 0) {
                for(int i = 0; i < tableData[1]; i++) {
                    if(tableData[i + 3] == menuId) {
                        // Find this submenu in parent menus
                        for(int j = 0; j < tableData[2]; j++) {
                            int offset = 3 + tableData[1] + tableData[2] + tableData[3 + tableData[1] + j];
                            for(int k = 0; k < tableData[offset]; k++)
                                if(tableData[offset + 3 + (k << 1) + 1] == i) {
                                    // Found parent entry - go to that menu
                                    openMenu(j, k);
                                    break;
                                }
                        }
                        break;
                    }
                }
            } else {
                reloadPage();  // Exit menu at top level
            }
        } else if(verbId <= 12 || verbId == 13) {
            int newItem = menuItem;
            if(verbId < 12) {
                // Quick access by hint key
                newItem = -1;
                int hint = verbId == 11 ? KEY_POUND : verbId == 10 ? KEY_STAR : verbId > 9 ? -1 : verbId + KEY_NUM0;

                // Find menu item with this hint character
                if(hint >= 0)
                    for(int i = tableData[menuOffset + 1], j = 0; j < tableData[menuOffset]; j++) {
                        int k = i + tableData[menuOffset + 3 + (j << 1)];
                        if(hint == charTable[k] && (tableData[0] == 0 || charTable[k + 1] == 0)) {
                            newItem = j;
                            break;
                        }
                    }
            }

            // Execute selected item
            if(newItem >= 0) {
                menuItem = newItem;
                int ix = tableData[menuOffset + 3 + (menuItem << 1) + 1];
                int id = tableData[3 + ix];

                if(id >= 0) {
                    // This is a submenu - open it
                    openMenu(id, 0);
                } else {
                    // This is a command - execute it
                    if(handleCommandKey(ix) && mode == 2) reloadPage();
                }
            }
        }
        if(mode != 2) BookReaderMidlet.refresh(false);
    }
    
    // setting processing
    /**
     * Handles command execution for menu items.
     * Processes various settings changes and actions.
     *
     * @param addr Command ID in menu table
     * @return false if the command could not be carried out, true otherwise
     */
    private boolean handleCommandKey(int addr) {
        boolean processed = true;
        boolean stopAutorun = true;

        if(menuId == 10) {
            // Backlight settings
            if(addr == 53) {
                stopAutorun = false;
                backlightSetting++;
                if(backlightSetting > 2) backlightSetting = 0;

                // Show current backlight setting
                showMessage(backlightSetting == 0 ? BookReaderMidlet.labelOff :
                        (backlightSetting == 1 ? BookReaderMidlet.labelOn : BookReaderMidlet.labelAuto));
                updateBacklight();
                BookReaderMidlet.putInt("light", backlightSetting);
            }
        } else if(menuId == 5) {
            // Status bar settings
            stopAutorun = false;
            if(menuItem >= 3 && addr != 27) {
                if(addr == 26) BookReaderMidlet.putString("sbhide", "");
                else if(addr == 28) showStatus = true;
            } else {
                int sbpos = addr != 27 ? menuItem : BookReaderMidlet.getInt("sbpos", 0) + 1;
                if(sbpos > 2) sbpos = 0;
                BookReaderMidlet.putInt("sbpos", sbpos);
            }
        } else if(addr == 1) {
            // Exit application
            busy = true;
            repaint();
            serviceRepaints();

            BookReaderMidlet.midlet.destroyApp(true);
        } else if(addr == 65) {
            // Force backlight on
            backlightSetting = 2;
            updateBacklight();
            TextBox textbox = createTextBox(BookReaderMidlet.labelFlash, "", TextField.NUMERIC, 1);
            textbox.removeCommand(BookReaderMidlet.cmdCancel);
        } else if(menuId == 8) {
            // Wrap mode
            int w = BookReaderMidlet.getInt("wrap", 0);
            if(menuItem <= 4) w = menuItem;
            else if(addr == 40 && ++w > 4) w = 0;
            BookReaderMidlet.putInt("wrap", w);
        } else if(addr == 3) {
            // Jump to beginning
            seekTo(0);
        } else if(addr == 4) {
            // Jump to end
            reloadPage();
            seekTo(totalLength - 2);
            scrollLines(true);
        } else if(addr == 5) {
            // Jump by percentage
            createTextBox(BookReaderMidlet.titlePercent, "" + (position * 100 / totalLength), TextField.NUMERIC, 4);
        } else if(addr == 6) {
            // Jump by position
            TextBox textbox = createTextBox(BookReaderMidlet.titlePosition, "" + position, TextField.NUMERIC, 3);
            textbox.setTicker(new Ticker("0-" + (totalLength - 1)));
        } else if(addr == 8 || addr == 9) {
            // 8 shows the entry list of this book, 9 closes the book and shows the book list
            String s = BookReaderMidlet.getString(addr == 8 ? bookName + "1" : "1.0");
            if(s == null) {
                processed = false;
            } else {
                int bookIndex = 0;
                if(addr == 9) {
                    // Remember current book number and close it
                    bookIndex = Integer.parseInt(bookName.substring(0, bookName.length() - 1));
                    bookName = null;
                    BookReaderMidlet.putString("lasttext", bookName);
                }
                BookReaderMidlet.midlet.showList();
                if(addr == 9) // select the book we came from
                    BookReaderMidlet.menuList.setSelectedIndex(bookIndex, true);
                BookReaderMidlet.display.setCurrent(BookReaderMidlet.menuList);
            }
        } else if(addr == 67) {
            // Show diagnostic information
            stopAutorun = false;
            StringBuffer diag = new StringBuffer();
            int from = BookReaderMidlet.getInt(bookName + "from", 0);
            int last = BookReaderMidlet.getInt(bookName + "to", 0);
            int total = BookReaderMidlet.getInt(bookName + "total", 0);

            diag.append(timeString()).append('\n');
            diag.append(BookReaderMidlet.labelPosition).append(position).append('/').append(totalLength).
                append(" (").append(position * 100 / totalLength).append("%)\n");

            if(from != 0 || last != total)
                diag.append(BookReaderMidlet.labelRange).append((from + position)).append('/').append(total).append('\n');

            if(BookReaderMidlet.getString(bookName + "1") != null) {
                diag.append(BookReaderMidlet.labelPart).append(from + position).
                        append('/').append(0).append('\n');
            }
            String fiVer = System.getProperty("microedition.io.file.FileConnection.version");
            if(fiVer != null) diag.append("filecon:").append(fiVer).append('\n');

            showOverlay(diag.toString(), 2, true);
        } else if(addr == 50) {
            // Toggle line spacing
            lineSpacing = (lineSpacing == 10 ? 13 : 10);
            BookReaderMidlet.putInt(bookName + "spacing", lineSpacing);
        } else if(addr == 43) {
            // Force relayout
            try {
                busy = true;
                repaint();
                serviceRepaints();
                layout.relayout(true);
            } finally {
                busy = false;
            }
        } else if(addr == 46) {
            BookReaderMidlet.putString("skipblank", "");
        } else if(addr == 47) {
            BookReaderMidlet.putString("hideinfo", "");
        } else if(addr == 48) {
            BookReaderMidlet.putString("incbotln", "");
        } else if(addr == 49) {
            BookReaderMidlet.putString("spareline", "");
        } else if(addr == 68) {
            showOverlay(BookReaderMidlet.infoTitle + '\n' + BookReaderMidlet.helpText, 0, false);
        } else if(menuId == 3) {
            // Auto-scroll settings
            stopAutorun = false;
            int step = BookReaderMidlet.getInt("as_step", 1000);

            if(addr == 14) {
                if(autoInterval > step) autoInterval -= step;
                showMessage("" + autoInterval);
            } else if(addr == 15) {
                if(autoInterval < 30000) autoInterval += step;
                showMessage("" + autoInterval);
            } else if(addr == 17) autoType = 0;
            else if(addr == 16) autoType = 1;
            else if(addr == 18) autoType = 2;
            else if(addr == 19) autoType = 3;
            else if(addr == 20) autoRunning = !autoRunning; // toggle auto-scroll
            if(addr != 20) autoRunning = true; // start here
            BookReaderMidlet.putInt("as_int", autoInterval);
            BookReaderMidlet.putInt("as_type", autoType);
        }
        if(stopAutorun) autoRunning = false;
        return processed;
    }
    
    // draw lines on canvas
    /**
     * Renders the text lines to fit the screen.
     * In reading mode also records the positions for line and page turning.
     *
     * @param g Graphics context
     */
    private final void drawText(Graphics g) {
        byte orientation = layout.settings[3];
        int pos = 0;
        int ln = layout.lineHeight;

        g.setFont(layout.font);
        if(orientation != 0) {
            if(orientation == 1) {
                pos = pageHeight - layout.lineTop;
                ln = -ln;
            } else {
                pos = 0;
            }
        }

        int linesCount = pageHeight / layout.lineHeight;

        if(BookReaderMidlet.getString("incbotln") != null)
        {
            if(pageHeight % layout.lineHeight != 0) {

                // add one more line partially outside of bottom
                linesCount++;
            }
        }

        int init_skip = 0;
        if(mode == 0) {
            init_skip = (BookReaderMidlet.getString("spareline") != null ? 1 : 0);
            nextPage = nextLine = -1;
        } else if(mode == 2) { //menu
            layout.setText(charTable, tableData[menuOffset + 1] +
                            tableData[menuOffset + 3 + (menuScroll << 1)],
                    tableData[menuOffset + 1] +
                            tableData[menuOffset + 2], 10);
        }

        int linePos0 = layout.linePos; //start of page

        //ln>0 - top->down, ln<0 - bottom->top
        while(linesCount-- > 0) {
            int llen = layout.nextLine(pageWidth);
            if(llen < 0) break;
            if(llen > 0) layout.drawLine(g, llen, pos, pageWidth, pageHeight);
            if(mode == 0) {
                if(nextLine == -1) nextLine = layout.linePos;

                if(linesCount == init_skip) {
                    nextPage = layout.linePos;
                }
            }
            pos += ln;
        }

        if(mode == 0 && nextPage == -1) {
            BookReaderMidlet.putInt(bookName + "maxpos", totalLength);
        }
        layout.linePos = linePos0;
    }
}
