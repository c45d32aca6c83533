package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia UI API's DirectGraphics: the two triangle calls the game makes, drawn
 * for real with the MIDP Graphics in the given ARGB colour (alpha is ignored); the Graphics
 * colour is restored afterwards.
 */
public final class DirectGraphics {

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb) {
        int color = graphics.getColor();
        graphics.setColor(argb & 0xffffff);
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
        graphics.setColor(color);
    }

    public void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb) {
        int color = graphics.getColor();
        graphics.setColor(argb & 0xffffff);
        graphics.drawLine(x1, y1, x2, y2);
        graphics.drawLine(x2, y2, x3, y3);
        graphics.drawLine(x3, y3, x1, y1);
        graphics.setColor(color);
    }
}
