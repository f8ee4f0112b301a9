/*
 * Plays sounds through MIDP Players. decode builds a Player from raw bytes, load realizes it,
 * onStart rewinds and starts it, and onStop stops and deallocates it. currentId is shared by all
 * of them and is -1 while nothing is current.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer2 extends unnamed.SoundPlayer
{


	SoundPlayer2()
	{
		// A null protocol asks for the content types of all protocols.
		String formats[] = Manager.getSupportedContentTypes(null);
		// When the platform supports "audio/x-wav", the xWavSupported flag records it for the WAV MIME
		// choice.
		for (int c=0;c < formats.length;c++) { if (formats[c].equals("audio/x-wav")) { xWavSupported = true; break; } }
	}
	
	public final void setVolume(int percent) { super.setVolume(percent); 
		// Only the current sound's player gets the new level right away; with no current sound,
		// the change is only stored.
		if (currentId==-1) return; Object sound; if ((sound = getSound(currentId))==null) return;
        ((VolumeControl)((Player)sound).getControl("VolumeControl")).setLevel(volume); }
	
	protected final Object decode(byte sound[]) {

		Player sound_obj = null;
		String mime = null;
		// The first byte picks the MIME type; any other leading byte makes decode return null.
		switch (sound[0])
		{
		case 35: mime = "audio/amr"; break;
		case 77: mime = "audio/midi"; break;
		case 82: if (xWavSupported) { mime = "audio/x-wav"; } else  mime = "audio/wav"; break;
		}
		
		if (mime==null) return null;
		
		try { 
			ByteArrayInputStream bais;
			// If Player creation fails, decode returns null.
			sound_obj = Manager.createPlayer(bais = new ByteArrayInputStream(sound),mime); bais.close(); bais = null; mime = null; }
		catch (Exception e) {  }
		
		return sound_obj;
	}
	
	public final void load(int id_val) { 
		super.load(id_val); 
		// Any failure is swallowed here, including having no player to realize.
		try { ((Player)(getSound(id_val))).realize(); }
		catch (Exception e) {  }
    }
	
	protected final void onStart(int id) { 
		
		Object sound_obj;
		if ((sound_obj = getSound(id))==null) return; 
		
		// A failure to set looping or rewind does not stop playback from starting.
		try {
			((Player)sound_obj).setLoopCount(loopCount);
			((Player)sound_obj).setMediaTime(0); 
		} catch (Exception e) {  }
		
		try { 
			((Player)sound_obj).start();
        	((VolumeControl)((Player)sound_obj).getControl("VolumeControl")).setLevel(super.getVolumePercent());
           	// currentId changes only after start succeeds.
           	currentId = id; }
		catch (Exception e) {   }    		    	
    }
	
	protected final void onStop(final int id)
	{
		if (currentId==-1) return;
		Player player = null;
		
		// The player stopped is the one for id, which need not be currentId.
		if ((player = (Player)getSound(id))==null) return; 
		
		try {
			if (player.getState()==Player.STARTED) player.stop();
			// If either call throws, currentId keeps its value.
			if (player.getState()==Player.PREFETCHED) player.deallocate();
        } catch (Exception e) { return; }
		
		currentId = -1;
	}

	/** An evicted sound's player is closed, which frees what it holds. */
	protected final void release(Object sound) { if (sound != null) ((Player)sound).close(); }

	/**
	 * Vibrates the display for millis milliseconds.
	 */
	public final void vibrate(int millis) { Display.getDisplay(unnamed.CharMap.midlet).vibrate(millis); }

	
	protected final boolean isPlaying()
	{
		if (currentId==-1) return false;
    	// A player that has reached its end is no longer STARTED.
    	if (((Player)getSound(currentId)).getState()==Player.STARTED) return true;
    	
    	return false;
	}


}
