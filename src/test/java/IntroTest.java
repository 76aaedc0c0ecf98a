/*
 * Checks the first start from the two lists (language, sound) through the splash with its overlay
 * image and the intro to the main menu, reached with the script at entry 13, whose opcode is 0xe.
 * After a restart the record store keeps the language, so one list is taken, and fire on the
 * intro's first picture skips to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 4: the splash (scene 20), the intro (scene 3) until opcode 0xe at 13 opens the main menu; later starts skip it with fire. */
public class IntroTest
{
	@Test
	public void splashIntroAndSkip() throws Exception
	{
		Phone.start(Phone.JAD);
		Phone.inList("5");
		Phone.inList("5");
		Phone.waitFor("the splash", () -> Phone.num("sceneState") == 20 && Phone.get("GameWorld", "overlayImage") != null, Phone.WAIT);
		Phone.waitFor("the intro", () -> Phone.num("sceneState") == 3, Phone.WAIT);
		assertTrue(Phone.num("scriptIndex") < 13);
		Phone.waitScene(4, 30);
		assertEquals(13, Phone.num("scriptIndex"));
		assertEquals(0xe, ((byte[]) Phone.get("GameWorld", "scriptOpcodes"))[13]);

		Phone.restart();
		Phone.inList("5");
		Phone.waitFor("the intro's first picture", () -> Phone.num("sceneState") == 3 && (Boolean) Phone.get("GameWorld", "introPainted"), Phone.WAIT);
		// The tick count before fire, so the check below measures how long the skip took.
		int ticks = Phone.num("tickCount");
		Phone.press("5", () -> Phone.num("sceneState") == 4 && Phone.num("subState") == 30);
		assertEquals(13, Phone.num("scriptIndex"));
		assertTrue("skipped, not played out", Phone.num("tickCount") - ticks < 20);
	}
}
