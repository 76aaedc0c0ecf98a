import javax.microedition.midlet.MIDlet;

/**
 * The main MIDlet class that creates and starts the game.
 */
public class SuperMIDlet extends MIDlet {

	static SuperMIDlet midlet;
	static GameWorld engine;
	/** Indicates whether cheat-mode should be activated. */
	public static boolean jumpCheat = false;
	/** Indicates whether the DEMO-mode has been activated. */
	public static boolean demoMode = false;
	/** Contains the strings that need to be shown when the DEMO-mode is being used. */
	public static byte[][] demoTexts;

	/**
	 * Default constructor. Checks if the jump-cheat should be enabled.
	 */
	public SuperMIDlet()
	{
		String s;
		// determine if the jump-cheat should be enabled using the property setting of the MIDlet
		if ((s = getAppProperty("JumpCheat")) != null)
		{
			// The comparison ignores case, so TRUE or True also enable the cheat.
			if ("true".equals(s.toLowerCase()))
			jumpCheat = true;
		}
	}

	/**
	 * Starts the MIDlet. The game is only created and started on the first call.
	 */
	public void startApp()
	{
		// startApp is called again after every resume, so only the first call creates and starts a
		// GameWorld.
		if (midlet == null)
		{
			midlet = this;

			engine = new GameWorld();
			engine.startGame();
		}
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
		// engine is still null if the MIDlet is destroyed before startApp ever ran.
		if (engine != null)
			engine.stopGame();
	}

}
