/*
 * Stand-in for the Nokia UI API's DirectUtils, which no package registry serves.
 * Only what this suite calls: a DirectGraphics over a MIDP 2.0 Graphics, whose
 * horizontal flip is Graphics.drawRegion with Sprite.TRANS_MIRROR.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                // Rotation and vertical flip bits are ignored here; Nokia's DirectGraphics applies
                // them.
                int transform = (manipulation & FLIP_HORIZONTAL) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
