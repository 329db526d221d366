import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/*
 * BookReaderMidlet.java
 *
 * Starts the reader: loads the settings and the menu table, creates the
 * ReaderCanvas and shows the book read last or the list of books.
 *
 * Settings: defaults come from the resource /settings.txt (key=value lines);
 * what the reader changes is kept in the record store "settings" and laid
 * over the defaults at the next start.
 */
public class BookReaderMidlet extends MIDlet {
    static Display display;
    static BookReaderMidlet midlet;
    static List menuList;                // Book list or the open book's entry list

    static Command cmdOk = new Command("OK", Command.OK, 1);
    static Command cmdCancel = new Command("Cancel", Command.CANCEL, 2);
    static Command cmdBack = new Command("Open", Command.ITEM, 1);
    static Command cmdReturn = new Command("Back", Command.BACK, 2);
    static Command cmdExit = new Command("Exit", Command.EXIT, 2);

    static String titlePrompt = "Access code";
    static String titleDefault = "Wrong code, last try";
    static String titlePercent = "Go to percent";
    static String titlePosition = "Go to position";
    static String labelOff = "Light off";
    static String labelOn = "Light on";
    static String labelAuto = "Light auto";
    static String labelFlash = "Keys locked: 123";
    static String labelPosition = "Position ";
    static String labelRange = "Range ";
    static String labelPart = "Entries ";
    static String infoTitle = "Book reader help";
    static String keyLabel = "Key code ";
    static String helpText = "Right, left: page forward, back\n" +
            "Down, up: line forward, back\n" +
            "Fire, left soft key: menu\n" +
            "In the menu: up, down, a digit; fire or right picks, left goes back, right soft key closes\n" +
            "1: start of the book\n" +
            "0: info while held\n" +
            "*: auto-scroll; then up faster, down slower, fire stops\n" +
            "#: this help; # closes it";

    private static Hashtable settings;   // Defaults with the reader's changes laid over
    private static Hashtable changes;    // Changed keys: the new value, or Boolean.FALSE when removed
    private static RecordStore store;
    static ReaderCanvas canvas;

    protected void startApp() throws MIDletStateChangeException {
        if(midlet == this) return;  // resumed
        midlet = this;
        display = Display.getDisplay(this);
        try {
            loadSettings();
            loadMenu();
        } catch(Exception e) {
            throw new MIDletStateChangeException(e.toString());
        }
        canvas = new ReaderCanvas();
        String last = getString("lasttext");
        if(last != null) canvas.openBook(last);
        else showList();
        if(getString("code") != null) canvas.showNumberPrompt();
        else display.setCurrent(last != null ? canvas : menuList);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        canvas.thread = null;  // ends the canvas's auto-scroll thread
        refresh(true);
        notifyDestroyed();
    }

    /**
     * Fills menuList: the books' titles when no book is open, else the open book's entries.
     */
    public void showList() {
        String book = canvas.bookName;
        menuList = new List(book == null ? "Books" : "Entries", List.IMPLICIT);
        for(String s; (s = getString(book == null ? menuList.size() + ".0" : book + menuList.size())) != null; )
            menuList.append(s.substring(s.indexOf(':') + 1), null);
        menuList.addCommand(cmdBack);
        menuList.addCommand(book == null ? cmdExit : cmdReturn);
        menuList.setCommandListener(canvas);
    }

    private static byte[] readResource(String name) throws IOException {
        InputStream in = BookReaderMidlet.class.getResourceAsStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        for(int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        in.close();
        return out.toByteArray();
    }

    private static void loadSettings() throws Exception {
        settings = new Hashtable();
        changes = new Hashtable();
        String text = new String(readResource("/settings.txt"), "UTF-8");
        for(int start = 0, end; start < text.length(); start = end + 1) {
            end = text.indexOf('\n', start);
            if(end < 0) end = text.length();
            int eq = text.indexOf('=', start);
            if(eq > start && eq < end) settings.put(text.substring(start, eq), text.substring(eq + 1, end));
        }
        store = RecordStore.openRecordStore("settings", true);
        if(store.getNumRecords() > 0) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            while(in.available() > 0) {
                String key = in.readUTF();
                putString(key, in.readBoolean() ? in.readUTF() : null);
            }
        }
    }

    // /menu.txt: its first line holds tableData's numbers, the rest is charTable
    private static void loadMenu() throws IOException {
        byte[] menu = readResource("/menu.txt");
        int nl = 0;
        while(menu[nl] != '\n') nl++;
        String numbers = new String(menu, 0, nl);
        int count = 1;
        for(int i = 0; i < nl; i++) if(menu[i] == ' ') count++;
        short[] table = new short[count];
        for(int i = 0, start = 0, end; i < table.length; i++, start = end + 1) {
            end = numbers.indexOf(' ', start);
            if(end < 0) end = nl;
            table[i] = Short.parseShort(numbers.substring(start, end));
        }
        ReaderCanvas.tableData = table;
        ReaderCanvas.charTable = new byte[menu.length - nl - 1];
        System.arraycopy(menu, nl + 1, ReaderCanvas.charTable, 0, ReaderCanvas.charTable.length);
    }

    /** @return the setting, or null when unset */
    static String getString(String key) {
        return (String)settings.get(key);
    }

    static int getInt(String key, int def) {
        String s = getString(key);
        return s == null ? def : Integer.parseInt(s);
    }

    /** Sets a setting; null removes it. */
    static void putString(String key, String value) {
        if(value == null) settings.remove(key);
        else settings.put(key, value);
        changes.put(key, value == null ? Boolean.FALSE : value);
    }

    static void putInt(String key, int value) {
        putString(key, String.valueOf(value));
    }

    /** @return the image, or null when it is missing */
    static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch(IOException e) {
            return null;
        }
    }

    /**
     * Writes the changed settings into the record store.
     *
     * @param close true to close the record store afterwards
     */
    static void refresh(boolean close) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for(Enumeration e = changes.keys(); e.hasMoreElements(); ) {
                String key = (String)e.nextElement();
                Object value = changes.get(key);
                out.writeUTF(key);
                out.writeBoolean(value instanceof String);
                if(value instanceof String) out.writeUTF((String)value);
            }
            byte[] data = bytes.toByteArray();
            if(store.getNumRecords() == 0) store.addRecord(data, 0, data.length);
            else store.setRecord(1, data, 0, data.length);
            if(close) store.closeRecordStore();
        } catch(Exception e) {
            // settings stay in memory; nothing else to do on a device
        }
    }
}
