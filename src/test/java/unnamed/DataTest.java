package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The packed data, the game's text and the more-games screen, as the running MIDlet reads them. */
public class DataTest {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void entriesAndSpriteBanksLoadFromThePackedData() throws Exception {
        // Entry 8 starts with the byte 1.
        PackedResourceStream stream = new PackedResourceStream(8);
        assertEquals(1, stream.read());
        stream.close();
        // A sound record, played as Client.SOUND_BASE + id.
        assertEquals('M', PackedResourceStream.readEntryBytes(Client.SOUND_BASE + 16)[0]);
        MapRegion units = Client.animations[0];
        assertTrue(units.getAnimFrameCount(17) > 6);
        // Frame bounds of the unit body, which Actor copies into its own bounds.
        assertArrayEquals(new int[] { -3, -13, 3, -3 }, units.getFrameBounds(0, 0, 0));
        // A terrain tile set, loaded per scene: one 32-pixel tile.
        assertArrayEquals(new int[] { 0, 0, 32, 32 }, new MapRegion(12).getFrameBounds(0, 0, 0));
    }

    @Test
    public void aTemplateIsFilledAtItsEscape() {
        CompactText text = new CompactText(32, 1);
        text.appendString(TextRenderer.getString(111, Client.language));
        // The number given to formatString replaces the escape in the template.
        assertEquals("Team 2 wins!", text.formatString("2").toString());
    }

    @Test
    public void aCharacterAbove127RoundTripsThroughTheCodePage() {
        CompactText text = new CompactText(8, 1);
        // The two characters are stored as the single bytes 0xE2 and 0x80 and decode back
        // unchanged.
        text.appendString("\u00e2\u20ac");
        assertEquals(0xE2, text.rawUnitAt(0));
        assertEquals(0x80, text.rawUnitAt(1));
        assertEquals("\u00e2\u20ac", text.toString());
        assertEquals("\u00e2\u20ac", new CompactText("\u00e2\u20ac").toString());
        // A character outside the code page is stored as '?'.
        assertEquals('?', CharMap.encode((short) 0x3A9));
    }

    @Test
    public void moreGamesShowsItsEntriesAndAKeyReturnsToTheMenu() {
        // Three steps down from the first menu entry reach the more-games entry.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertTrue(Phone.waitFor(() -> Client.screenMode == 2, 2000));
        assertTrue(Client.moreGames.isOpen());
        // The first raw byte of the loaded data.
        assertEquals('B', Client.moreGames.readByte(0));
        Phone.press(Phone.FIRE);
        // Any key closes the screen: the mode goes back to the menu and isOpen turns false.
        assertTrue(Phone.waitFor(() -> Client.screenMode == 0, 2000));
        assertTrue(!Client.moreGames.isOpen());
    }
}
