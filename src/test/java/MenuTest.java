/*
 * Drives the reader's settings menu by digit paths, such as "62" for Tools, Relayout, and checks
 * the canvas fields and stored settings each command changes. Each test opens the first book,
 * sends menu paths and key presses, answers any text dialog with a string and a command, then
 * asserts on canvas state or on values read back through the midlet's getters. The dialog helper
 * makes sure the reader is showing before the path is sent, so a dialog that fails to appear fails
 * the test at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Every command of the settings menu, used through its keys. */
public class MenuTest extends Driver {
    /**
     * Display size in pixels; the count checks below use W - 1 to W, the rightmost one-pixel
     * column, over the full height.
     */
    static final int W = 176, H = 220;

    /**
     * Returns the box so a test can read the value it is preset with before answering.
     */
    static TextBox dialog(String items) {
        showing(ReaderCanvas.class);
        menu(items);
        return showing(TextBox.class);
    }

    /**
     * The first 60 characters of the canvas's text buffer, where the help and key texts begin.
     */
    static String overlay() {
        return new String(canvas.encodeBuffer, 0, 60);
    }

    @Test
    public void goToStartEndPercentAndPosition() {
        openBook(0);
        // The go-to box starts at the current position; cancelling, or confirming an empty answer,
        // leaves the position at 0.
        assertEquals("0", dialog("14").getString());
        answer("2000", BookReaderMidlet.cmdCancel);
        assertEquals(0, canvas.position);
        dialog("14");
        answer("", BookReaderMidlet.cmdOk);
        assertEquals(0, canvas.position);
        dialog("14");
        answer("2000", BookReaderMidlet.cmdOk);
        assertEquals(2000, canvas.position);
        // At 2000 of 4159 characters the percent box shows 2000 * 100 / 4159 = 48.09, truncated to
        // 48; answering 25 moves to 4159 / 4 = 1039.
        assertEquals("48", dialog("13").getString());
        answer("25", BookReaderMidlet.cmdOk);
        assertEquals(4159 / 4, canvas.position);
        showing(ReaderCanvas.class);
        menu("11");
        assertEquals(0, canvas.position);
        menu("12");
        assertTrue(canvas.position > 3000);  // a page back from the last line
    }

    @Test
    public void autoScrollTurnsPagesAndKeepsItsSettings() {
        openBook(0);
        // Nine "faster" steps bring the interval shown in the info text to 1000, and "33" then
        // raises it to 2000.
        for(int i = 0; i < 9; i++) menu("32");  // faster
        assertEquals("1000", canvas.infoText);
        menu("33");
        assertEquals("2000", canvas.infoText);
        keys("*");  // stops it: it scrolled by line meanwhile
        assertFalse(canvas.autoRunning);
        paint();
        // Painting sets nextPage, so it is read only after the paint.
        int next = canvas.nextPage;
        menu("34");  // by page
        assertTrue(canvas.autoRunning);
        await(() -> canvas.position == next);
        paint();
        run(() -> {  // the page stays put while the event thread paints or scrolls
            long end = System.currentTimeMillis() + 3000;
            await(() -> System.currentTimeMillis() > end);
            assertEquals(next, canvas.position);
        });
        keys("*");
        menu("31");
        assertTrue(canvas.autoRunning);
        menu("36");  // no movement
        assertEquals(2, canvas.autoType);

        // Restarting with the stored settings kept shows that the interval and the auto type
        // survive.
        start(false);
        assertEquals(2000, canvas.autoInterval);
        assertEquals(2, canvas.autoType);
    }

    @Test
    public void statusBarStyles() {
        openBook(0);
        String[] items = {"1", "2", "3", "5"};
        // Expected stored "sbpos" for each item; item 5 sets 0 again.
        int[] sbpos = {0, 1, 2, 0};
        for(int i = 0; i < items.length; i++) {
            menu("21" + items[i]);
            assertEquals(sbpos[i], BookReaderMidlet.getInt("sbpos", -1));
        }
        menu("214");  // on demand
        // Counts text-coloured pixels in the rightmost column; with "on demand" none are drawn
        // until asked.
        assertEquals(0, count(paint(), TEXT, W - 1, 0, W, H));
        menu("21");
        press('6');  // show now, while the key is held
        assertTrue(count(paint(), TEXT, W - 1, 0, W, H) > 0);
        release('6');
        assertEquals(0, count(paint(), TEXT, W - 1, 0, W, H));
    }

    @Test
    public void wrapSpacingOptionsAndRelayout() {
        openBook(0);
        // Each wrap mode 0 to 4 is both stored and applied to the live layout.
        for(int mode = 0; mode <= 4; mode++) {
            menu("22" + mode);
            assertEquals(mode, BookReaderMidlet.getInt("wrap", -1));
            assertEquals(mode, canvas.layout.wrapMode);
        }
        menu("225");  // next, from 4
        assertEquals(0, BookReaderMidlet.getInt("wrap", -1));
        // Two presses of item 23 leave the book-0 spacing key at 10.
        menu("23");
        menu("23");
        assertEquals(10, BookReaderMidlet.getInt("0.spacing", 0));
        // Each option is stored as a string, so after its item is chosen it must be non-null.
        String[] options = {"skipblank", "hideinfo", "incbotln", "spareline"};
        for(int i = 0; i < options.length; i++) {
            menu("24" + (i + 1));
            assertNotNull(options[i], BookReaderMidlet.getString(options[i]));
        }
        assertTrue(canvas.layout.skipBlank);
        assertTrue(canvas.layout.hideInfo);

        assertNotNull(canvas.hourglass);
        // A stored layout string is read again by Relayout; its second field, 16, becomes the font
        // size, and busy must be clear once it ends.
        BookReaderMidlet.putString("layout", "0,16,1,0,0,0,0,255,255,240");
        menu("62");  // Tools, Relayout
        assertEquals(16, canvas.layout.font.getSize());
        assertFalse(canvas.busy);
    }

    @Test
    public void backlightCyclesOffOnAuto() {
        openBook(0);
        // The backlight cycles On, Auto, Off, stored as 1, 2, 0, that is (i + 1) % 3.
        String[] messages = {BookReaderMidlet.labelOn, BookReaderMidlet.labelAuto, BookReaderMidlet.labelOff};
        for(int i = 0; i < 3; i++) {
            menu("51");
            assertEquals(messages[i], canvas.infoText);
            assertEquals((i + 1) % 3, BookReaderMidlet.getInt("light", -1));
        }
    }

    @Test
    public void lockedKeysOpenOnlyWith123() {
        openBook(0);
        TextBox box = dialog("61");
        assertEquals(BookReaderMidlet.labelFlash, box.getTitle());
        // An empty cancel and the wrong code "12" both keep the same box showing; only "123"
        // returns to the reader.
        answer("", BookReaderMidlet.cmdCancel);
        answer("12", BookReaderMidlet.cmdOk);
        assertEquals(box, current());
        answer("123", BookReaderMidlet.cmdOk);
        showing(ReaderCanvas.class);

        // Once an access code is stored, the same answer leads to the access-code prompt instead;
        // await allows for the switch arriving later.
        BookReaderMidlet.putString("code", "9");
        dialog("61");
        answer("123", BookReaderMidlet.cmdOk);
        await(() -> BookReaderMidlet.titlePrompt.equals(current().getTitle()));
    }

    @Test
    public void infoWhileHeldAndHelp() {
        openBook(0);
        BookReaderMidlet.putInt("0.total", 9999);  // the book as a part of a larger text
        menu("7");
        press('1');
        // Holding '1' shows the info screen as mode 3, and releasing it returns to mode 0.
        assertEquals(3, canvas.mode);
        String info = new String(canvas.encodeBuffer, 0, 80);
        // Clock, position with percent, range against the stored total of 9999, and entry count,
        // each on its own line.
        assertTrue(info, info.matches("\\d\\d:\\d\\d\nPosition 0/4159 \\(0%\\)\nRange 0/9999\nEntries 0/0\n[\\s\\S]*"));
        release('1');
        assertEquals(0, canvas.mode);

        menu("72");
        assertTrue(overlay().startsWith(BookReaderMidlet.infoTitle));
        keys("5");
        assertEquals(3, canvas.mode);
        // Key 5 is reported by its character code, 53.
        assertTrue(overlay().startsWith(BookReaderMidlet.keyLabel + "53\n"));
        keys("#");
        assertEquals(0, canvas.mode);
    }
}
