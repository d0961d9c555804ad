/*
 * Stand-in for the Nokia UI API's DirectUtils (not served by any registry),
 * written for this game: hands out the DirectGraphics of a Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(Graphics g)
    {
        return new DirectGraphics(g);
    }
}
