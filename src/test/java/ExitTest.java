import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 14: exit from the main menu and from the pause panel, with the confirm list, ends the MIDlet. */
public class ExitTest
{
	@Test
	public void exitEndsTheMidlet() throws Exception
	{
		Phone.start(Phone.JAD);
		Phone.toMainMenu();
		Phone.inPanel("2");
		assertEquals("EXIT", Phone.menuText(Phone.shown()));
		Phone.inPanel("5");
		Phone.waitScene(4, 0x22);
		confirm();

		Phone.restart();
		Phone.inList("5");
		Phone.waitScene(4, 30);
		Phone.toPause();
		Phone.inPanel("8");
		Phone.inPanel("8");
		assertEquals("EXIT", Phone.menuText(Phone.shown()));
		Phone.inPanel("5");
		Phone.waitScene(6, 0x2b);
		confirm();
	}

	/** Yes in the open confirm list (No is preselected): the game stops and the MIDlet is destroyed. */
	private static void confirm() throws Exception
	{
		Phone.inList("2");
		Phone.inList("5");
		MIDlet game = Phone.midlet;
		Phone.waitFor("notifyDestroyed", () -> MIDletBridge.getMIDletAccess().midlet != game, Phone.WAIT);
		Phone.waitFor("the game thread to end", () -> !((Thread) Phone.get("GameWorld", "gameThread")).isAlive(), Phone.WAIT);
		assertEquals(8, Phone.num("sceneState"));
		assertFalse((Boolean) Phone.get(Phone.get("SuperMIDlet", "engine"), "running"));
	}
}
