import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Draws text with bitmap fonts, keeps the loaded texts as arrays of glyph indices and reads and
 * writes the save record. In those arrays -1 means a character without a glyph and 0x5c a manual
 * line break.
 */
public final class BitmapText
{
	/**
	 * Contains the mapped display names of the available languages.
	 */
	public static byte[][] languageNames;
	/**
	 * Contains the resource file names of the available languages.
	 */
	public static String[] languageFiles;	
	
	public static int languageCount;
	private byte[][] charToGlyph;
	private byte[][][] glyphTable;
	private byte[][] fontMetrics;
	private byte[] spaceGlyphs;
	private Image[] images;
	public static byte language;
	private static int linesOnPage;
	private static int startLine;
	public static byte[][] 	wrappedText;
	public static boolean	showLeftArrow;
	public static boolean	showRightArrow;
	private byte[][] menu;
	private byte[][] dialog;
	private byte[][] tabs;
	private byte[][] dlgTitles;

	/**
	 * Initializes the fonts and loads the text-resource.
	 */
	public final void initialize() 
	{
		// The fonts must be loaded first, since splitLines and mapBytes index the character table
		// that loadFonts fills.
		loadFonts();
		// Entry 0 of this package gives the menu lines before any language is chosen; setLanguage
		// replaces them.
		menu=splitLines(readChunk(0, "pf6"), 0);
		String s = null;

		// determine if the demo-mode is activated
		if ((s = SuperMIDlet.midlet.getAppProperty("Glu-Demo-Enabled")) != null)
		{
			if (s.trim().equals("true"))
			{
				System.out.println("DEMO activated!");
				SuperMIDlet.demoMode = true;
				SuperMIDlet.demoTexts = new byte[4][];

				// read other demo-strings
				s = SuperMIDlet.midlet.getAppProperty("Glu-Demo-Title");
				System.out.println("title: " + s);
				// Font 3 is used for mapping here, so the font package must define at least four
				// fonts.
				SuperMIDlet.demoTexts[0] = mapBytes(3, s.getBytes());
				s = SuperMIDlet.midlet.getAppProperty("Glu-Demo-Text");
				System.out.println("text: " + s);
				SuperMIDlet.demoTexts[1] = mapBytes(3, s.getBytes());
				s = SuperMIDlet.midlet.getAppProperty("Glu-Demo-Accept");
				System.out.println("accept: " + s);
				SuperMIDlet.demoTexts[2] = mapBytes(0, s.getBytes());
				s = SuperMIDlet.midlet.getAppProperty("Glu-Demo-Cancel");
				System.out.println("cancel: " + s);
				SuperMIDlet.demoTexts[3] = mapBytes(0, s.getBytes());					
			}
		}

		// retrieve fileName of textResource
		if ((s = SuperMIDlet.midlet.getAppProperty("Glu-Language")) != null)
		{
			if (s.trim().equals("multi.dat"))
			{
				// this is a multi-language resource, so the first byte is the number of languages
				// followed by the length-prefixed language names and then the length-prefixed resource names
				try
				{
					InputStream resource = getClass().getResourceAsStream("/multi.dat");
					// A single byte holds the language count, so there are at most 255 languages.
					languageCount = resource.read();
					languageNames = new byte[languageCount][];
					languageFiles = new String[languageCount];

					// Language ids are simply the indices 0 to count-1 in file order.
					GameWorld.selectMenuIds = new byte[languageCount];
					for (int i = 0 ; i < languageCount ; i++)
					{
						GameWorld.selectMenuIds[i] = (byte) i;
						// read the name of the language and map it to the menu font
						languageNames[i] = new byte[resource.read()];
						new DataInputStream(resource).readFully(languageNames[i]);
						languageNames[i] = mapBytes(0, languageNames[i]);
					}

					// read the resource names of the languages
					for (int i = 0 ; i < languageCount ; i++)
					{
						byte[] name = new byte[resource.read()];
						new DataInputStream(resource).readFully(name);
						languageFiles[i] = new String(name);
					}
					resource.close();
				}
				catch (Exception e) { }
			}
		}
		else
		{
			// there is no multi-language resource, so simply rely on 'lang.dat' being available
			languageCount = 1;
			languageNames = new byte[1][];
			languageFiles = new String[1];

			GameWorld.selectMenuIds = new byte[1];
			GameWorld.selectMenuIds[0] = 0;
			languageNames[0] = ".".getBytes();
			languageFiles[0] = "lang.dat";
			// Only this branch loads a language at once; with the multi-language table setLanguage
			// must still be called with one of its indices.
			setLanguage((byte) 0);
		}
	}

	/**
	 * Changes the current language used by switching the loaded text-resource.
	 * @param language The index of the language to use.
	 */
	public final void setLanguage(byte language)
	{
		// set the selected language
		BitmapText.language = language;

		// Entries of a language package are 0 menu, 1 dialog, 2 tabs and 3 dialog titles; only the
		// menu is mapped with font 0.
		byte[][][] entries = loadPackage( "/" + languageFiles[language]);

		menu = splitLines((entries[0][1]), 0);
		dialog = splitLines((entries[1][1]), 1);
		tabs = splitLines((entries[2][1]), 1);
		dlgTitles = splitLines((entries[3][1]), 1);
	}

	/**
	 * Reads all entries of the specified resource-package.
	 * @param packageName The name of the resource to read.
	 * @return Per entry its flag-byte and its contents, or null if the resource could not be read.
	 */
	public final byte[][][] loadPackage(String packageName)
	{
		// A package is one count byte, then per entry a 3-byte little-endian size and one flag
		// byte, then the entry bodies in the same order.
		byte[][][] entries = null;
		try
		{
			InputStream resource = getClass().getResourceAsStream(packageName);

			// The count is kept in a signed byte, so more than 127 entries gives a negative array
			// size and the method returns null.
			byte count = (byte) (resource.read() & 0xff);
			int[] headerSizes = new int[count];
			entries = new byte[count][2][];
			for (int i = 0 ; i < count ; i++)
			{
				entries[i][0] = new byte[1];
				for (int n = 0 ; n < 3 ; n++)
				{
					// The size bytes are little-endian: 0x10 0x02 0x00 gives 0x10 + (0x02 << 8) =
					// 528.
					headerSizes[i] |= ((resource.read() & 0xff) << (8 * n));
				}
				entries[i][0][0] = (byte) (resource.read() & 0xff);
			}

			for (int i = 0 ; i < count ; i++)
			{
				entries[i][1] = new byte[headerSizes[i]];
				new DataInputStream(resource).readFully(entries[i][1]);
			}
			resource.close();
		}
		catch (Exception ex)
		{
		}

		// Null when the resource is missing or the header cannot be read; a failure while reading
		// the bodies leaves the later entries null.
		return entries;
	}

	/**
	 * Helper method that is responsible for reading in the specified resource-package.
	 * @param number The index of the resource to return.
	 * @param packageName The name of the resource-package to read from.
	 * @return A byte-array containing the contents of the selected entry.
	 */
	public final byte[] readChunk(int number, String packageName)
	{
		// Reads only the requested entry; the others are skipped instead of being loaded.
		int i, k;
		byte[] data = null;

		try
		{
			// open the package
			Runtime.getRuntime().freeMemory();
			InputStream resource = getClass().getResourceAsStream(packageName);

			// determine number of files that are packaged
			byte count = (byte) (resource.read() & 0xff);
			byte[] flags = new byte[count];

			// read in the package header
			int[] headerSizes = new int[count];
			for (i = 0 ; i < count ; i++)
			{
				for (int n = 0 ; n < 3 ; n++)
				{
					headerSizes[i] |= ((resource.read() & 0xff) << (8 * n));
				}
				flags[i] = (byte)(resource.read() & 0xff);
			}

			data = new byte[headerSizes[number]];
			int offset = 0;

			// retrieve the correct resource from the package
			for (k = 0 ; k < number ; k++)
			{
				// The entry starts after the sum of the earlier sizes: with sizes 100, 40 and 7,
				// entry 2 starts 140 bytes after the header.
				offset += headerSizes[k];
			}
			// The skip is counted from the end of the header, which is where the stream stands
			// after reading it.
			resource.skip(offset);

			// read in data and return
			new DataInputStream(resource).readFully(data, 0, data.length);
			resource.close();
		}
		catch (Exception e) { }

		// Null when the resource or the entry cannot be read.
		return data;
	}

	/**
	 * Initializes the fonts. The supplied resource needs to be found on the classpath.
	 */
	private void loadFonts()
	{
		// In pf2 entry 0 holds the font definitions and entries 1 and 2 the images of fonts 0 and
		// 1; fonts 2 and 3 are drawn with font 1.
		images = new Image[3];

		// invoke helper-method that returns a byte-array that contains the binary fontData for the requested font
		byte[][][] fontData = loadPackage("/pf2");
		try
		{
			// retrieve the font images, stored after the font definitions
			for (int i = 0 ; i < 2 ; i++)
			{
				images[i] = Image.createImage(fontData[i + 1][1], 0, (fontData[i + 1][1]).length);
			}

			// initialize mapping that is used to map a character to the correct index of the selected font
			int pos = 0;
			byte[] data = fontData[0][1];

			// determine the number of fonts that are contained in this resource package
			byte count = data[pos++];
			glyphTable = new byte[count][][];
			charToGlyph = new byte[count][256];
			fontMetrics = new byte[count][];
			spaceGlyphs = new byte[count];
			for (int k = 0 ; k < count ; k++)
			{
				fontMetrics[k] = new byte[5];
				// retrieve height and character spacing of font
				fontMetrics[k][0] = data[pos++];
				fontMetrics[k][1] = data[pos++];

				// retrieve number of glyphs of this font and initialize acquired fontData-array
				byte glyphCount = data[pos++];
				glyphTable[k] = new byte[glyphCount][3];
				byte[] chars = new byte[glyphCount];

				for (int i = 0 ; i < glyphCount ; i++)
				{
					glyphTable[k][i][0] = data[pos++];
					glyphTable[k][i][1] = data[pos++];
					// The high nibble is the width and the low nibble the height, so 0x58 is a 5
					// by 8 glyph and no glyph exceeds 15 by 15.
					glyphTable[k][i][2] = data[pos++];
					chars[i] = data[pos++];
				}

				// clear the current bitmap containing info about which characters are defined
				for (int i = 0 ; i < charToGlyph[k].length ; i++)
				{
					// 0xff is -1 as a byte, which drawing, measuring and wrapping skip as a
					// missing glyph.
					charToGlyph[k][i] = (byte) 0xff;
				}

				// initialize mapping array with definitions included with mapped character
				for (byte i = 0 ; i < glyphCount ; i++)
				{
					charToGlyph[k][chars[i] & 0xff] = i;
					// remember the glyph index of the space character
					if (chars[i] == 0x20)
						spaceGlyphs[k] = i;
					// upper-case letters also serve their lower-case counterparts
					if ((chars[i] & 0xff) > 0x40 && (chars[i] & 0xff) < 0x5b)
					{
						// Codes 0x41 to 0x5a also fill 0x61 to 0x7a; when a font defines both
						// cases, whichever comes later in the list wins.
						charToGlyph[k][(chars[i] & 0xff) + 0x20] = i;
					}
				}
			}
		}
		catch (Exception ex) { }
	}

	/**
	 * Takes the supplied text and generates strings based on the supplied font.
	 * @param data The text to convert into strings.
	 * @param selectedFont The font whose character-table is used to map the lines.
	 * @return String-array containing the lines.
	 */
	private byte[][] splitLines(byte[] data, int selectedFont)
	{
		// Only text followed by CR LF becomes a line; anything after the last CR LF is not added.
		byte[][] lines = null;
		StringBuffer sb = null;

		try
		{
			Vector v = new Vector();
			sb = new StringBuffer();

			// loop through all read bytes and replace <CR> by end of line
			for (int i = 0 ; i < data.length ; i++)
			{
				// if <CR><LF> encountered look at it as end-of-line
				if (((data[i] & 0xff) == 0x0d) && ((data[i + 1] & 0xff) == 0x0a))
				{
					v.addElement(sb.toString());
					sb.setLength(0);
					// also discard 0x0A
					i++;
				}
				else
				{
					sb.append((char) (data[i] & 0xff));
				}
			}

			// convert Vector to array of String
			lines = new byte[v.size()][];
			for (int k = 0 ; k < lines.length ; k++)
			{
				// convert String to lower-case and map to our character-table
				lines[k] = mapBytes(selectedFont, ((String) v.elementAt(k)).toLowerCase().getBytes());
			}
		}
		catch (Exception e) { }

		return lines;
	}

	/**
	 * Maps the specified text using our own character-table.
	 * @param selectedFont The font that needs to be processed by the mapping.
	 * @param unprocessed The bytes that need to be processed.
	 * @return Contains the mapping of the supplied text.
	 */
	public final byte[] mapBytes(int selectedFont, byte[] unprocessed)
	{
		if (unprocessed == null)
			return null;

		// allocate buffer
		byte[] processed = new byte[unprocessed.length];

		// map each character to its correct symbol in our font, a backslash is kept as line-break
		for (int n = 0 ; n < unprocessed.length ; n++)
		{
			// The backslash stays 0x5c so wrapText can recognise it as a manual break.
			if (unprocessed[n] == 0x5c)
				processed[n] = unprocessed[n];
			else
				processed[n] = charToGlyph[selectedFont][unprocessed[n] & 0xff];
		}
		return processed;
	}

	/**
	 * Draws a particular line from a group of text-arrays
	 * @param graphics The graphics-object to use for drawing.
	 * @param selectedFont The font that have been chosen to draw the category with; 4 draws a language name.
	 * @param line The index of the desired line that needs to be drawn.
	 * @param x The x-position to draw at.
	 * @param y The top y-position to draw at.
	 * @param align The horizontal alignment of the text.
	 */
	public final int drawCategory(Graphics graphics, int selectedFont, int line, int x, int y, int align)
	{
		int width = 0;
		if (selectedFont== 4)
		{
			// Language names are always drawn with the glyphs of font 0; the value 4 only picks
			// the source array.
			width = drawGlyphs(graphics, 0, 0, languageNames[line], x, y, align);
		}
		else if (selectedFont== 0)
		{
			width = drawGlyphs(graphics, selectedFont, 0, menu[line], x, y, align);
		}
		else if (selectedFont== 1)
		{
			width = drawGlyphs(graphics, selectedFont, 0, dialog[line], x, y, align);
		}
		else if (selectedFont== 2)
		{
			width = drawGlyphs(graphics, selectedFont, 0, tabs[line], x, y, align);
		}
		else
		{
			width = drawGlyphs(graphics, selectedFont, 0, dlgTitles[line], x, y, align);
		}

		return width;
	}


	 /**
	 * Draws an array of glyph-indices using the glyph's information from the supplied character-map.
	 * @param graphics The graphics-object to use for drawing.
	 * @param selectedFont The font that needs to be used for drawing the glyphs.
	 * @param glyphs Contains the indices of the glyphs to draw.
	 * @param x The x-position to draw at.
	 * @param y The top y-position to draw at.
	 */
	public final int drawGlyphs(Graphics graphics, int selectedFont, int category, byte[] glyphs, int x, int y, int align)
	{
		return drawGlyphs(graphics, selectedFont, glyphs, x, y, align, 0, GameScreen.screenHeight);
	}

	/**
	 * clipT and clipH are compared with the top and bottom of each glyph row, so clipH is a bottom
	 * coordinate, not a height.
	 */
	public final int drawTextAt(Graphics g, int selectedFont, int textNumber, int x, int y, int align, int clipL, int clipT, int clipW, int clipH)
	{
		if (selectedFont == 0)
		{
			return drawGlyphs(g, selectedFont, menu[textNumber], x, y, align, clipT, clipH);
		}
		else if (selectedFont == 1)
		{
			return drawGlyphs(g, selectedFont, dialog[textNumber], x, y, align, clipT, clipH);
		}
		else if (selectedFont == 2)
		{
			return drawGlyphs(g, selectedFont, tabs[textNumber], x, y, align, clipT, clipH);
		}
		else
		{
			return drawGlyphs(g, selectedFont, dlgTitles[textNumber], x, y, align, clipT, clipH);
		}
	}
	/**
	 * Draws the lines of the current page of the wrapped text.
	 * @param graphics The graphics-object to use for drawing.
	 * @param x The x-position to draw at.
	 * @param y The top y-position of the first line.
	 * @param selectedFont The font that needs to be used for drawing the lines.
	 * @param align The horizontal alignment of the lines.
	 */
	public final void drawPage(Graphics graphics, int x, int y, int selectedFont, int align)
	{
		int lineHeight = getLineHeight(selectedFont);
		int k = startLine;
		// Draws at most linesOnPage lines, starting at startLine, each one line height below the
		// previous.
		for (int drawn = 0; k < wrappedText.length && drawn != linesOnPage; drawn++, k++)
		{
			drawGlyphs(graphics, selectedFont, 0, wrappedText[k], x, y + ((k - startLine) * lineHeight), align);
		}

		// The arrow flags match exactly the moves turnPage would still make.
		showLeftArrow = startLine != 0;
		showRightArrow = (startLine + linesOnPage) < wrappedText.length;
	}

	/**
	 * Wraps the specified text and prepares it to be shown page by page.
	 * @param textNumber The index of the text.
	 * @param width The width in pixels.
	 * @param height The height in pixels.
	 * @param selectedFont The index of the font that was used to wrap the lines.
	 */
	public final void setPage(int textNumber, int width, int height, int selectedFont)
	{
		wrappedText = wrapCategory(selectedFont, textNumber, width);
		// The page holds whole lines only: a height of 100 with a line height of 12 gives 8 lines.
		// A font of height 0 makes this divide by zero.
		linesOnPage = height / getLineHeight(selectedFont);
		startLine = 0;
	}

	/**
	 * Moves one page backward or forward in the wrapped text.
	 * @param direction 0 to move a page up, 1 to move a page down.
	 */
	public static void turnPage(byte direction)
	{
		switch (direction)
		{
			case 0:
				if (startLine != 0)
				{
					// startLine moves in whole pages from 0, so going back from a non-zero start
					// never goes below 0.
					startLine -= linesOnPage;
				}
				break;
			case 1:
				if ((startLine + linesOnPage) < wrappedText.length)
				{
					startLine += linesOnPage;
				}
				break;
		}
	}

	/**
	 * Draws an array of glyph-indices using the glyph's information from the supplied character-map.
	 * @param graphics The graphics-object to use for drawing.
	 * @param selectedFont The font that needs to be used for drawing the glyphs.
	 * @param glyphs Contains the indices of the glyphs to draw.
	 * @param x The x-position to draw at.
	 * @param y The top y-position to draw at.
	 */
	private int drawGlyphs(Graphics graphics, int selectedFont, byte[] glyphs, int x, int y, int align, int clipT, int clipH)
	{
		int size = 0;
		int height = 0;
		int w = 0;

		// fonts 2 and 3 use the glyphs of font 1
		if (selectedFont == 3 || selectedFont == 2)
			selectedFont = 1;
		// calculate size of text
		size = measureWidth(glyphs, selectedFont);

		// align horizontally: 1 centers the text, 2 aligns it to the right
		if (align == 1)
			x -= (size >> 1);
		else if (align == 2)
			x -= size;
		// iterate through characters
		for (int count = 0; count < (glyphs.length); count++)
		{
			// Missing glyphs are neither drawn nor counted in the x advance.
			if (glyphs[count] != -1)
			{
				// get offset of the glyph within the font image
				int offsetX = glyphTable[selectedFont][glyphs[count]][0] & 0xff;
				int offsetY = glyphTable[selectedFont][glyphs[count]][1] & 0xff;

				// get width and height
				w = (0xf0 & (glyphTable[selectedFont][glyphs[count]][2])) >> 4;
				height = glyphTable[selectedFont][glyphs[count]][2] & 0xf;

				// length of font height for correct clipping
				int len = fontMetrics[selectedFont][0];

				// don't draw the character if it is out of the allowed range
				if (y < clipT && y + len > clipT)
				{
					// The visible part starts at clipT, so the clip loses the rows above it.
					GameScreen.setClipRect(graphics, x, y + (clipT - y), w, height - (clipT - y));
					graphics.drawImage(images[selectedFont], x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
				}
				else if (y >= clipT && y + len <= clipH)
				{
					GameScreen.setClipRect(graphics, x, y, w, height);
					graphics.drawImage(images[selectedFont], x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
				}
				else if (y < clipH && y + len > clipH)
				{
					GameScreen.setClipRect(graphics, x, y, w, height - ((y + len) - clipH));
					graphics.drawImage(images[selectedFont], x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
				}
				// advance to next x-location
				x += w + fontMetrics[selectedFont][1];
			}
		}
		// The clip is always reset to the full screen, so a clip the caller set beforehand does
		// not survive.
		GameScreen.resetClip(graphics);

		// Returns the measured width, not the distance actually advanced.
		return size;
	}

	/**
	 * Calculates the width of the supplied text.
	 * @param glyphs Contains the indices of the glyphs to draw.
	 * @param selectedFont The font that needs to be used for drawing the glyphs.
	 */
	private int measureWidth(byte[] glyphs, int selectedFont)
	{
		// calculate width of the supplied mapped character-array
		int count;
		int width = 0;
		for (count = 0; count < glyphs.length; count++)
		{
			try
			{
				if (glyphs[count] != -1)
				{
					// Spacing is added after every glyph, including the last: three 5 pixel glyphs
					// with spacing 1 measure 18.
					width += ((0xf0 & (glyphTable[selectedFont][glyphs[count]][2])) >> 4) + fontMetrics[selectedFont][1];
				}
			}
			catch (Exception e) { }
		}

		return width;
	}

	/**
	 * Returns the height of one line for a particular font.
	 * @param selectedFont The font that needs to be used to get the font's height.
	 */
	public final int getLineHeight(int selectedFont)
	{
		// fonts 2 and 3 use the metrics of font 1
		if (selectedFont == 3 || selectedFont == 2)
			selectedFont = 1;
		// A font index beyond the loaded fonts gives a line height of 0.
		return selectedFont < fontMetrics.length ? fontMetrics[selectedFont][0] : 0;
	}

	/**
	 * Retrieves the specified line and wraps it using the supplied width.
	 * @param selectedFont The font that have been chosen to wrap the line with.
	 * @param category The index of the desired line that needs to be wrapped.
	 * @param maxWidth The maximum allowed width.
	 */
	public final byte[][] wrapCategory(int selectedFont, int category, int maxWidth)
	{
		if (selectedFont == 0)
		{
			return wrapText(selectedFont, menu[category], maxWidth);
		}
		else if (selectedFont==1)
		{
			return wrapText(selectedFont, dialog[category], maxWidth);
		}
		else if (selectedFont == 2)
		{
			// Tabs and titles wrap with the metrics of font 1, the same font they are drawn with.
			return wrapText(1, tabs[category], maxWidth);
		}
		else
		{
			return wrapText(1, dlgTitles[category], maxWidth);
		}
	}


	/**
	 * Takes the supplied line of text and wraps it into multiple rows.
	 * @param selectedFont The index of the font that needs to be used while wrapping the line.
	 * @param text The text that needs to be wrapped.
	 * @param maxWidth The maximum allowed width.
	 */
	public final byte[][] wrapText(int selectedFont, byte[] text, int maxWidth)
	{
		int i, lineEnd = 0, p = 0, currentWidth = 0, n = 0;
		boolean skipBreak = true;
		byte[][] lines = null;

		try
		{
			// process text twice: first time to count lines, second time to split text
			for (int pass = 0; pass < 2; pass++)
			{
				// set pointer to start of text
				p = 0;

				// reset index within lines
				n = 0;

				// iterate through all characters in the line
				for (i = 0; i < text.length; i++)
				{
					if (text[i] != -1 && text[i] != 0x5c)
					{
						currentWidth += ((0xf0 & (glyphTable[selectedFont][text[i]][2])) >> 4) + fontMetrics[selectedFont][1];
					}

					// check whether the maximum width has been reached or a manual CR has been encountered
					if ((currentWidth > maxWidth) || (text[i] == 0x5c) || (i == text.length - 1))
					{
						lineEnd = 0;
						skipBreak = true;

						// if a manual CR was the reason, just add the whole line to the array
						if (text[i] == 0x5c)
						{
							// The backslash is left out of the line and then skipped because
							// skipBreak stays true.
							lineEnd = i;

							// if the end of the text has been reached, the whole string needs to be added
						}
						else if (i == text.length - 1)
						{
							lineEnd = i + 1;
						}
						else
						{
							int maxStart = i - 1;
							int j;

							// move backward until either a whitespace or the start of the text is hit
							for (j = maxStart; j > p; j--)
							{
								// Searches back towards the line start for a space glyph to break
								// at.
								if (text[j] == spaceGlyphs[selectedFont])
									break;
							}

							// if no whitespace has been found, just cut in the middle of the word
							if (j != p)
								maxStart = j;
							// cut the text right before the whitespace
							lineEnd = maxStart;

							// see if space was detected, if not, don't skip character
							if (text[j] != spaceGlyphs[selectedFont])
								skipBreak = false;
						}

						// only construct actual lines if second pass is being done
						if (pass == 1)
						{
							// allocate array for storage of line
							lines[n] = new byte[lineEnd - p];

							// copy relevant characters to buffer
							for (int m = p; m < lineEnd; m++)
								if (text[m] != 0x5c)
									lines[n][m - p] = text[m];
						}

						// set next starting point in text
						n++;

						// set current width being displayed
						currentWidth = 0;

						// prepare starting point for next line of separated text
						if (!skipBreak)
							p = lineEnd;
						else
							p = lineEnd + 1;

						// continue scanning from the new starting point (the loop's i++ brings i to p)
						i = p - 1;
					}
				}

				// allocate enough space to store the list of lines
				if (pass == 0)
					lines = new byte[n][];
			}
		}
		catch (Exception e) { }

		return lines;
	}

	/**
	 * Loads the contents of the savedata from the record-store and returns them.
	 * @return The array containing the read data. Is null if no data exists within the record-store.
	 */
	public static byte[] loadSaveData()
	{
		// load contents of savestate
		RecordStore r;
		// The save data is record 1 of the store "s"; the result is null when the store does not
		// exist.
		byte[] d = null;

		try
		{
			r = RecordStore.openRecordStore("s", false);
			d = r.getRecord(1);
			r.closeRecordStore();
		}
		catch (Exception e) { }

		// return array or null if no savestate existed
		return d;
	}

	/**
	 * Saves the data contained in the supplied array and only updates the field for which the flag is set to true.
	 * @param d The data that needs to be written to the record-store.
	 * @param write Flag-array containing a flag that indicates whether the field should be updated.
	 */
	static void saveData(byte[] d, boolean[] write)
	{
		// A true flag takes the new byte from d; a false flag keeps the saved byte at that
		// position, or 0 if there is none. Both arrays are changed in place.
		RecordStore r;

		byte[] saved = null;

		// retrieve existing savedata
		try
		{
			r = RecordStore.openRecordStore("s", false);
			saved = r.getRecord(1);
			r.closeRecordStore();
		}
		catch (Exception e) { }

		// if there is saved data, only overwrite the fields that need to be updated
		if (saved != null)
		{
			try
			{
				// The store is deleted and created anew, so addRecord gives the single record id 1
				// again, which loadSaveData reads.
				RecordStore.deleteRecordStore("s");
			}
			catch (Exception e) { }

			// only do the update for the relevant fields
			int i;
			for (i = 0; i < d.length; i++)
			{
				// Positions beyond the end of the saved record cannot be restored and become 0
				// unless flagged.
				if (!write[i] && i < saved.length)
				{
					d[i] = saved[i];
					// Marking the restored byte as written keeps the loop below from zeroing it.
					write[i] = true;
				}
			}
		}

		for (int n = 0; n < d.length; n++)
		{
			if (write[n] == false)
				d[n] = 0;
		}

		// create record-store (if it didn't exist already) and overwrite data
		try
		{
			r = RecordStore.openRecordStore("s", true);
			r.addRecord(d, 0, d.length);
			r.closeRecordStore();
		}
		catch (Exception e) { }
	}
}
