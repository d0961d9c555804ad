/*
 * Stand-in for the Nokia UI API's FullCanvas (not served by any registry),
 * written for this game: a Canvas that runs in full-screen mode, so the game
 * owns the whole screen and gets the soft keys as key codes.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
