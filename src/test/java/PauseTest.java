import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 9: soft key 512, or the game losing the screen (hideNotify, then showNotify), opens the
 * pause panel (scene 6, 0x28), which stops the game (a text popup is left open); it resumes, opens options (0x2a) and help
 * (0x29), and quits to the main menu through its confirm list (0x2b).
 */
public class PauseTest
{
	@Test
	public void pausePanel() throws Exception
	{
		Phone.start(Phone.JAD);
		Phone.toMainMenu();
		Phone.inPanel("5");
		Phone.playTo("the first popup", () -> Phone.num("subState") == 14);
		Phone.interrupt();
		assertEquals("a text popup stays open", 14, Phone.num("subState"));
		Phone.playTo(26);
		Phone.press("RIGHT", () -> Phone.num("sceneState") == 6);
		assertEquals("RESUME", Phone.menuText(Phone.shown()));
		Phone.inPanel("5");
		Phone.waitScene(5, 12);

		Phone.interrupt();
		Phone.waitScene(6, 0x28);
		int ticks = Phone.num("tickCount");
		take("OPTIONS");
		Phone.waitScene(6, 0x2a);
		Phone.inList("2");
		assertEquals("BACK", Phone.menuText(((byte[]) Phone.get("GameWorld", "menuCurrent"))[Phone.num("menuIndex")]));
		Phone.inList("5");
		Phone.waitScene(6, 0x28);
		take("HELP");
		Phone.waitScene(6, 0x29);
		Phone.press("5", () -> Phone.num("subState") == 0x28);
		assertEquals("the game stands still while paused", ticks, Phone.num("tickCount"));

		take("MAIN MENU");
		Phone.waitScene(6, 0x2b);
		Phone.inList("2");
		Phone.inList("5");
		Phone.waitScene(4, 30);
	}

	/** Rotates the pause panel down to the item label and takes it. */
	private static void take(String label) throws Exception
	{
		for (int i = 0; i < 5 && !Phone.menuText(Phone.shown()).equals(label); i++)
			Phone.inPanel("8");
		assertEquals(label, Phone.menuText(Phone.shown()));
		Phone.inPanel("5");
	}
}
