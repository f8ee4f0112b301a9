package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The computer's turn: its unit plans, walks and fires on its own. */
public class ComputerTest {
    @Test
    public void theComputerFiresOnItsTurn() {
        Phone.start();
        // Entry 0 is the battle against the computer.
        Phone.startBattle(0);
        // Without a teleport in its stock, the computer's unit must walk or jump to fire.
        Client.weaponStock[1][23] = 0;
        // Team 0's shot ends its turn and hands play to the computer.
        Phone.shootDown();
        // Twenty seconds covers the shot, its explosion and the turn change.
        assertTrue(Phone.waitFor(() -> Client.currentTeam == 1 && Client.gameState == 2, 20000));
        Actor computer = Client.player;
        assertTrue(computer.attributes[12] == 0);
        // Planner state 36 is the shot at the planned power.
        assertTrue(Phone.waitFor(() -> computer.attributes[0] == 36, 45000));
        assertTrue(Phone.waitFor(() -> Client.currentTeam == 0 && Client.gameState == 2, 45000));
    }
}
