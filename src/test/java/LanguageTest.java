import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 2: the first start lists the languages of multi.dat; the choice sets the texts, is saved
 * (bytes 1 and 44) and restored on the next start; Options > language (0x26) changes it again.
 */
public class LanguageTest
{
	@Test
	public void chosenSavedRestoredAndChanged() throws Exception
	{
		Phone.start(Phone.JAD);
		Phone.waitFor("the language list", () -> Phone.num("sceneState") == 9 && Phone.num("menuHeight") == Phone.num("menuMaxHeight"), Phone.WAIT);
		assertEquals(2, ((byte[]) Phone.get("GameWorld", "menuCurrent")).length);
		Phone.inList("8");
		Phone.inList("5");
		Phone.waitFor("the sound prompt", () -> Phone.num("sceneState") == 10, Phone.WAIT);
		assertGerman(true);
		assertEquals(1, Phone.save()[44]);

		Phone.restart();
		Phone.waitFor("the sound prompt", () -> Phone.num("sceneState") == 10, Phone.WAIT);
		assertGerman(true);

		Phone.inList("5");
		Phone.waitScene(4, 30);
		Phone.inPanel("8");
		Phone.inPanel("8");
		assertEquals("OPTIONEN", Phone.menuText(Phone.shown()));
		Phone.inPanel("5");
		Phone.inList("5");
		Phone.waitScene(4, 0x26);
		Phone.inList("2");
		Phone.inList("5");
		Phone.waitScene(4, 0x21);
		assertGerman(false);
	}

	private static void assertGerman(boolean german) throws Exception
	{
		assertEquals(german ? 1 : 0, ((Number) Phone.get("BitmapText", "language")).intValue());
		assertEquals(german ? "NEUES SPIEL" : "NEW GAME", Phone.menuText(7));
		assertEquals(german ? 1 : 0, Phone.save()[1]);
	}
}
