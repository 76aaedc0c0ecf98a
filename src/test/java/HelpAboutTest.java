import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;

/** Job 6: help (31) and about (32, with "V" and the MIDlet-Version) turn pages with up and down; fire goes back. */
public class HelpAboutTest
{
	@Test
	public void pagesTurnAndFireGoesBack() throws Exception
	{
		Phone.start(Phone.JAD);
		Phone.toMainMenu();
		for (int i = 0; i < 3; i++)
			Phone.inPanel("8");
		assertEquals("HELP", Phone.menuText(Phone.shown()));
		Phone.inPanel("5");
		Phone.waitScene(4, 31);
		turnPages();
		Phone.press("5", () -> Phone.num("subState") == 30);

		Phone.inPanel("2");
		Phone.inPanel("2");
		assertEquals("ABOUT", Phone.menuText(Phone.shown()));
		Phone.inPanel("5");
		Phone.waitScene(4, 32);
		assertTrue(Arrays.stream((byte[][]) Phone.get("BitmapText", "wrappedText")).anyMatch(l -> Phone.text(l).equals("V1.0.0")));
		turnPages();
		Phone.press("5", () -> Phone.num("subState") == 30);

		Object texts = Phone.get(Phone.get("SuperMIDlet", "engine"), "dataStore");
		byte[][] lines = (byte[][]) texts.getClass().getMethod("wrapText", int.class, byte[].class, int.class).invoke(texts, 1, "AB\\C".getBytes(), 170);
		assertEquals("a line break (\\) keeps the letter after it", Arrays.asList("AB", "C"), Arrays.stream(lines).map(Phone::text).collect(Collectors.toList()));
	}

	/** Down shows the next page (if there is one), up the first again. */
	private static void turnPages() throws Exception
	{
		int lines = ((byte[][]) Phone.get("BitmapText", "wrappedText")).length;
		int page = ((Number) Phone.get("BitmapText", "linesOnPage")).intValue();
		key("8", 56);
		assertEquals(lines > page ? page : 0, ((Number) Phone.get("BitmapText", "startLine")).intValue());
		key("2", 50);
		assertEquals(0, ((Number) Phone.get("BitmapText", "startLine")).intValue());
	}

	/** Presses a key and waits until the game has taken it. */
	private static void key(String key, int code) throws Exception
	{
		Phone.press(key, () -> ((Number) Phone.get("GameScreen", "lastKey")).intValue() == code
			&& ((Number) Phone.get("GameScreen", "keyState")).intValue() == -1);
	}
}
