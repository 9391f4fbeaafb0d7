/*
 * Plays a looping MIDI title track and short WAV effects read from one packed resource, each gated
 * by a flag in SettingsStore. The constructor prefetches the music and realizes every effect
 * player. playSound then tracks one current clip and stops it when a different clip is requested.
 * A failure while loading is printed and leaves the players not yet created unset.
 */
package sound;

import app.screen.SettingsStore;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import ng.JungleMidlet;

public class SoundManager {
   private Player musicPlayer;
   private Player[] sounds;
   private int currentSound = -1;

   public SoundManager() {
      try {
         this.musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/title.mid"), "audio/midi");
         this.musicPlayer.prefetch();
         // A loop count of -1 makes the track repeat until stopped.
         this.musicPlayer.setLoopCount(-1);
         // sounds.ng: clip count, then each WAV clip prefixed by its byte length
         InputStream in = this.getClass().getResourceAsStream("/sounds.ng");
         DataInputStream stream = new DataInputStream(in);
         int count = stream.readInt();
         this.sounds = new Player[count];

         for(int i = 0; i < count; ++i) {
            int length = stream.readInt();
            // Each clip's bytes are read in full before the next length, so a wrong length shifts
            // every later clip.
            this.sounds[i] = this.loadSound(stream, length);
         }
         stream.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private Player loadSound(DataInputStream stream, int length) throws IOException, MediaException {
      byte[] data = new byte[length];

      for(int i = 0; i < length; ++i) {
         // readByte throws EOFException if the stream ends early, which stops the loading of this
         // clip and all later ones.
         data[i] = stream.readByte();
      }

      ByteArrayInputStream in = new ByteArrayInputStream(data);
      Player player = Manager.createPlayer(in, "audio/x-wav");
      // Players are only realized here; prefetching happens when playSound first plays the clip.
      player.realize();
      return player;
   }

   public final boolean canVibrate() {
      return true;
   }

   public final boolean canPlaySounds() {
      return true;
   }

   /**
    * Every hit except one by kind 4 plays clip 1.
    */
   public final void onHit(int kind) {
      if(kind != 4) {
         this.playSound(1);
      }

   }

   public final void onItemPicked() {
   }

   public final void playFailSound() {
      this.playSound(0);
   }

   public final void onPieceCaught() {
   }

   public final void startMusic() {
      if(SettingsStore.musicOn && this.musicPlayer != null) {
         try {
            // A stopped player stays prefetched, so the extra prefetch runs only when the player
            // was left in a lower state.
            if(this.musicPlayer.getState() != Player.PREFETCHED) {
               this.musicPlayer.prefetch();
            }

            this.musicPlayer.start();
         } catch (Exception e) {
            ;
         }
      }

   }

   public final void stopMusic() {
      try {
         this.musicPlayer.stop();
      } catch (Exception e) {
         ;
      }

   }

   private void playSound(int index) {
      if(SettingsStore.sfxOn) {
         try {
            // Example: playing clip 1 after clip 0 stops clip 0 and prefetches clip 1; playing
            // clip 1 again only restarts it.
            if(this.currentSound >= 0 && this.currentSound != index) {
               this.sounds[this.currentSound].stop();
            }

            if(this.currentSound != index) {
               this.sounds[index].prefetch();
               this.currentSound = index;
            }

            this.sounds[index].start();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   public final void vibrate() {
      if(SettingsStore.vibrationOn) {
         // Vibrates for 200 ms.
         JungleMidlet.display.vibrate(200);
      }

   }

   public final void stopMusicSafely() {
      if(this.musicPlayer != null) {
         try {
            this.stopMusic();
         } catch (Exception e) {
            ;
         }
      }

   }
}
