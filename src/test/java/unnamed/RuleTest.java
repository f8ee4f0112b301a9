package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rule of a random battle, chosen from the main menu, acts in the battle. */
public class RuleTest {
    @Test
    public void underTheOneHitRuleAHitEndsTheUnit() {
        Phone.start();
        // The rule entry steps standard -> endless weapons -> one hit.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        Phone.press(Phone.UP, Phone.UP, Phone.UP);
        Phone.startBattle(0);
        assertEquals(3, Client.matchMode);
        // Taken before the shot because the turn passes to team 1 afterwards, and this unit must
        // then be left at 0 health.
        Actor unit = Client.player;
        Phone.shootDown();
        assertTrue(Phone.waitFor(() -> Client.currentTeam == 1 && Client.gameState == 2, 20000));
        assertEquals(0, unit.health);
    }
}
