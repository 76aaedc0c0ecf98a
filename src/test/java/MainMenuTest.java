import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 5: the main menu panel (scene 4, substate 30): up and down rotate the items, fire takes the shown one. */
public class MainMenuTest
{
	@Test
	public void rotateAndTake() throws Exception
	{
		Phone.start(Phone.JAD);
		Phone.toMainMenu();
		assertEquals("NEW GAME", Phone.menuText(Phone.shown()));
		Phone.inPanel("8");
		assertEquals("LEVELS", Phone.menuText(Phone.shown()));
		Phone.inPanel("8");
		assertEquals("OPTIONS", Phone.menuText(Phone.shown()));
		Phone.inPanel("2");
		assertEquals("LEVELS", Phone.menuText(Phone.shown()));
		Phone.inPanel("5");
		Phone.waitScene(4, 0x23);
	}
}
