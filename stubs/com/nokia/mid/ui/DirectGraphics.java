/*
 * Stand-in for the Nokia UI API's DirectGraphics (not served by any registry),
 * written for this game with the two calls it makes, drawn through MIDP 2.0:
 * drawImage with the flips 8192 (horizontal) and 16384 (vertical), and
 * drawPixels of 16-bit ARGB 4444 pixels (format 4444) without manipulation.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics
{
    private final Graphics graphics;

    DirectGraphics(Graphics graphics)
    {
        this.graphics = graphics;
    }

    public void drawImage(Image image, int x, int y, int anchor, int manipulation)
    {
        boolean flipX = (manipulation & 8192) != 0;
        boolean flipY = (manipulation & 16384) != 0;
        int transform = Sprite.TRANS_NONE;
        if (flipX && flipY)
            transform = Sprite.TRANS_ROT180;
        else if (flipX)
            transform = Sprite.TRANS_MIRROR;
        else if (flipY)
            transform = Sprite.TRANS_MIRROR_ROT180;
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format)
    {
        if (format != 4444)
            throw new IllegalArgumentException("format " + format);
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int a = transparency ? (p >> 12) & 15 : 15;
                argb[row * width + col] = (a * 17) << 24 | ((p >> 8) & 15) * 17 << 16
                        | ((p >> 4) & 15) * 17 << 8 | (p & 15) * 17;
            }
        }
        graphics.drawRGB(argb, 0, width, x, y, width, height, true);
    }
}
