import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/*
 * PageLayout.java
 *
 * Breaks text held as bytes into lines that fit the page and draws them
 * with the native font, turned as the layout setting says.
 *
 * Text is one byte a character, or two bytes a character (low byte first)
 * when 'wide' is set.
 */
public class PageLayout {
    static char[] escapeTable = {};      // Characters that encodeText may escape (none)

    byte[] settings = new byte[10];      // "layout" setting: status font, font size, style, orientation, text colour, background
    Font font;                           // Font of the text
    int lineTop;                         // Font height
    int lineHeight;                      // Distance from one line to the next
    boolean wide;                        // Two bytes a character
    boolean rtl;                         // Lines aligned to the right
    boolean skipBlank;                   // Shorten runs of newlines to maxLines
    boolean hideInfo;                    // Draw no status text
    int maxLines;                        // Newlines kept in a row when skipBlank is set
    int wrapMode;                        // 0 cut, 1 any character, 2 words, 3 and 4 as 1 and 2 joining single newlines
    int lastPos;                         // Kept per book by ReaderCanvas
    int linePos;                         // Where the next line starts

    private byte[] text;                 // Text being laid out
    private int end;                     // End of the text
    private int lineStart;               // Start of the line measured last
    private char[] chars = new char[100]; // Characters of the line being drawn

    /**
     * Reads the layout setting and sets up the font.
     *
     * @param force true to read it again, false to read it only the first time
     */
    public void relayout(boolean force) {
        if(font != null && !force) return;
        String s = BookReaderMidlet.getString("layout") + ",";
        for(int i = 0, j = 0; i < settings.length; i++, j = s.indexOf(',', j) + 1)
            settings[i] = (byte)Integer.parseInt(s.substring(j, s.indexOf(',', j)));
        font = Font.getFont(Font.FACE_SYSTEM, settings[2], settings[1]);
        lineTop = font.getHeight();
    }

    /**
     * Sets the text to lay out; lines start at 'start'.
     *
     * @param spacing Line spacing in tenths of the font height
     */
    public void setText(byte[] text, int start, int end, int spacing) {
        this.text = text;
        this.end = end < text.length ? end : text.length;
        linePos = start;
        lineHeight = lineTop * spacing / 10;
    }

    private char charAt(int p) {
        return (char)(wide ? (text[p] & 0xff) | (text[p + 1] << 8) : text[p] & 0xff);
    }

    /**
     * Measures the line at linePos and moves linePos to the start of the next one.
     *
     * @return the length of the line in bytes, or -1 at the end of the text
     */
    public int nextLine(int width) {
        int step = wide ? 2 : 1;
        int p = lineStart = linePos;
        int space = -1;  // last space or joined newline, where a word break may go
        if(p >= end) return -1;
        for(int w = 0; p < end; p += step) {
            char c = charAt(p);
            // In modes 3 and 4 only newlines next to another newline end the line
            if(c == '\n' && (wrapMode < 3 || (p >= step && charAt(p - step) == '\n') ||
                    (p + step < end && charAt(p + step) == '\n'))) {
                passNewline(p);
                return p - lineStart;
            }
            w += font.charWidth(c == '\n' ? ' ' : c);
            if(w > width && p > lineStart) {
                if(wrapMode == 0) {
                    // Cut the line; pass over the rest up to the newline
                    int q = p;
                    while(q < end && charAt(q) != '\n') q += step;
                    if(q < end) passNewline(q);
                    else linePos = end;
                } else if(c == ' ' || c == '\n') {
                    linePos = p + step;
                } else if((wrapMode & 1) == 0 && space > lineStart) {
                    linePos = space + step;
                    return space - lineStart;
                } else {
                    linePos = p;
                }
                return p - lineStart;
            }
            if(c == ' ' || c == '\n') space = p;
        }
        linePos = end;
        return end - lineStart;
    }

    // Moves linePos past the newline at nl; with skipBlank, past those beyond maxLines in a row too
    private void passNewline(int nl) {
        int step = wide ? 2 : 1;
        int run = 1;
        while(nl + run * step < end && charAt(nl + run * step) == '\n') run++;
        linePos = nl + step;
        if(skipBlank && run > maxLines) linePos += (run - maxLines) * step;
    }

    /**
     * Draws the line measured last.
     *
     * @param length Its length in bytes
     * @param pos Its place across the lines (y, or x when turned)
     */
    public void drawLine(Graphics g, int length, int pos, int pageWidth, int pageHeight) {
        int step = wide ? 2 : 1;
        int n = length / step;
        if(chars.length < n) chars = new char[n];
        for(int i = 0; i < n; i++) {
            char c = charAt(lineStart + i * step);
            chars[i] = c == '\n' ? ' ' : c;
        }
        int w = font.charsWidth(chars, 0, n);
        draw(g, chars, 0, n, rtl ? pageWidth - w : 0, pos, pageWidth, pageHeight, w);
    }

    /**
     * Draws the status text in the page's orientation.
     *
     * @return its width, 0 when status text is hidden
     */
    public int drawString(Graphics g, char[] chars, int off, int len, int x, int pos, int width, int height) {
        if(hideInfo) return 0;
        int w = font.charsWidth(chars, off, len);
        draw(g, chars, off, len, x, pos, width, height, w);
        return w;
    }

    // Draws w pixels of text starting at x along the line, turned by drawRegion when the page is
    private void draw(Graphics g, char[] chars, int off, int len, int x, int pos, int width, int height, int w) {
        byte orientation = settings[3];
        if(orientation == 0) {
            g.setFont(font);
            g.drawChars(chars, off, len, x, pos, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if(w == 0) return;
        Image line = Image.createImage(w, lineTop);
        Graphics lg = line.getGraphics();
        lg.setColor(0xff & settings[7], 0xff & settings[8], 0xff & settings[9]);
        lg.fillRect(0, 0, w, lineTop);
        lg.setColor(g.getColor());
        lg.setFont(font);
        lg.drawChars(chars, off, len, 0, 0, Graphics.TOP | Graphics.LEFT);
        if(orientation == 1)       // turned clockwise: lines run down
            g.drawRegion(line, 0, 0, w, lineTop, Sprite.TRANS_ROT90, pos, x, Graphics.TOP | Graphics.LEFT);
        else if(orientation == 2)  // turned counter-clockwise: lines run up
            g.drawRegion(line, 0, 0, w, lineTop, Sprite.TRANS_ROT270, pos, width - x - w, Graphics.TOP | Graphics.LEFT);
        else                       // upside down
            g.drawRegion(line, 0, 0, w, lineTop, Sprite.TRANS_ROT180, width - x - w, height - pos - lineTop, Graphics.TOP | Graphics.LEFT);
    }
}
