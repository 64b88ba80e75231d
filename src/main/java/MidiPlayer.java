/*
 * Plays background MIDI music in a loop through the mobile media API, keeping one player and its
 * stream in static fields. load must run before play, because play calls player without checking
 * it first. load stops and closes any earlier player and its stream before opening the new
 * resource. stop only halts playback, so play can start the same player again. release closes the
 * player and clears it, so a new load is needed afterwards. Exceptions are printed or dropped,
 * never thrown.
 */
import java.io.InputStream;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer implements PlayerListener {
   private static Player player;
   private static InputStream midiStream;

   public static void load(String resourcePath) {
      try {
         if(player != null) {
            player.stop();
            player.close();
            player = null;
         }

         if(midiStream != null) {
            midiStream.close();
         }
         midiStream = Thread.currentThread().getClass().getResourceAsStream(resourcePath);
         player = Manager.createPlayer(midiStream, "audio/midi");
         // If reset throws, the catch below reports the failure, but player keeps the instance
         // created just above.
         midiStream.reset();
      } catch (Exception e) {
         System.out.println("midi init fail");
      }

   }

   public static void play(boolean enabled, int level) {
      System.out.println("打开音乐：");
      System.out.println("");

      try {
         // A loop count of -1 repeats forever. If load never succeeded, player is null here and
         // the resulting exception is printed as a play failure.
         player.setLoopCount(-1);
         player.prefetch();
         player.start();
         int volume = 50;
         if(player != null) {
            Control[] controls = player.getControls();

            for(int i = 0; i < controls.length; ++i) {
               // Only the first VolumeControl found is set to 50; the method returns right after
               // setting it.
               if(controls[i] instanceof VolumeControl) {
                  ((VolumeControl)controls[i]).setLevel(volume);
                  return;
               }
            }

            return;
         }
      } catch (Exception e) {
         System.out.println("midi play fail");
         e.printStackTrace();
      }

   }

   public static void stop() {
      System.out.println("关闭音乐");
      if(player == null) {
         return;
      }

      try {
         // A failing stop is ignored and the player stays open for a later play.
         player.stop();
      } catch (Exception e) {
      }

   }

   public static void release() {
      try {
         if(player == null) {
            return;
         }

         player.stop();
         player.close();
         player = null;
      } catch (Exception e) {
      }

   }

   public final void playerUpdate(Player source, String event, Object eventData) {
   }
}
