/*
 * Drives a static, single-instance menu system: tick() reads CODII.keysPressed once per frame,
 * moves the highlighted item and, depending on screenState, either enters a new screen at once
 * with enterState or queues one with startTransition. render() then paints the current screen onto
 * the shared graphics field. Every value lives in static fields shared by these two methods, so
 * the constructor must run and graphics must be assigned before the first render. A screen change
 * slides in two halves: slideOffset climbs from 128 to 640 before the queued state is entered,
 * then from -512 back to 0 as the new screen slides in. Level loading is spread over frames by
 * loadLevel and loadNextStep, and long texts are wrapped once by wrapText into pageRanges and
 * later drawn by drawWrappedLines.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuScreen {
  /**
   * Index into CODII.saveData of the sound flag; 1 means sound on, 0 means off, as the options and
   * sound screens read and write it.
   */
  private static final int KEY_SOUND_ENABLED = 0;
  private static final int KEY_LANGUAGE = 1;
  /**
   * Save slot holding one completion bit per level index; bit n is set when level n has been
   * finished.
   */
  private static final int KEY_LEVEL_MASK = 2;
  /**
   * Per-level best times start at this slot, so level n's time lives in saveData[KEY_TIME_BASE +
   * n]; for example level 2 uses saveData[5]. A stored 0 means no time yet.
   */
  private static final int KEY_TIME_BASE = 3;

  /**
   * Set by the constructor; used only to call exit() after the title screen of state 22 has been
   * shown long enough.
   */
  static CODII owner;
  /**
   * Drawing target for every draw helper; nothing in this class assigns it.
   */
  static Graphics graphics;
  static int screenHeight;
  static int screenWidth;
  static int centerX;
  static int titleY;
  /**
   * Labels of the current screen's items, rebuilt by clearMenu and addMenuItem on every
   * enterState; holds at most six entries.
   */
  static String menuItems[];
  static int menuItemWidths[] = new int[6];
  /**
   * Word id of the header drawn by drawTitle; -1 means no header.
   */
  static int titleTextId;
  static int menuItemCount;
  /**
   * Current screen id, which selects the branch taken in tick, render and enterState.
   */
  static int screenState;
  /**
   * State and selection that enterState receives once the outgoing half of a slide finishes in
   * tick.
   */
  static int pendingAction;
  static int selectedIndex;
  static int pendingArg;
  /**
   * Slide position in units where 512 is one screen width: negative while a new screen slides in,
   * positive while the old one slides out, 0 at rest. Draw code converts it to pixels as
   * slideOffset * screenWidth / 512.
   */
  static int slideOffset;
  static int stepCounter;
  /**
   * True during the outgoing half of a slide; draw code uses it to negate the offset, so both
   * halves move content off and on at the left edge.
   */
  static boolean slideLeft;
  /**
   * Animation stage of the logo sprite drawn in drawBackground: 0 at rest, 1 leaving with the
   * screen, 2 kept off screen, 3 coming back. startTransition advances it for the level-select
   * screens, and drawBackground finishes stages 1 and 3.
   */
  static int transitionStage;
  static String subtitle;
  /**
   * Remaining reveal steps on the result screen of state 32; while it is nonzero drawTitle hides
   * the header.
   */
  static int slideSteps;
  static int idleTicks;
  static int scrollY;
  static int scrollMax;
  /**
   * Moment the title screen was first drawn; state 22 exits four seconds after it.
   */
  static long stateStartMillis;
  /**
   * Counts ticks; also reset when the slot grid selection changes, and its low bits drive the
   * blink and redraw timing in render.
   */
  static int frameCount;
  static boolean firstRun;
  /**
   * Level index chosen on the slot grid; it selects the row of levelTable and
   * GameWorld.levelConfig and the best-time save slot.
   */
  static int levelIndex = 0;
  static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  static final Font smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
  static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  static final Font mediumBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  static final Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
  static boolean titleShown = false;
  /**
   * Line height of smallFont; most text layout here steps by this value.
   */
  static final int fontHeight = smallFont.getHeight();
  /**
   * Each row holds the [start, end) character range of one wrapped line produced by wrapText; at
   * most 64 lines are kept, and pageCount says how many rows are filled.
   */
  static short pageRanges[][] = new short[64][2];
  static short pageCount;
  /**
   * Row of levelTable for the level being loaded; its length plus ten fixed steps gives
   * levelSteps, and loadStep counts steps done.
   */
  static int levelPath[];
  static int levelSteps;
  static int loadStep;
  /**
   * Bit i is set when group i on the level-group screen (state 19) can be opened; recomputed by
   * updateCounts.
   */
  static int optionMask;
  /**
   * Per-group number of level cells in GameWorld.slotTable and of finished levels, shown as
   * "done/total" on the group screen.
   */
  static int totalCounts[] = new int[4];
  static int doneCounts[] = new int[4];
  /**
   * Level bits that may be started even though not yet finished; built by updateCounts and tested
   * together with the completion bits.
   */
  static int extraMask;
  /**
   * Slot grid cursor: selectedLevel is the group (row of slotTable), selectedSlot the chosen row 0
   * or 1, selectedColumn the cell 0 to 2.
   */
  static int selectedLevel;
  static int selectedSlot;
  static int selectedColumn;
  static boolean newRecord;
  /**
   * Geometry of the scrolling text box used by drawList and layoutText.
   */
  static int listX;
  static int listY;
  static int listWidth;
  static int listHeight;
  /**
   * Page of the help text being shown, 0 to 3; text ids are 37 + helpPage or 46 + helpPage.
   */
  static int helpPage;
  /**
   * Starts one second in the past so the first render counts as stale.
   */
  static long lastFrameMillis = -1000L;
  /**
   * Gates drawBackground; render sets it before any drawing.
   */
  static boolean needsRedraw = false;
  static int lastOffset = -1;
  static int lastScroll = -1;
  static int lastSelectionKey = -1;

  /**
   * Anchor used by drawWrappedLines and drawTextBlock, chosen by their alignmentIndex: 0 left, 1
   * centred, 2 right.
   */
  static final int textAlignments[] = {
      Graphics.TOP | Graphics.LEFT, Graphics.TOP | Graphics.HCENTER, Graphics.TOP | Graphics.RIGHT
  };

 /**
  * One row per level index; each entry is an object type whose two sprites,
  * GameWorld.spriteByType[type * 2] and [type * 2 + 1], loadNextStep loads after its ten fixed
  * steps.
  */
 static final int levelTable[][] = {
     { 
       42, 45, 50, 56, 33, 34, 69, 70,
       71, 53, 54, 55, 79, 5
     }, {
       5, 50, 69, 70, 71, 72, 30, 31,
       32, 33, 47
     }, {
       5, 41, 82, 57, 13, 76, 77, 44,
       85, 56, 69, 72, 15
     }, {
       5, 82, 57, 35, 36, 37, 60, 20,
       14, 85
     }, {
       5
     }, {
       5, 50, 69, 70, 71, 72, 30, 31,
       32, 33, 47, 15
     }, {
       5, 69, 70, 71, 72
     }, {
       5, 69, 70, 71, 72
     }, {
       5, 85, 37, 35, 36, 77, 76, 75,
       38, 15
     },
     {
       5, 37, 36, 58, 59, 60, 82, 57,
       85, 18
     },
     {
       5, 40, 41, 58, 59, 60, 85, 86,
       61, 20, 80
     },
     {
       5, 59, 60, 69, 70, 71, 72, 80,
       49, 67, 24, 25, 18, 14
     },
     {
       5
     },
     {
       5
     },
     {
       5
     },
     {
       5, 69, 70, 71, 72, 61, 29, 15,
       20, 18, 14
     },
     {
       5
     }
 };

 /**
  * Copies screen geometry from GameCanvas and stores the reference in a static field. The list box
  * is inset from the edges; for example a 176x208 screen gives a 136-pixel-wide box of height 208
  * - 54 - 10 = 144.
  */
 MenuScreen(CODII gameRef) {
   owner = gameRef;
   firstRun = true;
   screenWidth = GameCanvas.screenWidth;
   screenHeight = GameCanvas.screenHeight;
   centerX = GameCanvas.halfWidth;
   titleY = GameCanvas.halfHeight;
   listX = 15;
   listWidth = screenWidth - 40;
   listY = 39;
   listHeight = (screenHeight - 54) - 10;
 }

 /**
  * Per-frame logic. While a slide runs, input is ignored: an incoming slide moves from -512 to 0
  * in four ticks of 128, and an outgoing one goes 128, 256, 384, 512, 640 and at 640 enters the
  * queued state. At rest the generic up and down bits move the highlight with wraparound, and the
  * state switch then handles confirm (0x20a00) and back (0x400).
  */
 static void tick() {
   frameCount++;
   if (slideOffset < 0) {
     slideOffset += 128;
     return;
   }
   if (slideOffset > 0) {
     slideOffset += 128;
     if (slideOffset >= 640)
       enterState(pendingAction, pendingArg);
     return;
   }
   if (slideOffset == 0)
     idleTicks++;
   // Moves the highlight up; from the first item it wraps to the last.
   if ((CODII.keysPressed & 0x4004) != 0) {
     selectedIndex--;
     if (selectedIndex < 0)
       selectedIndex = menuItemCount - 1;
   }
   // Moves the highlight down; past the last item it wraps to 0.
   if ((CODII.keysPressed & 0x100008) != 0) {
     selectedIndex++;
     if (selectedIndex == menuItemCount)
       selectedIndex = 0;
   }
   switch (screenState) {
     case 0:
       // Language screen: the highlighted index becomes the language and is saved; state 1 then
       // forwards straight to the main menu.
       if ((CODII.keysPressed & 0x20a00) != 0) {
         CODII.selectLanguage(selectedIndex);
           CODII.saveData[KEY_LANGUAGE] = selectedIndex;
         CODII.writeSaveData();
         startTransition(1, 0);
       }
       // Back from the language screen goes to the title screen of state 22, which exits the
       // program after its delay, so the start time is recorded first.
       if ((CODII.keysPressed & 0x400) != 0) {
       stateStartMillis = System.currentTimeMillis();
       startTransition(22, 0);
     }
       // Any key refreshes the ticker with the two localized labels of the highlighted language,
       // so they follow the highlight.
       if (CODII.keysPressed != 0)
         GameCanvas.showTicker(CODII.LOCALIZED_STRINGS[1][selectedIndex], CODII.LOCALIZED_STRINGS[2][selectedIndex], -1, 0xeffbde);
       return;

     case 1:
       return;

     case 2:
       if ((CODII.keysPressed & 0x20a00) != 0) {
         // Main menu items map to states 19, 3, 4, 6 and 17 in order.
         switch (selectedIndex) {
           case 0:
             startTransition(19, 0);
             break;

           case 1:
             startTransition(3, 0);
             break;

           case 2:
             startTransition(4, 0);
             break;

           case 3:
             startTransition(6, 0);
             break;
             
           case 4:
             startTransition(17, 0);
             break;
         }
         return;
       }
       break;

     case 3:
       if ((CODII.keysPressed & 0x20a00) != 0) {
         switch (selectedIndex) {
           case 0:
                 // Opens the sound screen with the current setting highlighted: sound on (1)
                 // preselects item 0, off preselects item 1.
                 startTransition(10, 1 - CODII.saveData[KEY_SOUND_ENABLED]);
             break;

           case 1:
             startTransition(25, 0);
             break;
         }
       }
       // Back returns to the screen that led here, with that screen's item reselected: item 2 of
       // the pause menu during a mission, otherwise item 1 of the main menu.
       if ((CODII.keysPressed & 0x400) != 0) {
         if (CODII.inMission) {
           startTransition(8, 2);
           return;
         }
         startTransition(2, 1);  
         return;
       }
       break;

     case 4:
       if ((CODII.keysPressed & 0x20a00) != 0) {
         helpPage = 0;
         // Item 0 opens help state 15 and item 1 opens state 16, each starting from page 0.
         startTransition(15 + selectedIndex, 0);
       }
       if ((CODII.keysPressed & 0x400) != 0) {
         if (CODII.inMission) {
           startTransition(8, 1);
           return;
         }
         startTransition(2, 2);
         return;
       }
       break;

     case 5:
       if ((CODII.keysPressed & 0x20a00) != 0) {
         // This screen has no items, so confirm enters the scroller of state 6 immediately instead
         // of sliding.
         enterState(6, 0);
       }
       if ((CODII.keysPressed & 0x400) != 0) {
         startTransition(2, 3);
         return;
       }
       break;

     case 6:
       if ((CODII.keysPressed & 0x20a00) != 0)
         enterState(7, 0);
       if ((CODII.keysPressed & 0x400) != 0)
         startTransition(2, 3);
       // Auto-scrolls two pixels per tick and moves on once all lines plus eight spare lines have
       // passed the visible band; for example 10 lines of 16 pixels on a 208-pixel screen end at
       // 18 * 16 + 114 = 402, after 201 ticks.
       scrollY += 2;
       if (scrollY >= (pageCount + 8) * mediumFont.getHeight() + screenHeight - 54 - 40)
         enterState(7, 0);
       return;

     case 7:
       if ((CODII.keysPressed & 0x400) != 0)
         startTransition(2, 3);
       scrollY += 2;
       // Same scroller with two spare lines; when done it returns to the main menu with item 3
       // highlighted.
       if (scrollY >= (pageCount + 2) * mediumFont.getHeight() + screenHeight - 54 - 40)
         enterState(2, 3);
       return;

     case 8:
       if ((CODII.keysPressed & 0x20a00) != 0) {
         switch (selectedIndex) {
           // Item 0 resumes play: control goes back to game state 6, music stops and keys are
           // cleared so the confirm press does not reach the game, and the ticker shows labels
           // that depend on GameWorld.sceneState. Back below does the same.
           case 0:
             CODII.state = 6;
             if (GameWorld.sceneState == 2)
               GameWorld.showTitle();
             SoundManager.stopMusic();
             GameCanvas.resetKeys();
             if (GameWorld.sceneState == 2) {
               GameCanvas.showTicker(CODII.getWord(10), "", -1, GameWorld.textColor);
               break;
             }
             GameCanvas.showTicker(CODII.getWord(42), CODII.getWord(28), 40, GameWorld.textColor);
             break;

           case 1:
             startTransition(4, 0);
             break;

           case 2:
             startTransition(3, 0);
             break;

           case 3:
             startTransition(11, 0);
             break;
         }
       }
       if ((CODII.keysPressed & 0x400) != 0) {
         CODII.state = 6;
         if (GameWorld.sceneState == 2)
           GameWorld.showTitle();
         SoundManager.stopMusic();
         GameCanvas.resetKeys();
         if (GameWorld.sceneState == 2) {
           GameCanvas.showTicker(CODII.getWord(10), "", -1, GameWorld.textColor);
           return;
         }
         GameCanvas.showTicker(CODII.getWord(42), CODII.getWord(28), 40, GameWorld.textColor);
         return;
       }
       break;

     case 10:
       if ((CODII.keysPressed & 0x20a00) != 0) {
           // Item 0 stores 1 (on) and item 1 stores 0 (off), and the value is saved before it is
           // applied.
           CODII.saveData[KEY_SOUND_ENABLED] = 1 - selectedIndex;
         CODII.writeSaveData();
           // Turning sound off stops music and every playing sound; turning it on outside a
           // mission also sets CODII.timer to 15, as the first visit to the main menu does.
           if (CODII.saveData[KEY_SOUND_ENABLED] == 0) {
           CODII.sound.enabled = false;
           SoundManager.stopMusic();
           CODII.sound.stopAll();
         } else {
           if (!CODII.inMission)
             CODII.timer = 15;
           CODII.sound.enabled = true;
         }
         startTransition(3, 0);
       }
       if ((CODII.keysPressed & 0x400) != 0) {
         startTransition(3, 0);
         return;
       }
       break;

     case 11:
       if ((CODII.keysPressed & 0x20a00) != 0) {
         // Item 0 cancels back to the pause menu; item 1 leaves the mission and returns to the
         // main menu.
         if (selectedIndex == 0)
           startTransition(8, 3);
         else {
           CODII.inMission = false;
           startTransition(2, 0);
         }
       }
       if ((CODII.keysPressed & 0x400) != 0) {
         startTransition(8, 3);
         return;
       }
       break;

     case 12:
       // Scrolls with held keys, four pixels per tick, within the range set by layoutText.
       scroll(4, false);
       if ((CODII.keysPressed & 0x20a00) != 0)
         enterState(2, 0);
       return;

     case 13:
       // Confirm starts level loading directly; back slides to the slot grid with the current row
       // highlighted.
       if ((CODII.keysPressed & 0x20a00) != 0)
         enterState(23, 0);
       if ((CODII.keysPressed & 0x400) != 0)
         startTransition(20, selectedSlot);
       break;

     case 14:
       // Waits 30 ticks while render closes the curtain, then picks the next screen from
       // GameWorld.levelResult.
       stepCounter++;
       if (stepCounter > 30) {
         newRecord = false;
         if (CODII.sprites[3] == null)
           loadImages();
         if (GameWorld.levelResult == 1) {
           enterState(31, 0);
           return;
         }
         if (GameWorld.levelResult == 2) {
           enterState(32, 0);
           // A time is stored when it beats the saved one or when none is saved (0); for example a
           // first finish of level 2 always writes saveData[5] and sets newRecord.
           if (GameWorld.elapsedTime < CODII.saveData[KEY_TIME_BASE + levelIndex] || CODII.saveData[KEY_TIME_BASE + levelIndex] == 0) {
             newRecord = true;
               CODII.saveData[KEY_TIME_BASE + levelIndex] = GameWorld.elapsedTime;
           }
           // Marks the level finished and saves, then updateCounts refreshes group unlocks and
           // counts for the group screen.
           CODII.saveData[KEY_LEVEL_MASK] |= 1 << levelIndex;
           CODII.writeSaveData();
           updateCounts();
           return;
         }
         enterState(2, 0);
         return;
       }
       break;

     case 15:
     case 16:
       scroll(4, false);
       // Confirm turns pages up to page 3, re-wrapping the page's text; on the last page the
       // ticker drops its left label because no further page exists.
       if (helpPage < 3 && (CODII.keysPressed & 0x20a00) != 0) {
         helpPage++;
         if (screenState == 15)
           layoutText(37 + helpPage);
         else
           layoutText(46 + helpPage);
         if (helpPage == 3)
           GameCanvas.showTicker("", CODII.getWord(11), -1, 0xeffbde);
         else
           GameCanvas.showTicker(CODII.getWord(10), CODII.getWord(11), -1, 0xeffbde);
       }
       if ((CODII.keysPressed & 0x400) != 0) {
         // Back returns to the help menu with the matching item highlighted: 0 for state 15, 1 for
         // state 16.
         startTransition(4, screenState - 15);
         return;
       }
       break;

    case 17:
      if((CODII.keysPressed & 0x20a00) != 0)
      {
        // Item 0 cancels back to the main menu on its last item; item 1 goes to the title screen,
        // which then exits.
        if(selectedIndex == 0)
          startTransition(2, 4);
        else
        {
          stateStartMillis = System.currentTimeMillis();
          startTransition(22, 0);
        }
      }
      if((CODII.keysPressed & 0x400) != 0)
      {
        startTransition(2, 4);
        return;
      }
      break;

    case 19:
      // Confirm is ignored for groups whose optionMask bit is clear.
      if ((CODII.keysPressed & 0x20a00) != 0 && (optionMask & 1 << selectedIndex) != 0) {
         selectedLevel = selectedIndex;
         selectedColumn = 0;
         startTransition(20, 0);
      }
      if ((CODII.keysPressed & 0x400) != 0) {
         startTransition(2, 0);
         return;
      }
      break;

    case 20:
      // These keys override the generic wraparound above: the grid has fixed rows, so up selects
      // row 0, and down selects row 1 only when slotTable entry 6 is not -1, that is when a second
      // row exists.
      if ((CODII.keysPressed & 0x4004) != 0) {
         selectedIndex = 0;
         selectedColumn = 0;
         frameCount = 0;
      }
      if (GameWorld.slotTable[selectedLevel][6] != -1 && (CODII.keysPressed & 0x100008) != 0) {
         selectedIndex = 1;
         selectedColumn = 0;
         frameCount = 0;
      }
      if ((CODII.keysPressed & 0x10001) != 0 && selectedColumn > 0) {
         selectedColumn--;
         frameCount = 0;
      }
      // Cells of row r start at slotTable index r * 5 + 2, so moving right checks that the next
      // cell exists; for example row 1, column 1 is index 8 and moving right needs index 9 to be
      // other than -1.
      if ((CODII.keysPressed & 0x40002) != 0 && selectedColumn < 2 && GameWorld.slotTable[selectedLevel][(selectedIndex * 5 + 2 + selectedColumn) + 1] != -1) {
         selectedColumn++;
         frameCount = 0;
      }
      if ((CODII.keysPressed & 0x20a00) != 0) {
         selectedSlot = selectedIndex;
         levelIndex = GameWorld.slotTable[selectedLevel][selectedSlot * 5 + 2 + selectedColumn];
         // The chosen level starts only if it is finished or unlocked in extraMask; CODII.state is
         // set to 5 as the briefing screen is queued.
         if (((CODII.saveData[KEY_LEVEL_MASK] | extraMask) & (1 << levelIndex)) != 0) {
           startTransition(13, 0);
           CODII.state = 5;
         }
      }
      if ((CODII.keysPressed & 0x400) != 0) {
         startTransition(19, selectedLevel);
         return;
      }
      break;

     case 22:
       // Exits once drawTitleScreen has drawn at least once and four seconds have passed since
       // that first draw.
       if (System.currentTimeMillis() - stateStartMillis > 4000L && titleShown) {
         owner.exit();
         return;
       }
       break;

     case 23:
       // Loads one step per tick so the progress bar can be drawn between steps; when every step
       // is done the level is started and control passes to game state 6.
       if (!loadNextStep()) {
         GameWorld.initLevel();
         CODII.inMission = true;
         CODII.state = 6;
         return;
       }
       break;

     case 24: 
       return;

    case 25:
       if((CODII.keysPressed & 0x20a00) != 0)
       {
           // Item 1 resets the save data, saves it and re-enables sound; every answer and back
           // return to the options menu on item 1.
           if(selectedIndex == 0)
           {
             startTransition(3, 1);
           } else
           {
             CODII.resetSaveData();
             CODII.writeSaveData();
             if(!CODII.inMission)
               CODII.timer = 15;
             CODII.sound.enabled = true;
             startTransition(3, 1);
           }
       }
       if((CODII.keysPressed & 0x400) != 0)
         startTransition(3, 1);
       break;


     case 31:
       if ((CODII.keysPressed & 0x20a00) != 0) {
         // Music stops on any choice; item 0 reloads the same level, item 1 returns to the slot
         // grid, item 2 to the main menu.
         SoundManager.stopMusic();
         switch (selectedIndex) {
           case 0:
             startTransition(23, 0);
             break;

           case 1:
             startTransition(20, selectedSlot);
             break;

           case 2:
             startTransition(2, 0);
             break;
         }
         return;
       }
       break;

     case 32:
       if ((CODII.keysPressed & 0x20a00) != 0) {
         SoundManager.stopMusic();
         startTransition(20, selectedSlot);
         return;
       }
       break;
   }
 }

 /**
  * For example 83456 ms gives 1 minute, 23 seconds and 45 hundredths, so "1:23.45"; 5070 ms gives
  * "0:05.07" because single digits get a leading zero.
  */
 private static String formatTime(long timeMs) {
   // Expand time: M:SS.HH
   long minutes = timeMs / 60000L;
   long seconds = (timeMs % 60000L) / 1000L;
   long hundredths = (timeMs % 1000L) / 10L;

   String result = minutes + ":";
   if (seconds < 10L)
     result += "0";
   result += seconds + ".";
   if (hundredths < 10L)
     result += "0";
   result += hundredths;

   return result;
 }

 /**
  * Draws one row of the slot grid at height y: a button background, the row's text at x + 37, the
  * weapon frame at x, and three level cells 24 pixels apart. Only the highlighted row passes real
  * column numbers to drawIcon; other rows pass -1, so the selection frame appears only on the
  * highlighted row.
  */
 private static void drawMenuItem(int x, int y, int weapon, int item) {
   // Level cells sit two text lines and 19 pixels below the row top.
   int iconY = y + (fontHeight << 1) + 19;
   // Both slide halves give a non-positive offset, so rows leave and enter from the left.
   int offset = (slideOffset * screenWidth) / 512;
   if (slideLeft)
     offset = -offset;
   graphics.setFont(titleFont);
   if (item == selectedIndex) {
     Sprite.drawSprite(graphics, CODII.sprites[6], offset, y - 3, 0);
     CODII.getWord(GameWorld.weaponInfo[weapon][1]);

     graphics.setColor(0);
   } else {
     Sprite.drawSprite(graphics, CODII.sprites[5], offset, y - 3, 0);
     graphics.setColor(0xced5da);
   }
   graphics.setColor(0xced5da);
   graphics.setFont(smallFont);
   graphics.drawString(CODII.getWord(GameWorld.weaponInfo[weapon][2]), x + 37 + offset, (y + 18) - 4, Graphics.TOP | Graphics.LEFT);//Model
   graphics.drawString(CODII.getWord(GameWorld.slotTable[selectedLevel][item * 5]), x + 37 + offset,
                                        ((y + 18) + fontHeight) - 4, Graphics.TOP | Graphics.LEFT);//Description
   GameWorld.drawSpriteFrame(10, x + offset, y + 21, GameWorld.weaponInfo[weapon][0], 0, 0);
   drawIcon(GameWorld.slotTable[selectedLevel][item * 5 + 2], x + 37 + offset, iconY, selectedIndex != item ? -1 : 0);
       drawIcon(GameWorld.slotTable[selectedLevel][item * 5 + 3], x + 37 + offset + 24, iconY, selectedIndex != item ? -1 : 1);
       drawIcon(GameWorld.slotTable[selectedLevel][item * 5 + 4], x + 37 + offset + 48, iconY, selectedIndex != item ? -1 : 2);
 }

 /**
  * Paints the current screen, and in state 32 also advances the staged reveal. The default case
  * covers the plain menus drawn by drawMenu.
  */
 static void render() {
   needsRedraw = false;
   if (System.currentTimeMillis() - lastFrameMillis > 333L)
     needsRedraw = true;
   lastFrameMillis = System.currentTimeMillis();
   if (lastOffset != slideOffset)
     needsRedraw = true;
   if (lastScroll != scrollY + slideSteps)
     needsRedraw = true;
   // Whatever the checks above decided, the flag is set here, so drawBackground repaints on every
   // frame.
   needsRedraw = true;
 	    lastOffset = slideOffset;
 	    lastScroll = slideSteps + scrollY;
 	    lastSelectionKey = selectedIndex + (helpPage << 8);
   int y;
   switch (screenState) {
     default:
       drawBackground();
       drawMenu();
       return;

     case 6:
       // Text starts 20 pixels above the bottom and rises as scrollY grows; the clip keeps it
       // between the header (y 34) and the ticker area.
       y = screenHeight - 20 - scrollY;
       drawBackground();
       drawTitle();
       graphics.setClip(0, 34, screenWidth, (screenHeight - 54) - 40);
       graphics.setColor(0xeffbde);
       graphics.setFont(mediumFont);
       // Lines step by the small font height while the medium font is set; three fixed strings
       // follow at 2, 4 and 6 medium lines below the wrapped text.
       drawWrappedLines(CODII.getWord(41), centerX, y, smallFont.getHeight(), 1);
       graphics.drawString("www.publisher.example", centerX, (y - 4) + (pageCount + 2) * mediumFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
       graphics.drawString("help@publisher.example", centerX, (y - 4) + (pageCount + 4) * mediumFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
       graphics.drawString(CODII.versionText, centerX, (y - 4) + (pageCount + 6) * mediumFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
       return;

     case 7:
       y = screenHeight - 20 - scrollY;
       drawBackground();
       drawTitle();
       graphics.setClip(0, 34, screenWidth, (screenHeight - 54) - 40);
       graphics.setColor(0xeffbde);
       graphics.setFont(mediumFont);
       drawWrappedLines(CODII.getWord(246), centerX, y, smallFont.getHeight(), 1);
       // Restores the full clip so later drawing is not cut to the text band.
       graphics.setClip(0, 0, CODII.screenWidth, CODII.screenHeight);
       return;

     case 10:
       drawBackground();
       drawMenu();
       return;

     case 12:
       drawList(27);
       return;

     case 13:
     {
       // This screen adds no items, so menuItemCount is 0 and the stagger is a full 128; for
       // example on a 176-pixel screen the entering offset is -176 + 128 = -48 at the start of the
       // slide and is clamped to 0 once the slide passes -128 (-44 + 128 = 84).
       int offset = (slideOffset * screenWidth) / 512;
       if (slideLeft)
         offset = -offset - 128 / (menuItemCount + 1);
       else
         offset += 128 / (menuItemCount + 1);
       if (offset > 0)
         offset = 0;
       drawBackground();
       drawTitle();
       graphics.setColor(0xeffbde);
       graphics.setFont(smallBoldFont);
       int weapon = GameWorld.slotTable[selectedLevel][selectedSlot * 5 + 1];
       int item = GameWorld.slotTable[selectedLevel][selectedSlot * 5];
       int level = GameWorld.slotTable[selectedLevel][selectedSlot * 5 + 2 + selectedColumn];
       int x = 0;
       y = 0;
       // Level names use every second word id: level 3 reads word 73.
       drawTextBlock(CODII.getWord(67 + (level << 1)), smallBoldFont, offset + 7, 37, screenWidth - 7, 0);
       GameWorld.drawSpriteFrame(10, (screenWidth >> 1) + (offset << 1), 37 + fontHeight,
           GameWorld.weaponInfo[weapon][0], 0, 256);
       graphics.setFont(smallFont);
       int y2;
       // y2 is just below the weapon sprite for the three text lines; y1 is three lines further
       // down for the best-time line.
       int y1 = (y2 = CODII.sprites[10].cellHeight + 37 + 4 + fontHeight) - 4 + fontHeight * 3;
       for (int i = 0; i < 5; i++) {
         graphics.setColor(0);
         x = -1; y = -1;
         // Four black offset passes draw an outline, the last pass draws the text itself
         switch (i) {
         case 0:
           x = 0; y = -1;
           break;
         case 1:
           x = 0; y = 1;
           break;
         case 2:
           x = -1; y = 0;
           break;
         case 3:
           x = 1; y = 0;
           break;
         case 4:
           graphics.setColor(255, 255, 204);
           x = 0; y = 0;
           break;
         }
         // The text moves with twice the slide offset, so it leaves and arrives faster than the
         // heading.
         int x2 = x + (offset << 1);
         graphics.drawString(CODII.getWord(GameWorld.weaponInfo[weapon][1]), (screenWidth >> 1) + x2, (y2 - 4 + y), Graphics.TOP | Graphics.HCENTER);//Title
         graphics.drawString(CODII.getWord(GameWorld.weaponInfo[weapon][2]), (screenWidth >> 1) + x2, ((y2 - 4) + fontHeight + y), Graphics.TOP | Graphics.HCENTER);//Model
         graphics.drawString(CODII.getWord(item), (screenWidth >> 1) + x2, ((y2 - 4) + (fontHeight << 1) + y), Graphics.TOP | Graphics.HCENTER);//Description
         // A finished level shows its formatted best time; otherwise the placeholder word 243 is
         // drawn only if it still fits to the right of the centre.
         if ((CODII.saveData[KEY_LEVEL_MASK] & 1 << level) != 0) {
           graphics.drawString(CODII.getWord(25) + ": " + formatTime(CODII.saveData[KEY_TIME_BASE + level]), (x2 + 7 + 37 + offset), y1 + y, Graphics.TOP | Graphics.LEFT);//Best time
         } else if (smallFont.stringWidth(CODII.getWord(25) + ": " + CODII.getWord(243)) + centerX + offset < screenWidth) {
           graphics.drawString(CODII.getWord(25) + ": " + CODII.getWord(243), (44 + offset + x2), y1 + y, Graphics.TOP | Graphics.LEFT);//Best time
         }
       }
       return;
     }

     case 14:
       graphics.setColor(0);
       graphics.setClip(0, 0, screenWidth, screenHeight);
       // Two black bars grow from the top and bottom over 30 ticks; at stepCounter 15 each covers
       // a quarter of the height, and at 30 each covers half, closing the screen.
       graphics.fillRect(0, 0, screenWidth, (titleY * stepCounter) / 30);
       graphics.fillRect(0, screenHeight - (titleY * stepCounter) / 30, screenWidth, titleY);
       graphics.setFont(mediumBoldFont);
       graphics.setColor(0);
       if (GameWorld.levelResult == 1) {
         // Each message is drawn first in black one pixel down and right, then in white, giving a
         // drop shadow; the word comes from GameWorld.levelResult.
         graphics.drawString(CODII.getWord(21), (centerX + 1), ((-4 + titleY) + 1) + mediumBoldFont.getHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
         graphics.setColor(0xffffff);
         graphics.drawString(CODII.getWord(21), centerX, (-4 + titleY) + mediumBoldFont.getHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
         return;
       }
       if (GameWorld.levelResult == 2) {
         graphics.drawString(CODII.getWord(22), (centerX + 1), ((-4 + titleY) + 1) + mediumBoldFont.getHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
         graphics.setColor(0xffffff);
         graphics.drawString(CODII.getWord(22), centerX, (-4 + titleY) + mediumBoldFont.getHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
         return;
       } else {
         graphics.drawString(CODII.getWord(3), (centerX + 1), ((-4 + titleY) + 1) + mediumBoldFont.getHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
         graphics.setColor(0xffffff);
         graphics.drawString(CODII.getWord(3), centerX, (-4 + titleY) + mediumBoldFont.getHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
         return;
       }

     case 15:
       drawList(37 + helpPage);
       return;

     case 16:
       drawList(46 + helpPage);
       return;

     case 19:
       drawBackground();
       drawMenu();
       return;

     case 20:
       {
          // Every 16th tick since the last cursor change requests a redraw.
          if ((frameCount & 0xf) == 0) {
             needsRedraw = true;
          }
          drawBackground();
          drawTitle();
          y = 34;
          graphics.setColor(0xeffbde);
          graphics.setFont(titleFont);
          int weapon = GameWorld.slotTable[selectedLevel][1];
          // With only one row (entry 6 is -1) the row moves down 38 pixels to sit centred; a
          // second row is drawn 76 pixels below the first.
          if (GameWorld.slotTable[selectedLevel][6] == -1) {
             y += 38;
          }
          drawMenuItem(15, y, weapon, 0);
          int secondWeapon;
          if ((secondWeapon = GameWorld.slotTable[selectedLevel][1 * 5 + 1]) != -1) {
             weapon = secondWeapon;
             y += 76;
             drawMenuItem(15, y, weapon, 1);
          }
          graphics.setFont(titleFont);
          graphics.setColor(0xced5da);
          return;
       }

     case 22:
       drawTitleScreen();
       return;

     case 23:
       // Items are drawn and then covered by the black fill, so the screen shows only the heading
       // and the progress bar.
       drawMenu();
       int gap = mediumBoldFont.getHeight();
       y = (50 * screenHeight) / 100;
       graphics.setClip(0, 0, screenWidth, screenHeight);
       graphics.setColor(0);
       graphics.fillRect(0, 0, screenWidth, screenHeight);
       graphics.setFont(mediumBoldFont);
       graphics.setColor(0);
       graphics.drawString(CODII.getWord(3), (centerX + 1), ((-4 + y) + 1) - gap * 3 / 2, Graphics.BOTTOM | Graphics.HCENTER);
       graphics.setColor(0xffffff);
       graphics.drawString(CODII.getWord(3), centerX, (-4 + y) - gap * 3 / 2, Graphics.BOTTOM | Graphics.HCENTER);
       // Progress is scaled to 256; for example step 4 of 24 draws 256 * 4 / 24 = 42.
       CODII.drawProgressBar(graphics, (256 * loadStep) / levelSteps);
       return;

     case 24:
       return;

     case 32:
     {
       drawBackground();
       drawTitle();
       int level = GameWorld.slotTable[selectedLevel][selectedSlot * 5 + 2 + selectedColumn];
       int offset = (slideOffset * screenWidth) / 512;
       int y1;
       if (slideLeft) {
         offset = -offset;
         y1 = 34 + drawSubtitle(15 + offset);
       } else {
        // enterState starts this screen with four reveal steps. Each time the incoming slide
        // reaches rest with steps left, one step is used and a new slide starts: step 4 brings in
        // the subtitle, step 3 the elapsed-time line, step 1 the best-time line. This depends on
        // render running every frame.
        if(slideOffset==0 && slideSteps>0){
          slideSteps--;
          slideOffset=-512;
          offset=(slideOffset * screenWidth) / 512;
        }
         if (slideSteps >= 4)
           y1 = 34 + drawSubtitle(15 + offset);
         else
           y1 = 34 + drawSubtitle(15);
       }
       if (offset > 0)
         offset = 0;
       graphics.setColor(0xeffbde);
       graphics.setFont(smallFont);
       int leftOffset;
       // While 4 or more steps remain the elapsed line is pushed a full width off screen; at 3 it
       // slides in with the offset and after that it stays still.
       if (slideSteps >= 4)
         leftOffset = screenWidth;
       else if (slideSteps >= 3 || slideLeft)
         leftOffset = offset;
       else
         leftOffset = 0;
       graphics.drawString(CODII.getWord(24), 15 + leftOffset, y1 - 4, Graphics.TOP | Graphics.LEFT);
       graphics.drawString(formatTime(GameWorld.elapsedTime), 15 + leftOffset + (75 * screenWidth) / 100, y1 - 4, Graphics.TOP | Graphics.RIGHT);
       // The best-time line waits until 1 step remains and then slides in; tick has already stored
       // a new record, so it shows the updated time.
       if (slideSteps >= 2)
         leftOffset = screenWidth;
       else if (slideSteps >= 1 || slideLeft)
         leftOffset = offset;
       else
         leftOffset = 0;
       graphics.drawString(CODII.getWord(25), 15 + leftOffset, (y1 + fontHeight) - 4, Graphics.TOP | Graphics.LEFT);
       graphics.drawString(formatTime(CODII.saveData[KEY_TIME_BASE + level]), 15 + leftOffset + (75 * screenWidth) / 100,
                           (y1 + fontHeight) - 4, Graphics.TOP | Graphics.RIGHT);
       // The record notice appears only after every line has settled, and blinks with bit 2 of
       // frameCount, that is four ticks on and four off.
       if (newRecord && slideOffset == 0 && slideSteps == 0) {
         graphics.setColor(0xe8b443);
         graphics.setFont(mediumBoldFont);
         if ((frameCount & 4) == 4)
           graphics.drawString(CODII.getWord(26), 15, (y1 + (fontHeight * 5) / 2) - 4, Graphics.TOP | Graphics.LEFT);
       }
       break;
     }
   }
 }

 /**
  * Starts the outgoing half of a slide and queues the target. It also moves the logo stage: going
  * to the slot grid or group screen from stage 0 starts the logo leaving (stage 1), a second step
  * into the slot grid keeps it hidden (stage 2), and any other target from stage 2 brings it back
  * (stage 3).
  */
 private static void startTransition(int action, int arg) {
   slideOffset = 128;
   pendingAction = action;
   pendingArg = arg;
   slideLeft = true;
   switch (action) {
     case 20:
       if (transitionStage == 0) {
         transitionStage = 1;
         return;
       }
       if (transitionStage == 1) {
         transitionStage = 2;
         return;
       }
       break;
     case 19:
       if (transitionStage == 0) {
         transitionStage = 1;
         return;
       }
       break;

     default:
       if (transitionStage == 2)
         transitionStage = 3;
       break;
   }
 }

 //State reset
 static void enterState(int state, int selectIndex) {
   // Resets all per-screen fields before the switch fills in the new screen's items, header and
   // ticker. Starting slideOffset at -512 makes every new screen slide in over four ticks,
   // including screens entered directly without startTransition.
   clearMenu();
   screenState = state;
   selectedIndex = selectIndex;
   titleTextId = -1;
   subtitle = null;
   slideOffset = -512;
   stepCounter = 0;
   slideLeft = false;
   idleTicks = 0;
   menuItemCount = 0;
   slideSteps = 0;
   // Clears the ticker first, because some states set none of their own.
   GameCanvas.showTicker("", "", 0, 0xeffbde);
   resetScroll();
   switch (screenState) {
     case 0:
       // Lists every language in LOCALIZED_STRINGS[0]; addMenuItem keeps only the first six.
       for (int i = 0; i < CODII.LOCALIZED_STRINGS[0].length; i++)
         addMenuItem(CODII.LOCALIZED_STRINGS[0][i]);
       GameCanvas.showTicker(CODII.LOCALIZED_STRINGS[1][0], CODII.LOCALIZED_STRINGS[2][0], -1, 0xeffbde);
       return;

     case 1:
       enterState(2, 0);
       return;

     case 2:
       titleTextId = 14;
       addMenuItem(CODII.getWord(29));
       addMenuItem(CODII.getWord(6));
       addMenuItem(CODII.getWord(8));
       addMenuItem(CODII.getWord(9));
       addMenuItem(CODII.getWord(12));
       GameCanvas.showTicker(CODII.getWord(1), "", -1, 0xeffbde);
       // CODII.timer is set to 15 only on the first visit to the main menu.
       if (firstRun) {
         firstRun = false;
         CODII.timer = 15;
       }
       // Reloads the menu images when level loading has freed them, as after returning from play.
       if (CODII.sprites[3] == null) { 
         loadImages();
         return;
       }
       break;

     case 3:
       titleTextId = 6;
       addMenuItem(CODII.getWord(13));
       
        // The second options item is offered only outside a mission, so during a mission only the
        // sound item exists.
        if (!CODII.inMission){
          addMenuItem(CODII.getWord(50));
        }
       GameCanvas.showTicker(CODII.getWord(1), CODII.getWord(11), -1, 0xeffbde);
       return;

     case 4:
       titleTextId = 8;
       addMenuItem(CODII.getWord(44));
       addMenuItem(CODII.getWord(45));
       GameCanvas.showTicker(CODII.getWord(1), CODII.getWord(11), -1, 0xeffbde);
       return;

     case 5:
       titleTextId = 9;
       GameCanvas.showTicker(CODII.getWord(1), CODII.getWord(11), -1, 0xeffbde);
       return;

     case 6:
       titleTextId = 9;
       layoutText(41);
       GameCanvas.showTicker(CODII.getWord(10), CODII.getWord(11), -1, 0xeffbde);
       return;

     case 7:
       titleTextId = 7;
        layoutText(246);
        GameCanvas.showTicker("", CODII.getWord(11), -1, 0xeffbde);
       return;

     case 8:
       titleTextId = 28;
       addMenuItem(CODII.getWord(10));
       addMenuItem(CODII.getWord(8));
       addMenuItem(CODII.getWord(6));
       addMenuItem(CODII.getWord(14));
       GameCanvas.showTicker(CODII.getWord(1), CODII.getWord(11), -1, GameWorld.textColor);
       return;

     case 10:
       titleTextId = 13;
       addMenuItem(CODII.getWord(16));
       addMenuItem(CODII.getWord(17));
       GameCanvas.showTicker(CODII.getWord(1), CODII.getWord(11), -1, 0xeffbde);
       return;

     case 11:
        titleTextId = 33;
        addMenuItem(CODII.getWord(34));
        addMenuItem(CODII.getWord(35));
        GameCanvas.showTicker(CODII.getWord(1), CODII.getWord(11), -1, 0xeffbde);
       return;

     case 12:
        layoutText(27);
        GameCanvas.showTicker(CODII.getWord(1), "", -1, 0xeffbde);
        return;

     case 13:
       titleTextId = 245;
       GameCanvas.showTicker(CODII.getWord(10), CODII.getWord(11), -1, 0xeffbde);
       return;

     case 14:
       return;

     case 15:
       titleTextId = 44;
       layoutText(37 + helpPage);
       if (helpPage == 3) {
         GameCanvas.showTicker("", CODII.getWord(11), -1, 0xeffbde);
         return;
       } else {
         GameCanvas.showTicker(CODII.getWord(10), CODII.getWord(11), -1, 0xeffbde);
         return;
       }

     case 16:
       titleTextId = 45;
       layoutText(46 + helpPage);
       if (helpPage == 3) {
         GameCanvas.showTicker("", CODII.getWord(11), -1, 0xeffbde);
         return;
       } else {
         GameCanvas.showTicker(CODII.getWord(10), CODII.getWord(11), -1, 0xeffbde);
         return;
       }

    case 17:
      titleTextId = 32;
      addMenuItem(CODII.getWord(34));
      addMenuItem(CODII.getWord(35));
      GameCanvas.showTicker(CODII.getWord(1), CODII.getWord(11), -1, 0xeffbde);
      return;

     case 19:
       GameCanvas.showTicker(CODII.getWord(1), CODII.getWord(11), -1, 0xeffbde);
       // Counts are refreshed before the items are built, so drawMenu shows the current unlock
       // state; the four labels are the numbers 1942 to 1945.
       updateCounts();
       
       for(int i=0;i<4;i++)
         addMenuItem(Integer.toString(1942+i));
       titleTextId = 238;
        return;
        
     case 20:
       GameCanvas.showTicker(CODII.getWord(1), CODII.getWord(11), -1, 0xeffbde);
       titleTextId = 240;
       // No labels are added here; the item count is set directly to the number of grid rows so
       // the generic wraparound in tick stays within them.
       menuItemCount = GameWorld.slotTable[selectedLevel][6] != -1 ? 2 : 1;
       frameCount = 0;
       return;

     case 22:
       // Frees every sprite slot below 112 and all audio, then loads only the two title images;
       // clearing titleShown lets drawTitleScreen restart the exit timer.
       for (int i = 0; i < 112; i++)
         CODII.unloadSprite(i);
       SoundManager.stopMusic();
       CODII.sound.stopAll();
       CODII.loadSprite(0);
       CODII.loadSprite(1);
       titleShown = false;
       return;

     case 23:
       // Frees the menu images and prepares the step-by-step level load run by state 23.
       unloadAll();
       loadLevel();
       GameCanvas.showTicker("", "", -1, 0xeffbde);
       return;

     case 24:
       return;

     case 25:
       titleTextId = 50;
       addMenuItem(CODII.getWord(34));
       addMenuItem(CODII.getWord(35));
       GameCanvas.showTicker(CODII.getWord(1), CODII.getWord(11), -1, 0xeffbde);
       break;

     case 31:
       titleTextId = 21;
       addMenuItem(CODII.getWord(23));
       addMenuItem(CODII.getWord(240));
       addMenuItem(CODII.getWord(14));
       CODII.sound.playMusic(GameWorld.musicFiles[3], false);
       GameCanvas.showTicker(CODII.getWord(1), "", -1, 0xeffbde);
       return;

     case 32:
       titleTextId = 22;
       CODII.sound.playMusic(GameWorld.musicFiles[2], false);
       GameCanvas.showTicker(CODII.getWord(10),"", -1, 0xeffbde);
       // Starts the four-step staged reveal handled in render.
       slideSteps = 4;
       return;
   }
 }

 /**
  * Draws the title screen on black; the second image is clipped to end 17 pixels below the centre.
  * The start time is recorded only on the first draw, so the four-second delay counts from when
  * the screen first appears.
  */
 private static void drawTitleScreen() {
   graphics.setClip(0, 0, screenWidth, screenHeight);
   graphics.setColor(0);
   graphics.fillRect(0, 0, screenWidth, screenHeight);
   Sprite.drawSprite(graphics, CODII.sprites[0], centerX, titleY, 768);
   graphics.setClip(0, 0, screenWidth, titleY + 17);
   Sprite.drawSprite(graphics, CODII.sprites[1], centerX, titleY - 17, 256);
   graphics.setColor(0xffffff);
   graphics.setClip(0, 0, screenWidth, screenHeight);
   graphics.setFont(CODII.boldFont);   
   graphics.drawString(CODII.copyrightText, centerX, (-4 + titleY) - 80, Graphics.TOP | Graphics.HCENTER);
   graphics.drawString(CODII.copyrightUrl, centerX, (-4 + titleY) + 80, Graphics.TOP | Graphics.HCENTER);
   if (!titleShown)
       stateStartMillis = System.currentTimeMillis();
   titleShown = true;   
 }

 /**
  * Draws one level cell as an 18x15 box. An id of -1 is an empty cell and draws nothing. The
  * marker is sprite 7 for a finished level, sprite 8 for one unlocked by extraMask and sprite 9
  * otherwise. A double white frame marks the selected column; callers pass -1 for rows that are
  * not highlighted, which never matches selectedColumn.
  */
 private static void drawIcon(int objectId, int x, int y, int column) {
   if (objectId == -1)
     return;
   if (CODII.sprites[5] != null) {
     graphics.setClip(x, y, 18, 15);
     Sprite.drawSprite(graphics, CODII.sprites[5], x + 9, y + 7, 768);
     graphics.setClip(0, 0, screenWidth, screenHeight);
   } else {
     graphics.setColor(0);
     graphics.fillRect(x, y, 18, 15);
   }
   graphics.setColor(0);
   graphics.drawRect(x, y, 18, 15);
   graphics.setColor(0xced5da);
   if ((CODII.saveData[KEY_LEVEL_MASK] & (1 << objectId)) != 0)
     Sprite.drawSprite(graphics, CODII.sprites[7], x + 9 + 1, y + 7, 768);
   else if ((extraMask & (1 << objectId)) != 0)
     Sprite.drawSprite(graphics, CODII.sprites[8], x + 9 + 1, y + 7, 768);
   else
     Sprite.drawSprite(graphics, CODII.sprites[9], x + 9, y + 7, 768);
   if (column == selectedColumn) {
     graphics.setColor(0xffffff);
     graphics.drawRect(x, y, 18, 15);
     graphics.drawRect(x + 1, y + 1, 16, 13);
   }
 }

 private static void clearMenu() {
   if (menuItems != null)
     menuItems = null;
   // Each screen gets a fresh six-slot array, matching the limit in addMenuItem.
   menuItems = new String[6];
   menuItemCount = 0;
 }

 private static void addMenuItem(String text) {
   // A seventh item is dropped with a console message, so the array bound is never exceeded.
   if (menuItemCount == 6) {
     System.out.println("Too many menu items");
     return;
   }
   menuItems[menuItemCount] = text;
   menuItemWidths[menuItemCount] = 0;
   // The width is the sum of the character widths plus 15 pixels of margin.
   for (int i = 0; i < text.length(); i++)
     menuItemWidths[menuItemCount] += smallFont.charWidth(text.charAt(i));

   menuItemWidths[menuItemCount] += 15;
   menuItemCount++;
 }

 private static void drawBackground() {
   // Skipped when needsRedraw is false, which leaves the previous frame's background in place.
   if (!needsRedraw)
     return;
   if (CODII.sprites[3] != null) {
     // A background image shorter than the screen would leave stale pixels below it, so the screen
     // is cleared to black first.
     if (CODII.sprites[3].height < GameCanvas.screenHeight) {
       graphics.setColor(0);
       graphics.fillRect(0, 0, screenWidth, screenHeight);
     }
     Sprite.drawSprite(graphics, CODII.sprites[3], 0, 0, 0x4000);
   } else {
     // Without the menu background, as in the pause menu during play, the game scene is painted
     // behind the menu.
     GameWorld.paint();
   }
   if (CODII.sprites[11] != null) {
     int logoOffset = 0;
     // During stage 1 the logo follows the outgoing slide; when the next screen starts entering it
     // jumps a full width off screen and moves to stage 2. Stage 3 keeps it off while leaving,
     // brings it back with the incoming slide, and returns to stage 0 at rest.
     if (transitionStage == 1) {
       if (slideLeft)
         logoOffset = -((slideOffset * screenWidth) / 512);
       else {
         logoOffset = -((512 * screenWidth) / 512);
         transitionStage = 2;
       }
     } else if (transitionStage == 2)
       logoOffset = -((512 * screenWidth) / 512);
     else if (transitionStage == 3)
       if (slideLeft)
         logoOffset = -((512 * screenWidth) / 512);
       else if (slideOffset != 0)
         logoOffset = (slideOffset * screenWidth) / 512;
       else
         transitionStage = 0;
     Sprite.drawSprite(graphics, CODII.sprites[11], logoOffset + centerX, GameCanvas.tickerY - 2, 0x10100);
   }
 }

 private static void drawMenu() {
   // The offset is clamped to at most 0 so items never move right of their resting place.
   int offset = ((slideOffset * screenWidth) / 512);
   int itemHeight = smallBoldFont.getHeight() + 3;
   if (slideLeft)
     offset = -offset;
   if (offset > 0)
     offset = 0;
   int y = 34 + drawSubtitle(15 + offset);
   graphics.setFont(smallBoldFont);
   for (int item = 0; item < menuItemCount; item++) {
     int menuX;
     // Items are staggered by up to 128 units: when leaving, lower items lag behind; when
     // entering, upper items arrive first. For example with 4 items and an offset of -88 while
     // leaving, item 3 computes -88 + 96 = 8, which is clamped to 0.
     if (slideLeft)
       menuX = offset + (item * 128) / menuItemCount;
     else
       menuX = offset + ((menuItemCount - item) * 128) / menuItemCount;
     if (menuX > 0)
       menuX = 0;
     int btnOffset;
     if (CODII.sprites[5] != null) {
       btnOffset = CODII.sprites[5].width;
       if (item == selectedIndex) {
         Sprite.drawSprite(graphics, CODII.sprites[6], menuX, y - 3, 0);
         graphics.setColor(0);
       } else {
         Sprite.drawSprite(graphics, CODII.sprites[5], menuX, y - 3, 0);
         graphics.setColor(0xced5da);
       }
     } else {
       // Without button images, plain rectangles of 70% (highlighted) or 65% of the screen width
       // stand in, and the 65% width also places the group indicator.
       if (item == selectedIndex) {
         int rectWidth = (screenWidth * 70) / 100;
         graphics.setColor(0xd3d3d3);
         graphics.fillRect(menuX, y - 2, rectWidth, itemHeight);
         graphics.setColor(0);
       } else {
         int rectWidth = (screenWidth * 65) / 100;
         graphics.setColor(0);
         graphics.fillRect(menuX, y - 2, rectWidth, itemHeight);
         graphics.setColor(0xced5da);
       }
       btnOffset = (screenWidth * 65) / 100;
     }
     graphics.drawString(menuItems[item], 15 + menuX, (-4 + y), Graphics.TOP | Graphics.LEFT);
     // On the group screen an indicator sits 20 pixels left of the button's right edge: a
     // lock-style sprite 9 for a locked group, sprite 7 when every level is done, otherwise the
     // "done/total" text.
     if (screenState == 19) {
       int countX = btnOffset - 20 + menuX;
       if ((optionMask & 1 << item) == 0)
         Sprite.drawSprite(graphics, CODII.sprites[9], countX, y - 2, 0x100);
       else if (doneCounts[item] == totalCounts[item])
         Sprite.drawSprite(graphics, CODII.sprites[7], countX, y - 3, 0x100);
       else
         graphics.drawString("" + doneCounts[item] + "/" + totalCounts[item], countX, (-4 + y), Graphics.TOP | Graphics.HCENTER);
     }
     // Rows are 20 pixels apart.
     y += 20;
   }
   // The header is drawn after the items so it covers any that slide under it.
   drawTitle();
 }

 /**
  * Returns the vertical space the subtitle used, which pushes the items down; for example
  * fontHeight 14 gives (17 * 3) / 2 = 25. It returns 0 while subtitle is null, which enterState
  * sets.
  */
 private static int drawSubtitle(int textStartX) {
   if (subtitle != null) {
     graphics.setColor(0xced5da);
     graphics.setFont(mediumBoldFont);
     drawTextBlock(subtitle, mediumFont, textStartX, 34, screenWidth - 15, 0);
     return ((fontHeight + 3) * 3) / 2;
   }
   return 0;
 }

 private static void drawTitle() {
   if (CODII.sprites[4] != null)
   {
       Sprite.drawSprite(graphics, CODII.sprites[4], 0, 0, 0);
   }
   // The header is hidden while the result screen still has reveal steps left.
   if (titleTextId != -1 && slideSteps == 0) {
     int y = (slideOffset * screenWidth) / 512;
     if (slideLeft)
       y = -y;
     if (y > 0)
       y = 0;
     if (menuItemCount != 0) {
       if (slideLeft)
         y += 128 / menuItemCount;
       else
         y += ((menuItemCount - 1) * 128) / menuItemCount;
       if (y > 0)
         y = 0;
     }
     // Turns the horizontal slide into a small vertical one; for example y = -176 on a 176-pixel
     // screen with fontHeight 14 lifts the header by 28 pixels, moving it off the top.
     int titleTop = ((y * fontHeight) * 2) / screenWidth;
     if (CODII.sprites[4] == null) {
       graphics.setColor(0xe6e2d5);
       graphics.fillRect(0, titleTop, screenWidth, 25);
     }
     graphics.setFont(mediumBoldFont);
     graphics.setColor(0x484848);
     graphics.drawString(CODII.getWord(titleTextId).toUpperCase(), centerX, titleTop, Graphics.TOP | Graphics.HCENTER);
     return;
   }
 }

 private static void resetScroll() {
   scrollY = 0;
   scrollMax = 0;
 }

 /**
  * With useKeysPressed the text moves once per press, otherwise on every tick a key is held.
  * scrollY is clamped to scrollMax first and to 0 second, so when the text is shorter than the box
  * and scrollMax is negative the result is 0.
  */
 static void scroll(int amount, boolean useKeysPressed) {
   if (useKeysPressed) {
     if ((CODII.keysPressed & 4) != 0)
       scrollY -= amount;
     if ((CODII.keysPressed & 8) != 0)
       scrollY += amount;
   } else {
     if ((CODII.keysNow & 4) != 0)
       scrollY -= amount;
     if ((CODII.keysNow & 8) != 0)
       scrollY += amount;
   }
   if (scrollY >= scrollMax)
     scrollY = scrollMax;
   if (scrollY < 0)
     scrollY = 0;
 }

 /**
  * Wraps the text into pageRanges and sets how far it can scroll; for example 20 lines of 14
  * pixels in a 144-pixel box gives 280 - 144 + 10 = 146. The extra 40 matches the 40 pixels
  * drawList takes off the box when the background image is loaded. Wrapping also sets scrollY to
  * 0.
  */
 private static void layoutText(int textId) {
   String text = CODII.getWord(textId);
   wrapText(text, smallFont, listWidth - 15);
   scrollMax = pageCount * smallFont.getHeight() - listHeight + 10;
   if (CODII.sprites[3] != null)
     scrollMax += 40;
 }

 /**
  * Draws text wrapped earlier by layoutText, so textId must match the id given to layoutText,
  * since pageRanges holds character positions of that string. The text scrolls up by scrollY and
  * slides sideways with the transition.
  */
 private static void drawList(int textId) {
   int y = ((slideOffset * screenWidth) / 512);
   if (slideLeft)
     y = -y;
   int boxHeight = listHeight;
   drawBackground();
   drawTitle();
   graphics.setFont(smallFont);
   if (CODII.sprites[3] == null) {
     graphics.setClip(0, 0, screenWidth, screenHeight);
     graphics.setColor(0);
     graphics.fillRect(listX - 2, listY, listWidth + 4, listHeight);
   } else
     boxHeight -= 40;
   graphics.setClip(listX - 2, listY, listWidth + 4, boxHeight);
   graphics.setColor(0xeffbde);
   drawWrappedLines(CODII.getWord(textId), listX + y, listY - scrollY, smallFont.getHeight(), 0);
   drawScrollBar(screenWidth - 8, listY, boxHeight);
 }

  static void drawScrollBar(int trackX, int trackY, int trackHeight) {
    int barHeight;
    int barY;
   // Bar length is the visible share of the content: a 104-pixel track with scrollMax 146 gives
   // 104 * 104 / 250 = 43 pixels. Its position is proportional to scrollY, and with nothing to
   // scroll it stays at the top.
   if ((barHeight = (trackHeight * trackHeight) / (scrollMax + trackHeight)) > trackHeight)
     barHeight = trackHeight;
   if (scrollMax == 0)
     barY = trackY;
   else
     barY = trackY + ((trackHeight - barHeight) * scrollY) / scrollMax;
   graphics.setClip(0, 0, screenWidth, screenHeight);
   graphics.setColor(0xffe0ba);
     graphics.drawRect(trackX, trackY - 1, 6, trackHeight + 3);
     graphics.fillRect(2 + trackX, 1 + barY, 3, barHeight);//scroll
 }
   /**
    * Splits text into lines no wider than width minus 15 pixels and stores each [start, end) range
    * in pageRanges. A backslash forces a break; otherwise the line is cut at the last space before
    * the limit. The for-loop step skips the space or backslash ending each line. Example: "aa
    * bb\\cc" gives [0,5) "aa bb" and [6,8) "cc". An empty string yields no lines, and text past 64
    * lines is dropped.
    */
   static void wrapText(String text, Font font, int width) {
    int length = text.length();
    int charStartIndex = 0;
    width -= 15;
    pageCount = 0;
    scrollY = 0;
    if(length == 0) return;
    for (; (charStartIndex < length) && (pageCount < 64); charStartIndex++) {
        int pixelWidth = 0;
       int lineStartChar = charStartIndex;
       pageRanges[pageCount][0] = (short) charStartIndex;
        while((pixelWidth < width) && (text.charAt(charStartIndex) != '\\')) {
            pixelWidth += font.charWidth(text.charAt(charStartIndex));
            if(++charStartIndex == length) 
            {
                pageRanges[pageCount][1] = (short) charStartIndex;
                pageCount++;
                return;
            }
        }
        char currentChar;
        // Backs up to the last space or backslash, but not past the start of the line.
        while(charStartIndex > lineStartChar && (currentChar = text.charAt(charStartIndex)) != ' ' && currentChar != '\\') 
            charStartIndex--;
        pageRanges[pageCount][1] = (short) charStartIndex;
        if(pageRanges[pageCount][1] < pageRanges[pageCount][0])
            pageRanges[pageCount][1] = pageRanges[pageCount][0];
        pageCount++;
    }

  }

   /**
    * Draws the lines stored by wrapText; text must be the string that was wrapped, or the stored
    * ranges will not match it.
    */
   static void drawWrappedLines(String text, int x, int y, int lineHeight, int alignmentIndex) {
     for (int i = 0; i < pageCount; i++) {
       graphics.drawString(text.substring(pageRanges[i][0], pageRanges[i][1]), x,
                                            -4 + y, textAlignments[alignmentIndex]);
       y += lineHeight;
     }

   }

   /**
    * Wraps and draws in one pass without touching pageRanges, using the same 15-pixel margin and
    * backslash breaks as wrapText. Each drawn line removes its text plus the breaking character.
    * The count is raised only before the next line, so it equals the number of lines drawn minus
    * one.
    */
   static int drawTextBlock(String text, Font font, int x, int y, int width, int alignmentIndex) {
     int totalLines = 0;
     width -= 15;
     graphics.setFont(font);
     while (text.length() > 0) {
         int textWidth = 0;
         int lineEndIndex = 0;
         int textLength = text.length();
        
         while(textWidth < width && lineEndIndex < textLength && text.charAt(lineEndIndex) != '\\')
         textWidth += font.charWidth(text.charAt(lineEndIndex++));

         if(textWidth >= width)
         {
          // When the width runs out exactly at the end of the text, the index steps back one so
          // charAt stays in range.
          if(lineEndIndex >= textLength)
            lineEndIndex--;
          char currentChar;
          while(lineEndIndex > 0 && (currentChar = text.charAt(lineEndIndex)) != ' ' && currentChar != '\\')
            lineEndIndex--;
         }
         if(lineEndIndex != 0)
          graphics.drawString(text.substring(0, lineEndIndex), x, -4 + y, textAlignments[alignmentIndex]);
         if(lineEndIndex >= textLength)
          break;
         y += font.getHeight();
         text = text.substring(lineEndIndex + 1);
         totalLines++;
     }

     return totalLines;
   }

   /**
    * Recomputes group unlocks, per-group totals and done counts, and extraMask from the completion
    * bits in saveData. Group 0 is always open; group 1 opens when bits 0 to 3 are all set, group 2
    * when bits 5 to 9 are, group 3 when bits 10 and 11 are.
    */
   static void updateCounts() {
	   optionMask = 1;
   if ((CODII.saveData[KEY_LEVEL_MASK] & 0xf) == 15)
     optionMask |= 2;
   if ((CODII.saveData[KEY_LEVEL_MASK] & 0x3e0) == 992)
     optionMask |= 4;
   if ((CODII.saveData[KEY_LEVEL_MASK] & 0xc00) == 3072)
     optionMask |= 8;
   // A group's total is the number of its cells in slotTable that are not -1: positions 2 to 4 for
   // row 0 and 7 to 9 for row 1.
   for (int i = 0; i < 4; i++) {
     totalCounts[i] = 0;
     if (GameWorld.slotTable[i][2] != -1)
       totalCounts[i]++;
     if (GameWorld.slotTable[i][3] != -1)
       totalCounts[i]++;
     if (GameWorld.slotTable[i][4] != -1)
       totalCounts[i]++;
     if (GameWorld.slotTable[i][7] != -1)
       totalCounts[i]++;
     if (GameWorld.slotTable[i][8] != -1)
       totalCounts[i]++;
     if (GameWorld.slotTable[i][9] != -1)
       totalCounts[i]++;
   }

   doneCounts[0] = 0;
    // Done counts use fixed bit ranges per group: bits 0 to 3, 5 to 9, 10 to 11, and bit 15.
    for(int level = 0; level < 4; level++)
        if((CODII.saveData[KEY_LEVEL_MASK] & (1 << level)) != 0)
            doneCounts[0]++;

    doneCounts[1] = 0;
    for(int level = 5; level < 10; level++)
        if((CODII.saveData[KEY_LEVEL_MASK] & (1 << level)) != 0)
            doneCounts[1]++;

    doneCounts[2] = 0;
    for(int level = 10; level < 12; level++)
        if((CODII.saveData[KEY_LEVEL_MASK] & (1 << level)) != 0)
            doneCounts[2]++;

    doneCounts[3] = 0;
    for(int level = 15; level < 16; level++)
        if((CODII.saveData[KEY_LEVEL_MASK] & (1 << level)) != 0)
            doneCounts[3]++;

    // Starts from a fixed set of unlocked levels, then adds level n + 1 after each finished level
    // n whose successor is not yet finished; for example bit 0 set and bit 1 clear adds bit 1.
    extraMask = 42277;
    for(int level = 0; level < 16; level++)
        if((CODII.saveData[KEY_LEVEL_MASK] & (1 << level)) != 0 && (CODII.saveData[KEY_LEVEL_MASK] & (1 << (level + 1))) == 0)
            extraMask |= 1 << (level + 1);

    // With bit 3 of CODII.cheatFlags set, all four groups open and the first 17 level bits are
    // unlocked.
    if((CODII.cheatFlags & 8) != 0)
    {
      optionMask = 15;
      extraMask = 0x1ffff;
    }
  }

   private static void unloadImages() {
     // Frees sprite slots 26 to 111 and keeps the lower slots, including the menu images 3 to 11.
     for (int i = 26; i < 112; i++)
       CODII.unloadSprite(i);

   }

   private static void loadLevel() {
     levelPath = levelTable[levelIndex];
     unloadImages();
     // Ten fixed steps load the level's own sprites, followed by one step per object type in the
     // level's row.
     levelSteps = levelPath.length + 10;
     loadStep = 0;
   }

   private static boolean loadNextStep() {
     // Tint percentages from levelConfig are scaled so that 100 maps to 256; for example 80 gives
     // 204.
     int red = GameWorld.levelConfig[levelIndex][3] * 256 / 100;
     int green = GameWorld.levelConfig[levelIndex][4] * 256 / 100;
     int blue = GameWorld.levelConfig[levelIndex][5] * 256 / 100;
     if (loadStep >= levelSteps)
       return false;
     
     // Steps 1 to 8 load the ally and enemy sprites 50 units brighter than the level tint; other
     // steps use the plain tint.
     if (loadStep >= 1 && loadStep <= 8)
       CODII.setScale(red + 50, green + 50, blue + 50);
     else
       CODII.setScale(red, green, blue);
     switch (loadStep) {
       case 0:
         GameWorld.allySpriteOffset = GameWorld.levelConfig[levelIndex][1];
         GameWorld.enemySpriteOffset = GameWorld.levelConfig[levelIndex][2];
         GameWorld.iconIndex = GameWorld.levelConfig[levelIndex][7];
         CODII.loadSprite(GameWorld.levelConfig[levelIndex][0]);
         break;
       case 1:
           CODII.loadSprite(GameWorld.allySpriteOffset);
         break;
       case 2:
           CODII.loadSprite(GameWorld.allySpriteOffset + 1);
         break;
       case 3:
           CODII.loadSprite(GameWorld.allySpriteOffset + 2);
         break;
       case 4:
           CODII.loadSprite(GameWorld.allySpriteOffset + 3);
         break;
       case 5:
           CODII.loadSprite(GameWorld.enemySpriteOffset);
         break;
       case 6:
           CODII.loadSprite(GameWorld.enemySpriteOffset + 1);
         break;
       case 7:
           CODII.loadSprite(GameWorld.enemySpriteOffset + 2);
         break;
       case 8:
           CODII.loadSprite(GameWorld.enemySpriteOffset + 3);
         break;
       case 9:
         // The icon sprite is loaded at full scale, with no tint.
         CODII.setScale(256, 256, 256);
         CODII.loadSprite(GameWorld.iconIndex);
         break;
       default:
         break;
     }
     if (loadStep < 10) {
       loadStep++;
       return true;
     }
     if (levelPath == null)
       return false;
     short objectSprite;
     // From step 10 on, each step loads the two sprites of one object type in the level's row,
     // skipping -1 and slots that are already loaded.
     if ((objectSprite = GameWorld.spriteByType[levelPath[loadStep - 10] << 1]) != -1 && CODII.sprites[objectSprite]
        == null)
       CODII.loadSprite(objectSprite);
     if ((objectSprite = GameWorld.spriteByType[(levelPath[loadStep - 10] << 1) + 1]) != -1 && CODII.sprites[objectSprite]
        == null)
       CODII.loadSprite(objectSprite);
     // Scale returns to 256 so sprites loaded later are not tinted.
     CODII.setScale(256, 256, 256);
     loadStep++;
     return true;
   }

   static void loadImages() {
     // Frees level sprites first, then loads the nine menu images the draw helpers use.
     unloadImages();
     CODII.loadSprite(3);
     CODII.loadSprite(4);
     CODII.loadSprite(6);
     CODII.loadSprite(5);
     CODII.loadSprite(7);
     CODII.loadSprite(8);
     CODII.loadSprite(9);
     CODII.loadSprite(10);
     CODII.loadSprite(11);
   }

   private static void unloadAll() {
     // Frees exactly the menu images loaded by loadImages, making room before a level is loaded.
     CODII.unloadSprite(3);
     CODII.unloadSprite(4);
     CODII.unloadSprite(6);
     CODII.unloadSprite(5);
     CODII.unloadSprite(7);
     CODII.unloadSprite(8);
     CODII.unloadSprite(9);
     CODII.unloadSprite(10);
     CODII.unloadSprite(11);
   }
}
