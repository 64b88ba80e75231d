// Stand-in for the Nokia UI API's DirectUtils (no registry serves it): a DirectGraphics on MIDP's
// Graphics. Flips go through drawRegion; ARGB pixels through Image.createRGBImage, because
// MicroEmulator's drawRGB ignores the clip and the translation.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Wraps MIDP Graphics as DirectGraphics; single flips and ROTATE_180 map to drawRegion transforms,
 * while combined flips, which Nokia's class applies, draw the image unchanged here.
 */
public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                if (anchor == 0) {
                    anchor = Graphics.TOP | Graphics.LEFT;
                }
                int transform;
                switch (manipulation) {
                    case FLIP_HORIZONTAL:
                        transform = Sprite.TRANS_MIRROR;
                        break;
                    case FLIP_VERTICAL:
                        transform = Sprite.TRANS_MIRROR_ROT180;
                        break;
                    case ROTATE_180:
                        transform = Sprite.TRANS_ROT180;
                        break;
                    default:
                        g.drawImage(img, x, y, anchor);
                        return;
                }
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }

            // Manipulation and format are ignored here; Nokia's drawPixels applies the
            // manipulation.
            public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
                int[] rgb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    System.arraycopy(pixels, offset + row * scanlength, rgb, row * width, width);
                }
                g.drawImage(Image.createRGBImage(rgb, width, height, transparency), x, y, Graphics.TOP | Graphics.LEFT);
            }
        };
    }
}
