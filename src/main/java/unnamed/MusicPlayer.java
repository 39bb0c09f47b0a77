/*
 * Holds one Player per track index; init creates each one from a stream and realizes it ahead of
 * use. play runs one track at a time, stopping the current one first, and stop clears the record
 * of what is playing. Together, playingIndex and playingPriority decide whether a later play call
 * may replace the running track.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * A helper music player class for indexed MIDI and AMR tracks;
 * players are created and realized up front.
 */
public final class MusicPlayer {

	private static int trackCount = 0;
	public static int volume = 64;

	private static Player[] players;

	private static void createPlayer(String name, String soundType, int track) {

		if(players == null) return;
		if(name == null) return;
		// Stopping first keeps playingIndex from pointing at a player that is closed below.
		if(track == playingIndex) stop();

		try {

			if(players[track] != null) players[track].close();
			if(soundType.equals("audio/midi")) {
				players[track] = Manager.createPlayer(Engine.openStream(name), "audio/midi");
			} else if(soundType.equals("audio/amr")) {
				players[track] = Manager.createPlayer(Engine.openStream(name), "audio/amr");
			}
		} catch (Throwable e) {}

		try {

			if (players[track] != null)
				players[track].realize();

		} catch (Throwable e) {}		
	}
	
	public static void init(String[] tracks) {

		trackCount = tracks.length;
		players = new Player[trackCount];
		
		for(int i=0;i<tracks.length;i++) {

			if(tracks[i] == null) continue;

			try {
					
				// Only the name "title" is opened as MIDI; every other name is opened as AMR.
				if(tracks[i].equals("title")) {
					players[i] = Manager.createPlayer(Engine.openStream(tracks[i]), "audio/midi");
				} else {
					players[i] = Manager.createPlayer(Engine.openStream(tracks[i]), "audio/amr");
				
				}
			} catch (Throwable e) {
	
			}
	
			try {

				if (players[i] != null)
					players[i].realize();

			} catch (Throwable e) {

			}
		}
	}

	private static int playingIndex = -1;
	private static int playingPriority = -1;

	protected static final void play(int track, int vol, boolean loop) {
		
		if(players == null) return;
		if(!Engine.soundOn) return;

		// Track 0 is rebuilt from the title stream on every play, which closes its old player.
		if(track == 0) {
			createPlayer("title", "audio/midi", 0);
		}

		// Example: with volume 64, vol 100 gives priority 36 and vol 64 gives priority 0.
		int priority = vol % volume;

		if(players[track] == null) return;

		// replace the current track only if none plays, the new one ranks at least as high, or the current one is not running
		if(!(playingIndex == -1 || priority >= playingPriority || players[playingIndex].getState() != Player.STARTED)) return;
		
		try {
			// Play music
			
			stop();			

			if (loop) {
				
				players[track].setLoopCount(-1);
			}
			
			players[track].realize();
			
			// Make sure volume is on
			
			VolumeControl vc = (VolumeControl)players[track].getControl("VolumeControl");
			
			vc.setMute(false);
			vc.setLevel(75); 
			
			players[track].start();
		
			playingIndex = track;
			playingPriority = priority;
			
		} catch (Exception e) {
		
		}
	}

        public static final void stop()
	{
		if (playingIndex != -1) {
			
			try {
				
				players[playingIndex].stop();
				
				playingIndex = -1;
				playingPriority = -1;
				
			} catch (Throwable e) {
			
				playingIndex = -1;
				playingPriority = -1;
			}
		}
	}
}
