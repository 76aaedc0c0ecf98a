/*
 * Adds JumpCheat: true to the descriptor, checks the MIDlet reads it, then types a jump by hand: #
 * opens input mode, three digits follow, and # closes it and sends the story scene (5) to entry
 * 300 or later.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 15: with JumpCheat: true in the JAD, # opens the number box, digits type a script index, # jumps there. */
public class JumpCheatTest
{
	@Test
	public void poundDigitsPoundJumps() throws Exception
	{
		Phone.start(Phone.jadWith("JumpCheat: true"));
		Phone.toMainMenu();
		assertTrue((Boolean) Phone.get("SuperMIDlet", "jumpCheat"));
		Phone.press("POUND", () -> (Boolean) Phone.get("GameWorld", "inputMode"));
		for (String digit : new String[] { "3", "0", "0" })
		{
			// The length before each press lets press retry a dropped key until one more digit
			// appears.
			int typed = ((String) Phone.get("GameWorld", "inputText")).length();
			Phone.press(digit, () -> ((String) Phone.get("GameWorld", "inputText")).length() > typed);
		}
		assertEquals("300", Phone.get("GameWorld", "inputText"));
		Phone.press("POUND", () -> !(Boolean) Phone.get("GameWorld", "inputMode"));
		Phone.waitFor("the jump", () -> Phone.num("sceneState") == 5 && Phone.num("scriptIndex") >= 300, Phone.WAIT);
	}
}
