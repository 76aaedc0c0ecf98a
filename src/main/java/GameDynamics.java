import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameDynamics {

    /**
     * Mask applied to every byte read from the data arrays, turning the signed Java byte into
     * 0..255 before it is shifted or compared; without it 0xC8 would read as -56 instead of 200.
     */
    private static final int BYTE = 0xff;

    /**
     * Indexed by object type (0 to 23). drawnBeforePlayer compares these weights to decide
     * whether an object is drawn before the player.
     */
    public static final byte[] unitWeights = new byte[]{
            6, 3, 0, 0, 0, 2, 0, 1, 6,
            2, 5, 3, 3, 0, 3, 2, 3,
            2, 0, 6, 0, 0, 0, 0
    };
    /**
     * Part table per sprite slot, with 6 bytes per part: source x as a little-endian pair in bytes
     * 0-1, source y in bytes 2-3, then width and height. drawFrame looks parts up here by the
     * index stored in each layer.
     */
    static byte[][][] spriteParts = null;
    /**
     * Indexed [sprite][animation][sub-frame][layer]. Each layer is 3 bytes (part index, x offset,
     * y offset), or 4 bytes with a leading flip byte when bit 64 of the animation's flag byte is
     * set.
     */
    static byte[][][][][] frameLayers = null;
    /**
     * Two bytes per animation. Byte 0 is the sub-frame count. Byte 1 holds the layer count in its
     * low 6 bits, bit 64 for 4-byte layers, and bit 128 meaning no delays are stored, so each
     * sub-frame then lasts 1 tick.
     */
    static byte[][][] animInfo = null;
    /**
     * Ticks each sub-frame stays on screen, indexed [sprite][animation][sub-frame]; every
     * animation cursor in this class compares its tick count against these values.
     */
    static byte[][][] frameDelays = null;
    /**
     * Sheets for 16 sprite slots. Slots 0 and 9 come from loadImages and are kept by
     * loadImagesFor; sprite 0 is the sheet drawPlayerSprite draws the player from.
     */
    static Image[] spriteImages = null;
    /**
     * Slot 0 holds the indicator cells drawn by drawArrowIndicator and drawEdgeMarkers. Slot 1
     * holds the water tile used by drawBackground and drawTiledRegion, which both skip drawing
     * while it is null.
     */
    static Image[] hudImages = null;
    /**
     * Player animation cursor: the sub-frame of animState being shown, and the ticks spent on it.
     * advanceFrameTick advances it, and mapAnimation and applyAction reset it on a change.
     */
    static byte frameIndex;
    static byte frameTick;

    /**
     * One free-running cursor per sprite and animation for drawObject, so all callers drawing the
     * same animation in a frame advance one shared counter.
     */
    static byte[][] objectFrameIndex = null;
    static byte[][] objectFrameTick = null;

    /**
     * Player animation index into sprite 0, written only by mapAnimation. It is -1 until the first
     * updatePlayer, and advanceFrameTick does not advance while it is -1.
     */
    static int animState = -1;
    /**
     * Player position in level pixels. playerY is the bottom of the body, since the collision
     * boxes extend upward from it by bodyHeight. drawPlayer draws nothing while either coordinate
     * is -1.
     */
    static int playerX = -1;
    static int playerY = -1;
    /**
     * Position saved at the start of update. resolveCollisions sweeps from it to the current
     * position, and several rules copy it back to cancel the tick's move.
     */
    static int prevPlayerX = -1;
    static int prevPlayerY = -1;
    /**
     * Current player state code; applyAction, updatePlayer, drawnBeforePlayer, scrollWithPlayer
     * and the collision code all branch on it.
     */
    static byte playerState = -1;
    /**
     * Action held back instead of applied, -1 for none. Values 31-34 push the player each tick in
     * updatePlayer during states 20-23. Value 49 is a queued press that updateObjects reads and
     * clears in states 48 and 55.
     */
    static byte pendingAction = -1;
    /**
     * 2 means facing left and 3 facing right, matching the x movement of states 8/9, 22/23 and
     * 40/41. lastFacing can also be 0 or 1 in vertical states and -1 in states 4 and 10.
     */
    static byte facing = 2;
    static byte lastFacing = 2;
    /**
     * Direction state remembered after leaving a moving state. While it is not -1 and coastSpeed
     * is positive, updatePlayer keeps sliding the player that way.
     */
    static byte savedState = -1;
    /**
     * Ticks spent in the current playerState. applyAction zeroes it on each change, and
     * updatePlayer uses it to time states 1, 4, 10, 47 and 54.
     */
    static int stateTimer = 0;
    /**
     * Speed in pixels per tick for states 6-9 and 50-53 and for the 31-34 pushes. It ramps up by 1
     * per tick to 8, or to 3 when submerged, and otherwise drops by 1 per tick down to 1.
     */
    static int moveSpeed = 0;
    /**
     * Sliding speed after a moving state ends. It drops by 2 each tick, and the slide stops once
     * it falls below 1.
     */
    static int coastSpeed = 0;
    /**
     * Index of the object the player carries or holds, -1 for none. drawObjects skips this object
     * because drawPlayerSprite draws it at the player.
     */
    static int targetIndex = -1;
    /**
     * Type of the held object, copied when it is taken; releaseTarget, resolveCollisions and the
     * indicator code pick their rule by it.
     */
    static byte targetType = -1;
    /**
     * Set in state 48 once both velocities of the held object are 0. Actions 50-53 are accepted
     * only after that.
     */
    static boolean targetDone = false;
    /**
     * Set when the type-10 object's horizontal value reaches 0 in state 55. advanceAnimation then
     * leaves state 55, and the cage overlay is no longer drawn.
     */
    static boolean cageOpened = false;
    /**
     * Height above playerY at which the held object is drawn: 14 for types 5 and 7, and 30 for
     * types 1 and 8.
     */
    static byte yOffset = 0;
    /**
     * Idle debounce for applyAction, where -1 means not armed. The first idle call arms it at 1
     * and counts it down to 0. The second consecutive idle call turns the idle into a stopping
     * action and disarms it. Any other action also disarms it.
     */
    static byte pauseCounter = -1;
    /**
     * True while the body midpoint is under water, as judged in resolveCollisions. It lowers the
     * moveSpeed cap from 8 to 3 and the fixed speed of states 20-23 from 12 to 7.
     */
    static boolean submerged = false;
    /**
     * Three effect slots kept in parallel arrays. An effectKinds entry of -1 marks a free slot;
     * otherwise it is the sprite to draw. effectSets holds the animation, effectX/effectY the
     * level position, and effectFrame/effectTick the cursor that drawEffects advances.
     */
    static int[] effectKinds = new int[3];
    static int[] effectSets = new int[3];
    static int[] effectX = new int[3];
    static int[] effectY = new int[3];
    static int[] effectFrame = new int[3];
    static int[] effectTick = new int[3];
    /**
     * Top-left corner of the view in level pixels; every draw method subtracts it to get screen
     * coordinates. Nothing in this class assigns it.
     */
    static int cameraX = 0;
    static int cameraY = 0;
    /**
     * Ticks since loadRoom, incremented at the end of updateObjects; objects compare it with their
     * start, end and limit times.
     */
    static int globalTick = 0;
    /**
     * Index of the loaded room, set to -1 by setStage. Methods that index roomObjects first check
     * it against -1 and against the room count.
     */
    static int roomIndex = 0;
    static byte currentStage = 0;
    /**
     * One header byte per room, filled by loadRoomData; no method here reads it.
     */
    static byte[][] roomHeaders = null;
    /**
     * Per room and object, a 25-byte record: 0 type, 1-4 big-endian x and y, 5-8 big-endian
     * velocities (the right and bottom corner for type 19), 9-14 start, end and limit times, 16-23
     * sprite and animation pairs for states 1, 2, 3 and 4, and 24 flag bits. Byte 15 stays 0
     * because its place in the stream holds the link list.
     */
    static byte[][][] roomObjects = null;
    static int screenWidth;
    static int screenHeight;
    static int levelWidth;
    static int levelHeight;
    /**
     * Live state per object in 12 columns: 0-1 position, 2 indicator progress 0..256, 3 lifecycle
     * state, 4-5 velocity, 6-7 sub-frame and tick, 8 ticks left (for type 19, the water surface
     * offset), 9-10 sprite and animation, 11 a per-type flag. Lifecycle: 0 before the start time,
     * 1 and 2 active, 3 scores a penalty and 4 an award in setObjectState, 5 removed.
     */
    static int[][] objectState = null;
    /**
     * Bits 0-6 of record byte 24. Bit 0 holds the object in state 1 until its end time; bit 1
     * jumps the script when it reaches state 3; bit 2 lets it fall onto floor boxes and exempts it
     * from its limit time. Bits 3 and 4 keep it after its state-3 or state-4 animation, bit 5
     * gives it an indicator, and bit 6 draws it while it is in state 1.
     */
    static boolean[][] objectFlags = null;
    /**
     * Hit points per object, set to 128 when a room loads. Health bars draw 128 as full width, and
     * the object fails once its value drops below 1.
     */
    static short[] objectHealth = null;
    /**
     * Drawn frames left in which a health bar is shown after a hit; drawHealthBar counts it down.
     */
    static byte hitFlash = 0;
    /**
     * Object picked by the last findNextTarget call, -1 when nothing matched.
     */
    static int lastFoundIndex = -1;
    /**
     * Proximity flags that checkInteractions resets to false and rebuilds every tick. applyAction
     * reads them for actions 12 and 42, and drawIndicators reads them too.
     */
    static boolean enemyNearby = false;
    static boolean switchNearby = false;
    static boolean hazardNearby = false;
    static boolean doorNearby = false;
    /**
     * Nearby type-22 object, or -1, set by checkInteractions each tick.
     */
    static int pickupIndex = -1;
    /**
     * Set by triggerPickup so a nearby pickup runs only once. loadRoom clears it, and so does a
     * type-19 region when it finishes draining.
     */
    static boolean pickupTriggered = false;
    /**
     * Type-19 region that contains the body midpoint this tick, or -1; resolveCollisions treats
     * being inside it as being under water.
     */
    static int waterColumnIndex = -1;
    static boolean checkpointNearby = false;
    static boolean stageDone = false;
    static boolean resetPending = false;
    static boolean waterNearby = false;
    /**
     * Horizontal velocity of a held type-8 object. It is stored when the object is stopped in
     * state 48 and restored by releaseTarget; 0 means nothing is stored.
     */
    static int savedVelocityX = 0;
    /**
     * Last type-19 region the player was in. It places the splash at that region's surface when
     * the player leaves the water, and is then reset to -1.
     */
    static int rideReleaseIndex = -1;
    /**
     * Object whose proximity box the player was last found in by checkInteractions, or -1. The
     * switch, door, checkpoint and cage actions act on it.
     */
    static int nearObjectIndex = -1;
    /**
     * Per room and object, the list of other object indices read from the stream at field 15.
     * Switches, pickups, regions and destroyed objects use these lists to act on related objects.
     */
    static byte[][][] roomLinks = null;
    /**
     * One entry per object, -1 by default. Any other value is a floor-box index that
     * resolveCollisions no longer treats as solid.
     */
    static int[] linkedState = null;
    /**
     * Per stage: 0 the starting water level, 1 the rise per tick, 2 the amount risen per cycle, 3
     * the pause in ticks after each cycle. Only the current map's row is filled.
     */
    static short[][] stageParams = null;
    /**
     * Per stage, each wall is 4 shorts: [0] left, [1] top line, [2] right. findWallIndex does not
     * read [3].
     */
    static short[][][] wallBoxes = null;
    /**
     * Per stage, solid boxes given as left, top, right and bottom in level pixels.
     */
    static short[][][] floorBoxes = null;
    /**
     * Water height measured up from the level bottom, so the surface lies at y = levelHeight -
     * waterLevel. A value of 0 or less means no water.
     */
    static int waterLevel = 0;
    /**
     * Ticks left to wait before the water rises again.
     */
    static int risePause = 0;
    /**
     * Amount still to rise in the current cycle.
     */
    static int riseCounter = 0;
    /**
     * Vertical correction left by the last findFloorHits call, used by the fallback branch of
     * resolveCollisions.
     */
    static int slideOffset = 0;
    /**
     * Aim result for states 45/46: whether a target was found, its screen x, and its object index.
     */
    static boolean aimActive = false;
    static int aimX = -1;
    static int aimIndex = -1;
    /**
     * Type-0 or type-6 object hit by the last attackNearby swing, or -1; it selects which health
     * bar drawIndicators shows.
     */
    static int lastHitIndex = -1;
    /**
     * Per frame, the number of indicators already placed in each of the 8 edge slots, so stacked
     * indicators shift by 4 px each.
     */
    static byte[] edgeStacks = null;
    /**
     * Eight particles, each with x and y in level pixels and an animation index 3..5 of sprite 8.
     */
    static int[][] particles = null;
    /**
     * Source for particle placement, effect jitter and the type-7 shuffle in loadRoom.
     */
    Random random = null;
    /**
     * False when the loaded room contains an object of type 3, 12 or 13. It gates the stage-2
     * blocking rule and the stage-2 marker.
     */
    static boolean scrollAllowed = true;

    /**
     * Copies the screen size from GameScreen, so GameScreen must have set it before this object is
     * constructed.
     */
    public GameDynamics() {
        screenWidth = GameScreen.screenWidth;
        screenHeight = GameScreen.screenHeight;
        edgeStacks = new byte[8];
        random = new Random();
    }

    /**
     * Must be given the stage that loadStageData decoded, because the stageParams rows of other
     * stages are all zero. It sets roomIndex to -1, so no room objects update or draw until
     * loadRoom. The level size comes from GameWorld's map size, which must already be set.
     */
    public final void setStage(byte stage) {
        currentStage = stage;
        roomIndex = -1;

        waterLevel = stageParams[currentStage][0];
        riseCounter = stageParams[currentStage][2];
        risePause = stageParams[currentStage][3];

        levelWidth = (GameWorld.mapWidth * GameWorld.tileSize);
        levelHeight = (GameWorld.mapHeight * GameWorld.tileSize);
        scrollAllowed = true;
        // Places eight particles at random. nextInt() % n can be negative, so Math.abs keeps each
        // value in 0..n-1, and the third value becomes 3, 4 or 5. A map of zero width or height
        // makes the modulo throw.
        particles = new int[8][3];

        for (int idx = 0; idx < particles.length; ++idx) {
            particles[idx][0] = Math.abs(random.nextInt() % levelWidth);
            particles[idx][1] = Math.abs(random.nextInt() % levelHeight);
            particles[idx][2] = (Math.abs(random.nextInt() % 3) + 3);
        }

        // Frees all three effect slots so no effect from the previous stage is drawn.
        for (int idx = 0; idx < effectKinds.length; ++idx) {
            effectKinds[idx] = -1;
            effectSets[idx] = 0;
            effectFrame[idx] = 0;
            effectTick[idx] = 0;
            effectX[idx] = 0;
            effectY[idx] = 0;
        }
    }

    /**
     * Resets the per-room counters and, when room is a valid index, rebuilds objectState,
     * linkedState, objectFlags and objectHealth from the room's records. An out-of-range room
     * changes roomIndex but leaves the previous arrays in place.
     */
    public final void loadRoom(int room) {
        roomIndex = room;
        globalTick = 0;
        targetIndex = -1;
        pickupTriggered = false;
        scrollAllowed = true;

        if ((roomIndex != -1) && (roomIndex < roomObjects.length)) {
            linkedState = new int[roomObjects[roomIndex].length];
            objectState = new int[roomObjects[room].length][12];

            for (int idx = 0; idx < objectState.length; ++idx) {
                linkedState[idx] = -1;
                int type;

                // A type 3, 12 or 13 anywhere in the room disables scrollAllowed, and a type 7
                // starts a looping sound.
                if ((type = (roomObjects[roomIndex][idx][0] & BYTE)) == 13 || type == 3 || type == 12) scrollAllowed = false;
                else if (type == 7)
                    SuperMIDlet.engine.playSound(((byte) 7), ((byte) 0), true);

                // Velocities are big-endian 16-bit pairs from bytes 5-8. For example, 0xFF, 0xFE
                // gives 65534, which the lines below turn into -(65534 ^ 65535) - 1 = -2.
                int vx = ((roomObjects[roomIndex][idx][5] & BYTE) << 8) + (roomObjects[roomIndex][idx][6] & BYTE);
                int vy = ((roomObjects[roomIndex][idx][7] & BYTE) << 8) + (roomObjects[roomIndex][idx][8] & BYTE);
                // 16-bit values above 0xEFFF are stored as negative velocities
                if (vx > 61439) vx = -(vx ^ 65535) - 1;
                if (vy > 61439) vy = -(vy ^ 65535) - 1;

                // Start position from bytes 1-4, big-endian: 0x01, 0x2C gives x 300.
                objectState[idx][0] = ((roomObjects[roomIndex][idx][1] & BYTE) << 8) + (roomObjects[roomIndex][idx][2] & BYTE);
                objectState[idx][1] = ((roomObjects[roomIndex][idx][3] & BYTE) << 8) + (roomObjects[roomIndex][idx][4] & BYTE);
                objectState[idx][2] = 0;
                objectState[idx][3] = 0;
                objectState[idx][4] = vx;
                objectState[idx][5] = vy;
                objectState[idx][6] = 0;
                objectState[idx][7] = 0;
                objectState[idx][8] = 0;
                // The initial sprite and animation come from the state-1 pair in bytes 16-17, the
                // same default offset that setObjectFrameSet uses.
                objectState[idx][9] = roomObjects[roomIndex][idx][16] & BYTE;
                objectState[idx][10] = roomObjects[roomIndex][idx][17] & BYTE;
                objectState[idx][11] = 0;

                switch (type) {
                    case 7:
                        int swap;
                        // Moves the type-7 record to a random slot 0..2. That slot takes type 7
                        // and bytes 16-23; this slot becomes type 23 with zeroed sprite bytes;
                        // both positions stay as they were. The room needs at least three objects
                        // for this. When the chosen slot comes after idx, the loop later meets
                        // type 7 there and may move it again.
                        if ((swap = Math.abs(random.nextInt() % 3)) != idx) {
                            roomObjects[roomIndex][swap][0] = roomObjects[roomIndex][idx][0];
                            roomObjects[roomIndex][idx][0] = 23;

                            for (int k = 16; k < 24; ++k) {
                                roomObjects[roomIndex][swap][k] = roomObjects[roomIndex][idx][k];
                                roomObjects[roomIndex][idx][k] = 0;
                            }

                            objectState[swap][9] = objectState[idx][9];
                            objectState[swap][10] = objectState[idx][10];
                            objectState[idx][9] = 0;
                            objectState[idx][10] = 0;
                        }
                        break;
                    case 8:
                        // A new room starts with no stored type-8 velocity, so the next hold in
                        // updateObjects stores one.
                        savedVelocityX = 0;
                        break;
                    case 12:
                        // On stage 2, a type-12 object marks the stage done as soon as the room
                        // loads, which stops updateWater and the stage-2 blocking rule.
                        if (currentStage == 2) stageDone = true;
                        break;
                    case 13:
                        // A room with a type-13 checkpoint restarts the water task: the stage is
                        // not done and no reset is pending.
                        stageDone = false;
                        resetPending = false;
                        break;
                    case 19:
                        // Type 19 uses bytes 5-8 as its bottom-right corner, so columns 4-5 hold
                        // x2 and y2 here. Column 9 picks the mode. Mode 0 starts with the surface
                        // offset at the full depth (an empty region) and fills. Any other mode
                        // starts the offset at 0, and column 11 keeps the depth it drains down to.
                        if (objectState[idx][9] == 0) {
                            objectState[idx][8] = objectState[idx][5] - objectState[idx][1];
                        } else {
                            objectState[idx][11] = objectState[idx][5] - objectState[idx][1];
                        }
                        break;
                }
            }

            // Seven flag bits per object from record byte 24; for example, 0x21 sets bits 0 and 5.
            objectFlags = new boolean[roomObjects[roomIndex].length][7];

            for (int idx = 0; idx < objectFlags.length; ++idx) {
                for (int bit = 0; bit < 7; ++bit) {
                    objectFlags[idx][bit] = (roomObjects[roomIndex][idx][24] & (1 << bit)) != 0;
                }
            }

            objectHealth = new short[roomObjects[roomIndex].length];

            for (int idx = 0; idx < objectHealth.length; ++idx) {
                // 128 is full health; drawHealthBar scales it with >> 7.
                objectHealth[idx] = 128;
            }
        }
    }

    /**
     * True when the room has at least one object whose type is not 3 or 4 and whose state is below
     * 3. False when no room arrays are loaded.
     */
    public static boolean hasActiveTargets() {
        int activeCount = 0;

        if (objectState != null) {
            for (int idx = 0; idx < objectState.length; ++idx) {
                int type;

                if ((type = (roomObjects[roomIndex][idx][0] & BYTE)) != 4 && type != 3 && objectState[idx][3] < 3) ++activeCount;
            }

            return ((activeCount > 0) && (objectState.length > 0));
        } else return false;
    }

    /**
     * Allocates all 16 sprite slots and loads the two resident ones: slot 9 from package entries
     * 14/15 and slot 0 from entries 0/1, plus the indicator sheet from entry 16. Each package
     * entry's [1] array holds the file bytes. A failure is printed and leaves the later slots
     * unloaded.
     */
    public final void loadImages() {
        spriteParts = new byte[16][][];
        frameLayers = new byte[16][][][][];
        animInfo = new byte[16][][];
        frameDelays = new byte[16][][];
        objectFrameIndex = new byte[16][];
        objectFrameTick = new byte[16][];
        spriteImages = new Image[16];

        byte[][][] files = null;

        try {
            files = SuperMIDlet.engine.dataStore.loadPackage("/pf5");
            spriteImages[9] = Image.createImage(files[14][1], 0, files[14][1].length);
            loadSpriteFrames(9, files[15][1]);
            spriteImages[0] = Image.createImage(files[0][1], 0, files[0][1].length);
            loadSpriteFrames(0, files[1][1]);
            hudImages = new Image[3];
            hudImages[0] = Image.createImage(files[16][1], 0, files[16][1].length);
            GameWorld.loadProgress = 44;
        } catch (Exception ex) {
            System.out.println("Error in load() GameDynamics: " + ex);
        }
    }

    /**
     * Frees every sprite slot except 0 and 9, then loads the slots marked in needed. loadImages
     * must have run first. needed may have at most 10 entries, and slots 2 and 7 never load. This
     * method also marks slots 4 and 8 on some maps.
     */
    public final void loadImagesFor(boolean[] needed) {
        byte[][][] files = SuperMIDlet.engine.dataStore.loadPackage("/pf5");

        // Slot 4 is forced on when the map is not 2 and either scriptIndex lies strictly between
        // scriptStarts[3] and unlockScores[3], or subState is 20.
        if ((GameWorld.currentMapId != 2) && (((GameWorld.scriptIndex < GameWorld.unlockScores[3]) && (GameWorld.scriptIndex > GameWorld.scriptStarts[3])) || (GameWorld.subState == 20)))
            needed[4] = true;

        // Slot 8, which supplies the water surface strip and the particles, is forced on for every
        // map except 0 and 5.
        if ((GameWorld.currentMapId != 0) && (GameWorld.currentMapId != 5)) needed[8] = true;

        // Frees the old sheets first so they can be collected before the new ones are decoded; the
        // gc request and the short sleep give the collector that chance.
        for (int idx = 0; idx < spriteImages.length; ++idx) {
            if ((idx != 0) && (idx != 9)) {
                spriteImages[idx] = null;
                frameLayers[idx] = null;
            }
        }

        System.gc();

        try {
            Thread.sleep(100L);
        } catch (Exception exception) {
        }

        // Archive entries per slot: frameEntry holds the frame data and imageEntry the image.
        byte[] frameEntry = new byte[]{1, 3, -1, 5, 7, 9, 11, -1, 13, 15};
        byte[] imageEntry = new byte[]{0, 2, -1, 4, 6, 8, 10, -1, 12, 14};

        for (int idx = 0; idx < needed.length; ++idx) {
            // Loads only slots that were asked for, that have a package entry and that are not
            // already loaded. For example, slot 3 takes image entry 4 and frame entry 5.
            if ((needed[idx]) && (frameEntry[idx] != -1) && (imageEntry[idx] != -1) && (spriteImages[idx] == null)) {
                System.out.println("Loading: " + idx);
                spriteImages[idx] = Image.createImage(files[imageEntry[idx]][1], 0, files[imageEntry[idx]][1].length);
                loadSpriteFrames(idx, files[frameEntry[idx]][1]);
            }
        }

        // The water tile is loaded on every map except 0 and 4; drawBackground and drawTiledRegion
        // skip the water while it is null.
        if ((GameWorld.currentMapId != 0) && (GameWorld.currentMapId != 4)) {
            hudImages[1] = Image.createImage(files[17][1], 0, files[17][1].length);
        }
    }

    /**
     * Format: a room count (a signed byte), then per room one header byte, an object count
     * (0..255) and 25 fields per object. Field 15 is instead a link count followed by that many
     * link bytes. Any failure is printed and leaves the arrays partly filled.
     */
    public static void loadRoomData(byte[] data) {
        int pos = 0;

        try {
            roomHeaders = new byte[data[pos++]][1];
            roomObjects = new byte[roomHeaders.length][][];
            roomLinks = new byte[roomHeaders.length][][];

            for (int room = 0; room < roomHeaders.length; ++room) {
                roomHeaders[room][0] = data[pos++];
                int objectCount = (data[pos++] & BYTE);
                roomObjects[room] = new byte[objectCount][25];
                roomLinks[room] = new byte[objectCount][];

                for (int obj = 0; obj < roomObjects[room].length; ++obj) {
                    for (int field = 0; field < 25; ++field) {
                        if (field != 15) roomObjects[room][obj][field] = data[pos++];
                        else {
                            byte linkCount = data[pos++];
                            roomLinks[room][obj] = new byte[linkCount];

                            for (int link = 0; link < linkCount; ++link) {
                                roomLinks[room][obj][link] = data[pos++];
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println("loadThreats(byte[]): " + ex);
        }
    }

    /**
     * Format: a stage count, then per stage 5 parameter bytes, a wall count with 8 bytes per wall,
     * and a floor count with 8 bytes per floor. Shorts here are little-endian, unlike the room
     * data. Only the stage equal to GameWorld.currentMapId is decoded, so setStage must be given
     * that same stage.
     */
    public static void loadStageData(byte[] data) {
        int pos = 0;

        try {
            byte count;
            // The stage count is a signed byte, so the format allows at most 127 stages.
            stageParams = new short[count = data[pos++]][4];
            wallBoxes = new short[count][][];
            floorBoxes = new short[count][][];

            for (int stage = 0; stage < count; ++stage) {
                int mode;

                // only the current map's data is kept, the others are skipped
                if ((mode = (GameWorld.currentMapId == stage) ? 0 : 1) == 0) {
                    // Parameter 0 is the starting water level, two bytes low first. For example,
                    // 0x2C, 0x01 gives 300.
                    stageParams[stage][0] = (short) ((data[pos++] & BYTE) + ((data[pos++] & BYTE) << 8));
                    // Parameters 1-3 are single unsigned bytes.
                    stageParams[stage][1] = (short) (data[pos++] & BYTE);
                    stageParams[stage][2] = (short) (data[pos++] & BYTE);
                    stageParams[stage][3] = (short) (data[pos++] & BYTE);
                } else {
                    // Skipped stages still advance pos past the same 5 bytes, so later stages stay
                    // aligned.
                    pos += 5;
                }

                // Box arrays are allocated for every stage, but those of skipped stages stay
                // zeroed.
                byte wallCount = data[pos++];
                wallBoxes[stage] = new short[wallCount][4];

                if (mode == 0) {
                    for (int wall = 0; wall < wallCount; ++wall) {
                        for (int coord = 0; coord < 4; ++coord) {
                            // Each coordinate is two bytes, low byte first; for example, 0x90,
                            // 0x01 gives 400. The short cast makes values of 32768 and above
                            // negative.
                            wallBoxes[stage][wall][coord] = (short) ((data[pos++] & BYTE) + ((data[pos++] & BYTE) << 8));
                        }
                    }
                } else pos += (8 * wallCount);

                byte floorCount = data[pos++];
                floorBoxes[stage] = new short[floorCount][4];

                if (mode == 0) {
                    for (int floor = 0; floor < floorCount; ++floor) {
                        for (int coord = 0; coord < 4; ++coord) {
                            floorBoxes[stage][floor][coord] = (short) ((data[pos++] & BYTE) + ((data[pos++] & BYTE) << 8));
                        }
                    }
                } else pos += (8 * floorCount);
            }
        } catch (Exception ex) {
            System.out.print("Load Collision (byte[]): " + ex);
        }
    }

    /**
     * Stream: the animation count, then per animation its two info bytes, and per sub-frame an
     * optional delay byte followed by its layers; then a part count and 6 bytes per part. For
     * example, info bytes 2 and 0x43 give 2 sub-frames of 3 four-byte layers, each sub-frame
     * preceded by its delay. Errors are swallowed, leaving the slot partly built.
     */
    private static void loadSpriteFrames(int sprite, byte[] data) {
        int pos = 0;

        try {
            int frameCount = data[pos++] & BYTE;
            frameLayers[sprite] = new byte[frameCount][][][];
            animInfo[sprite] = new byte[frameCount][2];
            frameDelays[sprite] = new byte[frameCount][];
            objectFrameIndex[sprite] = new byte[frameCount];
            objectFrameTick[sprite] = new byte[frameCount];

            for (int frame = 0; frame < frameCount; ++frame) {
                animInfo[sprite][frame][0] = data[pos++];
                animInfo[sprite][frame][1] = data[pos++];
                // Only the low 6 bits count, so an animation has at most 63 layers.
                int layerCount = (animInfo[sprite][frame][1] & 63);
                frameDelays[sprite][frame] = new byte[animInfo[sprite][frame][0]];
                frameLayers[sprite][frame] = new byte[animInfo[sprite][frame][0]][layerCount][];

                for (int sub = 0; sub < animInfo[sprite][frame][0]; ++sub) {
                    // Bit 128 set means there is no delay byte. The info byte is signed, but & 128
                    // still tests its top bit.
                    if ((animInfo[sprite][frame][1] & 128) == 0) {
                        frameDelays[sprite][frame][sub] = data[pos++];
                    } else frameDelays[sprite][frame][sub] = 1;

                    for (int layer = 0; layer < layerCount; ++layer) {
                        if ((animInfo[sprite][frame][1] & 64) == 64) {
                            frameLayers[sprite][frame][sub][layer] = new byte[4];

                            for (int b = 0; b < 4; ++b) {
                                frameLayers[sprite][frame][sub][layer][b] = data[pos++];
                            }
                        } else {
                            frameLayers[sprite][frame][sub][layer] = new byte[3];

                            for (int b = 0; b < 3; ++b) {
                                frameLayers[sprite][frame][sub][layer][b] = data[pos++];
                            }
                        }
                    }
                }
            }

            int partCount = data[pos++] & BYTE;
            spriteParts[sprite] = new byte[partCount][6];

            for (int part = 0; part < partCount; ++part) {
                for (int field = 0; field < 6; ++field) {
                    spriteParts[sprite][part][field] = data[pos++];
                }
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Sets the state and both facings, then runs one updatePlayer step at once, so animState and
     * the position already reflect the new state. Unlike applyAction, this does not reset
     * stateTimer.
     */
    public final void setState(byte newState, byte newFacing) {
        playerState = newState;
        facing = newFacing;
        lastFacing = newFacing;
        updatePlayer();
    }

    /**
     * Codes 100-119 stand for facing-dependent pairs: facing 2 picks the even animation and any
     * other facing picks the odd one, so 102 gives 2 facing left and 3 facing right. Codes below
     * 100 pass through unchanged. Only a real change restarts the sub-frame cursor, so calling
     * this every tick with the same code keeps the animation running.
     */
    private static void mapAnimation(int anim) {
        switch (anim) {
            case 100:
                anim = (facing == 2) ? 26 : 27;
                break;
            case 101:
                anim = (facing == 2) ? 30 : 31;
                break;
            case 102:
                anim = (facing == 2) ? 2 : 3;
                break;
            case 103:
                anim = (facing == 2) ? 36 : 37;
                break;
            case 104:
                anim = (facing == 2) ? 0 : 1;
                break;
            case 105:
                anim = (facing == 2) ? 16 : 17;
                break;
            case 106:
                anim = (facing == 2) ? 18 : 19;
                break;
            case 107:
                anim = (facing == 2) ? 20 : 21;
                break;
            case 108:
                anim = (facing == 2) ? 22 : 23;
                break;
            case 109:
                anim = (facing == 2) ? 24 : 25;
                break;
            case 110:
                anim = (facing == 2) ? 14 : 15;
                break;
            case 111:
                anim = (facing == 2) ? 40 : 41;
                break;
            case 112:
                anim = (facing == 2) ? 38 : 39;
                break;
            case 113:
                anim = (facing == 2) ? 44 : 45;
                break;
            case 114:
                anim = (facing == 2) ? 8 : 9;
                break;
            case 115:
                anim = (facing == 2) ? 6 : 7;
                break;
            case 116:
                anim = (facing == 2) ? 32 : 33;
                break;
            case 117:
                anim = (facing == 2) ? 34 : 35;
                break;
            case 118:
                anim = (facing == 2) ? 42 : 43;
                break;
            case 119:
                anim = (facing == 2) ? 4 : 5;
                break;
        }

        if (anim != animState) {
            frameIndex = 0;
            frameTick = 0;
        }

        animState = anim;
    }

    public static void setPosition(int x, int y) {
        playerX = x;
        playerY = y;
    }

    /**
     * Works in three stages. First, an idle action 0 is debounced and may become the current
     * state's stopping action. Next, the current playerState decides whether the action is
     * accepted, or kept aside in pendingAction instead. Finally, an accepted action is remapped
     * and, if it differs, becomes the new playerState. Actions 12 and 42 may instead act on a
     * nearby object and return before that last step.
     */
    public final void applyAction(byte action) {
        int acceptAction = 1;

        if (action == 0) {
            // Example: two idle calls in a row in state 7. The first arms the counter, counts it
            // to 0 and returns; the second turns the idle into action 5 and disarms the counter.
            if (pauseCounter == -1) pauseCounter = 1;

            if (pauseCounter == 0) {
                switch (playerState) {
                    case 1:
                    case 40:
                    case 41:
                        action = 1;
                        break;
                    case 5:
                    case 6:
                    case 7:
                        action = 5;
                        break;
                    case 8:
                    case 9:
                        action = 11;
                        break;
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                        action = 30;
                        break;
                    case 50:
                    case 51:
                        action = 48;
                        break;
                    case 52:
                    case 53:
                        action = 54;
                        break;
                }
                pauseCounter = -1;
            } else --pauseCounter;
        } else pauseCounter = -1;

        // An idle call that was not converted changes nothing.
        if (action == 0) return;

        switch (playerState) {
            case 4:
                // State 4 accepts only action 20.
                if (action == 20) acceptAction = 1;
                else acceptAction = 0;
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
                // While an object is held, these states refuse actions 12, 20-23, 44, 46, 57, 58
                // and 61.
                if (targetIndex != -1 && (action == 61 || action == 57 || action == 58 || action == 20 || action == 12 || action == 44 || action == 46 || (action >= 20 && action <= 23))) acceptAction = 0;
                else acceptAction = 1;
                break;
            case 10:
                acceptAction = 0;
                break;
            case 20:
            case 21:
                // States 20 and 21 accept only 5, 6, 7 and 10. Horizontal pushes 33/34 are queued
                // in pendingAction instead, restarting moveSpeed at 1 when the push direction
                // changes. Action 30 then turns the queued push into a coast at the current speed.
                if ((playerState == 20 && action == 7) || (playerState == 20 && action == 6) || (playerState == 21 && action == 6) || (playerState == 21 && action == 7) || action == 10 || action == 5) {
                    lastFacing = facing;
                    acceptAction = 1;
                    pendingAction = -1;
                } else {
                    acceptAction = 0;
                    if (action == 33 || action == 34) {
                        if (pendingAction != action) {
                            moveSpeed = 1;
                            savedState = -1;
                            coastSpeed = 0;
                        }
                        pendingAction = action;
                    } else if ((pendingAction != -1) && (action == 30)) {
                        savedState = pendingAction;
                        pendingAction = -1;
                        coastSpeed = moveSpeed;
                    }
                }
                break;
            case 22:
            case 23:
                // States 22 and 23 mirror this: 8 and 9 are accepted but rewritten as 5, and the
                // vertical pushes 31/32 are queued.
                if ((playerState == 22 && action == 9) || (playerState == 22 && action == 8) || (playerState == 23 && action == 8) || (playerState == 23 && action == 9) || action == 10 || action == 5) {
                    if (action == 8 || action == 9) action = 5;
                    acceptAction = 1;
                    pendingAction = -1;
                } else {
                    acceptAction = 0;
                    if (action == 31 || action == 32) {
                        if (pendingAction != action) {
                            moveSpeed = 1;
                            savedState = -1;
                            coastSpeed = 0;
                        }
                        pendingAction = action;
                    } else if ((pendingAction != -1) && (action == 30)) {
                        savedState = pendingAction;
                        pendingAction = -1;
                        coastSpeed = moveSpeed;
                    }
                }
                break;
            case 40:
                // In state 40 or 41 with facing set the other way, the player turns around into
                // state 1 and the action is dropped.
                if (facing == 3) {
                    facing = 2;
                    playerState = 1;
                    acceptAction = 0;
                }
                break;
            case 41:
                if (facing == 2) {
                    facing = 3;
                    playerState = 1;
                    acceptAction = 0;
                }
                break;
            case 48:
                // In state 48, action 49 is queued for updateObjects, and actions 50-53 pass only
                // once the held object is done.
                if (action == 49) {
                    acceptAction = 0;
                    pendingAction = 49;
                } else if (action >= 50 && action <= 53) {
                    if ((targetIndex != -1) && targetDone) acceptAction = 1;
                    else acceptAction = 0;
                }
                break;
            case 55:
                // In state 55, action 49 is queued for updateObjects, which applies it to the
                // cage.
                if (action == 49) {
                    acceptAction = 0;
                    pendingAction = 49;
                }
                break;
        }

        if (currentStage == 4) {
            // On stage 4 past x 770, any action becomes 22. The replacement happens after the
            // state filter, so the acceptAction result from that filter still applies.
            if (playerX > 770) action = 22;
        }

        if (acceptAction != 0) {
            switch (action) {
                // Checks run in priority order: held enemy, hazard or water first, then switch,
                // pickup, checkpoint (action 12 only) and door. Each case that is found returns,
                // so the generic state change below is skipped. With nothing nearby, 12 or 42
                // becomes the new state like any other action.
                case 12:
                case 42:
                    if (enemyNearby || hazardNearby || waterNearby) {
                        selectTarget(nearObjectIndex);

                        if (enemyNearby) {
                            yOffset = 14;
                            targetType = 5;
                            playerState = 4;
                            // The caught object's vertical velocity is cleared so it stops moving
                            // while held.
                            objectState[targetIndex][5] = 0;
                        } else if (hazardNearby) {
                            yOffset = 14;
                            targetType = 7;
                            playerState = 4;
                        } else {
                            // Water (type 8) is held like a caught load, in state 48, which stops it.
                            yOffset = 30;
                            targetType = 8;
                            playerState = 48;
                        }
                        return;
                    } else if (switchNearby) {
                        // The switch, and every object linked to it, goes to state 4.
                        GameWorld.resetKeys();
                        playerState = 1;
                        setObjectState(nearObjectIndex, ((byte) 4));

                        for (int link = 0; link < roomLinks[roomIndex][nearObjectIndex].length; ++link) {
                            setObjectState(roomLinks[roomIndex][nearObjectIndex][link], ((byte) 4));
                        }
                        return;
                    } else if ((pickupIndex != -1) && !pickupTriggered) {
                        // State 42 returns to state 1 and any other state goes to 5 before the
                        // pickup runs.
                        playerState = (playerState == 42) ? ((byte) 1) : ((byte) 5);
                        triggerPickup();
                        return;
                    } else if (checkpointNearby && (action == 12)) {
                        // Entering state 48 at a checkpoint sets resetPending, so updateWater
                        // rises by 1 per tick without pauses. Clearing risePause makes the rise
                        // start at once.
                        playerState = 48;
                        resetPending = true;
                        risePause = 0;
                        return;
                    } else if (doorNearby) {
                        setObjectState(nearObjectIndex, ((byte) 3));
                        return;
                    }
                    break;
                case 20:
                    // Actions 20-23 from resting states become the lead-in states 59, 61, 57 and
                    // 58. When their animation ends, advanceAnimation applies 20, 21, 22 or 23.
                    if (playerState == 1 || playerState == 2 || playerState == 47) action = 59;
                    break;
                case 21:
                    if (playerState == 5 || playerState == 8 || playerState == 9 || playerState == 11 || playerState == 6 || playerState == 7 || playerState == 1) action = 61;
                    break;
                case 22:
                    if (playerState == 5 || playerState == 8 || playerState == 11) action = 57;
                    break;
                case 23:
                    if (playerState == 5 || playerState == 9 || playerState == 11) action = 58;
                    break;
            }

            // Leaving a moving state keeps its direction and speed in savedState and
            // coastSpeed, so updatePlayer coasts afterwards.
            if (action != playerState) {
                // Example: leaving state 8 at moveSpeed 6 sets savedState 8 and coastSpeed 6.
                // updatePlayer then moves the player 4 px, then 2 px, and clears savedState once
                // the speed reaches 0.
                if (((playerState >= 6) && (playerState <= 9)) || ((playerState >= 50) && (playerState <= 53))) {
                    savedState = playerState;
                    coastSpeed = moveSpeed;
                    moveSpeed = 1;
                }

                // A new state restarts its timer and its animation cursor.
                stateTimer = 0;
                playerState = action;
                frameTick = 0;
                frameIndex = 0;
            }
        }
    }

    /**
     * Makes the object the held one, switches it to its state-2 frames (bytes 18-19) and restarts
     * its animation; resetKeys clears pending input first.
     */
    private static void selectTarget(int index) {
        GameWorld.resetKeys();
        targetIndex = index;
        targetDone = false;
        objectState[targetIndex][9] = roomObjects[roomIndex][targetIndex][18] & BYTE;
        objectState[targetIndex][10] = roomObjects[roomIndex][targetIndex][19] & BYTE;
        objectState[targetIndex][6] = 0;
        objectState[targetIndex][7] = 0;
    }

    private void updatePlayer() {
        // Example: holding state 8 out of water raises moveSpeed from 1 to 2, 3 and on up to 8,
        // where it stays. Submerged at any speed above 3, it snaps to the cap of 3.
        if ((playerState >= 6 && playerState <= 9) || (playerState >= 50 && playerState <= 53) || (pendingAction >= 31 && pendingAction <= 34)) {
            int cap = submerged ? 3 : 8;

            if (moveSpeed < cap) {
                ++moveSpeed;
            } else moveSpeed = cap;
        } else if (moveSpeed > 1) {
            --moveSpeed;
        }

        switch (playerState) {
            case 1:
                mapAnimation(102);
                // After more than 30 ticks standing, state 1 switches to state 2.
                if (stateTimer > 30) playerState = 2;
                break;
            case 2:
                mapAnimation(114);
                break;
            case 4:
                lastFacing = -1;
                mapAnimation(100);

                // Rises 3, 3, 1 and 1 px over ticks 0-3, 8 px in all, then becomes state 5 on tick
                // 4.
                if (stateTimer < 2) {
                    playerY -= 3;
                } else if (stateTimer < 4) {
                    playerY -= 1;
                } else if (stateTimer >= 4) {
                    playerState = 5;
                }
                break;
            case 5:
                mapAnimation(100);
                break;
            case 6:
                mapAnimation(117);
                lastFacing = 0;
                playerY -= moveSpeed;
                break;
            case 7:
                mapAnimation(116);
                lastFacing = 1;
                playerY += moveSpeed;
                break;
            case 8:
                facing = 2;
                lastFacing = 2;
                mapAnimation(28);
                playerX -= moveSpeed;
                break;
            case 9:
                facing = 3;
                lastFacing = 3;
                mapAnimation(29);
                playerX += moveSpeed;
                break;
            case 10:
                lastFacing = -1;
                mapAnimation(100);

                // Sinks 3, 3 and 1 px, then on tick 3 becomes state 1. Any held object is put down
                // at the player before releaseTarget: 4 px above for type 1, 1 px above for type
                // 5, and 4 px below otherwise.
                if (stateTimer < 2) {
                    playerY += 3;
                } else if (stateTimer < 3) {
                    playerY += 1;
                } else if (stateTimer >= 3) {
                    playerState = 1;

                    if (targetIndex != -1) {
                        objectState[targetIndex][0] = playerX;

                        if (targetType == 1) objectState[targetIndex][1] = playerY - 4;
                        else if (targetType == 5) objectState[targetIndex][1] = playerY - 1;
                        else objectState[targetIndex][1] = playerY + 4;
                        releaseTarget();
                    }
                }

                // A held type-1 object is drawn 8 px lower on each tick of this state, since
                // drawPlayerSprite places it at playerY - yOffset.
                if (targetIndex != -1 && targetType == 1) yOffset -= 8;
                break;
            case 11:
                mapAnimation(101);
                break;
            case 12:
                mapAnimation(103);
                break;
            case 20:
                lastFacing = 0;
                mapAnimation(12);
                // States 20-23 move a fixed 12 px per tick, or 7 under water, regardless of
                // moveSpeed.
                playerY -= (submerged ? 7 : 12);
                break;
            case 21:
                lastFacing = 1;
                mapAnimation(13);
                playerY += (submerged ? 7 : 12);
                break;
            case 22:
                facing = 2;
                lastFacing = 2;
                mapAnimation(10);
                playerX -= (submerged ? 7 : 12);
                break;
            case 23:
                facing = 3;
                lastFacing = 3;
                mapAnimation(11);
                playerX += (submerged ? 7 : 12);
                break;
            case 40:
                facing = 2;
                lastFacing = 2;
                mapAnimation(104);
                playerX -= 5;
                break;
            case 41:
                facing = 3;
                lastFacing = 3;
                mapAnimation(104);
                playerX += 5;
                break;
            case 42:
                mapAnimation(105);
                break;
            case 43:
                mapAnimation(106);
                break;
            case 44:
                mapAnimation(107);
                break;
            case 45:
                mapAnimation(108);
                break;
            case 46:
                mapAnimation(109);
                break;
            case 47:
                mapAnimation(110);
                if (stateTimer > 10) playerState = 1;
                break;
            case 48:
                // While holding an object that is in state 2 and not yet done, the player is
                // pinned 60 px below it: 5 px to its right when facing left, and 5 px to its left
                // when facing right.
                if (targetIndex != -1) {
                    if ((objectState[targetIndex][3] == 2) && !targetDone) {
                        if (facing == 2) playerX = objectState[targetIndex][0] + 5;
                        else playerX = objectState[targetIndex][0] - 5;
                        playerY = objectState[targetIndex][1] + 60;
                    }
                } else if (checkpointNearby) {
                    // At a checkpoint with nothing held, the animation is held on its last two
                    // sub-frames and the player is pinned 22 px below the checkpoint.
                    if ((frameIndex == 0) || frameIndex == animInfo[0][animState][0]) {
                        frameIndex = (byte) (animInfo[0][animState][0] - 2);
                    }
                    playerY = objectState[nearObjectIndex][1] + 22;
                }
                mapAnimation(111);
                break;
            case 50:
                mapAnimation(111);
                playerY -= moveSpeed;
                break;
            case 51:
                mapAnimation(118);
                playerY += moveSpeed;
                break;
            case 52:
                facing = 2;
                lastFacing = 2;
                mapAnimation(112);
                playerX -= moveSpeed;
                break;
            case 53:
                facing = 3;
                lastFacing = 3;
                mapAnimation(112);
                playerX += moveSpeed;
                break;
            case 54:
                mapAnimation(113);
                if (stateTimer > 5) playerState = 48;
                break;
            case 55:
                if (nearObjectIndex != -1) {
                    // While the type-10 object is in state 2 and the cage is closed, the player
                    // stays 65 px from its x: to its right when facing left, to its left
                    // otherwise. The 57 part of that distance is the same offset the indicators
                    // and score text use for type 10.
                    if ((objectState[nearObjectIndex][3] == 2) && !cageOpened) {
                        if (facing == 2) playerX = objectState[nearObjectIndex][0] + 57 + 8;
                        else playerX = objectState[nearObjectIndex][0] - 57 - 8;
                    }
                }
                mapAnimation(115);
                break;
            case 56:
                mapAnimation(119);
                break;
            case 57:
                mapAnimation(46);
                break;
            case 58:
                mapAnimation(47);
                break;
            case 59:
                mapAnimation(48);
                break;
            case 61:
                mapAnimation(49);
                break;
        }

        // A queued push moves the player at moveSpeed, on top of the state's own movement.
        switch (pendingAction) {
            case 31:
                playerY -= moveSpeed;
                break;
            case 32:
                playerY += moveSpeed;
                break;
            case 33:
                playerX -= moveSpeed;
                break;
            case 34:
                playerX += moveSpeed;
                break;
        }

        if (savedState != -1) {
            // The coast decays by 2 per tick, and the move below already uses the decayed value.
            // savedState clears once the speed is below 1, so the switch then moves nothing.
            if (coastSpeed > 0) coastSpeed -= 2;
            if (coastSpeed < 1) savedState = -1;

            switch (savedState) {
                case 6:
                case 50:
                    playerY -= coastSpeed;
                    break;
                case 7:
                case 51:
                    playerY += coastSpeed;
                    break;
                case 8:
                case 52:
                    playerX -= coastSpeed;
                    break;
                case 9:
                case 53:
                    playerX += coastSpeed;
                    break;
                case 31:
                    playerY -= coastSpeed;
                    break;
                case 32:
                    playerY += coastSpeed;
                    break;
                case 33:
                    playerX -= coastSpeed;
                    break;
                case 34:
                    playerX += coastSpeed;
                    break;
            }
        }

        // setState also calls this method, so stateTimer counts that call too.
        ++stateTimer;
    }

    /**
     * Resolves the player against the water line, platforms, walls, floor boxes and level bounds.
     * It relies on prevPlayerX/prevPlayerY saved at the start of update, because every test sweeps
     * from the previous position to the current one.
     */
    private void resolveCollisions() {
        int minX = 0;
        int maxX = 0;
        int minY = 0;
        int maxY = 0;
        int offsetX = 0;
        int inWater = 0;
        // Body box by state. By default it reaches 4 px to each side and 30 px up from playerY.
        // States 20/21 reach 7 px and are 35 tall; states 22/23 reach 17 px, are 12 tall and are
        // raised by 10; state 48 moves the box 5 px lower.
        int reach = 4;
        int bodyHeight = 30;
        int offsetY = 0;

        switch (playerState) {
            case 20:
            case 21:
                reach = 7;
                bodyHeight = 35;
                break;
            case 22:
            case 23:
                reach = 17;
                bodyHeight = 12;
                offsetY = 10;
                break;
            case 48:
                offsetY = -5;
        }

        // The player counts as submerged when the body midpoint is below levelHeight - waterLevel,
        // or inside a type-19 region. For example, levelHeight 480 and waterLevel 100 put the
        // line at 380. A default body at y 396 has its midpoint at 381, which is below the line.
        if ((((playerY - (bodyHeight >> 1)) > (levelHeight - waterLevel)) && (waterLevel > 0)) || (waterColumnIndex != -1)) {
            inWater = 1;
        }

        // Entering the water makes a splash at its surface (a type-19 region's own surface when
        // inside one) and quarters both speeds, so 8 becomes 2. Leaving the water makes one splash
        // at the surface just left.
        if (inWater != 0) {
            if (!submerged) {
                if (waterColumnIndex != -1) {
                    spawnEffect(8, 0, playerX, objectState[waterColumnIndex][1] + objectState[waterColumnIndex][8] + 2);
                } else {
                    spawnEffect(8, 0, playerX, levelHeight - waterLevel + 2);
                }
                moveSpeed >>= 2;
                coastSpeed >>= 2;
            }
            submerged = true;
        } else if (submerged) {
            if (rideReleaseIndex != -1) {
                spawnEffect(8, 0, playerX, objectState[rideReleaseIndex][1] + objectState[rideReleaseIndex][8] + 2);
                rideReleaseIndex = -1;
            } else spawnEffect(8, 0, playerX, levelHeight - waterLevel + 2);
            submerged = false;
        } else submerged = false;

        if (targetIndex != -1) {
            if (currentStage == 2) {
                // If the player holds an object on stage 2 past x 688 within 15 px of the surface,
                // the object is set on the surface, scores through state 4 and is no longer held,
                // and the player's move this tick is undone.
                if (((playerX > 688) && (Math.abs(playerY - (levelHeight - waterLevel)) < 15))) {
                    objectState[targetIndex][0] = playerX;
                    objectState[targetIndex][1] = levelHeight - waterLevel;
                    setObjectState(targetIndex, ((byte) 4));
                    targetIndex = -1;
                    playerX = prevPlayerX;
                    playerY = prevPlayerY;
                }

                // Passing over a type-2 object while holding something costs 7 from the current
                // stat, once per held object, with column 11 marking that it happened. The text
                // appears at the player's screen position.
                if ((targetIndex != -1) && (findCollectible() != -1) && (objectState[targetIndex][11] == 0)) {
                    objectState[targetIndex][11] = 1;
                    GameWorld.statValues[GameWorld.currentStat] -= 7;
                    String text = new String("" + (-7));
                    SuperMIDlet.engine.showSpeech(text, (playerX - cameraX), (playerY - cameraY));
                }
            } else if ((targetType == 7) && (playerY < 300)) {
                spawnBurst(playerX, playerY - yOffset, true);
                setObjectState(targetIndex, ((byte) 4));
            }
        }

        // On stage 2, moving down past x 673 near the line is undone and sends the player to state
        // 5. This applies only until the stage is done and the room allows scrolling.
        if ((currentStage == 2) && !stageDone) {
            if ((playerY > prevPlayerY) && scrollAllowed) {
                if (((playerX > 673) && (Math.abs(playerY - (levelHeight - waterLevel)) < 15))) {
                    playerX = prevPlayerX;
                    playerY = prevPlayerY;
                    applyAction((byte) 5);
                }
            }
        }

        // Operator precedence groups this as (states 5-9 with nothing held) or (state 22 on stage
        // 4). The held-type-1 branch inside can therefore run only in the second case.
        if ((((playerState >= 6) && (playerState <= 9)) || (playerState == 5)) && (targetIndex == -1) || ((playerState == 22) && (currentStage == 4))) {
            int wallOffset = 0;

            if (playerState == 22) wallOffset = -5;
            int wall;

            // Stage 4 uses the wide wall test: an 11 px vertical reach and the right end pulled in
            // by 80 px. On a hit, the player is placed 8 px above the wall top, both speeds stop,
            // and action 10 switches to state 10.
            if ((wall = findWallIndex(playerX, (playerY + wallOffset), (currentStage == 4))) != -1) {
                playerY = wallBoxes[currentStage][wall][1];
                playerY -= 8;
                moveSpeed = 0;
                coastSpeed = 0;

                if ((targetIndex != -1) && (targetType == 1) && !targetDone) {
                    setObjectState(targetIndex, ((byte) 3));
                    objectState[targetIndex][1] = wallBoxes[currentStage][wall][1] - 1;
                    targetIndex = -1;
                    GameWorld.wanderSteps = 5;
                    SuperMIDlet.engine.playSound(((byte) 9), ((byte) 0), false);
                }
                applyAction((byte) 10);
            }
        }

        // Standing and walking states need support underfoot. Floor boxes are searched around the
        // feet, 8 px wide and from 30 px above to 5 px below, shifted 8 px ahead when walking, and
        // boxes listed in linkedState don't count. With no box and no wall ledge under the feet,
        // action 5 is applied.
        if ((playerState == 1) || (playerState == 40) || (playerState == 41)) {
            if (playerState == 40) offsetX = -8;
            if (playerState == 41) offsetX = 8;
            int[] hits = findFloorHits((playerX - 4 + offsetX), (playerY - 30), (playerX + 4 + offsetX), (playerY + 5));

            if (linkedState != null) {
                for (int side = 0; side < 2; ++side) {
                    for (int link = 0; link < linkedState.length; ++link) {
                        if (linkedState[link] == hits[side] && linkedState[link] != -1) {
                            hits[side] = -1;
                        }
                    }
                }
            }
            int wall;

            if ((hits[0] == -1) && (hits[1] == -1)) wall = findWallIndex(playerX, playerY, false);
            else wall = 0;

            if (wall == -1) applyAction((byte) 5);
        }

        // Sweep box covering both the old and new positions: moving right from x 100 to 108 with
        // reach 4 gives 96..112. Vertically it spans the body at both positions, shifted by
        // offsetY.
        if (playerX <= prevPlayerX) {
            minX = playerX - reach;
            maxX = prevPlayerX + reach;
        } else if (playerX > prevPlayerX) {
            minX = prevPlayerX - reach;
            maxX = playerX + reach;
        }

        if (playerY <= prevPlayerY) {
            minY = playerY - offsetY - bodyHeight;
            maxY = prevPlayerY - offsetY;
        } else if (playerY > prevPlayerY) {
            minY = prevPlayerY - offsetY - bodyHeight;
            maxY = playerY - offsetY;
        }

        // Up to two overlapping boxes are handled, each by the first direction case below that
        // fits.
        int[] floors = findFloorHits(minX, minY - 1, maxX, (maxY - 1));

        for (int side = 0; side < 2; ++side) {
            if (floors[side] != -1) {

                // Touching a box listed in linkedState ends the whole method here, so the level
                // bounds below are not applied this tick.
                if (linkedState != null) {
                    for (int link = 0; link < linkedState.length; ++link) {
                        if (linkedState[link] == floors[side]) {
                            return;
                        }
                    }
                }

                // Falling onto a box top, in any state but 22/23, puts the feet 1 px above it. If
                // the sweep is within 15 px of the box's right or left edge, the player slides off
                // sideways instead of stopping: minX 96 against a right edge at 100 moves the
                // player 5 px right. Otherwise both speeds stop and action 10 is applied.
                if (playerY > prevPlayerY && floorBoxes[currentStage][floors[side]][1] >= prevPlayerY && (playerState != 22 && playerState != 23)) {
                    playerY = floorBoxes[currentStage][floors[side]][1] - 1;

                    if (Math.abs(minX - floorBoxes[currentStage][floors[side]][2]) < 15)
                        playerX += Math.abs(minX - floorBoxes[currentStage][floors[side]][2]) + 1;
                    else if (Math.abs(maxX - floorBoxes[currentStage][floors[side]][0]) < 15)
                        playerX -= Math.abs(maxX - floorBoxes[currentStage][floors[side]][0]) + 1;
                    else {
                        moveSpeed = 0;
                        coastSpeed = 0;

                        if ((targetIndex != -1) && (targetType == 1) && !targetDone) {
                            setObjectState(targetIndex, ((byte) 3));
                            objectState[targetIndex][1] = floorBoxes[currentStage][floors[side]][1] - 1;
                            targetIndex = -1;
                            GameWorld.wanderSteps = 5;
                            SuperMIDlet.engine.playSound(((byte) 9), ((byte) 0), false);
                        }
                        applyAction((byte) 10);
                    }
                } else if (playerX < prevPlayerX && floorBoxes[currentStage][floors[side]][2] < prevPlayerX) {
                    playerX = floorBoxes[currentStage][floors[side]][2] + reach + 1;

                    if (playerState != 40) {
                        if (Math.abs(minY - floorBoxes[currentStage][floors[side]][3]) < 15)
                            playerY += Math.abs(minY - floorBoxes[currentStage][floors[side]][3]) + 1;
                        else if (Math.abs(maxY - floorBoxes[currentStage][floors[side]][1]) < 15)
                            playerY -= Math.abs(maxY - floorBoxes[currentStage][floors[side]][1]) + 1;
                        else if (playerState == 22)
                            applyAction((byte) 5);
                    }
                } else if (playerX > prevPlayerX && floorBoxes[currentStage][floors[side]][0] > prevPlayerX) {
                    playerX = floorBoxes[currentStage][floors[side]][0] - reach - 1;

                    if (playerState != 41) {
                        if (Math.abs(minY - floorBoxes[currentStage][floors[side]][3]) < 15)
                            playerY += Math.abs(minY - floorBoxes[currentStage][floors[side]][3]) + 1;
                        else if (Math.abs(maxY - floorBoxes[currentStage][floors[side]][1]) < 15)
                            playerY -= Math.abs(maxY - floorBoxes[currentStage][floors[side]][1]) + 1;
                        else if (playerState == 23)
                            applyAction((byte) 5);
                    }

                } else if (playerY < prevPlayerY && floorBoxes[currentStage][floors[side]][3] < prevPlayerY) {
                    playerY = floorBoxes[currentStage][floors[side]][3] + offsetY + bodyHeight + 1;
                    if (Math.abs(minX - floorBoxes[currentStage][floors[side]][2]) < 15)
                        playerX += Math.abs(minX - floorBoxes[currentStage][floors[side]][2]) + 1;
                    else if (Math.abs(maxX - floorBoxes[currentStage][floors[side]][0]) < 15)
                        playerX -= Math.abs(maxX - floorBoxes[currentStage][floors[side]][0]) + 1;
                    else if (playerState == 20)
                        applyAction((byte) 5);
                } else if ((playerY > prevPlayerY) && (floorBoxes[currentStage][floors[side]][1] > (prevPlayerY - offsetY))) {
                    playerY = floorBoxes[currentStage][floors[side]][1] + offsetY - 1;

                    if (Math.abs(minX - floorBoxes[currentStage][floors[side]][2]) < 15)
                        playerX += (Math.abs(minX - floorBoxes[currentStage][floors[side]][2]) + 1);
                    else if (Math.abs(maxX - floorBoxes[currentStage][floors[side]][0]) < 15)
                        playerX -= (Math.abs(maxX - floorBoxes[currentStage][floors[side]][0])) + 1;
                    else if (playerState == 21)
                        applyAction((byte) 5);
                } else {
                    // When no direction case fits, for example when the player is already
                    // overlapping a box, the vertical correction from findFloorHits is applied,
                    // and state 21 turns into action 10.
                    playerY += slideOffset;
                    if (playerState == 21)
                        applyAction((byte) 10);
                }
            }
        }

        // Only the first violated bound is corrected per tick: a player both above y 30 and left
        // of x 8 gets y corrected now and x on the next tick.
        if (playerY < 30) {
            moveSpeed = 0;
            coastSpeed = 0;
            playerY = 30;

            if (playerState == 20) applyAction((byte) 5);
        } else if (playerX < 8) {
            moveSpeed = 0;
            coastSpeed = 0;
            playerX = 8;

            if (playerState == 22) applyAction((byte) 5);
        } else if (playerX > levelWidth - 8) {
            moveSpeed = 0;
            coastSpeed = 0;
            playerX = levelWidth - 8;

            if (playerState == 23) applyAction((byte) 5);
        } else if (playerY > levelHeight) {
            moveSpeed = 0;
            coastSpeed = 0;
            playerY = levelHeight;

            if (playerState == 21) applyAction((byte) 5);
        }
    }

    /**
     * Order matters. The previous position is saved first for the collision sweep and undo,
     * collisions run last to correct this tick's moves, and each step has its own try so one
     * failure does not skip the rest. With renderOnly and not updateAll, only interactions,
     * water, scrolling and collisions run.
     */
    public final void update(boolean renderOnly, boolean updateAll, boolean forceScroll) {
        prevPlayerX = playerX;
        prevPlayerY = playerY;

        if (!renderOnly || updateAll) {
            try {
                advanceFrameTick();
            } catch (Exception exception) {
            }

            try {
                updateObjects();
            } catch (Exception exception) {
            }

            try {
                updatePlayer();
            } catch (Exception exception) {
            }
        }

        try {
            checkInteractions();
        } catch (Exception exception) {
        }

        // The water stops rising once the stage is done.
        if (!stageDone) updateWater();
        scrollWithPlayer(renderOnly, forceScroll);
        scrollParticles();

        // At most one of aim, shoot and strike runs per tick, chosen by the state; each runs
        // before collisions are resolved.
        if ((playerState == 46) || (playerState == 45)) updateAimTarget();
        else if ((playerState == 44) || (playerState == 43)) shootNearby();
        else if ((playerState == 12) || (playerState == 42)) attackNearby();

        try {
            resolveCollisions();
        } catch (Exception exception) {
        }
    }

    /**
     * Tiles start at the water line and fill the rest of the screen. (tickCount & 2) shifts
     * them 1 px left on alternate pairs of frames.
     */
    public final void drawBackground(Graphics graphics) {
        if ((waterLevel > 0) && (hudImages[1] != null)) {
            try {
                int offsetX = 0;
                int tileWidth = hudImages[1].getWidth();
                int tileHeight = hudImages[1].getHeight();
                // Screen y of the water surface. Tiles fill from it, or from the top of the screen
                // if the surface is above it, down to the bottom.
                int tileY = (levelHeight - waterLevel - cameraY);

                if ((GameWorld.tickCount & 2) == 2) offsetX = -1;

                if ((waterLevel > 0) && (tileY < screenHeight)) {
                    int startY = (tileY < 0) ? 0 : tileY;
                    GameScreen.resetClip(graphics);

                    for (int tx = 0; tx < screenWidth; tx += tileWidth)
                        for (int ty = startY; ty < screenHeight; ty += tileHeight)
                            graphics.drawImage(hudImages[1], tx + offsetX, ty, Graphics.TOP | Graphics.LEFT);
                }

                // On stage 2, until the stage is done, a marker sits on the surface at x 673 and
                // bobs 1 px: (globalTick % 8) >> 2 is 0 for ticks 0-3 and 1 for ticks 4-7.
                if ((currentStage == 2) && scrollAllowed && (cameraX + screenWidth) > 673) {
                    if (!stageDone) {
                        drawObject(graphics, 1, 3, (673 - cameraX), tileY + ((globalTick % 8) >> 2));
                    }
                }

                // Surface strip drawn every 39 px, with its sub-frame cycling 0, 1, 2 with
                // globalTick.
                if ((tileY > 0) && (tileY < screenHeight)) {
                    for (int sx = 0; sx < screenWidth; sx += 39) {
                        drawFrame(graphics, 8, 6, sx, (tileY - 2), (globalTick % 3));
                    }
                }

                // Water gauge 5 px wide and half the screen tall, shown while the player works a
                // checkpoint.
                if ((currentStage == 2) && checkpointNearby && !stageDone && (playerState == 48)) {
                    drawWaterGauge(graphics, 5, (screenHeight >> 1));
                }
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Fills a level rectangle with the water tile, clipped to its visible part. For example, a
     * region from x 100 to 300 with cameraX 200 and screen width 240 is drawn from screen x 0 to
     * 100. Tiles start at the clamped corner, so their grid moves with the camera.
     */
    private static void drawTiledRegion(Graphics graphics, int x1, int y1, int x2, int y2) {
        try {
            if (hudImages[1] == null) return;

            int tileWidth = hudImages[1].getWidth();
            int tileHeight = hudImages[1].getHeight();
            int offsetX = 0;

            if ((x2 < cameraX) || (y2 < cameraY) || (x1 > (cameraX + screenWidth)) || (y1 > (cameraY + screenHeight)))
                return;

            int left = x1;
            int top = y1;
            int right = x2;
            int bottom = y2;
            if (left < cameraX) left = cameraX;
            if (top < cameraY) top = cameraY;
            if (right > (cameraX + screenWidth)) right = (cameraX + screenWidth);
            if (bottom > (cameraY + screenHeight)) bottom = (cameraY + screenHeight);

            if ((GameWorld.tickCount & 2) == 2) offsetX = -1;
            GameScreen.resetClip(graphics);
            GameScreen.setClipRect(graphics, (left - cameraX), (top - cameraY), (right - left), (bottom - top));

            for (int tx = left; tx < right; tx += tileWidth)
                for (int ty = top; ty < bottom; ty += tileHeight)
                    graphics.drawImage(hudImages[1], (tx + offsetX - cameraX), (ty - cameraY), Graphics.TOP | Graphics.LEFT);
        } catch (Exception exception) {
        }
    }

    /**
     * Draws only on stage 4 unless forced. Each particle is culled using half the size of its
     * animation's entry in GameWorld.objectSets[8].
     */
    public final void drawParticles(Graphics graphics, boolean force) {
        if ((currentStage == 4) || force) {
            try {
                for (int idx = 0; idx < 8; ++idx) {
                    int px = particles[idx][0];
                    int py = particles[idx][1];
                    int w = GameWorld.objectSets[8][particles[idx][2]][2] & BYTE;
                    int h = GameWorld.objectSets[8][particles[idx][2]][3] & BYTE;
                    int halfW = w >> 1;
                    int halfH = h >> 1;

                    if ((px + halfW >= cameraX) && (px - halfW <= (cameraX + screenWidth)) && (py + halfH >= cameraY) && (py - halfH <= (cameraY + screenHeight))) {
                        int sx = px - cameraX;
                        int sy = py - cameraY;
                        drawFrame(graphics, 8, particles[idx][2], sx, sy, 0);
                    }
                }
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Objects are drawn in index order, and the player is inserted after the last one that
     * drawnBeforePlayer accepts. Every object up to that index therefore ends up behind the
     * player, even if its own weight says otherwise. With no room loaded, only the player is
     * drawn.
     */
    public final void drawObjects(Graphics graphics) {
        int lastBehind = -1;

        if ((roomIndex >= roomObjects.length) || (roomIndex == -1) || (objectState == null)) {
            drawPlayer(graphics);
            return;
        }

        // the player is drawn right after the last object that belongs behind it
        for (int idx = 0; idx < roomObjects[roomIndex].length; ++idx) {
            if (drawnBeforePlayer(roomObjects[roomIndex][idx][0], playerState)) lastBehind = idx;
        }

        try {
            if (lastBehind == -1) drawPlayer(graphics);

            for (int idx = 0; idx < roomObjects[roomIndex].length; ++idx) {
                int type = (roomObjects[roomIndex][idx][0] & BYTE);

                // Objects in state 0 or 5 are neither drawn nor animated, except type-19 regions,
                // whose water is drawn at the end of each iteration.
                if ((objectState[idx][3] != 5) && (objectState[idx][3] != 0) || ((roomObjects[roomIndex][idx][0] & BYTE) == 19)) {
                    int sprite = objectState[idx][9];
                    int spriteFrame = objectState[idx][10];
                    int frameOffset = objectState[idx][6];
                    int extentX;
                    int extentY;

                    // The extents used for culling are the object's size from
                    // GameWorld.objectSets; sprite index 0 uses none.
                    if (sprite != 0) {
                        extentX = GameWorld.objectSets[sprite][spriteFrame][2] & BYTE;
                        extentY = GameWorld.objectSets[sprite][spriteFrame][3] & BYTE;
                    } else extentX = extentY = 0;

                    // Type 19 culls by its own corners. Type 12, and type 11 after state 1 once
                    // column 11 is set, play their animation once and stop on the last sub-frame.
                    if (type == 19) {
                        extentX = objectState[idx][4] - objectState[idx][0];
                        extentY = objectState[idx][5] - objectState[idx][1];
                    } else if (type == 12) advanceFrame(idx);
                    else if ((type == 11) && (objectState[idx][3] > 1)) {
                        if (objectState[idx][11] == 1) advanceFrame(idx);
                    } else {
                        // Other objects loop their animation here, during drawing. When it wraps
                        // in state 3 or 4 without the matching keep flag, the object goes to state
                        // 5, so finishing animations end objects only while the objects are being
                        // drawn.
                        ++objectState[idx][7];
                        if (objectState[idx][7] >= frameDelays[objectState[idx][9]][objectState[idx][10]][objectState[idx][6]])
                            ++objectState[idx][6];
                        if (objectState[idx][6] >= animInfo[objectState[idx][9]][objectState[idx][10]][0]) {
                            if ((objectState[idx][3] == 4) && !objectFlags[idx][4] || (objectState[idx][3] == 3) && !objectFlags[idx][3])
                                setObjectState(idx, ((byte) 5));

                            objectState[idx][6] = 0;
                        }
                    }

                    if (((objectState[idx][0] + extentX) >= cameraX) && ((objectState[idx][0] - extentX) <= (cameraX + screenWidth)) &&
                            ((objectState[idx][1] + extentY) >= cameraY) && ((objectState[idx][1] - extentY) <= (cameraY + screenHeight)) && (idx != targetIndex)) {
                        int noDraw = 0;

                        // Types 3, 6, 23 and 19 are never drawn as sprites, and type 7 is drawn
                        // only in subState 18; all of them still animate above.
                        if ((type == 3) || (type == 6) || (type == 23) || (type == 19) || ((type == 7) && (GameWorld.subState != 18)))
                            noDraw = 1;
                        int bob = 0;

                        // On stage 2, a type-5 object in state 4 bobs by 1 px.
                        if ((type == 5) && (objectState[idx][3] == 4) && (currentStage == 2))
                            bob = ((globalTick % 8) >> 2);

                        // Objects in state 1 are drawn only when flag 6 is set.
                        if ((noDraw == 0) && ((objectState[idx][3] != 1) || objectFlags[idx][6])) {
                            drawFrame(graphics, sprite, spriteFrame, (objectState[idx][0] - cameraX), ((objectState[idx][1] - cameraY) + bob), frameOffset);
                        }
                    }

                    // While the player works the closed cage, two parts over the cage and one part
                    // at the player are drawn.
                    if ((type == 10) && !cageOpened && (playerState == 55)) {
                        drawObject(graphics, 1, 19, ((objectState[idx][0] - 44) - cameraX), ((objectState[idx][1] + 27) - cameraY));
                        drawObject(graphics, 1, 22, ((objectState[idx][0] - 26) - cameraX), ((objectState[idx][1] + 27) - cameraY));
                        drawObject(graphics, 4, 10, ((playerX - 7) - cameraX), (playerY - cameraY));
                    }
                }

                if (idx == lastBehind) drawPlayer(graphics);

                // Region water is drawn after the object itself, from its surface (the top plus
                // column 8) down to its bottom corner.
                if ((roomObjects[roomIndex][idx][0] & BYTE) == 19) {
                    drawTiledRegion(graphics, objectState[idx][0], (objectState[idx][1] + objectState[idx][8]), objectState[idx][4], objectState[idx][5]);
                }
            }
        } catch (Exception exception) {
        }
    }

    public final void drawIndicators(Graphics graphics) {
        if ((roomIndex >= roomObjects.length) || (roomIndex == -1)) {
            return;
        }

        // Stack counts restart every frame.
        for (int idx = 0; idx < 8; ++idx) {
            edgeStacks[idx] = 0;
        }

        try {
            if (objectState != null) {
                for (int idx = 0; idx < roomObjects[roomIndex].length; ++idx) {
                    int type = (roomObjects[roomIndex][idx][0] & BYTE);

                    if ((objectState[idx][3] != 5) && (objectState[idx][3] != 0)) {
                        // Indicator filter, matching the one in findNextTarget: flag 5, not held,
                        // state 1 or 2, not type 4, and not waiting under flag 0, except that type
                        // 5 on stages 0 and 3 and type 8 always pass the waiting test.
                        if ((objectFlags[idx][5]) && (idx != targetIndex) && ((objectState[idx][3] == 1) || (objectState[idx][3] == 2)) &&
                                (!objectFlags[idx][0] || (objectState[idx][3] != 1) || ((type == 5) && ((currentStage == 3) || (currentStage == 0))) || (type == 8)) && (type != 4)) {
                            // When the object marked by speechMode gets an indicator, the mark is
                            // cleared and the scene switches.
                            if (GameWorld.speechMode == idx) {
                                GameWorld.speechMode = -1;
                                SuperMIDlet.engine.setScene(5, 13);
                            }

                            if (type == 10) {
                                drawArrowIndicator(graphics, (objectState[idx][0] - 57), objectState[idx][1], objectState[idx][2], idx);
                            } else if (type == 13) {
                                // A checkpoint outside state 48 shows two side markers, jittering
                                // 1 px up or down with tick parity. When neither marker fits on
                                // screen, the arrow is drawn instead.
                                if ((playerState != 48) && !drawEdgeMarkers(graphics, (objectState[idx][0] - cameraX), ((objectState[idx][1] - cameraY) + (((GameWorld.tickCount & 1) == 1) ? 1 : -1))))
                                    drawArrowIndicator(graphics, objectState[idx][0], objectState[idx][1], objectState[idx][2], idx);
                            } else drawArrowIndicator(graphics, objectState[idx][0], objectState[idx][1], objectState[idx][2], idx);
                        } else if ((type == 1) && !targetDone && (objectState[idx][3] < 3)) {
                            // A type-1 object that has not been taken shows an icon 8 px beside
                            // it, on the side the player faces.
                            drawIcon(graphics, ((objectState[idx][0] - cameraX) + ((facing == 3) ? 8 : -8)), (objectState[idx][1] - cameraY + 25), true);
                        }

                        if ((type == 10) && !cageOpened && (playerState == 55)) {
                            drawIcon(graphics, (playerX - cameraX), (playerY - 30 - cameraY), true);
                        } else if ((type == 13) && checkpointNearby && !stageDone && (playerState == 48)) {
                            drawIcon(graphics, (playerX - cameraX + ((facing == 3) ? 10 : -10)), (playerY - 30 - cameraY), true);
                        } else if (!switchNearby && ((!enemyNearby && !waterNearby) || (targetIndex != -1)) && (!checkpointNearby || (playerState >= 40)) || (nearObjectIndex != idx) || (objectState[idx][3] >= 3)) {
                            if ((doorNearby || hazardNearby) && (nearObjectIndex == idx) && (objectState[idx][3] < 3) && (targetIndex == -1)) {
                                drawIcon(graphics, (objectState[idx][0] - cameraX), (objectState[idx][1] - cameraY - 10), false);
                            } else if ((pickupIndex != -1) && !pickupTriggered && (idx == pickupIndex) && (targetIndex == -1) && (objectState[roomLinks[roomIndex][idx][0]][9] == 1)) {
                                drawIcon(graphics, (objectState[idx][0] - cameraX), (objectState[idx][1] - cameraY), false);
                            }
                        } else {
                            drawIcon(graphics, ((playerX - cameraX) + 5), (playerY - 30 - cameraY), false);
                        }

                        // Marker beside the player for a held finished type 1, a type-5 object
                        // outside stages 2 and 5 or past x 673 on stage 2, or a type-8 object past
                        // levelWidth - 50.
                        if ((((type == 1) && targetDone) || ((targetType == 5) && (((currentStage != 2) && (currentStage != 5)) || ((currentStage == 2) && (playerX > 673)))) || ((targetType == 8) && (playerX > (levelWidth - 50)))) && (targetIndex == idx)) {
                            int offX = (facing == 2) ? -16 : 16;
                            drawObject(graphics, 9, 6, (playerX + offX - cameraX), (playerY - 30 - cameraY));
                        }

                        // A held hazard shows its own marker beside the player.
                        if ((type == 7) && (objectState[idx][3] < 3)) {
                            if (targetIndex == idx) {
                                int offX = (facing == 2) ? -16 : 16;
                                drawObject(graphics, 9, 7, (playerX + offX - cameraX), (playerY - 30 - cameraY));
                            }
                        }

                        // While hitFlash lasts, a health bar is shown over the last struck or
                        // aimed-at type-6 or type-12 object.
                        if ((hitFlash > 0) && ((type == 6) || (type == 12)) && ((lastHitIndex != -1) || (aimIndex != -1))) {
                            if (idx == lastHitIndex) {
                                drawHealthBar(graphics, 24, idx);
                            } else if (idx == aimIndex) {
                                drawHealthBar(graphics, 24, idx);
                            }
                        }
                    }
                }
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Plays an object's animation once: the sub-frame advances when its tick count reaches the
     * delay and stays on the last sub-frame instead of wrapping.
     */
    private static void advanceFrame(int idx) {
        ++objectState[idx][7];
        if (objectState[idx][7] >= frameDelays[objectState[idx][9]][objectState[idx][10]][objectState[idx][6]])
            ++objectState[idx][6];
        if (objectState[idx][6] >= animInfo[objectState[idx][9]][objectState[idx][10]][0])
            objectState[idx][6] = animInfo[objectState[idx][9]][objectState[idx][10]][0] - 1;
    }

    /**
     * Draws a progress indicator for an object: at the screen edge when the object is off-screen,
     * or 30 px to its left when visible. progress is the object's column 2, in 0..256.
     */
    private static void drawArrowIndicator(Graphics graphics, int x, int y, int progress, int idx) {
        if ((progress == 0) && (currentStage == 2) && ((roomObjects[roomIndex][idx][0] & BYTE) == 5)) return;
        int progressPct;

        // For example, progress 128 gives (12800 >> 8) = 50.
        if ((progressPct = ((progress * 100) >> 8)) > 100) progressPct = 100;

        int fillRow;
        int backRow;
        int sizeScale;

        // Each half of the range uses two rows of the sheet: below 50%, row 1 fills over row 2;
        // from 50%, row 0 fills over row 1. sizeScale restarts at 0 in each half, so 75% gives
        // rows 0 and 1 with scale 50.
        if (progressPct < 50) {
            fillRow = 1;
            backRow = 2;
            sizeScale = (progressPct << 1);
        } else {
            sizeScale = ((progressPct - 50) << 1);
            fillRow = 0;
            backRow = 1;
        }

        // edge: 0..7 clockwise from the top-left corner of the screen
        int edge = 0;
        int drawX = 0;
        int drawY = 0;

        // Corners are tested before sides. A point on screen keeps edge 0 until the on-screen
        // override further down.
        if ((x < cameraX) && (y < cameraY)) edge = 0;
        else if ((x > cameraX + screenWidth) && (y < cameraY)) edge = 2;
        else if ((x > cameraX + screenWidth) && (y > cameraY + screenHeight)) edge = 4;
        else if ((x < cameraX) && (y > cameraY + screenHeight)) edge = 6;
        else if (x < cameraX) edge = 7;
        else if (x > cameraX + screenWidth) edge = 3;
        else if (y > cameraY + screenHeight) edge = 5;
        else if (y < cameraY) edge = 1;

        if (edge == 0) {
            drawX = 5;
            drawY = 5;
        } else if (edge == 1) {
            drawX = x - cameraX;
            drawY = 5;

            // Near the right end of the top side, the arrow moves to the top-right corner.
            if (drawX > screenWidth - 30) {
                drawX = screenWidth - 30;
                edge = 2;
            }
        } else if (edge == 2) {
            drawX = screenWidth - 30;
            drawY = 5;
        } else if (edge == 3) {
            drawX = (screenWidth - 15);
            drawY = ((y - cameraY) - 10);

            // On the right side, a position too near the top also moves the arrow to that corner.
            if (drawY < 20) {
                drawX = (screenWidth - 30);
                drawY = 5;
                edge = 2;
            }
        } else if (edge == 4) {
            drawX = screenWidth - 15;
            drawY = (screenHeight - 15);
        } else if (edge == 5) {
            drawX = (x - cameraX) - 10;
            drawY = (screenHeight - 15);
        } else if (edge == 6) {
            drawX = 5;
            drawY = (screenHeight - 15);
        } else if (edge == 7) {
            drawX = 5;
            drawY = (y - cameraY) - 10;
        }

        // Only corner slots count stacked arrows. Each one shifts the next 4 px inward: to the
        // left for the right-hand corners 2 and 4, to the right otherwise. Side slots keep a count
        // of 0 within a frame, so they don't stack.
        if (edge % 2 == 0) ++edgeStacks[edge];
        int cellX = 0;

        if ((edge >= 2) && (edge <= 4)) cellX = (drawX - (edgeStacks[edge] << 2));
        else cellX = (drawX + (edgeStacks[edge] << 2));

        // In subState 13, the selected object's arrow blinks by being hidden on even ticks.
        if (GameWorld.subState == 13)
            if (((GameWorld.tickCount % 2) == 0) && (idx == GameWorld.selectedItem)) return;

        int boxW = 10;
        int boxH = 10;
        int padX = 0;
        int padY = 0;

        if ((edge == 7) || (edge == 3) || (edge == 0) || (edge == 2) || (edge == 4) || (edge == 6)) {
            // For example, sizeScale 50 gives a 5 px fill. Left, right and corner arrows fill
            // horizontally; top and bottom arrows fill vertically.
            boxW = ((sizeScale * 10) / 100);
        }

        if ((edge == 1) || (edge == 5)) {
            boxH = ((sizeScale * 10) / 100);
        }

        if (edge == 5) {
            // Bottom arrows fill from the bottom and right-side arrows from the right.
            padY = (10 - boxH);
        }

        if ((edge == 3) || (edge == 2) || (edge == 4)) {
            padX = (10 - boxW);
        }

        int transform = Sprite.TRANS_NONE;

        // The eight edge slots are mapped onto three cells of the sheet plus a Sprite transform
        // (mirror, flip or 180°) that turns each into the needed orientation.
        if (edge == 2) {
            edge = 0;
            transform = Sprite.TRANS_MIRROR;
        } else if (edge == 3) {
            edge = 2;
        } else if (edge == 4) {
            edge = 0;
            transform = Sprite.TRANS_ROT180;
        } else if (edge == 5) {
            edge = 1;
            transform = Sprite.TRANS_MIRROR_ROT180;
        } else if (edge == 6) {
            edge = 0;
            transform = Sprite.TRANS_MIRROR_ROT180;
        } else if (edge == 7) {
            edge = 2;
            transform = Sprite.TRANS_MIRROR;
        }

        // A visible object gets an upright cell-2 arrow 30 px to its left, replacing the edge
        // placement.
        if ((x >= cameraX) && (y >= cameraY) && (x <= (cameraX + screenWidth)) && (y <= (cameraY + screenHeight))) {
            edge = 2;
            transform = Sprite.TRANS_NONE;
            cellX = (x - 30 - cameraX);
            drawY = (y - cameraY);
        }

        // The cell is drawn twice: the background row in full, then the fill row clipped to the
        // fill box.
        int srcX = (edge * 10);
        int fillY = (fillRow * 10);
        int backY = (backRow * 10);
        GameScreen.setClipRect(graphics, cellX, drawY, 10, 10);
        graphics.drawRegion(hudImages[0], srcX, backY, 10, 10, transform, cellX, drawY, Graphics.TOP | Graphics.LEFT);
        GameScreen.setClipRect(graphics, (cellX + padX), (drawY + padY), boxW, boxH);
        graphics.drawRegion(hudImages[0], srcX, fillY, 10, 10, transform, cellX, drawY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws two 10x10 markers 30 px to the right and left of the point. Each clips hudImages[0]
     * and offsets the whole sheet so the clip shows the cell at (0, 20) on the right and (20, 20)
     * on the left. Returns true when at least one marker was on screen.
     */
    private static boolean drawEdgeMarkers(Graphics graphics, int x, int y) {
        int rightX = x + 30;
        int leftX = x - 30;
        boolean drawn = false;

        if ((y > 0) && (y < screenHeight)) {
            if ((rightX > 0) && (rightX < screenWidth)) {
                GameScreen.setClipRect(graphics, rightX, y, 10, 10);
                graphics.drawImage(hudImages[0], rightX, (y - 20), Graphics.TOP | Graphics.LEFT);
                drawn = true;
            }

            if ((leftX > 0) && (leftX < screenWidth)) {
                GameScreen.setClipRect(graphics, leftX, y, 10, 10);
                graphics.drawImage(hudImages[0], (leftX - 20), (y - 20), Graphics.TOP | Graphics.LEFT);
                drawn = true;
            }
        }
        return drawn;
    }

    public final void drawPlayer(Graphics graphics) {
        // A coordinate of -1 means the player has not been placed, so nothing is drawn.
        if ((playerX == -1) || (playerY == -1)) return;
        drawPlayerSprite(graphics, (playerX - cameraX), (playerY - cameraY));
    }

    /**
     * Draws the player, then the aim line, then the held object yOffset above the player using
     * that object's own sub-frame.
     */
    private void drawPlayerSprite(Graphics graphics, int x, int y) {
        try {
            drawFrame(graphics, 0, animState, x, y, frameIndex);
            drawAimLine(graphics);

            if (targetIndex != -1 && objectState != null) {
                drawFrame(graphics, objectState[targetIndex][9], objectState[targetIndex][10], (playerX - cameraX), (playerY - yOffset - cameraY), objectState[targetIndex][6]);
            }
        } catch (Exception error) {
        }
    }

    private void drawAimLine(Graphics graphics) {
        // During script opcode 17 inside a flagged trigger, a prompt is drawn at the centre of the
        // trigger rectangle; 100, 40, 140, 80 gives 120, 60 before the camera shift.
        if ((GameWorld.scriptOpcodes[GameWorld.scriptIndex] == 17) && GameWorld.inTrigger && (GameWorld.triggerRect[4] == 1)) {
            drawIcon(graphics, ((GameWorld.triggerRect[0]) + ((GameWorld.triggerRect[2] - GameWorld.triggerRect[0]) >> 1)) - cameraX, ((GameWorld.triggerRect[1]) + ((GameWorld.triggerRect[3] - GameWorld.triggerRect[1]) >> 1)) - cameraY, false);
        }

        // From sub-frame 4 of the aim animation, a two-tone dotted line runs from the hand to the
        // target, or to the screen edge when there is none. The second line starts 3 px or 1 px
        // further along depending on blinkCounter parity.
        if (((playerState == 45) || (playerState == 46)) && (frameIndex > 3)) {
            int lineX = playerX - cameraX + ((facing == 3) ? 7 : -7);
            int lineY = playerY - cameraY - ((playerState == 46) ? 25 : 24);
            int gap = 3 - ((GameWorld.blinkCounter & 1) << 1);
            int endX;

            if (aimActive) endX = aimX;
            else endX = (facing == 3) ? GameScreen.screenWidth : 0;

            graphics.setStrokeStyle(Graphics.DOTTED);
            GameScreen.resetClip(graphics);
            graphics.setColor(16751001);
            graphics.drawLine(lineX, lineY, endX, lineY);
            graphics.setColor(16515330);
            graphics.drawLine((lineX + ((facing == 3) ? gap : -gap)), lineY, endX, lineY);
            graphics.setStrokeStyle(Graphics.SOLID);

            // fireAimedShot runs from here, so an aimed target takes damage once per drawn frame
            // while the line is shown.
            if (aimActive) {
                byte aimType;

                if (((aimType = (byte) (roomObjects[roomIndex][aimIndex][0] & BYTE)) == 6) || (aimType == 12)) {
                    drawObject(graphics, 0, 51, aimX, lineY);
                }
                fireAimedShot();
            }
        }
    }

    /**
     * Effects animate while being drawn: each slot advances by its delays and is freed after its
     * last sub-frame.
     */
    public final void drawEffects(Graphics graphics) {
        for (int idx = 0; idx < effectKinds.length; ++idx) {
            if (effectKinds[idx] != -1) {
                drawFrame(graphics, effectKinds[idx], effectSets[idx], effectX[idx] - cameraX, effectY[idx] - cameraY, effectFrame[idx]);
                ++effectTick[idx];

                if (effectTick[idx] >= frameDelays[effectKinds[idx]][effectSets[idx]][effectFrame[idx]]) {
                    ++effectFrame[idx];
                    effectTick[idx] = 0;

                    if (effectFrame[idx] >= animInfo[effectKinds[idx]][effectSets[idx]][0])
                        effectKinds[idx] = -1;
                }
            }
        }
    }

    /**
     * Draws from the shared cursor of that sprite and animation, then advances it, wrapping at the
     * end; failures are printed.
     */
    public final void drawObject(Graphics graphics, int sprite, int frame, int x, int y) {
        try {
            drawFrame(graphics, sprite, frame, x, y, objectFrameIndex[sprite][frame]);
            ++objectFrameTick[sprite][frame];

            if (objectFrameTick[sprite][frame] >= frameDelays[sprite][frame][objectFrameIndex[sprite][frame]]) {
                ++objectFrameIndex[sprite][frame];
                objectFrameTick[sprite][frame] = 0;

                if (objectFrameIndex[sprite][frame] >= animInfo[sprite][frame][0])
                    objectFrameIndex[sprite][frame] = 0;
            }
        } catch (Exception exception) {
            System.out.println("GD.drawObject() Error: " + exception);
        }
    }

    /**
     * Draws sub-frame subFrame of one animation. Each layer is a part from the sprite's part
     * table. The part is shown through a clip of its size at (x - offsetX, y - offsetY), so
     * positive offsets move it up and left.
     */
    private static void drawFrame(Graphics graphics, int sprite, int frame, int x, int y, int subFrame) {
        try {
            int layerCount = (animInfo[sprite][frame][1] & 63);
            int flipFlag = ((animInfo[sprite][frame][1] & 64) == 64) ? 1 : 0;

            for (int layer = 0; layer < layerCount; ++layer) {
                int pos = 0;
                int flipX = 0;
                int flipY = 0;

                // 4-byte layers start with a flip byte before part index and offsets
                if (flipFlag != 0) {
                    // Bit 0 of the flip byte mirrors the part horizontally, and bit 1 flips it
                    // vertically.
                    if ((frameLayers[sprite][frame][subFrame][layer][0] & 1) == 1) flipX = 1;
                    byte[] layerData = frameLayers[sprite][frame][subFrame][layer];
                    ++pos;
                    if ((layerData[0] & 2) == 2) flipY = 1;
                }
                int partIndex;

                // Part indexes beyond the part table are skipped.
                if ((partIndex = (frameLayers[sprite][frame][subFrame][layer][pos++] & BYTE)) <= (spriteParts[sprite].length - 1)) {
                    byte partX = frameLayers[sprite][frame][subFrame][layer][pos++];
                    byte partY = frameLayers[sprite][frame][subFrame][layer][pos];
                    int srcX = ((spriteParts[sprite][partIndex][0] & BYTE) + ((spriteParts[sprite][partIndex][1] & BYTE) << 8));
                    int srcY = ((spriteParts[sprite][partIndex][2] & BYTE) + ((spriteParts[sprite][partIndex][3] & BYTE) << 8));
                    int w = (spriteParts[sprite][partIndex][4] & BYTE);
                    int h = (spriteParts[sprite][partIndex][5] & BYTE);

                    if ((flipX == 0) && (flipY == 0)) {
                        GameScreen.setClipRect(graphics, (x - partX), (y - partY), w, h);
                        // Example: a 16x16 part at source 40, 0 drawn at x 100 with partX 8 clips
                        // to 92..108 and draws the sheet at 52, so source x 40 lands on 92.
                        graphics.drawImage(spriteImages[sprite], ((x - partX) - srcX), ((y - partY) - srcY), Graphics.TOP | Graphics.LEFT);
                    } else {
                        GameScreen.setClipRect(graphics, (x - partX), (y - partY), w, h);

                        if ((flipX == 0) && (flipY == 0)) {
                            GameScreen.setClipRect(graphics, (x - partX), (y - partY), w, h);
                            graphics.drawImage(spriteImages[sprite], ((x - partX) - srcX), ((y - partY) - srcY), Graphics.TOP | Graphics.LEFT);
                        } else {
                            GameScreen.setClipRect(graphics, (x - partX), (y - partY), w, h);
                            int transform = Sprite.TRANS_NONE;

                            // TRANS_MIRROR mirrors horizontally, TRANS_MIRROR_ROT180 flips
                            // vertically (mirror plus 180°), and TRANS_ROT180 does both.
                            if ((flipX != 0) && (flipY == 0)) transform = Sprite.TRANS_MIRROR;
                            else if ((flipX == 0) && (flipY != 0)) transform = Sprite.TRANS_MIRROR_ROT180;
                            else if ((flipX != 0) && (flipY != 0)) transform = Sprite.TRANS_ROT180;
                            graphics.drawRegion(spriteImages[sprite], srcX, srcY, w, h, transform, (x - partX), (y - partY), Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Called when the player's animation wraps. States 11, 12 and 44 go to 5, state 42 goes to 47,
     * and state 43 goes to 1. States 45 and 46 repeat their last two sub-frames while a key is
     * held (lastKeyState not -1) and end otherwise. State 55 repeats until the cage opens, 56
     * holds, and 57, 58, 59 and 61 lead into 22, 23, 20 and 21.
     */
    private void advanceAnimation() {
        switch (playerState) {
            case 11:
            case 12:
            case 44:
                applyAction((byte) 5);
                return;
            case 42:
                applyAction((byte) 47);
                return;
            case 43:
                applyAction((byte) 1);
                return;
            case 45:
                if (GameScreen.lastKeyState != -1) {
                    frameIndex = (byte) (animInfo[0][animState][0] - 2);
                    return;
                } else applyAction((byte) 1);
                return;
            case 46:
                if (GameScreen.lastKeyState != -1) {
                    frameIndex = (byte) (animInfo[0][animState][0] - 2);
                    return;
                } else applyAction((byte) 5);
                return;
            case 55:
                if (cageOpened) applyAction((byte) 1);
                else applyAction((byte) 55);
                return;
            case 56:
                frameIndex = (byte) (animInfo[0][animState][0] - 2);
                return;
            case 57:
                applyAction((byte) 22);
                return;
            case 58:
                applyAction((byte) 23);
                return;
            case 59:
                applyAction((byte) 20);
                return;
            case 61:
                applyAction((byte) 21);
                break;
        }
    }

    /**
     * Stops all player momentum and any queued push at once.
     */
    public static void resetMomentum() {
        moveSpeed = 0;
        coastSpeed = 0;
        pendingAction = -1;
        savedState = -1;
    }

    /**
     * Advances each object's lifecycle and movement and computes the progress used by indicators.
     * It then handles the held object and the state-55 cage input, and finally advances
     * globalTick.
     */
    private void updateObjects() {
        int progress = 0;
        int rangeX = 0;
        int ticksLeftY = 0;
        int ticksLeftX = 0;
        int rangeY = 0;

        if ((roomIndex < roomObjects.length) && (roomIndex != -1) && (objectState != null)) {
            for (int idx = 0; idx < roomObjects[roomIndex].length; ++idx) {
                // Removed objects are skipped entirely, including their timers and health checks.
                if (objectState[idx][3] == 5) continue;
                int type = (roomObjects[roomIndex][idx][0] & BYTE);
                int baseX = ((roomObjects[roomIndex][idx][1] & BYTE) << 8) + (roomObjects[roomIndex][idx][2] & BYTE);
                int baseY = ((roomObjects[roomIndex][idx][3] & BYTE) << 8) + (roomObjects[roomIndex][idx][4] & BYTE);
                int startTime = ((roomObjects[roomIndex][idx][9] & BYTE) << 8) + (roomObjects[roomIndex][idx][10] & BYTE);
                int endTime = ((roomObjects[roomIndex][idx][11] & BYTE) << 8) + (roomObjects[roomIndex][idx][12] & BYTE);
                int limitTime;

                // A limit time of 0 means no limit.
                if ((limitTime = ((roomObjects[roomIndex][idx][13] & BYTE) << 8) + (roomObjects[roomIndex][idx][14] & BYTE)) == 0)
                    limitTime = 9999999;

                // An object becomes active once globalTick passes its start time.
                if ((objectState[idx][3] == 0) && (globalTick > startTime)) {
                    setObjectState(idx, ((byte) 1));
                } else if (objectState[idx][3] == 1) {
                    if (objectFlags[idx][0]) {
                        progress = 0;
                        if (globalTick > endTime) {
                            setObjectState(idx, ((byte) 2));
                            // A type-5 object that starts moving down on stage 0 or 3 sets
                            // GameWorld.wanderSteps to 5.
                            if (((currentStage == 3) || (currentStage == 0)) && (type == 5))
                                if (objectState[idx][5] > 0) GameWorld.wanderSteps = 5;
                        }
                    } else if (type != 4) {
                        // Progress over the object's lifetime: start 100, limit 356 and tick 228
                        // give (128 << 8) / 256 = 128.
                        progress = (((globalTick - startTime) << 8) / (limitTime - startTime));
                    } else progress = 0;
                } else if (objectState[idx][3] == 2) {
                    // Moving objects measure progress as the distance travelled over the distance
                    // to the map edge in the direction of travel, and store the ticks left in
                    // column 8. For example, base x 100 moving +4 on a 400-px-wide map gives range
                    // 300; after 60 px, progress is 51 and the ticks left are (300 - 60) / 4 = 60.
                    int distX = Math.abs(objectState[idx][0] - baseX);
                    int distY = Math.abs(objectState[idx][1] - baseY);

                    if (objectState[idx][4] > 0) {
                        rangeX = Math.abs((GameWorld.mapWidth * GameWorld.tileSize) - baseX);
                        ticksLeftX = rangeX - distX;
                    } else if (objectState[idx][4] < 0) {
                        rangeX = baseX;
                        ticksLeftX = baseX - distX;
                    }

                    if (objectState[idx][5] > 0) {
                        rangeY = Math.abs((GameWorld.mapHeight * GameWorld.tileSize) - baseY);
                        ticksLeftY = rangeY - distY;
                    } else if (objectState[idx][5] < 0) {
                        rangeY = baseY;
                        ticksLeftY = baseY - distY;
                    }

                    if (objectState[idx][4] != 0) ticksLeftX /= Math.abs(objectState[idx][4]);
                    if (objectState[idx][5] != 0) ticksLeftY /= Math.abs(objectState[idx][5]);

                    if (objectState[idx][4] != 0) {
                        progress = (((distX) << 8) / rangeX);
                        objectState[idx][8] = ticksLeftX;
                    } else if (objectState[idx][5] != 0) {
                        progress = ((distY << 8) / rangeY);
                        objectState[idx][8] = ticksLeftY;
                    } else if (limitTime != 0) {
                        // A stationary object counts progress from its end time to its limit time
                        // and keeps the ticks left until the limit.
                        progress = (((globalTick - endTime) << 8) / (limitTime - endTime));
                        objectState[idx][8] = (limitTime - globalTick);
                    }

                    // The move is applied after progress is computed, so the values describe the
                    // position before this tick's step.
                    objectState[idx][0] += objectState[idx][4];
                    objectState[idx][1] += objectState[idx][5];
                }

                // Coordinates grow downward, so a larger y is lower. Here a type-2 object is
                // removed outright once it is below the line levelHeight - waterLevel.
                if ((type == 2) && (objectState[idx][1] > levelHeight - waterLevel)) {
                    setObjectState(idx, ((byte) 5));
                }

                // A type-5 object more than 30 px below the surface fails.
                if ((type == 5) && ((objectState[idx][1] - 30) > (levelHeight - waterLevel))) {
                    setObjectState(idx, ((byte) 3));
                }

                if ((type == 5) && (currentStage != 3)) {
                    int gapY;

                    // For type 5, progress depends on the gap between the object and the line
                    // levelHeight - waterLevel. A gap under 1 gives 256. One of 100 gives ((100 <<
                    // 8) / 400 + 256) >> 1 = 160. A gap of 300 gives (100 << 8) / 800 = 32. A gap
                    // of 400 or more gives 0.
                    if ((gapY = (levelHeight - waterLevel - objectState[idx][1])) < 1)
                        progress = 256;
                    else if (gapY < 200)
                        progress = ((((((200 - gapY)) << 8) / 400) + 256) >> 1);
                    else if (gapY < 400)
                        progress = ((((400 - gapY)) << 8) / 800);
                    else
                        progress = 0;

                    if (((objectState[idx][1] - 30) > (levelHeight - waterLevel))) {
                        setObjectState(idx, ((byte) 3));
                    }

                    // On stage 5, a type-5 object inside an active region fails.
                    if (currentStage == 5)
                        if (inWaterColumn(idx)) {
                            setObjectState(idx, ((byte) 3));
                        }
                }

                // Region animation while column 10 is 1. Mode 0 raises the surface by lowering the
                // offset to 0, then reaches state 4 and switches to mode 1. Mode 1 lowers the
                // surface until the offset passes column 11, then resets and acts on its links.
                if ((type == 19) && (objectState[idx][10] == 1)) {
                    if (objectState[idx][9] == 0) {
                        --objectState[idx][8];

                        if (objectState[idx][8] < 0) {
                            objectState[idx][8] = 0;
                            objectState[idx][10] = 0;
                            setObjectState(idx, ((byte) 4));
                            objectState[idx][9] = 1;
                        }
                    } else {
                        ++objectState[idx][8];

                        if (objectState[idx][8] > objectState[idx][11]) {
                            pickupTriggered = false;
                            objectState[idx][8] = objectState[idx][11];
                            objectState[idx][9] = 0;
                            objectState[idx][10] = 0;
                            setObjectState(idx, ((byte) 4));
                            // When draining ends, the first link L goes to state 4, the floor box
                            // named by L's second link becomes passable through linkedState[L],
                            // and L's own first link goes to state 4.
                            setObjectState(roomLinks[roomIndex][idx][0], ((byte) 4));
                            linkedState[roomLinks[roomIndex][idx][0]] = roomLinks[roomIndex][roomLinks[roomIndex][idx][0]][1];
                            setObjectState(roomLinks[roomIndex][roomLinks[roomIndex][idx][0]][0], ((byte) 4));
                        }
                    }
                }

                // Objects not yet in state 3 or 4 fail when their health is gone or their limit
                // time has passed, unless flag 2 is set. A failing type 7 also bursts and leaves
                // free look.
                if ((objectState[idx][3] != 4) && (objectState[idx][3] != 3)) {
                    if ((objectHealth[idx] < 1) || ((globalTick > limitTime) && !objectFlags[idx][2])) {
                        setObjectState(idx, ((byte) 3));
                        if (type == 7) {
                            spawnBurst(objectState[idx][0], objectState[idx][1], true);
                            SuperMIDlet.engine.leaveFreeLook();
                        }
                    }
                }

                // On stage 2, a type-5 object past x 673 is pinned 8 px above the surface.
                if ((type == 5) && (objectState[idx][0] > 673) && (currentStage == 2))
                    objectState[idx][1] = (levelHeight - waterLevel - 8);
                objectState[idx][2] = progress;
            }
        }

        // A held type-5 object follows the player in states 5-11.
        if (((playerState >= 5) && (playerState <= 11)) && (objectState != null) && (targetIndex != -1) && (targetType == 5)) {
            objectState[targetIndex][0] = playerX;
            objectState[targetIndex][1] = playerY;
        }

        if (objectState != null) {
            if (playerState == 48) {
                if (targetIndex != -1) {
                    // Holding a type-8 target stores its horizontal velocity in savedVelocityX and
                    // stops it. releaseTarget puts the value back. The savedVelocityX == 0 check
                    // keeps the first stored value from being overwritten.
                    if ((targetType == 8) && (savedVelocityX == 0)) {
                        savedVelocityX = objectState[targetIndex][4];
                        objectState[targetIndex][4] = 0;
                    } else if (targetType != 5) {
                        // For a held object other than type 5: once both velocities are 0 it is
                        // done. If it has failed, it is released. A queued 49 moves its vertical
                        // velocity one step toward 0.
                        if (objectState[targetIndex][5] == 0 && objectState[targetIndex][4] == 0) {
                            targetDone = true;
                        } else {
                            if (objectState[targetIndex][3] == 3) {
                                applyAction((byte) 5);
                                pendingAction = -1;
                                targetIndex = -1;
                            } else if (pendingAction == 49) {
                                pendingAction = -1;
                                GameWorld.resetKeys();
                                if (objectState[targetIndex][5] > 0) --objectState[targetIndex][5];
                                else if (objectState[targetIndex][5] < 0) ++objectState[targetIndex][5];
                            } else if ((GameWorld.tickCount % 2) == 0) {
                                // Otherwise, every other tick the vertical velocity creeps back
                                // toward the record's signed value from bytes 7-8. With a record
                                // value of 3, one press takes it from 3 to 2, and two ticks later
                                // it is back at 3 unless pressed again.
                                int maxValue = (((roomObjects[roomIndex][targetIndex][7] & BYTE) << 8) + (roomObjects[roomIndex][targetIndex][8] & BYTE));
                                if (maxValue > 61439) maxValue = -(maxValue ^ 65535) - 1;
                                if (objectState[targetIndex][5] < maxValue) ++objectState[targetIndex][5];
                            }
                        }
                    }
                } else if (checkpointNearby && !stageDone) {
                    // At a checkpoint each queued 49 action lowers the water by 8. Going below 40
                    // ends the stage. The gauge marker in drawWaterGauge is drawn at the same 40.
                    if (pendingAction == 49) {
                        pendingAction = -1;
                        GameWorld.resetKeys();
                        waterLevel -= 8;
                    }

                    if (waterLevel < 40) {
                        stageDone = true;
                        resetPending = false;
                        applyAction((byte) 5);
                        setObjectState(nearObjectIndex, ((byte) 4));
                    }
                }
            }

            // In state 55, each queued 49 moves the cage's horizontal value one step toward 0. At
            // 0 the cage opens and goes to state 4. Linked objects copy the cage's value and state
            // every tick.
            if (playerState == 55) {
                if (objectState[nearObjectIndex][4] == 0) {
                    cageOpened = true;
                    setObjectState(nearObjectIndex, ((byte) 4));
                } else if (pendingAction == 49) {
                    pendingAction = -1;
                    GameWorld.resetKeys();

                    if (objectState[nearObjectIndex][4] > 0) --objectState[nearObjectIndex][4];
                    else if (objectState[nearObjectIndex][4] < 0) ++objectState[nearObjectIndex][4];
                }

                for (int link = 0; link < roomLinks[roomIndex][nearObjectIndex].length; ++link) {
                    objectState[roomLinks[roomIndex][nearObjectIndex][link]][4] = objectState[nearObjectIndex][4];
                    objectState[roomLinks[roomIndex][nearObjectIndex][link]][3] = objectState[nearObjectIndex][3];
                }
            }
        }
        ++globalTick;
    }

    /**
     * Returns the remaining time divided by 10: until the limit time if one is set, else until the
     * end time, else column 8. Limit 500 at tick 380 gives 12, and the result turns negative once
     * the limit has passed. Type 10 returns 0, and type 4 without a limit returns 0; -1 is
     * returned with no object or no room.
     */
    public static int getObjectDelay(int idx) {
        if ((idx == -1) || (roomIndex == -1)) return -1;
        int delay = 0;
        int type = (roomObjects[roomIndex][idx][0] & BYTE);
        int endTime = ((roomObjects[roomIndex][idx][11] & BYTE) << 8) + (roomObjects[roomIndex][idx][12] & BYTE);
        int limitTime = ((roomObjects[roomIndex][idx][13] & BYTE) << 8) + (roomObjects[roomIndex][idx][14] & BYTE);

        if (type == 10) return 0;

        if (limitTime > 0) delay = ((limitTime - globalTick) / 10);
        else if (type != 4) {
            if (globalTick <= endTime) delay = ((endTime - globalTick) / 10);
            else if (globalTick > endTime) delay = (objectState[idx][8] / 10);
        }

        return delay;
    }

    /**
     * Steps through selectable objects in index order, forward or backward, starting after
     * lastFoundIndex. The first match seen is kept as the candidate for wrapping around. For
     * example, with matches at 2 and 5 and a last pick of 5 going forward, the scan reaches the
     * end and the result becomes 2.
     */
    public static int findNextTarget(boolean backward) {
        int matchCount = 0;
        int candidate = -1;

        if ((roomIndex < roomObjects.length) && (roomIndex != -1) && (objectState != null)) {
            int idx;

            if (!backward) idx = 0;
            else idx = (roomObjects[roomIndex].length - 1);
            int count = 0;

            search:
            while (count < roomObjects[roomIndex].length) {
                int type = (roomObjects[roomIndex][idx][0] & BYTE);

                if ((objectState[idx][3] > 0) && (objectState[idx][3] < 3) && (type != 4) && objectFlags[idx][5] && (idx != targetIndex) && (!objectFlags[idx][0] || (objectState[idx][3] != 1) || ((type == 5) && ((currentStage == 3) || (currentStage == 0))) || (type == 8))) {
                    // On stage 2, a type-5 object with progress 0 is not selectable.
                    if ((objectState[idx][2] != 0) || (currentStage != 2) || (type != 5)) {
                        if (candidate == -1) candidate = idx;
                        ++matchCount;

                        if (((!backward && (idx > lastFoundIndex)) || (backward && (idx < lastFoundIndex)))) {
                            lastFoundIndex = idx;
                            break search;
                        }
                    }
                }

                if (!backward) ++idx;
                else --idx;
                ++count;
            }

            // no object after the last one found: wrap around to the first match
            if ((idx == -1) || (idx == roomObjects[roomIndex].length)) {
                if (matchCount > 0) lastFoundIndex = candidate;
                else lastFoundIndex = -1;
            }
        }
        return lastFoundIndex;
    }

    /**
     * Resets every proximity flag, then scans the room: falling objects land on floor boxes, the
     * player catches type-1 and type-5 objects, dashes hit type 0, and nearby types set the flags
     * applyAction and the indicators read.
     */
    private void checkInteractions() {
        enemyNearby = false;
        switchNearby = false;
        hazardNearby = false;
        doorNearby = false;
        pickupIndex = -1;
        waterColumnIndex = -1;
        checkpointNearby = false;
        waterNearby = false;
        nearObjectIndex = -1;

        if ((roomIndex >= roomObjects.length) || (roomIndex == -1) || (objectState == null)) {
            return;
        }

        for (int idx = 0; idx < roomObjects[roomIndex].length; ++idx) {
            byte type = (byte) (roomObjects[roomIndex][idx][0] & BYTE);
            int[] hits;

            // Objects with flag 2 in state 2 probe their next position against floor boxes and, on
            // a hit, snap to 1 px above the box top.
            if (objectFlags[idx][2] && (objectState[idx][3] == 2)) {
                if (((hits = findFloorHits(objectState[idx][0] + objectState[idx][4], objectState[idx][1] + objectState[idx][5], -1, -1))[0] != -1) || (hits[1] != -1)) {
                    for (int side = 0; side < 2; ++side) {
                        if (hits[side] != -1) objectState[idx][1] = floorBoxes[currentStage][hits[side]][1] - 1;
                    }

                    // A type 11 bounces on its first landing: column 11 is set, it stops and is
                    // lifted 16 px. Other types fail on landing, except type 5, which fails only
                    // while it is still moving vertically.
                    if ((type == 11) && ((objectState[idx][11] & 1) == 0)) {
                        objectState[idx][11] = 1;
                        objectState[idx][5] = 0;
                        objectState[idx][1] -= 16;
                    } else if (type != 5) {
                        setObjectState(idx, ((byte) 3));
                    } else if (objectState[idx][5] != 0) {
                        setObjectState(idx, ((byte) 3));
                    }

                    if (type == 0)
                        SuperMIDlet.engine.playSound(((byte) 9), ((byte) 1), false);

                    // A type-1 landing sets GameWorld.wanderSteps to 5 when it is on screen, and
                    // plays a sound.
                    if (type == 1) {
                        int relX = (objectState[idx][0] - cameraX);
                        int relY = (objectState[idx][1] - cameraY);
                        if (((relX > 0) && (relX < screenWidth) && (relY > 0) && (relY < screenHeight)))
                            GameWorld.wanderSteps = 5;
                        SuperMIDlet.engine.playSound(((byte) 9), ((byte) 0), false);
                    }
                }
            }

            if ((objectState[idx][3] == 2) && (type == 1) && (playerState != 48) && (targetIndex == -1)) {
                // The player catches a falling type-1 object within 20 px horizontally and 30 px
                // of the top of the body, entering state 48 with it held and all momentum dropped.
                if ((Math.abs(playerX - objectState[idx][0]) < 20) && (Math.abs((playerY - 30) - objectState[idx][1]) < 30)) {
                    playerState = 48;
                    targetIndex = idx;
                    targetDone = false;
                    targetType = type;
                    if (targetType != 5) yOffset = 30;
                    coastSpeed = 0;
                    pendingAction = -1;
                    savedState = -1;
                }
            } else if ((type == 0) && (playerState >= 20 && playerState <= 23) && (objectState[idx][3] == 2)) {
                // Hit box relative to the player for the dash direction; for example, state 22
                // covers x -17..18 and y -22..-10. A type-0 object inside it goes to state 4.
                int boxX1 = 0;
                int boxY1 = 0;
                int boxW = 0;
                int boxH = 0;

                switch (playerState) {
                    case 20:
                        boxX1 = -7;
                        boxW = 11;
                        boxY1 = -35;
                        boxH = 35;
                        break;
                    case 21:
                        boxX1 = -5;
                        boxW = 11;
                        boxY1 = -35;
                        boxH = 35;
                        break;
                    case 22:
                        boxX1 = -17;
                        boxY1 = -22;
                        boxW = 35;
                        boxH = 12;
                        break;
                    case 23:
                        boxX1 = -3;
                        boxY1 = -22;
                        boxW = 35;
                        boxH = 12;
                        break;
                }

                if ((objectState[idx][0] >= (playerX + boxX1)) && (objectState[idx][0] <= (playerX + boxX1 + boxW)) && (objectState[idx][1] >= (playerY + boxY1)) && (objectState[idx][1] <= (playerY + boxY1 + boxH))) {
                    setObjectState(idx, ((byte) 4));
                    SuperMIDlet.engine.playSound(((byte) 9), ((byte) 1), false);
                }
            } else if ((type == 5) || (type == 9) || (type == 7) || (type == 23) || (type == 22) || (type == 19) || (type == 13) || (type == 8)) {
                // States 20-23 skip these checks, except for types 19 and 5.
                if (((playerState < 20) || (playerState > 23)) || (type == 19) || (type == 5)) {
                    // A type-8 object that has gone past x -10 fails and stops the sound.
                    if ((type == 8) && (objectState[idx][0] < -10)) {
                        setObjectState(idx, ((byte) 3));
                        GameScreen.stopSound();
                    }

                    // Proximity box: 28 px horizontally and 30 px vertically around the middle of
                    // the player's body (playerY - 15).
                    if ((Math.abs(playerX - objectState[idx][0]) < 28) && (Math.abs((playerY - 15) - objectState[idx][1]) < 30)) {
                        nearObjectIndex = idx;

                        if (objectState[idx][3] < 3)
                            switch (type) {
                                case 5:
                                    // A type-5 object below the body middle, if moving (state 2)
                                    // while nothing is held, is caught: the player enters state 4
                                    // with it held.
                                    if ((playerY - 15) < objectState[idx][1] && idx != targetIndex) {
                                        if ((objectState[idx][3] == 2) && (targetIndex == -1)) {
                                            selectTarget(idx);
                                            yOffset = 14;
                                            targetType = 5;
                                            playerState = 4;
                                            pendingAction = -1;
                                            objectState[targetIndex][5] = 0;
                                        } else {
                                            // Otherwise it switches to the animation after its
                                            // state-1 one (except on stage 5) and sets enemyNearby
                                            // outside states 20-23.
                                            if ((targetIndex == -1) && (currentStage != 5))
                                                objectState[idx][10] = (roomObjects[roomIndex][idx][17] & BYTE) + 1;
                                            if (!(playerState >= 20 && playerState <= 23))
                                                enemyNearby = true;
                                        }
                                    }
                                    break;
                                case 7:
                                    hazardNearby = true;
                                    break;
                                case 8:
                                    waterNearby = true;
                                    break;
                                case 9:
                                    switchNearby = true;
                                    break;
                                case 13:
                                    checkpointNearby = true;
                                    break;
                                case 22:
                                    pickupIndex = idx;
                                    break;
                                case 23:
                                    doorNearby = true;
                                    break;
                            }
                    } else if ((type == 5) && (objectState[idx][3] != 2) && (idx != targetIndex)) {
                        // Outside the box, a type-5 object that is not moving returns to its base
                        // animation.
                        objectState[idx][10] = (roomObjects[roomIndex][idx][17] & BYTE);
                    } else if (type == 19) {
                        // Region membership is tested only when the player is outside the
                        // proximity box of the region's anchor. The body midpoint must lie between
                        // the region's x edges, below its surface (top plus column 8) and above
                        // its bottom.
                        int bodyH = 30;
                        int bodyOff = 0;

                        switch (playerState) {
                            case 20:
                            case 21:
                                bodyH = 35;
                                break;
                            case 22:
                            case 23:
                                bodyH = 12;
                                bodyOff = 10;
                                break;
                        }

                        if ((playerX > objectState[idx][0]) && (playerX < objectState[idx][4])) {
                            if (((playerY - bodyOff - (bodyH >> 1)) > (objectState[idx][1] + objectState[idx][8])) && ((playerY - bodyOff - (bodyH >> 1)) < objectState[idx][5])) {
                                waterColumnIndex = idx;
                                nearObjectIndex = idx;
                                rideReleaseIndex = idx;
                            }
                        }
                    }
                }
            }

            // A checkpoint fails once the water exceeds the level height, and the player is set to
            // state 5.
            if ((type == 13) && (objectState[idx][3] < 3)) {
                if (waterLevel > levelHeight) {
                    setObjectState(idx, ((byte) 3));
                    resetPending = false;
                    playerState = 5;
                }
            }
        }
    }

    /**
     * Applies one aimed hit per call; drawAimLine calls it once per drawn frame. Type 0 loses 128
     * and is destroyed by one hit. Type 6 loses 3 and needs 43 frames from 128 (2 left after 42).
     * Type 12 loses 7 and needs 19 frames.
     */
    private void fireAimedShot() {
        if (aimActive) {
            int destroyed = 0;
            byte aimType;

            if ((aimType = (byte) (roomObjects[roomIndex][aimIndex][0] & BYTE)) == 0) {
                objectHealth[aimIndex] -= 128;
                if (objectHealth[aimIndex] < 1) {
                    spawnEffect(4, 9, objectState[aimIndex][0] + random.nextInt() % 5, objectState[aimIndex][1] + random.nextInt() % 5);
                    SuperMIDlet.engine.playSound(((byte) 9), ((byte) 0), false);
                    setObjectState(aimIndex, ((byte) 4));
                    destroyed = 1;
                }
            } else if (aimType == 6) {
                objectHealth[aimIndex] -= 3;
                hitFlash = 20;
                if (objectHealth[aimIndex] < 1) {
                    spawnBurst(objectState[aimIndex][0], objectState[aimIndex][1], true);
                    GameWorld.clearObjectsNear(objectState[aimIndex][0], objectState[aimIndex][1], 35);
                    // A destroyed type 6 clears objects within 35 px and sets linkedState[L] = L
                    // for its first link L, making floor box L passable.
                    linkedState[roomLinks[roomIndex][aimIndex][0]] = roomLinks[roomIndex][aimIndex][0];
                    setObjectState(aimIndex, ((byte) 4));
                    destroyed = 1;
                }
            } else if (aimType == 12) {
                hitFlash = 20;
                objectHealth[aimIndex] -= 7;
                if (objectHealth[aimIndex] < 1) {
                    setObjectState(aimIndex, ((byte) 4));
                    destroyed = 1;
                }
            }
            // A kill returns the player to state 1 from 45, or to state 5 from 46.
            if (destroyed != 0) {
                GameWorld.resetKeys();

                if (playerState == 45) {
                    playerState = 1;
                    return;
                } else if (playerState == 46) {
                    playerState = 5;
                }
            }
        }
    }

    /**
     * Runs only when the first link's column 9 is 1.
     */
    private void triggerPickup() {
        GameWorld.resetKeys();

        if (objectState[roomLinks[roomIndex][pickupIndex][0]][9] == 1) {
            pickupTriggered = true;
            setObjectState(pickupIndex, ((byte) 4));

            // The second link's own first two links fail, and the first of them leaves linkedState
            // so its box counts as solid again.
            if (roomLinks[roomIndex][roomLinks[roomIndex][pickupIndex][1]].length != 0) {
                setObjectState(roomLinks[roomIndex][roomLinks[roomIndex][pickupIndex][1]][0], ((byte) 3));
                linkedState[roomLinks[roomIndex][roomLinks[roomIndex][pickupIndex][1]][0]] = -1;
                setObjectState(roomLinks[roomIndex][roomLinks[roomIndex][pickupIndex][1]][1], ((byte) 3));
            }

            // Optional third and fourth links go to state 4.
            if (roomLinks[roomIndex][pickupIndex].length > 2) {
                setObjectState(roomLinks[roomIndex][pickupIndex][2], ((byte) 4));
                setObjectState(roomLinks[roomIndex][pickupIndex][3], ((byte) 4));
            }

            // Both of the first two links get column 10 set to 1, which for type-19 regions starts
            // the fill or drain in updateObjects.
            objectState[roomLinks[roomIndex][pickupIndex][0]][10] = 1;
            objectState[roomLinks[roomIndex][pickupIndex][1]][10] = 1;
        }
    }

    private void shootNearby() {
        // Runs on every tick the player's animation shows its fifth-from-last sub-frame.
        if (frameIndex == ((byte) (animInfo[0][animState][0] - 5))) {
            SuperMIDlet.engine.playSound(((byte) 8), ((byte) 0), false);
            int[] targets = new int[roomObjects[roomIndex].length];

            if (objectState != null) {
                for (int idx = 0; idx < roomObjects[roomIndex].length; ++idx) {
                    int type = (roomObjects[roomIndex][idx][0] & BYTE);
                    int startTime = ((roomObjects[roomIndex][idx][9] & BYTE) << 8) + (roomObjects[roomIndex][idx][10] & BYTE);
                    int limitTime = ((roomObjects[roomIndex][idx][13] & BYTE) << 8) + (roomObjects[roomIndex][idx][14] & BYTE);
                    targets[idx] = -1;

                    // Type-2 objects qualify between their start and limit times, so a zero limit
                    // excludes them here. They must also have health, be within 40 px of a point
                    // 45 px ahead of the player, and be 1..24 px above the feet.
                    if ((globalTick >= startTime) && (globalTick < limitTime) && (type == 2) && (objectHealth[idx] > 0)) {
                        int shotX;

                        if (facing == 2) shotX = playerX - 5 - 40;
                        else shotX = playerX + 5 + 40;
                        int dy = playerY - objectState[idx][1];

                        if ((Math.abs(shotX - objectState[idx][0]) < 40) && (dy > 0) && (dy < 25))
                            targets[idx] = objectState[idx][0];
                    }
                }
            }

            // The candidate nearest the player in x takes 128 damage and goes to state 4, with an
            // effect chosen by facing.
            int bestDist = 999;
            int bestIndex = -1;

            for (int idx = 0; idx < roomObjects[roomIndex].length; ++idx) {
                if ((targets[idx] != -1) && (bestDist > Math.abs(targets[idx] - playerX))) {
                    bestDist = Math.abs(targets[idx] - playerX);
                    bestIndex = idx;
                }
            }

            if (bestIndex != -1) {
                objectHealth[bestIndex] -= 128;
                if (facing == 2)
                    spawnEffect(3, 3, objectState[bestIndex][0], objectState[bestIndex][1]);
                else
                    spawnEffect(3, 1, objectState[bestIndex][0], objectState[bestIndex][1]);
                setObjectState(bestIndex, ((byte) 4));
            }
        }
    }

    private void attackNearby() {
        // Runs on every tick the player's animation shows its third-from-last sub-frame.
        if (frameIndex == ((byte) (animInfo[0][animState][0] - 3))) {
            int reachX = 0;
            int reachY = 0;
            int damage = 0;
            lastHitIndex = -1;

            if (roomIndex > -1 && objectState != null) {
                for (int idx = 0; idx < roomObjects[roomIndex].length; ++idx) {
                    int type = (roomObjects[roomIndex][idx][0] & BYTE);

                    // Strike point 12 px ahead of the player and 20 px up, with a reach of 15 px.
                    // Types 0 and 11 take 128 damage; type 6 takes 14 and falls after 10 strikes.
                    if (((objectState[idx][3] == 1) || (objectState[idx][3] == 2)) && ((type == 0) || (type == 6) || (type == 11)) && (objectHealth[idx] > 0)) {
                        switch (type) {
                            case 0:
                            case 11:
                                damage = 128;
                                reachX = 15;
                                reachY = 15;
                                break;
                            case 6:
                                damage = 14;
                                reachX = 15;
                                reachY = 15;
                        }

                        int hitX;

                        if (facing == 2) hitX = playerX - 12;
                        else hitX = playerX + 12;
                        int hitY = playerY - 20;

                        if ((Math.abs(hitX - objectState[idx][0]) < reachX) && (Math.abs(hitY - objectState[idx][1]) < reachY)) {
                            objectHealth[idx] -= damage;
                            SuperMIDlet.engine.playSound(((byte) 5), ((byte) 0), false);

                            if ((type == 0) || (type == 6)) {
                                lastHitIndex = idx;
                                hitFlash = 20;
                                spawnSparkle(objectState[idx][0], objectState[idx][1]);
                                if (objectHealth[idx] < 1) {
                                    if (type == 6) {
                                        spawnBurst(objectState[idx][0], objectState[idx][1], true);
                                        GameWorld.clearObjectsNear(objectState[idx][0], objectState[idx][1], 35);
                                        // A destroyed type 6 makes floor box L passable through
                                        // linkedState[L], where L is its first link.
                                        linkedState[roomLinks[roomIndex][idx][0]] = roomLinks[roomIndex][idx][0];
                                    }
                                    setObjectState(idx, ((byte) 4));
                                }
                            } else if (type == 11) {
                                // A type 11 reacts only when struck from its far side relative to
                                // facing. Its own linkedState entry then takes its first link, and
                                // it goes to state 4.
                                if (facing == 2 && (objectState[idx][0] - 4) < playerX) {
                                    spawnEffect(1, 14, objectState[idx][0], objectState[idx][1]);
                                    if (roomLinks[roomIndex][idx].length != 0) linkedState[idx] = roomLinks[roomIndex][idx][0];
                                    setObjectState(idx, ((byte) 4));
                                } else if (facing == 3 && (objectState[idx][0] + 4) > playerX) {
                                    spawnEffect(1, 13, objectState[idx][0], objectState[idx][1]);
                                    if (roomLinks[roomIndex][idx].length != 0) linkedState[idx] = roomLinks[roomIndex][idx][0];
                                    setObjectState(idx, ((byte) 4));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the first free slot. When all three slots are busy, the effect is dropped.
     */
    private static void spawnEffect(int kind, int set, int x, int y) {
        for (int slot = 0; slot < effectKinds.length; ++slot) {
            if (effectKinds[slot] == -1) {
                effectKinds[slot] = kind;
                effectSets[slot] = set;
                effectFrame[slot] = 0;
                effectTick[slot] = 0;
                effectX[slot] = x;
                effectY[slot] = y;
                return;
            }
        }
    }

    /**
     * Frees all effect slots without touching their other values.
     */
    public static void clearEffects() {
        for (int idx = 0; idx < effectKinds.length; ++idx) {
            effectKinds[idx] = -1;
        }
    }

    /**
     * Returns up to two overlapping floor-box indices, -1 where there are none; overlap is
     * inclusive on every side.
     */
    private static int[] findFloorHits(int x1, int y1, int x2, int y2) {
        int[] hits = new int[]{-1, -1};
        slideOffset = 0;

        try {
            // x2 == y2 == -1 tests a single point instead of a rectangle
            if ((x2 == -1) && (y2 == -1)) {
                for (int box = 0; box < floorBoxes[currentStage].length; ++box) {
                    if ((x1 >= floorBoxes[currentStage][box][0]) && (x1 <= floorBoxes[currentStage][box][2]) && (y1 >= floorBoxes[currentStage][box][1]) && (y1 <= floorBoxes[currentStage][box][3])) {
                        if (hits[0] == -1) hits[0] = box;
                        else if (hits[1] == -1) hits[1] = box;
                    }
                }
            } else {
                for (int box = 0; box < floorBoxes[currentStage].length; ++box) {
                    if ((x2 >= floorBoxes[currentStage][box][0]) && (floorBoxes[currentStage][box][2] >= x1) && (y2 >= floorBoxes[currentStage][box][1]) && (floorBoxes[currentStage][box][3] >= y1)) {
                        if (hits[0] == -1) hits[0] = box;
                        else if (hits[1] == -1) hits[1] = box;
                        // When the span crosses a box top, slideOffset pushes up: top 200 with y1
                        // 170 and y2 205 gives 200 - 205 - 2 = -7. When it crosses a bottom, it
                        // pushes down by bottom - y1 + 2. The last such box wins.
                        if ((y2 > floorBoxes[currentStage][box][1]) && (y1 < floorBoxes[currentStage][box][1])) slideOffset = floorBoxes[currentStage][box][1] - y2 - 2;
                        else if ((y1 < floorBoxes[currentStage][box][3]) && (y2 > floorBoxes[currentStage][box][3]))
                            slideOffset = floorBoxes[currentStage][box][3] - y1 + 2;
                    }
                }
            }
        } catch (Exception exception) {
        }
        return hits;
    }

    /**
     * Walls act as ledges: x must lie at least 8 px inside both ends (the right end pulled in by a
     * further 80 px when wide), and y within reachY of the top. When several walls match, the last
     * one wins.
     */
    private static int findWallIndex(int x, int y, boolean wide) {
        int found = -1;
        int reachY = wide ? 11 : 8;
        int extraRight = wide ? 80 : 0;

        for (int wall = 0; wall < wallBoxes[currentStage].length; ++wall) {
            if ((x >= wallBoxes[currentStage][wall][0] + 8) && (x <= wallBoxes[currentStage][wall][2] - 8 - extraRight) && (Math.abs(wallBoxes[currentStage][wall][1] - y) < reachY)) {
                found = wall;
            }
        }
        return found;
    }

    /**
     * After risePause ticks, waterLevel rises by param 1 each tick while riseCounter drops by the
     * same amount. When the counter runs out it is refilled from param 2, and a pause of param 3
     * ticks follows. For example, params 2, 10, 30 give +2 for 5 ticks, then a 30-tick pause.
     */
    private static void updateWater() {
        if (waterLevel > 0) {
            if (risePause > 0) {
                --risePause;
                return;
            } else if (risePause < 1) {
                // Once rising starts, a wanderSteps value of -1 is set to 8.
                if (GameWorld.wanderSteps == -1) GameWorld.wanderSteps = 8;

                // While a reset is pending, the water rises only 1 per tick and there is no pause.
                // The counter still drops by param 1.
                if (!resetPending) waterLevel += stageParams[currentStage][1];
                else ++waterLevel;
                // The cycle counter drops by the normal rise even while a reset is pending.
                riseCounter -= stageParams[currentStage][1];
                // Unless standing, walking or in these listed states, the player is lifted along
                // with the rising water.
                if (((playerState != 1) && (playerState != 2)) && ((playerState != 40) && (playerState != 41)) && ((playerState != 47) && (playerState != 42)) && ((playerState != 43) && (playerState != 45)))
                    playerY -= stageParams[currentStage][1];
                // A used-up cycle refills the counter. Without a pending reset it starts a pause
                // of param 3 ticks, and with one rising continues next tick.
                if (riseCounter < 1) {
                    riseCounter = stageParams[currentStage][2];
                    if (!resetPending) {
                        risePause = stageParams[currentStage][3];
                        return;
                    } else {
                        risePause = 0;
                    }
                }
            }
        }
    }

    /**
     * Auto-scroll on stage 4, or when forced. The player is pushed right 12 px per tick, 9 px in
     * state 22, and not at all in resting states or when keepX is set; particles shift right 18 or
     * 12 px.
     */
    private static void scrollWithPlayer(boolean keepX, boolean forceScroll) {
        if ((currentStage == 4) || forceScroll) {
            int shiftX = 0;
            int particleShift;

            if (keepX) {
                particleShift = 18;
            } else if ((playerState == 1) || (playerState == 2) || (playerState == 40) || (playerState == 41) || (playerState == 4) || (playerState == 42) || (playerState == 55) || (playerState == 47) || (playerState == 45) || (playerState == 43)) {
                particleShift = 18;
            } else if (playerState == 22) {
                shiftX = 9;
                particleShift = 18;
            } else {
                particleShift = 12;
                shiftX = 12;
            }

            playerX += shiftX;

            // The player is held halfWidth from the level's right end. Particles then move 1 px
            // per tick, or 18 px left in state 23.
            if (playerX > levelWidth - GameScreen.halfWidth) {
                playerX = levelWidth - GameScreen.halfWidth;
                if (playerState == 23) particleShift = -18;
                else particleShift = 1;
            }

            for (int idx = 0; idx < 8; ++idx) {
                particles[idx][0] += particleShift;
            }
        }
    }

    /**
     * Searches at arm height, 24 px above the feet in state 45 and 25 px in state 46, in screen
     * coordinates.
     */
    private void updateAimTarget() {
        aimActive = false;
        aimIndex = -1;

        if (playerState == 45) {
            aimX = findAimTarget(playerY - cameraY - 24, playerX - cameraX);
        } else aimX = findAimTarget((playerY - cameraY - 25), (playerX - cameraX));
    }

    /**
     * Particles drift right 1 px per tick. Once 100 px past the right edge, a particle wraps to x
     * -100 with a new random y.
     */
    private void scrollParticles() {
        for (int idx = 0; idx < 8; ++idx) {
            ++particles[idx][0];

            if (particles[idx][0] > levelWidth + 100) {
                particles[idx][0] = -100;
                particles[idx][1] = Math.abs(random.nextInt() % levelHeight);
            }
        }
    }

    private void advanceFrameTick() {
        ++frameTick;

        try {
            // The bounds checks keep an unset or out-of-range animation from advancing.
            if ((animState > -1) && (animState < frameDelays[0].length) && (frameIndex > -1) && (frameIndex < frameDelays[0][animState].length) && (frameTick >= frameDelays[0][animState][frameIndex])) {
                ++frameIndex;
                frameTick = 0;

                // On a wrap, the cursor restarts and advanceAnimation decides the next state.
                if (frameIndex >= animInfo[0][animState][0]) {
                    frameIndex = 0;
                    advanceAnimation();
                }
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Releases the held object with a type-specific outcome, then clears the hold and any queued
     * action.
     */
    private void releaseTarget() {
        if (targetIndex != -1) {
            // A hazard fails and bursts where it is.
            if (targetType == 7) {
                setObjectState(targetIndex, ((byte) 3));
                spawnBurst(objectState[targetIndex][0], objectState[targetIndex][1], true);
            } else if (targetType == 8) {
                // Water past levelWidth - 50 scores, its first link is removed and the sound
                // stops. Otherwise it gets its stored velocity back and moves again.
                if (objectState[targetIndex][0] > (levelWidth - 50)) {
                    setObjectState(targetIndex, ((byte) 4));
                    setObjectState(roomLinks[roomIndex][targetIndex][0], ((byte) 5));
                    GameScreen.stopSound();
                } else {
                    objectState[targetIndex][4] = savedVelocityX;
                    savedVelocityX = 0;
                    setObjectState(targetIndex, ((byte) 2));
                }
            } else if (targetType != 5) {
                // Other types score only if they are at rest.
                if (objectState[targetIndex][4] == 0 && objectState[targetIndex][5] == 0)
                    setObjectState(targetIndex, ((byte) 4));
            } else {
                // A type-5 object on stage 5 just gets the frames of its current state back. It
                // scores on stages 0 and 3, or on stage 2 past x 673; elsewhere it stays as it is.
                if (currentStage == 5) {
                    setObjectFrameSet(targetIndex, objectState[targetIndex][3]);
                } else if (((currentStage == 2) && (playerX > 673)) || (currentStage == 0) || (currentStage == 3)) {
                    setObjectState(targetIndex, ((byte) 4));
                }
            }

            pendingAction = -1;
            targetIndex = -1;
        }
    }

    /**
     * Single place where an object's lifecycle changes. It switches frames, drops the hold on
     * removal, may jump the script, and turns states 3 and 4 into penalties or awards shown as
     * text.
     */
    private void setObjectState(int idx, byte newState) {
        int points = 0;
        int type = (roomObjects[roomIndex][idx][0] & BYTE);

        // Repeating the current state, or changing a removed object, does nothing.
        if (objectState == null || objectState[idx][3] == newState || objectState[idx][3] == 5) return;
        objectState[idx][3] = newState;
        if (newState != 5) setObjectFrameSet(idx, newState);
        else if (idx == targetIndex) targetIndex = -1;

        // With flag 1, failure jumps the script to its second-to-last entry and stops it waiting.
        if (newState == 3 && objectFlags[idx][1]) {
            GameWorld.scriptIndex = (GameWorld.scriptParams.length - 2);
            GameWorld.scriptWaiting = false;
        }

        if (newState == 4 || newState == 3) {
            int sx = (objectState[idx][0] - cameraX);
            int sy = (objectState[idx][1] - cameraY);

            switch (type) {
                case 0:
                    points = (newState == 4) ? 5 : -5;
                    break;
                case 1:
                    points = (newState == 4) ? 25 : -25;
                    break;
                case 2:
                    points = (newState == 4) ? 15 : 0;
                    break;
                case 3:
                    break;
                case 4:
                    break;
                case 5:
                    // A type 5 scores 8 instead of 16 when the held object already has column 11
                    // set.
                    if (targetIndex != -1 && objectState[targetIndex][11] == 1 && newState == 4) {
                        points = 8;
                        break;
                    }
                    points = (newState == 4) ? 16 : -16;
                    break;
                case 6:
                    points = (newState == 4) ? 25 : -25;
                    break;
                case 7:
                    points = (newState == 4) ? 20 : -20;
                    // A type 7 that finishes removes every type-23 object directly, without going
                    // through this method.
                    for (int k = 0; k < objectState.length; ++k) {
                        if ((roomObjects[roomIndex][k][0] & BYTE) == 23)
                            objectState[k][3] = 5;
                    }
                    break;
                case 8:
                    points = (newState == 4) ? 15 : -15;
                    break;
                case 9:
                    points = (newState == 4) ? 10 : -10;
                    break;
                case 10:
                    points = (newState == 4) ? 50 : -50;
                    sx -= 57;
                    break;
                case 11:
                    points = (newState == 4) ? 10 : -10;
                    break;
                case 12:
                    points = (newState == 4) ? 10 : -10;
                    break;
                case 13:
                    points = (newState == 4) ? 25 : -25;
                    break;
                case 18:
                    points = (newState == 4) ? 5 : -5;
                    break;
                case 22:
                    points = (newState == 4) ? 5 : -5;
                    break;
                case 23:
                    points = -5;
            }

            // In timed mode every award or penalty is multiplied by 80, for example 25 becomes
            // 2000.
            if (GameWorld.timedMode) points *= 80;
            if (points != 0) GameWorld.addScore(points);
            // The text position is kept inside the screen; for example, sx -40 becomes 12.
            if (sx < 0) sx = 12;
            else if (sx > screenWidth) sx = (screenWidth - 12);
            if (sy < 0) sy = 12;
            else if (sy > screenHeight) sy = (screenHeight - 12);

            String text;

            if (points > 0) text = new String("+" + points);
            else text = new String("" + points);

            if (points != 0) SuperMIDlet.engine.showSpeech(text, sx, sy);
        }
    }

    /**
     * Returns an active type-2 object within 8 px horizontally and 30 px vertically of the
     * player's feet; when several match, the last one wins.
     */
    private static int findCollectible() {
        int found = -1;

        if (roomIndex < roomObjects.length && roomIndex != -1 && objectState != null) {
            for (int idx = 0; idx < roomObjects[roomIndex].length; ++idx) {
                int type;

                if (((type = (roomObjects[roomIndex][idx][0] & BYTE)) == 2) && (objectState[idx][3] < 3) && (objectState[idx][3] > 0) &&
                        (Math.abs(playerX - objectState[idx][0]) < 8) && (Math.abs(playerY - objectState[idx][1]) < 30)) {
                    found = idx;
                }
            }
        }
        return found;
    }

    /**
     * The left variant draws animation 1 of sprite 9, offset by facing; the other draws animation
     * 0 18 px to the right.
     */
    private void drawIcon(Graphics graphics, int x, int y, boolean left) {
        if (left)
            drawObject(graphics, 9, 1, (x + ((facing == 2) ? -18 : 8)), y);
        else {
            x += 18;
            drawObject(graphics, 9, 0, x, y);
        }
    }

    /**
     * Anchored at the top-right corner of the screen; GameWorld.modeIndex 0, 1 and 2 pick
     * animations 2, 3 and 4 of sprite 9.
     */
    public final void drawStatusIcon(Graphics graphics) {
        switch (GameWorld.modeIndex) {
            case 0:
                drawObject(graphics, 9, 2, screenWidth, 0);
                return;
            case 1:
                drawObject(graphics, 9, 3, screenWidth, 0);
                return;
            case 2:
                drawObject(graphics, 9, 4, screenWidth, 0);
        }
    }

    private static int findAimTarget(int y, int x) {
        // 16777215 serves as the no-target value; with nothing found, aimActive stays false and
        // drawAimLine runs the line to the screen edge instead.
        int bestX = 16777215;
        int halfW = -1;
        int halfH = -1;

        if (roomIndex > -1 && objectState != null) {
            for (int idx = 0; idx < roomObjects[roomIndex].length; ++idx) {
                if (((objectState[idx][3] == 1) || (objectState[idx][3] == 2)) && (objectHealth[idx] > 0)) {
                    byte type;

                    if (((type = (byte) (roomObjects[roomIndex][idx][0] & BYTE)) == 0) || (type == 12)) {
                        switch (type) {
                            case 0:
                                halfW = 4;
                                halfH = 6;
                                break;
                            case 12:
                                halfW = 3;
                                halfH = 8;
                        }

                        // Types 0 and 12 must line up with the arm height (type 0 within 6 px
                        // above its y, type 12 within 8 px either side), be fully on screen and
                        // lie in the facing direction; the one nearest the player in x wins.
                        if ((((type == 0) && (objectState[idx][1] - cameraY) > y) && ((objectState[idx][1] - cameraY - halfH) < y)) || ((type == 12) && (Math.abs((objectState[idx][1] - cameraY - y)) < halfH)))

                            if (((objectState[idx][0] - cameraX - halfW) > 0) && ((objectState[idx][0] - cameraX + halfW) < GameScreen.screenWidth))
                                if (((objectState[idx][0] < playerX) && (facing == 2)) || ((objectState[idx][0] > playerX) && (facing == 3))) {
                                    aimActive = true;
                                    int screenX = (objectState[idx][0] - cameraX);
                                    if (Math.abs(x - screenX) < Math.abs(x - bestX)) {
                                        bestX = screenX;
                                        aimIndex = idx;
                                    }
                                }
                    } else if ((type == 6) && ((objectState[idx][0] - cameraX) > 0) && ((objectState[idx][0] - cameraX) < GameScreen.screenWidth)) {
                        // Any visible type 6 takes the aim regardless of direction or height,
                        // replacing the current best; a later type 0 or 12 can still replace it by
                        // being nearer.
                        aimActive = true;
                        bestX = (objectState[idx][0] - cameraX);
                        aimIndex = idx;
                    }
                }
            }
        }
        return bestX;
    }

    /**
     * State 2 uses bytes 18-19, state 3 bytes 20-21, state 4 bytes 22-23, and any other state
     * bytes 16-17. The animation restarts each time.
     */
    private static void setObjectFrameSet(int idx, int newState) {
        int offset = 16;

        if (newState == 2) offset = 18;
        else if (newState == 3) offset = 20;
        else if (newState == 4) offset = 22;
        objectState[idx][9] = roomObjects[roomIndex][idx][offset] & BYTE;
        objectState[idx][10] = roomObjects[roomIndex][idx][offset + 1] & BYTE;
        objectState[idx][6] = 0;
        objectState[idx][7] = 0;
    }

    /**
     * No case ends with a break, so control falls through to the last test. Every listed state
     * therefore returns true for any weight below 6 and false for weight 6, as with types 0, 8 and
     * 19; unlisted states always return false. For example, state 1 with weight 3 fails the first
     * test but passes the second.
     */
    private static boolean drawnBeforePlayer(byte type, int state) {
        byte weight = unitWeights[type];

        switch (state) {
            case 1:
            case 2:
            case 4:
            case 40:
            case 41:
            case 42:
            case 43:
            case 45:
            case 47:
            case 59:
                if (weight < 2) return true;
            case 48:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
                if (weight < 4) return true;
            case 55:
            case 56:
                if (weight < 5) return true;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 20:
            case 21:
            case 22:
            case 23:
            case 44:
            case 46:
            case 49:
            case 57:
            case 58:
            case 61:
                if (weight < 6) return true;
        }
        return false;
    }

    /**
     * Fills every free effect slot with a burst at a random offset of up to ±19 px, then plays a
     * sound.
     */
    public final void spawnBurst(int x, int y, boolean shake) {
        for (int idx = 0; idx < effectKinds.length; ++idx) {
            spawnEffect(4, 9, x + random.nextInt() % 20, y + random.nextInt() % 20);
        }
        if (shake) GameWorld.wanderSteps = 6;
        SuperMIDlet.engine.playSound(((byte) 9), ((byte) 1), false);
    }

    /**
     * One small effect within ±4 px of the point.
     */
    private void spawnSparkle(int x, int y) {
        spawnEffect(4, 9, (x + (random.nextInt() % 5)), (y + (random.nextInt() % 5)));
    }

    private boolean inWaterColumn(int idx) {
        boolean inColumn = false;

        for (int other = 0; other < roomObjects[roomIndex].length; ++other) {
            int type = roomObjects[roomIndex][other][0] & BYTE;

            // A held object is first moved to the player.
            if ((targetIndex == idx)) {
                objectState[idx][0] = playerX;
                objectState[idx][1] = playerY;
            }

            // An object above y 84 scores through state 4.
            if (objectState[idx][1] < 84) setObjectState(idx, ((byte) 4));

            // Type-19 regions that are filling or in mode 1 contain the object when it lies
            // between their x edges, below their top and less than 30 px past their bottom.
            if ((type == 19) && ((objectState[other][10] == 1) || (objectState[other][9] == 1))) {
                if ((objectState[idx][0] > objectState[other][0]) && (objectState[idx][0] < objectState[other][4])) {
                    if ((objectState[idx][1] < (objectState[other][5] + 30)) && (objectState[idx][1] > objectState[other][1]))
                        inColumn = true;
                }
            }
        }
        return inColumn;
    }

    /**
     * The fill is waterLevel / levelHeight of the bar. The marker sits at 40, the level at
     * which a checkpoint finishes the stage.
     */
    private static void drawWaterGauge(Graphics graphics, int width, int height) {
        int barX = screenWidth - width - 5;
        int barY = (screenHeight - height) >> 1;
        // For example, a bar 160 tall with levelHeight 480 and waterLevel 240 fills 80 px, and the
        // marker sits 13 px up.
        int fillHeight = (height * waterLevel) / levelHeight;
        int markerHeight = (height * 40) / levelHeight;
        GameScreen.resetClip(graphics);
        graphics.setColor(12772850);
        graphics.fillRect(barX, barY, width, height);
        graphics.setColor(78714);
        graphics.fillRect(barX, (barY + height - fillHeight), width, fillHeight);
        graphics.setColor(0);
        graphics.drawRect(barX, barY, width, height);
        graphics.setColor(16448250);
        graphics.fillRect((barX - 2), (barY + height - markerHeight), (width + 4), 2);
        graphics.setColor(0);
        graphics.drawRect((barX - 2), (barY + height - markerHeight), (width + 4), 2);
    }

    /**
     * A 24 px bar centred 15 px above the object.
     */
    private static void drawHealthBar(Graphics graphics, int width, int idx) {
        int barX = (objectState[idx][0] - (width >> 1)) - cameraX;
        int barY = (objectState[idx][1] - cameraY) - 15;
        int fillWidth;

        // For type 12 the bar shows the damage taken, |health - 128|, rather than the health left;
        // for example, type 6 at health 64 fills 12 px.
        if ((roomObjects[roomIndex][idx][0] & BYTE) == 12) fillWidth = ((Math.abs(objectHealth[idx] - 128) * width) >> 7);
        else fillWidth = ((objectHealth[idx] * width) >> 7);
        GameScreen.resetClip(graphics);
        graphics.setColor(10031377);
        graphics.fillRect(barX, barY, width, 4);
        graphics.setColor(16716049);
        graphics.fillRect(barX, barY, fillWidth, 4);
        graphics.setColor(0);
        graphics.drawRect(barX, barY, width, 4);
        // Each drawn bar uses up one frame of hitFlash; health below 0 ends the flash at once.
        if (objectHealth[idx] < 0) hitFlash = 0;
        else --hitFlash;
    }

    /**
     * Makes every floor box count as solid again for resolveCollisions.
     */
    public static void resetLinks() {
        if (linkedState != null) {
            for (int idx = 0; idx < linkedState.length; ++idx) {
                linkedState[idx] = -1;
            }
        }
    }

    /**
     * Drops the room's object arrays and the hold, so drawing and updates act as if no room is
     * loaded until loadRoom runs.
     */
    public static void clearRoomState() {
        linkedState = null;
        objectState = null;
        targetIndex = -1;
        nearObjectIndex = -1;
    }
}
