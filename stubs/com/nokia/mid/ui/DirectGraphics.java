/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves.
 * Only what this game uses: the two flip constants and drawImage with a manipulation.
 * Drawing goes through MIDP 2.0 Graphics.drawRegion with the matching Sprite transform.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

    /** Mirror left-right. */
    public static final int FLIP_HORIZONTAL = 0x2000;
    /** Mirror top-bottom. */
    public static final int FLIP_VERTICAL = 0x4000;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Draws img like Graphics.drawImage, after the given manipulation: 0, FLIP_HORIZONTAL,
     * FLIP_VERTICAL, both flips, or a rotation of 90, 180 or 270 degrees counter-clockwise.
     * The anchor applies to the manipulated image.
     *
     * @throws IllegalArgumentException for any other manipulation
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform;
        switch (manipulation) {
            case 0:
                transform = Sprite.TRANS_NONE;
                break;
            case FLIP_HORIZONTAL:
                transform = Sprite.TRANS_MIRROR;
                break;
            case FLIP_VERTICAL:
                // mirror left-right, then turn 180 degrees = mirror top-bottom
                transform = Sprite.TRANS_MIRROR_ROT180;
                break;
            case FLIP_HORIZONTAL | FLIP_VERTICAL:
            case 180:
                transform = Sprite.TRANS_ROT180;
                break;
            case 90:
                // Sprite turns clockwise: 90 counter-clockwise = 270 clockwise
                transform = Sprite.TRANS_ROT270;
                break;
            case 270:
                transform = Sprite.TRANS_ROT90;
                break;
            default:
                throw new IllegalArgumentException("manipulation " + manipulation);
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
