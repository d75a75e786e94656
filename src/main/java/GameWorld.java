/*
 * Runs one shooter level on MIDP graphics. It loads lookup tables and a run-length tile map from
 * resources, interprets a word-coded level script, simulates a pool of 100 objects and paints a
 * scrolling tile background with sprites sorted by depth. update() is called once per frame and
 * works in a fixed order: briefing input, reticle steering, script step, object logic and
 * collisions, ambient effects, then the camera. paint() draws through the shared graphics field,
 * which must be set before it is called. All state is static and shared: objects are rows of an
 * int table linked into active, inactive and free lists through slot 4, and positions are 8.8
 * fixed point on a 256 by 2048 pixel map of 16-pixel tiles. The constructor must run before
 * initLevel(), because it loads the tables that initLevel() and every later frame read.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld {

   /**
    * The MIDlet passed to the constructor; loadTileData uses its class to open the /dat resource.
    */
   static CODII host;
   static Graphics graphics;
   static Random random = new Random();
   /**
    * Filled once by the constructor; gameplay takes random values from this 256-byte ring through
    * randomIndex & 255 rather than calling random again, so every draw advances randomIndex and
    * the sequence repeats every 256 reads.
    */
   static byte[] randomBytes = new byte[256];
   static int randomIndex;
   /**
    * Screen size and its half size; viewX and viewY act as the screen centre when the camera is
    * aimed at a focus point.
    */
   static int viewHeight;
   static int viewWidth;
   static int viewX;
   static int viewY;
   /**
    * Tile graphic ids for 128 rows of 16 columns, covering the 256 by 2048 pixel map; entries are
    * signed bytes, so ids of 128 and above read back negative and drawTile adds 256.
    */
   static byte[][] tileCache = new byte[128][16];
   /**
    * Derived from tileFlags: true when a tile's low nibble is 2 or less. addTile and script opcode
    * 129 keep it in step with tileFlags, and anything else that edits the flags must do the same,
    * because moveObject and resolveCollisions only read this table.
    */
   static boolean[][] tileSolid = new boolean[128][16];
   /**
    * Low nibble is a cover level (0 to 2 are solid and can block line of sight, 3 and up are
    * open); high nibble is a terrain kind: 2 kills units, 3 and 4 halve speed, and levelFlags bit
    * 2 requires kind 1.
    */
   static byte[][] tileFlags = new byte[128][16];
   /**
    * Heads of 64 draw lists, one per 4-pixel band of screen height, chained through object slot
    * 16; -1 marks an empty bucket, and bytes are wide enough because slot indices stay below 100.
    */
   static byte[] spriteBuckets = new byte[64];
   /**
    * Top-left of the view in world pixels; updateCamera keeps it between 8 and the map size minus
    * the view size.
    */
   static int cameraX;
   static int cameraY;
   /**
    * World position of the top-left tile now held in the 256-pixel ring back buffer; redrawTiles
    * moves it 16 pixels at a time toward the camera and draws each row that enters.
    */
   static int tileOriginX;
   static int tileOriginY;
   /**
    * Camera focus set by script opcodes 114 and 132, in world pixels; -1 in either coordinate lets
    * the camera follow the player instead.
    */
   static int targetX;
   static int targetY;
   /**
    * Script limits on the camera's vertical range, -1 when unset; update() also keeps the player
    * at least 20 pixels below the top limit and 10 pixels above the bottom one.
    */
   static int cameraMinY;
   static int cameraMaxY;
   /**
    * Selects the follow style in updateCamera: 0 eases a quarter of the gap each frame, 1 and 2
    * step a quarter of the gap capped at 16 or 128 pixels, and 3 moves a fixed 4 pixels.
    */
   static int cameraMode;
   /**
    * Counts down once per frame; its current value becomes the shake offset, on x for odd values
    * and on y for even ones, so the shake shrinks each frame and alternates axes.
    */
   static short shakeTimer;
   static short shakeX;
   static short shakeY;
   /**
    * Bits set and cleared by script opcodes 118 and 119 that switch on spawnAmbient's random
    * effects.
    */
   static short ambientFlags;
   // per-object slots: 0 type, 2 state, 3 move mode, 4 list link, 5/6 position (8.8 fixed), 7 angle, 8 speed, 10 flags, 12 health
   static int[][] objects = new int[100][26];
   /**
    * Stays 0: initObjectPool makes slot 0 the first free slot, so the first object the level
    * script creates in initLevel becomes the player.
    */
   static int playerIndex;
   /**
    * Heads of three singly linked lists threaded through slot 4: active objects are updated,
    * collided and drawn, inactive ones are parked off-screen until rebucketObjects brings them
    * back, and free slots wait for createObject. -1 ends each list, and each slot sits on exactly
    * one list.
    */
   static int activeHead;
   static int inactiveHead;
   static int freeHead;
   // hotspot slots: x, y, flags (bit 0 = free), occupant; 0-7 for allies, 8-15 for enemies
   static short[][] hotspots = new short[16][4];
   /**
    * Frame counter that drives animation phases and periodic work; it does not advance while the
    * briefing overlay (sceneState 2) is showing.
    */
   static int frameTick;
   /**
    * Camera cell key from the last rebucketObjects call; initLevel sets -1 so the first camera
    * update always rebuckets.
    */
   static int lastBucketKey;
   /**
    * Squared pixel distance from the latest lineOfSightDistance call, stored even when that call
    * rejects the target.
    */
   static int lastDistance;
   /**
    * Icon frame and word id of the briefing shown while sceneState is 2.
    */
   static short goalX;
   static short goalY;
   /**
    * Time the briefing opened; update() ignores dismiss keys for the first 500 ms after it.
    */
   static long scriptTime;
   /**
    * Set by script opcode 150 so that dismissing that briefing ends the mission with levelResult
    * 1.
    */
   static boolean pendingScript;
   /**
    * Rectangle of the briefing panel; its top sits at the screen's vertical centre.
    */
   static int hudX;
   static int hudY;
   static int hudWidth;
   static int hudHeight;
   /**
    * 0 while the level runs; 1 or 2 once it ends, always set together with CODII.state 5.
    */
   static int levelResult;
   /**
    * 0 runs the simulation and 2 shows the briefing overlay; any value other than 0 stops object
    * updates, while the script and camera keep running.
    */
   static short sceneState;
   /**
    * sceneState to restore when the briefing closes.
    */
   static short savedScene;
   /**
    * Bits read in this class: 1 draws the player's aim line, 2 kills the player and allies
    * standing off terrain kind 1, 4 records a script error, 8 skips the player update, 16 means a
    * type-21 or type-22 strike marker exists.
    */
   static short levelFlags;
   /**
    * Sum of CODII.frameTime over frames in which the simulation ran.
    */
   static int elapsedTime;
   /**
    * 256 by 256 ring of map tiles, created on first use; world pixel (x, y) is kept at (x & 255, y
    * & 255) in it.
    */
   static Image backBuffer;
   static Graphics backGraphics;
   static int backWidth;
   static int backHeight;
   /**
    * Object types createObject may overwrite when the pool has no free slot, tried in this order.
    */
   static int[] sacrificeTypes = {7, 8, 11};
   static int[] bobTable = new int[256];
   static int bestDist;
   static int allyCount;
   static int enemyCount;
   static int alertTimer;
   /**
    * Level script as a flat array of 16-bit words, each opcode followed by its operands;
    * runScriptStep reads it from scriptPos.
    */
   static short[] scriptCode;
   static short scriptLength;
   static short scriptPos;
   /**
    * Group id stamped into slot 19 of each object the script spawns; also the group that
    * updateEnemyCount counts.
    */
   static short scriptGroup;
   /**
    * Slot most recently created by the script or chosen by opcode 120; opcodes 100, 105, 106 and
    * 145 act on it.
    */
   static short lastSpawned;
   /**
    * Trigger bits the script is waiting for, 0 when it can run; runScriptStep clears it once any
    * of those bits shows up in triggerFlags.
    */
   static short scriptWait;
   /**
    * Events raised since the last script step: 1 wait timer ran out, 2 group count at or below its
    * goal, 4 briefing dismissed, 8 player reached stopY, 16 player reached startY, 32 camera did
    * not move. runScriptStep clears them after each step.
    */
   static short triggerFlags;
   /**
    * Frames left before trigger bit 1 is raised.
    */
   static short waitTimer;
   /**
    * Player y thresholds in pixels: stopY fires when the player is at or above it, startY when at
    * or below it, and each goes back to -1 after firing.
    */
   static short stopY;
   static short startY;
   /**
    * Word id of the centred message, -1 for none; while a message shows, the aim reticle is
    * neither moved nor drawn.
    */
   static short messageId;
   /**
    * Members of scriptGroup still in the pool, and the count at or below which trigger bit 2 is
    * raised.
    */
   static short groupCount;
   static short groupGoal;
   /**
    * Frames of white flashing left on the player's health bar; drawHealthBar decrements it, so it
    * counts painted frames.
    */
   static short flashTimer;
   /**
    * One bit per weapon index 0 to 18; 524287 sets all 19 bits.
    */
   static int weaponMask;
   /**
    * Frames the weapon name stays on the HUD after a weapon change.
    */
   static int ammoNameTimer;
   /**
    * Reticle phase for weapon kinds 3 and 6: 0 idle, 1 steering with fire held, 2 placed and
    * waiting for the shot, 3 (kind 3 only) shot cancelled until fire is released.
    */
   static int aimState;
   /**
    * Frames the fire keys have been held; 5 or more counts as a hold rather than a tap.
    */
   static int fireHoldTicks;
   /**
    * Phase that grows while fire is held; lerpAngle turns it into a sideways spray offset.
    */
   static int recoilAngle;
   /**
    * Frames before the current weapon may act again.
    */
   static int cooldown;
   /**
    * Shots left before the weapon adds its extra burst delay.
    */
   static int burstLeft;
   /**
    * Reticle position in world pixels and its current step size per frame.
    */
   static int aimX = 0;
   static int aimY = 0;
   static int aimSpeed = 0;
   /**
    * Angle from the player to the reticle, used as the facing when the reticle shot is taken.
    */
   static int aimAngle;
   /**
    * Chooses between reticle sprites 16 and 15.
    */
   static boolean aimFlag;
   /**
    * Slot the lock-on weapon is locked onto, -1 for none; lockState is 0 idle, 1 locking, 2 locked
    * and ready, and lockTimer counts frames since the last re-acquire.
    */
   static int lockTarget;
   static int lockState;
   static int lockTimer;
   /**
    * Set when the briefing closes so the key that closed it cannot also fire; updatePlayerWeapon
    * does nothing until the fire keys are released.
    */
   static boolean resumeWait;
   /**
    * Freezes script and simulation, makes the camera follow debugX and debugY, and draws state
    * labels and hotspot lines.
    */
   static boolean debugMode = false;
   static int debugX = 0;
   static int debugY = 0;
   static int reservedValue;
   /**
    * Sprite index offsets for the ally and enemy unit sheets; drawUnit adds them to sprite numbers
    * 35 to 38.
    */
   static int allySpriteOffset;
   static int enemySpriteOffset;
   /**
    * Sprite sheet holding the weapon icons drawn at the top-left of the HUD.
    */
   static int iconIndex;
   /**
    * 8.8 position where the last lineOfSightDistance call hit cover, or -1.
    */
   static int blockedX;
   static int blockedY;
   /**
    * Frames between shots for allies and enemies in shoot mode; set by opcode 151 and used as a
    * modulus, so neither may be 0.
    */
   static short allyFireInterval;
   static short enemyFireInterval;
   /**
    * Text colour for the level, from entry 6 of its levelConfig row.
    */
   static int textColor;
   /**
    * Set when opcode 117 returns the scene to 0; the music stops at the first script step that
    * sees trigger bit 32, the camera having settled.
    */
   static boolean musicRequest = false;
   /**
    * One script per level, indexed by MenuScreen.levelIndex.
    */
   static short[][] levelScripts;
   static InputStream tabStream;
   static DataInputStream tabReader;
   /**
    * Position reached by addTile in the 4096-value fill of tileCache then tileFlags.
    */
   static int tileFillIndex = 0;
   /**
    * Indexed by health bar width >> 2, so widths 0 to 16 pick entries 0 to 4.
    */
   static final int[] hpColors = {16711680, 16744448, 65280, 65280, 65280};
   /**
    * 32-step idle animation for units in state 6, indexed by (frameTick >> 2) + slot so
    * neighbouring units are out of step.
    */
   static byte[] animCycle = {0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 0, 1, 2, 2, 2, 3, 4, 5, 5, 6, 0, 1, 1, 1, 1, 2, 3, 4, 5, 6, 0, 0};
   /**
    * Sprites for debris (type 8), indexed by its subtype in slot 1, so subtypes must stay within 0
    * to 3.
    */
   static int[] debrisSprites = {24, 23, 20, 19};
   /**
    * Ten triples of debris subtype, x offset and y offset in pixels, read by type-11 objects as
    * they burst.
    */
   static int[] dropTable = {2, 0, 0, 3, -12, 4, 3, 8, -12, 3, -11, -16, 2, 11, 14, 3, -6, 8, 3, 12, 6, 3, 16, -8, 3, 9, 8, 3, -6, -4};
   /**
    * Entries 0 to 4 are played by weapon kinds of the same number, entry 5 by explosions and
    * destroyed turrets.
    */
   static final int[] soundIds = {2, 1, 3, 3, 4, 0, -1};
   static final String[] soundFiles = {"/grenade", "/smg", "/pistol", "/rifle", "/shotgun"};
   /**
    * Entry 1 is looped from the start of each level.
    */
   static final String[] musicFiles = {"/theme.mid", "/ambient.mid", "/good.mid", "/bad.mid"};
   static final int[] keyDirections;
   static final int[] cheatCodes;
   static int[] bobOffsets;
   static int[][] slotTable;
   static int[][] weaponInfo;
   static int[][] levelConfig;
   static short[] sinData;
   static int[] offsetTable;
   /**
    * Per object type: 0 collision radius in pixels, 1 maximum health, 2 push-apart shift, 3 height
    * offset for draw sorting and marker placement, 4 starting flags.
    */
   static int[][] objectTypes;
   static short[] stepOrder;
   static int[] spriteTable;
   /**
    * Eight ints per weapon index: 0 kind, 1 cooldown after a shot, 2 extra delay after a burst, 3
    * burst size, 4 damage, 5 aimed damage, 6 recoil rate, 7 spread; both damage entries are
    * multiplied by 8 when read.
    */
   static int[] weapons;
   /**
    * At index type * 2, the sprite drawObjects uses for types with no case of their own, -1 for
    * none.
    */
   static short[] spriteByType;
   /**
    * Makes compactScript act at most once per startScript.
    */
   private static boolean scriptCompacted;

   static {
      // Maps the four direction key bits (1 left, 2 right, 4 up, 8 down, as moveCameraToTarget
      // applies them) to one of 8 facings, -1 where keys cancel out; for example bits 1 and 4 give
      // index 5, facing 7, angle 224.
      keyDirections = new int[]{-1, 6, 2, -1, 0, 7, 1, -1, 4, 5, 3, -1, -1, -1, -1, -1};
      cheatCodes = new int[]{6833700, 1132404, 1276230, 2393636, 2589798};
      // Height lift for each frame of the dying animation; drawObjects caps the frame at 7, so
      // only the first eight entries are read.
      bobOffsets = new int[]{2, 4, 6, 7, 8, 7, 6, 4, 2};
      scriptCompacted = false;
   }

   /**
    * Loads the /tab tables first, because initLevel and every frame read them, then caches the
    * screen size, places the briefing panel on the lower half and fills the random byte ring.
    */
   GameWorld(CODII midlet) {
      loadTables();
      host = midlet;
      viewHeight = GameCanvas.screenHeight;
      viewWidth = GameCanvas.screenWidth;
      viewX = GameCanvas.halfWidth;
      viewY = GameCanvas.halfHeight;
      hudX = 5;
      hudY = viewY;
      hudWidth = viewWidth - 10;
      hudHeight = viewY - 15;
      backBuffer = null;

      for(int i = 0; i < 256; ++i) {
         randomBytes[i] = (byte)random.nextInt();
      }

      randomIndex = 0;
      tileOriginX = 0;
      tileOriginY = 0;
   }

   /**
    * Resets per-level state, loads the level's tiles and script, then runs one script step before
    * placing the camera, because that step creates the player in slot 0 and runs on until the
    * script's first wait.
    */
   static void initLevel() {
      levelResult = 0;
      levelFlags = 0;
      frameTick = 0;
      lastBucketKey = -1;
      elapsedTime = 0;
      shakeTimer = 0;
      ambientFlags = 0;
      alertTimer = 0;
      cameraMode = 0;
      // CODII.cheatFlags bit 1 unlocks all 19 weapons; otherwise weapons come only from script
      // opcode 138.
      if((CODII.cheatFlags & 1) != 0) {
         weaponMask = 524287;
      } else {
         weaponMask = 0;
      }

      ammoNameTimer = 30;
      pendingScript = false;
      aimState = 0;
      fireHoldTicks = 0;
      recoilAngle = 0;
      cooldown = 0;
      burstLeft = 0;
      lockTarget = -1;
      lockState = 0;
      lockTimer = 0;
      resumeWait = false;
      blockedX = -1;
      blockedY = -1;
      allyFireInterval = 4;
      enemyFireInterval = 4;
      textColor = levelConfig[MenuScreen.levelIndex][6];
      loadTileData();
      initObjectPool();

      // Setting bit 0 on every hotspot makes all 16 unclaimable until the script adds one with
      // opcode 121 or 122.
      for(int i = 0; i < 16; ++i) {
         hotspots[i][2] |= 1;
      }

      startScript(levelScripts[MenuScreen.levelIndex]);
      playerIndex = 0;
      runScriptStep();
      // Centres the camera on the player directly; updateCamera then clamps it, and scrollCameraY
      // paints the whole back buffer at that spot.
      cameraX = (objects[playerIndex][5] >> 8) - viewX;
      cameraY = (objects[playerIndex][6] >> 8) - viewY;
      targetX = -1;
      targetY = -1;
      cameraMinY = -1;
      cameraMaxY = -1;
      updateCamera();
      scrollCameraY();

      for(int i = 0; i < 32; ++i) {
         bobTable[i * 8 + 1] = 0;
      }

      GameCanvas.showTicker(CODII.getWord(42), CODII.getWord(28), 40, textColor);
      GameCanvas.resetKeys();
      CODII.sound.playMusic(musicFiles[1], true);
   }

   /**
    * Advances one frame. Triggers raised late in the frame, such as bit 32 from the camera or bits
    * 8 and 16 from the player's y, are seen by the script step of the next frame.
    */
   static void update() {
      if(sceneState != 2) {
         ++frameTick;
      }

      // While the briefing shows, the text scrolls and frameTick is frozen, but the script and
      // camera still run below; the simulation does not, since sceneState is not 0.
      if(sceneState == 2) {
         MenuScreen.scroll(4, false);
         // Dismiss keys count only 500 ms after the briefing opened, so a key still held from play
         // cannot skip it at once.
         if((CODII.keysPressed & 133632) != 0 && System.currentTimeMillis() - scriptTime >= 500L) {
            sceneState = savedScene;
            GameCanvas.showTicker(CODII.getWord(42), CODII.getWord(28), 40, textColor);
            // Trigger bit 4 releases a script waiting on the briefing, and resumeWait stops the
            // dismiss key from firing the weapon.
            triggerFlags |= 4;
            resumeWait = true;
            if(pendingScript) {
               CODII.inMission = false;
               MenuScreen.enterState(14, 0);
               CODII.state = 5;
               levelResult = 1;
            }

            return;
         }
      }

      // Reticle steering runs only for the reticle weapons and pauses while a message is on
      // screen.
      if(aimState > 0 && messageId == -1) {
         moveCameraToTarget();
      }

      // Group membership is recounted every 8th frame, so trigger bit 2 can lag up to 7 frames
      // behind.
      if((frameTick & 7) == 0) {
         updateEnemyCount();
      }

      if(!debugMode) {
         runScriptStep();
      }

      // Example: shakeTimer 8 becomes 7, odd, so shakeX is 7; next frame it becomes 6 and shakeY
      // is 6, and so on down to 0.
      shakeX = 0;
      shakeY = 0;
      if(shakeTimer > 0) {
         --shakeTimer;
         if((shakeTimer & 1) == 0) {
            shakeY = shakeTimer;
         } else {
            shakeX = shakeTimer;
         }
      }

      if(alertTimer > 0) {
         --alertTimer;
      }

      if(sceneState == 0 && !debugMode) {
         elapsedTime += CODII.frameTime;
         updateObjects();
         resolveCollisions();
      }

      spawnAmbient();
      updateCamera();
      if(sceneState == 0) {
         // Example: cameraMinY 100 keeps the player at y 120 or more, 30720 in 8.8 units.
         if(cameraMinY != -1) {
            int minY = cameraMinY + 20 << 8;
            if(objects[playerIndex][6] < minY) {
               objects[playerIndex][6] = minY;
            }
         }

         if(cameraMaxY != -1) {
            int maxY = cameraMaxY - 10 << 8;
            if(objects[playerIndex][6] > maxY) {
               objects[playerIndex][6] = maxY;
            }
         }
      }

      // Key bit 1024 leaves the level for menu state 8 and stops all music and sound.
      if((CODII.keysPressed & 1024) != 0) {
         MenuScreen.enterState(8, 0);
         SoundManager.stopMusic();
         CODII.sound.stopAll();
         CODII.state = 5;
      }

   }

   /**
    * Draws the background, then objects by depth; HUD, message or reticle, and the briefing panel
    * are added only while CODII.state is 6.
    */
   static void paint() {
      clearSpriteBuckets();
      drawBackground();
      drawObjects();
      if(CODII.state == 6) {
         if(sceneState != 2) {
            drawPlayerHud();
         }

         if(messageId != -1) {
            drawCenteredText(CODII.getWord(messageId));
         } else if(aimState == 1 || aimState == 2) {
            setViewClip();
            graphics.setColor(16711680);
            // The 304-pixel circle matches the reticle's range: moveCameraToTarget keeps it within
            // squared distance 23072, about 152 pixels, of the player.
            drawEllipse((objects[playerIndex][5] >> 8) - cameraX, (objects[playerIndex][6] >> 8) - cameraY, 304, 304, false);
            if(aimFlag) {
               Sprite.drawSprite(graphics, CODII.sprites[16], aimX - cameraX, aimY - cameraY, 768);
            } else {
               Sprite.drawSprite(graphics, CODII.sprites[15], aimX - cameraX, aimY - cameraY, 768);
            }
         }

         if(sceneState == 2) {
            setViewClip();
            graphics.setColor(0);
            graphics.fillRect(hudX, hudY, hudWidth + 6, hudHeight);
            graphics.setColor(6320224);
            graphics.drawRect(hudX + 2, hudY + 2, hudWidth - 4 + 6, hudHeight - 4);
            graphics.setClip(hudX + 5, hudY + 14, hudWidth - 10, hudHeight - 24);
            graphics.setFont(MenuScreen.smallFont);
            graphics.setColor(9482384);
            // Briefing text is drawn inside the clip set above, shifted up by MenuScreen.scrollY
            // as the player scrolls.
            MenuScreen.drawWrappedLines(CODII.getWord(goalY), hudX + 5, hudY + 14 - MenuScreen.scrollY, MenuScreen.smallFont.getHeight(), 0);
            setViewClip();
            MenuScreen.drawScrollBar(viewWidth - 10, hudY + 14, hudHeight - 24);
            graphics.setColor(0);
            int iconWidth = CODII.sprites[12].width;
            int iconHeight = CODII.sprites[12].height;
            // Icon box sits 32 pixels above the panel; goalX picks the icon's column.
            graphics.fillRect(hudX, hudY - 32, iconWidth + 4, iconHeight + 4);
            graphics.setColor(6320224);
            graphics.drawRect(hudX + 1, hudY - 31, iconWidth + 1, iconHeight + 1);
            drawSpriteFrame(12, hudX + 2, hudY - 30, goalX, 0, 0);
         }
      }

   }

   private static void drawLabel(String text, int x, int y) {
      setViewClip();
      graphics.setFont(CODII.smallFont);
      graphics.setColor(16777215);
      graphics.drawString(text, x, y - 4, 0);
   }

   /**
    * Draws the text twice, first in colour 0 one pixel down and right, then in textColor, giving a
    * drop shadow.
    */
   private static void drawCenteredText(String text) {
      setViewClip();
      graphics.setFont(MenuScreen.smallBoldFont);
      graphics.setColor(0);
      MenuScreen.drawTextBlock(text, MenuScreen.smallBoldFont, viewX + 1, (viewY >> 1) + 1, viewWidth - 4, 1);
      graphics.setColor(textColor);
      MenuScreen.drawTextBlock(text, MenuScreen.smallBoldFont, viewX, viewY >> 1, viewWidth - 4, 1);
   }

   private static void setViewClip() {
      graphics.setClip(0, 0, viewWidth, viewHeight);
   }

   /**
    * Rebuilds the draw order on every paint: each active object is pushed onto the bucket for its
    * screen y minus its type's height offset, in 4-pixel bands, so drawing buckets 0 to 63 paints
    * objects higher on screen first.
    */
   private static void clearSpriteBuckets() {
      for(int i = 0; i < 64; ++i) {
         spriteBuckets[i] = -1;
      }

      for(int obj = activeHead; obj != -1; obj = objects[obj][4]) {
         int bucket;
         // Example: y 300, cameraY 200 and height offset 10 give (300 - 200 - 10) >> 2 = 22;
         // values off screen clamp to buckets 0 and 63.
         if((bucket = (objects[obj][6] >> 8) - cameraY - objectTypes[objects[obj][0]][3] >> 2) < 0) {
            bucket = 0;
         }

         if(bucket >= 64) {
            bucket = 63;
         }

         // Flag 8 forces the first bucket and flag 16 the last, whatever the y.
         if((objects[obj][10] & 8) != 0) {
            bucket = 0;
         } else if((objects[obj][10] & 16) != 0) {
            bucket = 63;
         }

         // Pushing onto the front means, within one bucket, the object visited last is drawn
         // first.
         objects[obj][16] = spriteBuckets[bucket];
         spriteBuckets[bucket] = (byte)obj;
      }

   }

   /**
    * Steers the reticle (aimX, aimY), not the camera: its step grows by one pixel per frame while
    * any key is held and resets to 0 when none is; a step that leaves the range is undone and
    * retried at half the step.
    */
   private static void moveCameraToTarget() {
      int oldX = aimX;
      int oldY = aimY;
      int searching = 1;
      if(CODII.keysNow == 0) {
         aimSpeed = 0;
      } else {
         ++aimSpeed;
      }

      while(searching != 0) {
         if((CODII.keysNow & 4) != 0) {
            aimY -= aimSpeed;
         }

         if((CODII.keysNow & 8) != 0) {
            aimY += aimSpeed;
         }

         if((CODII.keysNow & 1) != 0) {
            aimX -= aimSpeed;
         }

         if((CODII.keysNow & 2) != 0) {
            aimX += aimSpeed;
         }

         // Digit keys give one of 8 directions, times 32, as an angle.
         if(CODII.digitAction != -1) {
            aimX += sinTable(CODII.digitAction << 5) * aimSpeed >> 8;
            aimY += cosTable(CODII.digitAction << 5) * aimSpeed >> 8;
         }

         // The reticle stays inside the 256 by 2048 pixel map.
         if(aimX < 0) {
            aimX = 0;
         }

         if(aimX >= 256) {
            aimX = 255;
         }

         if(aimY < 0) {
            aimY = 0;
         }

         if(aimY >= 2048) {
            aimY = 2047;
         }

         int dx = aimX - (objects[playerIndex][5] >> 8);
         int dy = aimY - (objects[playerIndex][6] >> 8);
         aimAngle = arcTan2(dx, dy);
         int distSq;
         // Example: aimSpeed 6 overshoots, so the old spot is restored and 3 is tried, then 1,
         // then 0, which ends the loop with the reticle unmoved.
         if((distSq = dx * dx + dy * dy) > 23072) {
            aimX = oldX;
            aimY = oldY;
            aimSpeed >>= 1;
         } else {
            searching = 0;
         }

         if(aimSpeed == 0) {
            searching = 0;
         }
      }

   }

   /**
    * The ring buffer is 256 pixels square, exactly 16 by 16 tiles, and starts filled with colour
    * 0.
    */
   private static void createBackBuffer() {
      backWidth = 256;
      backHeight = 256;
      backBuffer = Image.createImage(backWidth, backHeight);
      backGraphics = backBuffer.getGraphics();
      backGraphics.setColor(0);
      backGraphics.fillRect(0, 0, backWidth, backHeight);
   }

   /**
    * Draws the ring buffer four times, anchored at one point by each corner, so the wrapped halves
    * tile the screen.
    */
   private static void drawBackground() {
      if(backBuffer == null) {
         createBackBuffer();
      }

      // Example: cameraX 40 gives wrapX 216; the copy whose right edge sits at 216 starts at -40,
      // so buffer pixel 40, which holds world x 40, lands on screen x 0.
      int wrapX = -cameraX & 255;
      int wrapY = -cameraY & 255;
      int drawX = wrapX + shakeX;
      int drawY = wrapY + shakeY;
      setViewClip();
      graphics.drawImage(backBuffer, drawX, drawY, Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(backBuffer, drawX, drawY, Graphics.TOP | Graphics.RIGHT);
      graphics.drawImage(backBuffer, drawX, drawY, Graphics.BOTTOM | Graphics.LEFT);
      graphics.drawImage(backBuffer, drawX, drawY, Graphics.BOTTOM | Graphics.RIGHT);
   }

   private static void drawTile(Graphics target, int tile, int x, int y) {
      // Entry 0 of the level's levelConfig row picks the tile sheet.
      int spriteIndex = levelConfig[MenuScreen.levelIndex][0];
      if(tile < 0) {
         tile += 256;
      }

      if(tile >= 128) {
         // tiles from 128 up are mirrored copies of the tiles below
         int mirrored = (tile & 240) + (15 - (tile & 15));
         mirrored -= 128;
         CODII.sprites[spriteIndex].drawFrame(target, mirrored, x, y, 1);
         return;
      }

      CODII.sprites[spriteIndex].drawFrame(target, tile, x, y, 0);
   }

   /**
    * Repaints the whole ring buffer by sweeping the camera 320 pixels (20 rows, more than the
    * buffer's 16) back to its real y and drawing each row that enters on the way. Below y 1024 the
    * sweep comes from below and above it from above, so the sweep stays inside the 2048-pixel map
    * either way.
    */
   private static void scrollCameraY() {
      int savedY = cameraY;
      int endY;
      if((endY = cameraY) > 1024) {
         for(int y = endY - 320; y <= endY; y += 16) {
            cameraY = y;
            redrawTiles();
         }
      } else {
         for(int y = endY + 320; y >= endY; y -= 16) {
            cameraY = y;
            redrawTiles();
         }
      }

      cameraY = savedY;
   }

   /**
    * Draws only the tiles that enter the ring as the camera crosses a 16-pixel line, so each tile
    * is drawn once per visit.
    */
   private static void redrawTiles() {
      if(backBuffer == null) {
         createBackBuffer();
      }

      backGraphics.setColor(0);

      // The map is 16 tiles, 256 pixels, wide, the same as the ring, so every column is already
      // held: the column tests below break at once and only the two row loops draw.
      while((cameraX & -16) > (tileOriginX & -16)) {
         int column = (tileOriginX >> 4) + 16;
         int row = tileOriginY >> 4;
         int drawX = tileOriginX & 255;
         int drawY = tileOriginY & 255;
         if(column >= 16) {
            break;
         }

         for(int i = 0; i < 16; ++i) {
            drawTile(backGraphics, tileCache[row][column], drawX, drawY);
            drawY = drawY + 16 & 255;
            ++row;
            if(row >= 128) {
               break;
            }
         }

         tileOriginX += 16;
      }

      while((cameraX & -16) < (tileOriginX & -16)) {
         int column = (tileOriginX >> 4) - 1;
         int row = tileOriginY >> 4;
         int drawX = tileOriginX + 256 - 16 & 255;
         int drawY = tileOriginY & 255;
         if(column < 0) {
            break;
         }

         for(int i = 0; i < 16; ++i) {
            drawTile(backGraphics, tileCache[row][column], drawX, drawY);
            drawY = drawY + 16 & 255;
            ++row;
            if(row >= 128) {
               break;
            }
         }

         tileOriginX -= 16;
      }

      // Moving down: the entering row, 16 below the origin row, goes into the ring slot just left
      // by the origin row, which is at tileOriginY & 255. Example: origin y 240 and cameraY 256
      // draw row 31 at ring y 240, and the origin becomes 256.
      while((cameraY & -16) > (tileOriginY & -16)) {
         int row = (tileOriginY >> 4) + 16;
         int column = tileOriginX >> 4;
         int drawY = tileOriginY & 255;
         int drawX = tileOriginX & 255;
         if(row >= 128) {
            break;
         }

         for(int i = 0; i < 16; ++i) {
            drawTile(backGraphics, tileCache[row][column], drawX, drawY);
            drawX = drawX + 16 & 255;
            ++column;
            if(column >= 16) {
               break;
            }
         }

         tileOriginY += 16;
      }

      // Moving up: the row above the origin goes into the ring slot of the row 16 below it, which
      // is (tileOriginY - 16) & 255.
      while((cameraY & -16) < (tileOriginY & -16)) {
         int row = (tileOriginY >> 4) - 1;
         int column = tileOriginX >> 4;
         int drawY = tileOriginY + 256 - 16 & 255;
         int drawX = tileOriginX & 255;
         if(row < 0) {
            break;
         }

         for(int i = 0; i < 16; ++i) {
            drawTile(backGraphics, tileCache[row][column], drawX, drawY);
            drawX = drawX + 16 & 255;
            ++column;
            if(column >= 16) {
               break;
            }
         }

         tileOriginY -= 16;
      }

   }

   /**
    * Draws the player's health bar unless dying, the aim line while a spray weapon is held, then
    * weapon icon, burst bar and name, and the posture icon.
    */
   private static void drawPlayerHud() {
      int screenX = (objects[playerIndex][5] >> 8) - cameraX;
      int screenY = (objects[playerIndex][6] >> 8) - cameraY;
      if(objects[playerIndex][2] != 8) {
         drawHealthBar(playerIndex);
      }

      if((levelFlags & 1) != 0) {
         drawAimLine(screenX, screenY - 3, objects[playerIndex][24], 65280);
      }

      if(objects[playerIndex][23] != -1) {
         if(objects[playerIndex][23] != 18) {
            // The icon column stays 0 and weapon % 6 picks the row; weapon 18 has its own row 6.
            drawSpriteFrame(iconIndex, 2, 2, 0, objects[playerIndex][23] % 6, 0);
         } else {
            drawSpriteFrame(iconIndex, 2, 2, 0, 6, 0);
         }

         setViewClip();
         if(burstLeft > 0) {
            graphics.setColor(0);
            graphics.fillRect(1, 18, 50, 4);
            if(cooldown == 0) {
               graphics.setColor(49152);
               // The burst bar shows only between bursts. Example: burst size 10 with 5 shots left
               // gives 48 * 5 / 10 = 24 pixels.
               int barWidth = 48 * burstLeft / weapons[objects[playerIndex][23] * 8 + 3];
               graphics.fillRect(2, 19, barWidth, 2);
            }
         }

         if(ammoNameTimer > 0) {
            --ammoNameTimer;
            graphics.setFont(MenuScreen.smallFont);
            String weaponName = CODII.getWord(219 + objects[playerIndex][23]);
            graphics.setColor(levelConfig[MenuScreen.levelIndex][6]);
            graphics.drawString(weaponName, 2, 19, Graphics.TOP | Graphics.LEFT);
         }
      }

      // Sprite 17, column chosen by the player's slot 25, anchored by its bottom just above the
      // ticker.
      drawSpriteFrame(17, 2, GameCanvas.tickerY - 2, objects[playerIndex][25], 0, 65536);
   }

   /**
    * Draws a short segment along the angle, one to two sixteenths of the table value out, with y
    * scaled to 3/4. It is drawn three times: in colour 0 at the given y, then a darker copy 15
    * pixels up, then full colour 16 pixels up.
    */
   private static void drawAimLine(int x, int y, int angle, int color) {
      int dirX = sinTable(angle) >> 4;
      int dirY = cosTable(angle) >> 4;
      setViewClip();
      int stepY = (dirY >> 1) + (dirY >> 2);
      int endX = dirX << 1;
      int endY = stepY << 1;
      graphics.setColor(0);
      graphics.drawLine(x + dirX, y + stepY, x + endX, y + endY);
      y -= 15;
      graphics.setColor(color >> 1 & 15724527);
      graphics.drawLine(x + dirX, y + stepY, x + endX, y + endY);
      --y;
      graphics.setColor(color);
      graphics.drawLine(x + dirX, y + stepY, x + endX, y + endY);
   }

   /**
    * Bar width is health * 16 / maximum health, at least 1. Example: 30 of 100 gives 4 pixels and
    * colour entry 1.
    */
   private static void drawHealthBar(int obj) {
      int barWidth;
      if((barWidth = (objects[obj][12] << 4) / objectTypes[objects[obj][0]][1]) == 0) {
         barWidth = 1;
      }

      if(flashTimer > 0) {
         --flashTimer;
      }

      setViewClip();
      int x = (objects[obj][5] >> 8) - cameraX;
      int y = (objects[obj][6] >> 8) - cameraY + 2;
      graphics.setColor(0);
      graphics.drawRect(x - 9, y, 17, 4);
      // A bar of 4 pixels or less, or a running flashTimer, shows white on even frames, so it
      // blinks.
      if(flashTimer <= 0 && barWidth > 4 || (frameTick & 1) != 0) {
         graphics.setColor(hpColors[barWidth >> 2]);
      } else {
         graphics.setColor(16777215);
      }

      graphics.fillRect(x - 8, y + 1, barWidth, 3);
   }

   /**
    * Picks a focus (debug point, reticle, script target or a point ahead of the player) and moves
    * the camera toward it. Then it clamps to the map and script limits, streams tiles, rebuckets
    * objects on entering a new 16-pixel cell, and sets trigger bit 32 when nothing moved.
    */
   private static void updateCamera() {
      int oldX = cameraX;
      int oldY = cameraY;
      int maxStep = 16;
      int focusX;
      int focusY;
      if(debugMode) {
         focusX = debugX;
         focusY = debugY;
      } else if(aimState > 0) {
         focusX = aimX;
         focusY = aimY;
      } else if(targetX != -1 && targetY != -1) {
         focusX = targetX;
         focusY = targetY;
      } else {
         // The player focus sits 15 pixels up and leads in the facing direction by an eighth of
         // the table value.
         int angle = objects[playerIndex][7];
         focusX = (objects[playerIndex][5] >> 8) + (sinTable(angle) >> 3);
         focusY = (objects[playerIndex][6] >> 8) - 15 + (cosTable(angle) >> 3);
      }

      int wantX = focusX - viewX;
      int wantY = focusY - viewY;
      int deltaX = cameraX - wantX;
      int deltaY = cameraY - wantY;
      switch(cameraMode) {
      case 0:
         // Example: camera 100 and wanted 180 move the camera 20 to 120; each axis is capped at 64
         // pixels per frame.
         cameraX += wantX - cameraX >> 2;
         if(cameraX > oldX + 64) {
            cameraX = oldX + 64;
         } else if(cameraX < oldX - 64) {
            cameraX = oldX - 64;
         }

         cameraY += wantY - cameraY >> 2;
         if(cameraY > oldY + 64) {
            cameraY = oldY + 64;
         } else if(cameraY < oldY - 64) {
            cameraY = oldY - 64;
         }
         break;
      case 1:
      case 2:
         if(cameraMode == 2) {
            maxStep = 128;
         }

         // Example: delta 40 moves 10 pixels, delta 3 still moves 1, so the camera always reaches
         // the focus; the cap is 16 in mode 1 and 128 in mode 2.
         if(deltaX > 0) {
            if(deltaX < 4) {
               deltaX = 1;
            } else {
               deltaX >>= 2;
            }

            if(deltaX > maxStep) {
               deltaX = maxStep;
            }
         } else if(deltaX < 0) {
            if(deltaX > -4) {
               deltaX = -1;
            } else {
               deltaX >>= 2;
            }

            if(deltaX < -maxStep) {
               deltaX = -maxStep;
            }
         }

         cameraX -= deltaX;
         if(deltaY > 0) {
            if(deltaY < 4) {
               deltaY = 1;
            } else {
               deltaY >>= 2;
            }

            if(deltaY > maxStep) {
               deltaY = maxStep;
            }
         } else if(deltaY < 0) {
            if(deltaY > -4) {
               deltaY = -1;
            } else {
               deltaY >>= 2;
            }

            if(deltaY < -maxStep) {
               deltaY = -maxStep;
            }
         }

         cameraY -= deltaY;
         break;
      case 3:
         if(wantX > cameraX + 4) {
            cameraX += 4;
         }

         if(wantX < cameraX - 4) {
            cameraX -= 4;
         }

         if(wantY > cameraY + 4) {
            cameraY += 4;
         }

         if(wantY < cameraY - 4) {
            cameraY -= 4;
         }
         break;
      default:
         break;
      }

      // Clamping comes after every mode, so a focus near the edge leaves the camera resting
      // against the map.
      if(cameraX < 8) {
         cameraX = 8;
      }

      if(cameraX > 256 - viewWidth) {
         cameraX = 256 - viewWidth;
      }

      if(cameraY < 8) {
         cameraY = 8;
      }

      if(cameraY > 2048 - viewHeight) {
         cameraY = 2048 - viewHeight;
      }

      // Script limits apply after the map clamp and win over it; debug mode ignores them.
      if(!debugMode) {
         if(cameraMinY != -1 && cameraY < cameraMinY) {
            cameraY = cameraMinY;
         }

         if(cameraMaxY != -1 && cameraY > cameraMaxY - viewHeight) {
            cameraY = cameraMaxY - viewHeight;
         }
      }

      redrawTiles();
      int bucketKey;
      // cameraX is below 256, so cameraX >> 4 fits in the four low bits left free by cameraY & -16
      // and each 16-pixel cell has its own key. Example: cameraY 100, cameraX 40 gives 96 + 2 =
      // 98.
      if((bucketKey = (cameraY & -16) + (cameraX >> 4)) != lastBucketKey) {
         rebucketObjects();
         lastBucketKey = bucketKey;
      }

      if(oldX == cameraX && oldY == cameraY) {
         triggerFlags |= 32;
         return;
      }

      triggerFlags &= ~32;
   }

   /**
    * Chains all 100 slots into the free list in order 0 to 99 and empties the other two lists.
    */
   private static void initObjectPool() {
      activeHead = -1;
      inactiveHead = -1;
      freeHead = 0;

      for(int i = 0; i < 100; ++i) {
         objects[i][4] = i + 1;
      }

      objects[99][4] = -1;
   }

   /**
    * Takes a slot off the free list onto the front of the active list and resets all 26 fields.
    * When none is free it reuses an active slot in place, keeping its list link: first one with
    * flag 4, then one of sacrificeTypes in order, and as a last resort slot 1.
    */
   private static short createObject(int type, int x, int y) {
      int slot = -1;
      if(freeHead == -1) {
         for(int obj = activeHead; obj != -1; obj = objects[obj][4]) {
            if((objects[obj][10] & 4) != 0) {
               slot = obj;
               break;
            }
         }

         if(slot == -1) {
            System.out.println("Sacrificing an object");

            for(int i = 0; i < sacrificeTypes.length; ++i) {
               for(int obj = activeHead; obj != -1; obj = objects[obj][4]) {
                  if(objects[obj][0] == sacrificeTypes[i]) {
                     slot = obj;
                     i = sacrificeTypes.length;
                     break;
                  }
               }
            }

            if(slot == -1) {
               System.out.println("Run out of objects");
               slot = 1;
            }
         }
      } else {
         slot = freeHead;
         freeHead = objects[slot][4];
         objects[slot][4] = activeHead;
         activeHead = slot;
      }

      // The link in slot 4 is saved across the reset, so a reused slot stays wherever it already
      // sits in its list.
      int next = objects[slot][4];

      for(int i = 0; i < 26; ++i) {
         objects[slot][i] = 0;
      }

      objects[slot][4] = next;
      objects[slot][0] = type;
      // Type flag 1048576 clears the low four bits of both 8.8 coordinates.
      if((objectTypes[type][4] & 1048576) != 0) {
         x &= -16;
         y &= -16;
      }

      objects[slot][5] = x;
      objects[slot][6] = y;
      // Health starts at the type's maximum and flags at the type's defaults; weapon, hotspot and
      // target start at -1, meaning none.
      objects[slot][12] = objectTypes[type][1];
      objects[slot][10] = objectTypes[type][4];
      objects[slot][23] = -1;
      objects[slot][15] = -1;
      objects[slot][20] = -1;
      return (short)slot;
   }

   /**
    * Finds the predecessor by walking the active list, so the object must be on that list; the
    * slot then goes to the front of the free list.
    */
   private static void releaseObject(int obj) {
      if(obj != activeHead) {
         for(int prev = activeHead; prev != -1; prev = objects[prev][4]) {
            if(objects[prev][4] == obj) {
               objects[prev][4] = objects[obj][4];
               break;
            }
         }
      } else {
         activeHead = objects[obj][4];
      }

      objects[obj][4] = freeHead;
      freeHead = obj;
   }

   /**
    * Moves inactive objects within 300 pixels (76800 in 8.8) of the view centre onto the active
    * list. It then takes active objects farther than that off it: flag 4 objects are freed, the
    * rest parked on the inactive list, and flag 2 objects are never parked.
    */
   private static void rebucketObjects() {
      int obj = inactiveHead;
      int prev = inactiveHead;
      int next;
      for(; obj != -1; obj = next) {
         next = objects[obj][4];
         int dx = objects[obj][5] - (cameraX + viewX << 8);
         int dy = objects[obj][6] - (cameraY + viewY << 8);
         if(dx > -76800 && dx < 76800 && dy > -76800 && dy < 76800) {
            // When the head is removed, prev follows the new head so the next unlink still patches
            // the right link.
            if(obj == inactiveHead) {
               inactiveHead = objects[obj][4];
               prev = inactiveHead;
            } else {
               objects[prev][4] = objects[obj][4];
            }

            objects[obj][4] = activeHead;
            activeHead = obj;
         } else {
            prev = obj;
         }
      }

      obj = activeHead;
      prev = activeHead;
      for(; obj != -1; obj = next) {
         next = objects[obj][4];
         int dx = objects[obj][5] - (cameraX + viewX << 8);
         int dy = objects[obj][6] - (cameraY + viewY << 8);
         if((objects[obj][10] & 2) == 0 && (dx <= -76800 || dx >= 76800 || dy <= -76800 || dy >= 76800)) {
            if(obj == activeHead) {
               activeHead = objects[obj][4];
               prev = activeHead;
            } else {
               objects[prev][4] = objects[obj][4];
            }

            if((objects[obj][10] & 4) != 0) {
               objects[obj][4] = freeHead;
               freeHead = obj;
            } else {
               objects[obj][4] = inactiveHead;
               inactiveHead = obj;
            }
         } else {
            prev = obj;
         }
      }

   }

   /**
    * Frees the inactive objects marked with flag 1; flagged active objects are released instead at
    * the start of updateObjects.
    */
   private static void removeFlaggedObjects() {
      int next;
      for(int obj = inactiveHead; obj != -1; obj = next) {
         next = objects[obj][4];
         if((objects[obj][10] & 1) != 0) {
            if(obj != inactiveHead) {
               for(int prev = inactiveHead; prev != -1; prev = objects[prev][4]) {
                  if(objects[prev][4] == obj) {
                     objects[prev][4] = objects[obj][4];
                     break;
                  }
               }
            } else {
               inactiveHead = objects[obj][4];
            }

            objects[obj][4] = freeHead;
            freeHead = obj;
         }
      }

   }

   /**
    * Releases objects marked for removal, runs the player, the player y triggers, then one step of
    * logic per active object by type. Ally and enemy counts are rebuilt on the way.
    */
   private static void updateObjects() {
      int next;
      for(int obj = activeHead; obj != -1; obj = next) {
         // The next link is read before releaseObject, which overwrites slot 4 with the free-list
         // link.
         next = objects[obj][4];
         if((objects[obj][10] & 1) != 0) {
            releaseObject(obj);
         }
      }

      updatePlayer();
      // The thresholds compare whole pixels; each fires once and then resets to -1.
      if(stopY != -1 && objects[playerIndex][6] >> 8 <= stopY) {
         triggerFlags |= 8;
         stopY = -1;
      }

      if(startY != -1 && objects[playerIndex][6] >> 8 >= startY) {
         triggerFlags |= 16;
         startY = -1;
      }

      allyCount = 0;
      enemyCount = 0;

      for(int obj = activeHead; obj != -1; obj = objects[obj][4]) {
         switch(objects[obj][0]) {
         case 2:
            ++allyCount;
            updateEnemy(obj, true);
            break;
         case 3:
            ++enemyCount;
            updateEnemy(obj, false);
            break;
         case 7:
            // A type-7 burst is removed on its ninth update, as the counter goes from 8 to 9.
            if(objects[obj][9]++ == 8) {
               objects[obj][10] |= 1;
            }
            break;
         case 8:
            // Debris with subtype 2 or more counts by 2, so it lasts 4 updates instead of 8.
            if(objects[obj][1] >= 2) {
               objects[obj][9] += 2;
            } else {
               ++objects[obj][9];
            }

            if(objects[obj][9] >= 8) {
               objects[obj][10] |= 1;
            }
            break;
         // A grenade moves five times the table value per frame in its facing, then explodes on
         // its 19th update, hitting the team bits 64 and 128 it carries.
         case 9: {
            int x = objects[obj][5] + sinTable(objects[obj][7]) * 5;
            int y = objects[obj][6] + cosTable(objects[obj][7]) * 5;
            objects[obj][5] = x;
            objects[obj][6] = y;
            if(objects[obj][9]++ == 18) {
               objects[obj][10] |= 1;
               explodeAt(objects[obj][5], objects[obj][6], objects[obj][10] & 192);
            }
            break;
         }
         case 10: {
            int x = objects[obj][5] + (sinTable(objects[obj][7]) << 4);
            int y = objects[obj][6] + (cosTable(objects[obj][7]) << 4);
            // The shot stays alive only while its next position is on the map; each step leaves a
            // type-8 trail behind.
            if(x >= 0 && x < 65536 && y >= 0 && y < 524288) {
               createObject(8, objects[obj][5], objects[obj][6]);
               byte tile;
               // The whole flag byte, terrain and cover together, is compared: at most 2 and at
               // least slot 13 stops the shot with a burst; otherwise it moves on, and it ends on
               // its ninth update either way.
               if((tile = tileFlags[y >> 12][x >> 12]) <= 2 && tile >= objects[obj][13]) {
                  objects[obj][10] |= 1;
                  createObject(7, objects[obj][5], objects[obj][6]);
               } else {
                  objects[obj][5] = x;
                  objects[obj][6] = y;
               }

               if(objects[obj][9]++ == 8) {
                  objects[obj][10] |= 1;
               }
               break;
            }

            objects[obj][10] |= 1;
            break;
         }
         case 11: {
            ++objects[obj][9];
            if(objects[obj][9] >= 10) {
               objects[obj][10] |= 1;
               break;
            }

            // Example: slot 5 with counter 3 gives (3 + 20) % 10 = 3, entry 9, the triple 3, -11,
            // -16: debris subtype 3 placed 11 pixels left and 16 up.
            int entry = (objects[obj][9] + (obj << 2)) % 10 * 3;
            short debris = createObject(8, objects[obj][5] + (dropTable[entry + 1] << 8), objects[obj][6] + (dropTable[entry + 2] << 8));
            objects[debris][1] = dropTable[entry];
            break;
         }
         case 14:
         case 15:
         case 18:
            // Turret types share one state machine: 0 sweeps and fires, 1 holds until it stops
            // moving, 2 counts down to destruction.
            switch(objects[obj][2]) {
            case 0: {
               int frame;
               // The frame sweeps 0, 1, 2, 1 every 32 frames, offset by slot so turrets are out of
               // step.
               if((frame = frameTick + obj * 3 >> 3 & 3) == 3) {
                  frame = 1;
               }

               objects[obj][9] = frame;
               // On one frame in eight, each turret fires with a one-in-four chance, and flag
               // 131072 makes drawObjects show the recoil.
               if((frameTick & 7) == 3 && (randomBytes[randomIndex++ & 255] & 3) == 3) {
                  int angle;
                  if(objects[obj][0] == 14) {
                     // Frames 0, 1 and 2 aim at 240, 0 and 16 for type 14; other types add 128,
                     // facing the other way. Type 14 shots carry team bit 64, the others 128.
                     angle = (frame << 4) - 16 & 255;
                  } else {
                     angle = (frame << 4) - 16 + 128 & 255;
                  }

                  objects[obj][10] |= 131072;
                  short shot = createObject(10, objects[obj][5] + (sinTable(angle) << 5), objects[obj][6] + (cosTable(angle) << 5));
                  if(objects[obj][0] == 14) {
                     objects[shot][10] |= 64;
                  } else {
                     objects[shot][10] |= 128;
                  }

                  objects[shot][7] = angle;
                  objects[shot][13] = 2;
               }
               break;
            }
            case 1:
               objects[obj][9] = 1;
               // Flag 2097152, set by moveObject when a move covered less than a quarter pixel,
               // returns the turret to its sweep.
               if((objects[obj][10] & 2097152) != 0) {
                  objects[obj][2] = 0;
               }
               break;
            case 2:
               objects[obj][9] = 3;
               // A destroyed turret shows frame 3 for 32 updates, then becomes a burst with the
               // explosion sound.
               if(objects[obj][13]++ >= 31) {
                  objects[obj][10] |= 1;
                  createObject(11, objects[obj][5], objects[obj][6]);
                  CODII.sound.playSound(soundIds[5]);
               }
               break;
            default:
               break;
            }

            // Turrets with a speed wander: slot 8 is nudged by -15 to 16 per frame; type 14 moves
            // along angle 0, the others along 128.
            if(objects[obj][2] != 2 && objects[obj][8] != 0) {
               objects[obj][8] += ((frameTick << 1) + (obj << 1) & 31) - 15;
               if(objects[obj][0] == 14) {
                  moveObject(obj, objects[obj][8], 0);
                  break;
               }

               moveObject(obj, objects[obj][8], 128);
            }
            break;
         case 20:
            // Type 20 fires straight down (angle 128) from 60 pixels below itself on about one
            // frame in 32.
            if((randomBytes[randomIndex++ & 255] & 31) == 10) {
               objects[obj][10] |= 131072;
               short shot = createObject(10, objects[obj][5], objects[obj][6] + 15360);
               objects[shot][10] |= 128;
               objects[shot][7] = 128;
               objects[shot][13] = 2;
            }
            break;
         // Strike marker: from counter 50 it throws bursts up to 32 pixels around itself each
         // frame. It explodes at 50 and 55 at fixed offsets, then at 60 removes itself, deals
         // 99999 to the object in slot 20 and frees levelFlags bit 16 for the next marker.
         case 21:
            ++objects[obj][9];
            if(objects[obj][9] >= 50) {
               createObject(7, objects[obj][5] + ((randomBytes[randomIndex++ & 255] & 63) - 32 << 8), objects[obj][6] + ((randomBytes[randomIndex++ & 255] & 63) - 32 << 8));
            }

            if(objects[obj][9] == 50) {
               explodeAt(objects[obj][5] - 12800, objects[obj][6] - 7680, 192);
            }

            if(objects[obj][9] == 55) {
               explodeAt(objects[obj][5] + 15360, objects[obj][6] + 10240, 192);
            }

            if(objects[obj][9] == 60) {
               levelFlags &= ~16;
               objects[obj][10] |= 1;
               damageObject(objects[obj][20], 99999);
               explodeAt(objects[obj][5], objects[obj][6], 192);
            }
            break;
         // Same ending as type 21 after 40 frames, with no bursts before it.
         case 22:
            ++objects[obj][9];
            if(objects[obj][9] == 40) {
               levelFlags &= ~16;
               objects[obj][10] |= 1;
               damageObject(objects[obj][20], 99999);
               explodeAt(objects[obj][5], objects[obj][6], 192);
            }
            break;
         // Drifts 16 pixels up and left each frame and is removed once 75 pixels past the left
         // edge.
         case 56:
            objects[obj][6] -= 4096;
            objects[obj][5] -= 4096;
            if(objects[obj][5] < -19200) {
               objects[obj][10] |= 1;
            }
            break;
         default:
            break;
         }
      }

   }

   /**
    * Steps the player: counts frames in the current state, clears the per-frame fire and walk
    * flags, handles movement and weapons in state 0 or the death countdown in state 8, then
    * updates hotspot cover and terrain effects.
    */
   private static void updatePlayer() {
      int player = playerIndex;
      int speed = 0;
      int oldState = objects[player][2];
      ++objects[player][11];
      // -139265 is the complement of 131072 + 8192, clearing the fire flag and the walk flag
      // together.
      objects[player][10] &= -139265;
      // levelFlags bit 8 skips the rest of the player update, terrain checks included.
      if((levelFlags & 8) != 0) {
         return;
      }

      switch(objects[player][2]) {
      case 0:
         // Key bit 512 toggles slot 25 between 0 and 1; slot 25 at 1 cuts speed and incoming
         // damage by a quarter and lowers the cover level its shots and sight lines test against.
         if((CODII.keysPressed & 512) != 0) {
            objects[player][25] = 1 - objects[player][25];
         }

         if(aimState > 0) {
            speed = 0;
         } else {
            if((CODII.keysNow & 15) != 0) {
               int direction;
               // Direction keys set the facing at once; any direction input asks for speed 1280, 5
               // pixels per frame in 8.8.
               if((direction = keyDirections[CODII.keysNow & 15]) != -1) {
                  objects[player][7] = direction << 5;
               }

               speed = 1280;
            }

            if(CODII.digitAction != -1) {
               objects[player][7] = CODII.digitAction << 5;
               speed = 1280;
            }

            // -270337 clears flags 262144 and 8192 once the player stops asking to move.
            if(speed == 0) {
               objects[player][10] &= -270337;
            }

            // Flag 262144 is only set with slot 25 at 0 and is cleared again when input stops;
            // while set, movement runs at 1.5 times speed.
            if((CODII.keysPressed & 16777216) != 0 && (CODII.keysPressed & 4055055) != 0 && objects[player][25] == 0) {
               objects[player][10] |= 262144;
            }
         }

         switch(objects[player][25]) {
         case 1:
            speed -= speed >> 2;
            break;
         default:
            break;
         }

         if(objects[player][13] == 4 || objects[player][13] == 3) {
            speed >>= 1;
         }

         // Slot 8 speed climbs 1024 per frame and falls 2048. Example: 0 to 1024, then 1280
         // (capped); on release 1280 drops straight to 0.
         approachAngle(player, speed, 1024);
         if((objects[player][10] & 262144) != 0) {
            moveObject(player, objects[player][8] + (objects[player][8] >> 1), objects[player][7]);
         } else {
            moveObject(player, objects[player][8], objects[player][7]);
         }

         // Walk phase advances by an eighth of the speed and wraps within 0 to 2047.
         objects[player][9] += objects[player][8] >> 3;
         if(objects[player][9] >= 2048) {
            objects[player][9] -= 2048;
         }

         if(objects[player][9] < 0) {
            objects[player][9] += 2048;
         }

         if(speed == 0) {
            objects[player][10] &= -8193;
         } else {
            objects[player][10] |= 8192;
         }

         updatePlayerWeapon();
         break;
      case 8:
         aimState = 0;
         lockState = 0;
         // The death countdown ends the mission with levelResult 1 on its 20th frame.
         ++objects[player][9];
         if(objects[player][9] == 20) {
            CODII.inMission = false;
            MenuScreen.enterState(14, 0);
            CODII.state = 5;
            levelResult = 1;
         }
         break;
      default:
         break;
      }

      if(oldState != objects[player][2]) {
         objects[player][11] = 0;
      }

      // The nearest free ally hotspot within squared distance 2000, about 44 pixels, is recorded
      // in slot 15; that halves damage in damageObject, but unlike units the player does not claim
      // it.
      int hotspot = findFreeHotspot(player, true);
      if(bestDist < 2000) {
         objects[player][15] = hotspot;
      } else {
         objects[player][15] = -1;
      }

      if(objects[player][2] != 8) {
         // Terrain 2 under the player makes a burst and kills it; with levelFlags bit 2, any
         // terrain but 1 kills it.
         int terrain = tileFlags[objects[player][6] >> 12][objects[player][5] >> 12] >> 4;
         objects[player][13] = terrain;
         switch(terrain) {
         case 2:
            createObject(11, objects[player][5], objects[player][6]);
            killObject(player);
            break;
         default:
            break;
         }

         if((levelFlags & 2) != 0 && terrain != 1) {
            killObject(player);
         }
      }

   }

   /**
    * Handles fire input for the current weapon kind: taps, holds and releases are told apart by
    * fireHoldTicks, cooldown gates every action, and each shot counts down the burst.
    */
   private static void updatePlayerWeapon() {
      int player = playerIndex;
      if(objects[player][23] == -1) {
         return;
      }

      // Does nothing until the fire keys are fully released after the briefing closed.
      if(resumeWait) {
         if((CODII.keysNow & 133120) == 0) {
            resumeWait = false;
         }

         return;
      }

      int base = objects[player][23] << 3;
      boolean wasHeld;
      // wasHeld reflects the hold count before this frame, held the count after it; released is
      // true only on the frame the keys go up.
      if(fireHoldTicks >= 5) {
         wasHeld = true;
      } else {
         wasHeld = false;
      }

      boolean released = false;
      if((CODII.keysNow & 133120) != 0) {
         ++fireHoldTicks;
         recoilAngle += weapons[base + 6] << 4;
      } else {
         if(fireHoldTicks > 0) {
            released = true;
         }

         fireHoldTicks = 0;
      }

      boolean held;
      if(fireHoldTicks >= 5) {
         held = true;
      } else {
         held = false;
      }

      // While cooling down the hold is still counted, so a hold can mature during the cooldown.
      if(cooldown > 0) {
         --cooldown;
         return;
      }

      // On the fifth held frame every kind but 1 restarts the spray phase at 128.
      if(fireHoldTicks == 5 && weapons[base] != 1) {
         recoilAngle = 128;
      }

      int spread = weapons[base + 7];
      // Example: spread 16 sways the shot up to 16 steps either side of the facing as recoilAngle
      // grows.
      int sprayAngle = objects[player][7] + lerpAngle(-spread, spread, recoilAngle) & 255;
      levelFlags &= -2;
      int damage = weapons[base + 4] << 3;
      int aimedDamage = weapons[base + 5] << 3;
      switch(weapons[base]) {
      // Kind 0 fires one shot per key press.
      case 0:
         if((CODII.keysPressed & 133120) != 0) {
            objects[player][24] = objects[player][7];
            fireAt(player, damage);
            cooldown = weapons[base + 1];
            CODII.sound.playSound(soundIds[weapons[base]]);
         }
         break;
      // Kind 1 fires every ready frame while held, straight for the first 4 frames and spraying
      // after.
      case 1:
         if((CODII.keysNow & 133120) != 0) {
            if(wasHeld) {
               objects[player][24] = sprayAngle;
            } else {
               recoilAngle = 128;
               objects[player][24] = objects[player][7];
            }

            fireAt(player, damage);
            cooldown = weapons[base + 1];
            CODII.sound.playSound(soundIds[weapons[base]]);
         }
         break;
      case 2:
         switch(lockState) {
         case 0:
            // Snaps the facing to the nearest of 8 directions. Example: 40 + 16 = 56, & 224 gives
            // 32.
            objects[player][7] = objects[player][7] + 16 & 224;
            objects[player][24] = objects[player][7];
            if(released) {
               fireAt(player, damage);
               cooldown = weapons[base + 1];
               CODII.sound.playSound(soundIds[weapons[base]]);
            }

            // Holding 5 frames searches for a lock; with no target it stays in state 0 and the
            // release fires straight.
            if(held) {
               acquireLock();
               if(lockTarget != -1) {
                  lockState = 1;
               }
            }
            break;
         case 1:
            if(lockTarget == -1) {
               lockState = 0;
               break;
            }

            // While locking, the lock moves to another target every 10 frames, and releasing the
            // keys arms it.
            ++lockTimer;
            if(lockTimer >= 10) {
               acquireLock();
            }

            if((CODII.keysNow & 133120) == 0) {
               lockState = 2;
            }
            break;
         case 2:
            if(lockTarget == -1) {
               lockState = 0;
               break;
            }

            // An armed lock is dropped once the target is out of 100 pixels, out of the 64-step
            // arc or behind any wall.
            if(lineOfSightDistance(playerIndex, objects[player][7], lockTarget, 10000, 64, -1) == -1) {
               lockTarget = -1;
               lockState = 0;
               break;
            }

            if(held) {
               lockState = 1;
               break;
            }

            // Releasing a short tap fires aimed damage along the exact bearing to the locked
            // target.
            if(released) {
               int dx = objects[lockTarget][5] - objects[player][5] >> 8;
               int dy = objects[lockTarget][6] - objects[player][6] >> 8;
               objects[player][24] = arcTan2(dx, dy);
               fireAt(player, aimedDamage);
               CODII.sound.playSound(soundIds[weapons[base]]);
               cooldown = weapons[base + 1];
               lockTarget = -1;
               lockState = 0;
            }
            break;
         default:
            break;
         }
         break;
      // Kind 3: a tap fires straight; a 5-frame hold brings up the reticle 1/4 of the table value
      // ahead and 5 pixels up. Releasing places it; a tap then shoots the nearest enemy under it,
      // and holding 5 frames cancels.
      case 3:
         aimFlag = false;
         switch(aimState) {
         case 0:
            objects[player][7] = objects[player][7] + 16 & 224;
            objects[player][24] = objects[player][7];
            if(released) {
               fireAt(player, damage);
               cooldown = weapons[base + 1];
            }

            if(held) {
               aimState = 1;
               aimX = (objects[player][5] >> 8) + (sinTable(objects[player][7]) >> 2);
               aimY = (objects[player][6] >> 8) + (cosTable(objects[player][7]) >> 2) - 5;
               aimSpeed = 0;
               aimAngle = objects[player][7];
            }
            break;
         case 1:
            if((CODII.keysNow & 133120) == 0) {
               aimState = 2;
            }
            break;
         case 2:
            objects[player][7] = aimAngle;
            if(released) {
               objects[player][10] |= 131072;
               objects[player][24] = aimAngle;
               int target;
               if((target = findNearestEnemy()) != -1) {
                  damageObject(target, aimedDamage);
               }

               cooldown = weapons[base + 1];
               aimState = 0;
               CODII.sound.playSound(soundIds[weapons[base]]);
            }

            if(held) {
               aimState = 3;
            }
            break;
         case 3:
            if(released) {
               aimState = 0;
            }
            break;
         default:
            break;
         }
         break;
      // Kind 4 launches a team-64 shot on release; its slot 13 of 2 minus posture sets which cover
      // stops it.
      case 4:
         if(wasHeld) {
            objects[player][24] = sprayAngle;
         } else {
            objects[player][24] = objects[player][7];
         }

         if(released) {
            short shot = createObject(10, objects[player][5], objects[player][6]);
            objects[shot][10] |= 64;
            objects[shot][7] = objects[player][24];
            objects[shot][13] = 2 - objects[player][25];
            cooldown = weapons[base + 1];
            CODII.sound.playSound(soundIds[weapons[base]]);
         }

         if(held) {
            levelFlags |= 1;
         }
         break;
      // Kind 5 throws a grenade on release, hitting both team bits, along the same tap or spray
      // angle.
      case 5:
         if(wasHeld) {
            objects[player][24] = sprayAngle;
         } else {
            objects[player][24] = objects[player][7];
         }

         if(released) {
            short grenade = createObject(9, objects[player][5], objects[player][6]);
            objects[grenade][10] |= 192;
            objects[grenade][7] = objects[player][24];
            cooldown = weapons[base + 1];
         }

         if(held) {
            levelFlags |= 1;
         }
         break;
      // Kind 6: hold to steer the reticle, release to place it, then the next press calls a strike
      // on the last active object with flag 512 found within 32 pixels of a point 16 pixels below
      // the reticle.
      case 6:
         aimFlag = true;
         switch(aimState) {
         case 0:
            if((CODII.keysNow & 133120) != 0) {
               aimState = 1;
               aimX = (objects[player][5] >> 8) + (sinTable(objects[player][7]) >> 2);
               aimY = (objects[player][6] >> 8) + (cosTable(objects[player][7]) >> 2) - 5;
               aimSpeed = 0;
               aimAngle = objects[player][7];
            }
            break;
         case 1:
            if((CODII.keysNow & 133120) == 0) {
               aimState = 2;
            }
            break;
         case 2:
            objects[player][7] = aimAngle;
            if((CODII.keysNow & 133120) != 0) {
               int target = -1;

               for(int obj = activeHead; obj != -1; obj = objects[obj][4]) {
                  if((objects[obj][10] & 512) != 0) {
                     int dx = aimX - (objects[obj][5] >> 8);
                     int dy = aimY + 16 - (objects[obj][6] >> 8);
                     if(dx * dx + dy * dy < 1024) {
                        target = obj;
                     }
                  }
               }

               if(target != -1) {
                  spawnObject(target, 21);
               }

               cooldown = weapons[base + 1];
               aimState = 0;
            }
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }

      // Each frame that leaves cooldown set spends one burst shot; the last one adds the weapon's
      // burst delay and refills. Example: burst 3 gives two normal cooldowns, then a longer one.
      if(cooldown > 0) {
         --burstLeft;
         if(burstLeft == 0) {
            cooldown += weapons[base + 2];
            burstLeft = weapons[base + 3];
         }
      }

      // Key bit 4194304 cycles to the next owned weapon.
      if((CODII.keysPressed & 4194304) != 0) {
         selectNextWeapon();
      }

   }

   /**
    * Creates a strike marker of the given type above the owner by its type's height offset and
    * links it back through slot 20. levelFlags bit 16 allows only one at a time, until the marker
    * ends.
    */
   private static void spawnObject(int owner, int type) {
      if((levelFlags & 16) == 0) {
         short marker = createObject(type, objects[owner][5], objects[owner][6] - (objectTypes[objects[owner][0]][3] << 8));
         objects[marker][20] = owner;
         levelFlags |= 16;
         CODII.sound.playSound(2);
      }
   }

   /**
    * Steps the weapon index up through 0 to 18, wrapping, until it hits a bit set in weaponMask.
    * Example: mask bits 1 and 3 with weapon 1 skip 2 and pick 3. An empty mask leaves no weapon.
    */
   private static void selectNextWeapon() {
      ammoNameTimer = 30;
      lockTarget = -1;
      aimState = 0;
      if(weaponMask == 0) {
         objects[playerIndex][23] = -1;
         return;
      }

      do {
         ++objects[playerIndex][23];
         if(objects[playerIndex][23] >= 19) {
            objects[playerIndex][23] = 0;
         }
      } while((weaponMask & 1 << objects[playerIndex][23]) == 0);

      resetWeaponTimer();
   }

   /**
    * Refills the burst for the weapon in the player's slot 23, which must not be -1.
    */
   private static void resetWeaponTimer() {
      burstLeft = weapons[objects[playerIndex][23] * 8 + 3];
   }

   /**
    * Runs one ally or enemy unit through its state machine (slot 2), which picks a move mode (slot
    * 3). The move mode then turns, moves and fires the unit, and a change of either resets the
    * frame count in slot 11.
    */
   private static void updateEnemy(int obj, boolean ally) {
      int oldState = objects[obj][2];
      int oldMove = objects[obj][3];
      // Base speed differs by slot. Example: slot 5 gives 640 + 5 * 128 = 1280.
      int speed = 640 + ((obj & 7) << 7);
      ++objects[obj][11];
      objects[obj][10] &= -139265;
      int idleAngle;
      if(ally) {
         idleAngle = 0;
      } else {
         idleAngle = 128;
      }

      // Per-state logic first, then posture and terrain slowdown, then the move mode.
      switch(objects[obj][2]) {
      case 0:
         objects[obj][2] = 1;
         objects[obj][3] = 0;
         if(!ally) {
            objects[obj][7] = 128;
         }
         break;
      // State 1 hunts for a free hotspot on its own side (0 to 7 for allies, 8 to 15 for enemies)
      // and claims it as occupant before heading there.
      case 1: {
         int hotspot;
         if((hotspot = findFreeHotspot(obj, ally)) != -1) {
            objects[obj][2] = 2;
            objects[obj][3] = 3;
            objects[obj][25] = 0;
            objects[obj][15] = hotspot;
            hotspots[hotspot][3] = (short)obj;
            objects[obj][10] |= 8192;
            break;
         }

         // Allies without a hotspot re-decide on a one-in-16 chance or after 30 frames: above the
         // player they stand and shoot, otherwise they advance in move 4 or 5 at random.
         if(ally) {
            if((randomBytes[randomIndex++ & 255] & 15) == 0 || objects[obj][11] >= 30) {
               if(objects[obj][6] < objects[playerIndex][6]) {
                  objects[obj][3] = 2;
                  objects[obj][10] &= -8193;
               } else {
                  if((randomBytes[randomIndex++ & 255] & 2) == 0) {
                     objects[obj][3] = 4;
                  } else {
                     objects[obj][3] = 5;
                  }

                  objects[obj][25] = 0;
                  objects[obj][10] |= 8192;
               }
            }

            if((objects[obj][10] & 524288) != 0) {
               objects[obj][3] = 2;
               objects[obj][25] = 0;
               objects[obj][10] &= -524289;
               objects[obj][10] &= -8193;
            }
            break;
         }

         // Enemies re-decide every 15 frames or by chance: no more than 80 pixels below the player
         // and with no target, they advance; otherwise they stand and shoot.
         if((randomBytes[randomIndex++ & 255] & 15) == 0 || objects[obj][11] >= 15) {
            acquireTarget(obj);
            if(objects[obj][6] <= objects[playerIndex][6] + 20480 && objects[obj][20] == -1) {
               if((randomBytes[randomIndex++ & 255] & 2) == 0) {
                  objects[obj][3] = 4;
               } else {
                  objects[obj][3] = 5;
               }

               objects[obj][25] = 0;
               objects[obj][10] |= 8192;
            } else {
               objects[obj][25] = 0;
               objects[obj][3] = 2;
               objects[obj][10] &= -8193;
            }
         }

         // Flag 524288, set on reaching a move target, switches the unit to shooting and is
         // consumed here.
         if((objects[obj][10] & 524288) != 0) {
            objects[obj][3] = 2;
            objects[obj][25] = 0;
            objects[obj][10] &= -524289;
            objects[obj][10] &= -8193;
         }
         break;
      }
      // State 2 walks to the claimed hotspot. Arriving moves to state 3; getting stuck frees the
      // hotspot and backs off in state 5, move 5 or 6 by which side of the hotspot the unit is on.
      case 2:
         if((objects[obj][10] & 524288) != 0) {
            objects[obj][2] = 3;
            objects[obj][10] &= -524289;
         }

         if((objects[obj][10] & 2097152) != 0) {
            hotspots[objects[obj][15]][3] = -1;
            objects[obj][2] = 5;
            if(ally == (objects[obj][6] - (hotspots[objects[obj][15]][1] << 8) > 0)) {
               objects[obj][3] = 5;
            } else {
               objects[obj][3] = 6;
            }

            objects[obj][15] = -1;
         }
         break;
      case 3: {
         // 32-frame cycle offset by slot * 5 so units at hotspots fire out of step.
         int phase = frameTick + (obj << 2) + obj & 31;
         short hotspotFlags = hotspots[objects[obj][15]][2];
         objects[obj][25] = 0;
         if((hotspotFlags & 4) != 0) {
            objects[obj][25] = 1;
         }

         // Bits 8 to 512 of the hotspot's flags face the unit forward and set its job: 8 sentry
         // (state 6); 16, 32, 64, 128 and 256 grenades (state 9) at -64, -32, 0, +32 and +64; 512
         // aimed grenades (state 10).
         if((hotspotFlags & 1016) != 0) {
            if(ally) {
               objects[obj][7] = 0;
            } else {
               objects[obj][7] = 128;
            }

            if((hotspotFlags & 8) != 0) {
               objects[obj][2] = 6;
            }

            if((hotspotFlags & 16) != 0) {
               objects[obj][2] = 9;
               objects[obj][7] = objects[obj][7] - 64 & 255;
            }

            if((hotspotFlags & 32) != 0) {
               objects[obj][2] = 9;
               objects[obj][7] = objects[obj][7] - 32 & 255;
            }

            if((hotspotFlags & 64) != 0) {
               objects[obj][2] = 9;
            }

            if((hotspotFlags & 128) != 0) {
               objects[obj][2] = 9;
               objects[obj][7] = objects[obj][7] + 32 & 255;
            }

            if((hotspotFlags & 256) != 0) {
               objects[obj][2] = 9;
               objects[obj][7] = objects[obj][7] + 64 & 255;
            }

            if((hotspotFlags & 512) != 0) {
               objects[obj][2] = 10;
            }
         }

         // With no target the unit stays in shoot mode, which searches for one; otherwise it fires
         // for 11 frames of each 32 and uses move 7, which no move case handles, for the rest.
         if(objects[obj][20] == -1) {
            objects[obj][3] = 2;
            break;
         }

         if(phase > 20) {
            objects[obj][3] = 2;
            // A unit on a hotspot with flag 4 goes to slot 25 at 1 each frame and back to 0 during
            // its firing frames.
            if(objects[obj][25] > 0) {
               --objects[obj][25];
            }
            break;
         }

         objects[obj][3] = 7;
         break;
      }
      case 4: {
         // The tile's low nibble minus 3 is a direction index. Example: nibble 5 gives 2, angle
         // 64; allies take the opposite, (2 + 4) & 7 = 6, angle 192.
         int slope = (tileFlags[objects[obj][6] >> 12][objects[obj][5] >> 12] & 15) - 3;
         if(ally) {
            objects[obj][7] = (slope + 4 & 7) << 5;
         } else {
            objects[obj][7] = slope << 5;
         }

         objects[obj][3] = 1;
         objects[obj][25] = 0;
         // A leaving unit runs fast and is removed once it is above the view or more than 40
         // pixels below it.
         if(objects[obj][6] >> 8 >= cameraY && objects[obj][6] >> 8 <= cameraY + viewHeight + 40) {
            break;
         }

         objects[obj][10] |= 1;
         break;
      }
      // After backing off for 30 frames the unit starts over from state 0.
      case 5:
         if(objects[obj][11] >= 30) {
            objects[obj][2] = 0;
         }
         break;
      case 6:
         objects[obj][25] = 0;
         objects[obj][3] = 0;
         // A sentry turns to shooting while alertTimer runs or when it sees the player within 100
         // pixels, in a 64-step arc, through cover level 2.
         if(alertTimer <= 0 && lineOfSightDistance(obj, objects[obj][7], playerIndex, 10000, 64, 2) == -1) {
            break;
         }

         objects[obj][2] = 7;
         objects[obj][3] = 2;
         break;
      // A shooting sentry goes back on watch once alertTimer reaches 0.
      case 7:
         if(alertTimer == 0) {
            objects[obj][2] = 6;
         }
         break;
      // Dying units are removed when the counter reaches 7.
      case 8:
         ++objects[obj][9];
         if(objects[obj][9] == 7) {
            objects[obj][10] |= 1;
         }
         break;
      case 9:
      case 10: {
         objects[obj][3] = 8;
         speed = 0;
         objects[obj][10] &= -8193;
         int phase;
         // Grenade units stand still, raised (slot 25 at 0) for 12 frames of each 32 and lowered
         // for the rest, and throw on phase 9.
         if((phase = frameTick + (obj << 2) + obj & 31) < 12) {
            objects[obj][25] = 0;
            if(phase == 9) {
               // State 9 throws along its fixed facing; state 10 turns fully onto its target with
               // shift 0 and misses its throw one time in eight.
               if(objects[obj][2] == 9) {
                  short grenade = createObject(9, objects[obj][5], objects[obj][6]);
                  objects[grenade][10] |= 192;
                  objects[grenade][7] = objects[obj][7];
                  break;
               }

               int target;
               if((target = objects[obj][20]) == -1) {
                  acquireTarget(obj);
                  target = objects[obj][20];
               }

               if(target != -1 && (randomBytes[randomIndex++ & 255] & 7) != 4) {
                  int dx = (objects[target][5] >> 8) - (objects[obj][5] >> 8);
                  int dy = (objects[target][6] >> 8) - (objects[obj][6] >> 8);
                  objects[obj][24] = objects[obj][7] = turnToward(objects[obj][7], arcTan2(dx, dy), 0);
                  short grenade = createObject(9, objects[obj][5], objects[obj][6]);
                  objects[grenade][10] |= 192;
                  objects[grenade][7] = objects[obj][7];
               }
            }
            break;
         }

         objects[obj][25] = 1;
         break;
      }
      default:
         break;
      }

      switch(objects[obj][25]) {
      case 1:
         speed -= speed >> 2;
         break;
      default:
         break;
      }

      // Terrain 3 or 4 halves whatever speed the state left.
      if(objects[obj][13] == 4 || objects[obj][13] == 3) {
         speed >>= 1;
      }

      switch(objects[obj][3]) {
      case 0:
         // Move 0 stands still facing up for allies or down for enemies.
         objects[obj][7] = idleAngle;
         speed = 0;
         objects[obj][10] &= -8193;
         break;
      case 1:
         objects[obj][25] = 0;
         moveObject(obj, speed + (speed >> 1), objects[obj][7]);
         objects[obj][10] |= 8192;
         break;
      case 2: {
         int target;
         // Shoot mode turns a quarter of the way toward the target per frame and fires 80 damage
         // when (frameTick + slot) divides by the side's interval; one time in eight, or with no
         // target, it looks for a target instead.
         if((target = objects[obj][20]) != -1 && (randomBytes[randomIndex++ & 255] & 7) != 4) {
            int dx = (objects[target][5] >> 8) - (objects[obj][5] >> 8);
            int dy = (objects[target][6] >> 8) - (objects[obj][6] >> 8);
            objects[obj][24] = objects[obj][7] = turnToward(objects[obj][7], arcTan2(dx, dy), 2);
            if(ally) {
               if((frameTick + obj) % allyFireInterval == 0) {
                  fireAt(obj, 80);
               }
            } else if((frameTick + obj) % enemyFireInterval == 0) {
               fireAt(obj, 80);
            }
         } else {
            acquireTarget(obj);
         }

         speed = 0;
         objects[obj][10] &= -8193;
         break;
      }
      // Move 3 heads for the hotspot at 1.5 times speed and flags arrival within 10 pixels
      // (squared distance 100).
      case 3: {
         int hotspot = objects[obj][15];
         int dx = hotspots[hotspot][0] - (objects[obj][5] >> 8);
         int dy = hotspots[hotspot][1] - (objects[obj][6] >> 8);
         objects[obj][7] = arcTan2(dx, dy);
         int distSq = dx * dx + dy * dy;
         moveObject(obj, speed + (speed >> 1), objects[obj][7]);
         objects[obj][10] |= 8192;
         if(distSq < 100) {
            objects[obj][10] |= 524288;
         }

         objects[obj][10] |= 8192;
         break;
      }
      // Move 4 keeps formation on the player at offsetTable offsets chosen by slot & 7, flagging
      // arrival within squared distance 80.
      case 4: {
         int slot = obj & 7;
         int dx = (objects[playerIndex][5] >> 8) + offsetTable[slot] - (objects[obj][5] >> 8);
         int dy = (objects[playerIndex][6] >> 8) + offsetTable[slot + 1] - (objects[obj][6] >> 8);
         objects[obj][7] = arcTan2(dx, dy);
         int distSq = dx * dx + dy * dy;
         moveObject(obj, speed, objects[obj][7]);
         objects[obj][10] |= 8192;
         if(distSq < 80) {
            objects[obj][10] |= 524288;
         }

         objects[obj][10] |= 8192;
         break;
      }
      case 5:
      case 6: {
         int slope = (tileFlags[objects[obj][6] >> 12][objects[obj][5] >> 12] & 15) - 3;
         // Allies in move 5 and enemies in move 6 follow the tile's direction index; the other two
         // cases take the opposite direction.
         if(ally != (objects[obj][3] == 6)) {
            objects[obj][7] = turnToward(objects[obj][7], slope << 5, 3);
         } else {
            objects[obj][7] = turnToward(objects[obj][7], (slope + 4 & 7) << 5, 3);
         }

         moveObject(obj, speed, objects[obj][7]);
         objects[obj][10] |= 8192;
         break;
      }
      default:
         break;
      }

      // The speed is stored in slot 8 for drawing and the walk phase wraps within 0 to 2047; dying
      // units keep slot 9 as their death counter.
      if(objects[obj][2] != 8) {
         objects[obj][8] = speed;
         objects[obj][9] = objects[obj][9] + speed & 2047;
      }

      // A new state or move mode restarts the frame count and drops any stale arrival flag.
      if(objects[obj][2] != oldState || objects[obj][3] != oldMove) {
         objects[obj][11] = 0;
         objects[obj][10] &= -524289;
      }

      if(objects[obj][2] != 8) {
         int terrain = tileFlags[objects[obj][6] >> 12][objects[obj][5] >> 12] >> 4;
         objects[obj][13] = terrain;
         switch(terrain) {
         case 2:
            killObject(obj);
            break;
         default:
            break;
         }

         if(ally && (levelFlags & 2) != 0 && terrain != 1) {
            killObject(obj);
         }
      }

   }

   /**
    * Counts group members on both lists, dying ones included until released; trigger bit 2 is set
    * when the count is at or below groupGoal and cleared otherwise.
    */
   private static void updateEnemyCount() {
      groupCount = 0;

      for(int obj = activeHead; obj != -1; obj = objects[obj][4]) {
         if(objects[obj][19] == scriptGroup) {
            ++groupCount;
         }
      }

      for(int obj = inactiveHead; obj != -1; obj = objects[obj][4]) {
         if(objects[obj][19] == scriptGroup) {
            ++groupCount;
         }
      }

      if(groupCount > groupGoal) {
         triggerFlags &= ~2;
         return;
      }

      triggerFlags |= 2;
   }

   /**
    * Type 3 searches objects with flag 128, others flag 64; the nearest within 100 pixels that is
    * not dying becomes the target, otherwise slot 20 is cleared to -1.
    */
   private static void acquireTarget(int obj) {
      int nearest;
      if(objects[obj][0] == 3) {
         nearest = findNearest(obj, 128);
      } else {
         nearest = findNearest(obj, 64);
      }

      objects[obj][20] = -1;
      if(bestDist < 10000 && nearest != -1 && objects[nearest][2] != 8) {
         objects[obj][20] = nearest;
      }

   }

   /**
    * Hit-scan shot along the shooter's slot 24 angle: a team-64 shooter searches flag 128 and
    * others flag 64, within 100 pixels and 5 angle steps of the line; flag 131072 makes the next
    * paint draw the tracer.
    */
   private static void fireAt(int shooter, int damage) {
      objects[shooter][10] |= 131072;
      int target;
      if((objects[shooter][10] & 64) != 0) {
         target = findTarget(shooter, objects[shooter][24], 10000, 128, 2 - objects[shooter][25]);
      } else {
         target = findTarget(shooter, objects[shooter][24], 10000, 64, 2 - objects[shooter][25]);
      }

      if(target != -1) {
         damageObject(target, damage);
      }

   }

   /**
    * Picks the enemy nearest a point 12 pixels below the reticle, within squared distance 80, then
    * requires an unlimited-range sight line from the player within 64 steps of its facing.
    */
   private static int findNearestEnemy() {
      int nearest = -1;
      bestDist = 80;

      for(int obj = activeHead; obj != -1; obj = objects[obj][4]) {
         if(objects[obj][0] == 3) {
            int dx = aimX - (objects[obj][5] >> 8);
            int dy = aimY + 12 - (objects[obj][6] >> 8);
            int distSq;
            if((distSq = dx * dx + dy * dy) < bestDist) {
               bestDist = distSq;
               nearest = obj;
            }
         }
      }

      if(nearest == -1) {
         return -1;
      }

      if(lineOfSightDistance(playerIndex, objects[playerIndex][7], nearest, Integer.MAX_VALUE, 64, 2 - objects[playerIndex][25]) == -1) {
         return -1;
      }

      return nearest;
   }

   /**
    * Every explosion is a type-11 burst plus the explosion sound and 4000 damage to masked objects
    * within about 44 pixels (squared distance 2000).
    */
   private static void explodeAt(int x, int y, int mask) {
      createObject(11, x, y);
      CODII.sound.playSound(soundIds[5]);
      damageArea(x, y, 2000, 4000, mask);
   }

   private static void damageArea(int x, int y, int radiusSq, int damage, int mask) {
      for(int obj = activeHead; obj != -1; obj = objects[obj][4]) {
         if((objects[obj][10] & mask) != 0) {
            // Distances are in whole pixels, so radiusSq compares against squared pixels.
            int dx = x - objects[obj][5] >> 8;
            int dy = y - objects[obj][6] >> 8;
            int distSq;
            if((distSq = dx * dx + dy * dy) < radiusSq) {
               damageObject(obj, damage);
            }
         }
      }

   }

   /**
    * Leaves the winner's squared pixel distance in bestDist for the caller; projectiles (types 9
    * and 10) are never chosen.
    */
   private static int findNearest(int from, int mask) {
      int nearest = -1;
      int x = objects[from][5];
      int y = objects[from][6];
      bestDist = 16777215;

      for(int obj = activeHead; obj != -1; obj = objects[obj][4]) {
         if((objects[obj][10] & mask) != 0 && objects[obj][0] != 9 && objects[obj][0] != 10) {
            int dx = x - objects[obj][5] >> 8;
            int dy = y - objects[obj][6] >> 8;
            int distSq;
            if((distSq = dx * dx + dy * dy) < bestDist) {
               bestDist = distSq;
               nearest = obj;
            }
         }
      }

      return nearest;
   }

   /**
    * Searches the side's 8 hotspots for the nearest one that is enabled (bit 0 clear) and
    * unclaimed; bestDist is left as its squared distance.
    */
   private static int findFreeHotspot(int obj, boolean ally) {
      int nearest = -1;
      int x = objects[obj][5] >> 8;
      int y = objects[obj][6] >> 8;
      int first;
      if(ally) {
         first = 0;
      } else {
         first = 8;
      }

      bestDist = 83886080;

      for(int i = first; i < first + 8; ++i) {
         if(hotspots[i][3] == -1 && (hotspots[i][2] & 1) == 0) {
            int dx = x - hotspots[i][0];
            int dy = y - hotspots[i][1];
            int distSq;
            if((distSq = dx * dx + dy * dy) < bestDist) {
               bestDist = distSq;
               nearest = i;
            }
         }
      }

      return nearest;
   }

   /**
    * Locks onto the living enemy in sight with the smallest squared distance, skipping the current
    * lock so repeated calls move to another target; with no other candidate the lock stays as it
    * is.
    */
   private static void acquireLock() {
      int best = -1;
      int bestScore = 8388607;

      for(int obj = activeHead; obj != -1; obj = objects[obj][4]) {
         int dist;
         if(objects[obj][0] == 3 && objects[obj][2] != 8 && (dist = lineOfSightDistance(playerIndex, objects[playerIndex][7], obj, 10000, 64, -1)) != -1 && dist < bestScore && obj != lockTarget) {
            best = obj;
            bestScore = dist;
         }
      }

      if(best != -1) {
         lockTarget = best;
      }

      lockTimer = 0;
   }

   /**
    * Returns the nearest masked object, not a projectile, that lineOfSightDistance accepts within
    * 5 steps of the angle.
    */
   private static int findTarget(int from, int angle, int maxDist, int mask, int cover) {
      int best = -1;
      int bestScore = 8388607;

      for(int obj = activeHead; obj != -1; obj = objects[obj][4]) {
         int dist;
         if((objects[obj][10] & mask) != 0 && objects[obj][0] != 9 && objects[obj][0] != 10 && (dist = lineOfSightDistance(from, angle, obj, maxDist, 5, cover)) != -1 && dist < bestScore) {
            best = obj;
            bestScore = dist;
         }
      }

      return best;
   }

   // returns the squared distance to the target, or -1 if it is too far, outside the arc or behind cover
   private static int lineOfSightDistance(int from, int angle, int target, int maxDist, int arc, int cover) {
      // Pixel offset from shooter to target; the start position stays in 8.8 for the tile walk
      // below.
      int dx = objects[target][5] - objects[from][5] >> 8;
      int dy = objects[target][6] - objects[from][6] >> 8;
      int x = objects[from][5];
      int y = objects[from][6];
      blockedY = -1;
      blockedX = -1;
      lastDistance = dx * dx + dy * dy;
      if(lastDistance > maxDist) {
         return -1;
      }

      int angleDiff;
      // Example: facing 0, target bearing 250: the difference is 6, rejected with arc 5 but
      // accepted with arc 64; bearing 3 gives 253, at or above 251, so it is accepted.
      if((angleDiff = angle - arcTan2(dx, dy) & 255) < 256 - arc && angleDiff > arc) {
         return -1;
      }

      // Cover -1 becomes 3, and no tile can be both at least 3 and below 3, so nothing blocks.
      // Otherwise the level drops to the target's own 2 - slot 25 if that is lower; example: 1
      // makes tiles with low nibble 1 or 2 block.
      if(cover == -1) {
         cover = 3;
      } else {
         int targetCover;
         if((targetCover = 2 - objects[target][25]) < cover) {
            cover = targetCover;
         }
      }

      // dx << 5 in 8.8 is an eighth of the offset, so eight samples run from the shooter's own
      // tile to 7/8 of the way; the target's tile is not tested.
      int stepX = dx << 5;
      int stepY = dy << 5;

      for(int i = 0; i < 8; ++i) {
         int tile;
         if((tile = tileFlags[y >> 12][x >> 12] & 15) >= cover && tile < 3) {
            blockedX = x;
            blockedY = y;
            return -1;
         }

         x += stepX;
         y += stepY;
      }

      return lastDistance;
   }

   /**
    * Despite taking a step, it changes the speed in slot 8, not an angle: it moves toward the
    * wanted value by step, or by twice the step when slowing toward 0, and never crosses 0 while
    * slowing.
    */
   private static void approachAngle(int obj, int wanted, int step) {
      if(objects[obj][8] == wanted) {
         return;
      }

      if(wanted >= 0) {
         if(objects[obj][8] > wanted) {
            objects[obj][8] -= step << 1;
            if(objects[obj][8] < 0) {
               objects[obj][8] = 0;
            }
         } else {
            objects[obj][8] += step;
            if(objects[obj][8] > wanted) {
               objects[obj][8] = wanted;
            }
         }
      } else if(objects[obj][8] < wanted) {
         objects[obj][8] += step << 1;
         if(objects[obj][8] > 0) {
            objects[obj][8] = 0;
         }
      } else {
         objects[obj][8] -= step;
         if(objects[obj][8] < wanted) {
            objects[obj][8] = wanted;
         }
      }
   }

   /**
    * Moves by speed along angle and slides along walls: x is tried first at the current y, then y
    * at the resolved x, each at the leading edge one collision radius ahead. Returns true when
    * either axis was blocked, and sets flag 2097152 when the object moved under a quarter pixel on
    * both axes.
    */
   private static boolean moveObject(int obj, int speed, int angle) {
      int x = objects[obj][5];
      int y = objects[obj][6];
      int radius = objectTypes[objects[obj][0]][0] << 8;
      boolean blocked = false;
      if(speed == 0) {
         return false;
      }

      // A negative speed moves backwards by turning the angle half a circle.
      if(speed < 0) {
         speed = -speed;
         angle = angle + 128 & 255;
      }

      int moveX = sinTable(angle) * speed;
      int moveY = cosTable(angle) * speed;
      int newX = x + (moveX >> 8);
      int edgeX;
      // A move whose edge would leave the 256-pixel map cancels that axis; the edge check then
      // falls on the unmoved position.
      if(moveX > 0) {
         if((edgeX = newX + radius) >= 65536) {
            newX = edgeX = objects[obj][5];
         }
      } else if((edgeX = newX - radius) < 0) {
         newX = edgeX = objects[obj][5];
      }

      if(tileSolid[y >> 12][edgeX >> 12]) {
         newX = objects[obj][5];
         blocked = true;
      }

      int newY = y + (moveY >> 8);
      int edgeY;
      if(moveY > 0) {
         if((edgeY = newY + radius) >= 524288) {
            newY = edgeY = objects[obj][6];
         }
      } else if((edgeY = newY - radius) < 0) {
         newY = edgeY = objects[obj][6];
      }

      // Testing y at the new x lets a diagonal move slip along a wall on the free axis.
      if(tileSolid[edgeY >> 12][newX >> 12]) {
         newY = objects[obj][6];
         blocked = true;
      }

      int movedX = newX - objects[obj][5];
      int movedY = newY - objects[obj][6];
      if(movedX > -64 && movedX < 64 && movedY > -64 && movedY < 64) {
         objects[obj][10] |= 2097152;
      } else {
         objects[obj][10] &= -2097153;
      }

      objects[obj][5] = newX;
      objects[obj][6] = newY;
      return blocked;
   }

   /**
    * Returns target when within 1 << shift of it, otherwise moves 1/2^shift of the way, wrapping
    * through 0. Example: 10 toward 250 with shift 2 treats 250 as -6 and gives 10 - 2 - 2 = 6.
    */
   private static int turnToward(int current, int target, int shift) {
      int diff = current - target;
      int tolerance = 1 << shift;
      if(diff >= -tolerance && diff <= tolerance) {
         return target;
      }

      if(diff > 128) {
         target += 256;
      }

      if(diff < -128) {
         target -= 256;
      }

      return current - (current >> shift) + (target >> shift) & 255;
   }

   /**
    * Checks every pair of active objects not flagged 1024 (dead) for overlap of boxes as wide as
    * the two radii together. Per pair it handles player contact, same-side pass-through, shot
    * impacts, turret contact damage and pushing solid objects apart.
    */
   private static void resolveCollisions() {
      for(int first = activeHead; first != -1; first = objects[first][4]) {
         if((objects[first][10] & 1024) != 0) {
            continue;
         }

         for(int second = objects[first][4]; second != -1; second = objects[second][4]) {
            if((objects[second][10] & 1024) != 0) {
               continue;
            }

            int reach = objectTypes[objects[first][0]][0] + objectTypes[objects[second][0]][0] << 8;
            int dx;
            int dy;
            if((dx = objects[first][5] - objects[second][5]) > -reach && dx < reach && (dy = objects[first][6] - objects[second][6]) > -reach && dy < reach) {
               int low;
               int high;
               // Ordering the pair by type id lets each rule below test the lower type first.
               if(objects[first][0] < objects[second][0]) {
                  low = first;
                  high = second;
               } else {
                  low = second;
                  high = first;
               }

               // Type 1 touching: type 2 passes through with nothing more; type 3 sets alertTimer;
               // type 5 heals 32 up to the maximum and flashes the bar; a touched object with flag
               // 256 calls a type-22 strike on itself.
               if(objects[low][0] == 1) {
                  switch(objects[high][0]) {
                  case 2:
                     continue;
                  case 3:
                     alertTimer = 40;
                     break;
                  case 5:
                     if(objects[playerIndex][12] < objectTypes[1][1]) {
                        objects[playerIndex][12] += 32;
                        if(objects[playerIndex][12] > objectTypes[1][1]) {
                           objects[playerIndex][12] = objectTypes[1][1];
                        }
                     }

                     flashTimer = 12;
                     break;
                  default:
                     break;
                  }

                  if((objects[high][10] & 256) != 0) {
                     spawnObject(high, 22);
                  }
               }

               if(objects[low][0] == 2 && objects[high][0] == 2 || objects[low][0] == 3 && objects[high][0] == 3) {
                  continue;
               }

               // A type-10 shot explodes on any object that shares one of its flag bits; continue
               // skips the push below.
               if(objects[low][0] == 10 && (objects[low][10] & objects[high][10]) != 0) {
                  objects[low][10] |= 1;
                  explodeAt(objects[low][5], objects[low][6], objects[first][10] & 192);
                  continue;
               }

               if(objects[high][0] == 10 && (objects[low][10] & objects[high][10]) != 0) {
                  objects[high][10] |= 1;
                  explodeAt(objects[high][5], objects[high][6], objects[first][10] & 192);
                  continue;
               }

               // Contact with turret types 14 or 15 costs a unit 50 health for each frame the two
               // overlap.
               if((objects[high][0] == 14 || objects[high][0] == 15) && (objects[low][0] == 1 || objects[low][0] == 2 || objects[low][0] == 3)) {
                  damageObject(low, 50);
               }

               // Both objects need flag 2048 to push apart; flag 4096 holds one of them in place.
               if((objects[low][10] & objects[high][10] & 2048) != 0) {
                  int midX;
                  int midY;
                  int distance;
                  boolean moved;
                  // push both objects apart from their midpoint until they no longer overlap or neither moves
                  do {
                     int lowX = objects[low][5];
                     int lowY = objects[low][6];
                     int highX = objects[high][5];
                     int highY = objects[high][6];
                     midX = lowX + highX >> 1;
                     midY = lowY + highY >> 1;
                     if((objects[low][10] & 4096) == 0) {
                        int shift = objectTypes[objects[low][0]][2];
                        int newX;
                        if((newX = lowX + (lowX - midX >> shift)) < 0) {
                           newX = 0;
                        }

                        if(newX >= 65536) {
                           newX = 65535;
                        }

                        if(tileSolid[lowY >> 12][newX >> 12]) {
                           newX = lowX;
                        }

                        int newY;
                        if((newY = lowY + (lowY - midY >> shift)) < 0) {
                           newY = 0;
                        }

                        if(newY >= 524288) {
                           newY = 524287;
                        }

                        if(tileSolid[newY >> 12][newX >> 12]) {
                           newY = lowY;
                        }

                        objects[low][5] = newX;
                        objects[low][6] = newY;
                     }

                     if((objects[high][10] & 4096) == 0) {
                        int shift = objectTypes[objects[high][0]][2];
                        int newX;
                        if((newX = highX + (highX - midX >> shift)) < 0) {
                           newX = 0;
                        }

                        if(newX >= 65536) {
                           newX = 65535;
                        }

                        if(tileSolid[highY >> 12][newX >> 12]) {
                           newX = highX;
                        }

                        int newY;
                        if((newY = highY + (highY - midY >> shift)) < 0) {
                           newY = 0;
                        }

                        if(newY >= 524288) {
                           newY = 524287;
                        }

                        if(tileSolid[newY >> 12][newX >> 12]) {
                           newY = highY;
                        }

                        objects[high][5] = newX;
                        objects[high][6] = newY;
                     }

                     int absX;
                     if((absX = objects[low][5] - objects[high][5]) < 0) {
                        absX = -absX;
                     }

                     int absY;
                     if((absY = objects[low][6] - objects[high][6]) < 0) {
                        absY = -absY;
                     }

                     // Approximates distance as the larger axis plus a quarter of the smaller.
                     // Example: 400 and 300 give 475 against a true 500.
                     if(absX > absY) {
                        distance = absX + (absY >> 2);
                     } else {
                        distance = absY + (absX >> 2);
                     }

                     moved = objects[low][5] != lowX || objects[low][6] != lowY || objects[high][5] != highX || objects[high][6] != highY;
                  } while(distance < reach && moved);

                  // Objects with flag 4194304 keep a quarter of their separation from the midpoint
                  // in slots 17 and 18.
                  if((objects[low][10] & 4194304) != 0) {
                     objects[low][17] = objects[low][5] - midX >> 2;
                     objects[low][18] = objects[low][6] - midY >> 2;
                  }

                  if((objects[high][10] & 4194304) != 0) {
                     objects[high][17] = objects[high][5] - midX >> 2;
                     objects[high][18] = objects[high][6] - midY >> 2;
                  }
               }
            }
         }
      }

   }

   /**
    * Applies damage after halving it for an object with a hotspot and cutting a quarter when slot
    * 25 is 1; example: 80 becomes 40, then 30. Health at 0 or below sets flag 16777216, and each
    * type then decides between death, destruction or a hit flash.
    */
   private static void damageObject(int obj, int damage) {
      if((objects[obj][10] & 1) != 0) {
         return;
      }

      if(objects[obj][15] != -1) {
         damage >>= 1;
      }

      if(objects[obj][25] == 1) {
         damage -= damage >> 2;
      }

      objects[obj][12] -= damage;
      if(objects[obj][12] <= 0) {
         objects[obj][10] |= 16777216;
      }

      alertTimer = 40;
      // Type 1 ignores hits while dying and loses nothing with CODII.cheatFlags bit 2; types 13
      // and 20 burst 10 pixels low; turret types 14, 15 and 18 enter their destruction countdown
      // instead of vanishing.
      switch(objects[obj][0]) {
      case 1:
         if(objects[obj][2] == 8) {
            objects[obj][12] += damage;
            return;
         }

         flashTimer = 6;
         if((CODII.cheatFlags & 2) != 0) {
            objects[obj][12] += damage;
         }

         if(objects[obj][12] <= 0) {
            killObject(obj);
            return;
         }
         break;
      case 13:
      case 20:
         if(objects[obj][12] <= 0) {
            objects[obj][10] |= 1;
            createObject(11, objects[obj][5], objects[obj][6] + 2560);
            return;
         }
         break;
      case 14:
      case 15:
      case 18:
         if(objects[obj][2] < 2 && objects[obj][12] <= 0) {
            objects[obj][2] = 2;
            return;
         }
         break;
      default:
         // Other non-unit types turn into a burst; units begin dying, and surviving units get flag
         // 16384 for one hit frame.
         if(objects[obj][12] <= 0) {
            if(objects[obj][0] != 2 && objects[obj][0] != 3) {
               objects[obj][10] |= 1;
               createObject(11, objects[obj][5], objects[obj][6]);
               return;
            }

            if(objects[obj][2] != 8) {
               killObject(obj);
               return;
            }
            break;
         }

         objects[obj][10] |= 16384;
         break;
      }
   }

   /**
    * Draws active objects bucket by bucket, from the top of the screen down, offset by the shake
    * so sprites move with the background.
    */
   private static void drawObjects() {
      int originX = cameraX - shakeX;
      int originY = cameraY - shakeY;

      for(int bucket = 0; bucket < 64; ++bucket) {
         for(int obj = spriteBuckets[bucket]; obj != -1; obj = objects[obj][16]) {
            int x = (objects[obj][5] >> 8) - originX;
            int y = (objects[obj][6] >> 8) - originY;
            int flags;
            // Object flag 32 adds draw flag 1, the mirrored variant.
            if((objects[obj][10] & 32) != 0) {
               flags = 65793;
            } else {
               flags = 65792;
            }

            setViewClip();
            switch(objects[obj][0]) {
            case 1:
            case 2:
            case 3: {
               // Rounds the angle to the nearest of 8 directions. Example: angle 100 gives 116 >>
               // 5 = 3; angle 250 gives 266 >> 5 = 8, & 7 = 0.
               int direction = objects[obj][7] + 16 >> 5 & 7;
               boolean enemy;
               if(objects[obj][0] == 3) {
                  enemy = true;
               } else {
                  enemy = false;
               }

               // A hit shows a single flinch frame, and the flag is cleared so it lasts one paint.
               if((objects[obj][10] & 16384) != 0) {
                  if(objects[obj][25] == 0) {
                     drawUnit(35, enemy, x, y - 1, 2, 8, direction);
                  } else {
                     drawUnit(36, enemy, x, y - 1, 2, 6, direction);
                  }

                  objects[obj][10] &= -16385;
                  break;
               }

               // Terrain 4 uses sheet 36 and faces direction 0, animating only while the walk flag
               // is set.
               if(objects[obj][13] == 4) {
                  if((objects[obj][10] & 8192) == 0) {
                     drawUnit(36, enemy, x, y, 0, 6, 0);
                     break;
                  }

                  drawUnit(36, enemy, x, y, frameTick % 6, 6, 0);
                  break;
               }

               // Dying units show the death frame given by the counter, capped at 7, lifted by
               // bobOffsets.
               if(objects[obj][2] == 8) {
                  int frame;
                  if((frame = objects[obj][9]) > 7) {
                     frame = 7;
                  }

                  drawUnit(38, enemy, x, y - bobOffsets[frame], frame, 7, 0);
               } else if(objects[obj][2] == 6) {
                  drawUnit(37, enemy, x, y, animCycle[(frameTick >> 2) + obj & 31], 7, 0);
               } else if((objects[obj][10] & 8192) == 0) {
                  switch(objects[obj][25]) {
                  case 0:
                     drawUnit(35, enemy, x, y, 1, 8, direction);
                     break;
                  case 1:
                     drawUnit(36, enemy, x, y, 0, 6, direction);
                     break;
                  default:
                     break;
                  }
               } else {
                  switch(objects[obj][25]) {
                  case 0:
                     drawUnit(35, enemy, x, y, frameTick & 7, 8, direction);
                     break;
                  case 1:
                     drawUnit(36, enemy, x, y, frameTick % 6, 6, direction);
                     break;
                  default:
                     break;
                  }
               }

               // Drawing the tracer clears flag 131072, so it appears for exactly one paint after
               // each shot.
               if((objects[obj][10] & 131072) != 0) {
                  objects[obj][10] &= -131073;
                  drawAimMarker(obj, x + 1, y - 16 + (objects[obj][25] << 2));
               }

               // Four corner brackets around the locked target pulse outward by 0, 1, 2, 1 pixels
               // over 8 frames.
               if(obj == lockTarget) {
                  y -= 15;
                  ++x;
                  int pulse;
                  if((pulse = frameTick >> 1 & 3) == 3) {
                     pulse = 1;
                  }

                  drawSpriteFrame(13, x - pulse - 3, y - pulse - 3, 0, 0, 98304);
                  drawSpriteFrame(13, x + pulse + 3, y - pulse - 3, 1, 0, 65536);
                  drawSpriteFrame(13, x - pulse - 3, y + pulse + 3, 0, 1, 32768);
                  drawSpriteFrame(13, x + pulse + 3, y + pulse + 3, 1, 1, 0);
               }

               if(debugMode) {
                  drawLabel("" + objects[obj][2] + "," + objects[obj][3], x, y + 3);
                  setViewClip();
                  if(objects[obj][15] != -1) {
                     if(objects[obj][15] < 8) {
                        graphics.setColor(65280);
                     } else {
                        graphics.setColor(16711680);
                     }

                     graphics.drawLine(x, y, hotspots[objects[obj][15]][0] - cameraX, hotspots[objects[obj][15]][1] - cameraY);
                  }
               }
               break;
            }
            case 6: {
               int bounce;
               // Bounce is the absolute table value for a 16-frame cycle; the shadow narrows as
               // the item rises.
               if((bounce = sinTable((frameTick & 15) << 4) >> 4) < 0) {
                  bounce = -bounce;
               }

               graphics.setColor(2105376);
               graphics.fillRect(x - 4 + (bounce >> 2), y, 8 - (bounce >> 1), 2);
               Sprite.drawSprite(graphics, CODII.sprites[14], x - 9, y - 30 - bounce, 0);
               break;
            }
            case 7:
               drawSpriteFrame(22, x, y, objects[obj][9] >> 1, 0, 65792);
               break;
            case 8:
               drawSpriteFrame(debrisSprites[objects[obj][1]], x, y - objects[obj][9], objects[obj][9] >> 1, 0, 65792);
               break;
            case 9:
               graphics.setColor(0);
               graphics.fillRect(x, y, 2, 2);
               // The grenade's shadow stays at ground level while the body is drawn 18 pixels up
               // plus an arc driven by its age.
               y -= 18 + (sinTable(objects[obj][9] << 3) >> 3);
               graphics.setColor(13684944);
               graphics.fillRect(x - 1, y - 1, 3, 4);
               graphics.setColor(6316128);
               graphics.fillRect(x, y, 2, 3);
               break;
            case 10:
               break;
            case 13:
               Sprite.drawSprite(graphics, CODII.sprites[104], x, y, 768);
               break;
            case 14:
               Sprite.drawSprite(graphics, CODII.sprites[102], x, y, 768);
               if((objects[obj][10] & 131072) != 0) {
                  objects[obj][10] &= -131073;
                  y += 3;
               }

               drawSpriteFrame(103, x, y - 10, objects[obj][9], 0, 768);
               break;
            case 15:
               Sprite.drawSprite(graphics, CODII.sprites[105], x, y - 6, 768);
               if((objects[obj][10] & 131072) != 0) {
                  objects[obj][10] &= -131073;
                  y -= 3;
               }

               drawSpriteFrame(106, x, y, objects[obj][9], 0, 768);
               break;
            case 18:
               Sprite.drawSprite(graphics, CODII.sprites[77], x, y + 10, 768);
               drawSpriteFrame(76, x, y, objects[obj][9], 0, 768);
               break;
            case 20:
               if((objects[obj][10] & 131072) != 0) {
                  objects[obj][10] &= -131073;
                  y -= 4;
               }

               Sprite.drawSprite(graphics, CODII.sprites[75], x, y - 5, 768);
               break;
            case 21:
               // The strike marker blinks a double ellipse and crosshair until its counter reaches
               // 50.
               if(objects[obj][9] < 50) {
                  if((frameTick & 2) != 0) {
                     graphics.setColor(16777215);
                  } else {
                     graphics.setColor(16711680);
                  }

                  drawEllipse(x, y, 48, 32, false);
                  drawEllipse(x, y, 24, 16, false);
                  graphics.fillRect(x, y - 18, 1, 36);
                  graphics.fillRect(x - 26, y, 52, 1);
               }
               break;
            case 22:
               // The type-22 marker blinks every frame from counter 30, every 2 frames before
               // that.
               if(objects[obj][9] >= 30) {
                  drawSpriteFrame(21, x, y, frameTick & 1, 0, 768);
                  break;
               }

               drawSpriteFrame(21, x, y, frameTick >> 1 & 1, 0, 768);
               break;
            case 56:
               Sprite.drawSprite(graphics, CODII.sprites[85], x, y, 65792);
               Sprite.drawSprite(graphics, CODII.sprites[86], x, y + 100, 65792);
               break;
            default: {
               short sprite;
               if((sprite = spriteByType[objects[obj][0] << 1]) != -1) {
                  Sprite.drawSprite(graphics, CODII.sprites[sprite], x, y, flags);
               }
               break;
            }
            }

            if(debugMode) {
               setViewClip();
               graphics.setColor(16777215);
               graphics.drawRect(x, y - 3, 0, 6);
               graphics.drawRect(x - 3, y, 6, 0);
            }
         }
      }

      graphics.setClip(0, 0, viewWidth, viewHeight);
   }

   /**
    * Tracer of random length 20 to 83 along the shot angle with y scaled to 3/4, plus a muzzle
    * flash sprite whose row follows the shooter's facing, mirrored for facings above 4.
    */
   private static void drawAimMarker(int obj, int x, int y) {
      int length = (randomBytes[randomIndex++ & 255] & 63) + 20;
      int angle = objects[obj][24];
      int facing = objects[obj][7] >> 5;
      int dirX = sinTable(angle);
      int cosValue;
      int dirY = ((cosValue = cosTable(angle)) >> 1) + (cosValue >> 2);
      int startX = dirX * length >> 9;
      int startY = dirY * length >> 9;
      int tailX = dirX >> 4;
      int tailY = dirY >> 4;
      setViewClip();
      graphics.setColor(16776960);
      graphics.drawLine(x + startX, y + startY, x + startX + tailX, y + startY + tailY);
      int sinValue;
      int flashX = ((sinValue = sinTable(angle)) >> 5) + (sinValue >> 6);
      int cosValue2;
      int flashY = ((cosValue2 = cosTable(angle)) >> 5) + (cosValue2 >> 6);
      if(facing > 4) {
         drawSpriteFrame(25, x + flashX, y + flashY, frameTick % 3, 8 - facing, 769);
         return;
      }

      drawSpriteFrame(25, x + flashX, y + flashY, frameTick % 3, facing, 768);
   }

   /**
    * Centres the arc's bounding box on (x, y).
    */
   private static void drawEllipse(int x, int y, int width, int height, boolean filled) {
      if(filled) {
         graphics.fillArc(x - (width >> 1), y - (height >> 1), width, height, 0, 360);
         return;
      }

      graphics.drawArc(x - (width >> 1), y - (height >> 1), width, height, 0, 360);
   }

   /**
    * Maps sheet numbers 35 to 38 onto the ally or enemy sheets. Example: direction 6, frame 1 of 8
    * draws row 2, frame 6, mirrored.
    */
   private static void drawUnit(int sprite, boolean enemy, int x, int y, int frame, int frameCount, int direction) {
      int spriteIndex;
      if(enemy) {
         spriteIndex = sprite - 35 + enemySpriteOffset;
      } else {
         spriteIndex = sprite - 35 + allySpriteOffset;
      }

      // directions above 4 reuse the mirrored frames of the opposite side
      if(direction > 4) {
         drawSpriteFrame(spriteIndex, x, y, frameCount - 1 - frame, 8 - direction, 65793);
         return;
      }

      drawSpriteFrame(spriteIndex, x, y, frame, direction, 65792);
   }

   /**
    * Draws one cell of a sprite, by frame index for framed sprites or by grid cell for plain
    * sheets; a missing sprite draws nothing.
    */
   static void drawSpriteFrame(int sprite, int x, int y, int column, int row, int flags) {
      if(CODII.sprites[sprite] == null) {
         return;
      }

      // Framed sprites number their frames row by row, row * columns + column.
      if(CODII.sprites[sprite].frameCount > 0) {
         int frame = row * CODII.sprites[sprite].columns + column;
         CODII.sprites[sprite].drawFrame(graphics, frame, x, y, flags);
         return;
      }

      short width = (short)CODII.sprites[sprite].cellWidth;
      short height = (short)CODII.sprites[sprite].cellHeight;
      // Anchor bits for plain sheets: 256 centres x, 32768 right-aligns, 512 centres y, 65536
      // bottom-aligns.
      if(flags != 0) {
         if((flags & 256) != 0) {
            x -= width >> 1;
         } else if((flags & 32768) != 0) {
            x -= width;
         }

         if((flags & 512) != 0) {
            y -= height >> 1;
         } else if((flags & 65536) != 0) {
            y -= height;
         }
      }

      // Cells more than one cell outside the view are skipped; the clip exposes just one cell
      // while the whole sheet is drawn shifted by the cell's column and row, so only that cell
      // shows.
      if(x >= -width && x <= viewWidth + width && y >= -height && y <= viewHeight + height) {
         int offsetX = column * width;
         int offsetY = row * height;
         if(y < 0) {
            graphics.setClip(x, 0, width, height + y);
         } else {
            graphics.setClip(x, y, width, height);
         }

         if((flags & 1) != 0) {
            graphics.setClip(x, y, width, height);
            graphics.clipRect(x, y, width, height);
            CODII.sprites[sprite].drawTransformed(graphics, x + width + offsetX - CODII.sprites[sprite].cellWidth, y - offsetY, flags);
            return;
         }

         CODII.sprites[sprite].drawTransformed(graphics, x - offsetX, y - offsetY, flags);
      }
   }

   /**
    * Adds random effects picked by ambientFlags around the view, each at a random point within 128
    * pixels of a point 128 pixels right and below the camera's corner, and only while the
    * simulation runs.
    */
   private static void spawnAmbient() {
      int oldX = cameraX;
      int oldY = cameraY;
      // Bit 1 skips two random bytes per frame, changing which values the other effects draw.
      if((ambientFlags & 1) != 0) {
         ++randomIndex;
         ++randomIndex;
      }

      int baseX = oldX + 128;
      int baseY = oldY + 128;
      if(sceneState == 0 && !debugMode) {
         int x;
         int y;
         // Bit 2 drops a shaking burst about one frame in four, only on open tiles not of terrain
         // kind 1.
         if((ambientFlags & 2) != 0 && (frameTick & 3) == (randomBytes[randomIndex++ & 255] & 3) && (x = baseX + randomBytes[randomIndex++ & 255]) < 256 && (y = baseY + randomBytes[randomIndex++ & 255]) < 2048 && !tileSolid[y >> 4][x >> 4] && tileFlags[y >> 4][x >> 4] >> 4 != 1) {
            shakeTimer = 8;
            createObject(7, x << 8, y << 8);
         }

         // Bits 16 and 32 scatter debris, subtype 1 and subtype 0, each on about one frame in
         // four.
         if((ambientFlags & 16) != 0 && (randomBytes[randomIndex++ & 255] & 3) == 1 && (x = baseX + randomBytes[randomIndex++ & 255]) < 256 && (y = baseY + randomBytes[randomIndex++ & 255]) < 2048) {
            short debris = createObject(8, x << 8, y << 8);
            objects[debris][1] = 1;
         }

         if((ambientFlags & 32) != 0 && (randomBytes[randomIndex++ & 255] & 3) == 1 && (x = baseX + randomBytes[randomIndex++ & 255]) < 256 && (y = baseY + randomBytes[randomIndex++ & 255]) < 2048) {
            createObject(8, x << 8, y << 8);
         }

         // Either bit 4 or 8 sends a type 56 in from the right every 16 frames.
         if((ambientFlags & 12) != 0 && (frameTick & 15) == 1) {
            createObject(56, baseX + viewWidth + 50 << 8, baseY + viewY + (randomBytes[randomIndex++ & 255] % viewHeight << 1) << 8);
         }
      }
   }

   /**
    * Fills 16-wide rows in order. Example: index 2050 gives column 2 and row 128, which is flag
    * row 0.
    */
   private static void addTile(int value) {
      int column = tileFillIndex % 16;
      int row;
      // the first 128 rows are tile graphics, the next 128 rows are tile flags
      if((row = (tileFillIndex - column) / 16) < 128) {
         tileCache[row][column] = Sprite.toSigned(value);
      } else {
         row -= 128;
         tileFlags[row][column] = Sprite.toSigned(value);
         // Solidity is derived as each flag byte arrives, so tileSolid always matches the loaded
         // flags.
         if((value & 15) <= 2) {
            tileSolid[row][column] = true;
         } else {
            tileSolid[row][column] = false;
         }
      }

      ++tileFillIndex;
   }

   /**
    * Opens /dat and skips to this level's entry in a table of two-byte little-endian offsets; it
    * then decodes runs until code 127, feeding addTile. Read errors are swallowed and leave the
    * tables as far as they were filled.
    */
   private static void loadTileData() {
      tileFillIndex = 0;
      InputStream in = host.getClass().getResourceAsStream("/dat");

      try {
         DataInputStream data = new DataInputStream(in);
         // Example: level 3 skips 6 bytes, reads its start offset, and skips start - 8 more.
         int offset = MenuScreen.levelIndex << 1;
         data.skipBytes(offset);
         int start = data.read() + (data.read() << 8);
         offset += 2;
         data.skipBytes(start - offset);
         int done = 0;

         // run-length data: 127 ends, above 127 a literal run, below a repeated value
         do {
            int code;
            if((code = data.read()) == 127) {
               done = 1;
            } else if(code > 127) {
               // Example: code 130 copies the next 3 bytes literally.
               code -= 127;

               do {
                  addTile(data.read());
               } while(--code > 0);
            } else {
               // Example: code 5 repeats the next byte 7 times.
               code += 2;
               int value = data.read();

               do {
                  addTile(value);
               } while(--code > 0);
            }
         } while(done == 0);
      } catch (Exception e) {
      }

      try {
         in.close();
      } catch (Exception e) {
      }
   }

   /**
    * Resets the interpreter to the script's start with no wait, group 0, no message and all
    * triggers clear.
    */
   private static void startScript(short[] code) {
      scriptCode = code;
      scriptLength = (short)scriptCode.length;
      scriptPos = 0;
      scriptGroup = 0;
      scriptWait = 0;
      triggerFlags = 0;
      waitTimer = 0;
      stopY = -1;
      messageId = -1;
      groupCount = 0;
      groupGoal = 0;
      System.out.println("=== Start Script ===");
      scriptCompacted = false;
   }

   /**
    * Runs script commands until one starts a wait or the script ends, after ticking the wait timer
    * and checking whether an awaited trigger arrived; all triggers are then cleared, so each is
    * seen by a single step.
    */
   private static void runScriptStep() {
      if(waitTimer > 0) {
         --waitTimer;
         if(waitTimer == 0) {
            triggerFlags |= 1;
         }
      }

      // Any one of the awaited bits ends the wait.
      if((triggerFlags & scriptWait) != 0) {
         scriptWait = 0;
      }

      if(musicRequest & (triggerFlags & 32) != 0) {
         musicRequest = false;
         SoundManager.stopMusic();
      }

      while(scriptPos < scriptLength && scriptWait == 0) {
         short opcode;
         // opcodes below 87 spawn an object of that type at the given position
         if((opcode = scriptCode[scriptPos++]) < 87) {
            // Spawn operands are pixels, shifted into 8.8; the object joins the current group.
            lastSpawned = createObject(opcode, scriptCode[scriptPos++] << 8, scriptCode[scriptPos++] << 8);
            objects[lastSpawned][19] = scriptGroup;
            continue;
         }

         switch(opcode) {
         // Operands are read before the dead check, so the word stream stays aligned even when the
         // command is skipped; -1 leaves a field unchanged.
         case 100: {
            short subtype = scriptCode[scriptPos++];
            short angle = scriptCode[scriptPos++];
            short state = scriptCode[scriptPos++];
            if((objects[lastSpawned][10] & 16777216) != 0) {
               break;
            }

            if(subtype != -1) {
               objects[lastSpawned][1] = subtype;
            }

            if(angle != -1) {
               objects[lastSpawned][7] = angle;
            }

            if(state != -1) {
               objects[lastSpawned][2] = state;
            }
            break;
         }
         case 101:
            scriptGroup = scriptCode[scriptPos++];
            break;
         case 102:
            // Opcode 102 starts the timer without waiting; a later opcode 107 can wait on bit 1.
            waitTimer = scriptCode[scriptPos++];
            break;
         case 103:
            levelFlags |= scriptCode[scriptPos++];
            break;
         case 104:
            levelFlags &= ~scriptCode[scriptPos++];
            break;
         case 105:
            objects[lastSpawned][10] |= scriptCode[scriptPos++];
            break;
         case 106:
            objects[lastSpawned][10] &= ~scriptCode[scriptPos++];
            break;
         case 107:
            // Clears the awaited bits first, so an event from before this command cannot end the
            // wait.
            scriptWait = scriptCode[scriptPos++];
            triggerFlags &= ~scriptWait;
            break;
         case 108:
            // Opcode 108 waits the given number of frames; 109 waits until the player climbs to
            // stopY.
            waitTimer = scriptCode[scriptPos++];
            scriptWait = 1;
            break;
         case 109:
            stopY = scriptCode[scriptPos++];
            scriptWait = 8;
            break;
         case 110:
            shakeTimer = scriptCode[scriptPos++];
            break;
         case 111:
            // Opens the briefing: records its time, wraps its text, freezes the scene and waits
            // for bit 4 from its dismissal.
            goalX = scriptCode[scriptPos++];
            goalY = scriptCode[scriptPos++];
            scriptTime = System.currentTimeMillis();
            showTitle();
            savedScene = sceneState;
            sceneState = 2;
            GameCanvas.showTicker(CODII.getWord(10), "", -1, textColor);
            scriptWait = 4;
            break;
         case 112:
            messageId = scriptCode[scriptPos++];
            // With CODII.cheatFlags bit 16 the rest of the script is cut down to messages and
            // briefings.
            if((CODII.cheatFlags & 16) != 0) {
               compactScript();
            }
            break;
         case 113:
            stopY = scriptCode[scriptPos++];
            break;
         case 114:
            targetX = scriptCode[scriptPos++];
            targetY = scriptCode[scriptPos++];
            break;
         case 115:
            // Opcodes 115 and 116 end the mission with results 2 and 1.
            CODII.inMission = false;
            MenuScreen.enterState(14, 0);
            CODII.state = 5;
            levelResult = 2;
            break;
         case 116:
            CODII.inMission = false;
            MenuScreen.enterState(14, 0);
            CODII.state = 5;
            levelResult = 1;
            break;
         case 117:
            // Scene 0 resumes play and requests that the music stop once the camera settles.
            sceneState = scriptCode[scriptPos++];
            if(sceneState == 0) {
               musicRequest = true;
            }
            break;
         case 118:
            ambientFlags |= scriptCode[scriptPos++];
            break;
         case 119:
            ambientFlags &= ~scriptCode[scriptPos++];
            break;
         case 120: {
            // Selects the first active member of a group for the commands that act on lastSpawned;
            // with none, lastSpawned keeps its value.
            short group = scriptCode[scriptPos++];

            for(int obj = activeHead; obj != -1; obj = objects[obj][4]) {
               if(objects[obj][19] == group) {
                  lastSpawned = (short)obj;
                  break;
               }
            }
            break;
         }
         case 121: {
            short x = scriptCode[scriptPos++];
            short y = scriptCode[scriptPos++];
            short flags = scriptCode[scriptPos++];

            int slot;
            // Fills the first unused ally hotspot (bit 0 set). The flags operand replaces bit 0
            // too, so it must be clear for units to claim the hotspot; a full table prints a
            // warning and adds nothing.
            for(slot = 0; slot < 8; ++slot) {
               if((hotspots[slot][2] & 1) != 0) {
                  hotspots[slot][0] = x;
                  hotspots[slot][1] = y;
                  hotspots[slot][2] = flags;
                  hotspots[slot][3] = -1;
                  break;
               }
            }

            if(slot == 8) {
               System.out.println("Hotspot space!");
            }
            break;
         }
         case 122: {
            short x = scriptCode[scriptPos++];
            short y = scriptCode[scriptPos++];
            short flags = scriptCode[scriptPos++];

            // Same for enemy hotspots 8 to 15, silently skipped when full.
            for(int slot = 8; slot < 16; ++slot) {
               if((hotspots[slot][2] & 1) != 0) {
                  hotspots[slot][0] = x;
                  hotspots[slot][1] = y;
                  hotspots[slot][2] = flags;
                  hotspots[slot][3] = -1;
                  break;
               }
            }
            break;
         }
         case 123:
            // Disables all ally hotspots and sends allies holding one back to state 0; opcode 124
            // does the same for enemies.
            for(int slot = 0; slot < 8; ++slot) {
               hotspots[slot][2] |= 1;
            }

            for(int obj = activeHead; obj != -1; obj = objects[obj][4]) {
               if(objects[obj][0] == 2 && objects[obj][15] != -1) {
                  objects[obj][15] = -1;
                  objects[obj][2] = 0;
               }
            }
            break;
         case 124:
            for(int slot = 8; slot < 16; ++slot) {
               hotspots[slot][2] |= 1;
            }

            for(int obj = activeHead; obj != -1; obj = objects[obj][4]) {
               if(objects[obj][0] == 3 && objects[obj][15] != -1) {
                  objects[obj][15] = -1;
                  objects[obj][2] = 0;
               }
            }
            break;
         case 125: {
            short minCount = scriptCode[scriptPos++];
            short maxCount = scriptCode[scriptPos++];

            // spawnEnemy raises the count itself, so this loop ends; removal stops once no unit is
            // left to send away.
            while(allyCount < minCount) {
               spawnEnemy(true);
            }

            System.out.println("Finished Creating");

            while(allyCount > maxCount && removeEnemy(true)) {
            }

            System.out.println("Done");
            break;
         }
         case 126: {
            short minCount = scriptCode[scriptPos++];
            short maxCount = scriptCode[scriptPos++];

            while(enemyCount < minCount) {
               spawnEnemy(false);
            }

            while(enemyCount > maxCount && removeEnemy(false)) {
            }
            break;
         }
         case 127:
            System.out.println("Script Marker " + scriptCode[scriptPos++]);
            break;
         case 128: {
            // Operands are column, row and tile id; the ring may already hold that tile, so the
            // whole buffer is repainted.
            short column = scriptCode[scriptPos++];
            short row = scriptCode[scriptPos++];
            tileCache[row][column] = (byte)scriptCode[scriptPos++];
            scrollCameraY();
            break;
         }
         case 129: {
            short left = scriptCode[scriptPos++];
            short top = scriptCode[scriptPos++];
            short width = scriptCode[scriptPos++];
            short height = scriptCode[scriptPos++];
            short solidity = scriptCode[scriptPos++];
            short terrain = scriptCode[scriptPos++];
            // Rewrites the cover nibble and the solid table, the terrain nibble, or both over a
            // tile rectangle; -1 leaves that part alone.
            if(solidity != -1) {
               for(short row = top; row < top + height; ++row) {
                  for(short column = left; column < left + width; ++column) {
                     tileFlags[row][column] = (byte)((tileFlags[row][column] & 240) + solidity);
                     if(solidity <= 2) {
                        tileSolid[row][column] = true;
                     } else {
                        tileSolid[row][column] = false;
                     }
                  }
               }
            }

            if(terrain != -1) {
               for(short row = top; row < top + height; ++row) {
                  for(short column = left; column < left + width; ++column) {
                     tileFlags[row][column] = (byte)((tileFlags[row][column] & 15) + (terrain << 4));
                  }
               }
            }
            break;
         }
         case 130:
            // Kills every unit or player-type object that is not holding a hotspot.
            for(int obj = activeHead; obj != -1; obj = objects[obj][4]) {
               if((objects[obj][0] == 3 || objects[obj][0] == 2 || objects[obj][0] == 1) && objects[obj][15] == -1) {
                  killObject(obj);
               }
            }
            break;
         case 131: {
            short terrain = scriptCode[scriptPos++];

            // Kills every unit or player-type object not standing on the given terrain kind.
            for(int obj = activeHead; obj != -1; obj = objects[obj][4]) {
               if((objects[obj][0] == 3 || objects[obj][0] == 2 || objects[obj][0] == 1) && tileFlags[objects[obj][6] >> 12][objects[obj][5] >> 12] >> 4 != terrain) {
                  killObject(obj);
               }
            }
            break;
         }
         case 132:
            // Pins the camera focus at the current view centre; opcode 133 releases it.
            targetX = cameraX + viewX;
            targetY = cameraY + viewY;
            break;
         case 133:
            targetX = -1;
            targetY = -1;
            break;
         case 134:
            cameraMinY = scriptCode[scriptPos++];
            break;
         case 135:
            cameraMaxY = scriptCode[scriptPos++];
            break;
         case 136:
            cameraMinY = -1;
            break;
         case 137:
            cameraMaxY = -1;
            break;
         case 138: {
            // Gives the player a weapon, selects it at once and resets the burst and any lock or
            // reticle.
            short weapon = scriptCode[scriptPos++];
            weaponMask |= 1 << weapon;
            objects[playerIndex][23] = weapon;
            ammoNameTimer = 30;
            resetWeaponTimer();
            lockTarget = -1;
            aimState = 0;
            break;
         }
         case 139: {
            short weapon = scriptCode[scriptPos++];
            // Takes a weapon away; if it was held, the next owned one is selected, or none.
            weaponMask &= ~(1 << weapon);
            if(objects[playerIndex][23] == weapon) {
               selectNextWeapon();
            }
            break;
         }
         case 140:
            cameraMode = scriptCode[scriptPos++];
            break;
         case 141: {
            short group = scriptCode[scriptPos++];

            // Flags the group across all 100 slots; inactive members are freed at once, active
            // ones at the start of the next updateObjects.
            for(int obj = 0; obj < 100; ++obj) {
               if(objects[obj][19] == group) {
                  objects[obj][10] |= 1;
               }
            }

            removeFlaggedObjects();
            break;
         }
         case 142:
            groupGoal = scriptCode[scriptPos++];
            break;
         case 143:
            startY = scriptCode[scriptPos++];
            break;
         case 144:
            startY = scriptCode[scriptPos++];
            scriptWait = 16;
            break;
         case 145:
            objects[lastSpawned][8] = scriptCode[scriptPos++];
            break;
         case 146: {
            short group = scriptCode[scriptPos++];
            short subtype = scriptCode[scriptPos++];
            short angle = scriptCode[scriptPos++];
            short state = scriptCode[scriptPos++];

            for(int obj = 0; obj < 100; ++obj) {
               // Changes subtype, angle or state for every living group member, with -1 leaving a
               // field unchanged.
               if(objects[obj][19] == group && (objects[obj][10] & 16777216) == 0) {
                  if(subtype != -1) {
                     objects[obj][1] = subtype;
                  }

                  if(angle != -1) {
                     objects[obj][7] = angle;
                  }

                  if(state != -1) {
                     objects[obj][2] = state;
                  }
               }
            }
            break;
         }
         case 147: {
            short group = scriptCode[scriptPos++];
            short speed = scriptCode[scriptPos++];

            for(int obj = 0; obj < 100; ++obj) {
               if(objects[obj][19] == group) {
                  objects[obj][8] = speed;
               }
            }
            break;
         }
         case 148: {
            short group = scriptCode[scriptPos++];
            short flags = scriptCode[scriptPos++];

            for(int obj = 0; obj < 100; ++obj) {
               if(objects[obj][19] == group) {
                  objects[obj][10] |= flags;
               }
            }
            break;
         }
         case 149: {
            short group = scriptCode[scriptPos++];
            short flags = scriptCode[scriptPos++];

            for(int obj = 0; obj < 100; ++obj) {
               if(objects[obj][19] == group) {
                  objects[obj][10] &= ~flags;
               }
            }
            break;
         }
         case 150: {
            short group = scriptCode[scriptPos++];
            short icon = scriptCode[scriptPos++];
            short text = scriptCode[scriptPos++];
            int found = -1;

            // Shows a briefing only when no member of the group remains on either list; dismissing
            // it then ends the mission with result 1. Otherwise nothing happens and the script
            // moves on.
            for(int obj = activeHead; obj != -1; obj = objects[obj][4]) {
               if(objects[obj][19] == group) {
                  found = obj;
                  break;
               }
            }

            if(found != -1) {
               break;
            }

            for(int obj = inactiveHead; obj != -1; obj = objects[obj][4]) {
               if(objects[obj][19] == group) {
                  found = obj;
                  break;
               }
            }

            if(found != -1) {
               break;
            }

            goalX = icon;
            goalY = text;
            scriptTime = System.currentTimeMillis();
            showTitle();
            savedScene = sceneState;
            sceneState = 2;
            GameCanvas.showTicker(CODII.getWord(10), "", -1, textColor);
            scriptWait = 4;
            pendingScript = true;
            break;
         }
         case 151:
            allyFireInterval = scriptCode[scriptPos++];
            enemyFireInterval = scriptCode[scriptPos++];
            break;
         default:
            // An unknown opcode sets levelFlags bit 4 and is skipped as a single word.
            levelFlags |= 4;
            System.out.println("Script Error!");
            break;
         }
      }

      triggerFlags = 0;
   }

   /**
    * Wraps the briefing text to the panel and sets the scroll limit to the text height minus viewY
    * plus 60.
    */
   static void showTitle() {
      MenuScreen.wrapText(CODII.getWord(goalY), MenuScreen.smallFont, hudWidth - 15);
      MenuScreen.scrollMax = MenuScreen.pageCount * MenuScreen.smallFont.getHeight() - viewY + 60;
   }

   /**
    * Starts the dying state, keeps the object out of collisions, frees any hotspot it held (the
    * player never claims one), and clears every lock and target pointing at it.
    */
   private static void killObject(int obj) {
      objects[obj][9] = 0;
      objects[obj][2] = 8;
      objects[obj][3] = 0;
      objects[obj][10] |= 1024;
      if(objects[obj][15] != -1 && obj != playerIndex) {
         hotspots[objects[obj][15]][3] = -1;
         objects[obj][15] = -1;
      }

      if(lockTarget == obj) {
         lockTarget = -1;
      }

      for(int other = activeHead; other != -1; other = objects[other][4]) {
         if(objects[other][20] == obj) {
            objects[other][20] = -1;
         }
      }

   }

   /**
    * Spawns an ally 50 pixels below the view or an enemy 50 pixels above it, clamped to the map,
    * at a random column whose tile is open and not terrain 2 or 5; the side's count goes up at
    * once.
    */
   private static void spawnEnemy(boolean ally) {
      int y;
      if(ally) {
         if((y = cameraY + viewHeight + 50) >= 2048) {
            y = 2047;
         }
      } else if((y = cameraY - 50) < 0) {
         y = 0;
      }

      int row = y >> 4;
      // Adding 128 to a signed byte and masking gives 0 to 255. Example: -128 gives 0, 127 gives
      // 255.
      int x = randomBytes[randomIndex++ & 255] + 128 & 255;

      for(int terrain = tileFlags[row][x >> 4] >> 4; tileSolid[row][x >> 4] || terrain == 5 || terrain == 2; terrain = tileFlags[row][x >> 4] >> 4) {
         x = randomBytes[randomIndex++ & 255] + 128 & 255;
      }

      if(ally) {
         lastSpawned = createObject(2, x << 8, y << 8);
      } else {
         lastSpawned = createObject(3, x << 8, y << 8);
      }

      objects[lastSpawned][19] = scriptGroup;
      if(ally) {
         ++allyCount;
      } else {
         ++enemyCount;
      }

   }

   /**
    * Sends away the first living unit of the side that is not already leaving, freeing its hotspot
    * and lowering the count; false when there is none.
    */
   private static boolean removeEnemy(boolean ally) {
      for(int obj = activeHead; obj != -1; obj = objects[obj][4]) {
         if((objects[obj][0] == 2 && ally || objects[obj][0] == 3 && !ally) && objects[obj][2] != 8 && objects[obj][2] != 4) {
            objects[obj][2] = 4;
            if(objects[obj][15] != -1) {
               hotspots[objects[obj][15]][3] = -1;
               objects[obj][15] = -1;
            }

            if(ally) {
               --allyCount;
            } else {
               --enemyCount;
            }

            return true;
         }
      }

      return false;
   }

   /**
    * Builds a full 256-step wave from a 64-entry quarter table, mirroring the second quarter and
    * negating the second half. Example: 100 reads entry 27, 200 reads minus entry 55.
    */
   private static int sinTable(int angle) {
      angle &= 255;
      return angle < 64?sinData[angle]:(angle < 128?sinData[127 - angle]:(angle < 192?-sinData[angle - 128]:-sinData[255 - angle]));
   }

   /**
    * Reads the same wave three quarter turns ahead.
    */
   private static int cosTable(int angle) {
      return sinTable((short)(angle + 192));
   }

   /**
    * Moves from from toward to by a weight of (cosTable(phase / 2) + 256) / 2, taken as a fraction
    * of 256 of the span.
    */
   private static int lerpAngle(int from, int to, int phase) {
      return from + ((to - from) * (cosTable(phase >> 1) + 256 >> 1) >> 8);
   }

   /**
    * Angles run clockwise from 0 pointing to negative y. Examples: (0, -10) gives 0, (10, 0) gives
    * 64, (0, 10) gives 128, (10, 10) gives 96.
    */
   private static int arcTan2(int dx, int dy) {
      return angleOf(dy, dx);
   }

   /**
    * Splits the circle into 8 octants of 256 units, adds 256 times the ratio of the smaller to the
    * larger component, and scales the 2048 total down to 256 steps; (0, 0) gives 0.
    */
   private static int angleOf(int y, int x) {
      int absY = Math.abs(y);
      int absX = Math.abs(x);
      if(y == 0 && x == 0) {
         return 0;
      }

      int base;
      int fraction;
      if(y < 0) {
         if(x > 0) {
            if(absY < absX) {
               base = 256;
               fraction = 256 - fixedDivide(absY, absX);
            } else {
               base = 0;
               fraction = fixedDivide(absX, absY);
            }
         } else if(absY < absX) {
            base = 1536;
            fraction = fixedDivide(absY, absX);
         } else {
            base = 1792;
            fraction = 256 - fixedDivide(absX, absY);
         }
      } else if(x > 0) {
         if(absY < absX) {
            base = 512;
            fraction = fixedDivide(absY, absX);
         } else {
            base = 768;
            fraction = 256 - fixedDivide(absX, absY);
         }
      } else if(absY < absX) {
         base = 1280;
         fraction = 256 - fixedDivide(absY, absX);
      } else {
         base = 1024;
         fraction = fixedDivide(absX, absY);
      }

      return (fraction + base) * 32 >> 8 & 255;
   }

   /**
    * Returns numerator * 256 / denominator computed in long; a zero denominator counts as 1.
    * Example: 3 and 4 give 192.
    */
   private static int fixedDivide(int numerator, int denominator) {
      long scaled = numerator;
      if(denominator == 0) {
         denominator = 1;
      }

      return (int)((scaled << 8) / denominator);
   }

   /**
    * Reads /tab: one byte is skipped, then the tables in this fixed order, which the file must
    * match. Read errors are swallowed, leaving later tables unset.
    */
   private static void loadTables() {
      String path = "/tab";

      try {
         tabStream = path.getClass().getResourceAsStream(path);
         tabReader = new DataInputStream(tabStream);
         tabReader.read();
         stepOrder = readShortArray();
         spriteTable = readIntArray();
         weapons = readIntArray();
         spriteByType = readShortArray();
         levelScripts = readShortArrays();
         objectTypes = readIntArrays();
         slotTable = readIntArrays();
         weaponInfo = readIntArrays();
         offsetTable = readIntArray();
         sinData = readShortArray();
         levelConfig = readIntArrays();
      } catch (Exception e) {
      }

      try {
         tabStream.close();
      } catch (Exception e) {
      }

      tabReader = null;
      tabStream = null;
   }

   /**
    * Two bytes, low first. Example: bytes 16 and 2 give 16 + 2 * 256 = 528.
    */
   private static short readShort() {
      try {
         return (short)(tabReader.read() + (tabReader.read() << 8));
      } catch (Exception e) {
         return 0;
      }
   }

   /**
    * Four bytes, lowest first.
    */
   private static int readInt() {
      try {
         int low = tabReader.read();
         int value = low + (tabReader.read() << 8);
         value = value + (tabReader.read() << 16);
         return value + (tabReader.read() << 24);
      } catch (Exception e) {
         return 0;
      }
   }

   /**
    * The length is a two-byte short, but each element is stored as four bytes and cut to a short.
    */
   private static short[] readShortArray() {
      short[] values = new short[readShort()];

      for(int i = 0; i < values.length; ++i) {
         values[i] = (short)readInt();
      }

      return values;
   }

   private static int[] readIntArray() {
      int[] values = new int[readShort()];

      for(int i = 0; i < values.length; ++i) {
         values[i] = readInt();
      }

      return values;
   }

   /**
    * An outer count, then for each inner array its own count and four-byte elements.
    */
   private static short[][] readShortArrays() {
      short[][] values = new short[readShort()][];

      for(int i = 0; i < values.length; ++i) {
         values[i] = new short[readShort()];

         for(int j = 0; j < values[i].length; ++j) {
            values[i][j] = (short)readInt();
         }
      }

      return values;
   }

   private static int[][] readIntArrays() {
      int[][] values = new int[readShort()][];

      for(int i = 0; i < values.length; ++i) {
         values[i] = new int[readShort()];

         for(int j = 0; j < values[i].length; ++j) {
            values[i][j] = readInt();
         }
      }

      return values;
   }

   // strips the rest of the script down to its message and briefing commands
   private static void compactScript() {
      if(scriptCompacted) {
         return;
      }

      // Starts at the 112 opcode just executed, two words back, and rewrites in place; output
      // never gets ahead of input, so no word is overwritten before it is read.
      int src = scriptPos - 2;
      int dst = scriptPos - 2;

      while(src < scriptLength) {
         short opcode;
         // Keeps a message below 247 with the first 108 wait after it; if another 112 comes first,
         // a 108 of 10 is inserted and that 112 is read again. Other words are dropped, scanned
         // one at a time.
         if((opcode = scriptCode[src++]) == 112) {
            short message;
            if((message = scriptCode[src++]) < 247) {
               scriptCode[dst++] = 112;
               scriptCode[dst++] = message;

               while(src < scriptLength) {
                  short next;
                  if((next = scriptCode[src++]) == 108) {
                     scriptCode[dst++] = 108;
                     scriptCode[dst++] = scriptCode[src++];
                     break;
                  }

                  if(next == 112) {
                     scriptCode[dst++] = 108;
                     scriptCode[dst++] = 10;
                     --src;
                     break;
                  }
               }
            }
            continue;
         }

         // Keeps a briefing whose icon is 0 to 2 and whose text is below 247; otherwise its
         // operand is read again as a possible opcode.
         if(opcode == 111) {
            short icon;
            if((icon = scriptCode[src++]) >= 0 && icon <= 2) {
               short text;
               if((text = scriptCode[src++]) < 247) {
                  scriptCode[dst++] = 111;
                  scriptCode[dst++] = icon;
                  scriptCode[dst++] = text;
                  continue;
               }

               --src;
               continue;
            }

            --src;
         }
      }

      // Shortening scriptLength ends the script after the last kept command.
      scriptLength = (short)dst;
      scriptCompacted = true;
   }
}
