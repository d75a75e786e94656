import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * This class handles key events and paints the main part of the screen.
 *
 */

public final class GameCanvas extends FullCanvas implements Runnable
{

	/**
	 * The main game class.
	 */
	CODII app;

	/**
	 * Display height, should be same as screenHeight in CODII.
	 */
	static int screenHeight;
	/**
	 * Display width, should be same as screenWidth in CODII.
	 */
	static int screenWidth;
	/**
	 * Center of the display in X.
	 */
	static int halfWidth;
	/**
	 * Center of the display in Y.
	 */
	static int halfHeight;
	/**
	 * Mask of the keys currently held.
	 */
	static int keysDown = 0;
	/**
	 * Direction mapped from the held digit key.
	 */
	static int digitMapIndex = -1;
	/**
	 * Decimal digit number.
	 */
	static int digitIndex = -1;
	/**
	 * The fps can be calculated by counting the number of frames rendered in
	 * roughly each second. The two variables here are used for calculating this,
	 * and are applied to the <i>fpsCount</i> variable to allow it to be displayed
	 * on some output.
	 */
	static long fpsWindowStart = 0;
	/**
	 * Frames counted in the current second.
	 */
	static int fpsCount;
	/**
	 * Determines what key looks up to map to what direction.
	 */
	static boolean useAltDigitMap = false;
	/**
	 * Last time any key was stored in the canvas.
	 */
	static long lastKeyTime;
	/**
	 * Last key pressed as a stored value.
	 */
	static int lastKeyMask;
	/**
	 * Flag reflecting whether key was repeated.
	 */
	static boolean repeatKey = false;

	/**
	 * Directions for the digit keys; the second table is used when
	 * useAltDigitMap is set.
	 */
	static int[] digitMapA = { -1, 7, 0, 1, 6, -1, 2, 5, 4, 3};
	/**
	 * Both tables are indexed by digit 0-9, and -1 means no direction.
	 */
	static int[] digitMapB = {0, 0, 6, 6, 4, 4, 4, 4, 2, 2};

	/**
	 * Text shown at the left of the ticker.
	 */
	static String tickerLeft = "";

	/**
	 * Text shown at the right of the ticker.
	 */
	static String tickerRight = "";
	/**
	 * Frames remaining before ticker is sent out of view.
	 */
	static int tickerTime = 0;

	/**
	 * Y coordinate of top of ticker.
	 */
	static int tickerY = 0;

	/**
	 * Color the ticker text is painted in.
	 */
	static int tickerColor = 0xffffff;
	/**
	 * Its height sets the ticker's slide-in and slide-out distances.
	 */
	static Font tickerFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	/**
	 * Frames until the soft and select keys are force-released.
	 */
	static byte repeatTimer = 3;

	/**
	 * Frame counter
	 */
	static long frameCounter = 0;

	/**
	 * Creates the canvas and records the display size.
	 */
	GameCanvas(CODII app)
	{
		this.app = app;

		screenHeight = getHeight();
		screenWidth = getWidth();

		halfWidth = (screenWidth >> 1);
		halfHeight = (screenHeight >> 1);
	}

	/**
	 * Renders the UI onto the screen.
	 */
	public final void paint(Graphics g)
	{

		int h;

		// detect if ticker is done
		if (tickerTime == -1 || tickerTime > 3)
		{
			// Fully shown while showing indefinitely or with more than 3 frames left.
			tickerY = screenHeight - tickerFont.getHeight();
		}
		else	// ticker about to fade
		{
			if (tickerTime != 0)
			{
				h = tickerFont.getHeight();
				// The last 3 frames slide it down by quarters of the font height; with h = 12 and
				// 2 frames left, it sits 6 px above the bottom.
				tickerY = screenHeight - ((h * tickerTime) >> 2);
			}
			else
			{
				tickerY = screenHeight;
			}
		}


		// Counted in painted frames; -1 is never decremented.
		if (tickerTime > 0)
		{
			tickerTime--;
		}

		// The ticker is drawn after the game so that it stays on top.
		CODII.render(g);

		if (tickerTime != 0 && tickerY <= screenHeight)
		{
			g.setColor(tickerColor);
			g.setFont(tickerFont);
			g.setClip(0, 0, screenWidth, screenHeight);

			// Draw controls on ticker.
			g.drawString(tickerLeft, 2, tickerY - 4, Graphics.TOP | Graphics.LEFT);
			g.drawString(tickerRight, screenWidth - 2, tickerY - 4, Graphics.TOP | Graphics.RIGHT);
		}	// draw ticker box
	}

	/**
	 * Called by the game to show the ticker. This procedure is given the text to show
	 * in each corner of the bar, and the number of frames to show it.
	 * @param aleft
	 *            Text to show in bottom left of ticker
	 * @param aright
	 *            Text to show in bottom right of ticker
	 * @param atime
	 *            Number of frames to show ticker for (<code>-1</code> implies ticker should be displayed
	 *            indefinitely).
	 * @param acolor
	 *            Color to use in displaying ticker
	 */
	static void showTicker(String aleft, String aright, int atime, int acolor)
	{
		tickerLeft = aleft;
		tickerRight = aright;
		tickerTime = atime;
		tickerColor = acolor;
	}

	/**
	 * Poll for key input.
	 */
	final void pollKeys()
	{

		CODII.keysNow = keysDown;
		// Edge detection: a bit is set only on the first poll that sees the key held.
		CODII.keysPressed = CODII.keysNow & ~CODII.keysPrevious;
		CODII.keysPrevious = CODII.keysNow;
		CODII.digitAction = digitMapIndex;

		// any digit key newly pressed
		if ((CODII.keysPressed & 0x3ff000) != 0)
		{
			// Digit masks are 4096 << d, which covers 0x1000-0x200000 = 0x3ff000.
			CODII.cheatDigit = digitIndex;
		}
		else
		{
			CODII.cheatDigit = -1;
		}

		if (CODII.keysPressed != 0)
		{
			// same key pressed again within 300 ms
			if (CODII.keysPressed == lastKeyMask
					&& System.currentTimeMillis() - lastKeyTime < 300)
			{
				// The same keys pressed again within 300 ms also set bit 0x1000000 in keysPressed.
				CODII.keysPressed |= 0x1000000;
				repeatKey = true;
			}
			else
			{
				lastKeyMask = CODII.keysPressed;
			}
			lastKeyTime = System.currentTimeMillis();
		}
		// The repeat bit stays in keysNow while exactly that key mask is held.
		if (repeatKey && CODII.keysNow == lastKeyMask)
		{
			CODII.keysNow |= 0x1000000;
		}
		else
		{
			repeatKey = false;
		}
	}

	/**
	 * Resets the key arrays.
	 */
	static void resetKeys()
	{
		keysDown = 0;
		digitMapIndex = -1;
	}

	/**
	 * Converts a key value into the given key mask.
	 */
	private int keyToMask(int key)
	{
		// Each key gets its own bit: 1, 2, 4, 8 directions; 512, 1024 soft keys; 2048 select; 4096
		// << d digits; 0x400000 pound; 0x800000 star.
		switch (key)
		{
			case -7:	// right soft key
				return 1024;
			case -6:	// left soft key
				return 512;
			case -5:	// select
				return 2048;
			case -4:
				return 2;
			case -3:
				return 1;
			case -2:
				return 8;
			case -1:
				return 4;
			case KEY_POUND:
				return 4194304;
			case KEY_STAR:
				return 8388608;
			default:
				switch (getGameAction(key))
				{
					case Canvas.UP:
						return 4;
					case Canvas.LEFT:
						return 1;
					case Canvas.RIGHT:
						return 2;
					case Canvas.DOWN:
						return 8;
					case Canvas.FIRE:
						return 2048;
				}
				return 0;
		}
	}

	/**
	 * Called when a key is pressed.
	 */
	protected final void keyPressed(int key)
	{

		if (key < '0' || key > '9')	// not digit
		{
			digitIndex = -1;

			final int m = keyToMask(key);
			keysDown |= m;

			// opposite directions cancel each other
			if (m == 8)
			{
				// Pressing a direction clears its opposite, so keysDown never holds both.
				keysDown &= ~4;
			}
			if (m == 4)
			{
				keysDown &= ~8;
			}
			if (m == 1)
			{
				keysDown &= ~2;
			}
			if (m == 2)
			{
				keysDown &= ~1;
			}
			// soft or select key: restart the release countdown once it has run out
			if ((m == 512 || m == 2048) && repeatTimer == 0)
			{
				// Three frames later run() releases both soft keys, even if they are still held.
				repeatTimer = 3;
			}

		}
		else	// digit
		{
			// Digit keys also map to a direction through the table chosen by useAltDigitMap.
			keysDown |= 4096 << (key - '0');

			if (useAltDigitMap)
			{
				digitMapIndex = digitMapB[key - '0'];
			}
			else
			{
				digitMapIndex = digitMapA[key - '0'];
			}
			digitIndex = key - '0';
		}
	}

	/**
	 * Called when a key is released.
	 */
	protected final void keyReleased(int key)
	{

		if (key < '0' || key > '9')
		{
			keysDown &= ~keyToMask(key);
		}
		else
		{
			keysDown &= ~(4096 << (key - '0'));
			// Releasing any digit clears the direction and the digit, even if another digit is
			// still held.
			digitMapIndex = -1;
			digitIndex = -1;
		}
	}

	/**
	 * Called to run the garbage collector.
	 */
	static void runGc()
	{
		System.gc();
	}

	/**
	 * Sent to the game when it begins to be hidden and paused (e.g. incoming call).
	 */
	protected final void hideNotify()
	{
		CODII.pauseGame();
	}

	/**
	 * Sent to the game before it becomes visible and unpaused.
	 */
	protected final void showNotify()
	{
	}

	/**
	 * Schedules the game loop on the display thread.
	 */
	final synchronized void requestFrame()
	{
		// callSerially runs run() on the display thread, after pending events.
		Display.getDisplay(app).callSerially(this);
	}

	/**
	 * Main game callback loop. Updates and repaints the game, waits so a frame
	 * lasts at least 50 ms, then schedules itself again.
	 */
	public final void run()
	{
		long time;

		frameCounter++;

		// store the initial time
		time = System.currentTimeMillis();

		CODII.update();

		repaint();
		// Forces the paint now, so that the frame time below includes drawing.
		serviceRepaints();

		SoundManager.updateMusic();

		long now = System.currentTimeMillis();

		// if over a second has elapsed in time
		if (now - fpsWindowStart >= 1000)
		{
			fpsWindowStart = now;
			fpsCount = 0;
		}
		else
		{
			// increment counter
			fpsCount++;
		}
		// end log frames per second counter

		// store how long one frame lasted
		long frametime = now - time;

		// Pads every frame to at least 50 ms, which caps the loop at 20 frames per second.
		if (frametime < 50)
		{
			try
			{
				// wait needs the monitor of this; without it, wait throws and the delay is lost.
				synchronized (this)
				{
					wait(50 - frametime);
				}
			}
			catch (Exception e)
			{
			}
		}

		try
		{
			Thread.yield();
		}
		catch (Exception e)
		{
		}

		if (repeatTimer > 0)
		{
			repeatTimer--;
			if (repeatTimer == 0)
			{
				// release both soft keys
				keyReleased(-6);
				keyReleased(-7);
			}
		}

		// Requeues the loop; it runs as long as the MIDlet does.
		Display.getDisplay(app).callSerially(this);
	}
}
