/*
 * Plays one MIDI track at a time, loaded from "/mid/<track>.mid", through a shared static Player.
 * `currentTrack` is -1 whenever no player is open, and every method checks it before using the
 * player. `volume` stays in the range 0–100 and is applied again to each new track.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
   public static byte battleTrack = 4;
   private static Player player;
   private static int currentTrack = -1;
   static int volume = 60;

   /**
    * Clamps the level first, so 150 becomes 100 and -5 becomes 0. A level of 0 stops playback,
    * which resets `currentTrack` and skips the control update.
    */
   public static void setVolume(int level) {
      volume = level;
      volume = Math.max(0, volume);
      volume = Math.min(100, volume);
      if (volume == 0) {
         stop();
      }

      if (currentTrack != -1) {
         VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
         control.setLevel(volume);
      }

   }

   public static void play(int track, int loopCount) {
      // A request for -1 or for the track already playing does nothing, so repeated calls do not
      // restart the music.
      if (track != -1 && track != currentTrack) {
         if (currentTrack != -1) {
            try {
               player.close();
            } catch (Exception e) {
            }
         }

         currentTrack = track;
         // Track 3, for example, loads the resource "/mid/3.mid".
         InputStream stream = "".getClass().getResourceAsStream("/mid/" + track + ".mid");

         try {
            player = Manager.createPlayer(stream, "audio/midi");
            // The player is realized and prefetched before start. In MMAPI a loop count of -1
            // repeats without end.
            player.realize();
            player.prefetch();
            player.setLoopCount(loopCount);
         } catch (Exception e) {
            currentTrack = -1;
            e.printStackTrace();
         }

         try {
            // Applies the stored level to the new player. If that level is 0, the player is
            // stopped instead, and the exception from start is ignored.
            setVolume(volume);
            player.start();
         } catch (Exception e) {
         }

      }
   }

   /**
    * `currentTrack` is reset only if close does not throw.
    */
   public static void stop() {
      if (currentTrack != -1) {
         try {
            player.close();
            currentTrack = -1;
         } catch (Exception e) {
         }

      }
   }

   /**
    * Player.stop keeps the player open, so resume continues from the same position.
    */
   public static void pause() {
      if (currentTrack != -1) {
         try {
            player.stop();
         } catch (Exception e) {
         }

      }
   }

   public static void resume() {
      if (currentTrack != -1) {
         try {
            player.start();
         } catch (Exception e) {
         }

      }
   }
}
