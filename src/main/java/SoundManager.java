import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Handles sound effects and background music in a single, consolidated
 * instance that provides consistent interfacing with the actual
 * game code.
 *
 */
public final class SoundManager {
   /**
	* Is sound currently enabled
	*/
   public boolean enabled = true;
   /**
	* Players in the soundmanager
	*/
   Player[] players = new Player[5];
   /**
	* Music Player in the soundmanager
	*/
   static Player music = null;
   /**
	* Frames left before the loaded music starts
	*/
   static int musicTimer = 0;

   /**
	* Called to load the sound effects from the JAR resources.
	*/
   public final void loadSounds(String[] file) {
      InputStream in;

      // file must hold at least five names; a sound that fails to load leaves its slot null.
      for (int i = 0; i < 5; i++)
	 try {
	    in = getClass().getResourceAsStream(file[i] + ".mid");
	    players[i] = Manager.createPlayer(in, "audio/midi");
	    
	    players[i].realize();
	 } catch (Exception e) {
	    System.out.println("Can't load SFX - " + file[i]);
	 }

      // Stops all five players after they are realized.
      stopAll();
   }

   /**
	* Called to start playing a sound sample.
	*/
   final void playSound(int index) {
      if (!enabled)
	 return;

      try {
	 // A null or failed player only causes a caught exception, so the sound is skipped.
	 players[index].start();
      } catch (Exception e) {

      }
   }

   /**
	* Called to stop playing a sound sample.
	*/
   private void stopSound(int index) {
      if (players[index] == null)
	 return;

      try {
	 players[index].stop();
      } catch (Exception e) {
      }
   }

   /**
	* Called to immediately halt all playing sound effects.
	*/
   final void stopAll() {
      for (int i = 0; i < 5; i++) {
	 stopSound(i);
      }
   }

   /**
	* Called every frame to count down the pause before the loaded song starts.
	*/
   static void updateMusic() {
      if (musicTimer <= 0) {
	 return;
      }

      if (--musicTimer != 0) {
	 return;
      }

      try {
	 music.start();
      } catch (Exception e) {
      }
   }

   /**
	* Called to start playing a song.
	*/
   final void playMusic(String file, boolean continuous) {
      if (!enabled)
	 return;

      // When sound is disabled, the return above leaves any current music playing.
      if (music != null)	// stop existing music if any 
      {
	 stopMusic();
      }

      stopAll();	// stop existing sfx if any

      try {
	 // An empty name stops the current music and sound effects without starting anything.
	 if (file.length() == 0)
	    return;

	 // start after an 8 frame pause
	 music = Manager.createPlayer(getClass().getResourceAsStream(file), "audio/midi");
	 music.realize();

	 if (continuous) {
	    music.setLoopCount(-1);
	 }

	 // updateMusic counts these 8 frames down once per loop before starting the song.
	 musicTimer = 8;
      } catch (Exception e) {
      }
   }

   /**
	* Stops playing the current musical entity (if any).
	*/
   static void stopMusic() {
      if (music != null) {
	 try {
	    music.close();
	 } catch (Exception e) {
	 }

	 music = null;
      }
   }
}
