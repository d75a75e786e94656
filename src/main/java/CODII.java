import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * This is the main MIDlet class of COD II. This provides core initialisation
 * routines for the game and handles the setup of the canvas and the various
 * game logic components. In short, most of the classes work is initialising other modules.
 */

public class CODII extends MIDlet
{
	/**
	 * This holds the actual drawable game window
	 */
	static GameCanvas canvas;

	/**
	 * This is the main front end interface for the menu system
	 */
	static MenuScreen view;
	/**
	 * This is the level data handler
	 */
	static GameWorld levelData;

	/**
	 * This is the interface to the sound system, which handles playing
	 * .midi music and sound effects.
	 */
	static SoundManager sound;

	/**
	 * Version string built from the MIDlet properties.
	 */
	static String versionText;

	/**
	 * Current state of the game
	 * [0-           Uninitialised]
	 * [1-           Intro]
	 * [2-           Title]
	 * [3-           Unused]
	 * [4-           Loading data]
	 * [5-           Menu]
	 * [6-           Playing game]
	 */
	static int state = 0;

	/**
	 * Set while a mission is being played, from its start until it is quit or ends.
	 */
	static boolean inMission = false;

	/**
	 * The number of milliseconds between the previous frame and the current
	 */
	static int frameTime;
	/**
	 * Game clock in milliseconds, excluding the time spent paused
	 */
	static long gameTime = 1;
	/**
	 * Time at which the game was last paused
	 */
	static long transitionStart;
	/**
	 * How long the game has been paused for
	 */
	static long pausedTime;

	/**
	 * Pause phase: 0 while running, 1 while the suspended message waits for a key,
	 * 2 once a key was pressed, 3 when the game is about to resume.
	 */
	static int phase = 0;

	/**
	 * Height and width of the display area
	 */
	static int screenHeight, screenWidth;
	/**
	 * Half the height and half the width of the display area
	 */
	static int centerX, centerY;
	/**
	 * Key masks: keys held now, keys newly pressed this frame, keys held last frame
	 */
	static int keysNow, keysPressed, keysPrevious;
	/**
	 * Direction mapped from the held digit key, and the digit newly pressed for cheat entry
	 */
	static int digitAction, cheatDigit;
	/**
	 * The original game sprites loaded into memory.
	 */
	static Sprite[] sprites = new Sprite[112];
	/**
	 * This stores all persistent data.
	 */
	static int[] saveData = new int[20];

	// -- Intro
	/**
	 * Time the current intro phase started
	 */
	static long phaseStart;
	/**
	 * Current X position of the sliding bar in the intro
	 */
	static int slideX;

	// -- Progress
	/**
	 * The current subphase of the loading screen.
	 */
	static int subState = 0;
	/**
	 * The progress of the loading bar as a percentage from 0 to 256
	 */
	static int progress;
	/**
	 * Index of the current set of data being loaded in a progress screen
	 */
	static int loadIndex;

	/**
	 * Frames remaining before the menu music is started (999 holds it).
	 */
	static int timer = 0;

	/**
	 * Hex digits of the cheat code being entered on the menu.
	 */
	static int cheatBuffer = 0;
	/**
	 * One bit set for each cheat code entered.
	 */
	static int cheatFlags = 0;

	/**
	 * Bold font used on the loading screen.
	 */
	static Font boldFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD,
			Font.SIZE_MEDIUM);
	/**
	 * Small plain font used for the copyright text.
	 */
	static Font smallFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN,
			Font.SIZE_SMALL);

	/**
	 * Ticker contents saved while the pause message is shown.
	 */
	static String savedTickerLeft, savedTickerRight;

	/**
	 * Frames left on the ticker at pause time, restored when play resumes.
	 */
	static int savedTickerTime;

	// copyright lines of the exit screen
	static String copyrightText = "(C)2005 Blue Harbor Games Ltd.";
	static String copyrightUrl = "blueharbor.example/COD";

	/**
	 * Global colour scale multiplied into each sprite's table scale; 256 leaves the table value
	 * unchanged.
	 */
	static int scaleRed = 256, scaleGreen = 256, scaleBlue = 256;
	/**
	 * Indices of sprites that failed to load.
	 */
	static String nullSprites = "NULL=";
	static byte[] babbleData;	// raw text data read from the language file
	static byte localeIndex = 0;

	/**
	 * Rebuilt by every loadBabble and rewound to the start of the babble data on each getWord
	 * call.
	 */
	protected static DataInputStream wordStream;

	/**
	 * Index order must match the columns of LOCALIZED_STRINGS, because localeIndex and the
	 * language slot saveData[1] index both.
	 */
	public static final String[] LOCALES = {"en-GB", "fr-FR", "de-DE", "it-IT", "es-ES"};

	/**
	 * Rows are word indices 0-4 of getWord; columns follow LOCALES.
	 */
	static final String LOCALIZED_STRINGS[][] = {
			{"ENGLISH", "FRANÇAIS", "DEUTSCH", "ITALIANO", "ESPAÑOL"},
			{"SELECT",  "SÉLECT.",  "AUSW.",   "SELEZ.",   "SELEC."},
			{"EXIT",    "QUITT.",   "BEEND.",  "USCIRE",   "SALIR"},
			{"LOADING", "CHARGEMENT", "LADEN", "LOADING", "CARGANDO"},
			{
				"Game Suspended - Press any key to resume",
				"Partie interrompue - Appuyez sur une touche pour la reprendre.",
				"Spiel unterbrochen - Drücke eine Taste, um fortzufahren",
				"Game Suspended - Press any key to resume",
				"En pausa - Pulsa cualquier tecla para reanudar"
			},
	};

	/**
	 * Called when the MIDlet is started. Performs initialisation and
	 * starts game runtime if in the correct state.
	 */
	protected final void startApp() throws MIDletStateChangeException
	{
		// startApp is called again on every resume; only the first call, with state still 0,
		// builds the game, and later calls just put the canvas back on screen.
		if (state == 0)
		{
			canvas = new GameCanvas(this);

			screenWidth = canvas.screenWidth;
			screenHeight = canvas.screenHeight;
			centerX = canvas.halfWidth;
			centerY = canvas.halfHeight;

			pausedTime = 0;

			versionText = "v" + getAppProperty("MIDlet-Version");

			view = new MenuScreen(this);
			levelData = new GameWorld(this);
			// resetSaveData, reached through initGame, writes sound.enabled, so the sound manager
			// has to exist before initGame runs.
			sound = new SoundManager();

			Sprite.setResourceBase("/i");

			// Defaults come first so that any slot the stored record fails to supply keeps its
			// default value.
			initGame();

			loadSaveData();

			state = 1;

			phase = 0;

			// Starts the frame loop once; run() then keeps requeuing itself.
			canvas.requestFrame();
		}

		Display.getDisplay(this).setCurrent(canvas);
	}

	/**
	 * Called when the MIDlet is exiting. Runs the garbage collector.
	 */
	protected final void destroyApp(boolean unconditional)
	{
		if (canvas != null)
			canvas.runGc();
	}

	/**
	 * Terminate game and close application.
	 */
	final void exit()
	{
		destroyApp(false);
		notifyDestroyed();
	}

	/**
	 * Called when the game is being paused.
	 */
	protected final void pauseApp()
	{
	}

	/**
	 * Update game logic.
	 */
	static void update()
	{
		// Keys are polled even while paused, so that a key press can end the pause.
		canvas.pollKeys();

		// delay game logic until key pressed
		if (phase > 0)
		{
			if (phase == 1)
			{
				if (keysPressed != 0)
				{
					phase++;
				}
			}
			else if (phase == 3)
			{
				// Adding the paused span to pausedTime keeps gameTime from jumping forward by the
				// length of the pause.
				pausedTime += (System.currentTimeMillis() - transitionStart);

				// restart the menu music after a short delay
				if (state == 5) timer = 15;

				phase = 0;

				GameCanvas.showTicker(savedTickerLeft, savedTickerRight, savedTickerTime, 0xeffbde);
			}
			return;
		}

		long t = gameTime;
		// gameTime is wall time minus all paused time, and frameTime is its step since the last
		// unpaused frame.
		gameTime = System.currentTimeMillis() - pausedTime;
		frameTime = (int)(gameTime - t);

		// 999 holds the countdown; other positive values start the menu music when they reach 0,
		// unless a game is in play.
		if (timer > 0 && timer != 999)
		{
			timer--;

			if (timer == 0 && state != 6)
			{
				sound.playMusic(GameWorld.musicFiles[0], false);
			}
		}

		switch (state)
		{
			case 1:	// intro
				updateIntro();
				break;

			case 2:	// title
				updateTitle();
				break;

			case 3:	// unused
				break;

			case 4:	// loading incidentals
				updateProgress();
				break;

			case 5:	// menu
				if (MenuScreen.screenState != 0
						&& cheatDigit != -1)
				{
					// Keeps the last six digits entered as hex nibbles; keys 1, 2, 3 give 0x123.
					// Only values 0-9 reach here, so only codes made of those nibbles can match.
					cheatBuffer = ((cheatBuffer << 4) + cheatDigit) & 0xffffff;

					for(int i = 0; i < GameWorld.cheatCodes.length; i++)
					{
						if (cheatBuffer == GameWorld.cheatCodes[i])
						{
							// Each matching code sets its own bit; re-entering a code leaves the
							// bit set.
							cheatFlags |= (1 << i);
							MenuScreen.updateCounts();
						}
					}
				}

				MenuScreen.tick();
				break;

			case 6:	// game
				GameWorld.update();
				break;
		}
	}

	/**
	 * Render game entities.
	 * @param g 	The graphics object to draw on.
	 */
	static void render(Graphics g)
	{
		// MenuScreen and GameWorld draw through these statics, so they must be set before anything
		// below renders.
		GameWorld.graphics = g;
		MenuScreen.graphics = g;

		if (phase > 0)
		{
			g.setColor(0x000000);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.fillRect(0, 0, screenWidth, screenHeight);

			if (phase == 1)
			{
				g.setColor(0xffffff);
				g.setFont(MenuScreen.mediumFont);
				MenuScreen.drawTextBlock(getWord(4), MenuScreen.mediumFont, centerX, 70, screenWidth - 10, Graphics.HCENTER);
			}
			else
			{
				// Phase 2 draws one black frame and then moves to 3, and the next update does the
				// actual resume.
				phase = 3;
			}

			return;
		}

		switch (state)
		{
			case 1:	// intro
				renderIntro(g);
				break;

			case 2:	// title
				renderTitle(g);
				break;

			case 3:	// unused
				break;

			case 4:	// loading incidentals
				renderProgress(g);
				break;

			case 5:	// menu
				MenuScreen.render();
				break;

			case 6:	// game
				GameWorld.paint();
				break;
		}
	}

	/**
	 * Pause game. This is called when the canvas is hidden (eg. by an incoming
	 * call). If the player is currently playing, the game is halted and the
	 * pause menu activated.
	 */
	static void pauseGame()
	{
		// if playing game and not loading
		if (state == 6 && GameWorld.sceneState == 0)
		{
			// Only live play is moved into the menu; while a scene is loading, only the music
			// stops.
			MenuScreen.enterState(8, 0);

			state = 5; // menu
			sound.stopAll();
		}
		else
		{
			sound.stopMusic();
		}

		// From here update skips all game logic until a key is pressed.
		phase = 1;
		transitionStart = System.currentTimeMillis();

		// keep the ticker to restore on resume, and hide it for pause plaque
		savedTickerLeft = GameCanvas.tickerLeft;
		savedTickerRight = GameCanvas.tickerRight;
		savedTickerTime = GameCanvas.tickerTime;
		if (GameCanvas.tickerLeft != ""
				|| GameCanvas.tickerRight != "")
		{
			// -1 keeps the empty ticker up until it is restored on resume.
			GameCanvas.showTicker("", "", -1, 0xeffbde);
		}
	}

	/**
	 * Called to update the intro
	 */
	static void updateIntro()
	{
		// A null logo marks the first intro frame; it loads the sprites and starts the clock.
		if (sprites[0] == null)
		{
			loadSprite(0); // logo
			loadSprite(1); // progbar backing

			slideX = screenWidth;
			phaseStart = System.currentTimeMillis();
		}

		// The bar moves 1 px every 4 ms and the intro ends after about 16 ms per pixel of screen
		// width; at 176 px that is about 2.8 s.
		slideX = screenWidth - (int)((System.currentTimeMillis() - phaseStart) >> 2);

		// When the slide has finished
		if (slideX < -(3 * screenWidth))
		{
			unloadSprite(0);
			unloadSprite(1);

			// State 1 plus one is the title.
			state++;	// go to title screen
		}
	}

	/**
	 * Called to render the intro.
	 */
	static void renderIntro(Graphics g)
	{
		if (sprites[0] == null) return;

		int barHeight, X0, X1, barY;

		barHeight = sprites[1].height - 34;
		barY = centerY - 17; // centre the bar vertically
		X0 = centerX - (sprites[1].width >> 1);
		X1 = X0 + sprites[1].width - 10;

		g.setColor(0x000000);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(0, 0, screenWidth, screenHeight);

		Sprite.drawSprite(g, sprites[0], centerX, centerY, 768);

		g.setClip(0, barY, screenWidth, 34);

		if (slideX >= X0)	// start moving slipping under logo
		{
			g.clipRect(slideX + 38, barY, X1 - (slideX + 38), 34);
			Sprite.drawSprite(g, sprites[1], centerX, barY, 256); // backing
			// restore clip		
			g.setClip(0, barY, screenWidth, 34);
			g.clipRect(slideX, barY, 40, 34);
			Sprite.drawSprite(g, sprites[1], slideX, barY, 0);
			return;
		}

		Sprite.drawSprite(g, sprites[1], (screenWidth >> 1), barY, 256);	// backing

		if (barHeight != 0)
		{
			// draw 'slipping under' coloured area
			g.setColor(0xffffff);
			g.setClip(centerX - (X0 - slideX) - 1, barY + 34, 2 + ( (X0 - slideX) << 1), barHeight);
			// the two edge lines
			g.fillRect(centerX - (X0 - slideX) - 1, barY + 34, 1, barHeight);
			g.fillRect(centerX + (X0 - slideX), barY + 34, 1, barHeight);

			Sprite.drawSprite(g, sprites[1], centerX, barY, 256); // backing
		}
	}

	/**
	 * Update the title screen.
	 */
	static void updateTitle()
	{
		if (sprites[2] == null)
		{
			loadSprite(2); // title
			phaseStart = System.currentTimeMillis();
		}

		// Slides 1 px every 16 ms.
		slideX = screenWidth - (int)((System.currentTimeMillis() - phaseStart) >> 4);

		// 0x20e00 covers left soft, right soft, select and digit 5 (4096 << 5).
		if (System.currentTimeMillis() - phaseStart > 4000	// end if 4 seconds elapsed
				|| (keysPressed & 0x20e00) != 0) // or fire pressed
		{
			unloadSprite(2); // delete title

			beginProgress();
			state = 4;
		}
	}

	/**
	 * Render the title.
	 */
	static void renderTitle(Graphics g)
	{
		if (sprites[2] == null) return;

		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);

		Sprite.drawSprite(g, sprites[2], centerX, 20, 256);

		g.setColor(0xffffff);
		MenuScreen.drawTextBlock("(C) 2005\\Redwood Interactive\\All rights reserved.", smallFont, centerX, sprites[2].height + 20 + 25, screenWidth, Graphics.HCENTER); // draw copyright
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// Load Progress Methods

	/**
	 * Starts the loading process.
	 */
	static void beginProgress()
	{
		loadSprite(3); // progress bar background
		loadSprite(11); // ticker logo

		// The first progress frame is drawn before any sprite loads, because renderProgress moves
		// subState from 1 to 2.
		subState = 1;
		progress = 0;
		loadIndex = 0;
	}

	/**
	 * Called to update the loading progress.
	 */
	static void updateProgress()
	{
		switch (subState)
		{
			case 2: // load images

				progress = loadNextSprite();

				// Past the halfway point the menu images and sound effects are loaded, once each,
				// before the rest of the sprites.
				if (progress > 128)
				{
					MenuScreen.loadImages();

					subState++;

					// start loading .midi sound effects
					sound.loadSounds(GameWorld.soundFiles);
					return;
				}
				break;

			case 3:

				progress = loadNextSprite();
				// 256 is reached exactly when the last step has loaded; the state changes here, so
				// loadNextSprite is never called past the end of stepOrder.
				if (progress == 256)
				{
					MenuScreen.enterState(0, saveData[1]);
					state = 5;
				}

				break;
		}
	}

	/**
	 * Called to render the progress screen.
	 */
	static void renderProgress(Graphics g)
	{
		// The background and logo are drawn only on the first frame and then released; later
		// frames redraw only the bar.
		if (subState == 1)
		{
			g.setClip(0, 0, screenWidth, screenHeight);

			if (sprites[3] != null)
			{
				Sprite.drawSprite(g, sprites[3], 0, 0, 16384);

				unloadSprite(3);	// delete progress bar background
			}
			else
			{
				g.setColor(0xffffff);
				g.fillRect(0, 0, screenWidth, screenHeight);
			}

			// draw ticker logo
			if (sprites[11] != null)
			{
				Sprite.drawSprite(g, sprites[11], screenWidth / 2, canvas.tickerY - 2, 65792);

				unloadSprite(11);	// delete ticker logo
			}

			g.setFont(smallFont);
			g.setColor(0xffffff);

			g.setFont(boldFont);

			// At 50 % of the height minus two font heights minus 4; for a 208 px screen and a 16
			// px font, y = 104 - 32 - 4 = 68.
			g.drawString(LOCALIZED_STRINGS[3][saveData[1]],
					centerX,
					-4 + 50 * screenHeight / 100 - boldFont.getHeight() * 4 / 2,
					Graphics.HCENTER | Graphics.TOP);

			subState = 2;
		}

		if (subState > 1)
		{
			drawProgressBar(g, progress);
		}
	}

	/**
	 * Renders the progress bar.
	 * @param g The graphics object to draw on.
	 * @param percent Percentage of loading that has completed (from 0-256).
	 */
	static void drawProgressBar(Graphics g, int percent)
	{
		int x = 10;
		int y;
		int w = screenWidth - (x << 1);
		int h = boldFont.getHeight();
		y = ((50 * screenHeight) / 100 - (h >> 1));

		g.setClip(0, 0, screenWidth, screenHeight);

		// draw darker bar
		g.setColor(0x4c5364);
		g.fillRect(x, y, w, h);

		// lighter bar
		g.setColor(0x69748c);
		// Fill width is percent / 256 of the bar; for a 176 px screen, w = 156 and percent 128
		// fills 78 px and shows 50%.
		g.fillRect(x, y, (percent * w) >> 8, h);

		// draw brighter bar
		g.setColor(0x828fac);
		g.fillRect(x, y + 2, (percent * w) >> 8, h - 4);

		// draw border around progress bar
		g.setColor(0x000000);
		g.drawRect(x, y, w, h);

		g.setColor(0xffffff);

		g.setFont(boldFont);

		// gives percentage of progress
		g.drawString((percent * 100 >> 8) + "%", centerX, y + 1 - 4, Graphics.HCENTER | Graphics.TOP);

	}

	/**
	 * Loads a sprite from the sprite table using the settings in that table.
	 * @param i		Index of the sprite table item to use.
	 */
	static void loadSprite(int i)
	{
		// Each sprite uses eight table entries: the resource, three colour scales, the split count
		// and two split values, and the flags.
		i <<= 3;

		// set scaling factors
		Sprite.setScale(
				(GameWorld.spriteTable[i + 1] * scaleRed) >> 8,
				(GameWorld.spriteTable[i + 2] * scaleGreen) >> 8,
				(GameWorld.spriteTable[i + 3] * scaleBlue) >> 8);

		Sprite.setFlags(GameWorld.spriteTable[i + 7]);

		// A split count above 1 selects loadSplit.
		if (GameWorld.spriteTable[i + 4] <= 1)
		{
			sprites[i >> 3] = Sprite.loadSprite(GameWorld.spriteTable[i]);
		}
		else
		{
			sprites[i >> 3] = Sprite.loadSplit(GameWorld.spriteTable[i], GameWorld.spriteTable[i + 4], GameWorld.spriteTable[i + 5], GameWorld.spriteTable[i + 6]);
		}

		// Scale and flags are reset so that they do not carry over to the next load.
		Sprite.resetDefaults();
	}

	/**
	 * Unloads a sprite.
	 * @param i 	Index of the sprite to unload
	 */
	static void unloadSprite(int i)
	{
		if (i == 3)
		{
			Sprite.releaseCachedImage();
		}

		sprites[i] = null;
	}

	/**
	 * Loads the next sprite in the loading order and returns the progress (0-256).
	 */
	static int loadNextSprite()
	{
		// loadIndex must stay below stepOrder.length; this read is outside the try.
		int i=GameWorld.stepOrder[loadIndex];

		try
		{
			loadSprite(i);

			if (sprites[i] == null)
			{
				// Sprites that load as null are recorded here; a load that throws is skipped
				// without being recorded, and progress still advances.
				nullSprites = nullSprites + i + ",";
			}
		}
		catch (Exception ex)
		{
		}

		// loaded this call
		loadIndex++;
		// With 50 steps, 25 loaded gives 128 and 50 loaded gives 256.
		return (loadIndex << 8) / GameWorld.stepOrder.length;
	}

	/**
	 * Loads the text strings for the given language.
	 */
	static void selectLanguage(int language)
	{
		loadBabble("/language", null, language);
	}

	/**
	 * Initialise the game.
	 */
	static void initGame()
	{
		resetSaveData();

		cheatFlags = 0;

		setScale(256, 256, 256);
	}

	static void setScale(int R, int G, int B)
	{
		scaleRed = R;
		scaleGreen = G;
		scaleBlue = B;
	}

	static void resetSaveData()
	{
		saveData[0] = 1;	// Sound on
		saveData[1] = 0; 	// Language
		saveData[2] = 0;
		// Zeroes slots 3-19, so together with the three above all 20 slots are set.
		for(int i = 0; i < 17; i++)
		{
			saveData[3 + i] = 0;
		}
		sound.enabled = true; // Sound enabled
	}

	static void loadSaveData()
	{
		ByteArrayInputStream bins = null;
		DataInputStream in = null;
		RecordStore rs = null;

		try
		{
			// false means a missing store is not created, and the defaults stay in place.
			rs = RecordStore.openRecordStore("coddata", false);
		}
		catch (Exception e)
		{
			resetSaveData();
			return;
		}

		try
		{
			if (rs.getNumRecords() == 0)
			{
				return;
			}

			byte[] data = rs.getRecord(1);

			bins = new ByteArrayInputStream(data);
			in = new DataInputStream(bins);

			// The record is 20 big-endian ints (80 bytes); if it is shorter, reading stops at the
			// first missing int and the later slots keep their values.
			for(int i = 0; i < 20; i++)
			{
				saveData[i] = in.readInt();
			}
		}

		catch (Exception ex)
		{
		}
		finally
		{
			closeRecordStore(rs);
		}
		
		// Language and sound settings are applied from the slots even when reading failed.
		localeIndex = (byte)saveData[1];

		if (saveData[0] == 0)	// sound off?
		{
			sound.enabled = false;
		}
		else
		{
			sound.enabled = true;
		}
	}

	static void writeSaveData()
	{
		RecordStore rs = null;

		try
		{
			// true creates the store on the first save.
			rs = RecordStore.openRecordStore("coddata", true);
		}
		catch (Exception e)
		{
			return;
		}

		ByteArrayOutputStream bouts = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bouts);

		try
		{

			for(int i = 0; i < 20; i++)
			{
				dout.writeInt(saveData[i]);
			}
		}
		catch (IOException E)
		{
			closeRecordStore(rs);
			return;
		}

		byte[] data = bouts.toByteArray();

		try
		{
			// The first save adds the only record, which becomes id 1; later saves overwrite it.
			if (rs.getNumRecords() > 0)
			{
				rs.setRecord(1, data, 0, data.length);
			}
			else
			{
				rs.addRecord(data, 0, data.length);
			}
		}
		catch (RecordStoreException e)
		{
		}
		finally
		{
			closeRecordStore(rs);
		}
	}

	/**
	 * Closes a record store that was opened, ignoring errors.
	 */
	static void closeRecordStore(RecordStore rs)
	{
		try
		{
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}

	// Locale handling.

	/**
	 * Finds the index of a locale in LOCALES. A match on the language part only
	 * is returned with bit 0x8000 set; -1 means no match.
	 */
	public static int findLocaleIndex(String localestr)
	{

		int foundIndex = -1;

		try
		{
			if (localestr == null)
			{
				localestr = System.getProperty("microedition.locale");
			}
		}
		catch (Exception e)
		{
			localestr = null;
		}


		if (localestr != null)
		{

			for(int i = 0; i < LOCALES.length; i++)
			{
				// Exact match, ignoring case.
				if (LOCALES[i].toLowerCase().compareTo(localestr.toLowerCase()) == 0)
				{
					foundIndex = i;
					break;
				}
			}

			if (foundIndex == -1)
			{
				for(int i = 0; i < LOCALES.length; i++)
				{
					if (LOCALES[i].toLowerCase().substring(0, 2).compareTo(localestr.toLowerCase().substring(0, 2)) == 0)
					{
						// Matches on the first two letters only, flagged with 0x8000; "fr-CA"
						// gives 0x8001.
						return ((i & 0x7fff) | 0x8000);
					}
				}
			}
		}

		return foundIndex;
	}

	/**
	 * Loads a babble (text data) file for the given language from the
	 * resources and primes the word stream on it.
	 */
	public static void loadBabble(String babbleFile, String locale, int langindex)
	{
		InputStream globalBabbleStream = null;

		try
		{
			// A negative index means detect the language from the given locale or the device,
			// falling back to index 0.
			if (langindex < 0)
			{

				if ((langindex = findLocaleIndex(locale)) == -1)
				{
					langindex = 0;
				}
			}

			// Clears the language-only flag that findLocaleIndex may set.
			localeIndex = (byte)(langindex & 0x7fff);

			// The file name is the base plus the locale tag, for example "/language.fr-FR".
			globalBabbleStream =
					Runtime.getRuntime().getClass().getResourceAsStream(babbleFile + "." + LOCALES[localeIndex]);

			DataInputStream dis = new DataInputStream(globalBabbleStream);

			int i, size;

			// The file starts with a 4-byte length followed by that many bytes of data.
			babbleData = new byte[size = dis.readInt()];
			i = 0;
			while((i += dis.read(babbleData, i, size - i)) < size){}
		}
		catch (IOException e)
		{
			System.out.println("ERROR: Couldn't load babble file." + e);
		}
		finally
		{
			try
			{
				globalBabbleStream.close();
			}
			catch (Exception e)
			{
			}
		}

		wordStream = new DataInputStream(new ByteArrayInputStream(babbleData));
	}

	/**
	 * Returns a localized text string.
	 * @param wordIndex Index of the word; 0-4 are built in, the rest come from the babble file.
	 * @return The word, or null if it could not be read.
	 */
	public static String getWord(int wordIndex)
	{
		String word = "";

		try
		{
			// Indices 0-4 come from the built-in table and do not need the babble file.
			if (wordIndex <= 4)
			{
				return LOCALIZED_STRINGS[wordIndex][localeIndex];
			}

			// first offset
			wordIndex -= 5;

			// Rewinds to the start of the babble data.
			wordStream.reset();

			// skip to the pointer, then to the entry it points at
			wordStream.skip((wordIndex) << 2);
			// Word n (counting from 5) has a 4-byte pointer at offset 4 * (n - 5), measured from
			// the byte after the pointer; word 7 reads its pointer at bytes 8-11 and jumps from
			// byte 12.
			wordStream.skip(wordStream.readInt());
			wordStream.skip(2);

			word = wordStream.readUTF();
		}
		catch (IOException e)
		{
			System.out.println("Couldn't find word " + wordIndex + " " + e);
			return null;
		}

		return word;
	}
}
