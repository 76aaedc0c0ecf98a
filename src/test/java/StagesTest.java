import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The stage rules of maps 2, 4 and 5 (job 8). Map 2, the harbour (water line at y 300): key 7 in
 * action set 2 shoots a type-2 flyer (+15); a carried parcel that touches a flyer costs 7, once,
 * and brought past x 688 at the water line it is delivered (+8 after the touch); without a load
 * the player cannot sink to the line past x 673 until the aim target's room (type 12) has been
 * loaded. Map 4: floating, the player is pushed right; past x 770 every action, the idle stop too,
 * turns into a dash left (22), which lands on the ledge at y 236, where standing is not pushed. Map 5: a parcel near the player keeps its frame set,
 * and carried above y 84 it is done.
 */
public class StagesTest
{
	@Test
	public void harbourFieldAndClimb() throws Exception
	{
		Phone.start(Phone.jadWith("JumpCheat: true"));
		Phone.toMainMenu();
		Phone.jump(134);
		Phone.playTo(140);
		int score = score();
		Phone.press("0", () -> Phone.num("modeIndex") == 1);
		Phone.press("0", () -> Phone.num("modeIndex") == 2);
		assertTrue("key 7 in action set 2 hits the flyer", Phone.hold("7", () -> Phone.object(1) == 4, Phone.WAIT));
		assertEquals(score + 15, score());
		Phone.press("0", () -> Phone.num("modeIndex") == 0);
		Phone.waitFor("the player still", () -> Phone.dyn("playerState") == 5, Phone.WAIT);
		Phone.press("5", () -> Phone.dyn("targetIndex") == 0);
		Phone.hold("6", () -> Phone.dyn("playerX") > 400, Phone.WAIT);
		Phone.hold("8", () -> Phone.dyn("playerY") > 286, Phone.WAIT);
		assertTrue("delivered past x 688", Phone.hold("6", () -> Phone.object(0) == 4, Phone.WAIT));
		assertTrue("dropped where it was delivered", ((int[][]) Phone.get("GameDynamics", "objectState"))[0][0] > 688);
		assertEquals("the flyer on the way cost 7, once; the parcel 8", score + 15 - 7 + 8, score());
		Phone.hold("2", () -> Phone.dyn("playerY") < 250, Phone.WAIT);
		assertFalse("the barrier holds", Phone.hold("8", () -> Phone.dyn("playerY") > 286, 2000));

		Phone.jump(144);
		Phone.playTo(146);
		assertTrue((Boolean) Phone.get("GameDynamics", "stageDone"));
		Phone.jump(147);
		Phone.playTo(149);
		Phone.hold("6", () -> Phone.dyn("playerX") > 700, Phone.WAIT);
		assertTrue("the barrier is gone", Phone.hold("8", () -> Phone.dyn("playerY") > 286, Phone.WAIT));

		Phone.jump(213);
		Phone.playTo(219);
		int x = Phone.dyn("playerX");
		Phone.waitFor("the push right", () -> Phone.dyn("playerX") > 770, Phone.WAIT);
		assertTrue(Phone.dyn("playerX") > x);
		Phone.waitFor("the dash back", () -> Phone.dyn("playerState") == 22, Phone.WAIT);
		Phone.waitFor("standing on the ledge", () -> Phone.dyn("playerState") == 1 && Phone.dyn("playerY") < 240, Phone.WAIT);
		Phone.hold("4", () -> Phone.dyn("playerX") <= 575, Phone.WAIT);
		Phone.waitFor("standing", () -> Phone.dyn("playerState") == 1, Phone.WAIT);
		int standing = Phone.dyn("playerX");
		assertTrue("the target on the ledge", Phone.hold("5", () -> Phone.object(0) == 4, Phone.WAIT));
		assertEquals("no push while standing", standing, Phone.dyn("playerX"));

		Phone.jump(265);
		Phone.playTo(269);
		Phone.jump(275);
		Phone.playTo(277);
		int[] parcel = ((int[][]) Phone.get("GameDynamics", "objectState"))[0];
		assertEquals("near it, the parcel keeps its frame set", 0, parcel[10]);
		Phone.press("5", () -> Phone.dyn("targetIndex") == 0);
		Phone.hold("6", () -> Phone.dyn("playerX") > 280, Phone.WAIT);
		assertTrue("carried above y 84", Phone.hold("2", () -> Phone.object(0) == 4, Phone.WAIT));
	}

	private static int score() throws Exception
	{
		return ((int[]) Phone.get("GameWorld", "statValues"))[Phone.num("currentStat")];
	}
}
