import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;
import org.microemu.app.classloader.MIDletClassLoader;

/** Rules of loadText (markers, D suffix, colour spans) and layoutText (wrap, \n, \p, pages). */
public class TextLayoutTest extends GameHarness {

    /** A small text the game loads through its own class loader, from a folder added to it. */
    static void feed(String name, String text) throws Exception {
        Path dir = Files.createTempDirectory("text");
        ((MIDletClassLoader) loader).addURL(dir.toUri().toURL());
        Files.write(dir.resolve(name), ("\uFEFF" + text).getBytes("UTF-16LE"));
        dir.toFile().deleteOnExit();
        dir.resolve(name).toFile().deleteOnExit();
    }

    static String load(String path, int index, String suffix, int startY) throws Exception {
        call("loadWithSuffixAndLayout", path, index, suffix, get("font"), 1, 220, startY);
        return new String((char[]) get("bufferChars"));
    }

    @Test
    public void loadCutsTheSectionBetweenItsMarkersAndKeepsColourSpans() throws Exception {
        // D plus suffix: </D1> must not take </D12>'s text, nor </D12> stop at </D1>.
        assertEquals(section("D1"), load("/word.txt", 3, "1", 260));
        assertEquals(section("D12"), load("/word.txt", 3, "12", 260));
        assertEquals(section("C"), load("/word.txt", 6, null, 260));
        assertEquals(0, getInt("spanCount"));

        feed("span.txt", "</A>no</A></H>ab<c=\"FF0000\">cd</c>ef</H>");
        assertEquals("abcdef", load("/span.txt", 0, null, 260));
        assertEquals(1, getInt("spanCount"));
        assertEquals(2, ((int[]) get("spanStarts"))[0]);
        assertEquals(3, ((int[]) get("spanEnds"))[0]);
        assertEquals(0xFF0000, ((int[]) get("spanColors"))[0]);
        // Drawn at x 10: the red (antialiased) pixels are those of "cd".
        Font font = (Font) get("font");
        Image img = Image.createImage(240, 60);
        Graphics g = img.getGraphics();
        g.setFont(font);
        g.setColor(0);
        call("drawText", g, 1, 10, 30);
        int[] rgb = new int[240 * 60];
        img.getRGB(rgb, 0, 240, 0, 0, 240, 60);
        int left = 240, right = -1;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] >> 16 & 255) > 150 && (rgb[i] >> 8 & 255) < 100 && (rgb[i] & 255) < 100) {
                left = Math.min(left, i % 240);
                right = Math.max(right, i % 240);
            }
        }
        assertTrue("red from x " + left, left >= 10 + font.stringWidth("ab"));
        assertTrue("red to x " + right, right >= left && right < 10 + font.stringWidth("abcd"));
    }

    /**
     * The laid-out lines must tile the text: each line is non-empty, starts where the previous one
     * stopped (after a \n or \p escape), fits under 220 px (a glued punctuation mark aside) and,
     * when it wrapped, could not take the next character. A page holds ceil((startY - fontH) /
     * lineHeight) lines; a \p ends one early. Returns the pages laid out, which getPageCount must
     * report.
     */
    static int assertLaidOut(int startY) throws Exception {
        char[] t = (char[]) get("bufferChars");
        int[] starts = (int[]) get("lineStarts"), ends = (int[]) get("lineEnds");
        int[] pageStarts = (int[]) get("breakLines");
        Font font = (Font) get("font");
        int lineHeight = getInt("lineHeight");
        int perPage = (startY - font.getHeight() + lineHeight - 1) / lineHeight;
        int at = 0, page = 0, onPage = 0;
        boolean pageBreak = true;
        for (int i = 0; i < starts.length; i++) {
            int s = starts[i], e = ends[i];
            String line = "line " + (i + 1) + " '" + new String(t, s, e - s) + "'";
            assertTrue(line + " is empty", e > s);
            assertEquals(line + " start", at, s);
            boolean glued = (Boolean) call("isPunctuation", (int) t[e - 1]);
            assertTrue(line + " too wide", font.charsWidth(t, s, e - s - (glued ? 1 : 0)) < 220);
            if (pageBreak || onPage == perPage) {
                assertEquals(line + " opens page " + (page + 1), i + 1, pageStarts[page++]);
                onPage = 0;
            }
            onPage++;
            pageBreak = false;
            at = e;
            if (e < t.length - 1 && t[e] == '\\' && (t[e + 1] == 'n' || t[e + 1] == 'p')) {
                pageBreak = t[e + 1] == 'p';
                at += 2;
            } else if (e < t.length) {
                assertTrue(line + " wrapped early", font.charsWidth(t, s, e - s + 1) >= 220);
            }
        }
        assertEquals(t.length, at);
        assertEquals(page, pageStarts.length);
        assertEquals(page, call("getPageCount"));
        return page;
    }

    @Test
    public void layoutWrapsAt220AndBreaksLinesAndPages() throws Exception {
        // Section C: wrapped lines, a punctuation mark glued to its line, \n, and a \p. Where its
        // Chinese lines wrap depends on the font the machine has, so only the rules are checked.
        load("/word.txt", 6, null, 60);
        assertLaidOut(60);
        // Lines this short wrap under no font. With startY 60 a page takes 3 lines, and the \p
        // ends the first page after 2: 2 + 3 + 1 lines.
        feed("pages.txt", "</H>ab\\ncd\\pef\\ngh\\nij\\nkl</H>");
        load("/pages.txt", 0, null, 60);
        assertEquals(3, assertLaidOut(60));
    }
}
