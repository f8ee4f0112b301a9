/*
 * Runs the MIDlet lifecycle: the first startApp builds the game canvas, shows it full screen and
 * starts one game thread on this object, while later startApp calls resume. The thread ticks,
 * updates and repaints the canvas about every frameIntervalMs, idles while paused, and gives
 * scenes a clock that excludes paused time. Shutdown is a handshake: destroyApp clears running and
 * waits for threadStopped, while a loop ended by stopRunning calls destroyApp itself.
 */
package com.ea.sdk;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.CharMap;
import unnamed.SoundPlayer;
import unnamed.GameCanvas;

public class SDKMIDlet extends MIDlet implements Runnable {
    /**
     * Frame period in milliseconds; 50 ms gives about 20 frames per second when a frame's work
     * fits.
     */
    private static long frameIntervalMs = 50;
    public static SDKMIDlet instance;
    /**
     * Static and volatile so stopRunning and destroyApp, called off the game thread, end the loop
     * in run.
     */
    private static volatile boolean running = false;
    private volatile boolean threadStopped = false;
    /**
     * Tells run that destroyApp already began shutdown, so run does not call it a second time.
     */
    private boolean destroyRequested = false;
    private GameCanvas canvas = null;
    public boolean paused;
    private long pauseStartTime;
    /**
     * Sum of all paused intervals; subtracting it from wall time gives a game clock that stands
     * still while paused.
     */
    public long totalPausedTime;
    private boolean threadStarted;

    public SDKMIDlet() {
        System.currentTimeMillis();
        this.paused = false;
        this.pauseStartTime = 0L;
        this.totalPausedTime = 0L;
        this.threadStarted = false;
        instance = this;
    }

    protected void destroyApp(boolean unconditional) {
        if (this.canvas != null && running) {
            running = false;
            this.destroyRequested = true;
            // Yields until the game thread has run scene.onDestroy, so notifyDestroyed comes after
            // the scene is torn down.
            while (!this.threadStopped) {
                Thread.yield();
            }
        }
        notifyDestroyed();
    }

    protected void pauseApp() {
        if (this.canvas != null) {
            pause();
        }
    }

    protected void startApp() {
        if (this.canvas == null) {
            CharMap.init(this);
            this.canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(this.canvas);
            this.canvas.setFullScreenMode(true);
            new Thread(this).start();
        } else {
            resume();
        }
    }

    public final void resume() {
        if (this.paused) {
            // Pausing at 10,000 ms and resuming at 13,500 ms adds 3,500 ms; input is then cleared
            // so keys held across the pause do not carry over.
            this.totalPausedTime += System.currentTimeMillis() - this.pauseStartTime;
            GameCanvas.resetInput();
            this.canvas.scene.onResume();
            this.paused = false;
        }
    }

    public final void pause() {
        if (!this.paused) {
            this.pauseStartTime = System.currentTimeMillis();
            if (this.canvas.scene != null) {
                this.canvas.scene.onPause();
            }
            this.paused = true;
            SoundPlayer.getInstance().stop();
        }
    }

    public void run() {
        if (!this.threadStarted) {
            this.threadStarted = true;
            this.canvas.init();
            running = true;
            this.threadStopped = false;
            this.destroyRequested = false;
        }
        while (running) {
            // While paused the loop only polls every 500 ms, with no update, tick or paint.
            if (this.paused) {
                try {
                    Thread.sleep(500L);
                } catch (Exception e) {
                }
            } else {
                long frameStart;
                // The deadline is fixed before any work, so work time counts against the frame: 30
                // ms of work leaves a 20 ms sleep.
                long frameEnd = (frameStart = System.currentTimeMillis()) + frameIntervalMs;
                this.canvas.update();
                try {
                    this.canvas.scene.onTick(frameStart - this.totalPausedTime);
                } catch (Exception e) {
                }
                this.canvas.repaint();
                // serviceRepaints waits for paint to finish, keeping drawing inside this frame's
                // time.
                this.canvas.serviceRepaints();
                long sleepMs = frameEnd - System.currentTimeMillis();
                try {
                    // Sleeps at least 1 ms even after an overrun frame, so other threads still get
                    // a turn.
                    Thread.sleep(sleepMs < 1L ? 1L : sleepMs);
                } catch (InterruptedException e) {
                }
            }
        }
        // Runs on the game thread once running is false.
        this.canvas.scene.onDestroy();
        this.threadStopped = true;
        if (!this.destroyRequested) {
            destroyApp(false);
        }
    }

    public static void stopRunning() {
        running = false;
    }

    public static String readProperty(String key) {
        return instance.getAppProperty(key);
    }
}
