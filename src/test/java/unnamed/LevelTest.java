package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A level battle: the level's units and script events come from the data and act. */
public class LevelTest {
    @Test
    public void theFirstLevelRunsItsScript() {
        Phone.start();
        // Two steps down pick the level battle; the second FIRE starts its first level.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertTrue(Phone.waitFor(() -> Client.screenMode == 7, 10000));
        assertEquals(1, Client.gameMode);
        // The script locks the input, pans the camera, then shows its dialog.
        assertTrue(Client.inputBlocked);
        assertTrue(Phone.waitFor(() -> Client.gameState == 11, 5000));
        // activeDialog holds an Integer; equals compares by value and is false while it is null.
        assertTrue(Phone.waitFor(() -> new Integer(300).equals(Client.activeDialog), 10000));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> Client.activeDialog == null, 2000));
        // The script ends by unlocking the input and returning to play.
        assertTrue(Phone.waitFor(() -> !Client.inputBlocked && Client.gameState == 2, 10000));
    }
}
