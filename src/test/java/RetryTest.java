import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Job 10 and the room rules: a room runs until none of its targets is active; a failed object
 * without flag 1 (a decoy of the bomb room) just fails, one with flag 1 (room 11's target, 300
 * ticks) jumps the script to len-2, whose closing panel (op 30 at len-1) leads to the retry list
 * (19): RETRY reloads the last checkpoint (scene 0xb), MAIN MENU goes to the main menu.
 */
public class RetryTest
{
	@Test
	public void failRetryAndMainMenu() throws Exception
	{
		Phone.start(Phone.jadWith("JumpCheat: true"));
		Phone.toMainMenu();
		Phone.jump(253);
		Phone.playTo(260);
		byte[] checkpoint = Arrays.copyOf(Phone.save(), 23);
		assertEquals(253, Phone.u16(checkpoint, 2));

		Phone.jump(265);
		Phone.playTo(271);
		Phone.waitFor("the bomb room's targets", () -> Phone.object(0) == 1 && Phone.object(1) == 1 && Phone.object(2) == 1, Phone.WAIT);
		byte[][] objects = ((byte[][][]) Phone.get("GameDynamics", "roomObjects"))[9];
		for (int i = 0; i < 3; i++)
			if (objects[i][0] == 23)
			{
				int decoy = i;
				fireAt(i, () -> Phone.object(decoy) >= 3);
				assertEquals("a failed decoy leaves the room running", 271, Phone.num("scriptIndex"));
			}
		int bomb = objects[0][0] == 7 ? 0 : objects[1][0] == 7 ? 1 : 2;
		fireAt(bomb, () -> Phone.num("scriptIndex") > 271);

		Phone.playTo(274);
		int ticks = Phone.num("tickCount");
		int last = ((byte[][]) Phone.get("GameWorld", "scriptParams")).length - 1;
		Phone.waitFor("the failure's closing panel", () -> Phone.num("scriptIndex") == last && Phone.num("subState") == 17, 45000);
		assertTrue("after the 300-tick deadline", Phone.num("tickCount") - ticks >= 300);
		Phone.press("5", () -> Phone.num("subState") == 19);
		Phone.inList("5");
		Phone.waitFor("the checkpoint again", () -> Phone.num("sceneState") == 5 && Phone.num("scriptIndex") >= 253 && Phone.num("scriptIndex") < 265, Phone.WAIT);
		assertArrayEquals("the reloaded checkpoint saves the same state", checkpoint, Arrays.copyOf(Phone.save(), 23));

		Phone.jump(last - 1);
		Phone.waitScene(5, 17);
		Phone.press("5", () -> Phone.num("subState") == 19);
		Phone.inList("8");
		Phone.inList("5");
		Phone.waitScene(4, 30);
	}

	/** Floats to object i (at x 200, 280, 360), waits until the player is still and near it, and fires until done holds. */
	private static void fireAt(int i, java.util.concurrent.Callable<Boolean> done) throws Exception
	{
		int x = 200 + 80 * i;
		if (Phone.dyn("playerX") < x)
			Phone.hold("6", () -> Phone.dyn("playerX") >= x - 20, Phone.WAIT);
		else if (Phone.dyn("playerX") > x)
			Phone.hold("4", () -> Phone.dyn("playerX") <= x + 20, Phone.WAIT);
		Phone.waitFor("the player still, near object " + i, () -> Phone.dyn("playerState") == 5 && Phone.dyn("savedState") == -1
			&& Phone.dyn("nearObjectIndex") == i, Phone.WAIT);
		Phone.press("5", done);
	}
}
