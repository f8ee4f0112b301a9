/*
 * Full-screen canvas that turns MIDP key callbacks into per-frame bitmask input state and a queue
 * of key events, and passes drawing and key presses to the scene. Key callbacks on the UI thread
 * only OR mapped bits into pending event masks and write to a 16-slot ring; update, called once
 * per frame by the game thread, folds those masks into the held, pressed, triggered and released
 * masks and drains the ring to scene.onKey. The static queries read those masks, so their answers
 * change only at update. init creates the Client scene and the painter before the loop's first
 * update; hide and show notifications pause and resume the MIDlet.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
    /**
     * Lets the static resetInput reach the ring indices.
     */
    private static GameCanvas instance = null;
    private GraphicsPainter view;
    public Listener scene;
    /**
     * Ring of 16 events holding type (1 press, 2 release), raw key code and game-clock time;
     * queueTail is the next write slot, queueHead the next read slot, and equal indices mean
     * empty.
     */
    private int[] keyTypes = new int[16];
    private int[] keyArgs = new int[16];
    private long[] keyTimes = new long[16];
    private int queueTail = 0;
    private int queueHead = 0;
    /**
     * Bits held as of the last update.
     */
    private static int keysDown;
    private static int keysPressed;
    /**
     * Bits pressed this frame, plus bits auto-repeated while still held.
     */
    private static int keysTriggered;
    private static int keysReleased;
    /**
     * Pending bits gathered from callbacks between two updates.
     */
    private static int keyPressEvents;
    private static int keyRepeatEvents;
    private static int keyReleaseEvents;
    /**
     * While positive, key callbacks are ignored; update lowers it by one per frame.
     */
    private static int inputLockFrames;
    private boolean initialized = false;

    /**
     * Same clock as the time handed to onTick: wall time minus total paused time.
     */
    public static long elapsedMs() {
        return System.currentTimeMillis() - SDKMIDlet.instance.totalPausedTime;
    }

    public final int getWidth() {
        return GameConstants.SCREEN_WIDTH;
    }

    public final int getHeight() {
        return GameConstants.SCREEN_HEIGHT;
    }

    public GameCanvas() {
        instance = this;
    }

    public final void update() {
        int prevDown;
        if (inputLockFrames > 0) {
            inputLockFrames--;
        }
        prevDown = keysDown;
        // Releases clear bits before new presses are added. Example: prevDown 0b01, release events
        // 0b01, press events 0b10 give keysDown 0b10 and keysPressed 0b10.
        keysTriggered = (keysPressed = (keysDown = (keysDown &= ~keyReleaseEvents) | keyPressEvents) & ~prevDown)
                | keysDown & keyRepeatEvents;
        keysReleased = keyReleaseEvents;
        // Keeps release bits only for keys also pressed since the last update, so a key pressed
        // and released between two updates counts as down for one frame and is cleared at the
        // next.
        keyReleaseEvents &= keyPressEvents;
        keyPressEvents = 0;
        keyRepeatEvents = 0;
        while (this.queueTail != this.queueHead) {
            int type = this.keyTypes[this.queueHead];
            // Types 3 and 4 keep their stored argument; other types are mapped to a key bit.
            int arg = this.keyTypes[this.queueHead] != 3 && this.keyTypes[this.queueHead] != 4
                    ? mapKey(this.keyArgs[this.queueHead])
                    : this.keyArgs[this.queueHead];
            this.queueHead++;
            if (this.queueHead == 16) {
                this.queueHead = 0;
            }
            // Only presses reach the scene; release entries are dequeued and dropped.
            if (type == 1) {
                this.scene.onKey(arg);
            }
        }
    }

    /**
     * Maps a key code to a one-bit mask: codes -1 to -8 get fixed bits and digits map to 128 <<
     * digit, so '5' (53) gives 128 << 5 = 4096; '*' gives 131072, '#' 262144, and an unknown code
     * 0, which sets no bit.
     */
    private static int mapKey(int keyCode) {
        if (keyCode == -1024)
            return 128;
        if (keyCode == -1024)
            return 256;
        if (keyCode == -1024)
            return 512;
        if (keyCode == -1024)
            return 1024;
        if (keyCode == -1024)
            return 2048;
        if (keyCode == -1024)
            return 4096;
        if (keyCode == -1024)
            return 8192;
        if (keyCode == -1024)
            return 16384;
        if (keyCode == -1024)
            return 32768;
        if (keyCode == -1024)
            return 65536;
        if (keyCode == -1024)
            return 131072;
        if (keyCode == -1024)
            return 262144;
        if (keyCode == -1024)
            return 16;
        if (keyCode == -1024)
            return 4;
        if (keyCode == -1024)
            return 8;
        if (keyCode == -1024)
            return 1;
        if (keyCode == -1024)
            return 2;
        if (keyCode == -1024)
            return 524288;
        if (keyCode == -1)
            return 1;
        if (keyCode == -2)
            return 2;
        if (keyCode == -3)
            return 4;
        if (keyCode == -4)
            return 8;
        if (keyCode == -5)
            return 16;
        if (keyCode == -6)
            return 32;
        if (keyCode == -8)
            return 524288;
        if (keyCode == -7)
            return 64;
        if (keyCode >= 48 && keyCode <= 57) {
            return 128 << (keyCode - 48);
        }
        if (keyCode == 42)
            return 131072;
        if (keyCode == 35) {
            return 262144;
        }
        return 0;
    }

    public static boolean isHeld(int mask) {
        if ((keysDown & mask) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isPressed(int mask) {
        if ((keysPressed & mask) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isTriggered(int mask) {
        if ((keysTriggered & mask) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isFireReleased() {
        // 0x1010 is 16 | 4096, the bits that mapKey gives code -5 and the digit '5'.
        if ((keysReleased & 0x1010) != 0) {
            return true;
        }
        return false;
    }

    public static void resetInput() {
        inputLockFrames = 0;
        keysDown = 0;
        keysPressed = 0;
        keysTriggered = 0;
        keysReleased = 0;
        keyPressEvents = 0;
        keyRepeatEvents = 0;
        keyReleaseEvents = 0;
        // Moving head to tail empties the ring without touching its slots.
        instance.queueTail = instance.queueHead;
    }

    protected final void keyPressed(int keyCode) {
        if (inputLockFrames > 0) {
            return;
        }
        enqueueKey(1, keyCode, System.currentTimeMillis() - SDKMIDlet.instance.totalPausedTime);
        keyPressEvents |= mapKey(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        if (inputLockFrames > 0) {
            return;
        }
        keyReleaseEvents |= mapKey(keyCode);
        enqueueKey(2, keyCode, System.currentTimeMillis() - SDKMIDlet.instance.totalPausedTime);
    }

    protected final void keyRepeated(int keyCode) {
        if (inputLockFrames > 0) {
            return;
        }
        keyRepeatEvents |= mapKey(keyCode);
    }

    /**
     * When a write catches up with head, head moves too and the oldest event is lost, so at most
     * 15 events are held.
     */
    private void enqueueKey(int type, int arg, long time) {
        this.keyTypes[this.queueTail] = type;
        this.keyArgs[this.queueTail] = arg;
        this.keyTimes[this.queueTail] = time;
        this.queueTail++;
        if (this.queueTail == 16) {
            this.queueTail = 0;
        }
        if (this.queueTail == this.queueHead) {
            this.queueHead++;
            if (this.queueHead == 16) {
                this.queueHead = 0;
            }
        }
    }

    protected final void paint(Graphics graphics) {
        // Draws nothing before init or while paused; exceptions from onDraw are swallowed so the
        // frame still completes.
        if (this.scene == null || this.view == null) {
            return;
        }
        if (SDKMIDlet.instance.paused) {
            return;
        }
        this.view.setGraphics(graphics);
        try {
            this.scene.onDraw(this.view);
        } catch (Exception e) {
        }
    }

    public final void init() {
        // Repeat calls return early, so the scene is created once.
        if (this.initialized) {
            return;
        }
        this.scene = new Client();
        this.scene.onInit();
        setFullScreenMode(true);
        this.view = CharMap.getPainter();
        this.initialized = true;
    }

    protected final void hideNotify() {
        SoundPlayer.getInstance().stop();
        SDKMIDlet.instance.pause();
    }

    protected final void showNotify() {
        SDKMIDlet.instance.resume();
    }
}
