/*
 * Checks line breaking by running PageLayout.nextLine directly on short strings. Checks drawing by
 * painting the canvas and counting TEXT and PAPER pixels in rectangles of the screen. The layout
 * setting takes effect after reopen, while sbpos and mgtop show at the next paint.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

/** What PageLayout lays out and how the canvas draws through it. */
public class LayoutTest extends Driver {
    /**
     * The canvas size that the pixel counts assume. The offsets 3 and 2 below are the side margins
     * and the top margin.
     */
    static final int W = 176, H = 220;

    /** Lays text out in the layout that the reader uses; returns its lines. */
    static String[] lines(String text, int wrapMode, String widthOf) {
        // Uses the canvas's own layout so lines are measured in the reader's font. This overwrites
        // wrapMode, wide and the layout's text for the rest of the test.
        PageLayout layout = canvas.layout;
        layout.wrapMode = wrapMode;
        layout.wide = false;
        ArrayList<String> lines = new ArrayList<String>();
        run(() -> {
            layout.setText(text.getBytes(), 0, text.length(), 10);
            int width = 0;
            // The width is the sum of widthOf's character widths, so exactly that string fits on a
            // line. An empty widthOf gives width 0.
            for(char c : widthOf.toCharArray()) width += layout.font.charWidth(c);
            // start is read before nextLine moves linePos. n is a byte count, which for this
            // one-byte text is also the substring length.
            for(int start = layout.linePos, n; (n = layout.nextLine(width)) >= 0; start = layout.linePos)
                lines.add(text.substring(start, start + n));
        });
        return lines.toArray(new String[0]);
    }

    @Test
    public void pageShowsTextInsideTheMarginsAndTurns() {
        openBook(0);
        int[] page = paint();
        assertEquals(PAPER, page[0]);
        assertEquals(3 * 200, count(page, PAPER, 0, 0, 3, 200));      // left margin
        assertEquals(3 * 200, count(page, PAPER, W - 3, 0, W, 200));  // right margin
        assertEquals(W * 2, count(page, PAPER, 0, 0, W, 2));          // top margin
        assertTrue(count(page, TEXT, 3, 2, W - 3, 20) > 20);           // the title

        int next = canvas.nextPage;
        key(RIGHT);
        assertEquals(next, canvas.position);  // the first line not shown yet
        key(LEFT);
        assertEquals(0, canvas.position);
    }

    @Test
    public void wrapModesAndSkipBlankBreakWhereTheyShould() {
        openBook(0);
        String text = "aaa bbb ccc\nddd";
        // With this width the line overflows on the tenth character. Mode 0 drops "cc" up to the
        // newline, mode 1 carries it to the next line, and mode 2 backs up to the space at index
        // 7, giving "aaa bbb" and then "ccc".
        assertArrayEquals(new String[] {"aaa bbb c", "ddd"}, lines(text, 0, "aaa bbb c"));
        assertArrayEquals(new String[] {"aaa bbb c", "cc", "ddd"}, lines(text, 1, "aaa bbb c"));
        assertArrayEquals(new String[] {"aaa bbb", "ccc", "ddd"}, lines(text, 2, "aaa bbb c"));
        String paragraphs = "aaa\nbbb ccc\n\nddd";
        // Modes 3 and 4 measure the lone newline as a space, so "aaa\nbbb c" fits on one line. The
        // double newline ends "cc", and because passNewline passes only the first of the two, one
        // empty line follows.
        assertArrayEquals(new String[] {"aaa\nbbb c", "cc", "", "ddd"}, lines(paragraphs, 3, "aaa bbb c"));
        assertArrayEquals(new String[] {"aaa\nbbb", "ccc", "", "ddd"}, lines(paragraphs, 4, "aaa bbb c"));
        // With width 0 the first character is still taken, because a line breaks only past
        // lineStart. Mode 2 then finds no space and breaks at the next character.
        assertArrayEquals(new String[] {"w", "o", "r", "d"}, lines("word", 2, ""));  // a character a line at least

        canvas.layout.maxLines = 2;
        // Five newlines give six lines: "a" ends at the first newline, each of the next four ends
        // an empty line, then comes "b". With skipBlank and maxLines 2, the run of five jumps
        // three ahead, which leaves one empty line.
        assertEquals(6, lines("a\n\n\n\n\nb", 2, "www").length);
        canvas.layout.skipBlank = true;
        assertArrayEquals(new String[] {"a", "", "b"}, lines("a\n\n\n\n\nb", 2, "www"));
    }

    @Test
    public void twoByteBooksSpacingAndRightToLeft() {
        openBook(1);  // a two-byte book
        PageLayout layout = canvas.layout;
        int[] lengths = new int[2];
        run(() -> {
            lengths[0] = layout.nextLine(W);
            lengths[1] = layout.nextLine(W);
        });
        // The title has 13 characters, which is 26 bytes in a two-byte book. The next line is the
        // empty one after it.
        assertArrayEquals(new int[] {"A Note on Tea".length() * 2, 0}, lengths);  // bytes; then a blank line
        assertEquals(layout.lineTop, layout.lineHeight);
        // FIRE opens the menu. View, then Line spacing, sets the spacing to 13.
        key(FIRE);
        keys("23");  // View, Line spacing
        assertEquals(layout.lineTop * 13 / 10, layout.lineHeight);

        // An empty value is enough: the key's presence under book 1's prefix is expected to turn
        // on right alignment.
        BookReaderMidlet.putString("1.rtl", "");
        reopen();
        int[] page = paint();
        int title = layout.font.stringWidth("A Note on Tea");
        // Right-aligned, the title should end at the right margin, W - 3. No text is allowed from
        // the left margin up to one pixel before the title starts.
        assertEquals(0, count(page, TEXT, 3, 2, W - 3 - title - 1, 2 + layout.lineTop));
        assertTrue(count(page, TEXT, W - 3 - title, 2, W - 3, 2 + layout.lineTop) > 20);
    }

    @Test
    public void turnedPagesPutLinesAndStatusBarWherePaintDoes() {
        openBook(0);
        PageLayout layout = canvas.layout;
        int lh = layout.lineTop;
        for(int orientation = 1; orientation <= 2; orientation++) {
            BookReaderMidlet.putString("layout", "0,0,0," + orientation + ",0,0,0,255,255,240");
            reopen();
            int[] page = paint();
            // On a turned page, columns hold the lines instead of rows. The first line sits inside
            // the right margin when turned clockwise and inside the left margin when turned
            // counter-clockwise.
            int first = orientation == 1 ? W - 3 - lh : 3;           // the title: right when turned clockwise
            int blank = orientation == 1 ? first - lh : first + lh;  // the blank line after it
            assertTrue(count(page, TEXT, first, 60, first + lh, 120) > 10);  // runs along the screen's height
            assertEquals(lh * H, count(page, PAPER, blank, 0, blank + lh, H));
            // the status bar's outline at the page's foot: left when turned clockwise, else right
            if(orientation == 1) assertEquals(100, count(page, TEXT, 0, 119, 1, 219));
            else assertEquals(100, count(page, TEXT, W - 1, 0, W, 100));
        }
    }

    @Test
    public void statusBarStylesAndHiddenInfo() {
        openBook(0);
        int lh = canvas.layout.lineTop;
        int[] page = paint();  // info bar, shipped: its text, then the progress bar's outline
        assertTrue(count(page, TEXT, 0, H - lh, 1, H - 1) < lh - 1);
        assertEquals(lh, count(page, TEXT, W - 1, 0, W, H));
        BookReaderMidlet.putString("hideinfo", "");
        reopen();
        page = paint();
        assertEquals(lh, count(page, TEXT, 0, H - lh - 1, 1, H));  // the bar starts at the left edge

        // With sbpos 0 the bar is drawn down the right edge; with 1 it runs along the bottom row.
        BookReaderMidlet.putInt("sbpos", 0);  // side line
        page = paint();
        assertTrue(count(page, TEXT, W - 1, 0, W, H) > H / 3);
        assertEquals(0, count(page, TEXT, 0, H - 1, W - 1, H));
        BookReaderMidlet.putInt("sbpos", 1);  // bottom line
        page = paint();
        assertTrue(count(page, TEXT, 0, H - 1, W, H) > W / 3);
        assertEquals(0, count(page, TEXT, W - 1, 0, W, H - 1));
    }

    @Test
    public void infoTextFollowsTheInfobarSetting() throws Exception {
        openBook(0);
        Method format = ReaderCanvas.class.getDeclaredMethod("formatInfoBar");
        format.setAccessible(true);
        run(() -> canvas.seekTo(2079));  // 49.98 percent
        // 2079 of 4159 is 49.98 percent, and it is truncated, not rounded. One or two % signs give
        // 49, three give one decimal, 49.9, and other text such as "p " is kept as written.
        String[][] cases = {{"%", "49%"}, {"%%", "49%"}, {"%%%", "49.9%"}, {"p %%", "p 49%"}};
        for(String[] c : cases) {
            BookReaderMidlet.putString("infobar", c[0]);
            assertEquals(c[1], format.invoke(canvas));
        }
        // the time: 15:mm, or 03:mm with ampm
        int utc = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY);
        // Finds the offset that makes the local hour 15. With hour 20 in GMT, ((15 - 20) % 24 +
        // 24) % 24 is 19; that is above 12, so the zone becomes GMT-5. The changed default zone
        // stays in effect for the rest of the JVM.
        int offset = ((15 - utc) % 24 + 24) % 24;
        TimeZone.setDefault(TimeZone.getTimeZone("GMT" + (offset > 12 ? "-" + (24 - offset) : "+" + offset)));
        BookReaderMidlet.putString("infobar", "t");
        assertTrue(((String)format.invoke(canvas)).matches("15:\\d\\d"));
        // With infobar removed, the format is expected to show the time, now in 12-hour form
        // because ampm is set.
        BookReaderMidlet.putString("infobar", null);
        BookReaderMidlet.putString("ampm", "");
        assertTrue(((String)format.invoke(canvas)).matches("03:\\d\\d"));
    }

    @Test
    public void menuHelpAndInfoAreDrawnByTheLayout() {
        openBook(0);
        int lh = canvas.layout.lineTop;
        key(FIRE);
        int[] page = paint();
        // The selection bar's top row runs from the left margin to the screen's edge, which is W -
        // 3 pixels.
        assertEquals(W - 3, count(page, TEXT, 3, 2, W, 3));  // the selection bar on item 0
        assertTrue(count(page, TEXT, 3, 2 + lh + 1, W, 2 + 2 * lh) > 20);  // item 1, "2 View"
        key(DOWN);
        page = paint();
        assertEquals(W - 3, count(page, TEXT, 3, 2 + lh, W, 3 + lh));
        key(SOFT_RIGHT);

        keys("#");  // help
        page = paint();
        assertTrue(count(page, TEXT, 3, 2, W - 3, 2 + lh) > 20);
        assertEquals(0, count(page, TEXT, 0, H - 3, W, H));  // no status bar
        keys("#");
        press('0');  // info while held
        page = paint();
        assertEquals(3, canvas.mode);
        assertTrue(count(page, TEXT, 3, 2, W - 3, 2 + lh) > 20);
        release('0');
        assertEquals(0, canvas.mode);
    }

    @Test
    public void pagesStopAtTheBooksEnd() {
        openBook(0);
        key(FIRE);
        keys("12");  // Go to, End
        // From the end, after three RIGHT presses, one more must leave the position where it is.
        for(int i = 0; i < 3; i++) key(RIGHT);
        int last = canvas.position;
        key(RIGHT);
        assertEquals(last, canvas.position);
        paint();
        // Painting the book's end stores 0.maxpos, equal to totalLength, 4159.
        assertEquals(4159, BookReaderMidlet.getInt("0.maxpos", 0));
    }
}
