/*
 * Covers startup, the book list, the access-code prompt, the entries list, exit, and what is
 * restored after a restart. start(true) begins with an empty store, and start(false) restarts on
 * the values stored so far. Books are opened from the list or the Book menu, reached by FIRE and
 * then digits, and the checks read canvas fields and stored values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** The start, the lists, the access code, exit and what outlasts a restart. */
public class StartTest extends Driver {
    @Test
    public void bookListOpensABookFullScreenAtItsStart() {
        start(true);
        List list = list();
        assertEquals(2, list.size());
        assertEquals("The Keeper of Gull Point", list.getString(0));
        assertEquals("A Note on Tea", list.getString(1));
        // Choosing the second book names it "1." and opens it at position 0.
        select(1);
        showing(ReaderCanvas.class);
        assertEquals("1.", canvas.bookName);
        assertEquals(0, canvas.position);
        assertEquals(220, canvas.getHeight());  // full screen: the device's whole display
    }

    @Test
    public void accessCodeAsksTwiceThenEnds() {
        start(true);
        BookReaderMidlet.putString("code", "4321");
        start(false);
        assertEquals(BookReaderMidlet.titlePrompt, showing(TextBox.class).getTitle());
        // A wrong first answer keeps asking under the default title; the right second answer shows
        // the book list.
        answer("1111", BookReaderMidlet.cmdOk);
        assertEquals(BookReaderMidlet.titleDefault, current().getTitle());
        answer("4321", BookReaderMidlet.cmdOk);
        list();

        // Two wrong answers in a row end the midlet.
        start(false);
        showing(TextBox.class);
        answer("1", BookReaderMidlet.cmdOk);
        assertTrue(running());
        answer("2", BookReaderMidlet.cmdOk);
        await(() -> !running());
    }

    @Test
    public void entryListJumpsToAnEntryOrReturnsUnchanged() {
        openBook(0);
        key(FIRE);
        keys("41");  // Book, Entries
        List entries = list();
        assertEquals(5, entries.size());
        assertEquals("Spring", entries.getString(2));
        // Entry "Spring", at index 2, jumps to position 1110; Return leaves that position
        // unchanged.
        select(2);
        showing(ReaderCanvas.class);
        assertEquals(1110, canvas.position);

        key(FIRE);
        keys("41");
        list();
        command(BookReaderMidlet.cmdReturn);
        showing(ReaderCanvas.class);
        assertEquals(1110, canvas.position);
    }

    @Test
    public void otherBookShowsTheBookListWithTheClosedBookSelected() {
        openBook(1);
        key(FIRE);
        keys("42");  // Book, Books
        list();
        // The list selects the book just closed, and closing clears both the canvas book name and
        // the stored "lasttext".
        assertEquals(1, BookReaderMidlet.menuList.getSelectedIndex());
        assertNull(canvas.bookName);
        assertNull(BookReaderMidlet.getString("lasttext"));
    }

    @Test
    public void exitFromTheMenuAndFromTheBookList() {
        openBook(0);
        key(FIRE);
        // '0' in the menu exits; await allows for the midlet stopping later.
        press('0');
        await(() -> !running());

        start(false);  // the book read last opens again
        showing(ReaderCanvas.class);
        key(FIRE);
        keys("42");
        list();
        command(BookReaderMidlet.cmdExit);
        await(() -> !running());
    }

    @Test
    public void positionsAndTheBookReadLastOutlastARestart() {
        openBook(0);
        // RIGHT turns a page, so the second book's saved position is above 0.
        key(RIGHT);
        int page2 = canvas.position;
        assertTrue(page2 > 0);
        key(FIRE);
        keys("42");
        select(1);
        key(RIGHT);
        int tea = canvas.position;

        // The book read last reopens at its saved position, and switching back restores the first
        // book's page.
        start(false);
        showing(ReaderCanvas.class);
        assertEquals("1.", canvas.bookName);
        assertEquals(tea, canvas.position);
        key(FIRE);
        keys("42");
        select(0);
        assertEquals(page2, canvas.position);
        assertFalse(canvas.layout.wide);
    }
}
