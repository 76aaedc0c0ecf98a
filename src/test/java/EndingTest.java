import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * Job 13 and level unlocking: a level opens when the saved checkpoint index (save bytes 2-3) is
 * above GameWorld.unlockScores {132, 358, 205, 252, 335}, or once the game is complete. Opcode 35
 * (365) marks it complete (save bytes 22 and 45) and shows the ending (20) with bursts until a
 * key moves on to the closing panel (368) and the retry list; then the main menu has no CONTINUE
 * and every level is open, with the checkpoint still at 206.
 */
public class EndingTest
{
	@Test
	public void endingOpensAllLevels() throws Exception
	{
		Phone.start(Phone.jadWith("JumpCheat: true"));
		Phone.toMainMenu();
		Phone.jump(206);
		Phone.playToCheckpoint(206);
		Phone.jump(13);
		assertEquals(Arrays.asList("LEVEL 1", "LOCKED", "LEVEL 3", "LOCKED", "LOCKED"), levels());
		Phone.inList("2");
		Phone.inList("5");
		Phone.waitScene(4, 30);

		Phone.jump(360);
		Phone.playTo("the ending", () -> Phone.num("subState") == 20);
		assertEquals(365, Phone.num("scriptIndex"));
		byte[] save = Phone.save();
		assertEquals(1, save[22]);
		assertEquals(1, save[45]);
		Phone.waitFor("a burst", () -> Arrays.stream((int[]) Phone.get("GameDynamics", "effectKinds")).anyMatch(k -> k == 4), Phone.WAIT);
		Phone.press("5", () -> Phone.num("scriptIndex") == 368 && Phone.num("subState") == 17);
		Phone.press("5", () -> Phone.num("subState") == 19);
		Phone.inList("8");
		Phone.inList("5");
		Phone.waitScene(4, 30);
		assertEquals(206, Phone.u16(Phone.save(), 2));
		assertEquals("NEW GAME", Phone.menuText(Phone.shown()));
		assertEquals(Arrays.asList("LEVEL 1", "LEVEL 2", "LEVEL 3", "LEVEL 4", "LEVEL 5"), levels());
	}

	/** From the main menu to the level list: the texts of its five level rows. */
	private static java.util.List<String> levels() throws Exception
	{
		Phone.toLevels();
		String[] rows = new String[5];
		for (int i = 0; i < 5; i++)
			rows[i] = Phone.row(i);
		return Arrays.asList(rows);
	}
}
