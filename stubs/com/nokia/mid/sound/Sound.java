/*
 * Plain stand-in for the Nokia UI API's Sound (not served by any registry):
 * sound output is a device, so the game's sounds are taken and not played.
 */
package com.nokia.mid.sound;

public class Sound
{
    public Sound(byte[] data, int type)
    {
    }

    public void play(int loops)
    {
    }

    public void stop()
    {
    }
}
