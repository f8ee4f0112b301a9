package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Platform helpers: the running MIDlet, the resource folder, full reads and skips, image
 * creation and the code page of single-byte texts.
 */
public final class CharMap
{

	static MIDlet midlet;
	/**
	 * Prefix after "/" of the packed resource files; "" puts them at the jar root.
	 */
	static String resourceDir;
	/**
	 * Unicode of the single-byte units 128..255 (Windows-1252; its five unused units stay as they
	 * are).
	 */
	private static final String codePage =
		"\u20ac\u0081\u201a\u0192\u201e\u2026\u2020\u2021\u02c6\u2030\u0160\u2039\u0152\u008d\u017d\u008f"
		+ "\u0090\u2018\u2019\u201c\u201d\u2022\u2013\u2014\u02dc\u2122\u0161\u203a\u0153\u009d\u017e\u0178"
		+ "\u00a0\u00a1\u00a2\u00a3\u00a4\u00a5\u00a6\u00a7\u00a8\u00a9\u00aa\u00ab\u00ac\u00ad\u00ae\u00af"
		+ "\u00b0\u00b1\u00b2\u00b3\u00b4\u00b5\u00b6\u00b7\u00b8\u00b9\u00ba\u00bb\u00bc\u00bd\u00be\u00bf"
		+ "\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf"
		+ "\u00d0\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d7\u00d8\u00d9\u00da\u00db\u00dc\u00dd\u00de\u00df"
		+ "\u00e0\u00e1\u00e2\u00e3\u00e4\u00e5\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef"
		+ "\u00f0\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f7\u00f8\u00f9\u00fa\u00fb\u00fc\u00fd\u00fe\u00ff";

	public static void init(MIDlet m)
	{
		midlet = m;
		resourceDir = "";
	}

	static GraphicsPainter getPainter() { return new GraphicsPainter(); }

	/**
	 * Skips exactly n bytes unless the stream ends first; a skip that moves nothing falls back to
	 * read.
	 */
	static long skip(InputStream in, long n) throws IOException
	{
		long done = 0;
		while (done < n)
		{
			long k = in.skip(n - done);
			// skip() may return 0 before the end, so one byte is read to tell a stall from the end
			// of the stream, and that byte still counts as skipped.
			if (k <= 0) { if (in.read() < 0) break; k = 1; }
			done += k;
		}
		return done;
	}

	/**
	 * Reads until len bytes are in; -1 only when the stream ends before the first byte.
	 */
	static int read(InputStream in, byte[] b, int off, int len) throws IOException
	{
		int done = 0;
		while (done < len)
		{
			int k = in.read(b, off + done, len - done);
			// A short read returns the bytes that did arrive, so a caller can compare the count
			// with len.
			if (k < 0) return (done == 0) ? -1 : done;
			done += k;
		}
		return done;
	}

	/**
	 * The rest of the stream must be one PNG; available() is exact for a PackedResourceStream.
	 */
	static ImageHolder readImage(InputStream in) throws IOException
	{
		byte[] data = new byte[in.available()];
		read(in, data, 0, data.length);
		return createImage(data, 0, data.length);
	}

	static ImageHolder createImage(byte[] data, int off, int len)
	{
		ImageHolder holder = new ImageHolder();
		holder.setImage(Image.createImage(data, off, len));
		return holder;
	}

	/**
	 * With processAlpha true, each pixel keeps the alpha in the top byte of its ARGB value.
	 */
	static ImageHolder createTile(int[] argb, int w, int h, int flags)
	{
		ImageHolder holder = new ImageHolder();
		holder.setImage(Image.createRGBImage(argb, w, h, true));
		return holder;
	}

	/**
	 * The data carries one code page, so every mode selects it.
	 */
	static void setMode(int mode)
	{
	}

	/**
	 * code must be 128..255, or the index is out of range and charAt throws. Example: 0x80 gives
	 * U+20AC.
	 */
	static short decode(short code) { return (short)codePage.charAt(code - 128); }

	static short encode(short unicode)
	{
		// Only units 128..255 are in the table, so a character below 128 also comes back as '?'.
		// Example: U+00E9 gives 0xE9.
		int i = codePage.indexOf((char)unicode);
		return (short)((i < 0) ? '?' : i + 128);
	}
}
