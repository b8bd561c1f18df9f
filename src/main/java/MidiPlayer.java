/*
 * Wraps one MMAPI Player for a MIDI resource: load creates it with a loop count, start, stop and
 * close drive it, and changeVolume keeps a clamped level.
 */
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MidiPlayer
{
	// fields
	Player player = null;
	int volume = 100;
	
	
	
	public void load( String name, int loopCount ) {
		final InputStream is = getClass().getResourceAsStream(name);
		try {
			player = Manager.createPlayer(is, "audio/midi");
			player.setLoopCount(loopCount);
		} catch( Exception e) {
			e.printStackTrace();
		}
	}
	
	void changeVolume( int volumeStep )
	{
		volume += volumeStep;
		// Clamped to 0..100, e.g. 90 plus a step of 20 gives 100.
		if ( volume > 100 )
		{
			volume = 100;
		}
		else if ( volume < 0 )
		{
			volume = 0;
		}

		// Needs the player created by load.
		final VolumeControl vc = (VolumeControl) ( (Controllable) player ).getControl("VolumeControl");
		vc.setLevel(volume);
	}
	
	public void close() {
		if ( player != null ) {
			player.close();
			// Clearing the field lets stop and close be called again without effect.
			player = null;
		}
	}
	
	public void stop() {
		if ( player != null ) {
			try {
				player.stop();
			} catch ( MediaException e ) {
				e.printStackTrace();
			}
		}
	}
	
	public void start() {
		try {
			// There is no null check here, so load must have succeeded first.
			player.start();
		} catch ( MediaException e ) {
			e.printStackTrace();
		}
	}
}
