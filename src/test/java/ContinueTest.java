import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * Job 11 and the checkpoint record: a checkpoint (op 0xc, here 133 after level 1 of a new game)
 * writes save bytes 0-22 (sound, language, its own script index, five s16 stats, player x and y,
 * effort, current stat, player state, completedAll). After a restart the main menu offers
 * CONTINUE, which reloads it (scene 0xb) with stats, position and state: the checkpoint runs again
 * and writes the same bytes.
 */
public class ContinueTest
{
	@Test
	public void checkpointSavedAndContinued() throws Exception
	{
		Phone.start(Phone.jadWith("JumpCheat: true"));
		Phone.toMainMenu();
		Phone.inPanel("5");
		Phone.playTo("the first popup", () -> Phone.num("subState") == 14);
		Phone.jump(113);
		Phone.playTo(119);
		Phone.press("0", () -> Phone.num("modeIndex") == 1);
		Phone.hold("7", () -> Phone.object(0) == 4, Phone.WAIT);
		Phone.playToCheckpoint(133);

		byte[] save = Arrays.copyOf(Phone.save(), 23);
		int[] stats = (int[]) Phone.get("GameWorld", "statValues");
		assertArrayEquals(new byte[] { 1, 0 }, Arrays.copyOf(save, 2));
		for (int i = 0; i < 5; i++)
			assertEquals("stat " + i, stats[i], (short) Phone.u16(save, 4 + 2 * i));
		assertEquals(Phone.dyn("playerX"), Phone.u16(save, 14));
		assertEquals(Phone.dyn("playerY"), Phone.u16(save, 16));
		assertEquals(Phone.num("totalEffort"), Phone.u16(save, 18));
		assertEquals("the stat after level 1's result", 1, save[20]);
		assertEquals("floating", 5, save[21]);
		assertEquals("not completed", 0, save[22]);

		Phone.restartToMenu();
		assertEquals("CONTINUE", Phone.menuText(Phone.shown()));
		Phone.inPanel("5");
		Phone.waitFor("the story after 133", () -> Phone.num("scriptIndex") > 133 && Phone.num("subState") == 14, Phone.WAIT);
		assertArrayEquals("the same record from the reloaded state", save, Arrays.copyOf(Phone.save(), 23));
		assertArrayEquals(stats, (int[]) Phone.get("GameWorld", "statValues"));
		assertEquals(1, Phone.num("currentStat"));
	}
}
