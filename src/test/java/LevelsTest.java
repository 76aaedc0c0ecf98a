import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 12 and the level scores: the level list (0x23) opens levels by saved progress (after the
 * checkpoint at 133 only level 1; a locked row is not taken); an open level runs timed from its
 * scriptStarts entry to its first result opcode, then the stats screen (0x24) adds the time bonus
 * (timeLimits - elapsed ticks) * 100 and saves a new best score (s32le at 23 + 4i); after a
 * restart loadStats reads it back and a lower score leaves it. HIGH SCORES (39) pans over map 0.
 */
public class LevelsTest
{
	@Test
	public void lockedOpenTimedAndBest() throws Exception
	{
		Phone.start(Phone.jadWith("JumpCheat: true"));
		Phone.toMainMenu();
		Phone.jump(133);
		Phone.playToCheckpoint(133);
		Phone.jump(13);
		Phone.toLevels();
		assertEquals("LEVEL 1", Phone.row(0));
		assertEquals("LOCKED", Phone.row(1));
		Phone.inList("8");
		int ticks = Phone.num("tickCount");
		Phone.press("5");
		Phone.waitFor("some ticks", () -> Phone.num("tickCount") > ticks + 5, Phone.WAIT);
		assertTrue("a locked row stays in the list", Phone.num("subState") == 0x23 && (Boolean) Phone.get("GameWorld", "menuAnimating"));
		Phone.inList("2");
		int elapsed = run(0);
		int best = Phone.num("sessionScore");
		assertEquals("time bonus", (635 - elapsed) * 100, Phone.num("lastBonus"));
		assertEquals("bonus and the target's 10 points * 80", Phone.num("lastBonus") + 800, best);
		assertEquals(best, ((int[]) Phone.get("GameWorld", "bestScores"))[0]);
		byte[] save = Phone.save();
		assertEquals(best, Phone.u16(save, 23) + (Phone.u16(save, 25) << 16));
		for (int i = 27; i < 43; i++)
			assertEquals(0, save[i]);

		Phone.press("5", () -> Phone.num("subState") == 30);
		Phone.restartToMenu();
		Phone.toLevels();
		assertEquals("loadStats", best, ((int[]) Phone.get("GameWorld", "bestScores"))[0]);
		run(elapsed + 10);
		assertTrue("a slower run scores less", Phone.num("sessionScore") < best);
		assertEquals(best, Phone.u16(Phone.save(), 23) + (Phone.u16(Phone.save(), 25) << 16));

		Phone.press("5", () -> Phone.num("subState") == 30);
		Phone.toLevels();
		Phone.inList("2");
		Phone.inList("2");
		Phone.inList("5");
		Phone.waitFor("the high scores' pan to x 1300", () -> Phone.num("subState") == 39 && Phone.num("targetX") == 1300, Phone.WAIT);
		int camera = Phone.num("cameraX");
		Phone.waitFor("the pan", () -> Phone.num("cameraX") > camera + 10, Phone.WAIT);
	}

	/** Level 1 (its first row), played once the clock shows more than ticks: aim and shoot; the elapsed ticks. */
	private static int run(int ticks) throws Exception
	{
		Phone.inList("5");
		Phone.waitFor("the timed run", () -> (Boolean) Phone.get("GameWorld", "timedMode") && Phone.num("scriptIndex") >= 113, Phone.WAIT);
		Phone.playTo(119);
		Phone.press("0", () -> Phone.num("modeIndex") == 1);
		Phone.waitFor("the clock", () -> Phone.num("elapsedSeconds") > ticks, Phone.WAIT);
		Phone.hold("7", () -> Phone.num("sceneState") == 4, Phone.WAIT);
		Phone.waitScene(4, 0x24);
		return Phone.num("elapsedSeconds");
	}
}
