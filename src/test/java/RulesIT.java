/*
 * Calls the game's static methods by name on the test thread, through Phone.call, while one shared
 * MIDlet rests on its main menu, to check scripting, damage, collisions, sight, angle maths, text,
 * times, locales, save data, sprites and language files. start loads sprite slot 26 once; level
 * then sets mission 0, clears the cheats and reruns initLevel before each test, so objects,
 * hotspots and script state start fresh. create takes whole coordinates and shifts them left by 8,
 * since positions are held in 1/256 units. script runs a hand-built opcode array one step at a
 * time.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that the jobs rest on, called in the running MIDlet while it rests on its
 * main menu, with mission 0 (and its tile sheet) set up on this thread.
 */
public class RulesIT {

	/**
	 * Shared by every test: started once in start and stopped once in stop.
	 */
	static Phone phone;

	@BeforeClass
	public static void start() throws Exception {
		phone = new Phone().toMainMenu();
		phone.call("CODII", "loadSprite", 26);
	}

	@AfterClass
	public static void stop() throws Exception {
		phone.stop();
	}

	@Before
	public void level() throws Exception {
		phone.set("MenuScreen", "levelIndex", 0);
		phone.set("CODII", "cheatFlags", 0);
		phone.call("GameWorld", "initLevel");
	}

	int create(int type, int x, int y) throws Exception {
		// x of 128 is passed as 32768; the new object's index comes back as a Short.
		return (Short) phone.call("GameWorld", "createObject", type, x << 8, y << 8);
	}

	int world(String method, Object... args) throws Exception {
		return (Integer) phone.call("GameWorld", method, args);
	}

	/**
	 * Each value is narrowed to short to fill the script array; only one step runs here, so a
	 * longer script needs further runScriptStep calls.
	 */
	void script(int... code) throws Exception {
		short[] script = new short[code.length];
		for (int i = 0; i < code.length; i++) {
			script[i] = (short) code[i];
		}
		phone.call("GameWorld", "startScript", (Object) script);
		phone.call("GameWorld", "runScriptStep");
	}

	@Test
	public void levelScriptPlacesThePlayerGivesWeaponsAndShowsTheObjective() throws Exception {
		// Mission 0 sets the player, type 1, at 128 by 1960 in 1/256 units, with weapon 0,
		// weaponMask 9 (1 | 8), the objective shown as sceneState 2, goalY 120 and scriptWait 4.
		assertEquals(1, phone.player(0));
		assertEquals(128 << 8, phone.player(5));
		assertEquals(1960 << 8, phone.player(6));
		assertEquals(0, phone.player(23));
		assertEquals(1 | 8, phone.integer("GameWorld", "weaponMask"));
		assertEquals(2, phone.integer("GameWorld", "sceneState"));
		assertEquals(120, phone.integer("GameWorld", "goalY"));
		assertEquals(4, phone.integer("GameWorld", "scriptWait"));
	}

	@Test
	public void scriptWaitsForItsGroupToFallThenWins() throws Exception {
		phone.set("GameWorld", "sceneState", (short) 0);
		// The spawned enemy is type 3 at x 110 with slot 19 at 2. While slot 19 is 2 the next step
		// leaves levelResult at 0; once it is 0 and the count is updated, the step gives 2, a win.
		script(3, 100, 200, 101, 2, 3, 110, 300, 100, 5, 64, 1, 142, 0, 107, 2, 115);
		int enemy = phone.integer("GameWorld", "lastSpawned");
		int[] object = phone.objects()[enemy];
		assertArrayEquals(new int[] {3, 5, 1}, new int[] {object[0], object[1], object[2]});
		assertEquals(64, object[7]);
		assertEquals(110 << 8, object[5]);
		assertEquals(2, object[19]);
		phone.call("GameWorld", "updateEnemyCount");
		phone.call("GameWorld", "runScriptStep");
		assertEquals(0, phone.integer("GameWorld", "levelResult"));
		object[19] = 0;
		phone.call("GameWorld", "updateEnemyCount");
		phone.call("GameWorld", "runScriptStep");
		assertEquals(2, phone.integer("GameWorld", "levelResult"));
	}

	@Test
	public void aScriptSetsTheLivingOfAGroupAndLeavesItsFallen() throws Exception {
		// Of a group of two, the one at objects[living][4] is killed with 9999 damage. Opcode 146
		// then sets the living one's slot 2 to 6 and slot 7 to 64, while the fallen keeps state 8.
		script(101, 2, 3, 100, 1000, 3, 120, 1000);
		int[][] objects = phone.objects();
		int living = phone.integer("GameWorld", "lastSpawned");
		int fallen = objects[living][4];
		phone.call("GameWorld", "damageObject", fallen, 9999);
		script(146, 2, -1, 64, 6);
		assertEquals(8, objects[fallen][2]);
		assertArrayEquals(new int[] {6, 64}, new int[] {objects[living][2], objects[living][7]});
	}

	@Test(timeout = 20000)
	public void loweringTheAllyCountSendsOffOnlyThoseThatCanGoAndFreesTheirCover() throws Exception {
		// Two allies, type 2: the staying one holds hotspot 0 with slot 15 at 0. Lowering
		// allyCount from 2 puts it in state 4 and frees the hotspot to -1; the fallen one stays in
		// state 8.
		int staying = create(2, 100, 1000);
		int fallen = create(2, 120, 1000);
		int[][] objects = phone.objects();
		short[][] hotspots = (short[][]) phone.get("GameWorld", "hotspots");
		objects[staying][15] = 0;
		hotspots[0][3] = (short) staying;
		phone.call("GameWorld", "damageObject", fallen, 9999);
		phone.set("GameWorld", "allyCount", 2);
		script(125, 0, 0);
		assertEquals(4, objects[staying][2]);
		assertEquals(-1, hotspots[0][3]);
		assertEquals(8, objects[fallen][2]);
	}

	@Test
	public void anUnknownOpcodeIsAScriptError() throws Exception {
		// Opcode 99 sets bit 4 of levelFlags.
		script(99);
		assertEquals(4, phone.integer("GameWorld", "levelFlags") & 4);
	}

	@Test
	public void damageIsHalvedAtAHotspotCutByCrouchingAndKillsAtZero() throws Exception {
		// 80 damage on 200 health: in the open it leaves 120; with slot 15 at 8 only 40 is taken,
		// leaving 160; crouched, 60 is taken, leaving 140. A further 200 on the open one's 120
		// gives state 8 and flag 1024.
		int open = create(3, 40, 1000);
		int covered = create(3, 60, 1000);
		int crouched = create(3, 80, 1000);
		int[][] objects = phone.objects();
		objects[covered][15] = 8;
		objects[crouched][25] = 1;
		for (int enemy : new int[] {open, covered, crouched}) {
			phone.call("GameWorld", "damageObject", enemy, 80);
		}
		assertArrayEquals(new int[] {120, 160, 140},
				new int[] {objects[open][12], objects[covered][12], objects[crouched][12]});
		phone.call("GameWorld", "damageObject", open, 200);
		assertEquals(8, objects[open][2]);
		assertEquals(1024, objects[open][10] & 1024);
	}

	@Test
	public void thePlayerFallsUnlessTheNoDamageCheatIsOn() throws Exception {
		int player = phone.integer("GameWorld", "playerIndex");
		// With cheat flag 2, 5000 damage leaves health at 2000; without it the player goes to
		// state 8.
		phone.set("CODII", "cheatFlags", 2);
		phone.call("GameWorld", "damageObject", player, 5000);
		assertEquals(2000, phone.player(12));
		phone.set("CODII", "cheatFlags", 0);
		phone.call("GameWorld", "damageObject", player, 5000);
		assertEquals(8, phone.player(2));
	}

	@Test
	public void destroyedCratesGoUpInABlast() throws Exception {
		// 300 damage on type 13 sets bit 1 of slot 10 and puts a type 11 object at the head of the
		// active list.
		int crates = create(13, 128, 1000);
		phone.call("GameWorld", "damageObject", crates, 300);
		assertEquals(1, phone.objects()[crates][10] & 1);
		assertEquals(11, phone.objects()[phone.integer("GameWorld", "activeHead")][0]);
	}

	@Test(timeout = 20000)
	public void unitsArePushedApartUnlessNeitherCanMove() throws Exception {
		int player = phone.integer("GameWorld", "playerIndex");
		// onTop sits on the player's exact spot and keeps x 128, while near, 4 units off, ends at
		// least 10 units (10 << 8) to the player's right.
		int near = create(3, 132, 1960);
		int onTop = create(3, 128, 1960);
		phone.call("GameWorld", "resolveCollisions");
		int[][] objects = phone.objects();
		assertEquals(128 << 8, objects[onTop][5]);
		assertTrue(objects[near][5] - objects[player][5] >= 10 << 8);
	}

	@Test
	public void thePlayerSetsAChargeOnWhatHeTouches() throws Exception {
		int player = phone.integer("GameWorld", "playerIndex");
		int[][] objects = phone.objects();
		int tank = create(15, 140, 1960);
		// Slot 4 links the active list, so this puts the player at its head with the tank next.
		// After collisions, a type 22 object heads the list with slot 20 naming the tank.
		objects[tank][10] |= 256;
		// the player ahead of the tank in the list, as when the tank takes a freed place behind him
		phone.set("GameWorld", "activeHead", player);
		objects[tank][4] = objects[player][4];
		objects[player][4] = tank;
		phone.call("GameWorld", "resolveCollisions");
		int charge = phone.integer("GameWorld", "activeHead");
		assertArrayEquals(new int[] {22, tank}, new int[] {objects[charge][0], objects[charge][20]});
	}

	@Test
	public void sandbagsHideOnlyCrouchedUnitsAndWallsHideAll() throws Exception {
		int shooter = create(1, 80, 1800);
		int target = create(3, 80, 1740);
		// The result is the squared distance: 60 units apart gives 3600. Crouching the target
		// behind the sandbags gives -1, and the wall hides a standing one 100 units off.
		assertEquals(3600, world("lineOfSightDistance", shooter, 0, target, 10000, 5, 2));
		phone.objects()[target][25] = 1;
		assertEquals(-1, world("lineOfSightDistance", shooter, 0, target, 10000, 5, 2));
		int behindWall = create(1, 40, 1660);
		int beyondWall = create(3, 40, 1560);
		assertEquals(-1, world("lineOfSightDistance", behindWall, 0, beyondWall, 20000, 5, 2));
	}

	@Test
	public void sightNeedsTheTargetInTheArcAndInRange() throws Exception {
		// 50 units up gives 2500. Facing 64, to the right, puts the target outside the arc; 120
		// units gives 14400, past the range of 10000.
		int shooter = create(1, 128, 1900);
		int near = create(3, 128, 1850);
		int far = create(3, 128, 1780);
		assertEquals(2500, world("lineOfSightDistance", shooter, 0, near, 10000, 5, 2));
		assertEquals(-1, world("lineOfSightDistance", shooter, 64, near, 10000, 5, 2));
		assertEquals(-1, world("lineOfSightDistance", shooter, 0, far, 10000, 5, 2));
	}

	@Test
	public void anglesRunClockwiseFromUpInAByte() throws Exception {
		// A byte angle has 0 up, 64 right, 128 down and 192 left. sin and cos scale 1 to 256, and
		// cos is -256 at 0 because up is negative y.
		assertEquals(0, world("arcTan2", 0, -10));
		assertEquals(32, world("arcTan2", 10, -10));
		assertEquals(64, world("arcTan2", 10, 0));
		assertEquals(128, world("arcTan2", 0, 10));
		assertEquals(192, world("arcTan2", -10, 0));
		assertEquals(256, world("sinTable", 64));
		assertEquals(-256, world("sinTable", 192));
		assertEquals(-256, world("cosTable", 0));
		assertEquals(256, world("cosTable", 128));
	}

	@Test
	public void turningTakesTheShortWayAndSnapsWhenClose() throws Exception {
		// From 128 toward 0 the angle moves to 96; from 2 it snaps to 0; from 250 toward 10 it
		// rises to 254 across the wrap instead of going down.
		assertEquals(96, world("turnToward", 128, 0, 2));
		assertEquals(0, world("turnToward", 2, 0, 2));
		assertEquals(254, world("turnToward", 250, 10, 2));
	}

	@Test
	public void textWrapsAtSpacesAndBackslashes() throws Exception {
		Object font = phone.get("MenuScreen", "smallFont");
		// The width fits "one two" but not "one two th", so "three" wraps, and the backslash
		// forces "four" onto a third page.
		int width = (Integer) font.getClass().getMethod("stringWidth", String.class).invoke(font, "one two th");
		String text = "one two three\\four";
		phone.call("MenuScreen", "wrapText", text, font, width + 15);
		short[][] ranges = (short[][]) phone.get("MenuScreen", "pageRanges");
		assertEquals(3, ((Number) phone.get("MenuScreen", "pageCount")).intValue());
		assertEquals("one two", text.substring(ranges[0][0], ranges[0][1]));
		assertEquals("three", text.substring(ranges[1][0], ranges[1][1]));
		assertEquals("four", text.substring(ranges[2][0], ranges[2][1]));
	}

	@Test
	public void timesShowAsMinutesSecondsAndHundredths() throws Exception {
		// 65000 ms gives 1:05.00; 9075 ms gives 0:09.07, as the 5 ms below a hundredth is dropped.
		assertEquals("1:05.00", phone.call("MenuScreen", "formatTime", 65000L));
		assertEquals("0:09.07", phone.call("MenuScreen", "formatTime", 9075L));
	}

	@Test
	public void localesMatchWholeOrByLanguage() throws Exception {
		// An exact match gives the index, and case is ignored, so DE-de gives 2. A language-only
		// match, es-MX, gives 4 with bit 0x8000 set; no match gives -1.
		assertEquals(1, phone.call("CODII", "findLocaleIndex", "fr-FR"));
		assertEquals(2, phone.call("CODII", "findLocaleIndex", "DE-de"));
		assertEquals(0x8004, phone.call("CODII", "findLocaleIndex", "es-MX"));
		assertEquals(-1, phone.call("CODII", "findLocaleIndex", "pt-BR"));
	}

	@Test
	public void saveDataRoundTripsThroughTheRecordStore() throws Exception {
		int[] saveData = (int[]) phone.get("CODII", "saveData");
		// Word 1 of 4 brings back localeIndex 4, and word 0 of 0 turns sound off. The last calls
		// restore default data and English for the tests that follow on the shared MIDlet.
		int[] saved = {0, 4, 0x8421, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 12345};
		System.arraycopy(saved, 0, saveData, 0, 20);
		phone.call("CODII", "writeSaveData");
		assertArrayEquals(saved, phone.storedSaveData());
		java.util.Arrays.fill(saveData, 9);
		phone.call("CODII", "loadSaveData");
		assertArrayEquals(saved, saveData);
		assertEquals(4, ((Number) phone.get("CODII", "localeIndex")).intValue());
		assertFalse((Boolean) Phone.field(phone.get("CODII", "sound"), "enabled"));
		phone.call("CODII", "resetSaveData");
		phone.call("CODII", "writeSaveData");
		phone.call("CODII", "selectLanguage", 0);
	}

	@Test
	public void spritePackGivesPicturesTheirSizeCellsAndColours() throws Exception {
		// Sprite 92 is 256 by 128. The tile sheet has 128 frames in 16 columns of 16-pixel cells.
		// Sprite 7 loads at half scale, 12 wide, and the scale is set back to 256 afterwards so
		// later loads are full size.
		assertArrayEquals(new short[] {256, 128}, (short[]) phone.call("Sprite", "size", 92));
		phone.call("CODII", "loadSprite", 26);
		Object tiles = ((Object[]) phone.get("CODII", "sprites"))[26];
		assertEquals(128, Phone.field(tiles, "frameCount"));
		assertEquals(16, Phone.field(tiles, "columns"));
		assertEquals(16, Phone.field(tiles, "cellWidth"));
		short[][] frames = (short[][]) Phone.field(tiles, "frames");
		assertEquals((short) 0xf784, frames[0][0]);
		assertEquals((short) 0xf555, frames[1][255]);
		phone.call("CODII", "setScale", 128, 256, 256);
		phone.call("CODII", "loadSprite", 7);
		phone.call("CODII", "setScale", 256, 256, 256);
		Object done = ((Object[]) phone.get("CODII", "sprites"))[7];
		assertEquals(12, ((Number) Phone.field(done, "width")).intValue());
		assertEquals((short) 0xf2c4, ((short[]) Phone.field(done, "pixels"))[0]);
	}

	@Test
	public void everyLanguageFileServesItsWords() throws Exception {
		// Each language's word 6 is its own Options, word 219 is the same in all, and words 246
		// and 146 keep their backslash and '#'.
		String[] options = {"Options", "Options", "Optionen", "Opzioni", "Opciones"};
		for (int language = 0; language < 5; language++) {
			phone.call("CODII", "selectLanguage", language);
			assertEquals(options[language], phone.word(6));
			assertEquals("M1 Garand", phone.word(219));
			assertTrue(phone.word(246).contains("\\"));
			assertTrue(phone.word(146).contains("#"));
		}
		phone.call("CODII", "selectLanguage", 0);
	}
}
