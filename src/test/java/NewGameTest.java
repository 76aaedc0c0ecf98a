import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 7: NEW GAME runs the story from the entry after the first opcode 0xe (14), played as a
 * player up to the tutorial: checkpoint, popups, rooms, flashes, panel, letterbox walk, the item
 * menu that a room opens. With progress saved, new game asks first (confirm list 0x22).
 */
public class NewGameTest
{
	@Test
	public void firstPartAsAPlayer() throws Exception
	{
		Phone.start(Phone.JAD);
		Phone.toMainMenu();
		Phone.inPanel("5");
		Phone.playTo("the first popup, after fire at the start", () -> Phone.num("scriptIndex") == 24 && Phone.num("subState") == 14);
		assertEquals("the checkpoint at 19", 19, Phone.u16(Phone.save(), 2));

		room(26);
		Phone.waitFor("the flashes (29), which hide the HUD", () -> (Boolean) Phone.get("GameWorld", "flashActive") || !(Boolean) Phone.get("GameWorld", "showHud"), Phone.WAIT);
		room(33);
		Phone.waitFor("the panel (30) at 39", () -> Phone.num("subState") == 17, Phone.WAIT);
		assertEquals(39, Phone.num("scriptIndex"));
		assertArrayEquals("stats to half range (36)", new int[] { 52, 160, 118, 201, 95 }, (int[]) Phone.get("GameWorld", "statValues"));
		Phone.playTo(41);
		Phone.waitFor("the letterboxed walk (13)", () -> (Boolean) Phone.get("GameWorld", "cinematicMode") && Phone.dyn("playerState") == 9, Phone.WAIT);
		Phone.waitFor("the walk's end at x 260", () -> Phone.num("scriptIndex") > 42 && Phone.dyn("playerX") >= 260, Phone.WAIT);

		Phone.playTo("room 2, whose hint opens the item menu", () -> Phone.num("scriptIndex") == 46 && Phone.num("subState") == 13);
		Phone.press("5", () -> Phone.num("subState") == 12);
		room(46);
		assertEquals("the switch finishes the cage and the drifter too: 52 + 10 + 50 + 15", 127, ((int[]) Phone.get("GameWorld", "statValues"))[0]);

		Phone.playTo(49);
		// fire grabs the parcel (the player rises with it, state 4, then floats again), down lands it
		Phone.press("5", () -> Phone.dyn("targetIndex") == 0 && Phone.dyn("playerState") == 5);
		assertTrue(Phone.hold("8", () -> Phone.object(0) == 4, Phone.WAIT));
		Phone.waitFor("the tutorial", () -> Phone.num("scriptIndex") >= 58, Phone.WAIT);

		Phone.restartToMenu();
		assertEquals("CONTINUE", Phone.menuText(Phone.shown()));
		Phone.inPanel("2");
		assertEquals("NEW GAME", Phone.menuText(Phone.shown()));
		Phone.inPanel("5");
		Phone.waitScene(4, 0x22);
		Phone.inList("2");
		Phone.inList("5");
		Phone.waitFor("the story again", () -> Phone.num("sceneState") == 5 && Phone.num("scriptIndex") >= 14 && Phone.num("scriptIndex") <= 26, Phone.WAIT);
		assertArrayEquals("a fresh game's stats", new int[] { 0, 160, 118, 201, 95 }, (int[]) Phone.get("GameWorld", "statValues"));
	}

	/** Plays on to the room at index, waits for its target, fires at it and waits for the script to move on. */
	private static void room(int index) throws Exception
	{
		Phone.playTo(index);
		Phone.waitFor("the target", () -> Phone.object(0) == 1, Phone.WAIT);
		Phone.press("5", () -> Phone.num("scriptIndex") > index);
	}
}
