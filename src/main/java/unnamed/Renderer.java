package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Draws the more-games screen: a title and the entries of /moregames, one entry per line of
 * single-byte text in the CharMap code page, ended by the first zero byte.
 */
final class Renderer
{

	private int width;
	private int height;
	/**
	 * Five items; slot 2 is the title String, the other slots are not drawn.
	 */
	private Object[] values;
	/**
	 * The whole file as loaded, including any bytes after the first zero.
	 */
	private byte[] data;
	private Vector entries;
	private boolean open;
	/**
	 * Set from opening until the screen is first drawn.
	 */
	private boolean busy;
	/**
	 * Opened from the main menu ("mnu"): every entry is listed; otherwise only the first one.
	 */
	private boolean fromMenu;

	Renderer(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	void write(String text) { if (text.equals("mnu")) fromMenu = true; }

	void reset()
	{
		open = false;
		fromMenu = false;
	}

	boolean isBusy() { return busy; }

	void draw(GraphicsPainter painter)
	{
		Graphics g = painter.graphics;
		int line = g.getFont().getHeight() + 2;
		g.setColor(0x000000); g.fillRect(0, 0, width, height);
		g.setColor(0xFFFFFF);
		g.drawString((String)values[2], width >> 1, 4, Graphics.TOP|Graphics.HCENTER);
		g.drawLine(4, 6 + line, width - 4, 6 + line);
		// Outside the menu only entry 0 is drawn, so the data must hold at least one line ended by
		// '\n'.
		int count = fromMenu ? entries.size() : 1;
		// Entry e sits at y = 10 + line * (e + 1); with a 12-pixel font, line is 14 and entry 0 is
		// at 24, below the rule at 20.
		for (int e=0;e < count;e++) g.drawString((String)entries.elementAt(e), 8, 10 + line * (e + 1), Graphics.TOP|Graphics.LEFT);
		busy = false;
	}

	void setValues(Object[] values) { this.values = values; }

	byte readByte(int index) { return data[index]; }

	void loadEntries(byte[] data)
	{
		this.data = data;
		entries = new Vector();
		StringBuffer text = new StringBuffer();
		// Only text followed by '\n' becomes an entry; text after the last newline is not added.
		for (int b=0;b < data.length && data[b] != 0;b++)
		{
			// The mask keeps bytes 128 to 255 positive so they go through CharMap.
			short c = (short)(data[b] & 0xFF);
			if (c == '\n') { entries.addElement(text.toString()); text.setLength(0); }
			else text.append((char)((c > 127) ? CharMap.decode(c) : c));
		}
		open = true;
		busy = true;
		// Cleared on every load, so write("mnu") only counts if it comes after loadEntries.
		fromMenu = false;
	}

	boolean isOpen() { return open; }
}
