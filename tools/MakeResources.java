import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the game's data files into src/main/resources, in the formats that the game's readers
 * take (see the comments of BitmapText, GameWorld and GameDynamics): fonts, texts, script, rooms,
 * stage data, maps, sprites, sounds and the splash. Art is a flat-coloured placeholder, except the
 * glyphs, which are rendered from a font of this machine so that the texts can be read.
 *
 * Run from the project's root: java tools/MakeResources.java
 * The texts come from tools/lang/LANG/{menu,dialog,tabs,titles}.txt, one line per text index.
 */
public class MakeResources
{
	static final File OUT = new File("src/main/resources");
	/** The languages of multi.dat: display name and text folder. */
	static final String[][] LANGUAGES = { { "ENGLISH", "en" }, { "DEUTSCH", "de" } };

	public static void main(String[] args) throws Exception
	{
		OUT.mkdirs();
		writeFonts();
		writeTexts();
		writeObjectImages();
		writeTiles();
		writeSprites();
		writeSounds();
		write("glu.png", png(128, 64, 0x2050a0));
		Story.write();
	}

	// ---------------------------------------------------------------------------------------
	// containers and images

	/** A package as BitmapText.loadPackage reads it: count, then size (u24le) and flag per entry, then the bodies. */
	static byte[] pack(List<byte[]> entries)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(entries.size());
		for (byte[] e : entries)
		{
			out.write(e.length & 0xff);
			out.write((e.length >> 8) & 0xff);
			out.write((e.length >> 16) & 0xff);
			out.write(0);
		}
		for (byte[] e : entries)
			out.write(e, 0, e.length);
		return out.toByteArray();
	}

	static void write(String name, byte[] data) throws Exception
	{
		try (FileOutputStream out = new FileOutputStream(new File(OUT, name)))
		{
			out.write(data);
		}
	}

	static byte[] png(BufferedImage image) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** A placeholder image of one flat colour. */
	static byte[] png(int w, int h, int rgb) throws Exception
	{
		return png(image(w, h, rgb));
	}

	/** The same, as an image to draw on. */
	static BufferedImage image(int w, int h, int rgb)
	{
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		g.dispose();
		return image;
	}

	// ---------------------------------------------------------------------------------------
	// /pf2: four fonts with the same glyphs, glyph i showing character i (0x00-0x5b), and the image
	// of font 0 and of font 1 (white letters with a black outline, readable on any panel)

	static final int GLYPHS = 0x5c, CELL_W = 10, CELL_H = 11, LINE_HEIGHT = 11;

	static void writeFonts() throws Exception
	{
		BufferedImage sheet = new BufferedImage(16 * CELL_W, ((GLYPHS + 15) / 16) * CELL_H, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = sheet.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setFont(new Font("DejaVu Sans", Font.BOLD, 10));
		int[] widths = new int[GLYPHS];
		for (int c = 0x21; c < GLYPHS; c++)
		{
			int x = (c % 16) * CELL_W, y = (c / 16) * CELL_H;
			String s = String.valueOf((char) c);
			g.setColor(Color.BLACK);
			for (int dx = 0; dx <= 2; dx++)
				for (int dy = 0; dy <= 2; dy++)
					g.drawString(s, x + dx, y + dy + 8);
			g.setColor(Color.WHITE);
			g.drawString(s, x + 1, y + 9);
			widths[c] = Math.min(CELL_W, g.getFontMetrics().charWidth(c) + 2);
		}
		g.dispose();
		widths[0x20] = 4;

		ByteArrayOutputStream defs = new ByteArrayOutputStream();
		defs.write(4);
		for (int f = 0; f < 4; f++)
		{
			defs.write(LINE_HEIGHT);
			defs.write(0);
			defs.write(GLYPHS);
			for (int c = 0; c < GLYPHS; c++)
			{
				defs.write((c % 16) * CELL_W);
				defs.write((c / 16) * CELL_H);
				defs.write((widths[c] << 4) | CELL_H);
				defs.write(c);
			}
		}
		byte[] image = png(sheet);
		write("pf2", pack(List.of(defs.toByteArray(), image, image)));
	}

	// ---------------------------------------------------------------------------------------
	// texts: multi.dat, one package per language, and pf6 (the menu before a language is chosen)

	static byte[] lines(File file) throws Exception
	{
		// each line ends with CR LF; the game lower-cases the text and maps it to the font's glyphs
		StringBuilder sb = new StringBuilder();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.US_ASCII))
			sb.append(line).append("\r\n");
		return sb.toString().getBytes(StandardCharsets.US_ASCII);
	}

	static void writeTexts() throws Exception
	{
		ByteArrayOutputStream multi = new ByteArrayOutputStream();
		multi.write(LANGUAGES.length);
		for (String[] l : LANGUAGES)
		{
			multi.write(l[0].length());
			multi.write(l[0].getBytes(StandardCharsets.US_ASCII));
		}
		for (String[] l : LANGUAGES)
		{
			String name = l[1] + ".dat";
			multi.write(name.length());
			multi.write(name.getBytes(StandardCharsets.US_ASCII));
			List<byte[]> entries = new ArrayList<>();
			for (String part : new String[] { "menu", "dialog", "tabs", "titles" })
				entries.add(lines(new File("tools/lang/" + l[1] + "/" + part + ".txt")));
			write(name, pack(entries));
		}
		write("multi.dat", multi.toByteArray());
		write("pf6", pack(List.of(lines(new File("tools/lang/en/menu.txt")))));
	}

	// ---------------------------------------------------------------------------------------
	// /pf3: frame tables of the object types 0-9, object images, UI images and overlays

	/** A frame table: count, then srcX, srcY, w, h per frame; every frame is the whole 16x16 image. */
	static byte[] frames(int count)
	{
		byte[] data = new byte[1 + count * 4];
		data[0] = (byte) count;
		for (int i = 0; i < count; i++)
		{
			data[1 + i * 4 + 2] = 16;
			data[1 + i * 4 + 3] = 16;
		}
		return data;
	}

	static void writeObjectImages() throws Exception
	{
		List<byte[]> e = new ArrayList<>();
		for (int type = 0; type < 10; type++)
			e.add(frames(64));
		e.add(new byte[0]);
		e.add(new byte[0]);
		e.add(png(16, 16, 0x808080));  // 0xc: map object type 0
		e.add(png(16, 16, 0x60a060));  // 0xd: map object type 2
		e.add(png(16, 16, 0xa06060));  // 0xe: map object type 6
		e.add(new byte[0]);
		e.add(new byte[0]);
		e.add(png(67, 8, 0xe0c060));   // 0x11: border bar and arrows
		e.add(png(120, 40, 0x3060c0)); // 0x12: title above the main menu
		e.add(new byte[0]);
		e.add(png(176, 16, 0x404060)); // 0x14: result panel header band
		e.add(new byte[0]);
		e.add(new byte[0]);
		e.add(png(128, 64, 0x204060)); // 23: overlay 0 (intro)
		e.add(png(128, 64, 0x602040)); // 24: overlay 1 (story)
		write("pf3", pack(e));
	}

	// ---------------------------------------------------------------------------------------
	// /pf4: tile sheets, 11 columns of 8x8 tiles; sheet 2's row 4 (tiles 44-54) is lighter, so
	// that the tiles that stage 5 shows only in free-look stand out there

	static void writeTiles() throws Exception
	{
		int[] colours = { 0x101830, 0x806040, 0x304060, 0x406030, 0x503050 };
		List<byte[]> e = new ArrayList<>();
		for (int c : colours)
			e.add(png(88, 96, c));
		BufferedImage sheet = image(88, 96, colours[2]);
		Graphics2D g = sheet.createGraphics();
		g.setColor(new Color(0x70a0d0));
		g.fillRect(0, 32, 88, 8);
		g.dispose();
		e.set(2, png(sheet));
		write("pf4", pack(e));
	}

	// ---------------------------------------------------------------------------------------
	// /pf5: sprite slots 0, 1, 3, 4, 5, 6, 8, 9 as (PNG, frame data), the indicator sheet and the
	// water tile

	/** Frame data: anims x subs sub-frames with delay, one layer of part 0 at (offX, offY), one part w x h. */
	static byte[] anims(int anims, int subs, int delay, int w, int h, int offX, int offY)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(anims);
		for (int a = 0; a < anims; a++)
		{
			out.write(subs);
			out.write(1);
			for (int s = 0; s < subs; s++)
			{
				out.write(delay);
				out.write(0);
				out.write(offX);
				out.write(offY);
			}
		}
		out.write(1);
		out.write(new byte[] { 0, 0, 0, 0, (byte) w, (byte) h }, 0, 6);
		return out.toByteArray();
	}

	static void writeSprites() throws Exception
	{
		List<byte[]> e = new ArrayList<>();
		e.add(png(16, 32, 0xe04040));                    // slot 0: the player
		e.add(anims(52, 6, 1, 16, 32, 8, 32));
		int[] colours = { 0x40e040, 0xe0e040, 0xe08020, 0x40e0e0, 0xe040e0, 0x4080ff, 0xffffff };
		for (int c : colours)                               // slots 1, 3, 4, 5, 6, 8, 9
		{
			e.add(png(16, 16, c));
			e.add(anims(32, 2, 2, 16, 16, 8, 8));
		}
		e.add(png(30, 30, 0xffff00));                    // target indicators
		e.add(png(16, 16, 0x2040c0));                    // water
		write("pf5", pack(e));
	}

	// ---------------------------------------------------------------------------------------
	// /pf0: sounds 0-4, each a short MIDI tune

	static byte[] midi(int note)
	{
		return new byte[] { 0x4d, 0x54, 0x68, 0x64, 0, 0, 0, 6, 0, 0, 0, 1, 0, 0x60,
			0x4d, 0x54, 0x72, 0x6b, 0, 0, 0, 0x0c,
			0, (byte) 0x90, (byte) note, 0x40, 0x60, (byte) 0x80, (byte) note, 0x40, 0, (byte) 0xff, 0x2f, 0 };
	}

	static void writeSounds() throws Exception
	{
		List<byte[]> e = new ArrayList<>();
		for (int i = 0; i < 5; i++)
			e.add(midi(60 + i * 4));
		write("pf0", pack(e));
	}
}
