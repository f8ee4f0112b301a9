/*
 * Singleton front end for sound playback: play stops the current sound, loads the requested one
 * and starts it through protected hooks. Loaded sounds sit in a Vector of {Integer id, decoded
 * object} pairs that holds at most one entry, releasing the old one when another loads. In this
 * class the hooks return defaults or do nothing; the shared instance is a SoundPlayer2 made at
 * class load.
 */
package unnamed;

import java.util.Vector;

public class SoundPlayer {
    private static int MAX_VOLUME = 100;
    private static final SoundPlayer instance = new SoundPlayer2();
    protected int volume = MAX_VOLUME;
    protected boolean xWavSupported = false;
    protected int currentId = -1;
    protected int loopCount = 1;
    private int state = 0;
    private boolean enabled = true;
    private Vector sounds = new Vector();

    public static final SoundPlayer getInstance() {
        return instance;
    }

    /**
     * State 1 is the one value play checks: with it, a sound still playing is not cut off.
     */
    public final void markReady() {
        this.state = 1;
    }

    public final void setLoopCount(int count) {
        this.loopCount = count;
    }

    public void setVolume(int percent) {
        // With MAX_VOLUME 100, 70 percent gives 70; division truncates, and getVolumePercent
        // reverses it.
        this.volume = MAX_VOLUME * percent / 100;
    }

    public final int getVolumePercent() {
        return this.volume * 100 / MAX_VOLUME;
    }

    public void load(int id) {
        // Loading a cached id or the current id again does nothing.
        if (indexOfSound(id) != -1) {
            return;
        }
        if (this.currentId == id) {
            return;
        }
        // Data is read and decoded before the old entry is released.
        byte[] data = PackedResourceStream.readEntryBytes(id);
        Object[] entry = { new Integer(id), decode(data) };
        if (this.sounds.size() == 1) {
            release(((Object[]) this.sounds.elementAt(0))[1]);
            this.sounds.removeElementAt(0);
        }
        this.sounds.addElement(entry);
    }

    public final void play(int id) {
        // Skips starting a new sound only while a sound is playing (isPlaying) and state is 1.
        if (this.enabled && (!isPlaying() || this.state != 1)) {
            onStop(this.currentId);
            load(id);
            onStart(id);
        }
    }

    public final void stop() {
        if (this.currentId == -1) {
            return;
        }
        onStop(this.currentId);
    }

    public void vibrate(int millis) {
    }

    public final void setEnabled(boolean en) {
        this.enabled = en;
        // Disabling also stops the current sound, and play does nothing until enabled again.
        if (!en) {
            stop();
        }
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    protected SoundPlayer() {
    }

    protected Object decode(byte[] data) {
        return null;
    }

    private int indexOfSound(int id) {
        int size = this.sounds.size();
        for (int index = 0; index < size; index++) {
            if (((Integer) ((Object[]) this.sounds.elementAt(index))[0]).intValue() == id) {
                return index;
            }
        }
        return -1;
    }

    protected boolean isPlaying() {
        return false;
    }

    protected void onStart(int id) {
    }

    /**
     * Returns the decoded object for a loaded id, or null when it is not loaded.
     */
    protected final Object getSound(int id) {
        int index;
        if ((index = indexOfSound(id)) == -1) {
            new StringBuffer().append("SDKSound Attempt to manipulate a sound which is not loaded - ID: ").append(id)
                    .append(". The request will be ignored. Please load the sound before attempting to start/stop it.")
                    .toString();
            return null;
        }
        return ((Object[]) this.sounds.elementAt(index))[1];
    }

    protected void onStop(int id) {
    }

    protected void release(Object sound) {
    }
}
