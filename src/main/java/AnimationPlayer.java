/*
 * Plays frame sequences from shared tables and draws each frame as a set of image parts. update
 * selects a sequence, restarting it when the sequence id changes, then stores the position and,
 * while animating, advances the tick and frame counters. draw reads the current frame entry from
 * frameDurations, looks up that frame's part list, header and source rectangles, and mirrors each
 * part inside the header's width and height by the combined flip. It then skips parts outside a
 * 240 by 320 area and passes the rest to GameCanvas.drawRegion. setFrameData must run before
 * update, draw or isSequenceDone, because those read the tables.
 */
import com.nokia.mid.ui.DirectGraphics;

public final class AnimationPlayer {

    public short frameIndex;
    public short nextFrame;
    public int sequenceIndex;
    public int lastSequence;
    public boolean animating;
    public boolean visible;
    public int posX;
    public int posY;
    private short[][] frameDurations;
    private short[][] frameCounts;
    private byte[][] partData;
    private short[][] partHeaders;
    private short[][] partRects;
    private int frameTick;

    public AnimationPlayer(){
        // Starts visible and animating on sequence 0 at frame 0, tick 0.
        this.init(true, 1, 0, 0);
    }
    public final void setFrameData(short[][] durations, short[][] counts, byte[][] parts, short[][] headers, short[][] rects) {
        this.frameDurations = durations;
        this.frameCounts = counts;
        this.partData = parts;
        this.partHeaders = headers;
        this.partRects = rects;
    }

    public final void init(boolean visible, int animId, int startFrame, int startFrameAlt) {
        this.animating = true;
        this.sequenceIndex = 0;
        this.lastSequence = 0;
        this.visible = visible;
        this.reset();
    }

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    /**
     * True only while the current sequence sits on its last frame at that frame's final tick.
     */
    public final boolean isSequenceDone() {
        return this.isLastFrame(this.sequenceIndex);
    }

    private boolean isLastFrame(int animId) {
        // Frame entries are five shorts wide, so the duration of frame 3 sits at (3 << 2) + 3 + 2
        // = 17.
        if (this.frameIndex == this.frameCounts[animId][0] - 1 && this.frameTick == this.frameDurations[animId][(this.frameIndex << 2) + this.frameIndex + 2] - 1) {
            return true;
        }
        return false;
    }

    public final void reset() {
        this.frameIndex = 0;
        this.nextFrame = 0;
        this.frameTick = 0;
    }

    private void advanceFrame(int animId) {
        // frameIndex takes the value nextFrame held before this tick, so the drawn frame trails
        // nextFrame by one update.
        this.frameIndex = this.nextFrame;
        this.frameTick++;
        // When the tick count reaches the frame duration, the tick restarts and nextFrame moves on.
        if (this.frameTick >= this.frameDurations[animId][(this.frameIndex << 2) + this.frameIndex + 2]) {
            this.frameTick = 0;
            // wraps to the first frame once the last one has been shown
            this.nextFrame = (short) (this.nextFrame >= this.frameCounts[animId][0] - 1 ? 0 : this.nextFrame + 1);
        }
    }

    public final void update(int x, int y, int animId, boolean animate) {
        this.animating = animate;
        this.sequenceIndex = animId;
        // Switching sequence restarts at frame 0, tick 0, so counters from the old sequence are
        // never used as indexes into the new sequence's rows.
        if (this.lastSequence != this.sequenceIndex) {
            this.reset();
            this.lastSequence = this.sequenceIndex;
        }
        this.setPosition(x, y);
        if (this.animating) {
            this.advanceFrame(this.sequenceIndex);
        }
    }

    public final void draw(int cameraX, int cameraY) {
        if (!this.visible) {
            return;
        }
        // each frame entry holds five shorts: x, y, duration, flip, part id
        int frameBase = (this.frameIndex << 2) + this.frameIndex;
        short frameX = this.frameDurations[this.sequenceIndex][frameBase + 0];
        short frameY = this.frameDurations[this.sequenceIndex][frameBase + 1];
        short partId = this.frameDurations[this.sequenceIndex][frameBase + 4];
        // The frame's flip is ORed with the sequence-wide flag, so 1 | 2 gives 3, both axes.
        int flipMode = this.frameDurations[this.sequenceIndex][frameBase + 3] | this.frameCounts[this.sequenceIndex][1];

        byte[] partList = this.partData[partId];
        short[] header = this.partHeaders[partId];
        short partCount = header[0];
        short headerW = header[1];
        short headerH = header[2];


        int transform = 0;
        int drawX = 0;
        int drawY = 0;
        int srcX = 0;
        int srcY = 0;
        int srcW = 0;
        int srcH = 0;

        for (int part = 0; part < partCount; part++) {
            // Each part entry takes six bytes (part * 4 + part * 2), so part 2 starts at 12; this
            // loop reads only bytes 1 to 5 of it.
            int partOffset = (part << 2) + (part << 1);
            byte imgId = partList[partOffset + 1];
            byte rectIndex = partList[partOffset + 2];
            byte partFlags = partList[partOffset + 3];
            byte localX = partList[partOffset + 4];
            byte localY = partList[partOffset + 5];

            srcX = this.partRects[rectIndex][0];
            srcY = this.partRects[rectIndex][1];
            srcW = this.partRects[rectIndex][2];
            srcH = this.partRects[rectIndex][3];

            int adjustedX = localX;
            int adjustedY = localY;

            // Mirroring keeps the part inside the header box: with headerW 40, localX 5 and srcW
            // 10, a horizontal flip gives adjustedX 25.
            switch (flipMode) {
                case 1:
                    adjustedX = headerW - localX - srcW;
                    break;
                case 2:
                    adjustedY = headerH - localY - srcH;
                    break;
                case 3:
                    adjustedX = headerW - localX - srcW;
                    adjustedY = headerH - localY - srcH;
                    break;
            }

            // Camera offset turns world coordinates into screen coordinates, and frameX and frameY
            // shift the whole frame.
            drawX = adjustedX + (this.posX - cameraX + frameX);
            drawY = adjustedY + (this.posY - cameraY + frameY);

            // A part is culled only when it lies wholly outside the area; a part that overlaps an
            // edge is still drawn.
            if (drawX >= 240 || drawY >= 320 || drawX + srcW <= 0 || drawY + srcH <= 0) {
                continue;
            }

            int flipCombo;
            // Equal frame and part flips cancel out; if either is zero the other applies,
            // otherwise the two compose: each axis flipped once stays flipped.
            if (flipMode == partFlags) {
                flipCombo = 0;
            } else if (flipMode == 0 || partFlags == 0) {
                flipCombo = flipMode + partFlags;
            } else {
                // With frame flip 1 and part flip 3, 1 ^ 3 = 2, so only the vertical flip remains.
                flipCombo = flipMode ^ partFlags;
            }

            switch (flipCombo) {
                case 0:
                    transform = 0;
                    break;
                case 1:
                    transform = DirectGraphics.FLIP_HORIZONTAL;
                    break;
                case 2: 
                    transform = DirectGraphics.FLIP_VERTICAL;
                    break;
                case 3:
                    // The value 180 is used for the both-axes case.
                    transform = 180;
                    break;
            }
            // imgId from the part entry selects the image, and the rectangle from partRects
            // selects the region within it.
            GameCanvas.drawRegion(GameCanvas.images[imgId],// IMAGE
                    srcX, srcY, srcW, srcH, // SRC_X SRC_Y SRC_W SRC_H
                    drawX,//x_dest
                    drawY,//y_dest
                    transform);//transform
        }
    }
}
