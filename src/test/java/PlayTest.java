/*
 * Drives one emulated game through several script positions in order: each section jumps to an
 * entry, plays to a later one, then presses or holds keys until a condition polled through Phone
 * holds, and asserts on game fields read by name. All sections share one running game, so state
 * carries across them; modeIndex, for instance, is 1 from the aiming section when the bomb room's
 * key 0 press expects 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 8: the player floats and moves, lands, stands, walks, jumps (double tap), swims in water,
 * acts with fire and key 7 (key 0 switches from free-look to an action set), and key * opens the
 * target list (13), browsed with left and right. The tutorial's waits (58-68) check most of it;
 * fire beside the switch room's drifter holds it.
 */
public class PlayTest
{
	@Test
	public void moveActLookAndList() throws Exception
	{
		// The jumps below need the JumpCheat property set here.
		Phone.start(Phone.jadWith("JumpCheat: true"));
		Phone.toMainMenu();
		Phone.jump(58);
		Phone.playTo(61);
		// Key 7 enters free-look, seen as subState 18; the second key 7 press returns to 12.
		Phone.press("7", () -> Phone.num("subState") == 18);
		// The camera's x is kept so that the hold demands more than 20 pixels of travel.
		int camera = Phone.num("cameraX");
		assertTrue("free-look moves the camera", Phone.hold("6", () -> Phone.num("cameraX") > camera + 20, Phone.WAIT));
		Phone.press("7", () -> Phone.num("subState") == 12);
		// The hold ends only when the script moves past 61, so reaching the rectangle is what
		// advances it.
		assertTrue("floating right into the rectangle (17, mode 0)", Phone.hold("6", () -> Phone.num("scriptIndex") > 61, Phone.WAIT));
		assertEquals(9, Phone.dyn("playerState"));
		Phone.playTo(63);
		Phone.press("5", () -> Phone.num("scriptIndex") > 63);

		Phone.playTo(65);
		// Key 8 is held until the player stands (state 1).
		assertTrue("down lands and stands", Phone.hold("8", () -> Phone.dyn("playerState") == 1, Phone.WAIT));
		int x = Phone.dyn("playerX");
		// Walking needs both state 41 and at least 11 pixels gained, so a state change alone does
		// not pass.
		assertTrue("walking", Phone.hold("6", () -> Phone.dyn("playerState") == 41 && Phone.dyn("playerX") > x + 10, Phone.WAIT));
		Phone.waitFor("standing", () -> Phone.dyn("playerState") == 1, Phone.WAIT);
		// Two presses in a row make the double tap that starts the jump.
		Phone.press("2");
		Phone.press("2");
		Phone.waitFor("the jump (op 24 waits for state 59 or 20)", () -> Phone.num("scriptIndex") >= 66, Phone.WAIT);
		Phone.playTo(67);
		// The first STAR opens the list (subState 13); the second closes it and lets the script
		// pass 67.
		Phone.press("STAR", () -> Phone.num("subState") == 13);
		Phone.press("STAR", () -> Phone.num("scriptIndex") >= 68);

		Phone.jump(44);
		Phone.playTo("the switch room's item menu", () -> Phone.num("scriptIndex") == 46 && Phone.num("subState") == 13);
		Phone.press("5", () -> Phone.num("subState") == 12);
		// Rising above y 125 first puts the player level with the drifter before moving right.
		Phone.hold("2", () -> Phone.dyn("playerY") < 125, Phone.WAIT);
		assertTrue("up, then right to meet the drifter", Phone.hold("6", () -> (Boolean) Phone.get("GameDynamics", "waterNearby"), Phone.WAIT));
		Phone.press("5", () -> Phone.dyn("targetIndex") == 2);
		// Index 2 matches the targetIndex waited for above, so column 4 of that object's state is
		// what fire sets to 0.
		Phone.waitFor("fire holds the drifter (type 8, state 48) and stops it", () -> Phone.dyn("playerState") == 48 && Phone.dyn("targetType") == 8
			&& ((int[][]) Phone.get("GameDynamics", "objectState"))[2][4] == 0, Phone.WAIT);

		Phone.jump(168);
		Phone.playTo(174);
		assertTrue("down into the rising water", Phone.hold("8", () -> (Boolean) Phone.get("GameDynamics", "submerged") && Phone.dyn("playerY") > 300, Phone.WAIT));
		// Checked at once after the hold, while the player is still submerged.
		assertTrue("swimming is slow", Phone.dyn("moveSpeed") <= 3);

		Phone.jump(117);
		Phone.playTo(119);
		// Key 0 steps modeIndex 0, 1, 2 and back to 0.
		Phone.press("0", () -> Phone.num("modeIndex") == 1);
		assertTrue("key 7 aims and shoots (action set 1)", Phone.hold("7", () -> Phone.object(0) == 4, Phone.WAIT));

		Phone.jump(265);
		Phone.playTo(271);
		Phone.waitFor("the bomb room's three targets", () -> Phone.object(0) == 1 && Phone.object(1) == 1 && Phone.object(2) == 1, Phone.WAIT);
		Phone.press("STAR", () -> Phone.num("subState") == 13);
		int first = Phone.num("selectedItem");
		assertNotEquals(-1, first);
		assertTrue("its time", Phone.num("selectedItemCost") > 0);
		// Right changes the selection and left restores the first, so browsing wraps neither way
		// in two steps.
		Phone.press("6", () -> Phone.num("selectedItem") != first);
		Phone.press("4", () -> Phone.num("selectedItem") == first);
		Phone.press("5", () -> Phone.num("subState") == 12);
		Phone.press("0", () -> Phone.num("modeIndex") == 2);
		assertTrue("key 7 in action set 2", Phone.hold("7", () -> Phone.dyn("playerState") == 44, Phone.WAIT));
		// Leaves the game back in free-look mode 0.
		Phone.press("0", () -> Phone.num("modeIndex") == 0);
	}
}
