import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The script's waits that go back: opcode 24 (65, waiting for player state 4, 59 or 20) and
 * opcode 31 (67, waiting for the item menu) give up after 80 ticks and jump back by param 0 (2),
 * so the tutorial text before them (64, 66) shows again.
 */
public class WaitsTest
{
	@Test
	public void waitsTimeOutAndJumpBack() throws Exception
	{
		Phone.start(Phone.jadWith("JumpCheat: true"));
		Phone.toMainMenu();
		for (int wait : new int[] { 65, 67 })
		{
			Phone.jump(wait - 1);
			Phone.playTo(wait);
			assertEquals(wait == 65 ? 24 : 31, ((byte[]) Phone.get("GameWorld", "scriptOpcodes"))[wait]);
			int ticks = Phone.num("tickCount");
			Phone.waitFor("the jump back from " + wait, () -> Phone.num("scriptIndex") == wait - 1, Phone.WAIT);
			int waited = Phone.num("tickCount") - ticks;
			// 80 ticks, give or take what the polling adds on a loaded machine
			assertTrue("80 ticks, not " + waited, waited >= 76 && waited <= 88);
			Phone.waitScene(5, 14);
		}
	}
}
