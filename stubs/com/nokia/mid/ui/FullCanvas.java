/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves.
 * A Nokia phone supplies this class; here it goes into the MIDlet jar.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A Canvas that covers the whole screen.
 */
public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
