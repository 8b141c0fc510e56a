/*
 * Tests the game's readers for .sid and .sfb files, its AnimationPlayer and its drawRegion,
 * calling them through the harness while the game waits on screen 20. holdPaint first blocks the
 * game's own painting, so the tests can swap in their own graphics target and images[0] without a
 * frame drawing over them. Each .sid file is read raw and compared value by value with what
 * loadShapes returns. For .sfb files, the fields loadSprite fills in an AnimationPlayer are
 * checked for their ranges and their image slot. A hand-built player with one part checks frame
 * timing and mirroring by sampling pixels. drawRegion's output is compared pixel by pixel with a
 * transform model computed in the test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.lang.invoke.MethodHandles;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** The .sid and .sfb readers, AnimationPlayer, and drawRegion, with the game held at screen 20. */
public class SpriteDataTest extends RoundPlay {

    /** Stops the game's paints (paint returns at once while paintBlocked is set), so graphics is ours. */
    @BeforeClass
    public static void holdPaint() throws Exception {
        // The flag is set again after three frames whenever it did not hold, so the loop ends only
        // once paintBlocked is seen to stay set.
        do {
            set("paintBlocked", true);
            frames(3);
        } while (!getBool("paintBlocked"));
    }

    /**
     * This reads two bytes as a signed little-endian 16-bit value: the low byte is masked, the
     * high byte keeps its sign, and the short cast trims the rest. For example, 0x10, 0x00 gives
     * 16, and 0xff, 0xff gives -1.
     */
    static int le(byte[] b, int at) {
        return (short) ((b[at] & 0xff) | b[at + 1] << 8);
    }

    @Test
    public void sidFilesReadAsTheirLittleEndianRectangles() throws Throwable {
        // These are the minimum entry counts the files 0.sid to 17.sid must hold, indexed by file
        // number.
        int[] minCount = {11, 3, 3, 7, 2, 9, 12, 3, 7, 6, 8, 9, 5, 2, 4, 2, 11, 8};
        for (int k = 0; k < 18; k++) {
            // The read loop fills the 200-byte buffer until end of file, and len ends as the
            // file's size, which must be 1 + 9 * count.
            byte[] b = new byte[200];
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/" + k + ".sid"));
            int len = 0;
            for (int n; (n = in.read(b, len, b.length - len)) > 0;) {
                len += n;
            }
            short[][] t = (short[][]) call("loadShapes", k);
            // Byte 0 is the entry count, and each entry takes 9 bytes. Entry i's four values start
            // at byte 2 + 9 * i, so byte 1 + 9 * i is not compared.
            assertEquals(k + ".sid", 1 + 9 * b[0], len);
            assertEquals(b[0], t.length);
            assertTrue(k + ".sid", t.length >= minCount[k]);
            for (int i = 0; i < t.length; i++) {
                for (int j = 0; j < 4; j++) {
                    assertEquals(k + ".sid " + i, le(b, 2 + 9 * i + 2 * j), t[i][j]);
                }
                assertTrue(t[i][2] >= 1 && t[i][3] >= 1);
                // Outside file 8, entry i must be entry 0's width and height placed at (0, i *
                // height).
                if (k != 8) {                   // cells stacked in one column
                    assertArrayEquals(new short[] {0, (short) (i * t[0][3]), t[0][2], t[0][3]}, t[i]);
                }
            }
        }
        // File 4 holds exactly two 16x16 cells, one under the other.
        assertArrayEquals(new short[][] {{0, 0, 16, 16}, {0, 16, 16, 16}}, (short[][]) call("loadShapes", 4));
        assertNull(call("loadShapes", 18));   // no such file: a null table
    }

    @Test
    public void sfbFilesGiveSpritesBoundToTheirOwnImageSlot() throws Throwable {
        // Slot index picks the character name, and minSeqs and rect give each slot's minimum
        // sequence count and the width and height of its first part rectangle.
        String[] names = (String[]) get("characterNames");
        int[] minSeqs = {10, 21, 30, 9, 2, 1, 1};
        int[][] rect = {{32, 32}, {32, 32}, {24, 24}, {32, 32}, {48, 24}, {32, 16}, {48, 16}};
        for (int slot = 0; slot < 7; slot++) {
            Object p = call("loadSprite", names[slot], 0, 0);
            short[][] seqs = (short[][]) member(p, "frameDurations");
            short[][] counts = (short[][]) member(p, "frameCounts");
            short[][] headers = (short[][]) member(p, "partHeaders");
            assertTrue(names[slot], seqs.length >= minSeqs[slot]);
            // Byte 1 of a sprite's first part record is the image slot, and it must equal the slot
            // the name came from.
            assertEquals(slot, ((byte[][]) member(p, "partData"))[0][1]);
            assertArrayEquals(new short[] {0, 0, (short) rect[slot][0], (short) rect[slot][1]},
                    ((short[][]) member(p, "partRects"))[0]);
            // Each sequence holds counts[s][0] frames, stored as five shorts per frame.
            for (int s = 0; s < seqs.length; s++) {
                assertTrue(counts[s][0] >= 1);
                for (int f = 0; f < counts[s][0]; f++) {
                    assertTrue(seqs[s][5 * f + 2] >= 1);             // duration
                    assertTrue(seqs[s][5 * f + 4] < headers.length); // frame id
                }
            }
        }
        // No file, or a key whose hash no image slot holds: a sprite without data.
        int[] idMap = (int[]) get("idMap");
        // Zeroing idMap[2] means the key's hash is found in no slot for this one load, and the
        // entry is restored at once so later loads still find it.
        int hash = idMap[2];
        idMap[2] = 0;
        Object unbound = call("loadSprite", "sanmao2", 0, 0);
        idMap[2] = hash;
        for (Object p : new Object[] {call("loadSprite", "nosuch", 0, 0), unbound}) {
            assertNull(member(p, "frameDurations"));
            try {
                // A sprite without data has null tables, so update must fail with a
                // NullPointerException.
                run(p, "update", 0, 0, 0, true);
                fail("a sprite without data updated");
            } catch (NullPointerException expected) {
            }
        }
    }

    static Object run(Object p, String name, Object... args) throws Throwable {
        // The first public method with this name and argument count is used, and
        // invokeWithArguments unboxes the arguments, such as the ints for update.
        for (java.lang.reflect.Method m : p.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                return MethodHandles.lookup().unreflect(m).bindTo(p).invokeWithArguments(args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A player with one 10x10 part at (5, 0) in a 40x20 frame, over slot 0's image. */
    static Object player(short[][] seqs, short[][] counts) throws Throwable {
        // The class comes from the harness's loader, the same loader that holds the game's
        // classes.
        Object p = loader.loadClass("AnimationPlayer").newInstance();
        // The second part record differs from the first only in byte 3, which is set; that byte
        // mirrors frame 1's part in x. The headers give each frame one part in a 40x20 frame.
        run(p, "setFrameData", seqs, counts,
                new byte[][] {{0, 0, 0, 0, 5, 0}, {0, 0, 0, 1, 5, 0}},
                new short[][] {{1, 40, 20}, {1, 40, 20}}, new short[][] {{0, 0, 10, 10}});
        return p;
    }

    @Test
    public void animationAdvancesAfterEachFramesDurationAndWraps() throws Throwable {
        // Frame 0 for 2 ticks, then frame 1 for 3 ticks.
        Object p = player(new short[][] {{0, 0, 2, 0, 0, 0, 0, 3, 0, 0}}, new short[][] {{2, 0}});
        // Frame 0 lasts 2 ticks and frame 1 lasts 3, so ticks 0 to 5 show 0, 0, 1, 1, 1, then wrap
        // to 0.
        String shown = "", done = "";
        for (int tick = 0; tick < 6; tick++) {
            run(p, "update", 0, 0, 0, true);
            shown += member(p, "frameIndex");
            done += (Boolean) run(p, "isSequenceDone") ? "D" : "-";
        }
        assertEquals("001110", shown);
        // "Done" once the last frame's frameTick reaches its duration - 1: with 3 ticks, on the
        // second of them (RESOURCES.md: a wait on a frame of d ticks lasts d - 1).
        assertEquals("---D--", done);
        // After a held update, both frameIndex and frameTick are checked.
        run(p, "update", 0, 0, 0, false);       // not animating: the frame is held
        assertEquals((short) 0, member(p, "frameIndex"));
        assertEquals(1, member(p, "frameTick"));
    }

    /**
     * These are the colours of the test block's quarters: red top-left, green top-right, blue
     * bottom-left and yellow bottom-right.
     */
    static final int[] RGBY = {0xff0000, 0x00ff00, 0x0000ff, 0xffff00};

    /** Colour letters of the four 5x5 quarters of the 10x10 block whose top-left is (x, y). */
    static String quarters(Image img, int x, int y) {
        String s = "";
        int[] px = new int[1];
        for (int q = 0; q < 4; q++) {
            // Each sample is 2 pixels into its 5x5 quarter, in the order top-left, top-right,
            // bottom-left, bottom-right. A pixel that matches no colour adds no letter.
            img.getRGB(px, 0, 1, x + 2 + q % 2 * 5, y + 2 + q / 2 * 5, 1, 1);
            for (int c = 0; c < 4; c++) {
                s += (px[0] & 0xffffff) == RGBY[c] ? "RGBY".charAt(c) : "";
            }
        }
        return s;
    }

    static Image target() throws Throwable {
        // Each call makes a fresh 60x40 black image and points the game's graphics and
        // directGraphics at it, so whatever draws next lands there.
        Image img = Image.createImage(60, 40);
        Graphics g = img.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 60, 40);
        set("graphics", g);
        set("directGraphics", MethodHandles.lookup().unreflect(loader.loadClass("com.nokia.mid.ui.DirectUtils")
                .getMethod("getDirectGraphics", Graphics.class)).invoke(g));
        return img;
    }

    @Test
    public void flippedSequencesMirrorThePartsInTheirFrame() throws Throwable {
        int[] rgb = new int[100];
        for (int i = 0; i < 100; i++) {
            // i % 10 / 5 picks the left or right half and i / 50 the top or bottom half, which
            // gives the RGBY quarters of a 10x10 image.
            rgb[i] = RGBY[i % 10 / 5 + i / 50 * 2];
        }
        ((Image[]) get("images"))[0] = Image.createRGBImage(rgb, 10, 10, false);
        // Sequence flips 0, 1 (x) and 3 (x and y). Sequence 3 shows frame 1, whose part is itself
        // mirrored in x, so the two mirrors cancel but the place stays mirrored.
        Object p = player(new short[][] {{0, 0, 1, 0, 0}, {0, 0, 1, 0, 0}, {0, 0, 1, 0, 0}, {0, 0, 1, 0, 1}},
                new short[][] {{1, 0}, {1, 1}, {1, 3}, {1, 1}});
        // Mirroring in x moves the part from x 5 to 40 - 5 - 10 = 25, and mirroring in y moves it
        // from y 0 to 20 - 0 - 10 = 10. Sequence 1 swaps left and right (GRYB), and sequence 2
        // also swaps top and bottom (YBGR).
        String[] want = {"RGBY", "GRYB", "YBGR", "RGBY"};
        int[][] at = {{5, 0}, {25, 0}, {25, 10}, {25, 0}};
        for (int seq = 0; seq < 4; seq++) {
            Image img = target();
            run(p, "update", 0, 0, seq, true);
            run(p, "draw", 0, 0);
            assertEquals("sequence " + seq, want[seq], quarters(img, at[seq][0], at[seq][1]));
        }
    }

    @Test
    public void drawRegionTurnsAndMirrorsTheSourceRectangle() throws Throwable {
        // A 5x4 image of distinct pixels; the region (1, 1, 3, 2) is drawn at (2, 3).
        int[] src = new int[20];
        for (int i = 0; i < 20; i++) {
            // Pixel i has colour 0x101010 * (i + 1), so all 20 are distinct and none is black like
            // the background.
            src[i] = 0x101010 * (i + 1);
        }
        Image image = Image.createRGBImage(src, 5, 4, false);
        int w = 3, h = 2;
        // The values cover the four turns, an x mirror (0x2000), a y mirror (0x4000) and both
        // mirrors together (0x6000).
        for (int tr : new int[] {0, 90, 180, 270, 0x2000, 0x4000, 0x6000}) {
            Image img = target();
            Graphics g = (Graphics) get("graphics");
            // drawRegion must leave this clip as it was, which the two clip asserts check.
            g.setClip(1, 1, 50, 30);
            call("drawRegion", image, 1, 1, w, h, 2, 3, tr);
            assertEquals(1, g.getClipX());
            assertEquals(30, g.getClipHeight());
            int[] out = new int[60 * 40];
            img.getRGB(out, 0, 60, 0, 0, 60, 40);
            // A quarter or three-quarter turn swaps the drawn size to h wide and w tall.
            boolean turned = tr == 90 || tr == 270;
            for (int y = 0; y < 40; y++) {
                for (int x = 0; x < 60; x++) {
                    int u = x - 2, v = y - 3, sx, sy;
                    // Pixels outside the drawn rectangle get sx = -1, so the expected colour there
                    // is the black background.
                    if (u < 0 || v < 0 || u >= (turned ? h : w) || v >= (turned ? w : h)) {
                        sx = -1;
                        sy = 0;
                    } else if (tr == 0) {
                        sx = u; sy = v;
                    } else if (tr == 90) {              // counter-clockwise
                        // With w = 3, the output's top-left pixel (u = 0, v = 0) comes from source
                        // (2, 0), the region's top-right corner.
                        sx = w - 1 - v; sy = u;
                    } else if (tr == 270) {
                        sx = v; sy = h - 1 - u;
                    } else {
                        // A turn of 180 is the same as both mirrors, so 0x6000 and 180 give the
                        // same expected image.
                        sx = (tr & 0x2000) != 0 || tr == 180 ? w - 1 - u : u;
                        sy = (tr & 0x4000) != 0 || tr == 180 ? h - 1 - v : v;
                    }
                    // The region starts at (1, 1) of the 5-pixel-wide source, so (sx, sy) is read
                    // at index (1 + sy) * 5 + 1 + sx.
                    int want = sx < 0 ? 0 : src[(1 + sy) * 5 + 1 + sx];
                    assertEquals("transform " + tr + " at " + x + "," + y,
                            Integer.toHexString(want), Integer.toHexString(out[y * 60 + x] & 0xffffff));
                }
            }
        }
    }
}
