package unnamed;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import com.ea.sdk.SDKMIDlet;

/** Starts the real MIDlet in MicroEmulator without a display, and presses the phone's keys. */
final class Phone {
    /**
     * Negative key codes, as the canvas receives them.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts the MIDlet as MicroEmulator does and waits for the main menu. */
    static void start() {
        // The system class loader lets the tests and the MIDlet share the same static fields of
        // Client.
        org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "com.ea.sdk.SDKMIDlet" });
        // The result is ignored, so start returns after ten seconds even if the menu never came.
        waitFor(() -> SDKMIDlet.instance != null && Client.textBuffer != null && Client.stackDepth == 0, 10000);
    }

    static GameCanvas canvas() {
        return (GameCanvas) Display.getDisplay(SDKMIDlet.instance).getCurrent();
    }

    static void hold(int key, long ms) {
        canvas().keyPressed(key);
        sleep(ms);
        canvas().keyReleased(key);
        // The gap after each release keeps consecutive presses apart.
        sleep(150);
    }

    static void press(int... keys) {
        for (int key : keys) {
            hold(key, 100);
        }
    }

    static boolean waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before the deadline, so one that holds at the last poll still
        // counts.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(20);
        }
        return true;
    }

    /**
     * Picks a main menu entry: 0 against the computer, 1 two players, 2 level battle. The random
     * numbers are seeded, so each test plays the same map and the same computer moves.
     */
    static void startBattle(int entry) {
        // Seeding before the battle starts fixes the generated map and the computer's choices.
        Client.random = new java.util.Random(1);
        for (int i = 0; i < entry; i++) {
            press(DOWN);
        }
        press(FIRE);
        // The result is ignored; tests check the state they need themselves.
        waitFor(() -> Client.screenMode == 7 && Client.gameState == 2 && !Client.inputBlocked, 15000);
    }

    /** The unit on turn aims straight down and fires a full rocket into the ground at its feet. */
    static void shootDown() {
        // Two seconds of DOWN turns the aim fully downward; 1.3 seconds of FIRE charges the shot.
        hold(DOWN, 2000);
        hold(FIRE, 1300);
    }

    /** Solid terrain pixels in the 24 x 12 box under the point x, y. */
    static int groundUnder(int x, int y) {
        int solid = 0;
        // The box spans x - 12 to x + 11 and starts one pixel below y.
        for (int px = x - 12; px < x + 12; px++) {
            for (int py = y + 1; py < y + 13; py++) {
                solid += GameWorld.getCollisionAt(px, py);
            }
        }
        return solid;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Rethrown unchecked so that callers and lambdas need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
