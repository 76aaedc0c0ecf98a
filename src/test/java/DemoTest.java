import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job 16: with Glu-Demo-Enabled the Glu-Demo-* texts are used, and a new game ends at once in the
 * demo-over list (5/25) without saving a checkpoint, on every start. Its cancel item exits; its
 * accept item (no Glu-Demo-URL here) shows the demo text page (0x1a) until fire exits.
 */
public class DemoTest
{
	@Test
	public void newGameEndsInTheDemoList() throws Exception
	{
		Phone.start(Phone.jadWith("Glu-Demo-Enabled: true", "Glu-Demo-Title: TRIAL OVER", "Glu-Demo-Text: GET THE FULL GAME",
			"Glu-Demo-Accept: BUY", "Glu-Demo-Cancel: QUIT"));
		Phone.toMainMenu();
		String[] texts = Arrays.stream((byte[][]) Phone.get("SuperMIDlet", "demoTexts")).map(Phone::text).toArray(String[]::new);
		assertEquals(Arrays.asList("TRIAL OVER", "GET THE FULL GAME", "BUY", "QUIT"), Arrays.asList(texts));
		demoOver();
		Phone.inList("8");
		exits();

		Phone.restartToMenu();
		demoOver();
		Phone.inList("5");
		Phone.waitScene(5, 0x1a);
		int ticks = Phone.num("tickCount");
		Phone.waitFor("a second on the page", () -> Phone.num("tickCount") > ticks + 10, Phone.WAIT);
		assertEquals("the demo text page stays until fire (script " + Phone.num("scriptIndex") + ")", 0x1a, Phone.num("subState"));
		assertEquals("no checkpoint saved", 0, Phone.u16(Phone.save(), 2));
		exits();
	}

	/** NEW GAME: the demo-over list at once, with no checkpoint saved. */
	private static void demoOver() throws Exception
	{
		Phone.inPanel("5");
		Phone.waitScene(5, 25);
		assertEquals(0, Phone.u16(Phone.save(), 2));
	}

	/** Fire takes the list item or leaves the page: the game ends (scene 8) and the MIDlet is destroyed. */
	private static void exits() throws Exception
	{
		MIDlet game = Phone.midlet;
		Phone.press("5", () -> MIDletBridge.getMIDletAccess().midlet != game);
		assertEquals(8, Phone.num("sceneState"));
	}
}
