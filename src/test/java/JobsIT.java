/*
 * Drives the game's MIDlet through Phone, pressing keys frame by frame and reading the game's
 * static fields by name, to check each menu path, the mission flow, saving, suspending and sound.
 * Each test builds its own Phone, often seeded through withSaveData, and walks it to a starting
 * point with toLanguageMenu, toMainMenu, toMissionSelect or toMission. Waits go through until or
 * screen, which poll every 10 ms up to a timeout, so the checks follow the game's own pace. stop
 * ends the game loop after each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each job of the game, through the MIDlet as the phone runs it. */
public class JobsIT {

	/**
	 * Key codes are the negative values Phone hands to the canvas's keyPressed; '#' and digit keys
	 * are passed as their char values instead.
	 */
	static final int UP = Phone.UP, DOWN = Phone.DOWN, LEFT = Phone.LEFT, RIGHT = Phone.RIGHT,
			SELECT = Phone.SELECT, SOFT_LEFT = Phone.SOFT_LEFT, SOFT_RIGHT = Phone.SOFT_RIGHT;

	Phone phone;

	/**
	 * Runs after every test, even a failed one; phone is still null if the test failed before a
	 * Phone was built.
	 */
	@After
	public void stop() throws Exception {
		if (phone != null) {
			phone.stop();
		}
	}

	int index() throws Exception {
		return phone.integer("MenuScreen", "selectedIndex");
	}

	/**
	 * Cuts menuItems to menuItemCount, so comparisons see only the entries in use, whatever the
	 * array's length.
	 */
	String[] items() throws Exception {
		return Arrays.copyOf((String[]) phone.get("MenuScreen", "menuItems"),
				phone.integer("MenuScreen", "menuItemCount"));
	}

	int[] saveData() throws Exception {
		return (int[]) phone.get("CODII", "saveData");
	}

	boolean soundEnabled() throws Exception {
		// sound is an object of the game's, so its flag is read through Phone.field rather than a
		// static lookup.
		return (Boolean) Phone.field(phone.get("CODII", "sound"), "enabled");
	}

	Object music() throws Exception {
		return phone.get("SoundManager", "music");
	}

	int state() throws Exception {
		return phone.integer("CODII", "state");
	}

	/**
	 * Save word 1 is the saved language, here 3, so the language menu opens on index 3, ITALIANO.
	 * States 1, 2 and 4 are awaited in that order, each within its own timeout, and progress
	 * reaches 256 by the time the menu rests.
	 */
	@Test
	public void startShowsIntroTitleLoadingThenTheLanguageMenuOnTheSavedLanguage() throws Exception {
		phone = Phone.withSaveData(1, 3);
		phone.until(() -> state() == 1, 2000);
		phone.until(() -> state() == 2, 10000);
		phone.until(() -> state() == 4, 6000);
		phone.until(() -> phone.integer("CODII", "progress") > 0, 3000);
		phone.screen(0);
		assertEquals(256, phone.integer("CODII", "progress"));
		assertEquals(3, index());
		assertEquals("ITALIANO", items()[3]);
	}

	@Test
	public void aLanguageChosenGivesItsWordsAndIsSaved() throws Exception {
		phone = new Phone().toLanguageMenu();
		// DOWN from index 0 picks index 1, French, and save word 1 then holds 1.
		phone.press(DOWN, SELECT);
		phone.screen(2);
		assertArrayEquals(new String[] {"Jouer", "Options", "Aide", "À propos", "Quitter"}, items());
		assertEquals(1, phone.storedSaveData()[1]);
	}

	@Test
	public void mainMenuWrapsUpAndDownWithItsSoftKeyOnTheTicker() throws Exception {
		phone = new Phone().toMainMenu();
		assertArrayEquals(new String[] {"Play", "Options", "Help", "About", "Exit"}, items());
		assertEquals("SELECT", phone.get("GameCanvas", "tickerLeft"));
		// From index 0, UP wraps to the last item, 4, and DOWN wraps back to 0.
		phone.press(UP);
		assertEquals(4, index());
		phone.press(DOWN);
		assertEquals(0, index());
	}

	@Test
	public void optionsTurnSoundOffAndOnAndResetTheSavedData() throws Exception {
		// Words 0 to 4 start as 1, 0, 3, 5000, 6000. Screen 3 is Options, 10 the sound menu, 25
		// the reset question. Sound off stores word 0 as 0 and drops the music; sound on brings it
		// back. Reset answered with the first item keeps word 2 at 3; answered with DOWN it clears
		// words 2 to 4, giving 1, 0, 0, 0, 0.
		phone = Phone.withSaveData(1, 0, 3, 5000, 6000).toMainMenu();
		phone.press(DOWN, SELECT);
		phone.screen(3);
		phone.press(SELECT);
		phone.screen(10);
		assertEquals(0, index());
		phone.press(DOWN, SELECT);
		phone.screen(3);
		assertEquals(0, phone.storedSaveData()[0]);
		assertFalse(soundEnabled());
		assertNull(music());

		phone.press(SELECT);
		phone.screen(10);
		phone.press(UP, SELECT);
		phone.screen(3);
		assertTrue(soundEnabled());
		phone.until(() -> music() != null, 5000);

		phone.press(DOWN, SELECT);
		phone.screen(25);
		phone.press(SELECT);
		phone.screen(3);
		assertEquals(3, phone.storedSaveData()[2]);
		phone.press(SELECT);
		phone.screen(25);
		phone.press(DOWN, SELECT);
		phone.screen(3);
		assertArrayEquals(new int[] {1, 0, 0, 0, 0}, Arrays.copyOf(phone.storedSaveData(), 5));
	}

	/**
	 * Help is item 2; its first topic opens pages on screen 15. Three SELECTs step helpPage 1, 2,
	 * 3; a fourth stays on 3 with an empty ticker. SOFT_RIGHT goes back to the topic list, whose
	 * second topic has title text 45.
	 */
	@Test
	public void helpTopicsStepThroughTheirPages() throws Exception {
		phone = new Phone().toMainMenu();
		phone.press(DOWN, DOWN, SELECT);
		phone.screen(4);
		phone.press(SELECT);
		phone.screen(15);
		assertEquals(phone.word(10), phone.get("GameCanvas", "tickerLeft"));
		for (int page = 1; page <= 3; page++) {
			phone.press(SELECT);
			assertEquals(page, phone.integer("MenuScreen", "helpPage"));
		}
		phone.press(SELECT);
		assertEquals(3, phone.integer("MenuScreen", "helpPage"));
		assertEquals("", phone.get("GameCanvas", "tickerLeft"));
		phone.press(SOFT_RIGHT);
		phone.screen(4);
		phone.press(DOWN, SELECT);
		phone.screen(16);
		assertEquals(45, phone.integer("MenuScreen", "titleTextId"));
		assertTrue(phone.integer("MenuScreen", "pageCount") > 0);
	}

	@Test
	public void aboutShowsTheVersionFromTheJadThenScrollsIntoTheCredits() throws Exception {
		phone = new Phone().toMainMenu();
		// Two UPs from item 0 wrap to item 3, About; the version text is taken from the jad.
		phone.press(UP, UP, SELECT);
		phone.screen(6);
		assertEquals("v1.0.0", phone.get("CODII", "versionText"));
		phone.until(() -> phone.integer("MenuScreen", "scrollY") > 10, 3000);
		phone.until(() -> phone.screen() == 7, 20000);
	}

	@Test
	public void exitAfterYesShowsTheLogoAndEndsTheMidlet() throws Exception {
		phone = new Phone().toMainMenu();
		// UP from item 0 wraps to item 4, Exit; screen 17 asks, and DOWN then SELECT answers yes.
		phone.press(UP, SELECT);
		phone.screen(17);
		phone.press(DOWN, SELECT);
		phone.until(() -> phone.screen() == 22, 3000);
		// Timed from the logo screen, so at least 3500 ms must pass there before another MIDlet is
		// current.
		long start = System.currentTimeMillis();
		phone.until(() -> MIDletBridge.getCurrentMIDlet() != phone.midlet, 10000);
		assertTrue(System.currentTimeMillis() - start >= 3500);
	}

	@Test
	public void campaignOpensAYearOnceTheEarlierMissionsAreDone() throws Exception {
		// Save word 2 of 0xf gives doneCounts 4, 0, 0, 0 against totals 4, 5, 2, 1, so optionMask
		// 3 opens the first two years. The third year, two DOWNs away, leaves screen 19 showing
		// after 12 frames; UP to the second year opens screen 20 with selectedLevel 1.
		phone = Phone.withSaveData(1, 0, 0xf).toMainMenu();
		phone.press(SELECT);
		phone.screen(19);
		assertEquals(3, phone.integer("MenuScreen", "optionMask"));
		assertArrayEquals(new int[] {4, 5, 2, 1}, (int[]) phone.get("MenuScreen", "totalCounts"));
		assertArrayEquals(new int[] {4, 0, 0, 0}, (int[]) phone.get("MenuScreen", "doneCounts"));
		phone.press(DOWN, DOWN, SELECT);
		phone.frames(12);
		assertEquals(19, phone.screen());
		phone.press(UP, SELECT);
		phone.screen(20);
		assertEquals(1, phone.integer("MenuScreen", "selectedLevel"));
	}

	@Test
	public void missionSelectMovesOverSoldiersAndMissionsAndTakesOnlyOpenOnes() throws Exception {
		phone = new Phone().toMainMenu().toMissionSelect();
		// Two RIGHTs leave selectedColumn at 1. SELECT there stays on screen 20, while LEFT and
		// DOWN to row 1 open the briefing, screen 13, with levelIndex 2.
		phone.press(RIGHT, RIGHT);
		assertEquals(1, phone.integer("MenuScreen", "selectedColumn"));
		phone.press(SELECT);
		phone.frames(12);
		assertEquals(20, phone.screen());
		phone.press(LEFT, DOWN);
		assertEquals(1, index());
		assertEquals(0, phone.integer("MenuScreen", "selectedColumn"));
		phone.press(SELECT);
		phone.screen(13);
		assertEquals(2, phone.integer("MenuScreen", "levelIndex"));
	}

	@Test
	public void briefingLoadsTheMissionWithAProgressBar() throws Exception {
		// The briefing shows title text 245; SELECT starts loading on screen 23, and state 6,
		// play, follows with the listed sprite slots filled.
		phone = new Phone().toMainMenu().toMissionSelect();
		phone.press(SELECT);
		phone.screen(13);
		assertEquals(245, phone.integer("MenuScreen", "titleTextId"));
		phone.press(SELECT);
		phone.until(() -> phone.screen() == 23 && phone.integer("MenuScreen", "loadStep") > 0, 5000);
		phone.until(() -> state() == 6, 10000);
		Object[] sprites = (Object[]) phone.get("CODII", "sprites");
		for (int slot : new int[] {26, 27, 28, 31, 32, 35}) {
			assertNotNull("slot " + slot, sprites[slot]);
		}
	}

	@Test
	public void playMovesCrouchesChangesWeaponAndFiresWithTheCameraFollowing() throws Exception {
		phone = new Phone().toMission();
		// Slot 6 is the player's y, which goes down while UP is held for 8 frames, and the camera
		// follows it. SOFT_LEFT toggles slot 25 between 1 and 0; '#' moves slot 23 from weapon 0
		// to 3 and back.
		int y = phone.player(6);
		int cameraY = phone.integer("GameWorld", "cameraY");
		phone.keyDown(UP);
		phone.frames(8);
		phone.keyUp(UP);
		phone.frames(8);
		assertTrue(phone.player(6) < y);
		assertTrue(phone.integer("GameWorld", "cameraY") < cameraY);
		phone.press(SOFT_LEFT);
		assertEquals(1, phone.player(25));
		phone.press(SOFT_LEFT);
		assertEquals(0, phone.player(25));
		phone.press('#');
		assertEquals(3, phone.player(23));
		phone.press('#');
		assertEquals(0, phone.player(23));
		// Each poll presses SELECT to fire, then looks for a type 3 object whose slot 12 has
		// fallen below 200.
		phone.until(() -> {
			phone.press(SELECT);
			for (int[] object : phone.objects()) {
				if (object[0] == 3 && object[12] < 200) {
					return true;
				}
			}
			return false;
		}, 10000);
	}

	@Test
	public void pauseResumesOrQuitsTheMissionAfterYes() throws Exception {
		phone = new Phone().toMission();
		// SOFT_RIGHT pauses on screen 8 and SELECT resumes. On a second pause, UP then SELECT
		// opens screen 11; answering yes returns to the main menu, screen 2, out of the mission.
		phone.press(SOFT_RIGHT);
		phone.screen(8);
		phone.press(SELECT);
		phone.until(() -> state() == 6, 3000);
		phone.press(SOFT_RIGHT);
		phone.screen(8);
		phone.press(UP, SELECT);
		phone.screen(11);
		phone.press(DOWN, SELECT);
		phone.screen(2);
		assertFalse((Boolean) phone.get("CODII", "inMission"));
	}

	@Test
	public void aPlayerWhoFallsFailsTheMission() throws Exception {
		// Left alone, the player falls within 60 s; levelResult 1 means failure, and screen 31
		// offers three choices.
		phone = new Phone().toMission();
		phone.until(() -> state() == 5 && phone.screen() == 31, 60000);
		phone.screen(31);
		assertEquals(1, phone.integer("GameWorld", "levelResult"));
		assertArrayEquals(new String[] {"Retry", "Mission select", "Main menu"}, items());
	}

	@Test
	public void winningSavesTheTimeAsARecordAndOpensTheNextMission() throws Exception {
		phone = new Phone().toMission();
		// SELECT is pressed on each poll while in play, until levelResult 2, a win. Save word 2
		// then marks the first mission with 1, and word 3 holds the elapsed time as a record.
		phone.until(() -> {
			if (state() == 6) {
				phone.press(SELECT);
			}
			return phone.integer("GameWorld", "levelResult") == 2;
		}, 60000);
		phone.screen(32);
		int[] stored = phone.storedSaveData();
		assertEquals(1, stored[2]);
		assertEquals(phone.integer("GameWorld", "elapsedTime"), stored[3]);
		assertTrue(stored[3] > 0);
		assertTrue((Boolean) phone.get("MenuScreen", "newRecord"));
		assertEquals(2, phone.integer("MenuScreen", "extraMask") & 2);
	}

	@Test
	public void savedDataComesBackAfterARestart() throws Exception {
		// Words 0 to 8 start as 1, 0, 0x21, 4000, 0, 0, 0, 0, 7000. German, index 2, is chosen and
		// sound turned off. A new Phone on the same record stores reads back word 0 as 0, word 1
		// as 2 and the rest unchanged.
		Phone first = Phone.withSaveData(1, 0, 0x21, 4000, 0, 0, 0, 0, 7000).toLanguageMenu();
		first.press(DOWN, DOWN, SELECT);
		first.screen(2);
		first.press(DOWN, SELECT);
		first.screen(3);
		first.press(SELECT);
		first.screen(10);
		first.press(DOWN, SELECT);
		first.screen(3);
		first.stop();
		phone = new Phone(first.records).toLanguageMenu();
		assertEquals(2, index());
		assertArrayEquals(new int[] {0, 2, 0x21, 4000, 0, 0, 0, 0, 7000}, Arrays.copyOf(saveData(), 9));
		assertFalse(soundEnabled());
	}

	@Test
	public void aHiddenCanvasSuspendsTheGameUntilAKeyAndItsClockSkipsThePause() throws Exception {
		// hideNotify puts phase 1 and screen 8, showing word 4. Frames keep counting while
		// suspended, yet after the 1 s sleep and SELECT, pausedTime is at least 1000 and gameTime
		// has moved less than 1000, so the suspended span is left out of game time.
		phone = new Phone().toMission();
		phone.canvasCall("hideNotify");
		phone.until(() -> phone.integer("CODII", "phase") == 1, 2000);
		assertEquals(8, phone.screen());
		assertTrue(phone.word(4).startsWith("Game Suspended"));
		long frame = phone.frame();
		Thread.sleep(1000);
		assertEquals(1, phone.integer("CODII", "phase"));
		assertTrue(phone.frame() > frame);
		long gameTime = ((Number) phone.get("CODII", "gameTime")).longValue();
		phone.press(SELECT);
		phone.until(() -> phone.integer("CODII", "phase") == 0, 2000);
		assertTrue(((Number) phone.get("CODII", "pausedTime")).longValue() >= 1000);
		phone.frames(2);
		assertTrue(((Number) phone.get("CODII", "gameTime")).longValue() - gameTime < 1000);
		phone.screen(8);
		phone.press(SELECT);
		phone.until(() -> state() == 6, 3000);
	}

	@Test
	public void aResumeBringsBackTheTickerOfItsOwnScreenOnly() throws Exception {
		// On the main menu a resume brings back word 1 on the ticker; on the logo screen, 22, the
		// ticker stays empty.
		phone = new Phone().toMainMenu();
		suspendAndResume();
		assertEquals(phone.word(1), phone.get("GameCanvas", "tickerLeft"));
		phone.press(UP, SELECT);
		phone.screen(17);
		phone.press(DOWN, SELECT);
		phone.until(() -> phone.screen() == 22, 3000);
		suspendAndResume();
		assertEquals("", phone.get("GameCanvas", "tickerLeft"));
	}

	void suspendAndResume() throws Exception {
		phone.canvasCall("hideNotify");
		phone.until(() -> phone.integer("CODII", "phase") == 1, 2000);
		phone.press(SELECT);
		phone.until(() -> phone.integer("CODII", "phase") == 0, 2000);
	}

	@Test
	public void aCheatCodeTypedOnAMenuOpensAllMissions() throws Exception {
		phone = new Phone().toMainMenu();
		// Typing 248624 on a menu sets cheat flag 8, opens all four years (mask 15) and all 17
		// mission bits (0x1ffff).
		phone.press('2', '4', '8', '6', '2', '4');
		assertEquals(8, phone.integer("CODII", "cheatFlags"));
		assertEquals(15, phone.integer("MenuScreen", "optionMask"));
		assertEquals(0x1ffff, phone.integer("MenuScreen", "extraMask"));
	}

	@Test
	public void soundPlaysMenuMusicAfterADelayAndMissionMusicInAMission() throws Exception {
		// Every sound player exists once the language menu rests, but no music plays. Menu music
		// starts within 5 s of the main menu; a mission then plays a different music object.
		phone = new Phone().toLanguageMenu();
		for (Object player : (Object[]) Phone.field(phone.get("CODII", "sound"), "players")) {
			assertNotNull(player);
		}
		assertNull(music());
		phone.press(SELECT);
		phone.screen(2);
		phone.until(() -> music() != null, 5000);
		Object menuMusic = music();
		phone.toMissionSelect();
		phone.press(SELECT);
		phone.screen(13);
		phone.press(SELECT);
		phone.until(() -> state() == 6 && music() != null, 10000);
		assertNotSame(menuMusic, music());
	}
}
