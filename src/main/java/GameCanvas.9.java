import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static boolean musicOn = true;
    public static boolean visible = true;
    public static int lastScreen;
    public static boolean paused2;
    static boolean[] unlocked ;
    static boolean[][] cellFlags ;
    static AnimationPlayer infoPanel;
    static AnimationPlayer boardActor;
    static AnimationPlayer clearItem;
    static AnimationPlayer greatSprite;
    static AnimationPlayer lifeActor;
    static int saveCount ;
    static int barHeight;
    static boolean[][] hitMap ;
    static int[] bestScore;
    public static final char letterGlyphs[][];
    public static final char hotKeys[];
    private static char  bufferChars[];
    private static int hudX;
    private static int lineCount;
    private static int entryCount;
    private static int hudHeight;
    private static int hudOffset;
    private static int hudScale;
    private static int hudAlpha;
    private static int lineStarts[];
    private static int lineEnds[];
    private static int breakLines[];
    private static int hudRowD[];
    private static int lineHeight;
    private static int alignMode;
    private static int animLoop;
    private static int animSpeed;
    private static boolean isAnimating;
    static int bulletX[] ;
    static int bulletY[] ;
    static int bulletDir[];
    static int bulletHead;
    static int bulletTail;
    public static Player bgmPlayer;
    public static String bgmFiles[];
    private static boolean canPlayMusic;

    // Splits the loaded text into lines and pages; "\n" ends a line, "\p" ends a page
    private static void layoutText(Font font, int mode, int maxWidth, int startY)
        {
            // While animating, text that was never loaded is reported here at once rather than
            // failing deeper in the layout.
            if(isAnimating && bufferChars == null)
            {
                throw new NullPointerException();
            }
            // maxWidth is the wrap width. startY is the page threshold: a page starts whenever the
            // running y reaches it. With lineHeight 20 and startY 100, y runs 14, 34, 54, 74, 94,
            // 114, so each page gets five lines.
            hudScale = maxWidth;
            hudAlpha = startY;
            char text[] = bufferChars;
            alignMode = mode;
            // Fixed capacity of 200 lines, 90 pages and 200 page-break entries per text.
            int starts[] = new int[200];
            int ends[] = new int[200];
            int breaks[] = new int[90];
            int rows[] = new int[200];
            int lineCount = 0;
            int breakCount = 0;
            int textIndex = 0;
            int rowCount = 0;
            int measuredWidth = 0;
            int lineY = hudAlpha;
            int textLength = hudX;
            int lineEnd = 0;
            boolean nextSegment = true;
            boolean continuing = true;
            // animSpeed 0 wraps by character width; any other value wraps at spaces.
            if(animSpeed == 0)
            {
                while(textIndex < textLength) 
                {
                    starts[lineCount++] = textIndex;
                    if(lineCount == 1)
                    {
                        continuing = true;
                    }
                    char currentChar;
                    int charWidth = font.charWidth(currentChar = text[textIndex]);
                    // A character for which isPunctuation is true never starts a line. It is
                    // consumed, and if an earlier line exists, the line just opened is dropped and
                    // the previous line extended past it.
                    if(!isPunctuation(currentChar))
                    {
                        if(lineY >= hudAlpha)
                        {
                            breaks[breakCount++] = lineCount;
                            continuing = true;
                            // A backslash pair as the last two characters does not open a page of
                            // its own.
                            if(textIndex == textLength - 2 && text[textIndex] == '\\')
                            {
                                continuing = false;
                                breakCount--;
                            }
                            lineY = lineHeight - 6;
                        }
                        while(charWidth < hudScale && textIndex < textLength)
                        {
                            char currentChar1;
                            if((currentChar1 = text[textIndex++]) == '\\')
                            {
                                char nextChar;
                                if((nextChar = text[textIndex]) == hotKeys[0])
                                {
                                    textIndex++;
                                    lineEnd = 1;
                                    break;
                                }
                                if(nextChar == hotKeys[1])
                                {
                                    rows[rowCount++] = breakCount;
                                    // A hotKeys[1] escape at the start of a page is skipped by
                                    // moving the line start past it instead of opening an empty
                                    // page. This does not apply at the very start of the text,
                                    // where textIndex is 1 just after the backslash.
                                    if(continuing && textIndex != 1)
                                    {
                                        starts[lineCount - 1] += 2;
                                    }
                                    if(continuing && textIndex != 1)
                                    {
                                        textIndex++;
                                        continuing = false;
                                        continue;
                                    }
                                    textIndex++;
                                    lineEnd = 1;
                                    lineY = hudAlpha;
                                    // This page-break entry points at the page that follows the
                                    // break.
                                    rows[rowCount - 1] = breakCount + 1;
                                    break;
                                }
                            }
                            continuing = false;
                            // The index is clamped so measuring never reads past the last
                            // character.
                            charWidth += font.charWidth(text[textIndex < textLength ? textIndex : textLength - 1]);
                        }

                        // After an escape, its two characters are left out of the line.
                        ends[lineCount - 1] = lineEnd != 0 ? textIndex - 2 : textIndex;
                        lineY += lineHeight;
                    } else
                    {
                        textIndex++;
                        if(lineCount > 1)
                        {
                            ends[--lineCount - 1] = textIndex;
                        }
                    }
                    lineEnd = 0;
                }
            } else
            {
                int lineStart = 0;
                int prevStart = 0;
                int wordWidth = 0;
                while(textIndex < textLength) 
                {
                    starts[lineCount++] = lineStart;
                    if(lineY >= hudAlpha)
                    {
                        breaks[breakCount++] = lineCount;
                        lineY = lineHeight - 6;
                        if(nextSegment)
                        {
                            rows[rowCount++] = breakCount;
                            nextSegment = false;
                        }
                    }
                    do
                    {
                        if(textIndex >= textLength)
                        {
                            break;
                        }
                        char currentChar2;
                        if((currentChar2 = text[textIndex++]) == '\\')
                        {
                            char nextChar1;
                            if((nextChar1 = text[textIndex]) == hotKeys[0])
                            {
                                textIndex++;
                                lineEnd = 1;
                                lineStart = textIndex;
                                prevStart = textIndex - 2;
                                wordWidth = measuredWidth;
                                measuredWidth = 0;
                                break;
                            }
                            if(nextChar1 == hotKeys[1])
                            {
                                textIndex++;
                                lineY = hudAlpha;
                                lineEnd = 1;
                                nextSegment = true;
                                lineStart = textIndex;
                                prevStart = textIndex - 2;
                                wordWidth = measuredWidth;
                                measuredWidth = 0;
                                break;
                            }
                        } else if(currentChar2 == ' ' || textIndex >= textLength)
                        {
                            // A word that would take the line past maxWidth moves to the next
                            // line. Its width seeds the new line, and textIndex steps back onto
                            // the space so the space is read again.
                            if(wordWidth + measuredWidth > hudScale)
                            {
                                wordWidth = measuredWidth;
                                measuredWidth = 0;
                                textIndex--;
                                break;
                            }
                            wordWidth += measuredWidth;
                            measuredWidth = 0;
                            lineStart = textIndex;
                            prevStart = textIndex - 1;
                        }
                        measuredWidth += font.charWidth(text[textIndex < textLength ? textIndex : textLength - 1]);
                    } while(true);
                    // Text that runs out without a closing escape ends its last line at the full
                    // length.
                    if(textIndex >= textLength && lineEnd == 0)
                    {
                        prevStart = textLength;
                    }
                    lineEnd = 0;
                    ends[lineCount - 1] = prevStart;
                    lineY += lineHeight;
                }
            }
            lineStarts = new int[lineCount];
            System.arraycopy(starts, 0, lineStarts, 0, lineCount);
            lineEnds = new int[lineCount];
            System.arraycopy(ends, 0, lineEnds, 0, lineCount);
            breakLines = new int[breakCount];
            System.arraycopy(breaks, 0, breakLines, 0, breakCount);
            hudRowD = new int[rowCount];
            System.arraycopy(rows, 0, hudRowD, 0, rowCount);
            entryCount = lineCount;
            GameCanvas.lineCount = breakCount;
            // Total height of all lines plus a 10 pixel margin.
            hudOffset = lineHeight * lineCount + 10;
            // For mode 16 the width of the whole text on one line is kept, and animLoop starts at
            // half the wrap width.
            if(mode == 16)
            {
                hudHeight = font.charsWidth(text, 0, text.length);
                animLoop = hudScale >> 1;
            }
        }

    private static void loadAndLayout(String path, int index, Font font, int mode, int maxWidth, int startY)
        {
            loadText(path, index, null);
            layoutText(font, mode, maxWidth, startY);
        }

    private static void loadWithSuffixAndLayout(String path, int index, String suffix, Font font, int mode, int maxWidth, int startY)
        {
            loadText(path, index, suffix);
            layoutText(font, mode, maxWidth, startY);
        }

    // Reads the text between the first and second occurrence of the selected tag
    private static void loadText(String path, int index, String suffix)
        {
            try
            {
                DataInputStream in = new DataInputStream("a".getClass().getResourceAsStream(path));
                int tagLength = letterGlyphs[index].length;
                char tag[] = null;
                int origLen;
                // Only index 3 appends suffix to the tag name, so suffix must be non-null there;
                // every other index ignores it.
                if(index == 3)
                {
                    origLen = tagLength;
                    tagLength += suffix.length();
                    tag = new char[tagLength];
                    System.arraycopy(letterGlyphs[index], 0, tag, 0, origLen);
                    System.arraycopy(suffix.toCharArray(), 0, tag, origLen, suffix.toCharArray().length);
                } else
                {
                    tag = new char[tagLength];
                    System.arraycopy(letterGlyphs[index], 0, tag, 0, tagLength);
                }
                // A tag, line breaks excluded, must fit in 20 characters and the captured text in
                // 2024, or these arrays overrun.
                char readingChars[] = new char[20];
                char readerChars[] = new char[2024];
                origLen = 0;
                // The first character of the file is read and dropped before scanning starts.
                readChar(in);
                bulletHead = 0;
                bulletTail = 0;
                boolean readSplit = false;
                boolean isInTag = false;
                int readerCount = 0;
                int tagEnd = 0;
                try
                {
                    while(true)
                    {
                        char curChar;
                        boolean plainChar = true;
                        if((curChar = readChar(in)) != '\n' && curChar != '\r')
                        {
                            if(curChar == '<')
                            {
                                plainChar = false;
                                isInTag = false;
                                origLen = 0;
                                do
                                {
                                    if(origLen == 0)
                                    {
                                        readingChars[origLen++] = curChar;
                                    } else
                                    {
                                        if((curChar = readChar(in)) == '\n' || curChar == '\r')
                                        {
                                            continue;
                                        }
                                        readingChars[origLen++] = curChar;
                                        if(readingChars[origLen - 1] == '/')
                                        {
                                            tagEnd = origLen;
                                        }
                                    }
                                } while(readingChars[origLen - 1] != '>');
                                // The tag matches only when exactly tagLength characters lie
                                // between the last '/' and the '>', compared from the end
                                // backwards. The first match starts capturing text and the second
                                // match ends the scan.
                                if((isInTag = origLen - tagEnd - 1 == tagLength))
                                {
                                    int i = origLen - 2;
                                    for(int k = tagLength - 1; i >= tagEnd;)
                                    {
                                        if(readingChars[i] != tag[k])
                                        {
                                            isInTag = false;
                                            break;
                                        }
                                        i--;
                                        k--;
                                    }

                                    if(isInTag)
                                    {
                                        if(!readSplit)
                                        {
                                            readSplit = true;
                                        } else
                                        {
                                            break;
                                        }
                                    }
                                }
                                // Inside captured text, a tag with a quoted value opens a span at
                                // the current text position and parses the text between its first
                                // and last quote as hex into bulletDir, e.g. "FF0000" gives
                                // 16711680. Any other tag closes the span at the last copied
                                // character.
                                if(!isInTag && readSplit)
                                {
                                    int idx = (new String(readingChars, 0, origLen)).indexOf('"');
                                    if(idx >= 0)
                                    {
                                        bulletX[bulletHead] = readerCount;
                                        bulletDir[bulletHead] = Integer.parseInt(new String(readingChars, idx + 1, new String(readingChars, 0, origLen).lastIndexOf('"') - idx - 1), 16);
                                    } else
                                    {
                                        bulletY[bulletHead++] = readerCount - 1;
                                    }
                                }
                            }
                            // Tag characters, '\n' and '\r' are never copied, so line and page
                            // breaks in the text can only come from backslash escapes.
                            if(readSplit && plainChar){
                                readerChars[readerCount++] = curChar;
                            }
                        }
                    }
                }
                catch(EOFException _ex) { }
                // bulletTail becomes the number of closed spans, and bulletHead is rewound to 0
                // for reading them back.
                bulletTail = bulletHead;
                bulletHead = 0;
                in.close();
                bufferChars = null;
                hudX = readerCount;
                bufferChars = new char[hudX];
                System.arraycopy(readerChars, 0, bufferChars, 0, hudX);
                System.gc();
            }
            catch(IOException _ex)
            {
                // Read failures are rethrown unchecked. Reaching end of file ends the scan
                // normally, so a missing closing tag captures everything to the end.
                throw new IllegalArgumentException();
            }
        }

    // Reads one little-endian UTF-16 character
    private static char readChar(DataInputStream in)
            throws IOException
        {
            int ch1 = in.read();
            int ch2 = in.read();
            // read() returns -1 at end of stream, so a missing byte makes the OR negative.
            if((ch1 | ch2) < 0)
            {
                throw new EOFException();
            } else
            {
                // e.g. the bytes 0x41 then 0x00 give 0x0041.
                return (char)((ch2 << 8) + (ch1 << 0));
            }
        }

    private static void createMusic2(int index)
    {
        System.out.println(new StringBuffer().append("createMusic(), index=:").append(index).toString());
        try
        {
            // The player is assigned before realize, so if realize or prefetch fails, bgmPlayer
            // holds a player that was not fully prepared. All errors are swallowed.
            bgmPlayer = Manager.createPlayer("a".getClass().getResourceAsStream(bgmFiles[index]), "audio/midi");
 
            bgmPlayer.realize();
            // VolumeControl is available only once the player is realized. The level is 30 on the
            // 0-100 scale, and a loop count of -1 repeats forever.
            bgmPlayer.prefetch();
            ((VolumeControl)((Controllable)bgmPlayer).getControl("VolumeControl")).setLevel(30);
            bgmPlayer.setLoopCount(-1);
        }
        catch(Exception exception) { }
    }

    private static void stopMusic()
    {
        try
        {
            if(bgmPlayer != null)
            {
                bgmPlayer.stop();
            }
        }
        catch(Exception exception) { }
    }

    private static void closeMusic()
    {
        if(bgmPlayer != null)
        {
            try
            {
                bgmPlayer.close();
                // Cleared only after a successful close, so later calls skip the closed player. If
                // close throws, the reference stays.
                bgmPlayer = null;
            }
            catch(Exception exception) { }
            return;
        }
    }

    private static void setMusicPlaying(boolean flag)
    {
        if(bgmPlayer != null)
        {
            try
            {
                // Playback starts only when both the request and canPlayMusic allow it; every
                // other case stops the player.
                if(flag && canPlayMusic)
                {
                    bgmPlayer.start();
                } else
                {
                    bgmPlayer.stop();
                }
            }
            catch(MediaException mediaexception)
            {
                mediaexception.printStackTrace();
            }
            return;
        }
    }
    
    /**
     * Runs only when a valid save exists. It clears every in-memory score and flag, then
     * overwrites record 1 with flag 0 and the same number of zeroes, so the record layout stays
     * intact.
     */
    private static void resetSave()
    {
        if(getSaveRecordCount() <= 0)
        {
            return;
        }
        for(int i = 0; i < bestScore.length; i++)
        {
            bestScore[i] = 0;
        }

        for(int k = 0; k < hitMap.length; k++)
        {
            for(int idx = 0; idx < hitMap[k].length; idx++)
            {
                hitMap[k][idx] = false;
            }
        }
        for(int k = 0; k < cellFlags.length; k++)
                {
                    for(int idx = 0; idx < cellFlags[k].length; idx++)
                    {
                        cellFlags[k][idx] = false;
                    }
                }
        for(int j1 = 0; j1 < unlocked.length; j1++)
        {
            unlocked[j1] = false;
        }

            try
            {
                // Opened without create, so a missing store stays missing and the exception is
                // swallowed.
                RecordStore recordstore = RecordStore.openRecordStore("Sam_sc", false);
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
                dataoutputstream.writeInt(0);
                dataoutputstream.writeInt(0);
                dataoutputstream.writeInt(0);
                dataoutputstream.writeInt(0);
                dataoutputstream.writeInt(0);
                for(int j = 0; j < hitMap.length; j++)
                {
                    for(int l = 0; l < hitMap[j].length; l++)
                    {
                        dataoutputstream.writeInt(0);
                    }
                }
                for(int k = 0; k < cellFlags.length; k++)
                {
                    for(int idx = 0; idx < cellFlags[k].length; idx++)
                    {
                        dataoutputstream.writeInt(0);
                    }
                }
                byte[] record = bytearrayoutputstream.toByteArray();
                int j = recordstore.getNumRecords();
                if(j == 0)
                {
                    recordstore.addRecord(record, 0, record.length);
                } else
                {
                    recordstore.setRecord(1, record, 0, record.length);
                }
                recordstore.closeRecordStore();
            }
            catch(Exception exception)
            {
            }

    }
    /**
     * Record 1 of "Sam_sc" holds these ints in order: a valid flag (1 here), bestScore[0..3],
     * every hitMap entry row by row, then every cellFlags entry, each as 1 or 0. resetSave and
     * loadSave must keep this order and these array sizes.
     */
    private static void writeSave() {
        try {
            RecordStore recordstore = RecordStore.openRecordStore("Sam_sc", true);
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeInt(1);
            dataoutputstream.writeInt(bestScore[0]);
            dataoutputstream.writeInt(bestScore[1]);
            dataoutputstream.writeInt(bestScore[2]);
            dataoutputstream.writeInt(bestScore[3]);
            for (int i = 0; i < hitMap.length; ++i) {
                for (int j = 0; j < hitMap[i].length; ++j) {
                    if (hitMap[i][j]) {
                        dataoutputstream.writeInt(1);
                        continue;
                    }
                    dataoutputstream.writeInt(0);
                }
            }
            for (int k = 0; k < cellFlags.length; ++k) {
                for (int l = 0; l < cellFlags[k].length; ++l) {
                    if (cellFlags[k][l]) {
                        dataoutputstream.writeInt(1);
                        continue;
                    }
                    dataoutputstream.writeInt(0);
                }
            }
            byte[] abyte0 = bytearrayoutputstream.toByteArray();
            // The first write adds the record; later writes replace record 1.
            int i1 = recordstore.getNumRecords();
            if (i1 == 0) {
                recordstore.addRecord(abyte0, 0, abyte0.length);
            } else {
                recordstore.setRecord(1, abyte0, 0, abyte0.length);
            }
            recordstore.closeRecordStore();
            // unlocked[i] mirrors hitMap[i][2], so hitMap needs at least unlocked.length rows,
            // each with three or more entries.
            for (int j1 = 0; j1 < unlocked.length; ++j1) {
                unlocked[j1] = hitMap[j1][2];
            }
        }
        catch (Exception exception) {}
    }

    /**
     * Stored progress is merged into memory first, so writing never drops a score or flag that is
     * held only in the store.
     */
    private static void syncSave() {
        if (GameCanvas.getSaveRecordCount() > 0) {
            GameCanvas.loadSave();
        }
        GameCanvas.writeSave();
    }

    /**
     * Returns 0 when the store is missing, record 1 cannot be read, or its flag is not 1.
     * Otherwise returns the number of records.
     */
    private static int getSaveRecordCount() {
        try {
            RecordStore recordstore = RecordStore.openRecordStore("Sam_sc", false);
            byte[] abyte0 = recordstore.getRecord(1);
            DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(abyte0));
            int i = datainputstream.readInt();
            if (recordstore.getNumRecords() <= 0 || i != 1) {
                return 0;
            }
            return recordstore.getNumRecords();
        }
        catch (Exception exception) {
            return 0;
        }
    }

    private static void loadSave() {
        try {
            byte abyte0[] = null;
            int l = 0;
            RecordStore recordstore = RecordStore.openRecordStore("Sam_sc", false);
            abyte0 = recordstore.getRecord(1);
            DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(abyte0));
            l = datainputstream.readInt();
            // A flag of 0 marks a reset record; memory is left as it is.
            if (l == 0) {
                System.out.println("isSave==0");
                return;
            }
            int ai[] = new int[4];
            ai[0] = datainputstream.readInt();
            ai[1] = datainputstream.readInt();
            ai[2] = datainputstream.readInt();
            ai[3] = datainputstream.readInt();
            // Each score keeps the larger of the stored and in-memory value. The flags below are
            // only ever set, never cleared, so loading merges rather than replaces.
            bestScore[0] = ai[0] > bestScore[0] ? ai[0] : bestScore[0];
            bestScore[1] = ai[1] > bestScore[1] ? ai[1] : bestScore[1];
            bestScore[2] = ai[2] > bestScore[2] ? ai[2] : bestScore[2];
            bestScore[3] = ai[3] > bestScore[3] ? ai[3] : bestScore[3];
            for (int i = 0; i < hitMap.length; ++i) {
                for (int j = 0; j < hitMap[i].length; ++j) {
                    if (datainputstream.readInt() != 1) continue;
                    hitMap[i][j] = true;
                }
            }
            for (int k = 0; k < cellFlags.length; ++k) {
                for (int m = 0; m < cellFlags[k].length; ++m) {
                    if (datainputstream.readInt() != 1) continue;
                    cellFlags[k][m] = true;
                }
            }
            for (int i1 = 0; i1 < unlocked.length; ++i1) {
                unlocked[i1] = hitMap[i1][2];
            }
            recordstore.closeRecordStore();
        }
        catch (Exception exception) {
            return;
        }
    }

}
