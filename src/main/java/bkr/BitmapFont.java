package bkr;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A bitmap font and the glyph-coded texts.
 *
 *  Texts are glyph bytes: 0 ends a text, 1 starts a new line, 2 is a space and
 *  4 and up are the glyphs in the order of /font/font.properties
 *  (GameCanvas.charIndex maps a char to its byte, GameCanvas.charCodes back).
 *
 *  The glyphs stand side by side in one row of the font picture. The .dat file:
 *  byte height, byte space width, short glyph count, then per glyph
 *  short x in the picture and byte width. */
public final class BitmapFont
{
    // Line height in pixels.
    public byte height;

    private Image sheet;
    private int spaceWidth;
    private short[] glyphX;
    private byte[] glyphW;

    /**
     * Both files are read on construction. A picture that fails to load leaves sheet null, so
     * glyphs still advance x but draw nothing.
     */
    public BitmapFont(String pngPath, String datPath)
    {
        try
        {
            sheet = Image.createImage(pngPath);
        }
        catch (Exception e) { }

        DataInputStream in = null;
        try
        {
            in = new DataInputStream(getClass().getResourceAsStream(datPath));
            height = in.readByte();
            spaceWidth = in.readByte();
            int count = in.readShort();
            // Slots 0 to 3 are the control bytes and stay 0, so glyph byte b indexes glyphX and
            // glyphW directly. Example: a count of 60 gives arrays of 64, for glyph bytes 4..63.
            glyphX = new short[4 + count];
            glyphW = new byte[4 + count];
            for (int i = 4; i < glyphX.length; i++)
            {
                glyphX[i] = in.readShort();
                glyphW[i] = in.readByte();
            }
            in.close();
        }
        catch (Exception e)
        {
            // On a read error the stream is still closed, and the fields read so far keep their
            // values.
            try
            {
                if (in != null)
                {
                    in.close();
                }
            } catch (Exception ignored) { }
        }
    }

    // ---- texts ----

    /** Glyph bytes of text id, through its 0 terminator. */
    public static byte[] getTextBytes(int id)
    {
        // The scan stops at the text's 0 or at the end of textData, whichever comes first.
        int start = GameCanvas.textOffsets[id];
        int end = start;
        while (end < GameCanvas.textData.length && GameCanvas.textData[end] != 0)
        {
            end++;
        }
        // One byte longer than the text, so the copy always ends in 0. Example: a text at 10 with
        // its 0 at 15 gives 6 bytes, the last one 0.
        byte[] text = new byte[end - start + 1];
        System.arraycopy(GameCanvas.textData, start, text, 0, end - start);
        return text;
    }

    public static String getText(int id)
    {
        return bytesToString(getTextBytes(id));
    }

    /** One char per glyph byte, up to the 0 terminator. */
    public static String bytesToString(byte[] text)
    {
        StringBuffer sb = new StringBuffer(text.length);
        for (int i = 0; i < text.length && text[i] != 0; i++)
        {
            // Glyph bytes above 127 are negative as Java bytes; & 0xff turns them into indexes
            // 128..255.
            sb.append((char) GameCanvas.charCodes[text[i] & 0xff]);
        }
        return sb.toString();
    }

    /** Glyph bytes of a String, 0 terminated. */
    public static byte[] toBytes(String s)
    {
        // One byte per char plus the terminator, so a '\n' becomes byte 1 in place and the last
        // byte stays 0.
        byte[] text = new byte[s.length() + 1];
        for (int i = 0; i < s.length(); i++)
        {
            text[i] = glyphOf(s.charAt(i));
        }
        return text;
    }

    /** Number of bytes before the 0 terminator. */
    public static int textLength(byte[] text)
    {
        int n = 0;
        while (n < text.length && text[n] != 0)
        {
            n++;
        }
        return n;
    }

    /**
     * Maps a char to its glyph byte: '\n' to 1, and chars past the table or without an entry to 3.
     */
    private static byte glyphOf(char c)
    {
        if (c == '\n')
        {
            return 1;
        }
        // A char past the end of charIndex would otherwise index out of the table.
        if (c >= GameCanvas.charIndex.length)
        {
            return 3;
        }
        // a char missing from the font gets slot 3, which draws nothing
        return (byte) (GameCanvas.charIndex[c] == 0 && c != 0 ? 3 : GameCanvas.charIndex[c]);
    }

    /** Writes the digits of n as glyph bytes at off, 0 terminated when there is room. */
    public final void setNumber(int n, byte[] buf, int off)
    {
        // A minus sign goes through glyphOf like the digits. Digits past the end of buf are
        // dropped. Example: 120 at off 2 in a 6-byte buf fills bytes 2..4 and puts 0 at 5.
        String digits = String.valueOf(n);
        int i = 0;
        for (; i < digits.length() && off + i < buf.length; i++)
        {
            buf[off + i] = glyphOf(digits.charAt(i));
        }
        if (off + i < buf.length)
        {
            buf[off + i] = 0;
        }
    }

    // ---- measuring ----

    private int glyphWidth(byte b)
    {
        // A space takes spaceWidth. New line, terminator, slot 3 and bytes past the glyph table
        // take 0, so they add no width.
        int slot = b & 0xff;
        if (slot == 2)
        {
            return spaceWidth;
        }
        if (slot < 4 || slot >= glyphW.length)
        {
            return 0;
        }
        return glyphW[slot];
    }

    // Width of glyphs start..end-1.
    private int lineWidth(byte[] text, int start, int end)
    {
        int w = 0;
        for (int i = start; i < end; i++)
        {
            w += glyphWidth(text[i]);
        }
        return w;
    }

    // End (exclusive) of the single line starting at start.
    private static int lineEnd(byte[] text, int start)
    {
        int i = start;
        while (i < text.length && text[i] != 0 && text[i] != 1)
        {
            i++;
        }
        return i;
    }

    // Width of the line that starts at start (up to 0, a new line or end).
    private int widthFrom(byte[] text, int start)
    {
        return lineWidth(text, start, lineEnd(text, start));
    }

    // Text ids are measured and drawn straight from GameCanvas.textData, not copied each frame.
    public final int getTextWidth(int id)
    {
        return widthFrom(GameCanvas.textData, GameCanvas.textOffsets[id]);
    }

    public final int stringWidth(String s)
    {
        return widthFrom(toBytes(s), 0);
    }

    // ---- drawing ----

    // Draws glyphs start..end-1 with their left edge at x, each cut from the sheet
    // through a clip inside the caller's clip.
    private void drawGlyphs(Graphics g, int x, int y, byte[] text, int start, int end)
    {
        // The caller's clip is saved once and put back before each glyph. clipRect only narrows
        // the current clip, so without the reset each glyph would be cut by the one before it.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        for (int i = start; i < end; i++)
        {
            int slot = text[i] & 0xff;
            int w = glyphWidth(text[i]);
            // Control bytes and spaces only move x on.
            if (slot >= 4 && w > 0 && sheet != null)
            {
                g.setClip(cx, cy, cw, ch);
                // The clip is the glyph's cell, and the whole sheet is drawn shifted left by
                // glyphX, so only this glyph shows through.
                g.clipRect(x, y, w, height);
                g.drawImage(sheet, x - glyphX[slot], y, Graphics.TOP | Graphics.LEFT);
            }
            x += w;
        }
        g.setClip(cx, cy, cw, ch);
    }

    private void drawLine(Graphics g, int x, int y, byte[] text, int start, int end, boolean centred)
    {
        if (centred)
        {
            // Half the line width. Example: a 41 px line centred on x 88 starts at 68.
            x -= lineWidth(text, start, end) >> 1;
        }
        drawGlyphs(g, x, y, text, start, end);
    }

    // Draws the line that starts at start (up to 0, a new line or end).
    private void drawFrom(Graphics g, int x, int y, byte[] text, int start, boolean centred)
    {
        drawLine(g, x, y, text, start, lineEnd(text, start), centred);
    }

    /** Text id, centred on x. */
    public final void drawText(Graphics g, int x, int y, int id)
    {
        drawFrom(g, x, y, GameCanvas.textData, GameCanvas.textOffsets[id], true);
    }

    /** Text id, left edge at x. */
    public final void drawChar(Graphics g, int x, int y, int id)
    {
        drawFrom(g, x, y, GameCanvas.textData, GameCanvas.textOffsets[id], false);
    }

    /** Glyph bytes, centred on x. */
    public final void drawCentered(Graphics g, int x, int y, byte[] text)
    {
        drawFrom(g, x, y, text, 0, true);
    }

    /** A String, centred on x. */
    public final void drawCentered(Graphics g, int x, int y, String s)
    {
        drawFrom(g, x, y, toBytes(s), 0, true);
    }

    /** A String, left edge at x. */
    public final void drawString(Graphics g, int x, int y, String s)
    {
        drawFrom(g, x, y, toBytes(s), 0, false);
    }

    // ---- word wrap ----

    // Start and end of each wrapped line: new lines (1) always break, spaces (2)
    // break where the next word no longer fits, a word wider than width is cut.
    private int[] wrap(byte[] text, int width)
    {
        // Result: start,end pairs in one array (end exclusive); line i runs from lines[2i] to
        // lines[2i+1]. The array starts with room for 8 lines.
        int[] lines = new int[16];
        int n = 0;
        int start = 0;
        while (start < text.length && text[start] != 0)
        {
            int end = start;
            int lastSpace = -1;
            int w = 0;
            while (end < text.length && text[end] != 0 && text[end] != 1)
            {
                w += glyphWidth(text[end]);
                // end > start keeps at least one glyph on each line, so a glyph wider than width
                // still moves the wrap on instead of looping.
                if (w > width && end > start)
                {
                    // The line breaks at the last space only when that space lies past the line
                    // start. Otherwise the word is cut and the overflowing glyph starts the next
                    // line.
                    if (lastSpace > start)
                    {
                        end = lastSpace;
                    }
                    break;
                }
                if (text[end] == 2)
                {
                    lastSpace = end;
                }
                end++;
            }
            // The array doubles whenever the next pair would not fit.
            if (2 * n + 2 > lines.length)
            {
                int[] more = new int[lines.length * 2];
                System.arraycopy(lines, 0, more, 0, lines.length);
                lines = more;
            }
            lines[2 * n] = start;
            lines[2 * n + 1] = end;
            n++;
            start = end;
            // Exactly one new line or space at the break is consumed. A cut inside a word consumes
            // nothing, and a second space would start the next line.
            if (start < text.length && (text[start] == 1 || text[start] == 2))
            {
                start++;
            }
        }
        // Trimmed to 2 * n, so length >> 1 is the line count. An empty text gives no lines.
        int[] result = new int[2 * n];
        System.arraycopy(lines, 0, result, 0, result.length);
        return result;
    }

    /** Number of lines s takes when wrapped to width. */
    public final int countLines(String s, int width)
    {
        // Wraps the same way drawWrapped does, so the count matches the lines drawn for the same
        // width.
        return wrap(toBytes(s), width).length >> 1;
    }

    /** s wrapped to width, left edge at x. align: callers pass -1 (left). */
    public final void drawWrapped(Graphics g, String s, int x, int y, int width, int align)
    {
        // Integer.MAX_VALUE puts no limit on the number of lines.
        drawWrapped(g, s, x, y, width, align, 0, Integer.MAX_VALUE);
    }

    /** Lines firstLine.. (at most maxLines) of s wrapped to width, left edge at x. */
    public final void drawWrapped(Graphics g, String s, int x, int y, int width, int align, int firstLine, int maxLines)
    {
        byte[] text = toBytes(s);
        int[] lines = wrap(text, width);
        // A firstLine past the last line draws nothing.
        for (int i = firstLine; i < (lines.length >> 1) && i - firstLine < maxLines; i++)
        {
            drawLine(g, x, y, text, lines[2 * i], lines[2 * i + 1], false);
            y += height;
        }
    }

    /** Lines firstLine.. (at most nLines) of text id, lh apart, centred on x or
     *  left edge at x. Wrapped to the screen width less a margin. */
    public final void drawLines(Graphics g, int x, int y, int nLines, int id, int firstLine, boolean centred, byte lh)
    {
        byte[] text = getTextBytes(id);
        // The wrap width is the screen width less 16 px, whatever x is. Example: a 176 px screen
        // wraps at 160.
        int[] lines = wrap(text, GameCanvas.screenWidth - 16);
        for (int i = firstLine; i < (lines.length >> 1) && i - firstLine < nLines; i++)
        {
            drawLine(g, x, y, text, lines[2 * i], lines[2 * i + 1], centred);
            y += lh;
        }
    }
}
