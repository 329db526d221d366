import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real BookReaderMidlet in MicroEmulator's headless mode and drives it
 * the way the emulator does: key codes of its default device, commands, paint,
 * each on the emulator's event thread, where it paints the canvas too.
 */
class Driver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int TEXT = 0x000000, PAPER = 0xfffff0;  // the shipped layout's colours
    static ReaderCanvas canvas;

    /** Ends the MIDlet if it runs and starts it with the record store it left, or with none when fresh. */
    static void start(boolean fresh) {
        if(canvas != null && running()) BookReaderMidlet.midlet.destroyApp(true);
        if(fresh) delete(new File(System.getProperty("user.home"), ".microemulator"));
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "BookReaderMidlet"});
        await(() -> running() && current() != null);
        canvas = BookReaderMidlet.canvas;
    }

    static boolean running() {
        return MIDletBridge.getCurrentMIDlet() == BookReaderMidlet.midlet;
    }

    /** Starts fresh and opens book n from the book list. */
    static void openBook(int n) {
        start(true);
        select(n);
        showing(ReaderCanvas.class);
    }

    /** Runs an action on the emulator's event thread and waits for it. */
    static void run(Runnable action) {
        CompletableFuture<Void> done = new CompletableFuture<Void>();
        BookReaderMidlet.display.callSerially(() -> {
            try {
                action.run();
                done.complete(null);
            } catch(Throwable t) {
                done.completeExceptionally(t);
            }
        });
        try {
            done.get(5, TimeUnit.SECONDS);
        } catch(ExecutionException e) {
            throw new AssertionError(e.getCause());
        } catch(Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Presses a key on the screen as painted (paint finds where the next page starts). */
    static void press(int code) {
        run(() -> {
            canvas.paint(Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
            canvas.keyPressed(code);
        });
    }

    static void release(int code) {
        run(() -> canvas.keyReleased(code));
    }

    /** Reads the layout setting again and opens the open book anew, as the reader does at its start. */
    static void reopen() {
        run(() -> {
            canvas.layout.relayout(true);
            canvas.openBook(canvas.bookName);
        });
    }

    static void key(int code) {
        press(code);
        release(code);
    }

    /** Presses the keys of digits, '*' and '#'. */
    static void keys(String s) {
        for(int i = 0; i < s.length(); i++) key(s.charAt(i));
    }

    /** Opens the menu by the left soft key (fire stops auto-scroll first) and presses the items' keys. */
    static void menu(String items) {
        key(SOFT_LEFT);
        keys(items);
    }

    /** Reads one of the canvas's private int fields. */
    static int field(String name) {
        try {
            java.lang.reflect.Field f = ReaderCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.getInt(canvas);
        } catch(ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Displayable current() {
        return BookReaderMidlet.display.getCurrent();
    }

    /** Waits until the display shows the book or entry list. */
    static List list() {
        await(() -> current() == BookReaderMidlet.menuList);
        return BookReaderMidlet.menuList;
    }

    /** Waits until the display shows a screen of this type (Display.setCurrent takes effect later). */
    static <T> T showing(Class<T> type) {
        await(() -> type.isInstance(current()));
        return type.cast(current());
    }

    static void select(int index) {
        run(() -> {
            BookReaderMidlet.menuList.setSelectedIndex(index, true);
            canvas.commandAction(List.SELECT_COMMAND, BookReaderMidlet.menuList);
        });
    }

    /** Gives the screen on the display a command. */
    static void command(Command command) {
        Displayable screen = current();
        run(() -> canvas.commandAction(command, screen));
    }

    /** Types into the dialog on screen and gives it the command. */
    static void answer(String text, Command command) {
        ((TextBox)current()).setString(text);
        command(command);
    }

    /** Paints the canvas; returns its pixels, a row after the other, as 0xRRGGBB. */
    static int[] paint() {
        int w = canvas.getWidth(), h = canvas.getHeight();
        Image image = Image.createImage(w, h);
        run(() -> canvas.paint(image.getGraphics()));
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        for(int i = 0; i < rgb.length; i++) rgb[i] &= 0xffffff;
        return rgb;
    }

    /** Counts the pixels of a colour in the rectangle x0 <= x < x1, y0 <= y < y1. */
    static int count(int[] rgb, int color, int x0, int y0, int x1, int y1) {
        int n = 0;
        for(int y = y0; y < y1; y++)
            for(int x = x0; x < x1; x++)
                if(rgb[y * canvas.getWidth() + x] == color) n++;
        return n;
    }

    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while(!condition.getAsBoolean()) {
            if(System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch(InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void delete(File f) {
        File[] inside = f.listFiles();
        if(inside != null) for(File g : inside) delete(g);
        f.delete();
    }
}
