/*
 * Each test opens a book on a fresh record store through Driver, presses keys or menu digits, then
 * checks ReaderCanvas's public fields, or its private menu fields read by reflection. Settings
 * written in one test do not reach the next, since openBook deletes the emulator's stored data
 * first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Keys, verbs and key maps, and the setting keys that stay apart. */
public class KeysTest extends Driver {
    @Test
    public void pagesAndLinesTurnByKeysAlsoOnATurnedPage() {
        openBook(0);
        paint();
        // These come from the paint just before: nextPage is where the next page starts, and
        // nextLine is where DOWN is expected to move.
        int next = canvas.nextPage, line2 = canvas.nextLine;
        key(DOWN);
        assertEquals(line2, canvas.position);
        key(UP);
        assertEquals(0, canvas.position);
        key(RIGHT);
        assertEquals(next, canvas.position);
        key(LEFT);
        assertEquals(0, canvas.position);

        // Ten comma-separated numbers for PageLayout.relayout. The fourth, the orientation, is 1,
        // and the last three, 255,255,240, are the background, which equals PAPER.
        BookReaderMidlet.putString("layout", "0,0,0,1,0,0,0,255,255,240");  // turned clockwise
        // Needed because relayout reads the layout setting again only when it is forced.
        reopen();
        paint();
        next = canvas.nextPage;
        line2 = canvas.nextLine;
        key(DOWN);  // along the lines: a page
        assertEquals(next, canvas.position);
        key(UP);
        assertEquals(0, canvas.position);
        key(LEFT);  // across the lines: a line
        assertEquals(line2, canvas.position);
        key(RIGHT);
        assertEquals(0, canvas.position);
    }

    @Test
    public void menuByKeys() {
        openBook(0);
        key(SOFT_LEFT);
        assertEquals(2, canvas.mode);
        key(UP);
        assertEquals(7, field("menuItem"));  // wrapped to the last item
        key(DOWN);
        assertEquals(0, field("menuItem"));
        // A digit picks the item one below it, counting from 0: 2 opens View at index 1, then 4
        // opens Options at index 3, which is the item that LEFT returns to.
        keys("24");  // View, Options
        assertEquals(4, field("menuId"));
        key(LEFT);   // to the parent, on the entry that opened Options
        assertEquals(2, field("menuId"));
        assertEquals(3, field("menuItem"));
        key(LEFT);
        assertEquals(0, field("menuId"));
        assertEquals(1, field("menuItem"));
        key(RIGHT);  // activates View
        assertEquals(2, field("menuId"));
        key(SOFT_RIGHT);
        assertEquals(0, canvas.mode);
        key(FIRE);
        key(LEFT);   // closes the top menu
        assertEquals(0, canvas.mode);
    }

    @Test
    public void hotkeysRunMenuEntriesAndAutoScrollTakesKeysOver() {
        openBook(0);
        key(RIGHT);
        keys("1");  // go to start
        assertEquals(0, canvas.position);
        assertEquals(0, canvas.mode);
        keys("*");  // auto-scroll
        assertTrue(canvas.autoRunning);
        key(UP);    // faster
        // One UP or DOWN press changes the interval by 1000 here: from 10000 to 9000, and back
        // again.
        assertEquals(9000, canvas.autoInterval);
        assertEquals("9000", canvas.infoText);
        key(DOWN);  // slower
        assertEquals(10000, canvas.autoInterval);
        key(FIRE);  // stop
        assertFalse(canvas.autoRunning);
        assertEquals(0, canvas.mode);
    }

    @Test
    public void settingKeysStayApart() {
        openBook(0);
        assertEquals(4000, canvas.buffer.length);  // two chunks
        assertEquals(4159, canvas.totalLength);
        menu("23");  // View, Line spacing
        canvas.layout.lastPos = 7;
        menu("");
        key(SOFT_RIGHT);
        // Opening book 1 shows that spacing and last position are kept per book. Book 0 keeps 13
        // and 7 under keys prefixed "0.", while book 1 starts at spacing 10 and position 0.
        menu("42");  // Book, Books
        select(1);
        assertEquals(1046, canvas.totalLength);
        assertTrue(canvas.layout.wide);
        assertEquals(canvas.layout.lineTop, canvas.layout.lineHeight);  // spacing 10
        assertEquals(0, canvas.layout.lastPos);
        assertEquals("13", BookReaderMidlet.getString("0.spacing"));
        assertEquals("7", BookReaderMidlet.getString("0.lpos"));

        // A 40-pixel top margin, seen at the next paint without reopen: all 176 by 40 pixels above
        // it stay paper, and text starts on row 40.
        BookReaderMidlet.putInt("mgtop", 40);
        int[] page = paint();
        assertEquals(176 * 40, count(page, PAPER, 0, 0, 176, 40));
        assertTrue(count(page, TEXT, 0, 40, 176, 40 + canvas.layout.lineTop) > 20);
    }
}
