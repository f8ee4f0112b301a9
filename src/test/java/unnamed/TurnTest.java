/*
 * Plays a battle between two players on one phone through key presses, checking one shot and then
 * the battle's end. The battle is started once for the whole class, and the tests run in name
 * order. The second test therefore continues the battle the first one left on team 1's turn. The
 * tests read and change static state in Client, GameWorld and SoundPlayer directly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The player's turn in a battle between two players on one phone, played with the keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TurnTest {
    @BeforeClass
    public static void start() {
        Phone.start();
        Phone.startBattle(1);
    }

    @Test
    public void a_shotCarvesTheTerrainHurtsTheUnitAndPassesTheTurn() {
        Actor unit = Client.player;
        // Shifting right by 16 drops the low 16 bits of the position, so 0x00280000 gives column
        // 40.
        int x = unit.posX >> 16;
        int y = unit.posY >> 16;
        int ground = Phone.groundUnder(x, y);
        assertTrue(ground > 0);
        boolean[] heard = new boolean[1];
        // The listener starts before the shot so it can catch the sound id while the main thread
        // waits on the turn change.
        Thread listener = new Thread(() -> heard[0] = Phone.waitFor(() -> SoundPlayer.getInstance().currentId == Client.SOUND_BASE + 1, 20000));
        listener.start();
        Phone.shootDown();
        assertTrue(Phone.waitFor(() -> Client.currentTeam == 1 && Client.gameState == 2, 20000));
        assertTrue(Phone.groundUnder(x, y) < ground);
        // Hurt, or blown into the water.
        assertTrue(unit.health < 100 || unit.isDisabled());
        // The explosion's sound reached a started MMAPI player.
        Phone.waitFor(() -> !listener.isAlive(), 1000);
        // The listener's result is read only after waiting up to a second for that thread to end.
        assertTrue(heard[0]);
        // The next sound evicts the explosion's and closes its player.
        Client.playSound(1, 1);
        Player explosion = (Player) SoundPlayer.getInstance().getSound(Client.SOUND_BASE + 1);
        Client.playSound(16, 1);
        assertEquals(Player.CLOSED, explosion.getState());
    }

    @Test
    public void b_aTeamWithNoUnitsLeftLosesAndTheMenuReturns() {
        for (int i = GameWorld.firstEntity; i < GameWorld.firstEntity + GameWorld.entityCount; i++) {
            if (GameWorld.entities[i].attributes[3] == 0) {
                GameWorld.entities[i].stats[9] = 500;
            }
        }
        Phone.shootDown();
        // The end of the battle gets 40 seconds, twice the wait for a single turn.
        assertTrue(Phone.waitFor(() -> Client.screenMode == 8, 40000));
        assertEquals(111, Client.resultText);
        assertEquals(2, Client.resultTeam);
        assertEquals(0, Client.unitCounts[0]);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> Client.screenMode == 0, 2000));
        assertEquals(0, Client.menuStack[Client.stackDepth]);
    }
}
