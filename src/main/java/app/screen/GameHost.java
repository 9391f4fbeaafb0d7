/*
 * Drives the game from one thread: run shows a splash image for two seconds, then loops once per
 * frame, calling tick to advance the current state and repainting the canvas, until stop sets
 * state 4 and the midlet quits. The state moves from an animated intro (0) through a loading
 * sequence of one step per frame (1) to the info panel (2) and the game screen (3). showMenu,
 * showResults, enterGame and startGame switch between the last two. Key, command and visibility
 * events are passed to the panel or the screen according to the state and are ignored during intro
 * and loading.
 */
package app.screen;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ng.JungleMidlet;
import sound.SoundManager;
import ui.GameCanvas;

public class GameHost implements Runnable, CommandListener {
   public final JungleMidlet midlet;
   public final GameCanvas canvas;
   public ResourceManager resources;
   public SoundManager sound;
   private InfoPanel infoPanel;
   public GameScreen screen;
   public boolean started;
   private boolean paused;
   /**
    * Number of loading steps the progress bar spans; the bar is full at step 14, and
    * advanceLoading reports completion on step 15.
    */
   private final int progressSteps;
   /**
    * Incremented before each loading step runs, so it counts the steps begun; render uses it to
    * size the bar.
    */
   public int loadStep;
   // 0 intro, 1 loading, 2 info panel, 3 game screen, 4 stopped
   private byte state;
   /**
    * Shared monitor the frame loop waits on between frames; a notify on it from any thread ends
    * that wait early.
    */
   public static final Object lock = new Object();
   private Image splash;
   private Image loadingIcon;
   private int elapsed;
   /**
    * Target frame period in milliseconds, also used as the interval between intro animation steps.
    */
   private int frameMillis;
   /**
    * Set at construction, so the first elapsed value also covers the two-second splash.
    */
   private long lastTime = System.currentTimeMillis();
   private long now;
   private int stepMillis;
   private int lastStepTime;
   /**
    * X position of the intro icon slice being revealed; it runs from 20 to 104.
    */
   private int progress;
   private boolean introStarted;
   public Command exitCommand;
   public Command cmdContinue;
   public Command cmdBack;
   public Command cycleCommand;
   public Command okCommand;
   public Command infoCommand;
   public Command resumeCommand;
   public Command pauseCommand;
   public Command cmdEnterName;
   public Command cmdSave;
   public Image[] sprites;

   public GameHost(JungleMidlet midlet) {
      this.midlet = midlet;
      this.progressSteps = 14;

      try {
         // A missing or non-numeric Speed-factor property makes parseInt throw, so the period
         // falls back to 50 ms.
         this.frameMillis = Integer.parseInt(midlet.getAppProperty("Speed-factor"));
      } catch (Exception e) {
         this.frameMillis = 50;
      }

      this.stepMillis = this.frameMillis;
      this.introStarted = false;
      this.lastStepTime = 0;
      this.progress = 0;
      this.canvas = new GameCanvas(this);
      // The canvas is shown at once so that the splash painted in run has a visible target.
      this.canvas.setCommandListener(this);
      JungleMidlet.display.setCurrent(this.canvas);
   }

   public final void run() {
      // The splash sequence runs only on the first call; a later call goes straight to the frame
      // loop.
      if(!this.started) {
         this.started = true;
         this.resources = new ResourceManager(this.midlet);
         this.state = 0;

         try {
            this.splash = this.resources.loadImage("dsp");
            this.canvas.repaint();
            this.canvas.serviceRepaints();
            Thread.sleep(2000L);
         } catch (Exception e) {
            ;
         }

         // The catch above swallows any splash failure, so these images replace the splash either
         // way; the alternate image becomes the intro icon.
         this.splash = this.resources.getPrimaryImage();
         this.loadingIcon = this.resources.getPrimaryAltImage();
         this.canvas.repaint();
         this.canvas.serviceRepaints();
      }

      while(this.state != 4) {
         this.now = System.currentTimeMillis();
         // Measured from the start of one iteration to the next, so it includes the previous wait;
         // the game screen receives it as its time step.
         this.elapsed = (int)(this.now - this.lastTime);
         this.lastTime = this.now;
         // While the canvas is hidden no state advances, so intro, loading and play all freeze,
         // but the loop keeps timing and waiting.
         if(this.canvas.isShown()) {
            this.tick();
            this.canvas.repaint();
            this.canvas.serviceRepaints();
         }

         synchronized(lock) {
            try {
               // Only the rest of the frame period after this iteration's work is waited; a frame
               // longer than frameMillis gets no wait at all.
               int remaining = this.frameMillis - (int)(System.currentTimeMillis() - this.now);
               if(remaining > 0) {
                  lock.wait(remaining);
               }
            } catch (Exception e) {
               ;
            }
         }

         Thread.yield();
      }

      this.midlet.quit();
   }

   // Performs one loading step per frame; returns true once loading is finished.
   private boolean advanceLoading() {
      boolean done = false;
      switch(++this.loadStep) {
      case 1:
      case 4:
      case 6:
      case 8:
      case 10:
      case 14:
         // Empty steps still advance the bar, so the frame before each heavy step shows progress.
         break;
      case 2:
         this.resources.loadResources();
         break;
      case 3:
         this.canvas.loadImages();
         break;
      case 5:
         SettingsStore.load();
         break;
      case 7:
         this.sound = new SoundManager();
         break;
      case 9:
         // This also allocates sprites, so it must run before steps 11 to 13 fill it; its labels
         // need the strings loaded at step 2.
         this.createCommands();
         break;
      case 11:
         this.sprites[1] = this.resources.loadImage("p");
         break;
      case 12:
         this.sprites[2] = this.resources.loadImage("go");
         break;
      case 13:
         Image[] loaded = this.resources.getGiImages();
         this.sprites[0] = loaded[12];
         // Image 12 goes to slot 0 and images from index 0 fill slots 3 upward; with 13 images,
         // images 0 to 11 fill slots 3 to 14, and the copy fits only when at most 13 are returned.
         System.arraycopy(loaded, 0, this.sprites, 3, loaded.length - 1);
         break;
      default:
         // Reached on step 15, once everything is loaded; the caller then switches to the menu.
         done = true;
         this.resources.unloadResources();
      }

      return done;
   }

   private void createCommands() {
      this.screen = new GameScreen(this);
      this.infoPanel = new InfoPanel(this);
      this.sprites = new Image[15];
      this.okCommand = new Command(this.resources.getString(24), Command.OK, 1);
      this.cycleCommand = new Command(this.resources.getString(17), Command.OK, 1);
      this.infoCommand = new Command(this.resources.getString(19), Command.OK, 1);
      this.resumeCommand = new Command(this.resources.getString(20), Command.OK, 1);
      this.cmdEnterName = new Command(this.resources.getString(21), Command.OK, 1);
      this.cmdSave = new Command(this.resources.getString(22), Command.OK, 1);
      this.pauseCommand = new Command(this.resources.getString(18), Command.OK, 1);
      this.exitCommand = new Command(this.resources.getString(16), Command.EXIT, 2);
      this.cmdBack = new Command(this.resources.getString(15), Command.BACK, 2);
      this.cmdContinue = new Command(this.resources.getString(23), Command.BACK, 2);
   }

   private final void tick() {
      try {
         switch(this.state) {
         case 0:
            if(this.introStarted) {
               if(this.now - this.lastStepTime >= this.stepMillis) {
                  this.lastStepTime = (int)this.now;
                  // Trace: 20, 28, 36, 44, then 56 after the wider 12-pixel jump, then up by 8 to
                  // 104, ten steps after the first tick.
                  this.progress += this.progress == 44?12:8;
                  if(this.progress >= 104) {
                     this.state = 1;
                     // Dropping the icon means render in state 1 draws only the splash and the
                     // bar.
                     this.loadingIcon = null;
                  }
               }
            } else {
               this.progress = 20;
               this.introStarted = true;
            }

            return;
         case 1:
            if(this.advanceLoading()) {
               // showMenu needs the panel, screen and sound created during loading.
               this.showMenu();
               this.splash = null;
               this.canvas.setPainting(true);
            }

            return;
         case 2:
            this.infoPanel.update();
            return;
         case 3:
            this.screen.update(this.elapsed);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final void render(Graphics g) {
      switch(this.state) {
      case 0:
      case 1:
         if(this.splash != null) {
            g.setColor(0);
            // The screen size is fixed at 132 by 176; anchor 20 is TOP|LEFT, so the splash is
            // centred by offsetting half the spare width and height.
            g.fillRect(0, 0, 132, 176);
            g.drawImage(this.splash, (132 - this.splash.getWidth()) / 2, (176 - this.splash.getHeight()) / 2, 20);
            // During the splash the loading icon is not loaded yet, so only the splash is drawn.
            if(this.state == 0 && this.loadingIcon != null) {
               // Only a slice of the icon at x = progress is drawn, as wide as the step that
               // follows it (12 pixels at 44, otherwise 8).
               g.setClip(this.progress, 27, this.progress == 44?12:8, 12);
               g.drawImage(this.loadingIcon, 28, 27, 20);
            }
         }

         if(this.state == 1) {
            // Example: at loadStep 7 the filled part is 7 * 78 / 14 = 39 pixels, half of the
            // 78-pixel bar.
            this.drawProgressBar(28, 65, 78, this.loadStep, this.progressSteps, g);
         }
         break;
      case 2:
         this.infoPanel.paint(g);
         break;
      case 3:
         this.screen.paint(g);
      }

   }

   public final void drawProgressBar(int x, int y, int width, int value, int max, Graphics g) {
      g.setClip(x, y, width, 2);
      g.clipRect(x, y, width, 2);
      g.setColor(13421772);
      g.drawRect(x, y, width, 2);
      if(value > 0) {
         // Integer division truncates the filled width; a value of zero or less draws only the
         // outline.
         g.fillRect(x, y, value * width / max, 2);
      }

   }

   public final boolean isPaused() {
      return this.paused;
   }

   public final void pause() {
      // Sets only the flag that isPaused reports; startGame clears it.
      this.paused = true;
   }

   public final void resume() {
      this.paused = false;
   }

   public final void stop() {
      // The frame loop checks the state at the top of each iteration, so it ends after the current
      // frame and then calls midlet.quit.
      this.state = 4;
   }

   private void startInfoPanel() {
      this.sound.startMusic();
      // Entering the panel starts music and resets the screen; showScreen does the reverse when
      // play begins.
      this.screen.reset();
      this.infoPanel.restart();
      this.state = 2;
   }

   public final void showMenu() {
      this.infoPanel.select(0);
      this.startInfoPanel();
   }

   public final void showResults() {
      this.infoPanel.select(3);
      this.startInfoPanel();
   }

   public final void enterGame() {
      this.showScreen();
   }

   private final void showScreen() {
      this.sound.stopMusic();
      this.infoPanel.reset();
      this.screen.resume();
      this.state = 3;
   }

   public final void startGame(int level) {
      // A new level is never paused, even when the game it replaces was left paused.
      this.resume();
      this.screen.onItemChanged(level);
      this.showScreen();
   }

   public final void shutdownAudio() {
      SettingsStore.save();
      this.sound.stopMusicSafely();
   }

   public final void commandAction(Command command, Displayable displayable) {
      if(this.state == 2) {
         this.infoPanel.onCommand(command);
      } else if(this.state == 3) {
         // In state 3 the command is stored on the screen rather than handled here on the event
         // thread.
         this.screen.setPendingCommand(command);
      }

   }

   public final void pressKey(int keyCode) {
      if(this.state == 2) {
         this.infoPanel.onKey(keyCode);
      } else if(this.state == 3) {
         this.screen.onKey(keyCode);
      }

   }

   public final void releaseKey(int keyCode) {
      if(this.state == 3) {
         this.screen.onKeyReleased(keyCode);
      }

   }

   public final void showNotify() {
      if(this.state == 3) {
         this.screen.onShow();
      }

   }

   public final void hideNotify() {
      if(this.state == 3) {
         this.screen.onHide();
      }

   }
}
