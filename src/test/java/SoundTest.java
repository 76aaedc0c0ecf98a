import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 3: the sound prompt (scene 10) and Options > sound (0x25) switch sound and save it (byte 0); menu music 1 plays when on. */
public class SoundTest
{
	@Test
	public void promptAndOptionsSwitchAndSave() throws Exception
	{
		Phone.start(Phone.JAD);
		Phone.inList("5");
		Phone.waitFor("the sound prompt", () -> Phone.num("sceneState") == 10, Phone.WAIT);
		assertFalse(soundOn());
		Phone.inList("5");
		assertTrue(soundOn());
		assertEquals(1, Phone.save()[0]);

		Phone.waitScene(4, 30);
		Phone.inPanel("8");
		Phone.inPanel("8");
		Phone.inPanel("5");
		soundList();
		Phone.inList("5");
		Phone.waitFor("the menu music", () -> ((Number) Phone.get("GameScreen", "currentSound")).intValue() == 1
			&& ((Player) Phone.get("GameScreen", "player")).getState() == Player.STARTED, Phone.WAIT);

		soundList();
		Phone.inList("8");
		Phone.inList("5");
		Phone.waitScene(4, 0x21);
		assertFalse(soundOn());
		assertEquals(0, Phone.save()[0]);
		assertNull(Phone.get("GameScreen", "player"));
	}

	/** From the options list (0x21): its second item opens the on/off list. */
	private static void soundList() throws Exception
	{
		Phone.waitScene(4, 0x21);
		Phone.inList("8");
		Phone.inList("5");
		Phone.waitScene(4, 0x25);
	}

	private static boolean soundOn() throws Exception
	{
		return (Boolean) Phone.get("GameScreen", "soundEnabled");
	}
}
