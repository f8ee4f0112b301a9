/*
 * Sets up a full-screen surface listing the bundled moregames entries, with the third item value
 * marked as the more-games item and the character map switched to mode 4.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class MoreGamesScreen extends SurfaceWrapper implements unnamed.GameConstants
{

	
	MoreGamesScreen() { super(GameConstants.SCREEN_WIDTH,GameConstants.SCREEN_HEIGHT); }

	
	public final void showMoreGames(boolean show)
	{
		Object values[] = new Object[5]; for (int c=0;c < values.length;c++) values[c] = Client.defaultItem; values[2] = Client.moreGamesItem; setValues(values);
		unnamed.CharMap.setMode(4); byte text[] = new byte[1024];
		try {
			// A single read takes at most 1024 bytes, and any bytes left unread stay zero.
			InputStream is = getClass().getResourceAsStream("/moregames"); is.read(text); is.close(); }
		catch (IOException e) {  }
		unnamed.PackedResourceStream.closeCache(); loadEntries(text); if (!show) write("mnu");
	}



}
