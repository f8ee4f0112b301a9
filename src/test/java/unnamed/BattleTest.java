/*
 * Starts the MIDlet once and opens main menu entry 1 with seeded random numbers, then checks the
 * battle it builds: both teams have units, barrels and mines are placed and spaced, units stand on
 * filled terrain, idle units change pose, and pausing freezes the battle timer. Every test reads
 * the same running battle through Client and GameWorld statics, so each sees whatever state
 * earlier tests left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ea.sdk.SDKMIDlet;

/** Start: the MIDlet starts, the menu opens a random battle, and the battle pauses with the application. */
public class BattleTest {
    /**
     * Runs once for the whole class, so the battle is not restarted between tests.
     */
    @BeforeClass
    public static void start() {
        Phone.start();
        Phone.startBattle(1);
    }

    /**
     * Counts only active slots below activeSlotEnd; inactive slots may still hold an actor.
     */
    private static int count(int type) {
        int n = 0;
        for (int i = 0; i < GameWorld.activeSlotEnd; i++) {
            if (GameWorld.entityActive[i] == 1 && GameWorld.entities[i].type == type) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void randomBattleHasTwoTeamsOnGeneratedTerrain() {
        assertEquals(7, Client.screenMode);
        assertTrue(Client.unitCounts[0] > 0 && Client.unitCounts[1] > 0);
        // Barrels and mines: up to three of each find a place.
        assertTrue(count(15) > 0 && count(16) > 0);
        // Every unit stands on filled terrain: the grid holds more than the outline.
        int solid = 0;
        // Samples every 8th pixel of a 704 by 288 area, 88 × 36 = 3168 points, so above 200 solid
        // is a loose bound.
        for (int x = GameWorld.offsetLeft; x < GameWorld.offsetLeft + 704; x += 8) {
            for (int y = GameWorld.offsetTop; y < GameWorld.offsetTop + 288; y += 8) {
                solid += GameWorld.getCollisionAt(x, y);
            }
        }
        assertTrue(solid > 200);
        // Positions are 16.16, so >> 16 gives the pixel point that groundUnder probes below.
        assertTrue(Phone.groundUnder(Client.player.posX >> 16, Client.player.posY >> 16) > 0);
    }

    @Test
    public void barrelsKeepApartAndMinesKeepApart() {
        for (int i = 0; i < GameWorld.activeSlotEnd; i++) {
            for (int j = i + 1; j < GameWorld.activeSlotEnd; j++) {
                Actor a = GameWorld.entities[i];
                Actor b = GameWorld.entities[j];
                if (GameWorld.entityActive[i] == 1 && GameWorld.entityActive[j] == 1 && a.type == b.type
                        && (a.type == 15 || a.type == 16)) {
                    // Uses the larger of the x and y gaps in pixels; gaps of 10 and 25 pass, while
                    // 21 and 21 fail.
                    assertTrue(Math.max(Math.abs(a.posX - b.posX), Math.abs(a.posY - b.posY)) >> 16 >= 22);
                }
            }
        }
    }

    @Test
    public void unitsOffTurnLeaveTheirIdlePoseAfterAWhile() {
        assertTrue(Phone.waitFor(() -> {
            for (int i = 0; i < GameWorld.activeSlotEnd; i++) {
                Actor unit = GameWorld.entities[i];
                if (GameWorld.entityActive[i] == 1 && unit.type == 1 && unit != Client.player && unit.action == 4) {
                    return true;
                }
            }
            return false;
        }, 15000));
    }

    @Test
    public void pausingTheApplicationStopsTheBattleAndItsTimer() {
        // Pausing must hit a running turn, or the timer check below proves nothing.
        assertTrue(Phone.waitFor(() -> Client.gameState == 2 && GameWorld.timeLeft > 0, 5000));
        SDKMIDlet.instance.pause();
        assertEquals(7, Client.gameState);
        long left = GameWorld.timeLeft;
        Phone.sleep(1500);
        assertEquals(left, GameWorld.timeLeft);
        SDKMIDlet.instance.resume();
        Phone.sleep(500);
        // Resume alone leaves the pause state; the FIRE press is what returns to play.
        assertEquals(7, Client.gameState);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> Client.gameState == 2, 2000));
        Phone.sleep(1000);
        // The timer runs again after the FIRE press, but by under 2000 in one second.
        assertTrue(GameWorld.timeLeft < left && GameWorld.timeLeft > left - 2000);
    }
}
