package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;

/**
 * The painter and font text is drawn with, and the string table of the packed data.
 */
final class TextRenderer
{

	static GraphicsPainter painter;
	static Font font;
	/**
	 * Entry 36 holds a u16 count, then per string a u16 length and that many single-byte units in
	 * the CharMap code page.
	 */
	private static String[] strings;

	static void setPainter(GraphicsPainter p) { painter = p; }

	static void setFont(Object f) { font = (Font)f; }

	/**
	 * The data carries one language, so language selects nothing; the table is read once.
	 */
	static String getString(int id, int language)
	{
		// Read on the first call only; if reading fails before the array is made, strings stays
		// null and the next call tries again.
		if (strings == null)
		{
			try {
				PackedResourceStream stream = new PackedResourceStream(36);
				// The mask reads the count as unsigned, so values above 32767 stay positive.
				strings = new String[stream.readLEShort() & 0xFFFF];
				for (int s=0;s < strings.length;s++)
				{
					StringBuffer text = new StringBuffer();
					for (int n = stream.readLEShort() & 0xFFFF;n > 0;n--)
					{
						short c = (short)stream.read();
						text.append((char)((c > 127) ? CharMap.decode(c) : c));
					}
					strings[s] = text.toString();
				}
				stream.close();
			}
			catch (IOException e) {  }
		}
		return strings[id];
	}
}
