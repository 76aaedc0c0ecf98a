/*
 * Calls playSound through reflection for every sound slot and checks, slot by slot, whether the
 * GameScreen player is replaced and started.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 17: playSound of a loaded slot plays through the runtime's Player; an empty slot is silent. */
public class SoundsTest
{
	@Test
	public void loadedSlotsPlayEmptySlotsAreSilent() throws Exception
	{
		Phone.start(Phone.JAD);
		Phone.toMainMenu();
		// in the pause panel the game itself plays nothing
		Phone.toPause();
		Object engine = Phone.get("SuperMIDlet", "engine");
		// The signature must match exactly (byte, byte, boolean) or getMethod throws.
		Method play = engine.getClass().getMethod("playSound", byte.class, byte.class, boolean.class);
		byte[][] slots = (byte[][]) Phone.get("GameScreen", "soundData");
		int loaded = 0;
		for (int slot = 0; slot < slots.length; slot++)
		{
			// Kept so that an empty slot can be shown to leave the very same Player object.
			Object before = Phone.get("GameScreen", "player");
			play.invoke(engine, (byte) slot, (byte) 0, false);
			Player player = (Player) Phone.get("GameScreen", "player");
			if (slots[slot] == null)
				assertSame("slot " + slot + " is silent", before, player);
			else
			{
				loaded++;
				assertNotSame(before, player);
				assertEquals(Player.STARTED, player.getState());
				assertEquals(slot, ((Number) Phone.get("GameScreen", "currentSound")).intValue());
			}
		}
		// At least one loaded and one empty slot, so both branches above were exercised.
		assertTrue(loaded > 0 && loaded < slots.length);
	}
}
