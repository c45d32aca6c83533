package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/** Stand-in for the Nokia UI API's DirectUtils: hands out a DirectGraphics over a MIDP Graphics. */
public final class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
