/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves.
 * A Nokia phone supplies this interface; here it goes into the MIDlet jar.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Drawing beyond MIDP's Graphics: raw pixels, polygons and mirrored images.
 */
public interface DirectGraphics {

	int FLIP_HORIZONTAL = 0x2000;
	int FLIP_VERTICAL = 0x4000;

	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
			int x, int y, int width, int height, int manipulation, int format);

	void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);

	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
