import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Canvas that handles key input, clipping and sound playback.
 */
public class GameScreen extends Canvas
{
	/** The index of the sound-file that is currently being played. */
	static byte currentSound = -1;
	/** Indicates whether sound should be enabled. */
	static boolean soundEnabled = false;
	/** The actual player used to play-back sounds. */
	static Player player = null;
	/** The array that contains the raw sound-data that can be played. */
	static byte[][] soundData = new byte[12][];
	/** The mime-types that correspond to the supported sound-file formats. */
	final static String[] mimeTypes =
	{
		"audio/midi", "audio/wav", "audio/mp3", "audio/x-tone-seq"
	};

	// variables for key input and double-press detection
	static int keyState = -1;
	static int lastKeyState = -1;
	static int lastKey = -1;
	static long clockTime = -1;

	static long firstTapTime = -1;
	static long secondTapTime = -1;
	static int firstTapKey = -1;
	static int secondTapKey = -1;
	static boolean doubleTapped = false;
	static long doubleTapTime = -1;

	/**
	 * keyState holds one flag per key: 1 left, 2 right, 4 up, 8 down, 16 fire, other keys 32 to
	 * 1024, -1 for none.
	 */
	static int screenWidth, screenHeight, halfWidth, halfHeight;

	/**
	 * Switches fullscreen-mode on and stores the screen dimensions.
	 */
	public GameScreen()
	{
		this.setFullScreenMode(true);
		// initialize width and height values and derivatives for GameScreen
		screenWidth = getWidth();
		screenHeight = getHeight();
		halfWidth = screenWidth >> 1;
		halfHeight = screenHeight >> 1;
	}

	/**
	 * Maps the pressed key to a key-state and detects double presses of the same key.
	 * @param keyCode The keycode for the key that was pressed.
	 */
	public void keyPressed(int keyCode)
	{
		int action = 0;
		try
		{
			// getGameAction throws for invalid codes; catching it lets the raw key codes below
			// still be mapped.
			action = getGameAction(keyCode);
			switch (action)
			{
				case Canvas.LEFT:
					keyState = 1;
					break;
				case Canvas.UP:
					keyState = 4;
					break;
				case Canvas.RIGHT:
					keyState = 2;
					break;
				case Canvas.DOWN:
					keyState = 8;
					break;
				case Canvas.FIRE:
					keyState = 16;
					break;
			}
		}
		catch (Exception ex) { }

		// Raw codes are checked after the game action and override it; the digits 2, 4, 5, 6 and 8
		// give the same flags as the arrows and fire.
		switch (keyCode)
		{
			case -4:
				keyState = 512;
				break;
			case -1:
				keyState = 256;
				break;
			case Canvas.KEY_POUND:
				keyState = 1024;
				break;
			case Canvas.KEY_STAR:
				keyState = 64;
				break;
			case Canvas.KEY_NUM0:
				keyState = 128;
				break;
			case Canvas.KEY_NUM1:
			case Canvas.KEY_NUM3:
			case Canvas.KEY_NUM9:
				keyState = -1;
				break;
			case Canvas.KEY_NUM2:
				keyState = 4;
				break;
			case Canvas.KEY_NUM4:
				keyState = 1;
				break;
			case Canvas.KEY_NUM5:
				keyState = 16;
				break;
			case Canvas.KEY_NUM6:
				keyState = 2;
				break;
			case Canvas.KEY_NUM7:
				keyState = 32;
				break;
			case Canvas.KEY_NUM8:
				keyState = 8;
				break;
			default:
				// fall back to raw key codes when no game action is known
				if (action == 0)
				{
					switch (keyCode)
					{
						case -26:
							keyState = 16;
							break;
						case 1:
							keyState = 1;
							break;
						case 2:
							keyState = 2;
							break;
						case 4:
							keyState = 4;
							break;
						case 8:
							keyState = 8;
							break;
					}
				}
				break;
		}
		lastKeyState = keyState;
		lastKey = keyCode;

		// clear first press registered if no second one was detected within 350ms
		if (firstTapTime != -1)
		{
			if (clockTime - firstTapTime > 350)
			{
				firstTapTime = -1;
				secondTapTime = -1;
			}
		}

		// ignore the same key shortly after a detected double press
		if (doubleTapTime != -1)
		{
			// For 300 ms after a double press the same key is swallowed completely.
			if (clockTime - doubleTapTime > 300)
			{
				doubleTapTime = -1;
				firstTapTime = -1;
				secondTapTime = -1;
			}
			else if (keyState == secondTapKey)
			{
				keyState = 0;
				lastKeyState = 0;
				return;
			}
		}

		// remember time and key of this press
		if (firstTapTime != -1)
		{
			secondTapTime = clockTime;
			secondTapKey = keyState;
		}
		else
		{
			firstTapTime = clockTime;
			firstTapKey = keyState;
		}

		// if the same key was pressed twice within 350ms, register a double press
		if ((!doubleTapped) && ((secondTapTime != -1) && (firstTapTime != -1)))
		{
			// Example: taps of the same key at 1000 and 1200 ms are 200 ms apart, below 350, and
			// count as a double press. This method never clears doubleTapped.
			if ((secondTapKey == firstTapKey) && (secondTapTime - firstTapTime < 350))
			{
				doubleTapped = true;
				doubleTapTime = secondTapTime;
				firstTapTime = -1;
				secondTapTime = -1;
			}
		}
	}

	/**
	 * Helper method to detect when a key has been released.
	 * @param keyCode The keycode for the key that was released.
	 */
	public void keyReleased(int keyCode)
	{
		// Only lastKeyState is cleared; keyState stays until something else resets it.
		lastKeyState = -1;
	}

	/**
	 * Nothing is painted here.
	 */
	public void paint(Graphics g)
	{
	}

	/**
	 * Sets the clipping-rectangle of the supplied graphics-object.
	 * @param g The graphics-object whose clipping should be set.
	 * @param x The left x-position of the clipping-rectangle.
	 * @param y The top y-position of the clipping-rectangle.
	 * @param w The width of the clipping-rectangle.
	 * @param h The height of the clipping-rectangle.
	 */
	public static void setClipRect(Graphics g, int x, int y, int w, int h)
	{
		g.setClip(x, y, w, h);
	}

	/**
	 * Resets the clipping-rectangle of the supplied graphics-object to the whole screen.
	 * @param g The graphics-object whose clipping should be reset.
	 */
	public static void resetClip(Graphics g)
	{
		// Uses the size captured in the constructor, so a later size change is not reflected.
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	//
	// sound methods
	//
	/**
	 * Plays the specified sound if sound is enabled, stopping the current one first.
	 * @param soundNumber The index of the sound within the resource-band to play.
	 * @param mimeType The index of the MIME-type that corresponds to the selected sound.
	 * @param loop Indicates the sound should loop.
	 */
	public final void playSound(byte soundNumber, byte mimeType, boolean loop)
	{
		// soundNumber must lie in 0 to 11, the size of soundData.
		if (soundData[soundNumber] != null)
		{
			if (soundEnabled)
			{
				InputStream is = new ByteArrayInputStream(soundData[soundNumber]);

				// stop playing current sound
				if (player != null)
				{
					// The previous player is closed first, so only one sound plays at a time.
					stopSound();
				}
				try
				{
					currentSound = soundNumber;
					player = Manager.createPlayer(is, mimeTypes[mimeType]);
					player.realize();
					player.prefetch();
					if (loop)
					{
						// A loop count of -1 makes the player repeat without end.
						player.setLoopCount(-1);
					}
					player.start();
					is.close();
				}
				// a sound that cannot be played is not reported as the current one
				catch (Exception e) { currentSound = -1; }
			}
		}
	}

	/**
	 * Stops and releases the current player.
	 */
	public static void stopSound()
	{
		try
		{
			if (player != null)
			{
				player.close();
				player = null;
				// -1 marks that no sound is playing.
				currentSound = -1;
			}
		}
		catch (Exception ex) { }
	}

	/**
	 * @return Indicates which sound is currently being played.
	 */
	public static int getCurrentSound()
	{
		return currentSound;
	}

	/**
	 * Enables or disables sound.
	 * @param enable Indicates whether sound should be enabled or disabled.
	 */
	public static void setSoundEnabled(boolean enable)
	{
		soundEnabled = enable;
	}

	/**
	 * @return Indicates whether sound is enabled.
	 */
	public static boolean isSoundEnabled()
	{
		return soundEnabled;
	}
}
