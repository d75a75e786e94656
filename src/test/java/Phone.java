import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: CODII from target/codii.jar running in MicroEmulator's headless host,
 * whose MIDlet class loader serves the jar's resources. The game's classes live in
 * that loader, so the tests reach them by name.
 */
final class Phone {

	/**
	 * Codes passed straight to the canvas's keyPressed and keyReleased.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	final RecordStoreManager records;
	final MIDlet midlet;
	final ClassLoader loader;

	/** Starts the MIDlet with a new, empty record store. */
	Phone() throws Exception {
		this(new MemoryRecordStoreManager());
	}

	/** Starts the MIDlet on the given record stores, as a restart of the phone keeps them. */
	Phone(RecordStoreManager records) throws Exception {
		this.records = records;
		// Headless keeps its Common in the private field "emulator". The record store manager must
		// be set before initMIDlet, so the game opens these stores.
		Field field = Headless.class.getDeclaredField("emulator");
		field.setAccessible(true);
		Common common = (Common) field.get(new Headless());
		common.setRecordStoreManager(records);
		// target/codii.jar and target/codii.jad must be built first.
		List<String> params = new ArrayList<>(Arrays.asList("--appclasspath", "target/codii.jar",
				"--propertiesjad", "target/codii.jad", "CODII"));
		common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
				J2SEDevice.class);
		common.initMIDlet(true);
		midlet = MIDletBridge.getCurrentMIDlet();
		// Game classes must be reached through this loader; another loader would give a second
		// copy with its own statics.
		loader = midlet.getClass().getClassLoader();
	}

	/** Starts the MIDlet on a record store "coddata" that holds the given save data. */
	static Phone withSaveData(int... saveData) throws Exception {
		MemoryRecordStoreManager records = new MemoryRecordStoreManager();
		RecordStore store = records.openRecordStore("coddata", true);
		int[] all = Arrays.copyOf(saveData, 20);
		byte[] bytes = new byte[80];
		for (int i = 0; i < 80; i++) {
			// 20 big-endian ints in 80 bytes, as storedSaveData reads them, with missing words 0.
			// Example: 1 gives 00 00 00 01.
			bytes[i] = (byte) (all[i >> 2] >> (24 - 8 * (i & 3)));
		}
		// The first record in a new store gets ID 1, which storedSaveData reads.
		store.addRecord(bytes, 0, bytes.length);
		return new Phone(records);
	}

	/** The save data in the record store, as CODII.writeSaveData wrote it. */
	int[] storedSaveData() throws Exception {
		RecordStore store = records.openRecordStore("coddata", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		int[] data = new int[20];
		for (int i = 0; i < 20; i++) {
			data[i] = in.readInt();
		}
		return data;
	}

	/** Stops the game loop of this MIDlet: its next frame finds no canvas. */
	void stop() throws Exception {
		set("CODII", "canvas", null);
	}

	Class<?> type(String name) throws Exception {
		// Initialising through the MIDlet's loader gives the running game's statics.
		return Class.forName(name, true, loader);
	}

	Object get(String type, String name) throws Exception {
		Field field = type(type).getDeclaredField(name);
		field.setAccessible(true);
		// Only static fields; an instance field needs field().
		return field.get(null);
	}

	int integer(String type, String name) throws Exception {
		// Number covers byte, short and int fields.
		return ((Number) get(type, name)).intValue();
	}

	void set(String type, String name, Object value) throws Exception {
		Field field = type(type).getDeclaredField(name);
		field.setAccessible(true);
		// Field.set only widens, so a short field needs a Short, as with sceneState.
		field.set(null, value);
	}

	/** Calls a static method of the game by name, on this thread. */
	Object call(String type, String name, Object... args) throws Exception {
		return invoke(type, null, name, args);
	}

	private Object invoke(String type, Object target, String name, Object... args) throws Exception {
		// Methods are matched by name and argument count only, and the first match wins.
		for (Method method : type(type).getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				return method.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(type + "." + name);
	}

	/** A field of an object of the game's. */
	static Object field(Object object, String name) throws Exception {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	int[][] objects() throws Exception {
		return (int[][]) get("GameWorld", "objects");
	}

	int player(int slot) throws Exception {
		return objects()[integer("GameWorld", "playerIndex")][slot];
	}

	String word(int number) throws Exception {
		return (String) call("CODII", "getWord", number);
	}

	long frame() throws Exception {
		return ((Number) get("GameCanvas", "frameCounter")).longValue();
	}

	/** Waits until n more frames have run. */
	void frames(int n) throws Exception {
		long end = frame() + n;
		// frames(12) waits at most 3.2 s.
		until(() -> frame() >= end, 2000 + 100L * n);
	}

	/** Presses a key for two frames, as the phone's keypad would, then lets one more frame run. */
	void press(int key) throws Exception {
		// The key is held two frames so the game loop sees it, and one frame after release lets
		// the next press count as new.
		keyDown(key);
		frames(2);
		keyUp(key);
		frames(1);
	}

	void press(int... keys) throws Exception {
		for (int key : keys) {
			press(key);
		}
	}

	void keyDown(int key) throws Exception {
		canvasCall("keyPressed", key);
	}

	void keyUp(int key) throws Exception {
		canvasCall("keyReleased", key);
	}

	/** Calls a method of the game's canvas, as the phone does for keys and hiding. */
	void canvasCall(String name, Object... args) throws Exception {
		invoke("GameCanvas", get("CODII", "canvas"), name, args);
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits until the condition holds, failing after the given milliseconds. */
	void until(Condition condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// An exception from the condition ends the wait at once.
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out after " + millis + " ms");
			}
			Thread.sleep(10);
		}
	}

	/** The menu screen being shown. */
	int screen() throws Exception {
		return integer("MenuScreen", "screenState");
	}

	/** Waits until the menu shows the given screen at rest. */
	void screen(int state) throws Exception {
		// State 5 is the menu. slideOffset 0 leaves out a screen still sliding in.
		until(() -> integer("CODII", "state") == 5 && screen() == state && integer("MenuScreen", "slideOffset") == 0,
				15000);
	}

	/** From the start to the language menu. */
	Phone toLanguageMenu() throws Exception {
		until(() -> integer("CODII", "state") == 2, 10000);
		press(SELECT);
		screen(0);
		return this;
	}

	/** From the start to the main menu in the language that is selected. */
	Phone toMainMenu() throws Exception {
		toLanguageMenu();
		press(SELECT);
		screen(2);
		return this;
	}

	/** From the main menu through the campaign to the missions of 1942. */
	Phone toMissionSelect() throws Exception {
		press(SELECT);
		screen(19);
		press(SELECT);
		screen(20);
		return this;
	}

	/** From the start into the first mission of 1942, its objective screen dismissed. */
	Phone toMission() throws Exception {
		toMainMenu().toMissionSelect();
		press(SELECT);
		screen(13);
		press(SELECT);
		until(() -> integer("CODII", "state") == 6 && integer("GameWorld", "sceneState") == 2, 15000);
		Thread.sleep(500);
		press(SELECT);
		until(() -> integer("GameWorld", "sceneState") == 0, 5000);
		return this;
	}
}
