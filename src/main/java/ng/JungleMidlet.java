/*
 * MIDlet entry point that creates one GameHost and its frame thread on the first start and keeps
 * them in static fields.
 */
package ng;

import app.screen.GameHost;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class JungleMidlet extends MIDlet {
   private static GameHost host;
   public static Display display;

   protected final void startApp() {
      try {
         if(display == null) {
            display = Display.getDisplay(this);
         }

         // A restart after pauseApp reuses the running host and only forwards showNotify.
         if(host == null) {
            host = new GameHost(this);
            (new Thread(host)).start();
         } else {
            host.showNotify();
         }
      } catch (Throwable e) {
         e.printStackTrace();
         this.quit();
      }

   }

   protected final void pauseApp() {
      if(host != null) {
         host.pause();
      }

   }

   protected final void destroyApp(boolean unconditional) {
      if(host != null) {
         host.shutdownAudio();
      }

   }

   public final void quit() {
      this.destroyApp(true);
      this.notifyDestroyed();
      // Clearing host lets a later startApp build a fresh one.
      host = null;
   }
}
