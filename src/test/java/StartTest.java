import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the loading bar fills while every resource loads (scenes 1, 2), then the first menu opens. */
public class StartTest
{
	@Test
	public void loadingBarThenFirstMenu() throws Exception
	{
		Phone.start(Phone.JAD);
		int[] lowest = { 100 };
		Phone.waitFor("the first menu", () ->
		{
			if (Phone.num("sceneState") == 2)
				lowest[0] = Math.min(lowest[0], Phone.num("loadProgress"));
			return Phone.num("sceneState") > 2;
		}, Phone.WAIT);
		assertTrue("the bar was seen filling", lowest[0] < 100);
		assertEquals(100, Phone.num("loadProgress"));
		assertEquals(9, Phone.num("sceneState"));
		// fonts and texts, object frames, the panel border, rooms, script, sprites and view buffers
		assertEquals(2, ((Number) Phone.get("BitmapText", "languageCount")).intValue());
		assertNotNull(((Object[]) Phone.get("GameWorld", "objectSets"))[9]);
		assertNotNull(((Object[]) Phone.get("GameWorld", "uiImages"))[1]);
		assertNotNull(Phone.get("GameDynamics", "roomObjects"));
		assertEquals(0xe, ((byte[]) Phone.get("GameWorld", "scriptOpcodes"))[13]);
		assertNotNull(((Object[]) Phone.get("GameDynamics", "spriteImages"))[0]);
		assertNotNull(Phone.get("GameWorld", "bufferImages"));
		Phone.waitFor("the menu to open", () -> Phone.num("menuHeight") == Phone.num("menuMaxHeight"), Phone.WAIT);
	}
}
