import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDeviceButtonsHelper;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The tests' phone: runs the real SuperMIDlet of target/game.jar in MicroEmulator (headless, in this
 * JVM, as the README starts it), presses the phone's keys and reads the game's state. The game
 * classes are loaded by MicroEmulator's MIDlet class loader, so their fields are read by reflection
 * through the running MIDlet's class loader, never through target/classes.
 */
public class Phone
{
	/** The project's descriptor. */
	static final String JAD = new File("game.jad").getAbsolutePath();
	/** Long enough for the intro on a loaded machine. */
	static final long WAIT = 40000;
	/** The running game's MIDlet. */
	static MIDlet midlet;

	/** Starts the game from target/game.jar with the descriptor jad and waits for its canvas. */
	static void start(String jad) throws Exception
	{
		Headless.main(new String[] { "--logCallLocation", "false", "--rms", "memory", "--appclasspath",
			new File("target/game.jar").getAbsolutePath(), "SuperMIDlet", "--propertiesjad", jad });
		attach(null);
	}

	/**
	 * Closes the game as the phone does (destroyApp), then starts it again in the same emulator,
	 * which keeps the record store: a new class loader, so the game's statics start afresh.
	 */
	static void restart() throws Exception
	{
		MIDlet old = midlet;
		// The MIDlet's destroyApp: the game thread ends its tick and calls notifyDestroyed. (The
		// emulator's MIDletAccess.destroyApp also cleans the display at once, which can leave the
		// game thread waiting in serviceRepaints for good.)
		if (MIDletBridge.getMIDletContext(old) != null)
			old.getClass().getMethod("destroyApp", boolean.class).invoke(old, true);
		waitFor("the game to end", () -> MIDletBridge.getMIDletAccess().midlet != old, WAIT);
		Field common = Common.class.getDeclaredField("instance");
		common.setAccessible(true);
		((Common) common.get(null)).initMIDlet(true);
		attach(old);
	}

	private static void attach(MIDlet old) throws Exception
	{
		waitFor("the MIDlet", () -> MIDletBridge.getMIDletAccess().midlet != old
			&& MIDletBridge.getMIDletAccess().midlet.getClass().getName().equals("SuperMIDlet"), WAIT);
		midlet = MIDletBridge.getMIDletAccess().midlet;
		waitFor("the game", () -> get("SuperMIDlet", "engine") != null, WAIT);
	}

	/** The project's descriptor plus some lines, written to a temporary file. */
	static String jadWith(String... lines) throws Exception
	{
		File jad = File.createTempFile("game", ".jad");
		jad.deleteOnExit();
		String text = new String(Files.readAllBytes(new File(JAD).toPath()), "ISO-8859-1").trim();
		Files.write(jad.toPath(), (text + "\n" + String.join("\n", lines) + "\n").getBytes("ISO-8859-1"));
		return jad.getAbsolutePath();
	}

	/** Presses and releases a phone key: 0-9, STAR, POUND, UP, DOWN, LEFT, RIGHT, SELECT, SOFT1, SOFT2. */
	static void press(String key) throws Exception
	{
		hold(key, 50);
	}

	/** Holds a phone key down for ms milliseconds. */
	static void hold(String key, long ms) throws Exception
	{
		hold(key, () -> false, ms);
	}

	/** Holds a phone key down until done holds, at most ms milliseconds; done's last value. */
	static boolean hold(String key, Callable<Boolean> done, long ms) throws Exception
	{
		boolean digit = key.length() == 1;
		ButtonName name = ButtonName.getButtonName(digit ? "KEY_NUM" + key : key.equals("STAR") || key.equals("POUND") ? "KEY_" + key : key);
		J2SEButton button = J2SEDeviceButtonsHelper.getButton(name);
		J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		char c = digit ? key.charAt(0) : key.equals("STAR") ? '*' : key.equals("POUND") ? '#' : '\0';
		// The emulator delivers a release 50 ms late (J2SEInputMethod's KeyReleasedDelayTask), and
		// the game's keyReleased drops whatever key is held: let the last release arrive first.
		long wait = released + 100 - System.currentTimeMillis();
		if (wait > 0)
			Thread.sleep(wait);
		input.buttonPressed(button, c);
		try
		{
			return holds(done, ms);
		}
		finally
		{
			input.buttonReleased(button, c);
			released = System.currentTimeMillis();
		}
	}

	/** When the last key was released. */
	private static long released;

	/** Presses key until done holds (a key can be dropped when the game resets its keys). */
	static void press(String key, Callable<Boolean> done) throws Exception
	{
		for (int i = 0; i < 3; i++)
		{
			press(key);
			if (holds(done, 3000))
				return;
		}
		waitFor(key + " to take effect", done, 1);
	}

	/** In the open list (scenes 9, 10, the lists of scenes 4 and 6): presses key, which moves or takes. */
	static void inList(String key) throws Exception
	{
		waitFor("an open list", () -> num("menuHeight") == num("menuMaxHeight") && (Boolean) get("GameWorld", "menuAnimating"), WAIT);
		int index = num("menuIndex");
		press(key, () -> num("menuIndex") != index || !(Boolean) get("GameWorld", "menuAnimating"));
	}

	/** In the open panel (main menu, pause): presses key, which rotates the items or takes the shown one. */
	static void inPanel(String key) throws Exception
	{
		// as the game's handleOptionKey: the camera must have stopped, except in the pause scene (6)
		waitFor("an open panel", () -> num("panelSpeed") == 10 && num("panelHeight") == 12
			&& (num("sceneState") == 6 || !(Boolean) get("GameWorld", "moveBlocked")), WAIT);
		Object items = get("GameWorld", "menuItems");
		int sub = num("subState");
		press(key, () -> get("GameWorld", "menuItems") != items || num("subState") != sub);
	}

	/** The item that the panel shows. */
	static int shown() throws Exception
	{
		return ((byte[]) get("GameWorld", "menuItems"))[1];
	}

	/** From the main menu: a new game, then its pause panel (closing text popups on the way). */
	static void toPause() throws Exception
	{
		inPanel("5");
		// not before the game shows its first picture: a pause then freezes the game (sceneActive stays false)
		waitFor("the game", () -> num("sceneState") == 5 && (Boolean) get("GameWorld", "sceneActive"), WAIT);
		for (long end = System.currentTimeMillis() + WAIT; num("sceneState") != 6 && System.currentTimeMillis() < end; )
		{
			press(num("subState") == 0xe ? "5" : "RIGHT");
			holds(() -> num("sceneState") == 6, 1000);
		}
		waitScene(6, 0x28);
	}

	/** From the main menu to the level list (0x23). */
	static void toLevels() throws Exception
	{
		while (!menuText(shown()).equals("LEVELS"))
			inPanel("8");
		inPanel("5");
		waitScene(4, 0x23);
	}

	/** The text of row i of the open list. */
	static String row(int i) throws Exception
	{
		return menuText(((byte[]) get("GameWorld", "menuCurrent"))[i]);
	}

	/** First start: takes the first language and sound on, and waits for the main menu after the intro. */
	static void toMainMenu() throws Exception
	{
		inList("5");
		inList("5");
		waitScene(4, 30);
	}

	/** With JumpCheat: true, jumps the script to entry index: #, the digits, #. */
	static void jump(int index) throws Exception
	{
		press("POUND", () -> (Boolean) get("GameWorld", "inputMode"));
		for (char digit : String.valueOf(index).toCharArray())
		{
			int typed = ((String) get("GameWorld", "inputText")).length();
			press(String.valueOf(digit), () -> ((String) get("GameWorld", "inputText")).length() > typed);
		}
		press("POUND", () -> !(Boolean) get("GameWorld", "inputMode"));
	}

	/**
	 * Plays on with fire through text popups (14), panels (15, 17) and fire rectangles (opcode 17) until the script is at
	 * entry index or later with the game in play (scene 5, substate 12).
	 */
	static void playTo(int index) throws Exception
	{
		playTo("script entry " + index + " in play", () -> num("scriptIndex") >= index && num("sceneState") == 5 && num("subState") == 12);
	}

	/** Plays on (as playTo) until the save record holds the checkpoint at script entry index. */
	static void playToCheckpoint(int index) throws Exception
	{
		playTo("the checkpoint at " + index, () -> u16(save(), 2) == index);
	}

	/** Plays on with fire through text popups (14), panels (15, 17) and fire rectangles until done holds. */
	static void playTo(String what, Callable<Boolean> done) throws Exception
	{
		for (long end = System.currentTimeMillis() + WAIT; !holds(done, 0); Thread.sleep(20))
		{
			int sub = num("subState");
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out playing to " + what + " (script " + num("scriptIndex") + ", scene " + num("sceneState") + ", substate " + sub + ")");
			if (num("sceneState") == 5 && (sub == 14 || (sub == 15 || sub == 17) && num("pauseTimer") < 10 || sub == 12 && (Boolean) get("GameWorld", "inTrigger")
				&& ((byte[]) get("GameWorld", "scriptOpcodes"))[num("scriptIndex")] == 17))
			{
				press("5");
				// the same key again within 350 ms would be a double tap
				holds(done, 400);
			}
		}
	}

	/** Restarts the game (keeping the record store), takes sound on and skips the intro with fire. */
	static void restartToMenu() throws Exception
	{
		restart();
		inList("5");
		waitFor("the intro's first picture", () -> num("sceneState") == 3 && (Boolean) get("GameWorld", "introPainted"), WAIT);
		press("5", () -> num("sceneState") == 4 && num("subState") == 30);
	}

	/** The phone gives the screen to something else (a call) and back: the canvas gets hideNotify, then showNotify. */
	static void interrupt() throws Exception
	{
		javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(midlet);
		javax.microedition.lcdui.Displayable game = display.getCurrent();
		display.setCurrent(new javax.microedition.lcdui.Form("call"));
		waitFor("hideNotify", () -> (Boolean) get("GameWorld", "paused"), WAIT);
		display.setCurrent(game);
		waitFor("showNotify", () -> !(Boolean) get("GameWorld", "paused"), WAIT);
	}

	/** A number field of GameDynamics. */
	static int dyn(String field) throws Exception
	{
		return ((Number) get("GameDynamics", field)).intValue();
	}

	/** The state of object i of the loaded room (0 waiting, 1 shown, 2 moving, 3 failed, 4 done, 5 removed). */
	static int object(int i) throws Exception
	{
		return ((int[][]) get("GameDynamics", "objectState"))[i][3];
	}

	/** Save bytes i, i+1 as an unsigned little-endian number. */
	static int u16(byte[] save, int i)
	{
		return (save[i] & 0xff) + ((save[i + 1] & 0xff) << 8);
	}

	static void waitScene(int scene, int sub) throws Exception
	{
		waitFor("scene " + scene + "/" + sub, () -> num("sceneState") == scene && num("subState") == sub, WAIT);
	}

	/** Waits until condition holds; fails after ms milliseconds. */
	static void waitFor(String what, Callable<Boolean> condition, long ms) throws Exception
	{
		if (!holds(condition, ms))
			throw new AssertionError("timed out waiting for " + what + " (scene " + value("sceneState") + ", substate " + value("subState") + ")");
	}

	static boolean holds(Callable<Boolean> condition, long ms) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		do
		{
			if (Boolean.TRUE.equals(value(condition)))
				return true;
			Thread.sleep(10);
		}
		while (System.currentTimeMillis() < end);
		return false;
	}

	/** The value of condition, null when it cannot be read (yet). */
	private static <T> T value(Callable<T> condition)
	{
		try
		{
			return condition.call();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static Object value(String field)
	{
		return value(() -> get("GameWorld", field));
	}

	/** A static field of a game class, in the copy that the MIDlet runs. */
	static Object get(String cls, String field) throws Exception
	{
		return field(Class.forName(cls, false, midlet.getClass().getClassLoader()), null, field);
	}

	/** A field of a game object. */
	static Object get(Object object, String field) throws Exception
	{
		return field(object.getClass(), object, field);
	}

	private static Object field(Class<?> cls, Object object, String name) throws Exception
	{
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(object);
	}

	/** A number field of GameWorld. */
	static int num(String field) throws Exception
	{
		return ((Number) get("GameWorld", field)).intValue();
	}

	/** A text as drawn: the fonts' glyph i shows character i. */
	static String text(byte[] glyphs)
	{
		return new String(glyphs, java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	/** Line i of the loaded menu texts. */
	static String menuText(int i) throws Exception
	{
		return text(((byte[][]) get(get(get("SuperMIDlet", "engine"), "dataStore"), "menu"))[i]);
	}

	/**
	 * The save record: record 1 of the record store "s", read from the emulator's memory store
	 * without opening it (an open store is one object shared with the game, which a close here
	 * would close under the game); waits while the game writes the store anew.
	 */
	static byte[] save() throws Exception
	{
		byte[][] record = new byte[1][];
		waitFor("the save record", () -> (record[0] = record()) != null, WAIT);
		return record[0];
	}

	private static byte[] record() throws Exception
	{
		Object store = ((java.util.Hashtable<?, ?>) get(MIDletBridge.getRecordStoreManager(), "recordStores")).get("s");
		return store == null ? null : (byte[]) ((java.util.Hashtable<?, ?>) field(store.getClass(), store, "records")).get(1);
	}
}
