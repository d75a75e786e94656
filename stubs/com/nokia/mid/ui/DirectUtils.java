/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves.
 * A Nokia phone supplies this class; here it goes into the MIDlet jar and draws
 * through MIDP 2.0's Graphics (RGB images, drawRegion, fillTriangle), which keep the
 * clip and blend the alpha.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Gives the DirectGraphics of a Graphics.
 */
public final class DirectUtils {

	private DirectUtils() {
	}

	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new Direct(g);
	}

	private static final class Direct implements DirectGraphics {

		private final Graphics g;

		Direct(Graphics g) {
			this.g = g;
		}

		public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
				int x, int y, int width, int height, int manipulation, int format) {
			int[] argb = new int[width * height];
			for (int row = 0; row < height; row++) {
				for (int col = 0; col < width; col++) {
					int p = pixels[offset + row * scanlength + col];
					// format is ignored: pixels are always read as 4444 ARGB, unlike Nokia's,
					// which honours format.
					int a = transparency ? ((p >> 12) & 15) * 17 : 255;
					argb[row * width + col] = (a << 24) | (((p >> 8) & 15) * 17 << 16)
							| (((p >> 4) & 15) * 17 << 8) | ((p & 15) * 17);
				}
			}
			drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT, manipulation);
		}

		public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
			int color = g.getColor();
			g.setColor(argbColor & 0xffffff);
			for (int i = 2; i < nPoints; i++) {
				g.fillTriangle(xPoints[xOffset], yPoints[yOffset], xPoints[xOffset + i - 1],
						yPoints[yOffset + i - 1], xPoints[xOffset + i], yPoints[yOffset + i]);
			}
			g.setColor(color);
		}

		public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
			int transform = Sprite.TRANS_NONE;
			// Only flips are honoured; rotation bits are dropped, unlike Nokia's, which also
			// rotates.
			switch (manipulation & (FLIP_HORIZONTAL | FLIP_VERTICAL)) {
			case FLIP_HORIZONTAL:
				transform = Sprite.TRANS_MIRROR;
				break;
			case FLIP_VERTICAL:
				transform = Sprite.TRANS_MIRROR_ROT180;
				break;
			case FLIP_HORIZONTAL | FLIP_VERTICAL:
				transform = Sprite.TRANS_ROT180;
				break;
			}
			g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
		}
	}
}
