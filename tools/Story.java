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

	/** Stage data of the next map: water (energy, rise, counter, pause), ledges and solid boxes (left, top, right, bottom). */
	static void stage(int energy, int rise, int counter, int pause, int[][] walls, int[][] floors)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(energy & 0xff);
		out.write(energy >> 8);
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
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(w);
		out.write(h);
		out.write(sheetA);
		out.write(sheetB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
			{
				int tile = (x + y) & 1;
				for (int[] b : solid)
					if (x * 8 >= b[0] && x * 8 < b[2] && y * 8 >= b[1] && y * 8 < b[3])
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

	// ---------------------------------------------------------------------------------------
	// the content

	static void write() throws Exception
	{
		int[][] ground0 = { { 0, 480, 1472, 576 } };
		stage(0, 0, 0, 0, new int[0][], ground0);
		MakeResources.write("map0.dat", map(184, 72, 0, 1, ground0, EFFECT_SLOTS));

		int target = room();
		object(0, 720, 440, 0, 0, 0, 0, 300, new int[0], new int[] { 4, 0, 4, 1, 4, 2, 4, 3 }, 0x60);

		// intro: map 0, the overlay, a pan; the first opcode 0xe at 13 opens the main menu
		op(0, "0");
		op(1, "w655 w480 5 3");
		op(2, "w625 w400");
		op(22);
		op(26, "0 20");
		op(3, "w900 w400");
		op(18, "10");
		at(13);
		op(14);
		// new game
		op(12);
		enter(0, 655, 480);
		op(6, "w23 1");
		op(8, "" + target);
		at(360);
		op(34);
		op(7, "w0 w0 w0 w1");
		op(30, "w0 w1 w0 w1");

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
