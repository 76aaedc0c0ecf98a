/*
 * Runs the game on one canvas driven by two threads that share the run method. A repaint thread
 * redraws every 100 ms until the intro starts. A game thread, each tick, reads keys in handleKeys,
 * advances state in updateTick, then paints and waits out frameDelay. State lives in static
 * fields: sceneState picks the scene, subState the mode within it, and setScene runs entry actions
 * when either changes. Play follows a bytecode script parsed from a resource package, which
 * runScript steps through, holding on waiting opcodes via scriptWaiting. The map is drawn through
 * a grid of 32-pixel buffer images that scrollView reorders and patches as the camera moves, while
 * progress and settings go to a 46-byte record through BitmapText.saveData with a marker per byte.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameWorld extends GameScreen implements Runnable
{
	/**
	 * Compared against savedScriptIndex, which setScene(4) reads from save bytes 2–3, where the
	 * checkpoint opcode stores scriptIndex. Level i is open only when savedScriptIndex is greater
	 * than unlockScores[i], or once completedAll is set.
	 */
	static final short[] unlockScores = { 0x84, 0x166, 0xcd, 0xfc, 0x14f };
	/**
	 * Script index that each of the five levels starts at when chosen from the level list;
	 * stepMenu copies scriptStarts[menuIndex] into scriptIndex for substate 0x23.
	 */
	static final short[] scriptStarts = { 113, 134, 168, 213, 265 };
	/**
	 * Per-level limit in ticks of elapsedSeconds, which drawStats shows as tenths of a second, so
	 * 635 prints as 01:03.5. Substate 36 awards (limit - elapsed) * 100 for finishing under it:
	 * 635 - 500 = 135 gives 13500.
	 */
	static final short[] timeLimits = { 635, 3300, 2700, 2400, 3300 };
	
	/**
	 * This list has 7 entries and noContinueMenuIds has 6. handleOptionKey tells the two apart by
	 * length, so their lengths must stay different.
	 */
	static final byte[] mainMenuIds = { 7, 8, 26, 21, 9, 10, 11 };
	/**
	 * Main option panel items when there is nothing to continue; setScene(4) picks this list when
	 * savedScriptIndex is 0 or hintShown is set.
	 */
	static final byte[] noContinueMenuIds = { 0xb, 7, 26, 21, 9, 10 };
	/**
	 * Option panel items for the in-game pause scene, installed by substate 40.
	 */
	static final byte[] levelMenuIds = { 0x16, 15, 21, 11, 9 };
	/**
	 * Language list. The chosen menuIndex is passed to dataStore.setLanguage, and substates
	 * 0x26/0x2d open the list with the current language selected.
	 */
	static byte[] selectMenuIds = { 0, 1, 2, 3, 4 };
	/**
	 * Two-entry sound list: index 0 turns sound on, index 1 turns it off and stops playback
	 * (applySoundChoice).
	 */
	static final byte[] smallMenuIds = { 5, 6 };
	/**
	 * Three-entry list for substates 33 and 0x2a. stepMenu maps index 0 to the language list, 1 to
	 * the sound list and 2 back to the option panel.
	 */
	static final byte[] endMenuIds = { 0x27, 0x28, 0x21 };
	/**
	 * Two-entry list for substate 19, which opens when a results panel closes outside a bonus
	 * round.
	 */
	static final byte[] pauseMenuIds = { 0x19, 0x10 };
	/**
	 * Two-entry confirmation list. Substates 34 and 0x2b open it with index 1 preselected, and
	 * stepMenu treats index 0 as yes.
	 */
	static final byte[] helpMenuIds = { 0x17, 0x18 };
	/**
	 * Entries here index SuperMIDlet.demoTexts rather than text categories; drawMenuList tells
	 * this list apart by reference when drawing substate 25.
	 */
	static final byte[] gameMenuIds = { 2, 3 };
	
	/**
	 * Set from SuperMIDlet.demoMode when a new game starts. While it is set, the checkpoint opcode
	 * returns before the script can advance.
	 */
	static boolean timerArmed = false;
	static long timerDeadline;
	
	/**
	 * Read from the MIDlet-Version application property in the constructor and appended after the
	 * V marker on the page of substate 32.
	 */
	static String appVersion = "";
	
	/**
	 * Row-major tile codes, mapWidth * mapHeight bytes from the map file. Bit 7 selects which of
	 * the two sheets in tileImageIds is used, and the low seven bits pick a tile within it
	 * (drawTile).
	 */
	static byte[] tileMap = null;
	/**
	 * Map size in tiles, read as unsigned bytes, so at most 255 tiles (2040 px at 8 px per tile)
	 * in each direction.
	 */
	static int mapWidth = -1;
	static int mapHeight = -1;
	/**
	 * The two tile sheet ids the current map uses, as indexes into tileImages, which has room for
	 * five sheets.
	 */
	static byte[] tileImageIds = null;
	/**
	 * One five-byte record per placed object: tile x, tile y, packed pixel offsets (high nibble x,
	 * low nibble y), draw mode in the high nibble and object type in the low nibble, then frame.
	 */
	static byte[][] mapObjects = null;
	/**
	 * Per object type, frames of four bytes: source x, source y, width and height within that
	 * type's image.
	 */
	static byte[][][] objectSets = null;
	/**
	 * Id of the map last loaded. loadMap reads the file again only when the id differs, except
	 * that map 4 is reread on every call.
	 */
	static byte currentMapId = -1;
	
	/**
	 * Parallel to scriptOpcodes: scriptParams[i] holds the argument bytes of opcode i. Multi-byte
	 * values are little-endian pairs.
	 */
	static byte[][] scriptParams = null;
	static byte[] scriptOpcodes = null;
	/**
	 * Position of the opcode runScript executes. It moves on by one when an opcode finishes; some
	 * opcodes and key handlers also set it directly.
	 */
	static int scriptIndex = 0;
	/**
	 * Set by an opcode that spans several ticks. While it is true, runScript re-enters the same
	 * opcode each tick instead of advancing.
	 */
	static boolean scriptWaiting = false;
	/**
	 * paint draws nothing while this is false. Opcode 21 clears it so the buffers can be rebuilt
	 * unseen, and opcode 0x16 sets it again on the next tick.
	 */
	static boolean sceneActive = true;
	/**
	 * Cleared each time the script advances and set again at the end of paint, so the paint right
	 * after a script step draws nothing.
	 */
	static boolean repaintReady = true;
	/**
	 * Tick countdown shared by opcode 18 (plain wait) and opcode 24 (delay after a matched player
	 * state, where -1 means no match yet).
	 */
	static int waitTimer = 0;
	static boolean cinematicMode = false;
	/**
	 * Height in pixels of the cinematic bars drawn by drawWorld, animated by opcodes 4 and 5.
	 */
	static byte letterboxHeight = 0;
	/**
	 * Selects pf3 chunk 23 + imageBank for the overlay loaded by opcode 26.
	 */
	static byte imageBank;
	/**
	 * Ticks left for the full-screen overlay; -1 means none. drawIntro shows the overlay while the
	 * count is above -1, and drawOverlay frees the image once it reaches 0.
	 */
	static byte animCounter = -1;
	static Image overlayImage = null;
	/**
	 * When set, drawWorld and drawIntro fill the screen white instead of drawing the world; opcode
	 * 29 toggles it on alternate ticks.
	 */
	static boolean flashActive = false;
	static byte blinkCounter = 0;
	/**
	 * Set by the popup key handler once the last page is dismissed; opcode 6 waits for it.
	 */
	static boolean actionDone = false;
	
	/**
	 * Area for opcode 17, as left, top, right and bottom in world pixels plus a mode: mode 0
	 * completes on entry, mode 1 needs key 16 pressed while inside.
	 */
	static short[] triggerRect = null;
	/**
	 * inTrigger marks that the player is inside a mode-1 area; key 16 then sets triggerPending,
	 * and leaving the area clears both.
	 */
	static boolean inTrigger = false;
	static boolean triggerPending = false;
	/**
	 * Set by opcode 0xd while the player walks to a point and cleared by opcode 5; passed on to
	 * level.update.
	 */
	static boolean panning = false;
	/**
	 * Second parameter of opcode 32, held until its room has no active targets, then reset to -1.
	 */
	static byte speechMode = -1;
	static boolean choiceMade = false;
	/**
	 * Ticks left, starting at 80, for opcodes 24 and 31 before they jump back in the script.
	 */
	static byte countdown = 0;
	
	/**
	 * Sizes must agree with their shifts: tileSize is 1 << tileShift (8 px), blockSize is 1 <<
	 * blockShift (4 tiles per buffer side), and bufferSize is tileSize * blockSize (32 px). The
	 * code mixes shifts and sizes, so changing one without the other breaks the tile and buffer
	 * arithmetic.
	 */
	static byte tileSize = 8;
	static byte tileShift = 3;
	static byte blockSize = 4;
	static byte blockShift = 2;
	static byte bufferSize = 32;
	
	/**
	 * Buffer grid dimensions set by initBuffers, sized to cover the screen plus a spare row and
	 * column for scrolling.
	 */
	static int bufferCols = -1;
	static int bufferRows = -1;
	static int bufferCount = -1;
	static Image[] bufferImages = null;
	static Graphics[] bufferGraphics = null;
	/**
	 * bufferOrder[slot] is the buffer image shown at grid slot slot; scrollView rotates these
	 * indices instead of copying pixels.
	 */
	static byte[] bufferOrder = null;
	
	/**
	 * Pixel offset at which the buffer grid is drawn. moveCamera shifts it opposite to the camera,
	 * and scrollView moves it back by bufferSize when it reaches 0 or -bufferSize, rotating
	 * bufferOrder to match.
	 */
	static int scrollOffsetX = 0;
	static int scrollOffsetY = 0;
	/**
	 * Top-left of the view in world pixels, mirrored into GameDynamics.cameraX/Y after each
	 * change.
	 */
	static int cameraX = 0;
	static int cameraY = 0;
	/**
	 * Camera position the buffers were last drawn for, -1 until first set. Comparing it with
	 * cameraX/Y tells scrollView which strips of tiles to redraw.
	 */
	static int lastCameraX = -1;
	static int lastCameraY = -1;
	/**
	 * Consecutive ticks with a held key (lastKeyState not -1); handleNavKey uses it to speed up
	 * free-look.
	 */
	static int keyHeldTicks = 0;
	
	/**
	 * Screen size in whole tiles, computed in the constructor and used for the right and bottom
	 * camera limits and for strip lengths in scrollView.
	 */
	static int viewTilesW;
	static int viewTilesH;
	/**
	 * Point the player walks to under opcode 0xd. triggerDir names the axis and direction of
	 * travel: 2 decreasing x, 3 increasing x, 0 decreasing y, 1 increasing y.
	 */
	static int triggerX;
	static int triggerY;
	static byte triggerDir;
	
	/**
	 * Current scene and its mode. Both start at -1 and change through setScene, which ignores a
	 * subState of -1.
	 */
	static byte sceneState = -1;
	static byte subState = -1;
	
	/**
	 * Both threads run this object; run tells them apart by comparing Thread.currentThread() with
	 * these fields.
	 */
	static Thread gameThread = null;
	static Thread repaintThread = null;
	/**
	 * Minimum length of a game tick in milliseconds.
	 */
	static int frameDelay = 100;
	/**
	 * While set, updateTick skips the normal scene update and animates only the pause scene's
	 * lists; entering scene 6 and opening digit entry set it.
	 */
	static boolean inputLocked = false;
	static Random random = null;
	/**
	 * Set by hideNotify; run then sleeps in 100 ms steps instead of ticking.
	 */
	static boolean paused = false;
	
	/**
	 * Loading progress 0–100 shown by drawBar. loadAssets raises it in steps, then counts up to
	 * 100 at 5 ms per point.
	 */
	static byte loadProgress;
	/**
	 * Counts unlocked ticks; its parity drives opcode 29's blinking.
	 */
	static int tickCount;
	/**
	 * Set to 10 when a panel (substate 15 or 17) opens and lowered by one per tick in updateScene;
	 * keys reach handleDialogKey once it is below 10.
	 */
	static int pauseTimer;
	
	/**
	 * firstRun makes the first visit to scene 4 after launch skip the map background and possibly
	 * write the intro-seen byte. introSeen and languageChosen mirror save bytes 43 and 44, read on
	 * entering scene 9.
	 */
	static boolean firstRun = true;
	static boolean introSeen = false;
	static boolean languageChosen = false;
	/**
	 * Ticks since the finale (opcode 35) started; it schedules bursts at counts 4, 8 and 12.
	 */
	static int eventCounter = 0;
	/**
	 * Set by opcode 35 and cleared on entering scene 4; while it is set, play accepts no key but
	 * the pause key.
	 */
	static boolean finaleRunning = false;
	
	/**
	 * Digit entry opened by key 1024 when SuperMIDlet.jumpCheat is set: inputText collects digits,
	 * and inputTextBytes holds them mapped to font glyphs for drawDialogBox.
	 */
	static boolean inputMode = false;
	static String inputText = "";
	static byte[] inputTextBytes = null;
	
	/**
	 * tileImages holds up to five tile sheets, objectImages the map object images by type, and
	 * uiImages interface images: 1 is the sprite sheet that borders and arrows are cut from, 2 the
	 * image drawn above the option panel, 4 the results panel header.
	 */
	static Image[] tileImages = null;
	static Image[] objectImages = null;
	static Image[] uiImages = null;
	/**
	 * Object types present in the current map, filled by loadMap and used to choose which object
	 * images to decode.
	 */
	static boolean[] usedObjectTypes = new boolean[10];
	
	/**
	 * Checkpoint script index from save bytes 2–3. It gates the level list and decides whether the
	 * main panel offers continue.
	 */
	static int savedScriptIndex = 0;
	/**
	 * Popup heading: -1 plays sound 6 and uses a taller page, values above 0 draw category 0x2e +
	 * popupNumber as an underlined heading, and 0 draws no heading.
	 */
	static byte popupNumber = 0;
	/**
	 * Index into the current room's objects chosen in the item chooser (substate 13), -1 for none.
	 * selectedItemCost is its delay in seconds, shown by drawClock as m:ss.
	 */
	static int selectedItem = -1;
	static int selectedItemCost = 0;
	/**
	 * True while the camera still has somewhere to go: setTarget sets it, and each moveCamera call
	 * replaces it with whether the camera moved. Opcodes 3 and 23 wait for it to turn false.
	 */
	static boolean moveBlocked = false;
	/**
	 * targetX/Y is the world point the camera aims at, with -1, -1 meaning follow the player.
	 * goalX/Y is the world point currently at the screen anchor, computed in moveCamera and used
	 * as the origin for free-look and wandering.
	 */
	static int targetX = -1;
	static int targetY = -1;
	static int goalX = -1;
	static int goalY = -1;
	/**
	 * When set, moveCamera places the focus 30 px above the bottom edge instead of applying the
	 * facing rules.
	 */
	static boolean followingCamera = false;
	/**
	 * Remaining random camera nudges for opcode 25, with -1 meaning off. lastWanderDir keeps two
	 * nudges in a row from going the same way.
	 */
	static byte wanderSteps = -1;
	static byte lastWanderDir = -1;
	static byte wanderDir = -1;
	/**
	 * Cap in pixels on a camera step per axis per tick; -1 means no cap beyond scrollStep's own
	 * 15.
	 */
	static byte speedLimit = -1;
	/**
	 * Speed profile state for advanceLoop: the opcode 27 whose params hold the profile (-1 for
	 * none), the byte offset of the current pair, and ticks spent in that pair.
	 */
	static int loopScriptIndex = -1;
	static byte loopOffset = 0;
	static int loopCount = 0;
	
	/**
	 * Two floating text slots filled by showSpeech. bubbleTimer starts at 15 and drops by 2 per
	 * drawn frame, lifting the text toward bubbleY and freeing the slot after eight frames (15,
	 * 13, …, 1).
	 */
	static byte[][] speechBubbles = new byte[2][];
	static int[] bubbleX = new int[2];
	static int[] bubbleY = new int[2];
	static int[] bubbleTimer = new int[2];
	
	/**
	 * Score shown on the results panel, recomputed by addScore outside timed mode and capped at
	 * 100 when drawn.
	 */
	static int completionPercent = 0;
	
	/**
	 * Preformatted glyph strings for the results panel footer, built by opcode 20.
	 */
	static byte[] statLabel = null;
	static byte[] percentLabel = null;
	/**
	 * Inputs to addScore's percentage: baseValue is the starting figure, statValues the running
	 * value per stat, statMax each stat's scale and statWeight its weight. statValues is also
	 * saved at bytes 4–13 as 16-bit pairs.
	 */
	static int baseValue = 60;
	static int[] statValues = { 0x34, 0xa0, 0x76, 0xc9, 0x5e };
	static short[] statMax = { 0x69, 0x140, 0xed, 0x193, 0xbf };
	static final byte[] statWeight = { 4, 14, 6, 10, 6 };
	
	/**
	 * Sum of absolute score changes in the current stat. It lowers the current stat's share in
	 * addScore and is saved at bytes 18–19.
	 */
	static int totalEffort = 0;
	/**
	 * Index of the stat being scored; opcode 20 moves to the next stat and zeroes it. Saved at
	 * byte 20.
	 */
	static byte currentStat = 0;
	/**
	 * Timed-play tallies: sessionScore totals addScore deltas and the time bonus, positiveEvents
	 * and negativeEvents count deltas by sign, and elapsedSeconds counts timed ticks.
	 */
	static int sessionScore = 0;
	static int lastBonus = 0;
	static int positiveEvents = 0;
	static int negativeEvents = 0;
	static int elapsedSeconds = 0;
	
	/**
	 * runScript clears this at the start of each call, and the waiting opcodes 8, 17, 18, 24, 31
	 * and 32 set it, so elapsedSeconds counts ticks spent waiting on those opcodes and no others.
	 */
	static boolean timerRunning = false;
	static int levelIndex = 0;
	/**
	 * Best timed score per level, saved as four little-endian bytes each at save bytes 23–42.
	 */
	static int[] bestScores = { 0, 0, 0, 0, 0 };
	/**
	 * Text ids for the results panel corners, heading and body. scriptMarker is the index of the
	 * latest opcode 7, whose params supply heading and body ids to opcodes 20 and 30.
	 */
	static int panelLeftText, panelRightText, panelTitleText, panelBodyText, scriptMarker;
			
	/**
	 * showHud gates level.drawParticles(g, false); opcode 29 clears it and entering play substate
	 * 12 sets it.
	 */
	static boolean showHud = true;
	/**
	 * When bonusRound is set, closing a panel advances the script instead of opening the pause
	 * list; opcode 20 and level-select play set it. timedMode marks level-select play, where
	 * checkpoints are not saved and panels give way to the score screen.
	 */
	static boolean bonusRound = false;
	static boolean timedMode = false;
	/**
	 * completedAll is save byte 22, set by the finale, and it opens all five levels. hintShown is
	 * save byte 45; when set, the main panel offers no continue and the status icon is hidden
	 * outside timed play.
	 */
	static boolean completedAll = false;
	static boolean hintShown = false;
	
	/**
	 * Option panel geometry and rotation. Each paint grows panelHeight by 4 up to 12 and
	 * panelSpeed by 3 up to 10; a key resets panelSpeed to 0, so the rows slide by panelSpeed in
	 * panelDirection until menuItems rotates once.
	 */
	static int panelY, panelX, panelWidth;
	static byte panelHeight, panelSpeed;
	static boolean panelDirection;
	/**
	 * Items of the option panel in display order. Row 1 is the selected one, and rotateMenu shifts
	 * the list one place per key.
	 */
	static byte[] menuItems = null;
	static byte[] mainMenuItems = null;
	/**
	 * Set when the exit item is chosen, so the shared confirm list exits instead of starting a
	 * game or returning to the menu; cleared when a panel opens.
	 */
	static boolean exitChosen = false;
	/**
	 * Asks drawScene to draw the world once behind the pause overlay.
	 */
	static boolean needsRedraw = false;
	/**
	 * Mode cycled 0, 1, 2 by key 128; handleActionKey picks the action for key 32 from it.
	 */
	static byte modeIndex = 0;
	/**
	 * Gates level.drawIndicators in drawWorld: on in play substate 12, off for popups and panels.
	 */
	static boolean showCursor = false;
	/**
	 * Inward step of the free-look border, growing by one per paint up to 15.
	 */
	static byte animStep = 0;
	
	/**
	 * Colour of the free-look border, moving by 0x1100 per paint and turning back after it passes
	 * 0x6600 or 0xaa00.
	 */
	static int colorValue = 0xaa00;
	static boolean colorUp = false;
	
	/**
	 * Vertical list state. While menuAnimating is set, menuHeight grows by 10 per tick up to
	 * menuMaxHeight, and keys count only when the two are equal. Confirming clears menuAnimating,
	 * so the list shrinks to -1; stepMenu then acts on menuIndex within menuCurrent.
	 */
	static byte menuIndex = 0;
	static int menuMaxHeight = 0;
	static int menuHeight = 0;
	static boolean menuAnimating = true;
	static byte[] menuCurrent = null;
	/**
	 * Frames left to show the save bar; opcode 0xc sets it to 15 and drawWorld counts it down.
	 */
	static byte saveBarTimer = 0;
	/**
	 * Soft-key hint drawn at the bottom of lists, text pages and the option panel.
	 */
	static String okLabel = "5/OK";
	/**
	 * Set by the first paint of scene 3; keys can skip the intro only after that.
	 */
	static boolean introPainted = false;
		
	/**
	 * Loop flags for the game and repaint threads. Clearing running also ends the app when run
	 * returns.
	 */
	private boolean running;
	private boolean repaintRunning;
	/**
	 * level drives the player, sprites and rooms; dataStore loads resource packages and draws
	 * text.
	 */
	private GameDynamics level;
	public BitmapText dataStore;
	
//------------------------------------------------------------------------------

	public GameWorld()
	{
		running = true;
		repaintRunning = true;
		level = null;
		dataStore = null;
		// Shows this canvas now; the threads start later, in startGame.
		Display.getDisplay(SuperMIDlet.midlet).setCurrent(this);
		
		// View size in whole 8-pixel tiles: a 176-pixel width gives 176 >> 3 = 22 columns.
		viewTilesW = GameScreen.screenWidth >> tileShift;
		viewTilesH = GameScreen.screenHeight >> tileShift;
		
		if(GameScreen.screenWidth == 132)
		{
			// 132 px is 16 tiles plus 4 px, so one more column covers the partial tile at the
			// right edge.
			viewTilesW++;
		}
		
		int yRem = 0;
		
		// The remainder is taken modulo tileShift * tileShift, which is 9 with the default shift.
		// A row is added when that remainder is nonzero and the height is 149, 116 or at least
		// 200; a 208-pixel height gives 208 % 9 = 1, so 26 rows become 27.
		if((yRem = GameScreen.screenHeight%(tileShift*tileShift))  != 0 && (GameScreen.screenHeight >= 200 || GameScreen.screenHeight == 0x95 || GameScreen.screenHeight == 0x74))
		{
			viewTilesH++;
		}
		
		level = new GameDynamics();
		dataStore = new BitmapText();
		random = new Random();
		appVersion = ((MIDlet)(SuperMIDlet.midlet)).getAppProperty("MIDlet-Version");
	}
	
	/**
	 * Draws only when the scene is visible and no script step has just happened, choosing the
	 * painter by sceneState. Scenes without a case draw nothing, and scene 5 is left as it is
	 * while inputLocked is set. repaintReady is set again at the end either way, so the next paint
	 * draws unless the script advances first.
	 */
	public final void paint(Graphics g)
	{
		if(sceneActive && repaintReady)
		{
			switch(sceneState)
			{
				case 1:
					clearScreen(g);
					break;
					
				case 2:
					drawBar(g);
					break;
					
				case 3:
					drawIntro(g);
					// handleKeys accepts a key in scene 3 only after this flag is set, so the
					// intro is painted at least once first.
					introPainted = true;
					break;
			
				case 9:
					drawMenuList(g, screenWidth + 10, false, -1);
					break;
					
				case 0xa:
					drawMenuList(g, screenWidth + 10, false, 16);
					break;
				
				case 20:
					if(overlayImage != null)
					{
						drawOverlay(g);
					}
					
					break;
					
				case 0x04:
					drawMenuScene(g);
					break;
					
				case 0x05:
					if(!inputLocked)
					{
						drawWorld(g, true);
					}
					
					break;
					
				case 0x06:
					drawScene(g);
					break;
			}
			
			// The digit-entry box is drawn over whatever scene is showing.
			if(inputMode && SuperMIDlet.jumpCheat)
			{
				drawDialogBox(g);
			}
		}
		
		repaintReady = true;
	}
	
//------------------------------------------------------------------------------
	
	public final void keyPressed(int keyCode) 
	{
		super.keyPressed(keyCode);
	}
	
	public final void keyReleased(int keyCode) 
	{
		super.keyReleased(keyCode);
	}
	
	protected final void hideNotify() 
	{
		// Sound is stopped on the first hide; a second hide while already paused does nothing
		// more.
		if(!paused) 
		{
            GameScreen.stopSound();
        }

        paused = true;
	}

	protected final void showNotify() 
	{
		// Clears the pause first so the game thread resumes, then resumeScene decides between
		// opening the pause menu and restarting music.
		paused = false;
        resumeScene();
	}
	
	/**
	 * Shared body of both threads. The game thread ticks until running is cleared. The repaint
	 * thread repaints every 100 ms until repaintRunning is cleared, which happens on entering
	 * scenes 3 and 8. Either thread that finds running cleared when its loop ends shuts the MIDlet
	 * down.
	 */
	public final void run()
	{
		long delay = -1L;
		
		if(Thread.currentThread() == gameThread)
		{
			try
			{
				do
				{
					if(!this.running)
					{
						break;
					}
					
					if(!paused)
					{
						// When timerArmed is set, this check sends play to substate 0x19, the
						// two-entry list whose first entry opens a URL from an application
						// property (handleConfirmKey).
						if(timerArmed)
						{
							if(delay == -1L)
							{
								delay = System.currentTimeMillis();
							}
							else if(System.currentTimeMillis() - timerDeadline >= timerDeadline)
							{
								setScene(0x05, 0x19);
							}
						}
				
						// clockTime marks the start of the tick; handleActionKey also measures tap
						// delays against it.
						clockTime = System.currentTimeMillis();
						// Keys are handled before the update so a press acts in the same tick;
						// serviceRepaints then blocks until this tick's paint is done.
						handleKeys();
						updateTick();
						repaint();
						serviceRepaints();
				
						// Yields until frameDelay ms have passed since the tick started; a tick
						// whose work took 30 ms yields for about 70 ms more.
						while(System.currentTimeMillis() - clockTime < frameDelay)
						{
							Thread.yield();
						}
					}
					else
					{
						// Paused: sleep 100 ms and check again.
						Thread.sleep(100L);
					}
				}
				while(true);
			}
			catch(Exception ex)
			{
				// An exception ends the game loop; the thread then falls through to the shutdown
				// check.
				ex.printStackTrace();
				System.out.println(new StringBuffer().append("e: ").append(ex.toString()).toString());
			}
		}
		else if(Thread.currentThread() == repaintThread)
		{
			long currentTime;
			
			do
			{
				if(!this.repaintRunning)
				{
					break;
				}
				
				currentTime = System.currentTimeMillis();
				repaint();
				serviceRepaints();
					
				// Same pacing as the game loop, but fixed at 100 ms.
				while(System.currentTimeMillis() - currentTime < 100/*ms*/)
				{
					Thread.yield();
				}
			}
			while(true);
		}
		
		// A cleared running flag (scene 8 or stopGame) shuts the MIDlet down; a repaint thread
		// that stopped because of repaintRunning alone does nothing here.
		if(!this.running)
		{
			SuperMIDlet.midlet.destroyApp(true);
			((MIDlet)(SuperMIDlet.midlet)).notifyDestroyed();
		}
	}
	
//------------------------------------------------------------------------------
		
	private void loadAssets()
	{
		// Loads everything the menus need in one call during scene 2, with gc between packages to
		// keep peak memory down. An exception ends loading silently, leaving the later assets
		// unset.
		byte[][][] tempData = null;
		objectSets = new byte[10][][];
		objectImages = new Image[10];
		uiImages = new Image[7];
		
		try
		{
			System.gc();
			dataStore.initialize();
			System.gc();
			loadProgress = 2;
			// Each package entry is an array whose index 1 holds the data bytes. Entries 0–9 of
			// pf3 are the object frame tables for types 0–9.
			tempData = dataStore.loadPackage("/pf3");
			
			int[] resourceIds = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
			int chunkIndex = 0;
			
			for(int i = 0; i < resourceIds.length; i++)
			{
				loadObjectSet(resourceIds[i], tempData[chunkIndex++][1]);
			}
			
			// Of pf3 entries 0x10–0x16, only 0x11 is decoded here, as uiImages[1], the sprite
			// sheet that borders and arrows are cut from.
			chunkIndex = 0x10;
			
			for(int k = 0; k < 7; k++)
			{
				if(k == 1)
				{
					uiImages[k] = Image.createImage(tempData[chunkIndex][1], 0, tempData[chunkIndex][1].length);
					loadProgress++;
				}
				
				chunkIndex++;
			}
			
			System.gc();
			// Entry 2 of pf1 holds room data for GameDynamics, and entry 1 holds the script that
			// parseScript splits into opcodes and params.
			tempData = dataStore.loadPackage("/pf1");
			GameDynamics.loadRoomData(tempData[2][1]);
			loadProgress = 0x18;
			parseScript(tempData[1][1]);
			loadProgress = 0x1c;
			System.gc();
			System.gc();
			level.loadImages();
			tileImages = new Image[5];
			initBuffers();
			loadProgress = 0x37;
			System.gc();
			
			// Counts the bar from its current value up to 100 at 5 ms per step; from 55 that is 46
			// steps, about a quarter of a second.
			for(int n = loadProgress; n <= 100; n++)
			{
				loadProgress = (byte)n;
				
				try
				{
					Thread.sleep(5L);
				}
				catch(Exception exception)
				{
					;
				}
			}
			
			try
			{
				Thread.sleep(100L);
			}
			catch(Exception exception)
			{
				;
			}
		}
		catch(Exception exception)
		{
			;
		}
	}
	
	private void loadUsedObjectImages(boolean[] flags)
	{
		// Rebuilds objectImages for the object types a map uses. resourceIds maps type to pf3
		// chunk, and only types 0, 2 and 6 have one (0xc, 0xd, 0xe); the other types keep a null
		// image.
		byte[][][] tempChunks = dataStore.loadPackage("/pf3");
		byte[] resourceIds = { 0xc, 0, 0xd, 0, 0, 0, 0xe, 0, 0, 0, 0 };
		
		for(int i = 0; i < objectImages.length; i++)
		{
			objectImages[i] = null;
		}
		
		// Old images are dropped and collected before decoding, so the old and new sets are not
		// held together.
		System.gc();
		
		for(int j = 0; j < flags.length; j++)
		{
			if(flags[j] && resourceIds[j] != 0)
			{
				objectImages[j] = Image.createImage(tempChunks[resourceIds[j]][1], 0, tempChunks[resourceIds[j]][1].length);
			}
		}
	}
	
	private void loadMap(byte mapId)
	{
		byte[] chunk = null;
		InputStream is = null;
			
		try
		{
			// Reads the map file only when the id changes, or on every call for map 4. The file
			// holds width, height, two tile sheet ids, width * height tile bytes, an object count
			// and five bytes per object, read in that order.
			if(currentMapId != mapId || currentMapId == 4)
			{
				currentMapId = mapId;
				
				GameDynamics.loadStageData(dataStore.readChunk(0, "/pf1"));
				is = getClass().getResourceAsStream(new StringBuffer().append("map").append(mapId).append(".dat").toString());
				mapWidth = is.read() & 0xff;
				mapHeight = is.read() & 0xff;
				tileImageIds = new byte[2];
				tileImageIds[0] = (byte)is.read();
				tileImageIds[1] = (byte)is.read();
				
				// Drops the tile sheets this map does not use before loading its own, so only this
				// map's two sheets stay loaded.
				for(int i = 0; i < 5; i++)
				{
					if(i != tileImageIds[0] && i != tileImageIds[1])
					{
						tileImages[i] = null;
					}
				}
				
				chunk = null;
				
				if(tileImages[tileImageIds[0]] == null)
				{
					chunk = dataStore.readChunk(tileImageIds[0], "/pf4");
					tileImages[tileImageIds[0]] = Image.createImage(chunk, 0, chunk.length);
				}
		
				if(tileImages[tileImageIds[1]] == null)
				{
					chunk = dataStore.readChunk(tileImageIds[1], "/pf4");
					tileImages[tileImageIds[1]] = Image.createImage(chunk, 0, chunk.length);
				}
				
				System.gc();
				
				try
				{
					Thread.sleep(100L);
				}
				catch(Exception exception)
				{
					;
				}
				
				// The tile bytes follow the four header bytes directly; the object count comes
				// after them.
				tileMap = new byte[mapWidth * mapHeight];
				
				for(int i = 0; i < tileMap.length; i++)
				{
					tileMap[i] = (byte)is.read();
				}
				
				mapObjects = new byte[(byte)is.read() & 0xff][5];
				
				for(int i = 0; i < mapObjects.length; i++)
				{
					for(int j = 0; j < 5; j++)
					{
						mapObjects[i][j] = (byte)is.read();
					}
				}
				
				is.close();
				
				for(int i = 0; i < usedObjectTypes.length; i++)
				{
					usedObjectTypes[i] = false;
				}
				
				for(int i = 0; i < mapObjects.length; i++)
				{
					// Marks each object's type, the low nibble of byte 3.
					usedObjectTypes[mapObjects[i][3] & 0xf] = true;
				}
				
				loadUsedObjectImages(usedObjectTypes);
			}
			
			// Builds the object types to load for the level sprites: the map's own types except
			// type 0, plus the types used by rooms that the script loads within this map's block.
			boolean objectCheck[] = new boolean[10];
			
			for(int i = 0; i < objectCheck.length; i++)
			{
				objectCheck[i] = false;
			}
			
			for(int j = 1; j < usedObjectTypes.length; j++)
			{
				objectCheck[j] = usedObjectTypes[j];
			}
			
			// skip to the end of the current script block
			int k;
			
			for(k = scriptIndex; scriptOpcodes[k] != 0; k++)
			{
				;
			}
			
			// k is now the opcode after the next 0. When called from opcode 0, scriptIndex is that
			// opcode, so the scan starts just after it and runs to the next 0 (a new map) or 34.
			k++;
			
			do
			{
				if(scriptOpcodes[k] == 0 || scriptOpcodes[k] == 34)
				{
					break;
				}
				
				// Opcodes 8 and 32 load the room given by param 0; bytes 16, 18, 20 and 22 of each
				// of its objects name object types to preload.
				if(scriptOpcodes[k] == 8 || scriptOpcodes[k] == 32)
				{
					for(int f = 0; f < GameDynamics.roomObjects[scriptParams[k][0]].length; f++)
					{
						for(int g = 0; g < 4; g++)
						{
							objectCheck[GameDynamics.roomObjects[scriptParams[k][0]][f][16 + (g * 2)]] = true;
						}
					}
				}
				
				k++;
			}
			while(true);
			
			// level decodes the images for the flagged types.
			level.loadImagesFor(objectCheck);
		}
		catch(Exception exception)
		{
			;
		}
	}
	
	private static void parseScript(byte[] scriptData)
	{
		// Format: a little-endian 16-bit entry count, then per entry an opcode byte, a length byte
		// and that many param bytes. A count of 0x01, 0x02 means 513 entries.
		int offset = 0;
		
		try
		{
			int entryCount = 0;
			entryCount = scriptData[0] & 0xff;
			offset++; 
			entryCount += (scriptData[1] & 0xff) << 8;
			offset++;
			scriptParams = new byte[entryCount][];
			scriptOpcodes = new byte[entryCount];
			
			for(int i = 0; i < scriptParams.length; i++)
			{
				scriptOpcodes[i] = (byte)(scriptData[offset++] & 0xff);
				byte paramLength = (byte)(scriptData[offset++] & 0xff);
				scriptParams[i] = new byte[paramLength];
				
				for(int j = 0; j < scriptParams[i].length; j++)
				{
					scriptParams[i][j] = (byte)(scriptData[offset++] & 0xff);
				}
			}
		}
		catch(Exception ex)
		{
			;
		}
	}
	
	private static void loadObjectSet(int type, byte[] data)
	{
		// Format: a frame count byte, then four bytes per frame (source x, source y, width,
		// height); a count of 2 means 9 bytes in all.
		int offset = 0;
		
		try
		{
			int frameCount = 0;
			frameCount = data[0] & 0xff;
			offset++;
			objectSets[type] = new byte[frameCount][4];
			
			for(int j = 0; j < frameCount; j++)
			{
				for(int k = 0; k < 4; k++)
				{
					objectSets[type][j][k] = data[offset++];
				}
			}
		}
		catch(Exception ex)
		{
			System.out.println(new StringBuffer().append("loadObjectSet(byte[]): ").append(ex).toString());
		}
	}

//------------------------------------------------------------------------------
	
	private void updateTick()
	{
		// keyHeldTicks grows while a key is held and resets to 0 when none is.
		if(lastKeyState == -1)
		{
			keyHeldTicks = 0;
		}
		else
		{
			keyHeldTicks++;
		}
		
		if(!inputLocked)
		{
			switch(sceneState)
			{
				// Scene 1 moves straight to scene 2, whose bar is painted once before loadAssets
				// runs on the next tick.
				case 1:
					
					setScene(2, -1);
					break;
					
				case 2:
					
					// loadAssets blocks this tick until everything is loaded; the repaint thread
					// keeps drawing the bar meanwhile.
					loadAssets();
					setScene(9, -1);
					break;
					
				case 0x03:
					
					// The intro runs its script first; updateIntro moves the camera only if the
					// script left the scene visible.
					runScript();
					
					if(sceneActive)
					{
						updateIntro();
					}					
					break;
					
				case 0x04:
				{
					int sound = getCurrentSound();
					
					// Music 1 starts only when it is not the current sound and nothing else is
					// playing: no current sound, no player, or a player in state PREFETCHED, where
					// a finished clip rests.
					if(sound != 1 && (sound == -1 || player == null || player.getState() == Player.PREFETCHED))
					{
						// Sound slot 1 may have been emptied when loadSounds loaded other
						// clips.
						if(soundData[1] == null)
						{
							loadSounds(1, 4);
						}
						
						playSound((byte)1, (byte)0, true);
					}

					// These substates are lists, which animate. The others show the map
					// background, whose camera drift runs in updateMenuScene.
					if(subState == 0x21 || subState == 0x22 || subState == 0x23 || subState == 0x25 || subState == 0x26)
					{
						stepMenu();
					}
					else
					{
						updateMenuScene();
					}
				}
					break;				
					
				case 0xb:
	
					runScript();
					break;
					
				case 0x05:
					
					if(subState == 25)
					{
						stepMenu();
					}
					
					if(subState == 19)
					{
						stepMenu();
					}
					
					// The item chooser (substate 13) freezes the script while it is open.
					if(subState != 13)
					{
						runScript();
					}
					
					if(sceneActive)
					{
						updateScene();
					}
					
					// elapsedSeconds grows only in ticks where the script sat on a timed wait.
					if(timerRunning)
					{
						elapsedSeconds++;
					}
										
					break;
					
				case 0x09:
				case 0x0a:
					stepMenu();
					break;
					
				case 20:
					
					tickWait();
					break;
			}
			
			// tickCount does not advance while input is locked.
			tickCount++;
		}
		else
		{
			switch(sceneState)
			{
				// While input is locked, only the pause scene's lists animate.
				case 6:
					
					if(subState == 42 || subState == 43 || subState == 44 || subState == 45)
					{
						stepMenu();
					}
					
					break;
			}
		}
	}
	
//------------------------------------------------------------------------------
	
	private void tickWait()
	{
		// Counts down the splash overlay from the 25 set by setScene(20); at 0 the intro starts.
		animCounter--;
		
		if(animCounter == 0)
		{
			setScene(3, -1);
		}
	}
	
	/**
	 * Camera step toward a from b: half the distance, at most 15, signed toward a. With a = 100
	 * and b = 60 the half is 20, capped to 15; a = 60 and b = 70 gives -5; a distance of 1 gives
	 * 0, so the camera rests within a pixel of its goal.
	 */
	private static int scrollStep(int a, int b)
	{
		int distance = 0;
		int steps = 0;
		
		if((steps = (distance = Math.abs(a - b)) >> 1) > 15)
		{
			steps = 15;
		}
		
		if(a - b < 0)
		{
			steps = -steps;
		}
		
		return steps;
	}
	
	/**
	 * Places the camera so the given world point sits halfWidth, halfHeight from the top-left, and
	 * makes that point the target so moveCamera holds it there. With halfWidth 88 and centre x
	 * 625, cameraX is 537, snapped down to 536.
	 */
	private void scrollTo(int centerX, int centerY, boolean refreshView, boolean applyBounds)
	{
		int worldWidth = mapWidth * tileSize;
		int worldHeight = mapHeight * tileSize;
		
		cameraX = centerX - halfWidth;
		cameraY = centerY - halfHeight;
		targetX = centerX;
		targetY = centerY;
		
		// When bounded, the view is kept inside the map: a camera past the right edge is pulled
		// back so cameraX + screenWidth equals the map width.
		if(applyBounds)
		{
			if(cameraX < 0)
			{
				cameraX = 0;
			}
			
			if(cameraY < 0)
			{
				cameraY = 0;
			}
			
			if(cameraX + screenWidth > worldWidth)
			{
				cameraX -= (cameraX + screenWidth - worldWidth);
			}
			
			if(cameraY + screenHeight > worldHeight)
			{
				cameraY -= (cameraY + screenHeight - worldHeight);
			}
		}
		
		// Snaps to the tile grid, which scrollView and rebuildView assume.
		cameraX = (cameraX >> tileShift) << tileShift;
		cameraY = (cameraY >> tileShift) << tileShift;
		GameDynamics.cameraX = cameraX;
		GameDynamics.cameraY = cameraY;
		
		if(refreshView)
		{
			// rebuildView redraws the buffers for the new position; without it the old tiles would
			// show at the jumped-to place.
			rebuildView();
			repaint();
			serviceRepaints();
		}
	}
	
	private static void setTarget(int x, int y)
	{
		// moveBlocked is set so a waiting opcode does not finish before moveCamera has had a tick
		// to report whether the camera moved.
		targetX = x;
		targetY = y;
		moveBlocked = true;
	}
	
	private void wander(boolean allowX, boolean allowY)
	{
		// One random nudge per call while wanderSteps is 0 or more. allowX false limits directions
		// to 2 and 3 (vertical); allowY false limits them to 0 and 1 (horizontal).
		if(wanderSteps > -1)
		{
			if(allowX || allowY)
			{
				int minRange = 0;
				int maxRange = 3;
				
				if(!allowX)
				{
					minRange = 2;
				}
				
				if(!allowY)
				{
					maxRange = 1;
				}
				
				int storedX = targetX;
				int storedY = targetY;
				int moveOriginX = goalX;
				int moveOriginY = goalY;
				
				// With no target set, stage 2 or player states 13–29 make the nudge start from the
				// player instead of the goal.
				if(targetX == -1 && targetY == -1 && (GameDynamics.currentStage == 2 || GameDynamics.playerState < 30 && GameDynamics.playerState > 12))
				{
					moveOriginX = GameDynamics.playerX;
					moveOriginY = GameDynamics.playerY;
				}
				
				// Draws again until the direction differs from the last one, so two consecutive
				// nudges go different ways.
				do
				{
					if(wanderDir != lastWanderDir)
					{
						break;
					}
					
					wanderDir = (byte)(Math.abs(random.nextInt() % (maxRange - minRange + 1)) + minRange);
				}
				while(true);
				
				lastWanderDir = wanderDir;
				// Distance is 8–16 px: nextInt() % 9 lies in -8..8, so its absolute value lies in
				// 0..8.
				int distance = Math.abs(random.nextInt() % 9) + 8;
				
				switch(wanderDir)
				{
					case 0:
						
						setTarget(moveOriginX - distance, moveOriginY);
						break;
						
					case 1:
						
						setTarget(moveOriginX + distance, moveOriginY);
						break;
						
					case 2:
						
						setTarget(moveOriginX, moveOriginY - distance);
						break;
						
					case 3:
						
						setTarget(moveOriginX, moveOriginY + distance);
						break;
										
				}
				
				// The nudge target is used for a single camera step, then the saved target is put
				// back.
				moveCamera();
				targetX = storedX;
				targetY = storedY;
				wanderSteps--;
			}
		}
	}
	
	/**
	 * Moves the camera one step so the focus (target, or else player) approaches a screen anchor,
	 * stopping at the map edges and moving scrollOffset the opposite way. Returns whether the
	 * camera differs from lastCameraX/Y; callers set those right after, so the result means the
	 * camera moved this tick.
	 */
	private boolean moveCamera()
	{
		int focusX = GameDynamics.playerX;
		int focusY = GameDynamics.playerY;
		
		if(targetX != -1 && targetY != -1)
		{
			focusX = targetX;
			focusY = targetY;
		}
		
		int viewX = GameScreen.halfWidth;
		int viewY = GameScreen.halfHeight;

		// Following the player, the anchor is at three quarters of the width when facing is 2 and
		// one quarter otherwise; lastFacing 0 puts it at the bottom centre and 1 at the centre.
		if(!followingCamera && targetX == -1 && targetY == -1)
		{
			if(GameDynamics.facing == 2)
			{
				viewX = GameScreen.halfWidth + (GameScreen.halfWidth >> 1);
			}
			else
			{
				viewX = GameScreen.halfWidth >> 1;
			}
			
			if(GameDynamics.lastFacing == 0)
			{
				viewY = GameScreen.screenHeight;
				viewX = GameScreen.halfWidth;
			}
			else if(GameDynamics.lastFacing == 1)
			{
				viewY = GameScreen.halfHeight;
				viewX = GameScreen.halfWidth;
			}
		}
		else if(followingCamera)
		{
			viewY = GameScreen.screenHeight - 30;
		}
		
		// goal is the world point currently at the anchor; each step closes half the gap between
		// it and the focus.
		goalX = cameraX + viewX;
		goalY = cameraY + viewY;
		int stepX = scrollStep(focusX, goalX);
		int stepY = scrollStep(focusY, goalY);
		
		if(speedLimit != -1)
		{
			if(Math.abs(stepX) > speedLimit)
			{
				stepX = stepX > 0 ? speedLimit : -speedLimit;
			}
			
			if(Math.abs(stepY) > speedLimit)
			{
				stepY = stepY > 0 ? speedLimit : -speedLimit;
			}
		}
		
		if(stepX < 0)
		{
			// Moving left stops at 0: from cameraX 6 with a step of -10, the camera moves by 6.
			if(cameraX - -stepX >= 0)
			{
				cameraX -= -stepX;
				scrollOffsetX += -stepX;
			}
			else
			{
				int remaining = cameraX;
				cameraX -= remaining;
				scrollOffsetX += remaining;
			}
		}
		else if(stepX > 0)
		{
			// Moving right stops short of the map's right edge. With a map 100 tiles wide,
			// viewTilesW 22, cameraX 620 and step 15: 635 >> 3 = 79, and 79 + 22 is not below 100,
			// so the move is 800 - (620 + 176) - 1 = 3.
			if(((cameraX + stepX) >> tileShift) + viewTilesW < mapWidth)
			{
				cameraX += stepX;
				scrollOffsetX -= stepX;
			}
			else
			{
				int maxScroll = mapWidth * tileSize - (cameraX + viewTilesW * tileSize) - 1;
				cameraX += maxScroll;
				scrollOffsetX -= maxScroll;
			}
		}
		
		if(stepY < 0)
		{
			if(cameraY - -stepY >= 0)
			{
				cameraY -= -stepY;
				scrollOffsetY += -stepY;
			}
			else
			{
				int remaining = cameraY;
				cameraY -= remaining;
				scrollOffsetY += remaining;
			}
		}
		else if(stepY > 0)
		{
			// Same limits vertically, using viewTilesH and mapHeight.
			if(((cameraY + stepY) >> tileShift) + viewTilesH < mapHeight)
			{
				cameraY += stepY;
				scrollOffsetY -= stepY;
			}
			else
			{
				int maxScroll = mapHeight * tileSize - (cameraY + viewTilesH * tileSize) - 1;
				cameraY += maxScroll;
				scrollOffsetY -= maxScroll;
			}
		}
		
		GameDynamics.cameraX = cameraX;
		GameDynamics.cameraY = cameraY;
		
		if(lastCameraX == cameraX && lastCameraY == cameraY)
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Per-tick play update chosen by substate. It reads lastKeyState (the held key) rather than
	 * keyState, so these checks act while a key stays down. Exceptions are swallowed for the tick.
	 */
	private void updateScene()
	{
		try
		{
			if(subState == 25)
			{
				// Lists in substates 25 and 19 also read the held key here.
				handleConfirmKey(lastKeyState);
			}
			else if(subState == 26)
			{
				// The info screen (substate 26) ends the app on key 16.
				if(lastKeyState == 16)
				{
					setScene(8, -1);
				}
			}
			else if(subState == 12 || subState == 18 || subState == 20)
			{
				// Play (12), free-look (18) and the progress screen (20) handle input, update the
				// level, move the camera and patch the buffers.
				if(subState == 12)
				{
					if(!cinematicMode)
					{
						if(!finaleRunning)
						{
							handleActionKey(lastKeyState);
						}
						else if(lastKeyState == 512)
						{
							// While the finale runs (after opcode 35), the only key taken in play is
							// 512, which opens the pause menu.
							setScene(0x06, 0x28);
							resetKeys();
						}
					}
				}
				else if(!cinematicMode && lastKeyState != -1)
				{
					handleNavKey(lastKeyState);
				}
				
				if(subState == 20)
				{
					level.update(cinematicMode, panning, true);
				}
				else
				{
					level.update(cinematicMode, panning, false);
				}
				
				if(wanderSteps > -1)
				{
					wander(true, true);
				}
				else
				{
					moveBlocked = moveCamera();
				}
								
				// The buffers are patched only when the camera enters another 8-pixel tile;
				// lastCamera is then updated so the next comparison starts from here.
				if(cameraX >> tileShift != lastCameraX >> tileShift || cameraY >> tileShift != lastCameraY >> tileShift)
				{
					scrollView();
				}
						
				lastCameraX = cameraX;
				lastCameraY = cameraY;
			}
			else if(subState == 15 || subState == 17)
			{
				pauseTimer--;
			}
			else if(subState == 19)
			{
				handleConfirmKey(lastKeyState);
			}
		}
		catch(Exception exception)
		{
			;
		}
	}
	
	/**
	 * Executes the opcode at scriptIndex. An opcode that finishes leaves scriptWaiting false, so
	 * the index advances and runScript calls itself, running a chain of instant opcodes in one
	 * tick until one waits or the script ends. A waiting opcode runs its else branch on later
	 * ticks. An exception is printed, and the index still advances unless the opcode was waiting.
	 */
	private void runScript()
	{
		timerRunning = false;
		
		try
		{
			switch(scriptOpcodes[scriptIndex])
			{
				case 0:
				
					// Opcode 0: load map param 0, set the level stage to it, and clear room state
					// and effects.
					loadMap(scriptParams[scriptIndex][0]);
					level.setStage(scriptParams[scriptIndex][0]);
					GameDynamics.clearRoomState();
					GameDynamics.clearEffects();
					System.gc();
					break;
					
				case 1:
					
					// Opcode 1: place the player at little-endian x (bytes 0–1) and y (bytes 2–3),
					// so 0x8f, 0x02 gives 655, then set the player state from bytes 4 and 5.
					GameDynamics.setPosition((scriptParams[scriptIndex][0] & 0xff) + ((scriptParams[scriptIndex][1] & 0xff) << 8), (scriptParams[scriptIndex][2] & 0xff) + ((scriptParams[scriptIndex][3] & 0xff) << 8));
					level.setState((byte)(scriptParams[scriptIndex][4] & 0xff), (byte)(scriptParams[scriptIndex][5] & 0xff));
					break; 
					
				case 2:
					
					// Opcode 2: centre the camera on a point inside the map without redrawing.
					scrollTo((scriptParams[scriptIndex][0] & 0xff) + ((scriptParams[scriptIndex][1] & 0xff) << 8), (scriptParams[scriptIndex][2] & 0xff) + ((scriptParams[scriptIndex][3] & 0xff) << 8), false, true);
					break;
					
				case 3:
					
					// Opcode 3: pan the camera to a point and wait until it stops, following the
					// speed profile while one is active.
					if(!scriptWaiting)
					{
						setTarget((scriptParams[scriptIndex][0] & 0xff) + ((scriptParams[scriptIndex][1] & 0xff) << 8), (scriptParams[scriptIndex][2] & 0xff) + ((scriptParams[scriptIndex][3] & 0xff) << 8));
						scriptWaiting = true;
					}
					else
					{
						if(loopScriptIndex > -1)
						{
							advanceLoop();
						}
							
						if(!moveBlocked)
		 				{
		 					scriptWaiting = false;
		 				}	
	 				}
					
					break;
					
				case 4:
					
					// Letterbox in: letterboxHeight goes 0, 4, 8, 12 and is then capped at 15,
					// finishing on the fourth waiting tick. Also leaves free-look and drops held
					// keys.
					if(!scriptWaiting)
					{
						scriptWaiting = true;
						letterboxHeight = 0;
						cinematicMode = true;
						leaveFreeLook();
						resetKeys();
					}
					else
					{
						letterboxHeight += 4;
						
						if(letterboxHeight > 15)
						{
							letterboxHeight = 15;
							scriptWaiting = false;
						}
					}
					break;
											
				case 5:
					
					// Letterbox out: letterboxHeight goes 10, 6, 2, -2. The bars are gone on the
					// third waiting tick, which also ends cinematic mode and panning.
					if(!scriptWaiting)
					{
						scriptWaiting = true;
						letterboxHeight = 10;
					}
					else
					{
						letterboxHeight -= 4;
						
						if(letterboxHeight < 1)
						{
							scriptWaiting = false;
		 					cinematicMode = false;
		 					panning = false;
						}
					}
					
					break;
					
				case 6:
					
					if(!scriptWaiting)
					{
						// Opcode 6: popup with text id (bytes 0–1) and heading number (byte 2).
						// The page is 40 px narrower than the screen, 50 px tall for heading -1
						// and 40 px otherwise.
						int textIndex = (scriptParams[scriptIndex][0] & 0xff) + ((scriptParams[scriptIndex][1] & 0xff) << 8);
						popupNumber = (byte)(scriptParams[scriptIndex][2] & 0xff);
						
						if(popupNumber == -1)
						{
							dataStore.setPage(textIndex, screenWidth - 20 - 20, 50, 3);
							playSound((byte)6, (byte)0, false);
						}
						else
						{
							dataStore.setPage(textIndex, screenWidth - 20 - 20, 40, 3);
						}
						
						leaveFreeLook();
						setScene(0x05, 0xe);
						scriptWaiting = true;
						actionDone = false;
					}
					else if(actionDone)
					{
						
						scriptWaiting = false;
						
						// A following opcode 6 keeps substate 0xe, so play does not resume between
						// popups.
						if(scriptOpcodes[scriptIndex + 1] != 6)
						{
							setScene(0x05, 0xc);
						}
					}
					
					break;
					
				case 7:
					
					// Opcode 7: remember this index; later panels read their heading and body ids
					// from its params.
					scriptMarker = scriptIndex;
					break;
					
				case 8:
					
					if(!scriptWaiting)
					{
						// Opcode 8: load a room and wait, counting time, until it has no active
						// targets.
						level.loadRoom(scriptParams[scriptIndex][0]);
						scriptWaiting = true;
					}
					else
					{
						timerRunning = true;
						
						if(!GameDynamics.hasActiveTargets())
						{
							scriptWaiting = false;
						}
					}
					
					break;
					
				case 0xc:
					if(timerArmed){
						return;
					}
					
					// Opcode 0xc: checkpoint; timed play saves nothing. resumeState records 5 for
					// player states 4 and above other than 40–43, 45 and 47, and 1 otherwise;
					// scene 0xb restores the player state from it.
					if(!timedMode)
					{
						saveBarTimer = 15;
						int resumeState;
						
						if(GameDynamics.playerState >= 4 && GameDynamics.playerState != 40 && GameDynamics.playerState != 41 && GameDynamics.playerState != 42 && GameDynamics.playerState != 43 && GameDynamics.playerState != 45 && GameDynamics.playerState != 47)
						{
							resumeState = 5;
						}
						else
						{
							resumeState = 1;
						}
						
						// Layout: 0 sound, 1 language, 2–3 scriptIndex, 4–13 five stats, 14–17
						// player x and y, 18–19 totalEffort, 20 currentStat, 21 resumeState, 22
						// completedAll, 23–44 zeros, 45 hintShown. Scene 0xb and setScene(4) read
						// the same offsets.
						byte[] saveData = { isSoundEnabled() ? (byte)1 : (byte)0, BitmapText.language, (byte)(scriptIndex & 0xff), (byte)(scriptIndex >> 8), (byte)(statValues[0] & 0xff), (byte)(statValues[0] >> 8), (byte)(statValues[1] & 0xff), (byte)(statValues[1] >> 8), (byte)(statValues[2] & 0xff), (byte)(statValues[2] >> 8), (byte)(statValues[3] & 0xff), (byte)(statValues[3] >> 8), (byte)(statValues[4] & 0xff), (byte)(statValues[4] >> 8), (byte)(GameDynamics.playerX & 0xff), (byte)(GameDynamics.playerX >> 8), (byte)(GameDynamics.playerY & 0xff), (byte)(GameDynamics.playerY >> 8), (byte)(totalEffort & 0xff), (byte)(totalEffort >> 8), currentStat, (byte)resumeState, completedAll ? (byte)1 : (byte)0,
								0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
								0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
								hintShown ? (byte)1 : (byte)0 };
						// Markers are set for bytes 0–22 only, the fields this checkpoint sets;
						// the other writers in this class likewise mark just the bytes they set.
						boolean[] markers = new boolean[46];
						
						for(int x = 0; x < 46; x++)
						{
							if(x < 23)
							{
								markers[x] = true;
							}
							else
							{
								markers[x] = false;
							}
						}
						
						BitmapText.saveData(saveData, markers);
					}
					break;
					
				case 0xd:
					
					if(!scriptWaiting)
					{
						panning = true;
						// Opcode 0xd: walk the player to a point. The state from byte 4 is set
						// facing 3 when the point is at or right of the player, else 2; if the
						// vertical gap is larger, the wait checks y instead. From (100, 50) to
						// (160, 60), dx is -60 and dy -10, so triggerDir is 3 and the wait ends
						// when x reaches 160.
						triggerX = (scriptParams[scriptIndex][0] & 0xff) + ((scriptParams[scriptIndex][1] & 0xff) << 8);
						triggerY = (scriptParams[scriptIndex][2] & 0xff) + ((scriptParams[scriptIndex][3] & 0xff) << 8);
						
						int deltaX = GameDynamics.playerX - triggerX;
						int deltaY = GameDynamics.playerY - triggerY;
						
						if(GameDynamics.playerX <= triggerX)
						{
							triggerDir = 3;
							level.setState((byte)(scriptParams[scriptIndex][4] & 0xff), (byte)3);
						}
						else
						{
							triggerDir = 2;
							level.setState((byte)(scriptParams[scriptIndex][4] & 0xff), (byte)2);
						}
						
						if(Math.abs(deltaX) < Math.abs(deltaY))
						{
							if(GameDynamics.playerY <= triggerY)
							{
								triggerDir = 1;
							}
							else
							{
								triggerDir = 0;
							}
						}
						
						scriptWaiting = true;
					}
					else
					{
						if(triggerDir == 2)
						{
							if(GameDynamics.playerX <= triggerX)
							{
								scriptWaiting = false;
							}
						}
						else if(triggerDir == 3)
						{
							if(GameDynamics.playerX >= triggerX)
							{
								scriptWaiting = false;
							}
						}
						else if(triggerDir == 0)
						{
							if(GameDynamics.playerY <= triggerY)
							{
								scriptWaiting = false;
							}
						}
						else if(triggerDir == 1)
						{
							if(GameDynamics.playerY >= triggerY)
							{
								scriptWaiting = false;
							}
						} 				
					}
					break; 				
					
				case 0xe:
					
					// Opcode 0xe: open the main option panel and stay waiting. findScriptLabel
					// uses the first such opcode as the place a new game starts after.
					if(!scriptWaiting)
					{
						scriptWaiting = true;
						setScene(0x04, 0x1e);
					}
					
					break;
					
				case 17:
					
					if(!scriptWaiting)
					{
						inTrigger = false;
						triggerPending = false;
						// Opcode 17: four 16-bit corners and a mode byte, stored as shorts (see
						// triggerRect).
						triggerRect = new short[5];
						triggerRect[0] = (short)((scriptParams[scriptIndex][0] & 0xff) + ((scriptParams[scriptIndex][1] & 0xff) << 8));
						triggerRect[1] = (short)((scriptParams[scriptIndex][2] & 0xff) + ((scriptParams[scriptIndex][3] & 0xff) << 8));
						triggerRect[2] = (short)((scriptParams[scriptIndex][4] & 0xff) + ((scriptParams[scriptIndex][5] & 0xff) << 8));
						triggerRect[3] = (short)((scriptParams[scriptIndex][6] & 0xff) + ((scriptParams[scriptIndex][7] & 0xff) << 8));
						triggerRect[4] = (short)(scriptParams[scriptIndex][8] & 0xff);
						scriptWaiting = true;
					}
					else
					{
						timerRunning = true;
						
						// Outside the area a pending press is forgotten, so key 16 counts only
						// while the player is inside.
						if((GameDynamics.playerX < triggerRect[0] || GameDynamics.playerX > triggerRect[2]) || (GameDynamics.playerY < triggerRect[1] || GameDynamics.playerY > triggerRect[3]))
						{
							inTrigger = false;
							triggerPending = false;
						}
						else
						{
							switch(triggerRect[4])
							{
								case 0:
									scriptWaiting = false;
									break;
									
								case 1:
									inTrigger = true;
									
									if(triggerPending)
									{
										scriptWaiting = false;
									}
									break;								
							}
						}
					}
					
					break;
					
				case 18:
					
					if(!scriptWaiting)
					{
						// Opcode 18: clear keys and wait param 0 ticks; values of 1 or less end on
						// the first waiting tick.
						resetKeys();
						scriptWaiting = true;
						waitTimer = scriptParams[scriptIndex][0];
					}
					else
					{
						timerRunning = true;
						waitTimer--;
						
						if(waitTimer < 1)
						{
							scriptWaiting = false;
						}
					}
					
					break;
					
				case 19:
					
					// Opcode 19: jump the camera to the player, without a buffer rebuild.
					centerOnPlayer();
					break;
					
				case 20:
					
					if(!scriptWaiting)
					{
						if(!timedMode)
						{
							// Opcode 20: results panel for the current stat. It reads corner ids
							// from its own params and heading and body from the last opcode 7,
							// formats the stat and percentage labels, then moves on to the next
							// stat and zeroes it.
							bonusRound = true;
							resetKeys();
							loadSounds(2, 2);
							playSound((byte)2, (byte)0, false);
							
							try
							{
								panelLeftText = (scriptParams[scriptIndex][0] & 0xff) + ((scriptParams[scriptIndex][1] & 0xff) << 8);
								panelRightText = (scriptParams[scriptIndex][2] & 0xff) + ((scriptParams[scriptIndex][3] & 0xff) << 8);
								panelTitleText = (scriptParams[scriptMarker][0] & 0xff) + ((scriptParams[scriptMarker][1] & 0xff) << 8);
								panelBodyText = (scriptParams[scriptMarker][2] & 0xff) + ((scriptParams[scriptMarker][3] & 0xff) << 8);
							}
							catch(Exception exception)
							{
								;
							}
							
							dataStore.wrapCategory(1, panelBodyText, screenWidth - 10 - 80);
							statLabel = formatNumber(statValues[currentStat], 3, false);
							percentLabel = formatNumber(completionPercent > 100 ? 100 : completionPercent, 3, true);
							currentStat++;
							
							if(currentStat < statValues.length)
							{
								statValues[currentStat] = 0;
							}
							
							totalEffort = 0;
							// Offsets frame the player beside the panel. With halfWidth and
							// halfHeight at half the screen, the player lands about 20 px from the
							// left (68 = 176 / 2 - 20 on a 176-pixel screen), adjusted by 8 for
							// states 22 and 23 or by 5 for facing, and 60 px above the bottom.
							int posXOffset = (screenWidth >> 1) - 8 - 0xc;
							
							if(GameDynamics.playerState == 22)
							{
								posXOffset -= 8;
							}
							else if(GameDynamics.playerState == 23)
							{
								posXOffset += 8;
							}
							else if(GameDynamics.facing == 2)
							{
								posXOffset -= 5;
							}
							else if(GameDynamics.facing == 3)
							{
								posXOffset += 5;
							}
							
							int posYOffset = -((screenHeight >> 1) - 60);
							setScene(0x05, 0xf);
							setTarget(GameDynamics.playerX + posXOffset, GameDynamics.playerY + posYOffset);
							scrollTo(GameDynamics.playerX + posXOffset, GameDynamics.playerY + posYOffset, true, true);
							scriptWaiting = true;
						}
						else
						{	
							// In timed play the panel is replaced by the score screen (scene 4,
							// substate 0x24).
							scriptWaiting = true;
							playSound((byte)2, (byte)0, false);
							setScene(0x04, 0x24);
						}
					}
					else
					{
						// Waits until closing the panel returns play to substate 12; clearing the
						// target sends the camera back to the player.
						if(subState == 12)
						{
							scriptWaiting = false;
						}
						
						setTarget(-1, -1);
					}
					
					break;
					
				case 21:
					
					// Opcode 21: hide the scene; paint draws nothing until opcode 0x16.
					sceneActive = false;
					break;
					
				case 0x16:
					
					if(!scriptWaiting)
					{
						// Opcode 0x16: rebuild the buffers while hidden, then show the scene on
						// the next tick.
						rebuildView();
						scriptWaiting = true;
					}
					else
					{
						sceneActive = true;
						scriptWaiting = false;
					}
					
					break;					
					
				case 23:
					
					if(!scriptWaiting)
					{
						// Opcode 23: release the camera to follow the player and wait until it
						// settles.
						setTarget(-1, -1);
						scriptWaiting = true;
					}
					else
					{
						if(loopScriptIndex > -1)
						{
							advanceLoop();
						}
						
						if(!moveBlocked)
						{
							scriptWaiting = false;
						}
					}
					
					break;
					
				case 24:
					
					if(!scriptWaiting)
					{
						// Opcode 24: wait up to 80 ticks for a player state listed in params 1
						// onward. A match finishes three ticks later. A timeout moves the index
						// back by param 0, and the advance at the end adds one, so from 200 with
						// param 3 the script resumes at 198.
						scriptWaiting = true;
						waitTimer = -1;
						countdown = 80;
					}
					else
					{
						timerRunning = true;
						countdown--;
						
						if(countdown < 1)
						{
							scriptIndex -= scriptParams[scriptIndex][0];
							scriptWaiting = false;
						}
						
						if(waitTimer == -1)
						{
							for(int i = 1; i < scriptParams[scriptIndex].length; i++)
							{
								if(GameDynamics.playerState == scriptParams[scriptIndex][i])
								{
									waitTimer = 3;
								}
							}
						}
						
						if(waitTimer > 0)
						{
							waitTimer--;
						}
						else if(waitTimer == 0)
						{
							scriptWaiting = false;
						}
					}
					
					break;
					
				case 25:
					
					if(!scriptWaiting)
					{
						// Opcode 25: run param 0 random camera nudges and wait until the count
						// drops below 0.
						wanderSteps = (byte)(scriptParams[scriptIndex][0] & 0xff);
						scriptWaiting = true;
					}
					else
					{
						if(wanderSteps < 0)
						{
							scriptWaiting = false;
						}
					}
					
					break;
					
				case 26:
					
					if(!scriptWaiting)
					{
						// Opcode 26: show an overlay image for param 1 ticks, ending when
						// animCounter goes below 0; param 3 waits four ticks.
						imageBank = (byte)(scriptParams[scriptIndex][0] & 0xff);
						animCounter = (byte)(scriptParams[scriptIndex][1] & 0xff);
						byte[] chunk = dataStore.readChunk(23 + imageBank, "/pf3");
						overlayImage = Image.createImage(chunk, 0, chunk.length);
						scriptWaiting = true;
					}
					else
					{
						animCounter--;
						
						if(animCounter < 0)
						{
							scriptWaiting = false;
						}
						
					}          
					
					break;
					
				case 27:
					
					// Opcode 27: start the speed profile stored in this opcode's params; opcodes 3
					// and 23 apply it on each waiting tick.
					loopScriptIndex = scriptIndex;
		 			loopCount = 0;
		 			loopOffset = 0;
		 			break;
		 			
		 		case 28:
		 			
		 			// Opcode 28: lift the speed cap and stop the profile.
		 			speedLimit = -1;
		 			loopScriptIndex = -1;		 			
		 			break;
		 			
		 		case 29:
		 			
		 			// Opcode 29: blink the screen white param 0 times, then hide the HUD
		 			// particles; skipped in timed play. Blinks count on odd ticks, so param 5
		 			// takes about ten ticks.
		 			if(!scriptWaiting)
		 			{
						if(!timedMode)
						{
							leaveFreeLook();
		 					blinkCounter = (byte)(scriptParams[scriptIndex][0] & 0xff);
		 					scriptWaiting = true;
		 				}
		 				else
		 				{
		 					scriptWaiting = false;
	 					}
		 			}          
		 			else
		 			{
						if((tickCount & 1) == 1)
		 				{
		 					flashActive = true;
		 					blinkCounter--;
		 				}
		 				else
		 				{
		 					flashActive = false;
	 					}
						
		 				if(blinkCounter < 1)
		 				{
		 					scriptWaiting = false;
							flashActive = false;
							showHud = false;
		 				}
	 				}
					
		 			break;
		 			
		 		case 30:
					
					if(!scriptWaiting)
		 			{
						if(!timedMode)
						{
							// Opcode 30: closing panel. Unless this is the script's last opcode,
							// it reads heading and body from its own bytes 4–7 and keeps
							// bonusRound set, so closing the panel advances the script. As the
							// last opcode it plays sound 3, takes them from the last opcode 7 and
							// frames the player as opcode 20 does.
							panelLeftText = (scriptParams[scriptIndex][0] & 0xff) + ((scriptParams[scriptIndex][1] & 0xff) << 8);
							panelRightText = (scriptParams[scriptIndex][2] & 0xff) + ((scriptParams[scriptIndex][3] & 0xff) << 8);
							
							if(scriptIndex != scriptParams.length - 1)
							{
								panelTitleText = (scriptParams[scriptIndex][4] & 0xff) + ((scriptParams[scriptIndex][5] & 0xff) << 8);
								panelBodyText = (scriptParams[scriptIndex][6] & 0xff) + ((scriptParams[scriptIndex][7] & 0xff) << 8);
								bonusRound = true;
							}
							else
							{
								cinematicMode = false;
								loadSounds(3, 3);
								playSound((byte)3, (byte)0, false);
								panelTitleText = (scriptParams[scriptMarker][4] & 0xff) + ((scriptParams[scriptMarker][5] & 0xff) << 8);
								panelBodyText = (scriptParams[scriptMarker][6] & 0xff) + ((scriptParams[scriptMarker][7] & 0xff) << 8);
								bonusRound = false;
							}
							
							if(!bonusRound)
							{
								int posXOffset = (screenWidth >> 1) - 8 - 0xc;
								
								if(GameDynamics.playerState == 22)
								{
									posXOffset -= 8;
								}
								else if(GameDynamics.playerState == 23)
								{
									posXOffset += 8;
								}
								else if(GameDynamics.facing == 2)
								{
									posXOffset -= 5;
								}
								else if(GameDynamics.facing == 3)
								{
									posXOffset += 5;
								}
								
								int posYOffset = -((screenHeight >> 1) - 60);
								setScene(0x05, 15);
								setTarget(GameDynamics.playerX + posXOffset, GameDynamics.playerY + posYOffset);
								scrollTo(GameDynamics.playerX + posXOffset, GameDynamics.playerY + posYOffset, true, false);
								// Passing through 15 makes the shared 15/17 entry run even when 17
								// is already current; 17 draws the panel without the stat footer.
								setScene(0x05, 17);
							}
							else if(sceneState != 4)
							{
								setTarget(-1, -1);
							}
								
							setScene(0x05, 17);
							scriptWaiting = true;
						}
						else
						{
							bonusRound = false;
							scriptWaiting = true;
							playSound((byte)3, (byte)0, false);
							setScene(0x04, 0x24);
						}
					}
					else
					{
						if(sceneState != 4)
						{
							setTarget(-1, -1);
						}
					}
					
					break;
							
		 		
		 		case 31:
					
					if(!scriptWaiting)
					{
						// Opcode 31: wait up to 80 ticks for the item chooser to be opened
						// (choiceMade); a timeout jumps back as in opcode 24.
						choiceMade = false;
						scriptWaiting = true;
						countdown = 80;
					}
					else
					{
						countdown--;
						
						if(countdown < 1)
						{
							scriptIndex -= scriptParams[scriptIndex][0];
							scriptWaiting = false;
						}
						
						timerRunning = true;
						
						if(choiceMade)
						{
							scriptWaiting = false;
						}
					}
					
					break;
		 		
		 		case 32:
		 			
		 			if(!scriptWaiting)
		 			{
						// Opcode 32: like opcode 8, and also holds speechMode from param 1 until
						// the room is clear.
						level.loadRoom(scriptParams[scriptIndex][0]);
		 				speechMode = (byte)(scriptParams[scriptIndex][1] & 0xff);
		 				scriptWaiting = true;
		 			}
		 			else
		 			{
		 				timerRunning = true;
						
		 				if(!GameDynamics.hasActiveTargets())
		 				{
		 					speechMode = -1;
		 					scriptWaiting = false;
		 				}
		 			}
					
		 			break;
		 			
		 		case 33:	
		 			
		 			// Opcode 33: clear room state at once.
		 			GameDynamics.clearRoomState();
		 			scriptWaiting = false;
		 			break;	
		 		
		 		case 35:
					
					if(!scriptWaiting)
					{
						// Opcode 35: finale. Writes completedAll (byte 22) and hintShown (byte 45)
						// by marking those bytes alone, then waits without end, spawning bursts at
						// eventCounter 4, 8 and 12.
						completedAll = true;
						hintShown = true;
						byte[] saveData = new byte[46];
						boolean markers[] = new boolean[46];
						
						for(int x = 0; x < 46; x++)
						{
							if(x != 22 && x != 45)
							{
								saveData[x] = 0;
								markers[x] = false;
							}
							else
							{
								saveData[x] = 1;
								markers[x] = true;
							}
						}
						
						BitmapText.saveData(saveData, markers);
						eventCounter = 0;
						finaleRunning = true;
						setScene(5, 20);
						scriptWaiting = true;
					}
					else
					{
						eventCounter++;
						
						if(eventCounter % 4 == 0 && eventCounter < 13)
						{
							// x falls within half of halfWidth either side, so bursts appear
							// around the middle of the view.
							int x = level.random.nextInt() % (halfWidth >> 1);
							int y = halfHeight;
							level.spawnBurst(cameraX + x + halfWidth, cameraY + y, false);
						}
					}
					
					break;	
											
		 		case 36:	
					
					// Opcode 36: reset each stat to half its maximum; 0x69 (105) gives 52.
					for(int i = 0; i < statValues.length; i++)
					{
						statValues[i] = statMax[i] >> 1;
					}
					
					break;		
			}
		}
		catch(Exception exception)
		{
			System.out.println(new StringBuffer().append("updateScript(): ").append(exception).toString());
			exception.printStackTrace();
		}
	 	
		// Advancing clears repaintReady, so the paint right after a step is skipped; past the last
		// opcode the game returns to the menu scene.
		if(!scriptWaiting)
	 	{
			scriptIndex++;
	 		repaintReady = false;
	 		
	 		if(scriptIndex >= scriptParams.length)
	 		{
	 			setScene(4, -1);
	 		}
	 		else
	 		{
	 			runScript();
	 		}
	 	}
	}
	
	/**
	 * Intro camera and level update, as in play but without input and with the level's third flag
	 * false.
	 */
	private void updateIntro()
	{
		try
		{
			moveBlocked = moveCamera();
			level.update(cinematicMode, panning, false);
			
			if(cameraX >> tileShift != lastCameraX >> tileShift || cameraY >> tileShift != lastCameraY >> tileShift)
			{
				scrollView();
			}
			
			lastCameraX = cameraX;
			lastCameraY = cameraY;
		}
		catch(Exception e)
		{
			System.out.println(new StringBuffer().append("updateIntro(): ").append(e).toString());
		}
	}
	
	/**
	 * Menu background: drifts the camera toward its target and animates the level behind the
	 * lists.
	 */
	private void updateMenuScene()
	{
		moveBlocked = moveCamera();
		
		// Once the score table's camera pan stops, return to the main panel. The detour through
		// scene 5 makes setScene(4) run its scene entry again (map reload, save read, panel
		// items), which a substate change alone would not.
		if(subState == 39 && !moveBlocked)
		{
			setScene(5, 12);
			setScene(4, 30);
		}
		
		if(subState == 36)
		{
			level.update(cinematicMode, panning, true);
		}
		else
		{
			level.update(cinematicMode, panning, false);
		}

		if(cameraX >> tileShift != lastCameraX >> tileShift || cameraY >> tileShift != lastCameraY >> tileShift)
		{
			scrollView();
		}
		
		lastCameraX = cameraX;
		lastCameraY = cameraY;
	}
	
//------------------------------------------------------------------------- input
	
	private void handleKeys()
	{
		// Routes keyState to a handler by scene and substate; a handler returning true consumes
		// the key by setting keyState to -1. When SuperMIDlet.jumpCheat is set, digit entry sees
		// the key first.
		boolean keyHandled = false;
		
		if(SuperMIDlet.jumpCheat)
		{
			keyHandled = handleTextEntry(keyState);
		}
		
		if(keyState != -1)
		{
			if(!keyHandled)
			{
				switch(sceneState)
				{
					case 3:
					{
						if(keyState == 256 || keyState == 16 || keyState == 512)
						{
							// Skipping the intro needs a save from an earlier run (introSeen) and at
							// least one painted frame (introPainted).
							if(introSeen && introPainted)
							{
								// Jumps the script to index 13 and opens the main panel, skipping
								// the rest of the intro.
								scriptIndex = 13;
								keyState = -1;
								firstRun = false;
								setScene(4, 0x1e);
							}
						}
					}
					break;
					
					case 4:
					
						if(subState == 0x1e)
						{
							keyHandled = handleOptionKey(keyState);
						}
						else
						{
							if(subState == 0x1f || subState == 0x20)
							{
								keyHandled = handleBackKey(keyState);
							}
							else if(subState == 0x22 || subState == 0x21 || subState == 0x23 || subState == 0x26 || subState == 0x25)
							{
								keyHandled = handleConfirmKey(keyState);
							}
							else if(subState == 0x24 || subState == 0x27)
							{			
								keyHandled = handleResultKey(keyState);
							}
						}
						
						break;
						
					case 5:
					
						// During a cinematic, key 512 alone works (it opens the pause panel),
						// except in the popup substate 0xe, which takes keys as usual.
						if(cinematicMode && subState != 0xe)
						{
							if(keyState == 512)
							{
								setScene(0x06, 0x28);
								keyHandled = true;
							}
						}
						else if(!cinematicMode || subState == 0xe)
						{
							if(subState == 12)
							{
								keyHandled = handleActionKey(keyState);
							}
							else if(subState == 13)
							{
								keyHandled = handleMenuKey(keyState);
							}
							else if(subState == 0xe)
							{
								keyHandled = handleBackKey(keyState);
								
								// In a popup, 16 or 64 turns to the next page, or on the last page
								// sets actionDone so opcode 6 finishes.
								if(!keyHandled && (keyState == 16 || keyState == 64))
								{
									if(!BitmapText.showRightArrow)
									{
										actionDone = true;
										BitmapText.wrappedText = null;
									}
									else
									{
										BitmapText.turnPage((byte)1);
									}
									
									resetKeys();
								}
							}
							else if(subState == 18)
							{
								keyHandled = handleNavKey(keyState);
							}
							else if(subState == 20)
							{
								keyHandled = handleAdvanceKey(keyState);
							}
							else
							{
								// Panels (15 and 17) take keys once pauseTimer is below 10; other
								// substates ignore keys here.
								if(subState != 15 && subState != 17 || pauseTimer >= 10)
								{
									break;
								}
								
								keyHandled = handleDialogKey(keyState);
							}
						}
						
						break;
						
					case 6:
						
						if(subState == 0x28)
						{
							keyHandled = handleOptionKey(keyState);
						}
						else if(subState == 0x29)
						{
							keyHandled = handleBackKey(keyState);
						}						
						else if(subState == 0x2b || subState == 0x2a || subState == 0x2c || subState == 0x2d)
						{
							keyHandled = handleConfirmKey(keyState);
						}
		 				
						break;
						
					case 9:
					case 10:
						
						keyHandled = handleConfirmKey(keyState);
						break;
						
					case 20:
					
						keyHandled = false;
						break;
				}
			}
			
			if(keyHandled)
			{
				keyState = -1;
			}
		}
	}
	
	/**
	 * Play keys, on three paths. A double tap maps its second key to actions 20–23; a first tap of
	 * key 4 left alone for 350 ms becomes action 4 in states 1, 2 or 47; otherwise the key maps to
	 * an action chosen by player state. Key codes are bit flags as in handleNavKey, where 1 is
	 * left, 2 right, 4 up and 8 down. Returns false only for keys with no case here.
	 */
	private boolean handleActionKey(int key)
	{
		boolean keyUsed = true;
		
		if(doubleTapped)
		{
			if(key != -1)
			{
				// In states 48 and 50–54, a double tap acts only as key 16 in state 48, which also
				// clears the tap record.
				if(GameDynamics.playerState == 0x30 || GameDynamics.playerState == 0x36 || GameDynamics.playerState >= 0x32 && GameDynamics.playerState <= 0x35)
				{
					if(GameDynamics.playerState == 0x30 && secondTapKey == 16)
					{
						level.applyAction((byte)0x31);
						firstTapTime = -1L;
						secondTapTime = -1L;
						firstTapKey = -1;
						secondTapKey = -1;
					}
				}
				else if(secondTapKey == 4)
				{
					level.applyAction((byte)20);
				}
				else if(secondTapKey == 8)
				{
					level.applyAction((byte)21);
				}
				else if(secondTapKey == 1)
				{
					level.applyAction((byte)22);
				}
				else if(secondTapKey == 2 && GameDynamics.currentStage != 4)
				{
					level.applyAction((byte)23);
				}
				
				doubleTapped = false;
			}
			else
			{
				doubleTapped = false;
			}
		}
		else if(firstTapKey != -1 && clockTime - firstTapTime > 350/*ms*/)
		{
			switch(firstTapKey)
			{
				case 4:
					
					if(GameDynamics.playerState == 1 || GameDynamics.playerState == 2 || GameDynamics.playerState == 47)
					{
						level.applyAction((byte)4);
					}
					
					break;
					
			}
			
			firstTapKey = -1;
		}
		else
		{
			int playerState = GameDynamics.playerState;
			
			switch(key)
			{
				// No key: action 0.
				case -1:
					
					level.applyAction((byte)0);
					break;
					
				case 1:
					
					if(playerState == 1 || playerState == 47 || playerState == 2 || playerState == 40 || playerState == 41)
					{
						level.applyAction((byte)0x28);
					}
					else if(playerState == 20 || playerState == 21)
					{
						level.applyAction((byte)0x21);
					}
					else if(playerState == 5 || playerState == 11 || playerState == 23 || playerState >= 6 && playerState <= 9)
					{
						level.applyAction((byte)8);
					}
					else if(playerState == 48 || playerState == 54 || playerState >= 50 && playerState <= 53)
					{
						level.applyAction((byte)0x34);
					}
					else if(playerState == 22 && doubleTapTime == -1L)
					{
						level.applyAction((byte)8);
					}
					
					break;
					
				case 2:
										
					if(playerState == 1 || playerState == 47 || playerState == 2 || playerState == 41 || playerState == 40)
					{
						level.applyAction((byte)0x29);
					}
					else if(playerState == 20 || playerState == 21)
					{
						level.applyAction((byte)0x22);
					}
					else if(playerState == 5 || playerState == 11 || playerState == 22 || playerState >= 6 && playerState <= 9)
					{
						level.applyAction((byte)9);
					}
					else if(playerState == 48 || playerState == 54 || playerState >= 50 && playerState <= 53)
					{
						level.applyAction((byte)0x35);
					}
					else if(playerState == 23 && doubleTapTime == -1L)
					{
						level.applyAction((byte)9);
					}
					
					break;
					
				case 4:
					
					if(playerState == 22 || playerState == 23)
					{
						level.applyAction((byte)0x1f);
					}
					else if(playerState == 5 || playerState == 11 || playerState == 21 || playerState >= 6 && playerState <= 9)
					{
						level.applyAction((byte)6);
					}
					else if(playerState == 48 || playerState == 54 || playerState >= 50 && playerState <= 53)
					{
						level.applyAction((byte)0x32);
					}
					else if(playerState == 20 && doubleTapTime == -1L)
					{
						level.applyAction((byte)6);
					}
					
					break;
					
				case 8:
					
					if(playerState == 22 || playerState == 23)
					{
						level.applyAction((byte)0x20);
					}
					else if(playerState == 5 || playerState == 11 || playerState == 20 || playerState >= 6 && playerState <= 9)
					{
						level.applyAction((byte)7);
					}
					else if(playerState == 48 || playerState == 54 || playerState >= 50 && playerState <= 53)
					{
						level.applyAction((byte)0x33);
					}
					else if(playerState == 21 && doubleTapTime == -1L)
					{
						level.applyAction((byte)7);
					}
					
					break;
					
				case 16:
					
					// Key 16 inside a mode-1 trigger area completes opcode 17 instead of acting.
					if(scriptOpcodes[scriptIndex] == 0x11 && inTrigger)
					{
						triggerPending = true;
					}
					else if(playerState == 5 || playerState == 11 || playerState >= 6 && playerState <= 9)
					{
						level.applyAction((byte)12);
					}
					else if(playerState == 0x28 || playerState == 0x29 || playerState == 1 || playerState == 0x2f || playerState == 2 || playerState == 0x38)
					{
						level.applyAction((byte)0x2a);
					}
					else if(playerState == 48 || playerState == 55)
					{
						level.applyAction((byte)0x31);
					}
					
					break;
					
				case 32:
					
					if(modeIndex == 0)
					{
						if(playerState == 1 || playerState == 47 || playerState == 2 || playerState == 5 || playerState == 11)
						{
							setScene(0x05, 0x12);
							resetKeys();
						}
					}
					else if(modeIndex == 1)
					{
						if(playerState == 0x28 || playerState == 0x29 || playerState == 1 || playerState == 0x2f || playerState == 2)
						{
							level.applyAction((byte)0x2d);
						}
						
						if(playerState == 5 || playerState == 11)
						{
							level.applyAction((byte)0x2e);
						}
					}
					else if(modeIndex == 2)
					{
						if(playerState == 0x28 || playerState == 0x29 || playerState == 1 || playerState == 0x2f || playerState == 2)
						{
							level.applyAction((byte)0x2b);
						}
						
						if(playerState == 5 || playerState == 11 || playerState >= 6 && playerState <= 9)
						{
							level.applyAction((byte)0x2c);
						}
					}
					
					break;
					
				case 64:
					
					// The item chooser opens only before script index 0x14c (332).
					if(scriptIndex >= 0x14c)
					{
						break;
					}
					
					selectedItem = -1;
					setScene(5, 0xd);
					break;
					
				case 128:
					
					// Cycles 0, 1, 2, 0.
					modeIndex = modeIndex < 2 ? ++modeIndex : (byte)0;
					resetKeys();
					break;
					
				case 256:
					
					// Key 256 skips the stretch of script between 0x39 and 0x66, the range
					// drawWorld marks with category 0x2b, by jumping to 0x66 and leaving cinematic
					// mode.
					if(scriptIndex < 0x66 && scriptIndex > 0x39)
					{
						scriptIndex = 0x66;
						cinematicMode = false;
						scriptWaiting = false;
					}
					
					break;
				
				case 512:
					
					if(!flashActive)
					{
						setScene(0x06, 0x28);
					}
					
					break;
					
				default:
					
					keyUsed = false;					
					break;
			}
		}
		
		return keyUsed;
	}
	
	/**
	 * Item chooser keys: 1 and 2 step through targets with findNextTarget(true) and (false) and
	 * refresh the delay drawClock shows; 16 and 64 close the chooser and return the camera to the
	 * player.
	 */
	private boolean handleMenuKey(int key)
	{
		boolean keyUsed = true;
		
		switch(key)
		{
			case 2:
		
				selectedItem = GameDynamics.findNextTarget(false);
				selectedItemCost = GameDynamics.getObjectDelay(selectedItem);
				break;
				
			case 1:
				
				selectedItem = GameDynamics.findNextTarget(true);
				selectedItemCost = GameDynamics.getObjectDelay(selectedItem);
				break;
				
			case 16:
			case 64:
				
				lastKeyState = -1;
				setTarget(-1, -1);
				setScene(5, 12);
				break;
				
			default:
				
				keyUsed = false;		
				break;
		}
		
		return keyUsed;
	}
	
	/**
	 * Free-look keys move the camera target away from the current goal by moveStep; 32 or 128 end
	 * free-look, and 256 or 512 open the pause panel.
	 */
	private boolean handleNavKey(int key)
	{
		boolean keyUsed = true;
		
		// The step grows with hold time: (12 + keyHeldTicks) * 2, capped at 30. keyHeldTicks 0 gives
		// 24, and 3 or more gives 30.
		int moveStep = (12 + keyHeldTicks) << 1;
		
		if(moveStep > 30)
		{
			moveStep = 30;
		}
		
		switch(key)
		{
			case 4:
				
				setTarget(goalX, goalY - moveStep);
				break;
				
			case 8:
				
				setTarget(goalX, goalY + moveStep);
				break;
				
			case 1:
			
				setTarget(goalX - moveStep, goalY);
				break;
				
			case 2:
				
				setTarget(goalX + moveStep, goalY);
				break;
				
			case 32:
			case 128:
				
				// Recentres on the player and rebuilds the buffers, since focusCamera jumps the
				// camera without patching them.
				resetKeys();
				centerOnPlayer();
				setScene(0x05, 0xc);
				rebuildView();
				// falls through: the key is not reported as used
				
			default:
				
				keyUsed = false;
				break;	
				
			case 256:
			case 512:
				
				centerOnPlayer();
				rebuildView();
				setScene(0x06, 0x28);
				break;
		}
		
		return keyUsed;
	}
	
	/**
	 * Leaving the score screen: the detour through play substate 12 makes setScene(4) run its
	 * scene entry again before the main panel opens.
	 */
	private boolean handleResultKey(int key)
	{
		boolean keyUsed = true;
		
		switch(key)
		{
			case 16:
			case 256:
			case 512:
				
				setScene(0x05, 0xc);
				setScene(4, 0x1e);
				break;
				
			default:
			
				keyUsed = false;
				break;
				
		}
		
		return keyUsed;
	}
	
	/**
	 * Progress screen (substate 20): 16, 256 or 512 returns to play and moves the script past the
	 * waiting opcode.
	 */
	private boolean handleAdvanceKey(int key)
	{
		boolean keyUsed = true;
		
		switch(key)
		{
			case 16:
			case 256:
			case 512:
			
				setScene(0x05, 0xc);
				scriptIndex++;
				scriptWaiting = false;
				break;
				
			default:
			
				keyUsed = false;
				break;
		}
		
		return keyUsed;
	}
	
	/**
	 * Digit entry for jumping the script. Key 1024 opens the box, digits are appended, and 1024
	 * again parses the text and jumps there if it is below the opcode count, so typing 1 then 2
	 * jumps to index 12. Digits are read from lastKey, the raw key code, not from the key
	 * argument.
	 */
	private boolean handleTextEntry(int key)
	{
		boolean keyUsed = true;
		
		switch(key)
		{
			case 1024:
				
				if(inputMode)
				{
					if(inputText.toString() != "")
					{
						try
						{
							int index = Integer.parseInt(inputText);
							
							// Jumping resets the speed cap, cinematic mode, target index and wait
							// so the new opcode starts fresh.
							if(index < scriptParams.length)
							{
								setScene(0x05, 0xc);
								scriptIndex = index;
								cinematicMode = false;
								speedLimit = -1;
								GameDynamics.targetIndex = -1;
								scriptWaiting = false;
							}
						}
						catch(Exception exception)
						{
							;
						}
					}
					
					inputMode = false;
					inputLocked = false;
					inputTextBytes = null;
				}
				else if(key == 1024)
				{
					lastKey = -1;
					inputText = "";
					inputMode = true;
					inputLocked = true;
				}
				
				break;
				
			default:
				
				keyUsed = false;
				break;
		}
		
		if(inputMode && !keyUsed)
		{
			keyUsed = true;
			
			switch (lastKey)
	        {
	            case Canvas.KEY_NUM0: 
	                inputText += "0";
	                break;

	            case Canvas.KEY_NUM1: 
	                inputText += "1";
                	break;

	            case Canvas.KEY_NUM2: 
                	inputText += "2";
                	break;

	            case Canvas.KEY_NUM3: 
                	inputText += "3";
                	break;

	            case Canvas.KEY_NUM4: 
                	inputText += "4";
                	break;

	            case Canvas.KEY_NUM5: 
                	inputText += "5";
                	break;

	            case Canvas.KEY_NUM6: 
                	inputText += "6";
                	break;

	            case Canvas.KEY_NUM7: 
                	inputText += "7";
                	break;

	            case Canvas.KEY_NUM8: 
                	inputText += "8";
                	break;

	            case Canvas.KEY_NUM9: 
                	inputText += "9";
           		 	break;

	            default: 
                	keyUsed = false;
	                break;
	        }
			
			if(keyUsed)
			{
				inputTextBytes = dataStore.mapBytes(0, inputText.getBytes());
				lastKey = -1;
			}
		}
		
		return keyUsed;
	
	}
	
	/**
	 * Panel keys: 4 and 8 page the body; 16, 64 or 512 close the panel. A bonus panel advances the
	 * script and returns to play through substate 16; otherwise the pause list (substate 19)
	 * opens.
	 */
	private boolean handleDialogKey(int key)
	{
		boolean keyUsed = true;
		
		switch(key)
		{
			case 4:
				
				BitmapText.turnPage((byte)0);
				break;
				
			case 8:
				
				BitmapText.turnPage((byte)1);
				break;
			
			case 512:
			case 16:
			case 64:
			
				lastKeyState = -1;
				
				if(bonusRound)
				{
					scriptWaiting = false;
					scriptIndex++;
					setScene(0x05, 0x10);
				}
				else
				{
					setScene(5, 19);
				}
				
				// At script index 0x9f the camera is recentred on the player when the panel
				// closes.
				if(scriptIndex == 0x9f)
				{
					centerOnPlayer();
					rebuildView();
				}
				
				// The panel header image and wrapped text are released; substates 15 and 17 load
				// them again on the next entry.
				uiImages[4] = null;
				BitmapText.wrappedText = null;
				break;
				
			default:
			
				keyUsed = false;
				break;
		}
		
		return keyUsed;
	}
	
	/**
	 * List keys: ignored while the list is still opening, 4 and 8 move the selection with
	 * wraparound, 16 applies the choice and starts closing. stepMenu acts on the selection once
	 * the list has shrunk. Keys are cleared on every call.
	 */
	private boolean handleConfirmKey(int key)
	{
		if(menuHeight != menuMaxHeight)
		{
			resetKeys();
			return false;
		}
		
		boolean keyUsed = true;
		
		switch(key)
		{
			case 4:
				
				// Up from the first entry wraps to the last: index 0 of a 7-entry list goes to 6.
				menuIndex = menuIndex == 0 ? (byte)(menuCurrent.length - 1) : --menuIndex;
				break;
				
			case 8:
				
				menuIndex = menuIndex == menuCurrent.length - 1 ? (byte)0 : ++menuIndex;
				break;
				
			case 16:
			
				boolean resetTimer = false;
				
				// The first-run language and sound lists apply their choice directly; other lists
				// go through the substate switch below.
				switch(sceneState)
				{
					case 9:
						
						applyLanguageChoice();
						break;
						
					case 10:
						
						applySoundChoice();
						break;
					
					default:
					
						resetTimer = true;
						break;
				}
				
				if(resetTimer)
				{
					switch(subState)
					{
						case 0x19:
						
							if(menuIndex == 0)
							{
								// Entry 0 of this list: with the URL property present the platform
								// opens it and the app then exits; without it the timer is
								// disarmed and the info screen (substate 0x1a) shows instead, the
								// break leaving this switch before the exit below.
								String url = ((MIDlet)(SuperMIDlet.midlet)).getAppProperty("Glu-Demo-URL");
								
								if(url == null)
								{
									timerArmed = false;
									resetKeys();
									setScene(5, 0x1a);
									break;
								}
								else
								{
									try
									{
										((MIDlet)(SuperMIDlet.midlet)).platformRequest(url);
									}
									catch(Exception exception)
									{
										;
									}
								}
							}
							
							setScene(8, -1);
							break;
							
						case 0x25:
						case 0x2c:
							
							applySoundChoice();
							break;
							
						case 0x26:
						case 0x2d:
							
							applyLanguageChoice();
							break;
					}
				}
				
				// On the level list a locked level keeps the list open. With savedScriptIndex 200,
				// level 0 (unlock 0x84 = 132) opens, while the others stay shut because 200 does
				// not exceed 0x166, 0xcd, 0xfc or 0x14f.
				if(subState != 0x23 || menuIndex > 4 || savedScriptIndex > unlockScores[menuIndex] || completedAll)
				{
					menuAnimating = false;
				}
				
				break;
				
			default:
							
				keyUsed = false;
				break;
		}
				
		resetKeys();
		
		return keyUsed;
	}
	
	/**
	 * Keys for the main and pause option panel. They count only when the panel is fully open and,
	 * outside the pause scene, the camera has stopped. Keys 4 and 8 start a one-entry rotation;
	 * key 16 acts on menuItems[1], the one row drawOptionPanel leaves visible.
	 */
	private boolean handleOptionKey(int key)
	{
		boolean handled = false;
	
		if(panelSpeed != 10 || panelHeight != 12 || moveBlocked && sceneState != 6)
		{
			resetKeys();
		}
		else
		{
			handled = true;
			
			switch(key)
			{
				case 4:
					
					panelSpeed = 0;
					panelDirection = true;
					break;
					
				case 8:
					
					panelSpeed = 0;
					panelDirection = false;
					break;
					
				case 16:
				
					switch(menuItems[1])
					{
						case 0xf:
							
							// Resume: unlocks input and returns to play; on map 5 the buffers are
							// also rebuilt.
							inputLocked = false;
							setScene(5, 0xc);
							
							if(currentMapId == 5)
							{
								rebuildView();
							}
							
							break;
							
						case 9:
							
							if(sceneState == 4)
							{
								setScene(4, 0x1f);
							}
							else
							{
								setScene(6, 0x29);
							}
							
							break;
							
						case 0xb:
							
							// exitChosen tells the shared confirm menu 0x22 it was opened to exit,
							// not to start a new game.
							exitChosen = true;
							
							if(sceneState == 4)
							{
								setScene(4, 0x22);
							}
							else
							{
								setScene(6, 0x2b);
							}
							
							break;
							
						case 0xa:
							
							setScene(4, 0x20);
							break;
							
						case 7:
						
							// mainMenuItems is noContinueMenuIds when there is no progress, so item
							// 7 starts at once; with progress it asks first (substate 0x22).
							if(menuItems.length == noContinueMenuIds.length)
							{
								setScene(5, 0xb);
							}
							else
							{
								setScene(4, 0x22);
							}			
							
							break;
							
						case 0x1a:
							
							setScene(4, 0x23);
							break;
							
						case 0x16:
							
							setScene(0x06, 0x2b);
							break;
							
						case 8:
							
							// Continue: scene 0xb restores the checkpoint and enters play.
							setScene(0xb, -1);
							break;
							
						case 0x15:
							
							if(sceneState == 4)
							{
								setScene(4, 0x21);
							}
							else
							{
								setScene(6, 0x2a);
							}							
					}
					
					resetKeys();
					break;
					
				default:
					
					handled = false;
					break;
			}
		}
		
		return handled;
	}

	/**
	 * Text page keys: 4 and 8 turn pages; 16 returns to the option panel of the menu or pause
	 * scene and is left unused in other scenes.
	 */
	private boolean handleBackKey(int key)
	{
		boolean keyUsed = true;
		
		switch(key)
		{
			case 16:
				
				if(sceneState != 6 && sceneState != 4)
				{
					keyUsed = false;
				}
				else
				{
					if(sceneState == 4)
					{
						setScene(4, 0x1e);
					}
					else
					{
						setScene(0x06, 0x28);
					}
					
					BitmapText.wrappedText = null;
					resetKeys();
				}
				
				break;
				
			case 4:	
			
				BitmapText.turnPage((byte)0);
				break;
				
			case 8:
				
				BitmapText.turnPage((byte)1);
				break;
				
			default:
			
				keyUsed = false;
				break;
		}
		
		return keyUsed;
	}
	
	/**
	 * Called when the canvas is shown again. Play opens the pause panel unless a popup or panel is
	 * up, the pause panel is redrawn, and the menu restarts its music if sound is on.
	 */
	private void resumeScene()
	{	
		if(sceneState == 5)
		{
			switch(subState)
			{
				case 14:
				case 15:
				case 17:
					break;
					
				default:
					setScene(0x06, 0x28);
					break;
			}
		}
		else if(sceneState == 6)
		{
			switch(subState)
			{
				case 0x28:
				case 0x29:
		            needsRedraw = true;
		            break;
			}
		}
		else if(sceneState == 4 && isSoundEnabled())
		{
	         playSound((byte)1, (byte)0, true);
		}
	}
	
//------------------------------------------------------------------------------
		
	public final void stopGame()
	{
		running = false;
	}
	
	public final void startGame()
	{
		// Does nothing while hidden. Both threads get this object as their Runnable; run tells
		// them apart by these fields.
		if(!paused)
		{
			setScene(1, -1);
			repaintThread = new Thread(this);
			repaintThread.start();
			gameThread = new Thread(this);
			gameThread.start();
		}
	}
	
	/**
	 * Switches scene and substate. Scene entry actions run when the scene changes; substate entry
	 * actions run when subState differs and is not -1, so setScene(scene, -1) keeps the substate
	 * and repeating the current pair does nothing. Scene actions run first, and some call setScene
	 * again, so scene 0xb ends in play substate 12.
	 */
	public final void setScene(int scene, int subState)
	{
		boolean updated = false;
		
		if(sceneState != scene)
		{
			sceneState = (byte)scene;
			updated = true;
		}

		if(updated)
		{
			switch(sceneState)
			{
				case 2:
					
					loadProgress = 0;
					break;
					
				case 3:
					
					// Entering the intro stops the repaint thread; from here the game thread
					// paints alone.
					repaintRunning = false;
					sceneActive = false;
					playSound((byte)0, (byte)0, true);
					break;
					
				case 4:
				{
					finaleRunning = false;
					sceneActive = false;
					timedMode = false;
					showCursor = false;
					System.out.println("1");
					
					// uiImages[2] is drawn above the option panel and freed on entering play.
					if(uiImages[2] == null)
					{
						System.out.println("2");
						byte[] chunk = dataStore.readChunk(0x12, "/pf3");
						System.out.println("3");
						uiImages[2] = Image.createImage(chunk, 0, chunk.length);
						System.out.println("4");
					}
					
					System.out.println("5");
		
					for(int i = 0; i < speechBubbles.length; i++)
					{
						speechBubbles[i] = null;
					}
					
					System.out.println("6");
					
					// The first menu visit after launch writes byte 43 (read back as introSeen)
					// unless it is already set. Later visits load map 0 and drift the camera as a
					// menu background.
					if(firstRun)
					{
						if(!introSeen)
						{
							byte[] saveData = new byte[46];
							boolean[] markerData = new boolean[46];
							
							for(int x = 0; x < 46; x++)
							{
								saveData[x] = 0;
								markerData[x] = false;
							}
							
							saveData[43] = 1;
							markerData[43] = true;
							BitmapText.saveData(saveData, markerData);
						}
						
						firstRun = false;
					}
					else
					{
						// Menu background: map 0 with the player at 655, 233 and the camera moving
						// toward the target (625, 213) at up to 15 px per tick.
						loadMap((byte)0);
						GameDynamics.clearRoomState();
						GameDynamics.setPosition(655, 233);
						level.setState((byte)2, (byte)0);
						scrollTo(625, 400, false, true);
						setTarget(625, 213);
						speedLimit = 15;
						rebuildView();
					}
					
					System.out.println("7");
					sceneActive = true;
					byte[] saveData = BitmapText.loadSaveData();
					System.out.println("8");
					
					if(saveData != null)
					{
						// Restores the sound setting and hintShown from the save; with no save,
						// savedScriptIndex keeps its previous value.
						setSoundEnabled(saveData[0] == 1);
						System.out.println("9");
						
						hintShown = saveData[45] == 1;
						System.out.println("10");
						
						// The script index of the last checkpoint, not points.
						savedScriptIndex = (saveData[2] & 0xff) + ((saveData[3] & 0xff) << 8);
						System.out.println("11");
					}
					
					// No checkpoint, or a finished game, gives the list without continue.
					if(savedScriptIndex == 0 || hintShown)
					{
						mainMenuItems = noContinueMenuIds;
					}
					else
					{
						mainMenuItems = mainMenuIds;
					}
					
					break;
				}
				
				case 5:
					
					// Play frees the panel image and stops the menu music.
					uiImages[2] = null;
					stopSound();
					break;
					
				case 6:
					
					// Pause locks input, so updateTick freezes play.
					inputLocked = true;
					break;
					
				case 0x08:
					
					stopSound();
					running = false;
					repaintRunning = false;
					break;
					
				case 9:
				{
					byte[] saveData = BitmapText.loadSaveData();
	
					if(saveData != null)
					{
						// Save bytes 43 and 44 record that the intro was seen and a language
						// chosen.
						introSeen = saveData[0x2b] != 0;
						languageChosen = saveData[0x2c] != 0;
					}
					else
					{
						introSeen = false;
						languageChosen = false;
					}
					
					if(!languageChosen)
					{			
						repaintRunning = false;
						// List height is line height plus 3 px per row, for the entries plus one
						// row of margin; with line height 10 and five languages, 13 * 6 = 78.
						menuMaxHeight = (dataStore.getLineHeight(0) + 3) * (selectMenuIds.length + 1);
						menuCurrent = selectMenuIds;
						menuIndex = 0;
						menuHeight = 1;
						menuAnimating = true;			
						byte[] record = new byte[46];
						boolean[] markers = new boolean[46];
						
						for(int n = 0; n < 46; n++)
						{
							record[n] = 0;
							markers[n] = false;
						}
						
						// Byte 44 is written as soon as the language list shows, so the next
						// launch skips the list.
						record[44] = 1;
						markers[44] = true;
						BitmapText.saveData(record, markers);
					}
					else
					{
						BitmapText.language = saveData[1];
						dataStore.setLanguage(BitmapText.language);
						setScene(0xa, -1);
					}
				}
				break;
				
				case 0xa:
					
					// Loads sounds 0–4 for the sound list and the intro, which plays sound 0.
					loadSounds(0, 4);
					menuMaxHeight = (dataStore.getLineHeight(0) << 1) * (smallMenuIds.length + 1);
					menuCurrent = smallMenuIds;
					menuIndex = 0;
					menuHeight = 1;
					menuAnimating = true;
					break;
					
				case 0xb:
				{
					speedLimit = -1;
					loopScriptIndex = -1;
					GameDynamics.resetLinks();
					GameDynamics.clearRoomState();
					GameDynamics.clearEffects();
					byte[] saveData = BitmapText.loadSaveData();
					// Continue: restores from the checkpoint layout written by opcode 0xc.
					scriptIndex = (saveData[2] & 0xff) + ((saveData[3] & 0xff) << 8);
					
					// stageDone is set for checkpoints at or past index 0xf7 (247).
					if(scriptIndex < 0xf7)
					{
						GameDynamics.stageDone = false;
					}
					else
					{
						GameDynamics.stageDone = true; 
					}
					
					for(int i = 0; i < statValues.length; i++)
					{
						// A stored 0xFFF6 reads as 65526, which the next step turns into -10.
						statValues[i] = (saveData[4 + (i * 2)] & 0xff) + ((saveData[5 + (i * 2)] & 0xff) << 8);
						
						// sign-extend the stored 16-bit value
						if(statValues[i] >> 15 == 1)
						{
							statValues[i] = -(~((short)statValues[i]) + 1);
						}
					}
					
					GameDynamics.setPosition((saveData[14] & 0xff) + ((saveData[15] & 0xff) << 8), (saveData[16] & 0xff) + ((saveData[17] & 0xff) << 8));
					totalEffort = (saveData[18] & 0xff) + ((saveData[19] & 0xff) << 8);
					currentStat = saveData[20];
					// Player state comes from byte 21, the resume state the checkpoint chose (1 or
					// 5), and facing is set to 3.
					GameDynamics.playerState = saveData[21];
					GameDynamics.facing = 3;
					scriptWaiting = false;
					setScene(5, 12);
				}
				break;
				
				case 20:
					
					try
					{
						// Splash scene: an overlay image from the jar shown for 25 ticks
						// (tickWait), then the intro.
						overlayImage = Image.createImage(new StringBuffer().append("/glu.png").toString());
		    			imageBank = 0;
		    			animCounter = 25;
					}
					catch(Exception exception)
					{
						;
					}
					
					break;
			}
		}
		
		updated = false;
	
		if(this.subState != subState && subState != -1)
		{
			this.subState = (byte)subState;
			updated = true;
		}
			
		if(updated)
		{
			switch(subState)
			{
				case 11:
				{
					// New game (substate 11): marks bytes 2, 3 and 45 alone and zeroes them,
					// clearing the checkpoint index and hintShown while language, sound and best
					// scores stay. The script then starts just past the first opcode 0xe.
					hintShown = false;
					byte[] saveData = new byte[46];
					boolean[] markers = new boolean[46];
					
					for(int x = 0; x < 46; x++)
					{
						if(x != 2 && x != 3 && x != 45)
						{
							saveData[x] = 0;
							markers[x] = false;
						}
						else
						{
							saveData[x] = 0;
							markers[x] = true;
						}
					}
					
					BitmapText.saveData(saveData, markers);
					findScriptLabel();
					scriptIndex++;
					scriptWaiting = false;
					sceneActive = false;
					cinematicMode = false;
					resetKeys();
					
					for(int i = 0; i < statValues.length; i++)
					{
						statValues[i] = statMax[i] >> 1;
					}
					
					currentStat = 0;
					totalEffort = 0;
					// The first stat starts at 0 and the rest at half their maximum.
					statValues[currentStat] = 0;
					GameDynamics.clearRoomState();
					GameDynamics.stageDone = false;
					// Arms the timer that run() checks, only when SuperMIDlet.demoMode is set.
					timerArmed = SuperMIDlet.demoMode;
					setScene(5, 12);
				}
				break;
				
				case 12:
					
					// Play loads sound slot 4 alone, emptying the others; scene 4's music check
					// reloads slot 1 when needed.
					loadSounds(4, 4);
					showHud = true;
					showCursor = true;
					break;
					
				case 13:
					
					// Opening the item chooser selects the first target and sets choiceMade for
					// opcode 31.
					selectedItem = GameDynamics.findNextTarget(false);
					selectedItemCost = GameDynamics.getObjectDelay(selectedItem);
					choiceMade = true;
					break;
					
				case 14:
					
					showCursor = false;
					break;
					
				case 15:
				case 17:
				{
					resetKeys();
					pauseTimer = 10;
					showCursor = false;
					
					// Header image for panels (pf3 chunk 0x14), loaded on entry when absent and
					// released when a panel closes.
					if(uiImages[4] == null)
					{
						byte[] chunk = dataStore.readChunk(0x14, "/pf3");
						uiImages[4] = Image.createImage(chunk, 0, chunk.length);
					}
					
					// The panel body is panelBodyText's page; drawPanel wraps panelTitleText as the
					// heading.
					dataStore.setPage(panelBodyText, screenWidth - 10 - 80, screenHeight >> 1, 1);
				}
				break;
				
				case 16:
					
					setScene(0x05, 0xc);
					break;
					
				case 18:
					
					// Free-look starts with the target at the current goal, so the camera stays
					// put until a key moves it.
					targetX = goalX;
					targetY = goalY;
					animStep = 0;
					rebuildView();
					break;
					
				case 19:
					
					loadSounds(4, 4);
					menuMaxHeight = (dataStore.getLineHeight(0) + 3) * (pauseMenuIds.length + 1);
					menuCurrent = pauseMenuIds;
					menuIndex = 0;
					menuHeight = 1;
					menuAnimating = true;
					break;
					
				case 20:
					
					saveBarTimer = 0;
					// Progress screen background: map 0 with the player away at 900, 900 and the
					// camera at the top-left.
					loadMap((byte)0);
					GameDynamics.setPosition(900, 900);
					level.setState((byte)2, (byte)0);
					scrollTo(0, 0, false, true);
					setTarget(0, 0);
					rebuildView();
					break;
					
				case 25:
					
					menuMaxHeight = (dataStore.getLineHeight(0) << 1) * (gameMenuIds.length + 1);
					menuCurrent = gameMenuIds;
					menuIndex = 0;
					menuHeight = 1;
					menuAnimating = true;
					break;
					
				case 26:
					
					resetKeys();
					repaint();
					serviceRepaints();
					break;
					
				case 39:
					
					loadStats();
					// Score table background: the camera pans from x 0 toward 1300 at 1 px per
					// tick, and updateMenuScene returns to the panel when it stops.
					speedLimit = 1;
					loadMap((byte)0);
					GameDynamics.setPosition(800, 100);
					level.setState((byte)2, (byte)0);
					scrollTo(0, 200, false, true);
					setTarget(1300, 200);
					rebuildView();
					break;
					
				case 40:
					
					exitChosen = false;
					panelSpeed = 14;
					// The pause panel is centred vertically, and its rows span the middle two
					// thirds of the width: panelX 29 and panelWidth 118 on a 176-pixel screen.
					panelY = screenHeight - panelHeight >> 1;
					panelX = (screenWidth * 1) / 6;
					panelWidth = screenWidth - (panelX << 1);
					menuItems = levelMenuIds;
					needsRedraw = true;
					break;
					
				case 30:
					
					exitChosen = false;
					panelSpeed = 14;
					// The main panel sits at three quarters of the height less 12 px, which is y
					// 144 on a 208-pixel screen.
					panelY = (screenHeight >> 2) * 3 - 12;
					panelX = (screenWidth * 1) / 6;
					panelWidth = screenWidth - (panelX << 1);
					menuItems = mainMenuItems;
					
					// Music 1 restarts unless sound 1 or sound 0, which the intro plays, is
					// current.
					if(getCurrentSound() != 1 && getCurrentSound() != 0)
					{	
				        playSound((byte)1, (byte)0, true);
					}
					
					break;
					
				case 31:
				case 41:
					
					dataStore.setPage(0x36, screenWidth - 8, screenHeight - 34 - 8, 1);
					break;
					
				case 32:
				{
					dataStore.setPage(0x35, screenWidth - 8, screenHeight - 34 - 8, 1);
					boolean replaced = false;
					// Looks for a wrapped line made of the V glyph alone and replaces it with V
					// followed by the version.
					byte[] versionMark = dataStore.mapBytes(1, "V".getBytes());
					
					for(int m = 0; m < BitmapText.wrappedText.length && replaced == false; m++)
					{
						if(BitmapText.wrappedText[m].length == 1 && BitmapText.wrappedText[m][0] == versionMark[0])
						{
							BitmapText.wrappedText[m] = dataStore.mapBytes(1, new StringBuffer().append("V").append(appVersion).toString().getBytes());
							replaced = true;
						}
					}
				}	
				break;
				
				case 33:
				case 0x2a:
					
					menuMaxHeight = (dataStore.getLineHeight(0) + 3) * (endMenuIds.length + 1);
					menuCurrent = endMenuIds;
					menuIndex = 0;
					menuHeight = 1;
					menuAnimating = true;
					break;
					
				case 34:
				case 0x2b:
					
					menuMaxHeight = (dataStore.getLineHeight(0) << 1) * (helpMenuIds.length + 1);
					menuCurrent = helpMenuIds;
					menuIndex = 1;
					menuHeight = 1;
					menuAnimating = true;
					break;
					
				case 35:
					
					loadStats();
					// Level list: five level rows show the locked label 0x1b until
					// savedScriptIndex passes the level's unlock value, then entries 0x29 and
					// 0x21; stepMenu maps index 5 to the score table and 6 back to the panel.
					menuCurrent = new byte[7];
					
					for(int q = 0; q < 5; q++)
					{
						menuCurrent[q] = (byte)(savedScriptIndex <= unlockScores[q] && !completedAll ? 0x1b : 0x1c + q);
					}
					
					menuCurrent[5] = 0x29;
					menuCurrent[6] = 0x21;
					menuMaxHeight = (dataStore.getLineHeight(0) + 3) * (menuCurrent.length + 1);
					menuIndex = 0;
					menuHeight = 1;
					menuAnimating = true;
					break;
					
				case 36:
				try
				{
					// Result: a bonus of 100 per tick under the level's limit, then a new best is
					// saved.
					if(elapsedSeconds < timeLimits[levelIndex] && bonusRound)
					{
						lastBonus = (timeLimits[levelIndex] - elapsedSeconds) * 100;
						sessionScore += lastBonus;
					}
					
					if(sessionScore > bestScores[levelIndex])
					{
						bestScores[levelIndex] = sessionScore;
						saveStats();
					}
				}
				catch(Exception exception)
				{
					;
				}
				
				loadMap((byte)0);
				GameDynamics.setPosition(900, 900);
				level.setState((byte)2, (byte)0);
				scrollTo(0, 0, false, true);
				setTarget(0, 0);
				rebuildView();
				break;
				
				case 0x25:
				case 0x2c:
					
					menuMaxHeight = (dataStore.getLineHeight(0) << 1) * (smallMenuIds.length + 1);
					menuCurrent = smallMenuIds;
					// Opens with the current setting selected: 0 when sound is on.
					menuIndex = isSoundEnabled() ? (byte)0 : (byte)1;
					menuHeight = 1;
					menuAnimating = true;
					break;
					
				case 0x26:
				case 0x2d:
					
					menuMaxHeight = (dataStore.getLineHeight(0) + 3) * (selectMenuIds.length + 1);
					menuCurrent = selectMenuIds;
					menuIndex = BitmapText.language;
					menuHeight = 1;
					menuAnimating = true;
					break;
			}
		}
	}
	
//------------------------------------------------------------------------------
	
	private void drawMenuList(Graphics g, int width, boolean instant, int contextIndex)
	{
		// Draws a vertical list box menuHeight px tall, centred; instant true draws over the
		// current frame instead of clearing it. Once the list is fully open it draws optional
		// context text (9999 for demo text 0, otherwise category contextIndex), grows the box to
		// fit extra lines, then the rows with a cursor and the OK hint.
		if(!instant)
		{
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}
		else
		{
			GameScreen.resetClip(g);
		}
		
		if(menuHeight > 0)
		{
			int viewX = screenWidth - width >> 1;
			int viewY = screenHeight - menuHeight >> 1;
			g.setColor(7761746);
			g.fillRect(viewX, viewY, width, menuHeight);
			g.setColor(13217619);
			g.drawRect(viewX, viewY, width, menuHeight);
			
			if(menuHeight == menuMaxHeight)
			{
				if(contextIndex > -1)
				{
					byte[][] bArray = null;
				
					if(contextIndex == 9999)
					{
						bArray = dataStore.wrapText(3, SuperMIDlet.demoTexts[0], width);
					}
					else
					{
						bArray = dataStore.wrapCategory(3, contextIndex, width);
					}
					
					if(bArray.length > 1)
					{
						// Each extra wrapped line adds one line height to the box.
						int newMenuHeight = menuHeight + (dataStore.getLineHeight(3) * (bArray.length - 1));
						g.setColor(7761746);
						g.fillRect(viewX, viewY, width, newMenuHeight);
						g.setColor(13217619);
						g.drawRect(viewX, viewY, width, newMenuHeight);
					}
					
					for(int i = 0; i < bArray.length; i++)
					{
						dataStore.drawGlyphs(g, 3, 0, bArray[i], halfWidth, viewY + dataStore.getLineHeight(3), 1);
						viewY += dataStore.getLineHeight(3);
					}
					
					viewY += 5;
				}
				
				// Rows shift right by a quarter of the screen less 12 px when context text is
				// shown.
				int xOffset = contextIndex > -1 ? (screenWidth >> 2) - 12 : 0;
				
				for(int i = 0; i < menuCurrent.length; i++)
				{
					// Lists are told apart by reference: languages draw from font 4, the demo list
					// from demoTexts, and the others from font 0 categories.
					if(menuCurrent == selectMenuIds)
					{
						dataStore.drawCategory(g, 4, menuCurrent[i], viewX + 25 + xOffset, viewY + 8 + (i * (dataStore.getLineHeight(0) + 3)), 0);
					}
					else if(menuCurrent == gameMenuIds)
					{
						dataStore.drawGlyphs(g, 0, 0, SuperMIDlet.demoTexts[gameMenuIds[i]], viewX + 25 + xOffset, viewY + 8 + (i * (dataStore.getLineHeight(0) + 3)), 0);
					}
					else		
					{
						dataStore.drawCategory(g, 0, menuCurrent[i], viewX + 25 + xOffset, viewY + 8 + (i * (dataStore.getLineHeight(0) + 3)), 0);
					}
					
					if(i == menuIndex)
					{
						level.drawObject(g, 9, 5, viewX - 2 + 25 + xOffset, viewY + 1 + 6 + (i * (dataStore.getLineHeight(0) + 3)));
					}		
				}
				
				dataStore.drawGlyphs(g, 0, 0, dataStore.mapBytes(0, okLabel.getBytes()), halfWidth, screenHeight - 2 - dataStore.getLineHeight(0), 1);
			}
		}
		
		if(menuHeight < 0)
		{
			menuHeight--;
		}
	}
	
	/**
	 * A 50-pixel bar: progress 55 fills 50 * 55 / 100 = 27 px.
	 */
	private static void drawBar(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		
		int x = (screenWidth >> 1) - 25;
		int y = (screenHeight >> 1) - 1;
		g.setColor(10031377);
		g.drawRect(x, y, 50, 2);
		g.setColor(16716049);
		g.drawRect(x, y, 50 * loadProgress / 100, 1);
	}
	
	private static void clearScreen(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}
	
	/**
	 * Enough 32-pixel buffers to cover the screen with a spare: 176 px gives 176 / 32 + 2 = 7
	 * columns, while 128 px divides exactly and gives 4 + 2 - 1 = 5. bufferOrder starts as the
	 * identity and each buffer is cleared to black.
	 */
	private static void initBuffers()
	{
		try
		{
			bufferCols = screenWidth / GameWorld.bufferSize + 2;			
			if(screenWidth % bufferSize == 0)
			{
				bufferCols--;
			}
			
			bufferRows = screenHeight / bufferSize + 2;
			
			if(screenHeight % bufferSize == 0)
			{
				bufferRows--;
			}
			
			bufferCount = bufferCols * bufferRows;
			bufferImages = new Image[bufferCount];
			bufferOrder = new byte[bufferCount];
			bufferGraphics = new Graphics[bufferCount];
			
			for(int i = 0; i < bufferCount; i++)
			{
				bufferOrder[i] = (byte)i;
				bufferImages[i] = Image.createImage(bufferSize, bufferSize);
				bufferGraphics[i] = bufferImages[i].getGraphics();
				bufferGraphics[i].setColor(0);
				bufferGraphics[i].fillRect(0, 0, bufferSize, bufferSize);
			}
		}
		catch(Exception exception)
		{
			;
		}
	}
	
	/**
	 * Per-tick list step. Once a closed list's height is below 0, it acts on menuIndex for the
	 * scene and substate, usually by opening the next list, whose entry resets menuHeight; it then
	 * grows or shrinks the box by 10 px.
	 */
	private void stepMenu()
	{
		if(menuHeight < 0)
		{
			switch(sceneState)
			{
				case 4:
					
					// Shared confirm menu: entry 0 exits when opened from the exit item (exitChosen)
					// and otherwise starts a new game.
					if(subState == 0x22)
					{
						if(menuIndex == 0)
						{
							if(exitChosen)
							{
								setScene(8, -1);
							}
							else
							{
								setScene(5, 11);
							}
						}
						else
						{
							setScene(4, 0x1e);
						}
					}
					else if(subState == 33)
					{
						if(menuIndex == 0)
						{
							setScene(4, 38);
						}
						else if(menuIndex == 1)
						{
							setScene(4, 37);
						}
						else
						{
							setScene(4, 30);
						}
					}
					else if(subState == 37)
					{
						if(isSoundEnabled() && getCurrentSound() != 1)
						{
							playSound((byte)1, (byte)0, true);
						}
						
						setScene(4, 0x21);
					}
					else if(subState == 0x26)
					{
						setScene(4, 0x21);
					}
					else if(subState == 0x23)
					{
						// Level list: 6 goes back, 5 opens the score table, a locked level goes
						// back, and an open level starts timed play at its script start.
						if(menuIndex == 6)
						{
							setScene(4, 0x1e);
						}
						else if(menuIndex == 5)
						{
							setScene(4, 39);
						}
						else if(savedScriptIndex <= unlockScores[menuIndex] && !completedAll)
						{
							setScene(4, 0x1e);
						}
						else
						{
							levelIndex = menuIndex;
							sessionScore = 0;
							positiveEvents = 0;
							negativeEvents = 0;
							lastBonus = 0;
							elapsedSeconds = 0;
							bonusRound = true;
							timedMode = true;
							cinematicMode = false;
							GameDynamics.stageDone = false;
							scriptIndex = scriptStarts[menuIndex];
							scriptWaiting = false;
							GameDynamics.clearRoomState();
							GameDynamics.clearEffects();
							speedLimit = -1;
							setScene(5, 12);
						}
					}
					
					break;
					
				case 5:
					
					// Lists in play (substates 25 and 19): entry 0 continues from the checkpoint
					// (scene 11), others go to the main panel with music reloaded.
					if(menuIndex == 0)
					{
						setScene(11, -1);
					}
					else
					{
						loadSounds(1, 4);
						setScene(4, 0x1e);
					}
					
					break;
					
				case 6:
		
					if(subState == 43)
					{
						if(menuIndex == 0)
						{
							if(exitChosen)
							{
								setScene(8, -1);
							}
							else
							{
								loadSounds(1, 4);
								setScene(4, 30);
								cinematicMode = false;
								inputLocked = false;
							}
						}
						else
						{
							setScene(6, 40);
						}
					}
					else if(subState == 42)
					{
						if(menuIndex == 0)
						{
							setScene(0x06, 0x2d);
						}
						else if(menuIndex == 1)
						{
							setScene(0x06, 0x2c);
						}
						else
						{
							setScene(0x06, 0x28);
						}	
					}
					else if(subState == 0x2d || subState == 0x2c)
					{
						setScene(6, 0x2a);
					}							
					
					break;
					
				case 9:
					
					// First-run chain: language list, then sound list, then the splash scene.
					setScene(10, -1);
					break;
					
				case 10:
					
					setScene(20, -1);
					break;					
			}
		}
		
		if(menuHeight < menuMaxHeight && menuAnimating)
		{
			menuHeight += 10;
			
			if(menuHeight > menuMaxHeight)
			{
				menuHeight = menuMaxHeight;
			}
		}
		else if(menuHeight > -1 && !menuAnimating)
		{
			menuHeight -= 10;
			
			if(menuHeight < 0)
			{
				menuHeight = -1;
			}
		}	
	}
	
	/**
	 * Keeps the buffers in step with the camera. When scrollOffset reaches 0 or -bufferSize,
	 * bufferOrder rotates by one buffer in that direction and the offset moves by 32, so images
	 * slide without copying pixels. Then the tile columns and rows uncovered since lastCameraX/Y
	 * are drawn from tileMap into the buffers now holding them, one strip per 8 px moved plus one,
	 * so a move of 8 px redraws two strips.
	 */
	private void scrollView()
	{
		byte wrapped;
		
		if(scrollOffsetX >= 0)
		{
			scrollOffsetX -= bufferSize;
		
			for(int row = 0; row < bufferRows; row++)
			{
				// Camera moved left: each row shifts right and its last buffer wraps to the front,
				// ready for the new left-hand tiles.
				wrapped = bufferOrder[((row + 1) * bufferCols) - 1];
				
				for(int i = ((row + 1) * bufferCols) - 1; i > row * bufferCols; i--)
				{
					bufferOrder[i] = bufferOrder[i - 1];
				}
				
				bufferOrder[row * bufferCols] = wrapped;
			}
		}
		else if(scrollOffsetX <= -bufferSize)
		{
			scrollOffsetX += bufferSize;
		
			for(int row = 0; row < bufferRows; row++)
			{
				wrapped = bufferOrder[row * bufferCols];
				
				for(int i = row * bufferCols; i < (row + 1) * bufferCols - 1; i++)
				{
					bufferOrder[i] = bufferOrder[i + 1];
				}
				
				bufferOrder[((row + 1) * bufferCols) - 1] = wrapped;
			}
		}
		
		if(scrollOffsetY >= 0)
		{
			scrollOffsetY -= bufferSize;
		
			for(int col = 0; col < bufferCols; col++)
			{
				// Camera moved up: each column shifts down and its bottom buffer wraps to the top.
				wrapped = bufferOrder[bufferCols * (bufferRows - 1) + col];
				
				for(int i = bufferCols * (bufferRows - 1) + col; i > col; i -= bufferCols)
				{
					bufferOrder[i] = bufferOrder[i - bufferCols];
				}
				
				bufferOrder[col] = wrapped;
			}
		}
		else if(scrollOffsetY <= -bufferSize)
		{
			scrollOffsetY += bufferSize;
		
			for(int col = 0; col < bufferCols; col++)
			{
				wrapped = bufferOrder[col];
				
				for(int i = col; i < bufferCols * (bufferRows - 1) + col; i += bufferCols)
				{
					bufferOrder[i] = bufferOrder[i + bufferCols];
				}
				
				bufferOrder[bufferCols * (bufferRows - 1) + col] = wrapped;
			}
		}
		
		int scrolled = 0;
		// Tile coordinates in the buffer grid of the visible area's top-left and bottom-right
		// corners.
		int startX = -scrollOffsetX >> tileShift;
		int startY = -scrollOffsetY >> tileShift;
		int endX = startX + viewTilesW;	
		int endY = startY + viewTilesH;
		int offsetX = cameraX >> tileShift;
		int offsetY = cameraY >> tileShift;
		int tileX = 0;
		
		try
		{
			if(cameraX < lastCameraX)
			{
				scrolled = 0;
				
				do
				{
					if(scrolled > lastCameraX - cameraX)
					{
						break;
					}
					
					for(int y = startY; y <= endY; y++)
					{
						int bufferIndex;
						
						// The buffer slot is (tile y / 4) * bufferCols + tile x / 4, wrapped by
						// bufferCount; within it the tile sits at (x & 3, y & 3).
						if((bufferIndex = (y >> blockShift) * bufferCols + (startX + tileX >> blockShift)) >= bufferCount)
						{
							bufferIndex %= bufferCount;
						}
						
						int mapIndex;
						
						// Map indexes past the end of tileMap are skipped, leaving what the buffer
						// held.
						if((mapIndex = offsetX + tileX + (offsetY + y - startY) * mapWidth) < tileMap.length)
						{
							drawTile(bufferGraphics[bufferOrder[bufferIndex]], startX + tileX & blockSize - 1, y & blockSize - 1, tileMap[mapIndex]);
						}
					}
					
					scrolled += tileSize;
					tileX++;
				}
				while(true);
			}
			else if(cameraX > lastCameraX)
			{
				scrolled = 0;
				
				do
				{
					if(scrolled > cameraX - lastCameraX)
					{
						break;
					}
					
					// The right edge wraps within the grid width in tiles, bufferCols * 4.
					if(endX >= bufferCols * blockSize)
					{
						endX %= bufferCols * blockSize;
					}
					
					for(int y = startY; y <= endY; y++)
					{
						int bufferIndex;
						
						if((bufferIndex = (y >> blockShift) * bufferCols + (endX - tileX >> blockShift)) >= bufferCount)
						{
							bufferIndex %= bufferCount;
						}
						
						int mapIndex;
						
						if((mapIndex = offsetX - tileX + viewTilesW + (offsetY + y - startY) * mapWidth) < tileMap.length)
						{
							drawTile(bufferGraphics[bufferOrder[bufferIndex]], endX - tileX & blockSize - 1, y & blockSize - 1, tileMap[mapIndex]);
						}
					}
					
					scrolled += tileSize;
					tileX++;
				}
				while(true);
			}
		}
		catch(Exception exception)
		{
			System.out.println(exception);
		}
		
		scrolled = 0;
		int drawOffsetY = 0;
		try
		{
			int k;
			
			if(cameraY < lastCameraY)
			{
				scrolled = 0;
				
				do
				{
					if(scrolled > lastCameraY - cameraY)
					{
						break;
					}
					
					for(int x = startX; x <= endX; x++)
					{
						k = (startY + drawOffsetY >> blockShift) * bufferCols + (x >> blockShift);
						
						if(k >= bufferCount)
						{
							k %= bufferCount;
						}
						
						int j = offsetX + x - startX + (offsetY + drawOffsetY) * mapWidth;
						
						if(j < tileMap.length)
						{
							drawTile(bufferGraphics[bufferOrder[k]], x & blockSize - 1, startY + drawOffsetY & blockSize - 1, tileMap[j]);
						}	
					}
					
					scrolled += tileSize;
					drawOffsetY++;
				}
				while(true);
			}
			else if(cameraY > lastCameraY)
			{
				scrolled = 0;
				
				do
				{
					if(scrolled > cameraY - lastCameraY)
					{
						break;
					}
					
					if(endY >= bufferRows * blockSize)
					{
						endY %= bufferRows * blockSize;
					}
					
					for(int x = startX; x <= endX; x++)
					{
						k = (endY - drawOffsetY >> blockShift) * bufferCols + (x >> blockShift);
						
						if(k >= bufferCount)
						{
							k %= bufferCount;
						}
						
						int j = offsetX + x - startX + (offsetY - drawOffsetY + viewTilesH) * mapWidth;
						
						if(j < tileMap.length)
						{
							drawTile(bufferGraphics[bufferOrder[k]], x & blockSize - 1, endY - drawOffsetY & blockSize - 1, tileMap[j]);
						}					
					}
					
					scrolled += tileSize;
					drawOffsetY++;
				}
				while(true);
			}
		}
		catch(Exception exception)
		{
			System.out.println(exception);
		}
	}
	
	/**
	 * Redraws every buffer from tileMap for the current camera, after snapping it to the tile grid
	 * and resetting the scroll offsets; tiles beyond the map are filled black. Use after a jump
	 * that scrollView cannot patch. It also resets the level's momentum and paints at once.
	 */
	private void rebuildView()
	{
		try
		{
			GameDynamics.resetMomentum();
			cameraX = (cameraX >> tileShift) << tileShift;
			cameraY = (cameraY >> tileShift) << tileShift;
			lastCameraX = cameraX;
			lastCameraY = cameraY;
			scrollOffsetX = 0;
			scrollOffsetY = 0;
			int baseX = cameraX >> tileShift;
			int baseY = cameraY >> tileShift;
			
			if(baseX < 0)
			{
				baseX = 0;
			}
			
			if(baseY < 0)
			{ 
				baseY = 0;
			}
					
			for(int row = 0; row < bufferRows; row++)
			{
				int bufferIndex;
				
				for(int col = 0; col < bufferCols; col++)
				{
					if((bufferIndex = row * bufferCols + col) >= bufferCount)
					{
						break;
					}
							
					for(int tx = 0; tx < blockSize; tx++)
					{
						for(int ty = 0; ty < blockSize; ty++)
						{
							int mapIndex;
							
							// Buffer (col, row) holds map tiles from base + 4 * col onward, so col
							// 2 with tx 1 is map column baseX + 9.
							if((mapIndex = baseX + col * blockSize + tx + (baseY + row * blockSize + ty) * mapWidth) >= 0)
							{
								if(mapIndex < tileMap.length)
								{
									drawTile(bufferGraphics[bufferOrder[bufferIndex]], tx, ty, tileMap[mapIndex] & 0xff);
								}
								else
								{
									GameScreen.resetClip(bufferGraphics[bufferOrder[bufferIndex]]);
									bufferGraphics[bufferOrder[bufferIndex]].setColor(0);
									bufferGraphics[bufferOrder[bufferIndex]].fillRect(tx << tileShift, ty << tileShift, tileSize, tileSize);
								}				
							}
						}
					}
				}
			}
			
			repaint();
			serviceRepaints();
			return;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			System.out.println(new StringBuffer().append("RefreshBuffers(): ").append(e).toString());
			return;
		}
	}
	
	/**
	 * Draws one 8x8 tile at (x, y) in tile units. Bit 7 of the code chooses the sheet, and the low
	 * seven bits the tile in an 11-column sheet: tile 25 is column 3, row 2, so the sheet is drawn
	 * 24 px left and 16 px up under a clip the size of the tile.
	 */
	private void drawTile(Graphics g, int x, int y, int index)
	{
		try
		{
			int imageKey = tileImageIds[(index & 0x80) >> 7];
			int imageIndex = index & 0x7f;
			GameScreen.setClipRect(g, x << tileShift, y << tileShift, tileSize, tileSize);
			
			// On stage 5, tiles 44–50 of sheet 2 are drawn as tile 27 except in free-look.
			if(subState != 18 && GameDynamics.currentStage == 5 && imageKey == 2 && imageIndex > 43 && imageIndex < 51)
			{
				imageIndex = 27;
			}
			
			g.drawImage(tileImages[imageKey], (x << tileShift) - ((imageIndex % 11) << tileShift), (y << tileShift) - ((imageIndex / 11) << tileShift), Graphics.TOP | Graphics.LEFT);
			return;
		}
		catch(Exception exception)
		{
			;
		}
	}
	
	/**
	 * Blits the buffer grid at the scroll offset: slot i goes to column i % bufferCols and row i /
	 * bufferCols, showing image bufferOrder[i].
	 */
	private void drawBuffers(Graphics g, int offsetX, int offsetY)
	{
		g.setColor(0);
		GameScreen.resetClip(g);
		
		int i = 0;
		
		try
		{
			do
			{
				if(i >= bufferImages.length)
				{
					break;
				}
				
				g.drawImage(bufferImages[bufferOrder[i] & 0xff], offsetX + (i % bufferCols) * GameWorld.bufferSize, offsetY + (i / bufferCols) * GameWorld.bufferSize, Graphics.TOP | Graphics.LEFT);
				i++;
			}
			while(true);
		}
		catch(Exception exception)
		{
			;
		}
	}
	
	/**
	 * Nested rectangles centred on the screen, 120 by 30 px, with the typed digits centred 8 px
	 * above the middle.
	 */
	private void drawDialogBox(Graphics g)
	{
		int midX = screenWidth >> 1;
		int midY = screenHeight >> 1;
		GameScreen.resetClip(g);
		g.setColor(4275760);
		g.fillRect(midX - 60, midY - 20, 120, 30);
		g.setColor(16643022);
		g.drawRect(midX - 59, midY - 19, 117, 27);
		g.setColor(12429914);
		g.fillRect(midX - 58, midY - 18, 116, 26);
		g.setColor(4275760);
		g.fillRect(midX - 57, midY - 17, 115, 25);
		g.setColor(8946021);
		g.fillRect(midX - 56, midY - 16, 114, 24);
		
		if(inputTextBytes != null)
		{
			dataStore.drawGlyphs(g, 0, 0, inputTextBytes, midX, midY - 8, 1);
		}
	}

//------------------------------------------------------------------------------
	
	private void drawScene(Graphics g)
	{
		// Pause scene: redraws the world without speech bubbles when asked or when a list is
		// shown, then draws the overlay for the substate.
		if(needsRedraw || (subState == 43 || subState == 42 || subState == 45 || subState == 44))
		{
			drawWorld(g, false);
			needsRedraw = false;
		}
	
		switch(subState)
		{
			case 40:
				
				// Opens the panel over three paints (4, 8, 12) and settles panelSpeed at 10, the
				// state handleOptionKey needs.
				panelHeight = panelHeight < 12 ? (byte)(panelHeight + 4) : (byte)12;
				panelSpeed = panelSpeed < 10 ? (byte)(panelSpeed + 3) : (byte)10;
				drawOptionPanel(g);
				break;
				
			case 41:
				drawFrame(g, screenWidth - 8, screenHeight - 34);
				
				dataStore.drawPage(g, halfWidth, screenHeight - (screenHeight - 42) >> 1, 1, 1);
				break;
				
			case 42:
				drawMenuList(g, screenWidth - 30, true, -1);
				break;
				
			case 43:
				// The confirm list shows text 140 when exiting, 178 in timed play and 141
				// otherwise.
				if(exitChosen)
				{
					drawMenuList(g, screenWidth - 4, true, 140);
				}
				else if(timedMode)
				{
					drawMenuList(g, screenWidth - 4, true, 178);
				}
				else
				{
					drawMenuList(g, screenWidth - 4, true, 141);
				}
				break;
				
			case 44:
				drawMenuList(g, screenWidth + 10, true, 16);
				break;
				
			case 45:
				drawMenuList(g, screenWidth + 10, true, -1);
				break;

		}
	}
	
	/**
	 * Draws the map objects in view. Position is tile coordinate * 8 plus the packed pixel offset,
	 * so tile 10 with high nibble 3 gives x 83. Mode 1 clips a frame from the type's image with
	 * its top-left at that point; mode 2 is culled as centred there and drawn by level.drawObject;
	 * objects with another mode, such as those cleared by clearObjectsNear, are skipped.
	 */
	private void drawObjects(Graphics g)
	{
		try
		{
			if(mapObjects != null)
			{
				int objx, objy, drawMode, unit, type, frame, clipWidth, clipHeight, clipXOffset, clipYOffset;
				
				for(unit = 0; unit < mapObjects.length; unit++)
				{
					objx = ((mapObjects[unit][0] & 0xff) << tileShift) + ((mapObjects[unit][2] & 0xf0) >> 4);
					objy = ((mapObjects[unit][1] & 0xff) << tileShift) + (mapObjects[unit][2] & 0xf);
					drawMode = (mapObjects[unit][3] & 0xf0) >> 4;
					type = mapObjects[unit][3] & 0xf;
					frame = mapObjects[unit][4];
					clipWidth = objectSets[type][frame][2] & 0xff;
					clipHeight = objectSets[type][frame][3] & 0xff;
					
					if(drawMode == 1)
					{
						if(objx + clipWidth >= cameraX && objx <= cameraX + screenWidth && objy + clipHeight >= cameraY && objy <= cameraY + screenHeight)
						{
							clipXOffset = objx - cameraX;
							clipYOffset = objy - cameraY;
							int clipXDraw = objectSets[type][frame][0] & 0xff;
							int clipYDraw = objectSets[type][frame][1] & 0xff;
							GameScreen.setClipRect(g, clipXOffset, clipYOffset, clipWidth, clipHeight);
							g.drawImage(objectImages[type], clipXOffset - clipXDraw, clipYOffset - clipYDraw, Graphics.TOP | Graphics.LEFT);
						}
					}
					else if(drawMode == 2)
					{
						int centeredOffsetX = clipWidth >> 1;
						int centeredOffsetY = clipHeight >> 1;
						
						if(objx + centeredOffsetX >= cameraX && objx - centeredOffsetX <= cameraX + screenWidth && objy + centeredOffsetY >= cameraY && objy - centeredOffsetY <= cameraY + screenHeight)
						{
							clipXOffset = objx - cameraX;
							clipYOffset = objy - cameraY;
							level.drawObject(g, type, frame, clipXOffset, clipYOffset);
						}
					}
				}
			}
		}
		catch(Exception exception)
		{
			;
		}
	}
	
	/**
	 * Draw order: buffers, map objects, background, sprites, HUD particles, speech bubbles,
	 * effects, status icon, substate overlays, cursor, item clock, prompt, letterbox or save bar,
	 * corner marker. withBubbles false leaves out the speech bubbles.
	 */
	private void drawWorld(Graphics g, boolean withBubbles)
	{
		try
		{
			// Substate 0xb draws nothing.
			if(subState != 0xb)
			{
				if(flashActive)
				{
					GameScreen.resetClip(g);
					g.setColor(0xffffff);
					g.fillRect(0, 0, screenWidth, screenHeight);
				}
				else if(subState == 25)
				{
					drawMenuList(g, screenWidth, false, 9999);
				}
				else if(subState == 0x1a)
				{
					System.out.println("Aqui!");
					g.setClip(0, 0, screenWidth, screenHeight);
					drawFrame(g, screenWidth, screenHeight);
					dataStore.drawGlyphs(g, 3, 0, SuperMIDlet.demoTexts[1], 5, 5, 0);
				}
				else if(subState == 19)
				{
					drawMenuList(g, (screenWidth >> 1) + 30, false, -1);
				}
				else
				{
					drawBuffers(g, scrollOffsetX, scrollOffsetY);
					drawObjects(g);
					level.drawBackground(g);
					level.drawObjects(g);
					
					if(showHud)
					{
						level.drawParticles(g, false);
					}
					
					if(withBubbles)
					{
						drawSpeechBubbles(g);
					}
					
					level.drawEffects(g);
					
					// The status icon shows when input is free and hintShown is clear, or in timed
					// play.
					if(!inputLocked && !hintShown || timedMode)
					{
				    	level.drawStatusIcon(g);
					}
					
					if(subState == 14)
					{
						drawTextPopup(g);
					}
					else if(subState == 15)
					{
						drawPanel(g, false);
					}
					else if(subState == 17)
					{
						drawPanel(g, true);
					}
					else if(subState == 18)
					{
						drawBorderPulse(g);
					}
					else if(subState == 20)
					{
						level.drawParticles(g, true);
						drawProgress(g);
					}
					
					if(showCursor)
					{
						level.drawIndicators(g);
					}
					
					if(subState == 13)
					{
						drawClock(g);
					}
					
					// Marks the skippable stretch of script (0x39–0x66) with category 0x2b at the
					// bottom left.
					if(scriptIndex < 0x66 && scriptIndex > 0x39)
					{
						dataStore.drawCategory(g, 0, 0x2b, 5, screenHeight - 12, 0);
					}
					
					boolean saveBarShown = false;
					
					if(cinematicMode)
					{
						GameScreen.resetClip(g);
						g.setColor(0);
						// Letterbox bars letterboxHeight px high; the bottom rectangle is taller
						// than needed and runs off screen.
						g.fillRect(0, 0, screenWidth, letterboxHeight);
						g.fillRect(0, screenHeight - letterboxHeight, screenWidth, letterboxHeight * 3);
					}
					else if(saveBarTimer > 0)
					{
						drawSaveBar(g);
						saveBarTimer--;
						saveBarShown = true;
					}
					
					// The corner arrow is left out under popups, panels, the save bar, locked
					// input and the progress screen.
					if(subState != 14 && subState != 17 && subState != 15 && !inputLocked && (saveBarShown == false && subState != 20))
					{
						drawCorner(g);
					}
				}				
			}
		}
		catch(Exception exception)
		{
			;
		}	
	}
	
	/**
	 * Centres the overlay on black and frees it once animCounter reaches 0.
	 */
	private void drawOverlay(Graphics g)
	{
		GameScreen.resetClip(g);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.drawImage(overlayImage, halfWidth, halfHeight, Graphics.VCENTER | Graphics.HCENTER);
		
		if(animCounter == 0)
		{
		   overlayImage = null;
	       System.gc();
		}
	}
	
	/**
	 * Free-look frame: a crosshair at the centre and a rectangle that closes in over 15 paints
	 * with black margins. Its colour steps by 0x1100 per paint, down from 0xaa00 to 0x5500, then
	 * up to 0xbb00 and back.
	 */
	private void drawBorderPulse(Graphics g)
	{
		if(animStep < 15)
		{
			animStep++;
		}
		
		if(colorUp)
		{
			colorValue += 0x1100;
		}
		else
		{
			colorValue -= 0x1100;
		}
		
		g.setColor(colorValue);
		GameScreen.resetClip(g);
		g.drawLine(halfWidth - 3, halfHeight, halfWidth + 3, halfHeight);
		g.drawLine(halfWidth, halfHeight - 3, halfWidth, halfHeight + 3);
		g.drawRect(5 + animStep, 5 + animStep, screenWidth - (animStep << 1) - 10, screenHeight - (animStep << 1) - 10);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, animStep);
		g.fillRect(0, screenHeight - animStep, screenWidth, animStep);
		g.fillRect(0, 0, animStep, screenHeight);
		g.fillRect(screenWidth - animStep, 0, animStep, screenHeight);
		
		if(colorValue < 0x6600)
		{
			colorUp = true;
		}
		else if(colorValue > 0xaa00)
		{
			colorUp = false;
		}
	}
	
	/**
	 * Timed-play score screen: level name, best and session scores, event counts, time and bonus.
	 */
	private void drawStats(Graphics g)
	{
		byte[] offsets = { -55, -40, -30, -10, 20, 30, 40, 50 };
		dataStore.drawCategory(g, 0, 0x1c + levelIndex, halfWidth, halfHeight + offsets[0], 1);
		dataStore.drawCategory(g, 0, 0x22, halfWidth, halfHeight + offsets[1], 1);
		dataStore.drawGlyphs(g, 0, 0, dataStore.mapBytes(0, new String(new StringBuffer().append("").append(bestScores[levelIndex]).toString()).getBytes()), halfWidth, halfHeight + offsets[2], 1);
		dataStore.drawCategory(g, 0, 0x23, halfWidth, halfHeight + offsets[3], 1);
		dataStore.drawGlyphs(g, 0, 0, dataStore.mapBytes(0, new String(new StringBuffer().append("").append(sessionScore).toString()).getBytes()), halfWidth, halfHeight + 0, 1);
		
		for(int i = 4; i < offsets.length; i++)
		{
			dataStore.drawCategory(g, 1, 0x25 + (i - 4), halfWidth + 15, halfHeight + offsets[i], 2);
		}
		
		dataStore.drawGlyphs(g, 1, 0, dataStore.mapBytes(1, new String(new StringBuffer().append("").append(positiveEvents).toString()).getBytes()), halfWidth + 20, halfHeight + offsets[4], 0);
		dataStore.drawGlyphs(g, 1, 0, dataStore.mapBytes(1, new String(new StringBuffer().append("").append(negativeEvents).toString()).getBytes()), halfWidth + 20, halfHeight + offsets[5], 0);
		// elapsedSeconds counts tenths, so 1234 gives minutes 2, seconds (1234 - 1200) / 10 = 3
		// and tenths 4, printed 02:03.4; zero minutes print as a single 0.
		int minutes = elapsedSeconds / 600;
		int seconds = (elapsedSeconds - minutes * 600) / 10;
		int tenths = elapsedSeconds % 10;
		StringBuffer sb = new StringBuffer();
		
		if(minutes < 10 && minutes != 0)
		{
			sb.append("0");
		}

		sb.append(minutes);
		sb.append(":");
		
		if(seconds < 10)
		{
			sb.append("0");
		}
		
		sb.append(seconds);
		sb.append(".");
		sb.append(tenths);
		dataStore.drawGlyphs(g, 1, 0, dataStore.mapBytes(1, sb.toString().getBytes()), halfWidth + 20, halfHeight + offsets[6], 0);
		dataStore.drawGlyphs(g, 1, 0, dataStore.mapBytes(1, new String(new StringBuffer().append("").append(lastBonus).toString()).getBytes()), halfWidth + 20, halfHeight + offsets[7], 0);
	}
	
	/**
	 * Score table: five rows of screenHeight / 5 - 2 px starting half a row down; locked levels
	 * show the locked label and a dash.
	 */
	private void drawScores(Graphics g)
	{
		GameScreen.resetClip(g);
		int rowHeight;
		int firstRowY = (rowHeight = screenHeight / 5 - 2) >> 1;
	
		for(int i = 0; i < 5; i++)
		{
			dataStore.drawCategory(g, 0, savedScriptIndex <= unlockScores[i] && !completedAll ? 0x1b : 0x1c + i, halfWidth, firstRowY + rowHeight * i, 1);
			dataStore.drawGlyphs(g, 1, 0, dataStore.mapBytes(1, savedScriptIndex <= unlockScores[i] && !completedAll ? new String("-").getBytes() : new String(new StringBuffer().append("").append(bestScores[i]).toString()).getBytes()), halfWidth, firstRowY + rowHeight * i + dataStore.getLineHeight(0) + 2, 1);
		}
	}
	
	/**
	 * Progress screen: black bands at top and bottom, labels, and completionPercent capped at 100,
	 * the cap also written back.
	 */
	private void drawProgress(Graphics g)
	{
		GameScreen.resetClip(g);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, 15);
		g.fillRect(0, screenHeight - 15, screenWidth, 15);

		byte[] offsets = { -35, -8, 2, 30 };
		dataStore.drawCategory(g, 0, 42, halfWidth, halfHeight + offsets[0], 1);
		
		for(int i = 1; i < offsets.length; i++)
		{
			dataStore.drawCategory(g, 1, 0x29 + i, halfWidth, halfHeight + offsets[i], 1);
		}
		
		if(completionPercent > 100)
		{  
			completionPercent = 0x64;
		}
		
		dataStore.drawGlyphs(g, 1, 0, dataStore.mapBytes(1, new String(new StringBuffer().append(completionPercent).append("%").toString()).getBytes()), halfWidth + 0x2a, halfHeight + offsets[offsets.length - 1], 0);
	}
	
	/**
	 * Puts text in the first free bubble slot; with both slots busy the text is dropped.
	 */
	public final void showSpeech(String text, int x, int y)
	{
		for(int i = 0; i < speechBubbles.length; i++)
		{
			if(speechBubbles[i] == null)
			{
				bubbleTimer[i] = 0xf;
				speechBubbles[i] = dataStore.mapBytes(0, text.getBytes());
				bubbleX[i] = x;
				bubbleY[i] = y;
				break;
			}		
		}
	}
	
	/**
	 * Results panel: a header with uiImages[4] and the corner labels, the heading wrapped and
	 * underlined line by line, the body page from x 83 with page arrows, and a footer with the
	 * stat and percentage labels unless isQuest. It needs uiImages[4] loaded, which substates 15
	 * and 17 do; an exception skips the rest of the panel.
	 */
	private void drawPanel(Graphics g, boolean isQuest)
	{
		try
		{
			byte[][] rows = dataStore.wrapCategory(2, panelTitleText, screenWidth);
			GameScreen.resetClip(g);
			int rowY = uiImages[4].getHeight();
			int contentHeight = rowY + rows.length * dataStore.getLineHeight(2) + 4;
			g.setColor(13684944);
			g.fillRect(0, 0, screenWidth, contentHeight + 3);
			g.setColor(13684944);
			g.fillRect(0, rowY, 2, screenHeight - rowY);
			g.setColor(7824981);
			g.fillRect(0, 0, screenWidth, 3);
			g.drawImage(uiImages[4], halfWidth, 3, Graphics.TOP | Graphics.HCENTER);
			g.fillRect(0, rowY + 3, screenWidth, 2);
			dataStore.drawCategory(g, 1, panelLeftText, 1, rowY - dataStore.getLineHeight(1) + 2, 0);
			dataStore.drawCategory(g, 1, panelRightText, screenWidth - 1, rowY - dataStore.getLineHeight(1) + 2, 2);
			rowY += 3;
			g.setColor(0);
			
			for(int i = 0; i < rows.length; i++)
			{
				int rowWidth = dataStore.drawGlyphs(g, 2, 0, rows[i], halfWidth, rowY, 1);
				rowY += dataStore.getLineHeight(2);
				g.drawLine(halfWidth - (rowWidth >> 1), rowY, halfWidth + (rowWidth >> 1) - 1, rowY);
			}
			
			g.setColor(13684944);
			g.fillRect(80, rowY + 1, screenWidth - 80, screenHeight - rowY);
			rowY += 2;
			dataStore.drawPage(g, 83, rowY, 1, 0);
			
			if(BitmapText.showLeftArrow)
			{
				g.setClip(screenWidth - 8, rowY + 3, 7, 4);
				g.drawImage(uiImages[1], screenWidth - 8 - 26, rowY + 3 - 5, Graphics.TOP | Graphics.LEFT);
			}
			
			if(BitmapText.showRightArrow)
			{
				g.setClip(screenWidth - 8, rowY + 3 + halfHeight - 5, 7, 4);
				g.drawImage(uiImages[1], screenWidth - 8 - 35, rowY + 3 + halfHeight - 5 - 5, Graphics.TOP | Graphics.LEFT);
			}
			
			GameScreen.resetClip(g);
			int footerY = screenHeight - 30;
			g.setColor(13684944);
			g.fillRect(0, footerY, 83, 30);
			g.setColor(7824981);
			g.drawRect(2, contentHeight + 3, 78, footerY - contentHeight - 3);
			g.fillRect(0, footerY + 12, screenWidth, 2);
			
			if(!isQuest)
			{
				int leftWidth = dataStore.drawCategory(g, 1, 45, 2, screenHeight - (dataStore.getLineHeight(1) << 1) - 1, 0);
				dataStore.drawGlyphs(g, 1, 0, statLabel, leftWidth + 4, screenHeight - (dataStore.getLineHeight(1) << 1) - 1, 0);
				int rightWidth = dataStore.drawCategory(g, 1, 44, 2, screenHeight - dataStore.getLineHeight(1) - 1, 0);
				dataStore.drawGlyphs(g, 1, 0, percentLabel, rightWidth + 4, screenHeight - dataStore.getLineHeight(1) - 1, 0);
			}
			
			dataStore.drawCategory(g, 1, 0x2e, screenWidth - 2, screenHeight - dataStore.getLineHeight(1) - 1, 2);
			return;		
		}
		catch(Exception e)
		{
			;
		}
	}
	
	/**
	 * Popup box screenWidth - 20 px wide and 60 high, centred. Its top and bottom edges are tiled
	 * from the sprite sheet in 32-pixel pieces, boxW >> 5 of them plus one flush right, so 156 px
	 * gives four pieces and the end one.
	 */
	private void drawTextPopup(Graphics g)
	{
		int lineH = dataStore.getLineHeight(3);
		int boxW = screenWidth - 20;
		int boxX = screenWidth - boxW >> 1;
		int boxY = screenHeight - 60 >> 1;
		g.setClip(boxX, boxY, boxW + 1, 65);
		g.setColor(10788746);
		g.fillRect(boxX, boxY, boxW, 60);
		g.setColor(3157281);
		g.drawRect(boxX, boxY, boxW, 65);
		int segments = boxW >> 5;
		
		for(int i = 0; i < segments; i++)
		{
			g.setClip(boxX + i * 32, boxY, 32, 5);
			g.drawImage(uiImages[1], boxX + i * 32 - 18, boxY, Graphics.TOP | Graphics.LEFT);
			g.setClip(boxX + i * 32, boxY + 60, 32, 5);
			g.drawImage(uiImages[1], boxX + i * 32 - 18, boxY + 0 + 60, Graphics.TOP | Graphics.LEFT);
		}
		
		g.setClip(boxX + boxW - 32, 0 + boxY, 32, 5);
		g.drawImage(uiImages[1], boxX + 0 + boxW - 32 - 18, 0 + boxY, Graphics.TOP | Graphics.LEFT);
		g.setClip(0 + (boxX + boxW - 32), 60 + (boxY + 0), 32, 5);
		g.drawImage(uiImages[1], boxX + 0 + boxW - 32 - 18, boxY + 60, Graphics.TOP | Graphics.LEFT);
		int textH = 0;
		
		if(popupNumber > 0)
		{
			g.drawLine(boxX + 5, boxY + lineH + 1 + 3, boxX + 5 + dataStore.drawCategory(g, 1, 0x2e + popupNumber, boxX + 5, boxY + 3, 0), boxY + lineH + 1 + 3);
			textH += 6;
		}
		
		dataStore.drawPage(g, boxX + 0 + 9, boxY + 9 + textH, 1, 0);
		
		if(BitmapText.showLeftArrow)
		{
			g.setClip(boxW + boxX - 8, 0 + boxY + 5, 7, 6);
			g.drawImage(uiImages[1], boxW + boxX - 8 - 18, boxY + 5 - 1, Graphics.VCENTER | Graphics.LEFT);
		}
		
		if(BitmapText.showRightArrow)
		{
			g.setClip(boxW + boxX - 8, 0 + 60 + boxY - 4, 7, 6);
			g.drawImage(uiImages[1], boxW + boxX - 8 - 43, boxY - 4 + 60 + 3, Graphics.BOTTOM | Graphics.LEFT);
		}
	}
	
	/**
	 * Small arrow cut from the sprite sheet at the bottom-right corner.
	 */
	private static void drawCorner(Graphics g)
	{
		g.setClip(screenWidth - 8, screenHeight - 5, 8, 4);
		g.drawImage(uiImages[1], screenWidth - 50, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
	}
	
	/**
	 * Item chooser box: the selected object's icon and its delay as m:ss, so 125 s gives 2:05;
	 * with no delay and no mapped icon type it shows category 45.
	 */
	private void drawClock(Graphics g)
	{
		int s = selectedItemCost % 60;
		int m = (selectedItemCost - s) / 60;
		int midX = screenWidth >> 1;
		int midY = screenHeight >> 2;
		GameScreen.resetClip(g);
		g.setColor(4275760);
		g.fillRect(midX - 60, midY - 20, 120, 30);
		g.setColor(16643022);
		g.drawRect(midX - 59, midY - 19, 117, 27);
		g.setColor(12429914);
		g.fillRect(midX - 58, midY - 18, 116, 26);
		g.setColor(4275760);
		g.fillRect(midX - 57, midY - 17, 115, 25);
		g.setColor(8946021);
		g.fillRect(midX - 56, midY - 16, 114, 24);
		g.setClip(midX + 59, midY - 9, 6, 9);
		g.drawImage(uiImages[1], midX + 60, midY - 5, Graphics.VCENTER | Graphics.LEFT);
		g.setClip(midX - 65, midY - 9, 6, 9);
		g.drawImage(uiImages[1], midX - 60, midY - 5, Graphics.VCENTER | Graphics.RIGHT);
		
		int itemType = -1;
		int icon = -1;
		
		if(selectedItem != -1)
		{
			itemType = itemIcon(GameDynamics.roomObjects[GameDynamics.roomIndex][selectedItem][0] & 0xff);
			int idx = GameDynamics.roomObjects[GameDynamics.roomIndex][selectedItem][0] & 0xff;
			// Object code 0x17 shows icon 7; other codes are their own icon.
			icon = idx != 0x17 ? idx : 7;
		}
		
		if(icon > -1)
		{
			dataStore.drawCategory(g, 3, icon, midX, midY - 14, 1);
		}
		
		GameScreen.resetClip(g);
		byte[] timeText = null;
		
		if(selectedItemCost > 0)
		{
			if(s < 10)
			{
				timeText = new String(new StringBuffer().append(m).append(":0").append(s).toString()).getBytes();
			}
			else
			{
				timeText = new String(new StringBuffer().append(m).append(":").append(s).toString()).getBytes();
			}
			
			if(timeText != null)
			{
				byte[] sbChars = dataStore.mapBytes(0, timeText);
				
				if(selectedItemCost != -1)
				{
					dataStore.drawGlyphs(g, 0, 0, sbChars, midX + 54, midY - 5, 2);
				}
			}
		}
		else if(itemType < 0)
		{
			dataStore.drawCategory(g, 0, 45, midX, midY - 10, 1);
		}
	}
	
	/**
	 * Intro painter: the overlay while one is counting, white during a flash, else buffers,
	 * objects, indicators and background.
	 */
	private void drawIntro(Graphics g)
	{
		g.setColor(0);
		GameScreen.resetClip(g);
		
		try
		{
			if(animCounter > -1)
			{
				drawOverlay(g);
			}
			else if(flashActive)
			{
				GameScreen.resetClip(g);
				g.setColor(0xffffff);
				g.fillRect(0, 0, screenWidth, screenHeight);
			}
			else
			{
				drawBuffers(g, scrollOffsetX, scrollOffsetY);
				drawObjects(g);
				level.drawIndicators(g);
				level.drawBackground(g);
			}		
		}
		catch(Exception exception)
		{
			;
		}
	}
	
	/**
	 * Menu scene: the drifting map behind, then the substate's panel or list once the camera has
	 * stopped; the score table is drawn while the camera still moves.
	 */
	private void drawMenuScene(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);		
		GameScreen.resetClip(g);
		try
		{
			drawBuffers(g, scrollOffsetX, scrollOffsetY);
			drawObjects(g);
			level.drawIndicators(g);
		}
		catch(Exception exception)
		{
			;
		}
		
		if(!moveBlocked)
		{
			switch(subState)
			{
				case 30:
				
					panelHeight = panelHeight < 12 ? (byte)(panelHeight + 4) : (byte)12;
					panelSpeed = panelSpeed < 10 ? (byte)(panelSpeed + 3) : (byte)10;
					drawOptionPanel(g);
					break;
					
				case 31:
					drawFrame(g, screenWidth - 8, screenHeight - 34);
					
					dataStore.drawPage(g, halfWidth, screenHeight - (screenHeight - 42) >> 1, 1, 1);
					break;
					
				case 32:
					drawFrame(g, screenWidth - 8, screenHeight - 34);
					
					dataStore.drawPage(g, halfWidth, screenHeight - (screenHeight - 42) >> 1, 1, 1);
					break;
					
				case 33:
				
					drawMenuList(g, screenWidth - 30, true, -1);
					break;
					
				case 34:
				
					if(exitChosen)
					{
						drawMenuList(g, screenWidth - 4, true, 140);
					}
					else
					{
						drawMenuList(g, screenWidth - 4, true, 143);
					}
					break;
					
				case 35:
				
					drawMenuList(g, screenWidth - 10, true, -1);
					break;
					
				case 0x24:
				
					level.drawParticles(g, true);
					drawStats(g);
					break;
					
				case 0x25:
				
					drawMenuList(g, screenWidth + 10, true, 16);
					break;
					
				case 0x26:
				
					drawMenuList(g, screenWidth + 10, true, -1);
					break;
			}
		}
		
		if(subState == 39)
		{
			drawScores(g);
		}
	}
	
	/**
	 * Rotates menuItems by one into a new array: forward moves the last item to the front ([a, b,
	 * c] becomes [c, a, b]), backward moves the first to the end.
	 */
	private static void rotateMenu(boolean isForward)
	{
		byte[] rotated = new byte[menuItems.length];
		
		if(isForward)
		{
			for(int i = 0; i < menuItems.length - 1; i++)
			{
				rotated[i + 1] = menuItems[i];
			}
			
			rotated[0] = menuItems[menuItems.length - 1];
		}
		else
		{
			for(int i = 0; i < menuItems.length - 1; i++)
			{
				rotated[i] = menuItems[i + 1];
			}
			
			rotated[rotated.length - 1] = menuItems[0];
		}
		
		menuItems = rotated;
	}
	
	/**
	 * Framed box of the given size centred on the screen, with page arrows when the text has more
	 * pages, and the OK hint.
	 */
	private void drawFrame(Graphics g, int width, int height)
	{
		int midX = screenWidth - width >> 1;
		int midY = screenHeight - height >> 1;
		g.setClip(midX - 3, midY - 3, width + 6, height + 6);
		g.setColor(0);
		g.drawRect(midX - 2, midY - 2, width + 4, height + 4);
		g.setColor(7761746);
		g.fillRect(midX - 1, midY - 1, width + 3, height + 3);
		g.setColor(6051392);
		g.drawRect(midX - 1, midY - 1, width + 2, height + 2);
		
		if(BitmapText.showRightArrow)
		{
			g.setClip((width >> 1) + midX - 3, midY + height - 3, 7, 5);
			g.drawImage(uiImages[1], (width >> 1) + midX + 21, midY + height, Graphics.BOTTOM | Graphics.RIGHT);
		}
		
		if(BitmapText.showLeftArrow)
		{ 
			g.setClip((width >> 1) + midX - 3, midY + 1, 7, 5);
			g.drawImage(uiImages[1], (width >> 1) + midX - 21, midY - 4, Graphics.TOP | Graphics.LEFT);
		}
		
		dataStore.drawGlyphs(g, 0, 0, dataStore.mapBytes(0, okLabel.getBytes()), halfWidth, screenHeight - 2 - dataStore.getLineHeight(0), 1);
	}
	
	/**
	 * Draws active bubbles and ages them by 2 per call; an expired slot is freed for showSpeech.
	 */
	private void drawSpeechBubbles(Graphics g)
	{
		for(int i = 0; i < speechBubbles.length; i++)
		{
			if(speechBubbles[i] != null)
			{
				GameScreen.resetClip(g);
				dataStore.drawGlyphs(g, 0, 0, speechBubbles[i], bubbleX[i], bubbleY[i] + bubbleTimer[i], 1);
				bubbleTimer[i] -= 2;
				
				if(bubbleTimer[i] < 1)
				{
					speechBubbles[i] = null;
				}
			}
		}
	}
	
	/**
	 * Option panel: a band with side arrows and the rows of menuItems clipped to it, offset by
	 * panelSpeed. After a key sets panelSpeed to 0, paints offset the rows by 3, 6 and 9; at 9 the
	 * offset passes 7, so menuItems rotates once after that frame, and at 12 and then 10 the
	 * offset is 0 again, giving one step per key.
	 */
	private void drawOptionPanel(Graphics g)
	{
		if(sceneState != 6)
		{
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(uiImages[2], halfWidth - ((uiImages[2].getWidth() >> 1)), 10, Graphics.TOP | Graphics.LEFT);
		}
		
		g.setClip(0, panelY, screenWidth, 10 + panelHeight);
		g.setColor(6051392);
		g.fillRect(0, panelY, screenWidth, 10 + panelHeight);
		g.setColor(7761746);
		g.fillRect(panelX, panelY, panelWidth, 10 + panelHeight);
		g.setColor(3157281);
		g.drawRect(panelX - 19, panelY, panelWidth + 37, 10 + panelHeight);
		int centerY = panelY + (panelHeight + 12 >> 1) - 1;
		g.setClip(panelX - 18, centerY - 5, 6, 9);
		g.drawImage(uiImages[1], panelX - 18, centerY, Graphics.VCENTER | Graphics.LEFT);
		g.setClip(screenWidth - panelX + 11, centerY - 5, 7, 9);
		g.drawImage(uiImages[1], screenWidth - panelX + 17, centerY, Graphics.VCENTER | Graphics.RIGHT);
		g.setClip(screenWidth / 2 - 4, panelY - 5, 7, 4);
		g.drawImage(uiImages[1], screenWidth / 2 - 22, panelY - 10, Graphics.TOP | Graphics.LEFT);
		g.setClip(screenWidth / 2 - 4, panelY + panelHeight + 12, 7, 4);
		g.drawImage(uiImages[1], screenWidth / 2 - 47, panelY + 6 + panelHeight + 1, Graphics.TOP | Graphics.LEFT);
		int moveOffset = 0;
		int targetOffset = moveOffset;
		
		if(panelDirection)
		{
			targetOffset += panelSpeed;
		}
		else
		{
			targetOffset -= panelSpeed;
		}
		
		for(int i = 0; i < 6; i++)
		{
			g.setClip(panelX - 12, panelY, 12, panelHeight + 10);
			g.drawImage(uiImages[1], panelX - 18, i * 7 + panelY + targetOffset - 10 + 1, Graphics.TOP | Graphics.LEFT);
			g.setClip(screenWidth - panelX, panelY, 12, panelHeight + 10);
			g.drawImage(uiImages[1], screenWidth - panelX + 17, i * 7 + panelY + targetOffset - 10 + 1, Graphics.TOP | Graphics.RIGHT);
		}
		
		for(int i = 0; i < screenWidth; i += 32)
		{
			g.setClip(i, panelY, 32, 5);
			g.drawImage(uiImages[1], i - 18, panelY, Graphics.TOP | Graphics.LEFT);
			g.setClip(i, panelY + 6 + panelHeight, 32, 5);
			g.drawImage(uiImages[1], i - 18, panelY + 6 + panelHeight, Graphics.TOP | Graphics.LEFT);
		}
		
		if(panelSpeed > 9)
		{
			targetOffset = moveOffset;
		}
		
		for(int i = 0; i < menuItems.length; i++)
		{
			dataStore.drawTextAt(g, 0, menuItems[i], halfWidth, panelY - 7 + i * 12 + targetOffset, 1, 0, panelY + 5, screenWidth, panelY + 6 + panelHeight);
		}
		
		if(Math.abs(targetOffset) > 7)
		{
			rotateMenu(panelDirection);
		}
		
		dataStore.drawGlyphs(g, 0, 0, dataStore.mapBytes(0, okLabel.getBytes()), halfWidth, screenHeight - 2 - dataStore.getLineHeight(0), 1);	
	}
	
	/**
	 * Jumps the camera to centre the player; callers follow with rebuildView where the buffers
	 * must match.
	 */
	private void centerOnPlayer()
	{
		focusCamera(GameDynamics.playerX - halfWidth, GameDynamics.playerY - halfHeight, true);
	}
	
	/**
	 * Sets the camera directly, clamped inside the map when asked and snapped to tiles, and
	 * releases the target. lastCamera and the scroll offsets are reset too, so scrollView sees no
	 * movement and the buffers are not patched.
	 */
	private void focusCamera(int x, int y, boolean applyBounds)
	{
		cameraX = x;
		cameraY = y;
		setTarget(-1, -1);
		
		if(applyBounds)
		{
			if(cameraX < 0)
			{
				cameraX = 0;
			}
			
			if(cameraY < 0)
			{
				cameraY = 0;
			}
			
			if(cameraX > mapWidth * tileSize - screenWidth)
			{
				cameraX = mapWidth * tileSize - screenWidth;
			}
			
			if(cameraY > mapHeight * tileSize - screenHeight)
			{
				cameraY = mapHeight * tileSize - screenHeight;
			}
		}
		
		cameraX = (cameraX >> tileShift) << tileShift;
		cameraY = (cameraY >> tileShift) << tileShift;
		lastCameraX = cameraX;
		lastCameraY = cameraY;
		scrollOffsetX = 0;
		scrollOffsetY = 0;
	}
	
	/**
	 * Clears both the pending and the held key, so no handler sees the current press again.
	 */
	public static void resetKeys()
	{
		keyState = -1;
		lastKeyState = -1;
	}
	
	/**
	 * 12 gives "+12", -3 gives "-3" and 0 gives "0"; with isPercent, 85 gives "85%". The plus
	 * sign follows statValues[currentStat], which is num itself at the one call that uses it.
	 */
	private byte[] formatNumber(int num, int fontId, boolean isPercent)
	{
		String str = null;
		
		if(isPercent)
		{
		   str = new StringBuffer().append(num).append("%").toString();
		}
		else if(statValues[currentStat] > 0)
		{
			str = new StringBuffer().append("+").append(num).toString();
		}
		else
		{
			str = new StringBuffer().append("").append(num).toString();
		}
		
		return dataStore.mapBytes(fontId, str.getBytes());
	}
	
	/**
	 * Sets scriptIndex to the first opcode 0xe; with none, scriptIndex is left unchanged.
	 */
	private static void findScriptLabel()
	{
		for(int i = 0; i < scriptParams.length; i++)
		{
			if(scriptOpcodes[i] == 0xe)
			{
				scriptIndex = i;
				break;
			}
		}
	}
	
	/**
	 * Clears the draw mode (high nibble of byte 3) of objects within range on both axes, so
	 * drawObjects stops drawing them while the type is kept. With range 16, an object 15 px away
	 * in x and y is cleared and one 16 px away is not.
	 */
	public static void clearObjectsNear(int playerX, int playerY, int range)
	{
		for(int i = 0; i < mapObjects.length; i++)
		{
			int objX = ((mapObjects[i][0] & 0xff) << tileShift) + ((mapObjects[i][2] & 0xf0) >> 4);
			int objY = ((mapObjects[i][1] & 0xff) << tileShift) + (mapObjects[i][2] & 0xf);
			
			if(Math.abs(objX - playerX) < range && Math.abs(objY - playerY) < range)
			{
				mapObjects[i][3] = (byte)(mapObjects[i][3] & 0xf);
			}
		}
	}
	
	/**
	 * Each call is one tick of the speed profile in loopScriptIndex's params, read as (speed,
	 * ticks) pairs. Params 3, 10, 8, … give speed 3 for 10 ticks, then speed 8. A pair with ticks
	 * 0 holds its speed. The result is clamped to 1–15; after the last pair the limit is lifted
	 * (-1).
	 */
	private static void advanceLoop()
	{
		int scriptLength = scriptParams[loopScriptIndex].length;
		
		if(loopOffset + 1 < scriptLength && (scriptParams[loopScriptIndex][loopOffset + 1] & 0xff) > 0)
		{
			loopCount++;
			speedLimit = scriptParams[loopScriptIndex][loopOffset];
			
			if(loopCount == (scriptParams[loopScriptIndex][loopOffset + 1] & 0xff))
			{
				loopCount = 0;
				loopOffset += 2;
				
				if(loopOffset >= scriptLength)
				{
					loopOffset = 0;
					speedLimit = -1;
					loopScriptIndex = -1;
					// The profile has ended: no limit, so the clamp below is skipped.
					return;
				}
				else
				{
					speedLimit = scriptParams[loopScriptIndex][loopOffset];
				}
			}
		}
		
		if(speedLimit > 15)
		{
			speedLimit = 15;
		}
		else if(speedLimit < 1)
		{
			speedLimit = 1;
		}
	}
	
	/**
	 * Maps an object code to an icon type; codes without a case give -1.
	 */
	private static int itemIcon(int code)
	{
		int image = -1;
		
		switch(code)
		{
			case 0:
			case 6:
			
				image = 3;
				break;
			
			case 1:
			case 10:
				image = 0;
				break;
				
			case 17:
				
				image = 1;
				break;
				
			case 13:
				
				image = 6;
				break;
				
			case 2:
				
				image = 4;
				break;
				
			case 11:
				
				image = 2;
				break;
				
			case 3:
				
				image = 5;
				break;
				
			case 8:
			case 9:
			
				image = 8;
				break;
				
			case 5:
			case 0xf:
			case 0x10:
				
				image = 9;
				break;
				
			case 7:
			case 0x17:
				
				image = 7;
				break;
				
			case 0x16:
				
				image = 0xb;
				break;
				
			case 0xc:
			case 0x12:
				
				image = 0xa;
				break;
		}
		
		return image;
	}
	
	/**
	 * Timed play totals delta and counts it by sign. Otherwise delta goes to the current stat and
	 * completionPercent is recomputed: the current stat adds ((value + max - effort) * 100 / max)
	 * * weight / 100, the others (value - max/2) * 100 / (max/2) / weight. For stat 0 with value
	 * 10 and effort 10: (10 + 95) * 100 / 105 = 100, times 4 / 100 gives 4, so with the others at
	 * half it is 60 + 4 = 64.
	 */
	public static void addScore(int delta)
	{
		if(timedMode)
		{	
			sessionScore += delta;
			positiveEvents += delta > 0 ? 1 : 0;
			negativeEvents += delta < 0 ? 1 : 0;
		}
		else
		{
			statValues[currentStat] += delta;
			totalEffort += Math.abs(delta);
			completionPercent = baseValue + (currentStat == 2 ? 6 : 0);
			
			for(int i = 0; i < statValues.length; i++)
			{
				if(i == currentStat)
				{
					completionPercent += ((statValues[i] * 1 + (statMax[i] - totalEffort)) * 100 / statMax[i]) * statWeight[i] / 100;
				}
				else
				{
					completionPercent += ((statValues[i] - (statMax[i] >> 1)) * 100 / (statMax[i] >> 1) / statWeight[i]);
				}			
			}
		}
	}
	
	/**
	 * Save notice bar along the bottom, two text lines tall, raised 10 px while input is locked.
	 */
	private void drawSaveBar(Graphics g)
	{
		GameScreen.resetClip(g);
		int barH = (dataStore.getLineHeight(3) << 1) - 1;
		int barY = 0;
		
		if(inputLocked)
		{
			barY = 10;
		}
		
		g.setColor(7761746);
		g.fillRect(0, screenHeight - barH - barY, screenWidth, barH);
		g.setColor(13217619);
		g.drawRect(0, screenHeight - barH - barY, screenWidth - 1, barH - 1);
		dataStore.drawCategory(g, 3, 4, halfWidth, screenHeight - barH + (barH >> 2) - barY, 1);
	}
	
	/**
	 * Ends free-look when active, recentring on the player and rebuilding the buffers; elsewhere
	 * it does nothing.
	 */
	public final void leaveFreeLook()
	{
		if(sceneState == 5)
		{
			if(subState == 18)
			{
				setScene(5, 12);
				centerOnPlayer();
				rebuildView();
			}
		}
	}
	
	/**
	 * Applies the chosen language and saves it as byte 1. From the settings lists (substates 38
	 * and 45) this happens only when the choice differs from the current language; from other
	 * states it happens every time.
	 */
	private final void applyLanguageChoice()
	{
		if(subState != 45 && subState != 38 || menuIndex != BitmapText.language)
		{
			dataStore.setLanguage(menuIndex);
			byte[] saveData = new byte[46];
			boolean[] markerData = new boolean[46];
			
			for(int x = 0; x < 46; x++)
			{
				if(x == 1)
				{
					saveData[x] = BitmapText.language;
					markerData[x] = true;
				}
				else
				{
					saveData[x] = 0;
					markerData[x] = false;
				}
			}
			
			BitmapText.saveData(saveData, markerData);
		}
	}
	
	/**
	 * Entry 0 turns sound on; others turn it off and stop playback. The setting is saved to byte 0
	 * alone.
	 */
	private final void applySoundChoice()
	{

		if(menuIndex == 0)
		{
		   setSoundEnabled(true);
		}
		else
		{
			setSoundEnabled(false);
			stopSound();
		}
		
		byte[] data = new byte[46];
		boolean[] markers = new boolean[46];
		
		for(int i = 0; i < 46; i++)
		{
			if(i == 0)
			{
				data[i] = isSoundEnabled() ? (byte)1 : (byte)0;
				markers[i] = true;
			}
			else
			{
				data[i] = 0;
				markers[i] = false;
			}
		}
		
		BitmapText.saveData(data, markers);
	}
	
	/**
	 * Reads completedAll from byte 22 and five best scores of four little-endian bytes each from
	 * byte 23, so bytes 0x10, 0x27, 0, 0 give 10000. It expects a save to exist.
	 */
	private void loadStats()
	{
		byte[] saveData = BitmapText.loadSaveData();
		completedAll = (saveData[22] != 0);

		for(int i = 0; i < bestScores.length; i++)
		{
			bestScores[i] = (saveData[23 + (i * 4)] & 0xff) + ((saveData[24 + (i * 4)] & 0xff) << 8) + ((saveData[25 + (i * 4)] & 0xff) << 16) + ((saveData[26 + (i * 4)] & 0xff) << 24);
		}
	}
	
	/**
	 * Writes the best scores into bytes 23–42, four little-endian bytes each, marking those bytes
	 * alone. The inner loop advances i by four, and the i-- undoes the outer loop's extra step.
	 */
	private void saveStats()
	{
		byte[] saveData = new byte[46];
		boolean[] markers = new boolean[46];
		byte counter = 0;
		
		for(int i = 0; i < 46; i++)
		{
			if(i > 22 && i < 43)
			{
				// each best score takes four little-endian bytes
				for(int n = 0; n < 4; n++)
				{
					saveData[i] = (byte)(bestScores[counter] >> n * 8 & 0xff);
					markers[i++] = true;
				}
				
				i--;
				counter++;
			}
			else
			{
				saveData[i] = 0;
				markers[i] = false;
			}
				
		}
		
		BitmapText.saveData(saveData, markers);
	}
	
	/**
	 * Empties every sound slot, loads slots first to last from pf0 and closes the player, so
	 * afterwards just that range can play. loadSounds(4, 4) leaves slot 1 empty, which scene 4
	 * checks before playing music.
	 */
	private void loadSounds(int first, int last)
	{
		for(int i = 0; i < soundData.length; i++)
		{
			soundData[i] = null;
		}
		
		System.gc();
		byte[][][] tempChunks = dataStore.loadPackage("/pf0");
		
		for(int i = first; i < soundData.length && i != last + 1; i++)
		{
			soundData[i] = tempChunks[i][1];
		}
		
		if(player != null)
		{
			player.close();
			player = null;
		}
		
		System.gc();
	}
}
