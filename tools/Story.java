import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The story: the script (pf1 entry 1), the stage data of every map (entry 0), the rooms (entry 2)
 * and the maps (mapN.dat), as GameWorld.parseScript, GameDynamics.loadStageData,
 * GameDynamics.loadRoomData and GameWorld.loadMap read them. Written by MakeResources.
 */
class Story
{
	// ---------------------------------------------------------------------------------------
	// script builder

	static final ByteArrayOutputStream script = new ByteArrayOutputStream();
	static int entries = 0;

	/**
	 * Appends one script entry. Params are separated by spaces: "wN" is a u16le, any other number
	 * a byte.
	 */
	static void op(int opcode, String params)
	{
		ByteArrayOutputStream p = new ByteArrayOutputStream();
		for (String s : params.trim().split("\\s+"))
		{
			if (s.isEmpty())
				continue;
			if (s.startsWith("w"))
			{
				int v = Integer.parseInt(s.substring(1));
				p.write(v & 0xff);
				p.write((v >> 8) & 0xff);
			}
			else
				p.write(Integer.parseInt(s));
		}
		script.write(opcode);
		script.write(p.size());
		script.write(p.toByteArray(), 0, p.size());
		entries++;
	}

	static void op(int opcode)
	{
		op(opcode, "");
	}

	/** Fills the script with no-ops (a one-tick wait every 16th) up to entry index, which must not be passed. */
	static void at(int index)
	{
		if (entries > index)
			throw new IllegalStateException("script entry " + entries + " is past " + index);
		while (entries < index)
		{
			if (entries % 16 == 15)
				op(18, "1");
			else
				op(9);
		}
	}

	/** Loads map m and places the player at (x, y), floating, facing right, with the camera on him. */
	static void enter(int map, int x, int y)
	{
		op(0, "" + map);
		op(1, "w" + x + " w" + y + " 5 3");
		op(19);
		op(22);
	}

	/** Puts the player where the rooms expect him, shows the hint text (a dlgTitles index) and runs the room. */
	static void task(int text, int room)
	{
		op(1, P);
		op(6, "w" + text + " 1");
		op(8, "" + room);
	}

	// ---------------------------------------------------------------------------------------
	// rooms

	static final List<byte[]> rooms = new ArrayList<>();
	static ByteArrayOutputStream room;
	static int roomObjects;

	static int room()
	{
		room = new ByteArrayOutputStream();
		roomObjects = 0;
		rooms.add(null);
		return rooms.size() - 1;
	}

	/**
	 * Adds an object to the room begun last: type, position, velocity, appear/release/deadline
	 * ticks, links, the sprite (slot, anim) of states 0/1, 2, 3 and 4, and the flags.
	 */
	static void object(int type, int x, int y, int vx, int vy, int appear, int release, int deadline, int[] links, int[] sprites, int flags)
	{
		room.write(type);
		for (int v : new int[] { x, y, vx, vy, appear, release, deadline })
		{
			room.write((v >> 8) & 0xff);
			room.write(v & 0xff);
		}
		room.write(links.length);
		for (int l : links)
			room.write(l);
		for (int s : sprites)
			room.write(s);
		room.write(flags);
		roomObjects++;
		rooms.set(rooms.size() - 1, withHeader(room.toByteArray(), roomObjects));
	}

	static byte[] withHeader(byte[] objects, int count)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0);
		out.write(count);
		out.write(objects, 0, objects.length);
		return out.toByteArray();
	}

	// ---------------------------------------------------------------------------------------
	// stage data and maps

	static final List<byte[]> stages = new ArrayList<>();

	/** Stage data of the next map: water (waterLevel, rise, counter, pause), ledges and solid boxes (left, top, right, bottom). */
	static void stage(int waterLevel, int rise, int counter, int pause, int[][] walls, int[][] floors)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(waterLevel & 0xff);
		out.write(waterLevel >> 8);
		out.write(rise);
		out.write(counter);
		out.write(pause);
		for (int[][] boxes : new int[][][] { walls, floors })
		{
			out.write(boxes.length);
			for (int[] b : boxes)
				for (int v : b)
				{
					out.write(v & 0xff);
					out.write((v >> 8) & 0xff);
				}
		}
		stages.add(out.toByteArray());
	}

	/**
	 * A map of w x h tiles: sky from sheet A, and the solid boxes of its stage drawn as ground
	 * from sheet B (bit 7). objects are 5 bytes each: tile x, tile y, pixel offsets, mode and type, frame.
	 */
	static byte[] map(int w, int h, int sheetA, int sheetB, int[][] solid, int[][] objects)
	{
		return map(w, h, sheetA, sheetB, solid, new int[0][], objects);
	}

	/** The same, with boxes of sky tile 44 (on stage 5, sheet 2's tiles 44-50 show only in free-look). */
	static byte[] map(int w, int h, int sheetA, int sheetB, int[][] solid, int[][] hidden, int[][] objects)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(w);
		out.write(h);
		out.write(sheetA);
		out.write(sheetB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
			{
				int tile = (x + y) & 1;
				for (int[] b : hidden)
					if (inside(b, x, y))
						tile = 44;
				for (int[] b : solid)
					if (inside(b, x, y))
						tile = 0x80 | ((x + y) & 1);
				out.write(tile);
			}
		out.write(objects.length);
		for (int[] o : objects)
			for (int v : o)
				out.write(v);
		return out.toByteArray();
	}

	/** Hidden map objects of types 1, 3, 4 and 8, so that the sprite slots that the effects use are loaded. */
	static final int[][] EFFECT_SLOTS = { { 1, 1, 0, 1, 0 }, { 1, 1, 0, 3, 0 }, { 1, 1, 0, 4, 0 }, { 1, 1, 0, 8, 0 } };

	/** Whether tile (x, y) lies in the pixel box b (left, top, right, bottom). */
	static boolean inside(int[] b, int x, int y)
	{
		return x * 8 >= b[0] && x * 8 < b[2] && y * 8 >= b[1] && y * 8 < b[3];
	}

	// ---------------------------------------------------------------------------------------
	// the content

	/** Where op 1 puts the player before a room; the rooms' objects are placed around this point. */
	static final String P = "w200 w250 5 3";
	/** Sprites of states 0/1, 2, 3 and 4: slot 4, anims 0-3 (type 5 also shows anim 1 when the player is near). */
	static final int[] S = { 4, 0, 4, 1, 4, 2, 4, 3 };
	/** A parcel's sprites (type 5): anim 0, and 1 beside it while the player is near; 2, 3 and 4 for states 2, 3 and 4. */
	static final int[] PARCEL = { 4, 0, 4, 2, 4, 3, 4, 4 };
	static final int[] NONE = {};

	static void write() throws Exception
	{
		// Maps 0, 1, 3 and 5 share one layout: solid box 0 is a wall that a breakable object
		// removes, box 1 the ground; the ground and a platform carry ledges to stand on. Map 3
		// floods: its water rises in bursts until a pump stops it. Map 5 hides a way up in tiles
		// that free-look shows. Map 2 is a harbour: a dock, and calm water with its line at y 300
		// (a swell every 255 ticks); map 4 is a windy field, with a ledge at y 236 that the
		// dash back from past x 770 lands on.
		int[][] floors = { { 430, 200, 446, 320 }, { 0, 320, 1472, 576 } };
		int[][] walls = { { 0, 320, 1472, 328 }, { 60, 200, 180, 208 } };
		int[][] drawn = { floors[0], floors[1], walls[1] };
		int[][] dock = { { 0, 272, 380, 384 }, { 0, 360, 800, 384 } };
		int[][] field = { { 0, 320, 960, 384 } };
		int[][] ledges = { { 0, 320, 960, 328 }, { 500, 236, 700, 244 } };
		stage(0, 0, 0, 0, walls, floors);
		stage(0, 0, 0, 0, walls, floors);
		stage(84, 0, 0, 255, new int[][] { { 0, 272, 380, 280 } }, dock);
		stage(90, 1, 10, 40, walls, floors);
		stage(0, 0, 0, 0, ledges, field);
		stage(0, 0, 0, 0, walls, floors);
		MakeResources.write("map0.dat", map(184, 72, 0, 1, drawn, EFFECT_SLOTS));
		MakeResources.write("map1.dat", map(64, 48, 2, 1, drawn, EFFECT_SLOTS));
		MakeResources.write("map2.dat", map(100, 48, 2, 1, dock, EFFECT_SLOTS));
		MakeResources.write("map3.dat", map(64, 48, 3, 1, drawn, EFFECT_SLOTS));
		MakeResources.write("map4.dat", map(120, 48, 4, 1, new int[][] { field[0], ledges[1] }, EFFECT_SLOTS));
		MakeResources.write("map5.dat", map(64, 48, 2, 1, drawn, new int[][] { { 280, 40, 296, 200 } }, EFFECT_SLOTS));

		// rooms: type, x, y, vx, vy, appear, release, deadline, links, sprites, flags (bit0 waits
		// for release, bit1 failure ends the story, bit4 stays when done, bit5 target list, bit6
		// drawn when it appears)
		int target = room();
		object(0, 212, 230, 0, 0, 0, 0, 600, NONE, S, 0x60);
		int crate = room();
		object(11, 212, 230, 0, 0, 0, 0, 600, NONE, S, 0x60);
		int switchRoom = room();
		object(9, 200, 240, 0, 0, 0, 0, 900, new int[] { 1, 2 }, S, 0x60);
		object(10, 300, 200, 0, 0, 0, 0, 900, NONE, S, 0x60);
		object(8, 600, 100, 0xfffc, 0, 0, 0, 0, new int[] { 2 }, S, 0x61);
		int load = room();
		object(1, 200, 180, 0, 1, 0, 0, 900, NONE, S, 0x61);
		int parcel = room();
		object(5, 210, 255, 0, 0, 0, 0, 0, NONE, PARCEL, 0x60);
		int aim = room();
		object(12, 250, 226, 0, 0, 0, 0, 900, NONE, S, 0x60);
		int wall = room();
		object(6, 212, 230, 0, 0, 0, 0, 900, new int[] { 0 }, S, 0x20);
		int pump = room();
		object(13, 200, 240, 0, 0, 0, 0, 1200, NONE, S, 0x60);
		int valve = room();
		object(22, 200, 240, 0, 0, 3, 0, 900, new int[] { 1, 2 }, S, 0x60);
		object(19, 400, 200, 440, 220, 0, 0, 900, new int[] { 0 }, new int[] { 1, 0, 0, 0, 0, 0, 0, 0 }, 0);
		object(19, 460, 200, 500, 220, 0, 0, 900, NONE, new int[] { 0, 0, 0, 0, 0, 0, 0, 0 }, 0);
		int bomb = room();
		object(7, 200, 240, 0, 0, 0, 0, 900, NONE, S, 0x20);
		object(23, 280, 240, 0, 0, 0, 0, 900, NONE, S, 0x20);
		object(23, 360, 240, 0, 0, 0, 0, 900, NONE, S, 0x20);
		int door = room();
		object(9, 200, 240, 0, 0, 0, 0, 900, new int[] { 1 }, S, 0x60);
		object(23, 300, 240, 0, 0, 0, 0, 900, NONE, S, 0x20);
		int lastChance = room();
		object(0, 212, 230, 0, 0, 0, 0, 300, NONE, S, 0x62);
		// map 2: the parcel to carry past the barrier, a flyer to shoot (type 2) and one on the
		// way at the water line; then a buoy (type 3, never drawn) that marks the drop zone
		int delivery = room();
		object(5, 210, 255, 0, 0, 0, 0, 0, NONE, PARCEL, 0x70);
		object(2, 280, 235, 0, 0, 0, 0, 1500, NONE, S, 0x60);
		object(2, 620, 290, 0, 0, 0, 0, 1500, NONE, S, 0x60);
		int buoy = room();
		object(5, 210, 255, 0, 0, 0, 0, 0, NONE, PARCEL, 0x70);
		object(3, 740, 290, 0, 0, 0, 0, 0, NONE, S, 0x20);
		// map 4: a target on the ledge; a crate on the ground beside a post (type 4, no target)
		int ledge = room();
		object(0, 560, 215, 0, 0, 0, 0, 900, NONE, S, 0x60);
		int ground = room();
		object(11, 500, 300, 0, 0, 0, 0, 900, NONE, S, 0x60);
		object(4, 560, 300, 0, 0, 0, 0, 0, NONE, S, 0x40);
		// map 5: a parcel to carry up past y 84, and a water column (type 19) that spoils it
		int climb = room();
		object(5, 210, 255, 0, 0, 0, 0, 1200, NONE, PARCEL, 0x60);
		object(19, 150, 100, 260, 170, 0, 0, 50, NONE, new int[] { 1, 0, 0, 0, 0, 0, 0, 0 }, 0);

		// intro (scene 3): map 0, the overlay, a letterboxed pan; the only opcode 0xe is at 13
		op(0, "0");
		op(1, "w655 w250 5 3");
		op(2, "w625 w400");
		op(22);
		op(26, "0 20");
		op(4);
		op(27, "4 10 8 10 15 0");
		op(3, "w900 w400");
		op(3, "w625 w400");
		op(28);
		op(5);
		op(18, "5");
		at(13);
		op(14);

		// new game: the first part, on map 0. Fire starts it (opcode 17 in mode 1, before the first
		// checkpoint and the first text), so that in a demo, which ends every new game at once, its
		// end list and text page are drawn over the map and the story neither saves nor goes on.
		enter(0, 200, 250);
		op(17, "w180 w200 w220 w300 1");
		op(12);
		enter(0, 200, 250);
		op(6, "w23 1");
		op(6, "w24 255");
		op(8, "" + target);
		op(21);
		op(1, P);
		op(22);
		op(29, "3");
		task(25, crate);
		op(36);
		op(2, "w400 w250");
		op(18, "10");
		op(23);
		op(25, "3");
		op(30, "w0 w1 w5 w2");
		op(33);
		op(4);
		op(13, "w260 w250 9");
		op(5);
		op(1, P);
		op(6, "w26 1");
		op(32, switchRoom + " 0");
		task(28, parcel);
		op(26, "1 10");
		op(18, "5");

		// the tutorial (58-101), which soft key -1 skips
		at(58);
		op(1, P);
		op(19);
		op(6, "w29 1");
		op(17, "w260 w200 w320 w300 0");
		op(6, "w30 1");
		op(17, "w260 w200 w320 w300 1");
		op(6, "w31 1");
		op(24, "2 4 59 20");
		op(6, "w32 1");
		op(31, "2");
		op(6, "w33 1");
		at(102);
		enter(1, 200, 250);
		task(34, load);

		// level 1
		at(113);
		enter(1, 200, 250);
		task(35, aim);
		op(7, "w0 w6");
		op(20, "w0 w1");
		op(30, "w0 w1 w5 w11");
		at(133);
		op(12);

		// level 2: the harbour (map 2), whose barrier the aim target lifts; its pump after the
		// result, then the old rooms on map 1
		enter(2, 200, 250);
		task(49, delivery);
		task(50, buoy);
		task(35, aim);
		task(51, parcel);
		op(7, "w1 w7");
		op(20, "w0 w1");
		task(52, pump);
		enter(1, 200, 250);
		task(36, crate);
		task(27, load);
		task(37, door);

		// level 3: the flooding map
		at(168);
		enter(3, 200, 250);
		task(38, pump);
		task(28, parcel);
		op(7, "w2 w8");
		op(20, "w0 w1");
		at(206);
		op(12);
		enter(1, 200, 250);
		op(6, "w39 1");

		// level 4: the windy field (map 4); then the valve and the wall on map 1
		at(213);
		enter(4, 200, 250);
		task(47, ledge);
		task(48, ground);
		op(7, "w3 w9");
		op(20, "w0 w1");
		enter(1, 200, 250);
		task(40, valve);
		task(41, wall);
		at(253);
		op(12);
		enter(1, 200, 250);
		task(42, switchRoom);

		// level 5: map 5
		at(265);
		enter(5, 200, 250);
		task(43, bomb);
		task(44, lastChance);
		task(53, climb);
		op(7, "w4 w10");
		op(20, "w0 w1");
		at(336);
		op(12);
		enter(0, 200, 250);
		op(6, "w45 1");
		at(359);
		op(12);
		enter(0, 200, 250);
		op(6, "w46 255");
		op(35);
		op(34);
		op(7, "w0 w0 w6 w12");
		op(30, "w0 w1");

		ByteArrayOutputStream header = new ByteArrayOutputStream();
		header.write(entries & 0xff);
		header.write(entries >> 8);
		header.write(script.toByteArray(), 0, script.size());

		ByteArrayOutputStream stageData = new ByteArrayOutputStream();
		stageData.write(stages.size());
		for (byte[] s : stages)
			stageData.write(s, 0, s.length);

		ByteArrayOutputStream roomData = new ByteArrayOutputStream();
		roomData.write(rooms.size());
		for (byte[] r : rooms)
			roomData.write(r, 0, r.length);

		MakeResources.write("pf1", MakeResources.pack(List.of(stageData.toByteArray(), header.toByteArray(), roomData.toByteArray())));
	}
}
