/*
 * Runs a whole MIDP game on one Canvas. A background thread repeats a fixed-delay loop: it counts
 * frames, ticks the game logic and repaints. Both paint and tick switch on the shared static
 * gameState byte and call a draw or update method for each screen. Most screen changes go through
 * changeState, which stops music, clears keys, frees level objects, shows a loading bar while the
 * new screen loads, and then restarts music. Two round types, gameMode 12 (throw) and 13 (catch),
 * share static lanes and piece pools that are stepped and drawn every frame. While the midlet's
 * top flag is set, painting and key handling pass to the online layer instead.
 */
package unnamed;

import Default.MainMIDlet;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends OnlineCanvas implements Runnable {
   /**
    * Set by the constructor and kept static so static helpers such as returnToMenu can switch
    * canvases or exit without an instance.
    */
   public static MainMIDlet midlet;
   /**
    * Holds the Graphics from the latest paint call. The draw methods and ScorePopup read it
    * instead of taking a parameter, so they must only run inside paint after it is assigned.
    */
   public static Graphics graphics;
   private SaveData saveData = null;
   /**
    * Target milliseconds per frame for the run loop. getElapsedSeconds also uses it to turn frames
    * into seconds; at 90 ms, frame 12 gives 1080 / 1000 = 1 second.
    */
   public static int frameDelay = 90;
   /**
    * Incremented once per loop, modulo 1999999. It is reset to zero when a round is built and when
    * a tutorial page is dismissed, so the round's second ticks start from a clean count. Many draw
    * methods use it for blinking.
    */
   public static int frameCounter = 0;
   /**
    * Copy of frameCounter taken on entering the pause menu and written back on resume, so the
    * per-second countdown carries on from where it stopped.
    */
   public static int savedFrame = 0;
   /**
    * Seconds left in the current round. It is only decremented by the step methods on frames where
    * secondTicked is true, and reaching zero triggers the end-of-time handling.
    */
   public static int timeLeft = 0;
   /**
    * Loading bar progress from 0 to 10, reset whenever state 98 is entered. drawLoadingScreen
    * reveals loadProgress/10 of the bar image.
    */
   public byte loadProgress = 0;
   public SoundPlayer soundPlayer = null;
   /**
    * Track indices into trackNames, trackSettings and trackEnabled. playStateMusic plays mapIndex
    * % 3 during rounds, so the first three tracks double as the per-map round music.
    */
   public static byte TRACK_YELLOW = 0;
   public static byte TRACK_BLUE = 1;
   public static byte TRACK_RED = 2;
   public static byte TRACK_SPLASH = 3;
   public static byte TRACK_WIN = 4;
   public static byte TRACK_LOSE = 5;
   public static byte TRACK_WIN_ENDGAME = 6;
   public static byte TRACK_SOUND_ON = 7;
   /**
    * Resource paths, in the same order as the TRACK_ indices; the whole array is handed to
    * SoundPlayer when it is first created.
    */
   public String[] trackNames = new String[]{
   "/Yellow_BG.mid",
   "/Blue_BG.mid",
   "/Red_BG.mid",
   "/Splash.mid",
   "/win.mid",
   "/lose.mid",
   "/winendgame.mid",
   "/sound_on.mid"};
   /**
    * One row per track, each starting with that track's index. It is passed unchanged to the
    * SoundPlayer constructor alongside trackNames.
    */
   public int[][] trackSettings = new int[][]{{TRACK_YELLOW, 0, 0}, {TRACK_BLUE, 0, 0}, {TRACK_RED, 0, 0}, {TRACK_SPLASH, 0, 0},
         {TRACK_WIN, 0, 0}, {TRACK_LOSE, 0, 0}, {TRACK_WIN_ENDGAME, 0, 0}, {TRACK_SOUND_ON, 0, 0}};
   /**
    * Parallel to trackNames and also passed to SoundPlayer; only the last entry, the sound-on
    * jingle, is false.
    */
   public boolean[] trackEnabled = new boolean[]{true, true, true, true,
true,
         true, true, false};
   public static byte MODE_A = 0;
   public static byte MODE_B = 1;
   public static byte MODE_C = 2;
   public static byte MODE_D = 3;
   /**
    * Index of the player's chosen character; it indexes Strings.characterNames,
    * GameConstants.characterFiles and SaveData.unlocked.
    */
   public static byte selectedLevel = 0;
   /**
    * Index of the current opponent character in the same tables. advanceLevel and skipLevel move
    * it past selectedLevel so the player never faces their own character.
    */
   public static byte levelIndex = 0;
   public static int score = 0;
   /**
    * Score at the moment a round was entered; retrying or restarting a round copies it back into
    * score, so points earned in a failed attempt are discarded.
    */
   public static int carriedScore = 0;
   /**
    * 12 for a throw round, 13 for a catch round. Because the values equal the round state numbers,
    * changeState(gameMode) is used to enter or restart the current round.
    */
   public static byte gameMode;
   public static byte mapIndex = 0;
   public static byte difficulty = 0;
   /**
    * 0 for the first main-menu entry, which saves progress and offers a retry on loss; 2 for the
    * second, which chains opponents with a time adjustment per loop and ends in game over on loss.
    */
   public static byte playMode = 0;
   /**
    * Current screen number. paint and updateState dispatch on it: 12 and 13 are rounds, 18 pause,
    * 19 to 21 confirmation dialogs, 98 loading and 99 the error screen.
    */
   public static byte gameState = 0;
   /**
    * How many times the opponent index has wrapped past the last character, counted in
    * advanceLevel and saved with progress.
    */
   public static byte loopCount = 0;
   /**
    * Seconds applied per completed loop in playMode 2. With loopCount 3, throw rounds start 6
    * seconds shorter and catch rounds 6 seconds longer.
    */
   public static byte timePenaltyPerLoop = 2;
   /**
    * Each of these four flags covers one combination of playMode 0 or 2 with gameMode 12 or 13.
    * While the flag for the current combination is set, the round is frozen and the help page is
    * drawn instead of the arrow.
    */
   public static boolean throwTutorialPending = true;
   public static boolean catchTutorialPending = true;
   public static boolean challengeThrowTutorialPending = true;
   public static boolean challengeCatchTutorialPending = true;
   /**
    * The round state the pause menu returns to when resumed.
    */
   public byte returnState = 0;
   /**
    * Shared return target. Dialogs, the help screen and the high score table go back to it; on the
    * high score table it also tells a visit from the menu (2) apart from one after name entry
    * (26).
    */
   public static byte nextState = 0;
   /**
    * Selected row in whichever menu is showing; in name entry it is the letter column from 0 to 2.
    */
   public byte cursor;
   /**
    * Main-menu cursor remembered on selection and restored when changeState(2) rebuilds the menu.
    */
   public byte savedCursor = 0;
   public static FontRenderer textFont;
   public static FontRenderer smallTextFont;
   /**
    * Stack pieces: row i is one height in the stack and selectedPlayer[i] picks which type is
    * live, so playerPieces[i][selectedPlayer[i]] is the piece at height i. A sprite x of -999
    * marks an empty height.
    */
   public static Piece[][] playerPieces = null;
   public static byte[] selectedPlayer = null;
   /**
    * Player and opponent controllers. They are recreated for every round and set to null by
    * releaseLevelResources, so any draw or step of a round needs them rebuilt first.
    */
   public static UnitController playerLane = null;
   public static UnitController opponentLane = null;
   /**
    * Pool of loose pieces with Piece.poolSize rows and one column per type; selectedEnemy[i] picks
    * the live type of row i. A row counts as free only when all three sprites sit at x == -1.
    */
   public static Piece[][] enemyPieces = null;
   /**
    * Four coin sprites that exist only in catch rounds; an x of -999 hides a coin and marks it as
    * available for dropItem.
    */
   public AnimSprite[] coins = null;
   public AnimSprite bonusItem = null;
   /**
    * Number of bonus items dropped in the current catch round. dropItem stops at 4, and a tier-0
    * drop sets it straight to 4 so no further bonus appears.
    */
   public byte spawnCounter;
   private ScorePopup scorePopup;
   public byte[] selectedEnemy = null;
   /**
    * One portrait for the character grid and the unlock screens, or two for the versus slide.
    */
   public AnimSprite[] interfaceSprites;
   /**
    * Screen position of each character-grid icon, one row per character, built in
    * createCharacterSprites.
    */
   public short[][] mapPositions = null;
   public static AnimSprite mapSprite;
   /**
    * Makes the logo drop intro run only on the first main-menu build; later returns to the menu
    * keep introY and introPhase as they were.
    */
   public boolean firstLoad = true;
   /**
    * Two decorative pieces thrown up behind the main menu by animateMainMenu; an x of -999 means
    * the flyer is idle.
    */
   public Piece[] flyers;
   /**
    * Logo y position, vertical speed and phase: phase 0 falls and bounces, 3 waits, 1 and 2 bob
    * the logo up and down.
    */
   private int introY;
   private int introVel;
   private int introPhase;
   /**
    * Set on the logo's first landing. Until then the main menu draws only the logo and ignores
    * input.
    */
   private boolean introReady = false;
   /**
    * Set by buildMenus from the application properties; they decide which optional main-menu and
    * pause-menu entries exist, which shifts cursor-to-item mapping.
    */
   private boolean onlineEnabled = false;
   private boolean extraMenuEnabled = false;
   private boolean webEnabled = false;
   /**
    * Set by updateThrowRoundOpponent when the final opponent's defeat animation ends, so
    * stepThrowRound calls startLevel after the frame's updates instead of showing the round-won
    * dialog.
    */
   private boolean levelWon = false;
   /**
    * Index of the character unlocked by the last unlockNextCharacter, or -1 when all characters
    * were already unlocked.
    */
   private byte pickedSlot = -1;
   /**
    * Time of the last accepted key press outside rounds; keyPressed drops presses that arrive
    * within 50 ms of it.
    */
   public static long keyTimestamp = 0L;
   public static boolean inputEnabled = true;
   /**
    * Frames since the last new key press. keyPressed reads it to turn a quick repeat of the same
    * soft key, within 4 frames, into state 3, which no key test accepts.
    */
   public static int keyRepeatCount;
   public static int lastKey = -1;
   // per key: 1 = just pressed, 2 = held, -1 = just released, 0 = idle
   public static byte[] keyState = new byte[14];
   /**
    * State to apply at the next updateKeyStates. A press and release that land in the same frame
    * are queued here so each stage is still seen for one frame.
    */
   public static byte[] keyNextState = new byte[14];
   private Thread gameThread;
   /**
    * True between hideNotify and showNotify; playStateMusic keeps music stopped while it is set.
    */
   public static boolean canvasHidden = false;
   /**
    * Records which screen opened the online canvas: 2 for the main menu, 26 for the high score
    * table. updateOnlineConfirm uses it to pick the canvas mode.
    */
   private byte pendingCanvas = 0;
   private byte slideSpeed = 16;
   /**
    * Versus slide stage: 0 moves the portraits, 1 holds while the screen flashes, 2 is finished
    * and accepts input. -1 means no slide has been set up.
    */
   private short slideStage = -1;
   private byte slideTimer;
   /**
    * Three letter indices from 0 to 26; 0 is treated as a blank both here and in the stored high
    * score rows.
    */
   private int[] nameLetters = new int[]{0, 0, 0};
   /**
    * Makes throwPieces fire only once per opponent throw animation, even though the release
    * condition holds for several frames.
    */
   private boolean spawnReady = true;
   public boolean needInit = true;
   /**
    * Printed to the console when the run loop catches an exception.
    */
   public int debugCounter = 10;
   /**
    * Set when a beaten opponent walks past either screen edge in playMode 2; the next round draw
    * then brings in the following opponent through skipCurrentLevel.
    */
   private boolean opponentOffScreen = false;
   /**
    * While non-zero, runFrame leaves MainMIDlet.UD alone; submitUrl and clearTimer set it back to
    * zero.
    */
   public int submitBusy;

   /**
    * Stores the midlet in the static field and asks for full-screen mode; the game thread is
    * started separately by startGameThread.
    */
   public GameCanvas(MainMIDlet midlet) {
      GameCanvas.midlet = midlet;
      this.setFullScreenMode(true);
   }

   /**
    * Starts the run loop on a new thread with this canvas as its Runnable; calling it twice would
    * start two loops that share all static state.
    */
   public final void startGameThread() {
      this.gameThread = new Thread(this);
      this.gameThread.start();
   }

   /**
    * Clears all key states and stops playback when the canvas is hidden. During a round it also
    * opens the pause menu, unless the tutorial page for the current round is showing, because that
    * page already freezes the round.
    */
   public final void hideNotify() {
      canvasHidden = true;
      resetKeys();
      if (this.soundPlayer != null) {
         this.soundPlayer.stopPlayback();
      }

      switch(gameState) {
      case 12:
      case 13:
         if (throwTutorialPending && playMode == 0 && gameMode == 12) {
            break;
         }

         if (catchTutorialPending && playMode == 0 && gameMode == 13) {
            break;
         }

         if (challengeThrowTutorialPending && playMode == 2 && gameMode == 12) {
            break;
         }

         // Reached only when none of the three earlier tutorial cases matched; it pauses unless
         // the fourth tutorial case is the one showing.
         if (!challengeCatchTutorialPending || playMode != 2 || gameMode != 13) {
            this.returnState = gameState;
            this.changeState((byte)18);
         }
      default:
      }
   }

   /**
    * Restarts the music loop when the canvas is visible again, except on the boot screen, pause
    * menu, dialogs and loading screen, which either have no music or restart it themselves.
    */
   public final void showNotify() {
      canvasHidden = false;
      switch(gameState) {
      case 0:
      case 18:
      case 19:
      case 20:
      case 21:
      case 98:
         return;
      case 26:
         // High scores shown after name entry (nextState 26) stay silent; when opened from the
         // menu they fall through and restart music.
         if (nextState == 26) {
            return;
         }
      default:
         if (this.soundPlayer != null) {
            this.soundPlayer.restartLoop();
         }

      }
   }

   /**
    * Stores the Graphics for the draw helpers, draws the screen for gameState and then the
    * transition overlay on top. Exceptions are printed and swallowed so a failing frame does not
    * stop later paints.
    */
   public final void paint(Graphics g) {
      graphics = g;
      // When the online layer is on top, it owns the whole paint.
      if (!midlet.isTop_run) {
         try {
            switch(gameState) {
            case 0:
               this.initGameOnce();
               break;
            case 1:
               this.drawSoundPrompt();
               break;
            case 2:
               this.drawMainMenu();
               break;
            case 3:
               // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the logo image fills the screen
               // from the top-left corner as the backdrop.
               graphics.drawImage(ImageBank.logo, 0, 0, 20);
               TextWrapper.drawPage(graphics, smallTextFont, gameState, frameCounter);
               TextWrapper.drawPageFooter(graphics, smallTextFont, -999);
               UiRenderer.drawArrow(graphics, UiRenderer.alignOffset(3, 1, 7), 312 + frameCounter % 2, (byte)1, 0, 20);
               break;
            case 4:
               graphics.drawImage(ImageBank.logo, 0, 0, 20);
               // drawScrollingLines returns true once the text has scrolled through; resetting
               // scrollTicks to zero starts the scroll again.
               if (UiRenderer.drawScrollingLines(graphics, smallTextFont, 240, 320)) {
                  UiRenderer.scrollTicks = 0;
               }

               UiRenderer.drawArrow(graphics, UiRenderer.alignOffset(3, 1, 7), 312 + frameCounter % 2, (byte)1, 0, 20);
               break;
            case 5:
               this.drawContinueMenu();
               break;
            case 6:
               this.drawNewGameWarning();
               break;
            case 7:
               this.drawCharacterSelect();
               break;
            case 8:
               this.drawDifficulty();
               break;
            case 9:
               this.drawMapSelect();
               break;
            case 10:
               this.drawRoundSelect();
               break;
            case 11:
               this.drawVersus();
               break;
            case 12:
               this.drawThrowRound();
               break;
            case 13:
               this.drawCatchRound();
               break;
            case 14:
               this.drawRetry();
               break;
            case 15:
               this.drawRoundWon();
               break;
            case 16:
               this.drawAllBeaten();
               break;
            case 17:
               this.drawUnlocked();
               break;
            case 18:
               this.drawPauseMenu();
               break;
            case 19:
               this.drawConfirm();
               break;
            case 20:
               this.drawExitConfirm();
               break;
            case 21:
               this.drawOnlineConfirm();
               break;
            case 23:
               this.drawGameOver();
               break;
            case 25:
               this.drawNameEntry();
               break;
            case 26:
               this.drawHighScores();
               break;
            case 98:
               this.drawLoadingScreen();
               break;
            case 99:
               this.drawErrorScreen();
            }

            // The transition overlay is drawn after the screen so it covers it while
            // transitionState is 1.
            switch(UiRenderer.transitionState) {
            case 1:
               UiRenderer.drawTransition(graphics);
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      } else if (super.paintOnline(g)) {
         return;
      }

   }

   /**
    * Dialog for state 19, which asks whether to quit to the main menu.
    */
   private final void drawConfirm() {
      clearScreen();
      UiRenderer.drawDialog(graphics, textFont, Strings.confirmText, Strings.labelYes, Strings.labelNo, -1, 19);
   }

   /**
    * Confirm (key 6 or 4) goes to the main menu through changeState, which frees the round. Cancel
    * (key 5) sets gameState back to nextState directly, so the screen that opened the dialog
    * resumes with its objects intact, and its music restarts.
    */
   private final void updateConfirm() {
      if (!this.isKeyPressed(6) && !this.isKeyPressed(4)) {
         if (this.isKeyPressed(5)) {
            this.stopMusic();
            UiRenderer.wrappedLines = null;
            gameState = nextState;
            this.playStateMusic();
         }
      } else {
         this.changeState((byte)2);
      }

   }

   private final void drawOnlineConfirm() {
      clearScreen();
      UiRenderer.drawDialog(graphics, textFont, Strings.onlineText, Strings.labelYes, Strings.labelNo, -1, 21);
   }

   /**
    * Confirm opens the online canvas in mode 0 when it was requested from the main menu and in
    * mode 1 otherwise. Cancel returns to nextState without restarting music.
    */
   private final void updateOnlineConfirm() {
      if (!this.isKeyPressed(6) && !this.isKeyPressed(4)) {
         if (this.isKeyPressed(5)) {
            this.stopMusic();
            UiRenderer.wrappedLines = null;
            gameState = nextState;
         }
      } else {
         switch(this.pendingCanvas) {
         case 2:
            midlet.changeCanvas_TOP(true, 0);
            break;
         default:
            midlet.changeCanvas_TOP(true, 1);
         }
      }

   }

   private final void drawExitConfirm() {
      clearScreen();
      UiRenderer.drawDialog(graphics, textFont, Strings.quitText, Strings.labelYes, Strings.labelNo, -1, 20);
   }

   /**
    * Confirm shuts the game down. Cancel returns to nextState; only the main menu gets its music
    * restarted here.
    */
   private final void updateExitConfirm() {
      if (!this.isKeyPressed(6) && !this.isKeyPressed(4)) {
         if (this.isKeyPressed(5)) {
            this.stopMusic();
            gameState = nextState;
            switch(gameState) {
            case 2:
               this.playStateMusic();
            default:
            }
         }
      } else {
         this.shutdown();
      }

   }

   /**
    * Drawn after choosing the first main-menu entry with a saved game present; only the right soft
    * key label is shown.
    */
   private final void drawContinueMenu() {
      graphics.drawImage(ImageBank.logo, 0, 0, 20);
      UiRenderer.drawMenu(graphics, textFont, null, frameCounter, this.cursor, Strings.continueOptions, true, 0);
      UiRenderer.drawDialog(graphics, textFont, null, null, Strings.softkeys[1], -1, 5);
   }

   /**
    * Row 0 starts a new game through the overwrite warning and row 1 resumes the saved one; key 5
    * goes back to the menu.
    */
   private final void updateContinueMenu() {
      this.moveCursor(Strings.continueOptions.length);
      if (!this.isKeyPressed(6) && !this.isKeyPressed(4)) {
         if (this.isKeyPressed(5)) {
            this.changeState((byte)2);
         }
      } else {
         switch(this.cursor) {
         case 0:
            this.changeState((byte)6);
            break;
         case 1:
            this.restoreSaveGame();
         }
      }

   }

   private final void drawNewGameWarning() {
      graphics.drawImage(ImageBank.logo, 0, 0, 20);
      UiRenderer.drawDialog(graphics, textFont, Strings.newGameWarning, Strings.labelYes, Strings.labelNo, -1, 6);
   }

   /**
    * Confirming clears the saved game before character select, so the warning is the only path
    * that discards a save.
    */
   private final void updateNewGameWarning() {
      if (!this.isKeyPressed(6) && !this.isKeyPressed(4)) {
         if (this.isKeyPressed(5)) {
            this.changeState((byte)2);
         }
      } else {
         this.prepareSaveData();
         this.changeState((byte)7);
      }

   }

   /**
    * Shows the all-opponents-beaten screen with a frame 32 px larger than the portrait back image,
    * centred on the 240x320 screen. For a 100x60 image the frame is 132x92 at (54, 114).
    */
   private final void drawAllBeaten() {
      graphics.drawImage(ImageBank.logo, 0, 0, 20);
      int frameWidth = ImageBank.backImages[0].getWidth() + 32;
      int frameHeight = ImageBank.backImages[0].getHeight() + 32;
      int frameX = (240 - frameWidth) / 2;
      int frameY = (320 - frameHeight) / 2;
      UiRenderer.drawFrame(graphics, frameX, frameY, frameWidth, frameHeight, true);
      // The clip is widened to the whole screen before each image, because drawing may have left a
      // smaller clip.
      graphics.setClip(0, 0, 500, 500);
      graphics.drawImage(ImageBank.backImages[0], (240 - ImageBank.backImages[0].getWidth()) / 2, (320 - ImageBank.backImages[0].getHeight()) / 2, 20);
      interfaceSprites[0].setAnimation(selectedLevel);
      interfaceSprites[0].x = 120;
      interfaceSprites[0].y = (320 - ImageBank.backImages[0].getHeight()) / 2 + ScreenLayout.passThrough(14);
      interfaceSprites[0].draw(graphics);
      interfaceSprites[0].nextFrame();
      textFont.drawString(graphics, Strings.messages[2], 120, 14 + textFont.height, 17);
      // The soft key reads Ok when nothing was unlocked and Next when a new character will be
      // shown.
      if (this.pickedSlot == -1) {
         UiRenderer.drawDialog(graphics, textFont, null, Strings.labelOk, null, -1, 16);
      } else {
         UiRenderer.drawDialog(graphics, textFont, null, Strings.labelNext, null, -1, 16);
      }
   }

   /**
    * Resets the loop count and clears the saved game since the run is complete. With a newly
    * unlocked character it assigns gameState 17 directly, skipping changeState, so the portrait
    * sprites loaded for state 16 are reused.
    */
   private final void updateAllBeaten() {
      if (this.isKeyPressed(6) || this.isKeyPressed(4)) {
         loopCount = 0;
         saveData.clearGame();
         if (this.pickedSlot == -1) {
            this.changeState((byte)2);
         } else {
            selectedLevel = this.pickedSlot;
            gameState = 17;
         }
      }

   }

   private final void drawUnlocked() {
      graphics.drawImage(ImageBank.logo, 0, 0, 20);
      int frameWidth = ImageBank.backImages[0].getWidth() + 32;
      int frameHeight = ImageBank.backImages[0].getHeight() + 32;
      int frameX = (240 - frameWidth) / 2;
      int frameY = (320 - frameHeight) / 2;
      UiRenderer.drawFrame(graphics, frameX, frameY, frameWidth, frameHeight, true);
      graphics.setClip(0, 0, 500, 500);
      graphics.drawImage(ImageBank.backImages[0], (240 - ImageBank.backImages[0].getWidth()) / 2, (320 - ImageBank.backImages[0].getHeight()) / 2, 20);
      interfaceSprites[0].setAnimation(selectedLevel);
      interfaceSprites[0].x = 120;
      interfaceSprites[0].y = (320 - ImageBank.backImages[0].getHeight()) / 2 + ScreenLayout.passThrough(14);
      interfaceSprites[0].draw(graphics);
      interfaceSprites[0].nextFrame();
      int firstLineY = 14 + textFont.height;
      // With a font height of 16 the two lines sit at y 30 and y 51.
      int secondLineY = 15 + (2 + textFont.height) * 2;
      textFont.drawString(graphics, Strings.messages[3], 120, firstLineY, 17);
      textFont.drawString(graphics, Strings.messages[4], 120, secondLineY, 17);
      UiRenderer.drawDialog(graphics, textFont, null, Strings.labelOk, null, -1, 17);
   }

   private final void updateUnlocked() {
      if (this.isKeyPressed(6) || this.isKeyPressed(4)) {
         this.changeState((byte)2);
      }

   }

   /**
    * Called from drawVersus, so it advances once per paint. Stage 0 moves the portraits 16 px
    * toward each other; starting from -80 the left one passes 48 after nine moves, at 64. Stage 1
    * then counts slideTimer from 8 down to below zero before stage 2.
    */
   private final void updateSlide() {
      switch(this.slideStage) {
      case 0:
         interfaceSprites[0].x += this.slideSpeed;
         interfaceSprites[1].x -= this.slideSpeed;
         if (interfaceSprites[0].x > 48) {
            this.slideTimer = 8;
            this.slideStage = 1;
         }
         break;
      case 1:
         if (--this.slideTimer < 0) {
            this.slideStage = 2;
         }
      }

   }

   private final void drawVersus() {
      this.updateSlide();
      graphics.drawImage(ImageBank.logo, 0, 0, 20);
      // Strip height spans both portraits plus margins; the strip is centred vertically on a 320
      // px screen.
      int stripHeight = interfaceSprites[1].y - 16 + ImageBank.backImages[0].getHeight() - (interfaceSprites[0].y - 16) + 20;
      UiRenderer.drawBorderStrip(graphics, -8, (320 - stripHeight) / 2, 256, stripHeight);
      // slideTimer starts at -1, so no flash appears during the slide. In stage 1 the flash shows
      // on even values 8, 6, 4 and 2.
      if (this.slideTimer > 0 && this.slideTimer % 2 == 0) {
         UiRenderer.fillRectColor(graphics, 0, 0, 500, 500, 16711680);
      }

      graphics.setClip(0, 0, 500, 500);
      graphics.drawImage(ImageBank.backImages[0], interfaceSprites[0].x, interfaceSprites[0].y - 16, 17);
      interfaceSprites[0].draw(graphics);
      interfaceSprites[0].nextFrame();
      textFont.drawString(graphics, Strings.characterNames[selectedLevel], interfaceSprites[0].x + ImageBank.backImages[0].getWidth() / 2 + 8, interfaceSprites[0].y - 16 + ImageBank.backImages[0].getHeight() / 2, 6);
      graphics.setClip(0, 0, 500, 500);
      graphics.drawImage(ImageBank.backImages[0], interfaceSprites[1].x, interfaceSprites[1].y - 16, 17);
      interfaceSprites[1].draw(graphics);
      interfaceSprites[1].nextFrame();
      textFont.drawString(graphics, Strings.characterNames[levelIndex], interfaceSprites[1].x - ImageBank.backImages[0].getWidth() / 2 - 8 - textFont.stringWidth(Strings.characterNames[levelIndex].toCharArray()), interfaceSprites[1].y - 16 + ImageBank.backImages[0].getHeight() / 2, 6);
      graphics.setClip(0, 0, 500, 500);
      // The banner image appears only once the slide is finished.
      if (this.slideStage != 0 && this.slideStage != 1) {
         graphics.drawImage(ImageBank.warImage, 120, 160, 3);
      }

      UiRenderer.drawDialog(graphics, textFont, null, Strings.softkeys[0], Strings.softkeys[1], -1, 11);
   }

   /**
    * Ignores keys until the slide has finished.
    */
   private final void updateVersus() {
      if (this.slideStage == 2) {
         if (!this.isKeyPressed(6) && !this.isKeyPressed(4)) {
            if (this.isKeyPressed(5)) {
               this.changeState((byte)19);
            }
         } else {
            // Saving after changeState matters: changeState(13) sets gameMode to 13, so the save
            // records the catch round being entered.
            this.changeState((byte)13);
            this.saveProgress();
         }
      }

   }

   /**
    * The finished round keeps animating under the dialog through animateRoundEnd.
    */
   private final void drawRoundWon() {
      switch(gameMode) {
      case 12:
         this.animateRoundEnd();
         this.drawThrowRound();
         break;
      case 13:
         this.animateRoundEnd();
         this.drawCatchRound();
      }

      UiRenderer.drawDialog(graphics, textFont, Strings.messages[0], Strings.labelContinue, Strings.softkeys[1], -1, 15);
   }

   /**
    * After a throw round win the next opponent is chosen and the versus screen shown. After a
    * catch round win the throw round against the same opponent starts and progress is saved, so
    * each opponent means a catch round followed by a throw round.
    */
   private final void updateRoundWon() {
      if (!this.isKeyPressed(6) && !this.isKeyPressed(4)) {
         if (this.isKeyPressed(5)) {
            this.changeState((byte)19);
         }
      } else {
         switch(gameMode) {
         case 12:
            this.advanceLevel();
            this.changeState((byte)11);
            break;
         case 13:
            this.changeState((byte)12);
            // changeState(12) sets gameMode first, so the save records the throw round.
            this.saveProgress();
         }
      }

   }

   /**
    * The game-over dialog offers Next (name entry) only when the score is non-zero.
    */
   private final void drawGameOver() {
      switch(gameMode) {
      case 12:
         this.animateRoundEnd();
         this.drawThrowRound();
         break;
      case 13:
         this.animateRoundEnd();
         this.drawCatchRound();
      }

      String scoreText = Strings.scoreLabel + " : " + score;
      if (score == 0) {
         UiRenderer.drawDialog(graphics, textFont, Strings.messages[1] + "^" + scoreText, null, Strings.labelOk, -1, 23);
      } else {
         UiRenderer.drawDialog(graphics, textFont, Strings.messages[1] + "^" + scoreText, Strings.labelNext, Strings.labelOk, -1, 23);
      }

   }

   /**
    * A non-zero score goes to name entry with all three letters blank. gameState is set directly,
    * so the keys and objects changeState would clear are kept.
    */
   private final void updateGameOver() {
      if (!this.isKeyPressed(6) && !this.isKeyPressed(4)) {
         if (this.isKeyPressed(5)) {
            this.changeState((byte)2);
         }
      } else if (score != 0) {
         this.nameLetters[0] = 0;
         this.nameLetters[1] = 0;
         this.nameLetters[2] = 0;
         gameState = 25;
      }

   }

   /**
    * Letters are centred at x 60, 120 and 180. The underscore sits at (cursor + 1) * 240 / 4, so
    * cursor 1 gives 120, and it shows on two of every three frames.
    */
   private final void drawNameEntry() {
      clearScreen();
      textFont.drawString(graphics, Strings.enterNameText, 120, 144, 33);
      textFont.drawString(graphics, "" + GameConstants.letterFor(this.nameLetters[0]), 60, 176, 17);
      textFont.drawString(graphics, "" + GameConstants.letterFor(this.nameLetters[1]), 120, 176, 17);
      textFont.drawString(graphics, "" + GameConstants.letterFor(this.nameLetters[2]), 180, 176, 17);
      if (frameCounter % 3 < 2) {
         textFont.drawString(graphics, "_", (this.cursor + 1) * 240 / 4, 192, 17);
      }

      // The Next label appears only when at least one letter is not blank, matching the rule in
      // updateNameEntry.
      if (this.nameLetters[0] != 0 || this.nameLetters[1] != 0 || this.nameLetters[2] != 0) {
         UiRenderer.drawDialog(graphics, textFont, null, Strings.labelNext, null, -1, 25);
      }

      UiRenderer.drawDialog(graphics, textFont, null, null, Strings.softkeys[1], -1, 25);
   }

   private final void updateNameEntry() {
      if (this.isKeyPressed(2)) {
         // Adding length - 1 instead of subtracting 1 keeps the result non-negative, so column 0
         // wraps to 2.
         this.cursor = (byte)((this.cursor + (this.nameLetters.length - 1)) % this.nameLetters.length);
      } else if (this.isKeyPressed(3)) {
         this.cursor = (byte)((this.cursor + 1) % this.nameLetters.length);
      } else if (this.isKeyPressed(0)) {
         // Decrementing blank 0 wraps to 26; incrementing 26 wraps to 0 through the modulo 27
         // below.
         if (--this.nameLetters[this.cursor] < 0) {
            this.nameLetters[this.cursor] = 26;
         }
      } else if (this.isKeyPressed(1)) {
         this.nameLetters[this.cursor] = (this.nameLetters[this.cursor] + 1) % 27;
      } else if ((this.isKeyPressed(6) || this.isKeyPressed(4)) && (this.nameLetters[0] != 0 || this.nameLetters[1] != 0 || this.nameLetters[2] != 0)) {
         // Stores the three letters with the score and opens the table with nextState 26, so the
         // table offers upload instead of returning to the menu.
         saveData.addScore(this.nameLetters, score);
         this.cursor = 0;
         nextState = 26;
         gameState = 26;
      } else if (this.isKeyPressed(5)) {
         this.changeState((byte)19);
      }

   }

   /**
    * Draws the stored table. Each row holds three letter indices and the points; a row whose
    * letters are all 0 counts as empty and shows dashes.
    */
   private final void drawHighScores() {
      clearScreen();
      textFont.drawString(graphics, Strings.mainMenu[2], 120, 48, 33);

      for(int i = 0; i < SaveData.highScores.length; ++i) {
         String name;
         String points;
         if (SaveData.highScores[i][0] == 0 && SaveData.highScores[i][1] == 0 && SaveData.highScores[i][2] == 0) {
            name = "---";
            points = "-";
         } else {
            // A blank letter inside a stored name is drawn as a space so the columns stay aligned.
            name = (SaveData.highScores[i][0] == 0 ? " " : "" + GameConstants.letterFor(SaveData.highScores[i][0])) + (SaveData.highScores[i][1] == 0 ? " " : "" + GameConstants.letterFor(SaveData.highScores[i][1])) + (SaveData.highScores[i][2] == 0 ? " " : "" + GameConstants.letterFor(SaveData.highScores[i][2]));
            points = "" + SaveData.highScores[i][3];
         }

         // Row i is drawn at y 48 + 32 * (i + 1): row 0 at 80, row 1 at 112.
         textFont.drawString(graphics, name, 60, 48 + 32 * (i + 1), 20);
         textFont.drawString(graphics, points, 160, 48 + 32 * (i + 1), 20);
      }

      switch(nextState) {
      case 2:
         UiRenderer.drawArrow(graphics, UiRenderer.alignOffset(3, 1, 7), 312 + frameCounter % 2, (byte)1, 0, 20);
         return;
      case 26:
         // Upload is offered only when more than one upload option survived trimUploadOptions and
         // the midlet currently allows upload.
         if (Strings.uploadOptions.length != 1 && MainMIDlet.isCanUpLoad) {
            UiRenderer.drawDialog(graphics, textFont, null, Strings.labelNext, Strings.labelOk, -1, 26);
            break;
         }
         UiRenderer.drawDialog(graphics, textFont, null, null, Strings.labelOk, -1, 26);
         return;
      default:
         break;
      }

   }

   /**
    * Key 5 always returns to the main menu. Confirm after name entry opens the online canvas in
    * mode 1 and records pendingCanvas 26; from the main menu confirm does nothing.
    */
   private final void updateHighScores() {
      if (!this.isKeyPressed(6) && !this.isKeyPressed(4)) {
         if (this.isKeyPressed(5)) {
            switch(nextState) {
            case 2:
               this.changeState((byte)2);
               break;
            default:
               this.changeState((byte)2);
            }
         }
      } else {
         switch(nextState) {
         case 2:
            break;
         default:
            if (Strings.uploadOptions.length != 1 && MainMIDlet.isCanUpLoad) {
               UiRenderer.wrappedLines = null;
               midlet.changeCanvas_TOP(true, 1);
               this.pendingCanvas = 26;
            }
         }
      }

      // Clears all keys every frame this screen is updated.
      resetKeys();
   }

   /**
    * The round stays visible under the retry dialog only in playMode 0, the only mode that reaches
    * this state.
    */
   private final void drawRetry() {
      if (playMode == 0) {
         switch(gameMode) {
         case 12:
            this.animateRoundEnd();
            this.drawThrowRound();
            break;
         case 13:
            this.animateRoundEnd();
            this.drawCatchRound();
         }
      }

      switch(playMode) {
      case 0:
         UiRenderer.drawDialog(graphics, textFont, Strings.messages[1] + "^" + Strings.loseText, Strings.labelYes, Strings.labelNo, -1, 14);
      default:
      }
   }

   /**
    * Retry restores the score from the round's start and re-enters the same round; key 5 asks
    * whether to quit.
    */
   private final void updateRetry() {
      switch(playMode) {
      case 0:
         if (!this.isKeyPressed(6) && !this.isKeyPressed(4)) {
            if (this.isKeyPressed(5)) {
               this.changeState((byte)19);
            }
         } else {
            score = carriedScore;
            switch(gameMode) {
            case 12:
               this.changeState((byte)12);
               break;
            case 13:
               this.changeState((byte)13);
            }
         }
      default:
      }

   }

   /**
    * Draw order for catch rounds: stage, opponent, loose pieces, items, player, stack, then the
    * score and HUD on top.
    */
   private final void drawCatchRound() {
      // Once a beaten opponent has walked off in playMode 2, the next opponent is loaded here
      // before drawing, and the player goes back to animation 0.
      if (this.opponentOffScreen && playMode == 2) {
         this.skipCurrentLevel();
         playerLane.sprite.setAnimation(0);
      }

      drawBackground();
      opponentLane.sprite.draw(graphics);

      for(int i = 0; i < enemyPieces.length; ++i) {
         if (enemyPieces[i][this.selectedEnemy[i]].sprite.x != -1) {
            enemyPieces[i][this.selectedEnemy[i]].sprite.draw(graphics);
         }
      }

      this.drawItems();
      this.drawPlayerLane();
      this.drawPlayerStack();
      this.drawScoreInfo();
      this.drawHud();
   }

   /**
    * Draw order for throw rounds: carried pieces (state 10) are drawn after the player sprite so
    * they appear in front of it, and every other loose piece behind it.
    */
   private final void drawThrowRound() {
      if (this.opponentOffScreen && playMode == 2) {
         this.skipCurrentLevel();
         playerLane.sprite.setAnimation(0);
      }

      drawBackground();
      this.drawItems();
      opponentLane.sprite.draw(graphics);
      this.drawOpponentStack();
      this.drawFlyingPieces();
      playerLane.sprite.draw(graphics);
      this.drawCarriedPieces();
      this.drawHudInfo();
      this.drawHud();
   }

   // shows the tutorial page while it is pending, otherwise the hint arrow
   private final void drawHud() {
      if (throwTutorialPending && playMode == 0 && gameMode == 12 || catchTutorialPending && playMode == 0 && gameMode == 13 || challengeThrowTutorialPending && playMode == 2 && gameMode == 12
            || challengeCatchTutorialPending && playMode == 2 && gameMode == 13) {
         loadSmallTextFont();
         TextWrapper.drawPage(graphics, smallTextFont, gameState, frameCounter);
         return;
      }

      // The hint arrow is hidden on the retry, round-won, pause and game-over screens that are
      // drawn over a round.
      if (gameState != 14 && gameState != 15 && gameState != 18 && gameState != 23) {
         UiRenderer.drawArrow(graphics, UiRenderer.alignOffset(2, 2, 19), 304 + frameCounter % 2, (byte)1, 1, 20);
      }
   }

   private final void drawHudInfo() {
      String scoreText = Strings.scoreLabel + " : " + score;
      // Hidden at zero. Above 10 seconds the time is always shown; at 10 or below it blinks,
      // visible when frameCounter % 4 is 0 or 1.
      if (timeLeft > 0 && (timeLeft > 10 || timeLeft <= 10 && frameCounter % 4 < 2)) {
         textFont.drawString(graphics, Strings.timeLabel + timeLeft, 4, 4, 20);
      }

      textFont.drawString(graphics, scoreText, 4, 4 + textFont.height + 4, 20);
      // An x of -999 means the popup is idle; otherwise it rises by one fade step each paint.
      if (this.scorePopup.x != -999) {
         this.scorePopup.fade();
         this.scorePopup.draw();
      }
   }

   /**
    * Draws loose pieces that are not being carried; drawCarriedPieces draws the carried ones, so
    * together they cover the pool exactly once.
    */
   private final void drawFlyingPieces() {
      for(int i = 0; i < enemyPieces.length; ++i) {
         if (enemyPieces[i][this.selectedEnemy[i]].sprite.x != -1) {
            switch(enemyPieces[i][this.selectedEnemy[i]].sprite.state) {
            case 10:
               break;
            default:
               enemyPieces[i][this.selectedEnemy[i]].sprite.draw(graphics);
            }
         }
      }
   }

   private final void drawCarriedPieces() {
      for(int i = 0; i < enemyPieces.length; ++i) {
         if (enemyPieces[i][this.selectedEnemy[i]].sprite.x != -1) {
            switch(enemyPieces[i][this.selectedEnemy[i]].sprite.state) {
            case 10:
               enemyPieces[i][this.selectedEnemy[i]].sprite.draw(graphics);
               break;
            default:
            }
         }
      }
   }

   /**
    * In throw rounds the player faces one way for states 0 and 7 and the other way otherwise. In
    * states 5, 6 and 11 the hit flash is cancelled so the end animations are drawn solid.
    */
   private final void drawPlayerLane() {
      switch(gameMode) {
      case 12:
         switch(playerLane.sprite.state) {
         case 0:
         case 7:
            playerLane.sprite.flipped = true;
            break;
         default:
            playerLane.sprite.flipped = false;
         }
      default:
      }

      switch(playerLane.sprite.state) {
      case 5:
      case 6:
      case 11:
         playerLane.flashTimer = 0;
      default:
      }

      if (playerLane.flashTimer > 0) {
         // blink while hit
         if (frameCounter % 3 != 0) {
            playerLane.sprite.draw(graphics);
         }
      } else {
         playerLane.sprite.draw(graphics);
      }
   }

   public static final void drawBackground() {
      // Fills the screen with the colour of the current map, looked up through mapOrder, then
      // draws the stage sprite.
      UiRenderer.fillRectColor(graphics, 0, 0, 500, 500, GameConstants.mapColors[GameConstants.mapOrder[mapIndex]]);
      mapSprite.draw(graphics);
   }

   /**
    * Uses the logo image as a backdrop when it is loaded, and the stage background otherwise.
    */
   public static final void clearScreen() {
      graphics.setClip(0, 0, 500, 500);
      if (ImageBank.logo != null) {
         graphics.drawImage(ImageBank.logo, 0, 0, 20);
      } else {
         drawBackground();
      }
   }

   /**
    * Places the shared stack pieces on the opponent. The bottom piece sits at the opponent's catch
    * offset and each higher piece at the catch offset of the piece below, so the stack follows the
    * opponent as it moves.
    */
   private final void drawOpponentStack() {
      UnitController lane = opponentLane;

      for(int i = 0; i < playerPieces.length; ++i) {
         Piece piece;
         // Only live heights are handled; x == -999 marks an empty one.
         if ((piece = playerPieces[i][selectedPlayer[i]]).sprite.x != -999) {
            piece.sprite.flipped = lane.sprite.flipped;
            // State 14 turns into 13 when its animation ends. State 15 removes the piece from the
            // opponent's stack once finished.
            switch(piece.sprite.state) {
            case 13:
               piece.sprite.nextFrame();
               break;
            case 14:
               if (piece.sprite.isAnimationDone()) {
                  piece.sprite.setAnimation(13);
               }
               break;
            case 15:
               if (piece.sprite.isAnimationDone()) {
                  lane.removePiece(i);
               }
            }

            // Checked again because the state handling above can remove the piece.
            if (piece.sprite.x != -999) {
               if (i == 0) {
                  piece.sprite.x = lane.sprite.x + lane.sprite.catchOffsetX();
                  piece.sprite.y = lane.sprite.y + lane.sprite.catchOffsetY();
               } else if (i > 0) {
                  int below = i - 1;
                  piece.sprite.x = playerPieces[below][selectedPlayer[below]].sprite.x + playerPieces[below][selectedPlayer[below]].sprite.catchOffsetX();
                  piece.sprite.y = playerPieces[below][selectedPlayer[below]].sprite.y + playerPieces[below][selectedPlayer[below]].sprite.catchOffsetY();
               }

               piece.sprite.draw(graphics);
            }
         }
      }
   }

   /**
    * Places the stack on the player and makes each piece mirror the player: lane state 3 gives
    * piece animation 5, state 4 gives 6, anything else gives 4. State 8 settles into 4 and state
    * 12 removes the piece when done.
    */
   private final void drawPlayerStack() {
      for(int i = 0; i < playerPieces.length; ++i) {
         Piece piece;
         if ((piece = playerPieces[i][selectedPlayer[i]]).sprite.x != -999) {
            piece.sprite.flipped = playerLane.sprite.flipped;
            switch(piece.sprite.state) {
            case 8:
               if (piece.sprite.isAnimationDone()) {
                  piece.sprite.setAnimation(4);
               }
               break;
            case 12:
               if (piece.sprite.isAnimationDone()) {
                  playerLane.removePiece(i);
               }
               break;
            default:
               piece.sprite.nextFrame();
               switch(playerLane.sprite.state) {
               case 3:
                  piece.sprite.setAnimation(5);
                  break;
               case 4:
                  piece.sprite.setAnimation(6);
                  break;
               default:
                  piece.sprite.setAnimation(4);
               }
            }

            if (piece.sprite.x != -999) {
               // Height 0 attaches at the player's hit offset; higher heights are moved onto the
               // catch offset of the piece below.
               piece.sprite.x = playerLane.sprite.x + playerLane.sprite.hitOffsetX();
               piece.sprite.y = playerLane.sprite.y + playerLane.sprite.hitOffsetY();
               if (i > 0) {
                  int below = i - 1;
                  piece.sprite.x = playerPieces[below][selectedPlayer[below]].sprite.x + playerPieces[below][selectedPlayer[below]].sprite.catchOffsetX();
                  piece.sprite.y = playerPieces[below][selectedPlayer[below]].sprite.y + playerPieces[below][selectedPlayer[below]].sprite.catchOffsetY();
               }

               piece.sprite.draw(graphics);
            }
         }
      }
   }

   /**
    * Same layout as drawHudInfo, except the time never blinks.
    */
   private final void drawScoreInfo() {
      String scoreText = Strings.scoreLabel + " : " + score;
      if (timeLeft > 0) {
         textFont.drawString(graphics, Strings.timeLabel + timeLeft, 4, 4, 20);
      }

      textFont.drawString(graphics, scoreText, 4, 4 + textFont.height + 4, 20);
      if (this.scorePopup.x != -999) {
         this.scorePopup.fade();
         this.scorePopup.draw();
      }
   }

   private final void drawItems() {
      graphics.setClip(0, 0, 500, 500);
      if (this.bonusItem.x != -999) {
         this.bonusItem.draw(graphics);
      }

      // Coins are drawn only outside throw rounds, since throw rounds never create them.
      if (gameMode != 12) {
         for(int i = 0; i < this.coins.length; ++i) {
            if (this.coins[i].x != -999) {
               this.coins[i].draw(graphics);
            }
         }
      }
   }

   /**
    * Integer seconds since frameCounter was last reset. At 90 ms per frame, frame 23 gives 2070 /
    * 1000 = 2.
    */
   public final int getElapsedSeconds() {
      return frameCounter * frameDelay / 1000;
   }

   /**
    * True on frames where the whole-second value changes. At 90 ms, frame 12 gives 1 while frame
    * 11 gives 0, so it fires every 11 or 12 frames.
    */
   public final boolean secondTicked() {
      return this.getElapsedSeconds() != (frameCounter - 1) * frameDelay / 1000;
   }

   /**
    * One logic step of a throw round. It does nothing while the tutorial page is up. The clock
    * stops while the opponent is in state 5 or 2; when it reaches zero, timeUp ends the round and
    * the rest of the step is skipped.
    */
   public final void stepThrowRound() {
      if (throwTutorialPending && playMode == 0 || challengeThrowTutorialPending && playMode == 2) {
         return;
      }

      // Thanks to short-circuiting, timeLeft is only decremented when a second has ticked and
      // neither opponent state applies.
      if (this.secondTicked() && opponentLane.sprite.state != 5 && opponentLane.sprite.state != 2 && --timeLeft == 0) {
         this.timeUp();
         return;
      }

      // In throw rounds only the bonus item exists; the opponent picks it up.
      if (this.bonusItem.x != -999) {
         this.checkItemPickup(this.bonusItem, 1);
      }

      // The opponent moves first, so the hit tests in updateThrownPieces see its position for this
      // frame.
      this.updateThrowRoundOpponent();
      this.updateThrowRoundPlayer();
      this.updateThrownPieces();
      // Set during this step by the final opponent's defeat; startLevel then unlocks a character
      // and shows the all-beaten screen.
      if (this.levelWon) {
         this.startLevel();
      }
   }

   /**
    * One logic step of a catch round, frozen while its tutorial page is up. The clock stops while
    * the player is in state 5 or 11. Reaching zero fills the player's stack and starts the end
    * animations.
    */
   public final void stepCatchRound() {
      if (catchTutorialPending && playMode == 0 || challengeCatchTutorialPending && playMode == 2) {
         return;
      }

      if (this.secondTicked() && playerLane.sprite.state != 5 && playerLane.sprite.state != 11 && --timeLeft == 0) {
         playerLane.flashTimer = 0;

         // Adds one piece per stack height, filling the player's stack at the end of time.
         for(int i = 0; i < playerPieces.length; ++i) {
            playerLane.addPiece(gameMode);
         }

         // In playMode 0 the opponent goes to state 2, which leads to endRoundWin, and the rest of
         // this step is skipped. In playMode 2 it walks off in state 5 so the next opponent can
         // enter.
         switch(playMode) {
         case 0:
            playerLane.sprite.setAnimation(6);
            opponentLane.sprite.setAnimation(2);
            return;
         case 2:
            this.dropAllPieces();
            playerLane.sprite.setAnimation(6);
            opponentLane.sprite.setAnimation(5);
            break;
         default:
            break;
         }
      }

      // Loose pieces move before the opponent throws new ones and before items and the player are
      // updated.
      this.updateFallingPieces();
      this.updateCatchRoundOpponent();
      this.updateItems();
      this.updateCatchRoundPlayer();
   }

   /**
    * Keeps items, loose pieces and end animations moving under result dialogs. In catch rounds the
    * player's stack keeps being released while the player is in a defeat or end state.
    */
   public final void animateRoundEnd() {
      this.updateItems();
      switch(gameMode) {
      case 12:
         this.updateThrownPieces();
         break;
      case 13:
         this.updateFallingPieces();
      }

      // The opponent's defeat animation (2) and end animation (3) keep running. A player in state
      // 5 also switches the opponent to state 3.
      switch(opponentLane.sprite.state) {
      case 2:
         opponentLane.sprite.isAnimationDone();
         break;
      case 3:
         opponentLane.sprite.nextFrame();
      }

      switch(playerLane.sprite.state) {
      case 5:
         opponentLane.sprite.setAnimation(3);
         playerLane.sprite.isAnimationDone();
         break;
      case 6:
         playerLane.sprite.nextFrame();
      }

      switch(gameMode) {
      case 13:
         switch(playerLane.sprite.state) {
         case 5:
         case 6:
         case 11:
            this.releaseStack();
            return;
         default:
            return;
         }
      default:
      }
   }

   /**
    * Counts the hit flash down, then moves the player's animation on. An idle player (0) holding
    * pieces switches to 1. States 5 and 11 release the stack and end the round as a loss once
    * their animation finishes; state 6 releases the stack and keeps animating.
    */
   public final void updateCatchRoundPlayer() {
      if (playerLane.flashTimer > 0) {
         playerLane.flashTimer--;
      }

      switch(playerLane.sprite.state) {
      case 0:
         if (playerLane.pieceCount() > 0) {
            playerLane.sprite.setAnimation(1);
         }
         break;
      case 1:
         break;
      case 5:
      case 11:
         this.releaseStack();
         if (playerLane.sprite.isAnimationDone()) {
            this.endRoundLose();
         }
         return;
      case 6:
         this.releaseStack();
         playerLane.sprite.nextFrame();
         return;
      default:
         playerLane.sprite.nextFrame();
         return;
      }

      // States 0 and 1 still advance one frame here after their checks.
      playerLane.sprite.nextFrame();
   }

   public final void updateItems() {
      if (this.bonusItem.x != -999) {
         this.checkItemPickup(this.bonusItem, 1);
      }

      if (this.coins != null) {
         for(int i = 0; i < this.coins.length; ++i) {
            if (this.coins[i].x != -999) {
               this.checkItemPickup(this.coins[i], 0);
            }
         }
      }
   }

   private final void hideItems() {
      if (this.bonusItem != null) {
         this.bonusItem.x = -999;
      }

      if (this.coins != null) {
         for(int i = 0; i < this.coins.length; ++i) {
            this.coins[i].x = -999;
         }
      }
   }

   /**
    * Collects an item when the collector overlaps it. The collector is the opponent in throw
    * rounds and the player otherwise. State 2 is the collected animation: the item is hidden as
    * soon as it finishes, and so is any item whose animation runs out uncollected.
    */
   private final void checkItemPickup(AnimSprite item, int itemTier) {
      UnitController lane = gameMode == 12 ? opponentLane : playerLane;
      switch(item.state) {
      case 2:
         if (item.isAnimationDone()) {
            item.x = -999;
            return;
         }
         break;
      default:
         if (item.isAnimationDone()) {
            item.x = -999;
            return;
         }

         // Only horizontal overlap matters: both boxes span y 0 to 400. The item box is 12 px
         // wide, centred on item.x.
         if (MathUtil.intersects(lane.sprite.x + lane.sprite.catchOffsetX(), 0, lane.sprite.catchWidth(), 400, item.x - 6, 0, 12, 400)) {
            // Points are scored only in catch rounds: state 0 gives (tier + 1) * 5 * (difficulty +
            // 1) and state 1 gives (tier + 1) * (difficulty + 1). A tier-0 coin in state 0 at
            // difficulty 2 gives 15.
            if (gameMode == 13) {
               switch(item.state) {
               case 0:
                  score += (itemTier + 1) * 5 * (difficulty + 1);
                  this.scorePopup.show(item.x, item.y - 16, (itemTier + 1) * 5 * (difficulty + 1));
                  break;
               case 1:
                  score += (itemTier + 1) * 1 * (difficulty + 1);
                  this.scorePopup.show(item.x, item.y - 16, (itemTier + 1) * 1 * (difficulty + 1));
               }
            }

            // Only the tier-1 bonus item changes the stack: state 0 adds a piece for every height,
            // state 1 adds one piece.
            switch(itemTier) {
            case 1:
               switch(item.state) {
               case 0:
                  for(int i = 0; i < playerPieces.length; ++i) {
                     lane.addPiece(gameMode);
                  }
                  break;
               case 1:
                  lane.addPiece(gameMode);
               }
            default:
            }

            // Switching to the collected animation stops repeat pickups, because state 2 skips the
            // overlap test.
            item.setAnimation(2);
         }
      }
   }

   /**
    * Moves the loose pieces of a catch round. Airborne states 0 to 3 fall under gravity of one
    * unit per frame, land at playerGroundY and can be caught by the player on the way. Landed
    * pieces may drop an item, and bouncing pieces get a second arc.
    */
   public final void updateFallingPieces() {
      for(int i = 0; i < enemyPieces.length; ++i) {
         Piece piece;
         if ((piece = enemyPieces[i][this.selectedEnemy[i]]).sprite.x != -1) {
            switch(piece.sprite.state) {
            case 0:
            case 1:
            case 2:
            case 3:
               piece.sprite.nextFrame();
               piece.vy++;
               piece.sprite.x += piece.vx;
               piece.sprite.y += piece.vy;
               // Keeps the piece within a 320 px bound through Piece.checkBounds before the
               // landing test.
               piece.checkBounds(320);
               if (piece.sprite.y > ScreenLayout.playerGroundY) {
                  // Type 2 bounces toward the player with vy = -6 - 2 * difficulty, which is -8 at
                  // difficulty 1. Other types land in state 7. Either way continue moves to the
                  // next piece, so no case below runs for it.
                  switch(this.selectedEnemy[i]) {
                  case 2:
                     if (playerLane.sprite.x > piece.sprite.x) {
                        piece.sprite.flipped = false;
                        piece.vx = 2;
                     } else {
                        piece.sprite.flipped = true;
                        piece.vx = -2;
                     }

                     piece.vy = (byte)(-6 - difficulty * 2);
                     piece.sprite.y = ScreenLayout.playerGroundY;
                     piece.sprite.setAnimation(17);
                     continue;
                  default:
                     piece.sprite.y = ScreenLayout.playerGroundY;
                     piece.sprite.setAnimation(7);
                     continue;
                  }
               }

               boolean caught = false;
               // No catches while the player is losing or in an end animation.
               switch(playerLane.sprite.state) {
               case 5:
               case 6:
               case 11:
                  continue;
               default:
                  // A catch needs the opponent settled at x 120 and not in state 4 or 5, the
                  // player neither flashing nor busy, and the player's catch box overlapping the
                  // piece's hit box.
                  if (opponentLane.sprite.state != 5 && opponentLane.sprite.state != 4 && opponentLane.sprite.x == 120 && playerLane.flashTimer == 0
                        && !playerLane.isBusy() && MathUtil.intersects(playerLane.sprite.x + playerLane.sprite.catchOffsetX(), playerLane.sprite.y + playerLane.sprite.catchOffsetY(),
                        playerLane.sprite.catchWidth(), playerLane.sprite.catchHeight(), piece.sprite.x + piece.sprite.hitOffsetX(), piece.sprite.y + piece.sprite.hitOffsetY(),
                        piece.sprite.hitWidth(), piece.sprite.hitHeight())) {
                     caught = true;
                  }

                  if (caught) {
                     // When receiveHit reports true, the round ends through timeUp; in every case
                     // the caught piece goes back to the pool.
                     if (playerLane.receiveHit(this.selectedEnemy[i], selectedLevel)) {
                        this.timeUp();
                     }

                     piece.reset();
                  }
                  continue;
               }
            case 7:
               // A landed piece may drop an item when its animation ends, except while a retry or
               // round-won dialog (14 or 15) is up. Then the whole slot is freed.
               if (piece.sprite.isAnimationDone()) {
                  if (gameState != 14 && gameState != 15) {
                     this.dropItem(piece.sprite.x, piece.sprite.y);
                  }

                  this.resetPiece(i);
               }
               break;
            case 16:
               if (piece.sprite.isAnimationDone()) {
                  this.resetPiece(i);
               }
               break;
            // The bounce takes off (17 into 18), follows the same gravity arc, lands as state 7,
            // and can still be caught in the air.
            case 17:
               if (piece.sprite.isAnimationDone()) {
                  piece.sprite.setAnimation(18);
               }
               break;
            case 18:
               piece.sprite.nextFrame();
               piece.vy++;
               piece.sprite.x += piece.vx;
               piece.sprite.y += piece.vy;
               if (piece.sprite.y > ScreenLayout.playerGroundY) {
                  piece.sprite.y = ScreenLayout.playerGroundY;
                  piece.sprite.setAnimation(7);
               }

               if (opponentLane.sprite.state != 5 && opponentLane.sprite.state != 4 && opponentLane.sprite.x == 120 && playerLane.flashTimer == 0 && !playerLane.isBusy()
                     && MathUtil.intersects(playerLane.sprite.x + playerLane.sprite.catchOffsetX(), playerLane.sprite.y + playerLane.sprite.catchOffsetY(), playerLane.sprite.catchWidth(), playerLane.sprite.catchHeight(),
                     piece.sprite.x + piece.sprite.hitOffsetX(), piece.sprite.y + piece.sprite.hitOffsetY(), piece.sprite.hitWidth(), piece.sprite.hitHeight())) {
                  if (playerLane.receiveHit(this.selectedEnemy[i], selectedLevel)) {
                     this.timeUp();
                  }

                  piece.reset();
               }
               break;
            default:
               break;
            }
         }
      }
   }

   /**
    * Applies a hit to the opponent. When receiveHit reports true, the opponent's stack is filled,
    * any piece the player carries is returned to the pool, and the round-ending animations start:
    * defeat (2) in playMode 0, or loose pieces dropped and a walk-off (5) in playMode 2.
    */
   private final void hitOpponent(int pieceType) {
      if (opponentLane.receiveHit(pieceType, levelIndex)) {
         playerLane.flashTimer = 0;

         // Adds one piece per stack height to fill the opponent's stack.
         for(int i = playerPieces.length - 1; i >= 0; --i) {
            opponentLane.addPiece(gameMode);
         }

         for(int i = 0; i < enemyPieces.length; ++i) {
            Piece piece;
            if ((piece = enemyPieces[i][this.selectedEnemy[i]]).sprite.state == 10) {
               piece.sprite.x = -1;
            }
         }

         switch(playMode) {
         case 0:
            playerLane.sprite.setAnimation(6);
            opponentLane.sprite.setAnimation(2);
            return;
         case 2:
            this.dropAllPieces();
            playerLane.sprite.setAnimation(6);
            opponentLane.sprite.setAnimation(5);
            break;
         default:
            break;
         }
      }
   }

   private final void resetPiece(int slot) {
      // All three type entries of the slot are reset so isPieceFree treats the slot as free,
      // whichever type was live.
      enemyPieces[slot][0].reset();
      enemyPieces[slot][1].reset();
      enemyPieces[slot][2].reset();
   }

   /**
    * Moves the loose pieces of a throw round: thrown pieces arcing toward the opponent, pieces
    * rolling along the ground, carried pieces, landings and bounces. Afterwards it may spawn a new
    * ground piece.
    */
   public final void updateThrownPieces() {
      for(int i = 0; i < enemyPieces.length; ++i) {
         Piece piece;
         if ((piece = enemyPieces[i][this.selectedEnemy[i]]).sprite.x != -1) {
            switch(piece.sprite.state) {
            case 0:
            case 1:
            case 2:
            case 3:
               piece.step();
               piece.sprite.x += piece.vx;
               piece.sprite.y += piece.vy;
               piece.vy++;
               // Above a line just over the opponent's head, each type gets extra gravity on top
               // of the usual +1: type 0 gets +1, type 1 gets +3 (4 in total per frame), type 2
               // gets +2.
               if (piece.sprite.y < opponentLane.sprite.y - ScreenLayout.passThrough(20)) {
                  switch(this.selectedEnemy[i]) {
                  case 0:
                     piece.vy++;
                     break;
                  case 1:
                     piece.vy += 3;
                     break;
                  case 2:
                     piece.vy += 2;
                  }
               }

               // Only falling pieces land on bottomEdge: type 2 starts a bounce (19), the others
               // the landing animation (11).
               if (piece.vy > 0 && piece.sprite.y >= ScreenLayout.bottomEdge) {
                  piece.sprite.y = ScreenLayout.bottomEdge;
                  if (this.selectedEnemy[i] == 2) {
                     piece.sprite.setAnimation(19);
                     break;
                  }

                  piece.sprite.setAnimation(11);
                  break;
               }

               // A hit counts only on the way down. It scores (difficulty + 1) * (1 + pieceBonus),
               // so a type-0 piece at difficulty 1 gives 2 * 3 = 6.
               if (piece.vy > 0 && MathUtil.intersects(opponentLane.sprite.x + opponentLane.sprite.hitOffsetX(), opponentLane.sprite.y + opponentLane.sprite.hitOffsetY(), opponentLane.sprite.hitWidth(),
                     opponentLane.sprite.hitHeight(), piece.sprite.x + piece.sprite.hitOffsetX(), piece.sprite.y + piece.sprite.hitOffsetY(), piece.sprite.hitWidth(), piece.sprite.hitHeight())) {
                  this.hitOpponent(this.selectedEnemy[i]);
                  this.scorePopup.show(opponentLane.sprite.x, opponentLane.sprite.y - ScreenLayout.passThrough(48), (difficulty + 1) * (1 + this.pieceBonus(this.selectedEnemy[i])));
                  score += (difficulty + 1) * (1 + this.pieceBonus(this.selectedEnemy[i]));
                  this.resetPiece(i);
               }
               break;
            case 7:
            case 16:
               if (piece.sprite.isAnimationDone()) {
                  this.resetPiece(i);
               }
               break;
            case 9:
               piece.sprite.nextFrame();
               // Ground pieces roll left 3 px per frame from x 240 and return to the pool when
               // they pass x 0.
               piece.sprite.x -= 3;
               if (piece.sprite.x < 0) {
                  this.resetPiece(i);
                  break;
               }

               // A player in the pick-up animation (7) who touches a rolling piece picks it up:
               // the piece becomes carried (10) and the player goes to the carrying state (9).
               if (playerLane.sprite.state == 7 && MathUtil.intersects(playerLane.sprite.x + playerLane.sprite.hitOffsetX(), playerLane.sprite.y + playerLane.sprite.hitOffsetY(),
                     playerLane.sprite.hitWidth(), playerLane.sprite.hitHeight(), piece.sprite.x + piece.sprite.hitOffsetX(), piece.sprite.y + piece.sprite.hitOffsetY(),
                     piece.sprite.hitWidth(), piece.sprite.hitHeight())) {
                  piece.sprite.setAnimation(10);
                  playerLane.sprite.setAnimation(9);
               }
               break;
            case 10:
               enemyPieces[i][this.selectedEnemy[i]].sprite.nextFrame();
               // A carried piece is pinned to the player's catch offset every frame until
               // updateThrowRoundPlayer throws it.
               enemyPieces[i][this.selectedEnemy[i]].sprite.x = playerLane.sprite.x + playerLane.sprite.catchOffsetX();
               enemyPieces[i][this.selectedEnemy[i]].sprite.y = playerLane.sprite.y + playerLane.sprite.catchOffsetY();
               break;
            case 11:
               if (piece.sprite.isAnimationDone()) {
                  // Landed pieces may leave an item where they landed before the slot is freed.
                  this.dropItem(piece.sprite.x, piece.sprite.y);
                  this.resetPiece(i);
               }
               break;
            case 15:
               // State 15 frees the slot when nextFrame reports true.
               if (piece.sprite.nextFrame()) {
                  this.resetPiece(i);
               }
               break;
            case 19:
               if (piece.sprite.isAnimationDone()) {
                  // When the bounce wind-up ends, the piece hops toward the opponent at 2 px per
                  // frame with vy -6. During the hop (20) it can hit whatever its vertical
                  // direction.
                  if (piece.sprite.x > opponentLane.sprite.x) {
                     piece.vx = -2;
                  } else {
                     piece.vx = 2;
                  }

                  piece.vy = -6;
                  piece.sprite.setAnimation(20);
               }
               break;
            case 20:
               piece.sprite.nextFrame();
               piece.vy++;
               piece.sprite.x += piece.vx;
               piece.sprite.y += piece.vy;
               if (piece.sprite.y > ScreenLayout.bottomEdge) {
                  piece.sprite.y = ScreenLayout.bottomEdge;
                  piece.sprite.setAnimation(11);
                  break;
               }

               if (MathUtil.intersects(opponentLane.sprite.x + opponentLane.sprite.hitOffsetX(), opponentLane.sprite.y + opponentLane.sprite.hitOffsetY(), opponentLane.sprite.hitWidth(),
                     opponentLane.sprite.hitHeight(), piece.sprite.x + piece.sprite.hitOffsetX(), piece.sprite.y + piece.sprite.hitOffsetY(), piece.sprite.hitWidth(),
                     piece.sprite.hitHeight())) {
                  this.hitOpponent(this.selectedEnemy[i]);
                  this.scorePopup.show(opponentLane.sprite.x, opponentLane.sprite.y - ScreenLayout.passThrough(48), (difficulty + 1) * (1 + this.pieceBonus(this.selectedEnemy[i])));
                  score += (difficulty + 1) * (1 + this.pieceBonus(this.selectedEnemy[i]));
                  this.resetPiece(i);
               }
               break;
            default:
               break;
            }
         }
      }

      // Runs after all pieces have moved, so a slot freed this frame can take the new ground
      // piece.
      this.maybeSpawnPickup();
   }

   /**
    * Spawns a rolling ground piece every 30 frames during an active throw round. Nothing spawns
    * while the player is losing (5, 6, 11) or the opponent is in its defeat or end animation (2,
    * 3).
    */
   private final void maybeSpawnPickup() {
      switch(playerLane.sprite.state) {
      case 5:
      case 6:
      case 11:
         return;
      default:
         switch(opponentLane.sprite.state) {
         case 2:
         case 3:
            return;
         default:
            switch(gameState) {
            case 12:
               if (frameCounter % 30 == 0) {
                  this.spawnGroundPiece();
               }
               return;
            default:
               return;
            }
         }
      }
   }

   private final void spawnGroundPiece() {
      for(int i = 0; i < enemyPieces.length; ++i) {
         // Only the first free slot receives the piece; with none free, nothing spawns this time.
         if (enemyPieces[i][0].sprite.x == -1 && enemyPieces[i][1].sprite.x == -1 && enemyPieces[i][2].sprite.x == -1) {
            this.selectedEnemy[i] = (byte)MathUtil.random(0, 2);
            enemyPieces[i][this.selectedEnemy[i]].sprite.x = 240;
            enemyPieces[i][this.selectedEnemy[i]].sprite.y = ScreenLayout.playerGroundY;
            enemyPieces[i][this.selectedEnemy[i]].sprite.setAnimation(9);
            return;
         }
      }
   }

   /**
    * Extra scoring weight per piece type: type 0 adds 2, type 2 adds 1, type 1 and any other value
    * add nothing.
    */
   private final int pieceBonus(byte pieceType) {
      int bonus = 0;
      switch(pieceType) {
      case 0:
         bonus = 2;
         break;
      case 1:
         bonus = 0;
         break;
      case 2:
         bonus = 1;
      }

      return bonus;
   }

   public final void updateThrowRoundPlayer() {
      // In states 0 and 2 the player only animates. A losing animation (5 or 11) ends the round
      // once finished. The pick-up swing (7) returns to idle when done. While carrying (9) the
      // player only animates, and state 10 throws the carried piece.
      switch(playerLane.sprite.state) {
      case 0:
      case 2:
         playerLane.sprite.nextFrame();
         return;
      case 5:
      case 11:
         if (playerLane.sprite.isAnimationDone()) {
            this.endRoundLose();
            return;
         }
         break;
      case 6:
         playerLane.sprite.nextFrame();
         break;
      case 7:
         if (playerLane.sprite.isAnimationDone()) {
            playerLane.sprite.setAnimation(0);
            return;
         }
         break;
      case 9:
         playerLane.sprite.nextFrame();
         return;
      case 10:
         boolean finished = false;
         if (playerLane.sprite.isAnimationDone()) {
            finished = true;
            playerLane.sprite.setAnimation(0);
         }

         // The carried piece leaves on the release frame, when the catch offset has x below 0 and
         // y above 0, or when the throw animation ends, whichever comes first.
         if (!finished && (playerLane.sprite.catchOffsetX() >= 0 || playerLane.sprite.catchOffsetY() <= 0)) {
            break;
         }

         int i = 0;
         while(i < enemyPieces.length) {
            Piece piece;
            // Only the first carried piece in the pool is thrown; the loop breaks after launching
            // it.
            if ((piece = enemyPieces[i][this.selectedEnemy[i]]).sprite.state != 10) {
               ++i;
               continue;
            }

            // The piece starts at the player's x, raised by ScreenLayout.passThrough(80), moving
            // straight up at vy -16 with no sideways speed.
            piece.sprite.x = playerLane.sprite.x;
            piece.sprite.y -= ScreenLayout.passThrough(80);
            piece.sprite.setAnimation(3);
            piece.vy = -16;
            piece.vx = 0;
            // Gives the opponent a chance to react to the throw.
            this.maybeTurnOpponent(playerLane.sprite.x);
            break;
         }

         return;
      default:
         break;
      }
   }

   public final void updateThrowRoundOpponent() {
      // State 2 is the defeat animation. State 3 only animates. State 4 patrols at 4 px per frame
      // and turns at scaleFromBase(24) from either edge. State 5 walks off. Any other state, such
      // as the starting 0, switches to patrol.
      switch(opponentLane.sprite.state) {
      case 2:
         if (opponentLane.sprite.isAnimationDone()) {
            // The final opponent is the last index, or the second-to-last when the player's own
            // character is last. With 10 characters, levelIndex 9, or 8 with selectedLevel 9, sets
            // levelWon instead of showing the round-won dialog.
            if (levelIndex != SaveData.unlocked.length - 1 && (levelIndex != SaveData.unlocked.length - 2 || selectedLevel != SaveData.unlocked.length - 1)) {
               this.levelWon = false;
               this.endRoundWin();
               return;
            }

            this.levelWon = true;
            return;
         }
         break;
      case 3:
         opponentLane.sprite.nextFrame();
         return;
      case 4:
         opponentLane.sprite.nextFrame();
         if (opponentLane.sprite.flipped) {
            opponentLane.sprite.x -= 4;
            if (opponentLane.sprite.x <= 0 + ScreenLayout.scaleFromBase(24)) {
               opponentLane.sprite.flipped = false;
               return;
            }
            break;
         }

         opponentLane.sprite.x += 4;
         if (opponentLane.sprite.x >= 240 - ScreenLayout.scaleFromBase(24)) {
            opponentLane.sprite.flipped = true;
            return;
         }
         break;
      case 5:
         opponentLane.sprite.nextFrame();
         if (opponentLane.sprite.flipped) {
            opponentLane.sprite.x -= 4;
         } else {
            opponentLane.sprite.x += 4;
         }

         // Once the opponent is outside 0 to 240, the next round draw replaces it.
         if (opponentLane.sprite.x >= 0 && opponentLane.sprite.x <= 240) {
            this.opponentOffScreen = false;
            break;
         }

         this.opponentOffScreen = true;
         return;
      default:
         opponentLane.sprite.setAnimation(4);
         return;
      }
   }

   private final void maybeTurnOpponent(int targetX) {
      // Chance in percent is 10 + 12 * difficulty + levelIndex, so 37 at difficulty 2 against
      // opponent 3. flipped becomes true when the piece is to the opponent's right, which makes
      // patrol state 4 walk left, and false otherwise.
      if (MathUtil.random(0, 100) < 10 + 12 * difficulty + levelIndex) {
         if (targetX > opponentLane.sprite.x) {
            opponentLane.sprite.flipped = true;
            return;
         }

         opponentLane.sprite.flipped = false;
      }
   }

   public final void dropItem(int x, int y) {
      // A single roll out of 100 picks what drops. In catch rounds the bonus gate below makes a
      // further roll of its own.
      int roll = MathUtil.random(0, 100);
      // Throw rounds drop only the bonus item, replacing any that is already shown. Below 6 + 5 *
      // difficulty it takes animation 0, below 30 + 10 * difficulty animation 1, otherwise nothing
      // drops. At difficulty 1 that is 0 to 10 versus 11 to 39.
      if (gameMode == 12) {
         if (roll < 6 + 5 * difficulty) {
            this.bonusItem.x = x;
            this.bonusItem.y = y;
            this.bonusItem.setAnimation(0);
            this.bonusItem.restartAnimation();
            return;
         }

         if (roll < 30 + 10 * difficulty) {
            this.bonusItem.x = x;
            this.bonusItem.y = y;
            this.bonusItem.setAnimation(1);
            this.bonusItem.restartAnimation();
         }
         return;
      }

      // A catch-round bonus needs timeLeft at or below four fifths of the level time, fewer than
      // four bonuses so far, no bonus showing, and a separate 65 percent roll. With a 60 s level
      // that starts at 48 s left.
      if (timeLeft <= GameConstants.levelTimes[levelIndex][0] * 4 / 5 && this.spawnCounter < 4 && this.bonusItem.x == -999 && MathUtil.random(0, 100) < 65) {
         // Rolls below 20 give animation 0 and use up the remaining bonus count; 20 to 79 give
         // animation 1; 80 and above give nothing.
         if (roll < 20) {
            this.spawnCounter = 4;
            this.bonusItem.setAnimation(0);
            this.bonusItem.restartAnimation();
         } else {
            if (roll >= 80) {
               return;
            }

            ++this.spawnCounter;
            this.bonusItem.setAnimation(1);
            this.bonusItem.restartAnimation();
         }

         this.bonusItem.x = x;
         this.bonusItem.y = y;
         return;
      }

      // Otherwise the first hidden coin is used, with a fresh roll: below 20 animation 0, below 80
      // animation 1, otherwise no coin. Nothing drops when all four coins are showing.
      for(int i = 0; i < this.coins.length; ++i) {
         if (this.coins[i].x == -999) {
            int coinRoll;
            if ((coinRoll = MathUtil.random(0, 100)) < 20) {
               this.coins[i].setAnimation(0);
               this.coins[i].restartAnimation();
            } else {
               if (coinRoll >= 80) {
                  return;
               }

               this.coins[i].setAnimation(1);
               this.coins[i].restartAnimation();
            }

            this.coins[i].x = x;
            this.coins[i].y = y;
            return;
         }
      }
   }

   public final void updateCatchRoundOpponent() {
      // While not walking in (4) or off (5), the opponent faces the player's half of the screen.
      if (opponentLane.sprite.state != 4 && opponentLane.sprite.state != 5) {
         if (playerLane.sprite.x >= 120) {
            opponentLane.sprite.flipped = false;
         } else {
            opponentLane.sprite.flipped = true;
         }
      }

      switch(opponentLane.sprite.state) {
      case 0:
         opponentLane.sprite.nextFrame();
         // Seconds elapsed in the round. Once it passes the current pattern's first column,
         // throwPhase moves to the next pattern, at most one step per frame.
         int elapsed = GameConstants.levelTimes[levelIndex][0] - timeLeft;
         if (elapsed > GameConstants.throwPatterns[GameConstants.throwPhase][0]) {
            GameConstants.throwPhase++;
         }

         // throwDelay counts frames down to the next throw; reaching zero starts the throw
         // animation and arms spawnReady.
         if (--opponentLane.throwDelay <= 0) {
            opponentLane.sprite.setAnimation(1);
            this.spawnReady = true;
            return;
         }
         break;
      case 1:
         boolean finished = false;
         if (opponentLane.sprite.isAnimationDone()) {
            finished = true;
         }

         // Pieces are released once per throw, on the frame where the throw offset has x below 0
         // and y above 0, or when the animation ends without such a frame.
         if (this.spawnReady && (opponentLane.sprite.throwOffsetX() < 0 && opponentLane.sprite.throwOffsetY() > 0 || finished)) {
            this.throwPieces();
            this.spawnReady = false;
         }

         if (finished) {
            opponentLane.sprite.setAnimation(0);
            // The pause before the next throw comes from the current pattern's second column.
            opponentLane.throwDelay = GameConstants.throwPatterns[GameConstants.throwPhase][1];
            return;
         }
         break;
      case 2:
         if (opponentLane.sprite.isAnimationDone()) {
            this.endRoundWin();
            return;
         }
         break;
      case 3:
         opponentLane.sprite.nextFrame();
         return;
      case 4:
         opponentLane.sprite.nextFrame();
         // A new opponent walks in from the right at 4 px per frame and stops exactly at x 120.
         // Catches are allowed only at that spot.
         opponentLane.sprite.x -= 4;
         if (opponentLane.sprite.x <= 120) {
            opponentLane.sprite.x = 120;
            opponentLane.sprite.setAnimation(0);
         }
         break;
      case 5:
         opponentLane.sprite.nextFrame();
         if (opponentLane.sprite.flipped) {
            opponentLane.sprite.x -= 4;
         } else {
            opponentLane.sprite.x += 4;
         }

         if (opponentLane.sprite.x >= 0 && opponentLane.sprite.x <= 240) {
            this.opponentOffScreen = false;
            return;
         }

         this.opponentOffScreen = true;
         return;
      default:
         break;
      }
   }

   /**
    * Throws a burst of pieces from the opponent. The burst size comes from the current throw
    * pattern and difficulty; each piece takes the highest free pool slot, a type from pieceOdds
    * and a velocity that usually aims at the player's side.
    */
   public final void throwPieces() {
      int count = 1;
      int roll = MathUtil.random(0, 100);

      // Columns from index 2 on are rising thresholds, and the first column above the roll sets
      // the count to i - 1. With thresholds 50, 80, 100, a roll of 65 stops at i = 3 and throws 2.
      // With no match the count stays 1.
      for(int i = 2; i < GameConstants.throwPatterns[GameConstants.throwPhase].length; ++i) {
         if (roll < GameConstants.throwPatterns[GameConstants.throwPhase][i]) {
            count = i - 1;
            break;
         }
      }

      // Difficulty 0 turns half of the triples into singles; difficulty 2 turns half of the
      // singles into triples.
      if (difficulty == 0) {
         if (count == 3 && MathUtil.random(0, 100) < 50) {
            count = 1;
         }
      } else if (difficulty == 2 && count == 1 && MathUtil.random(0, 100) < 50) {
         count = 3;
      }

      for(int thrown = 0; thrown < count; ++thrown) {
         int slot = enemyPieces.length - 1;
         while(slot >= 0) {
            // Pieces that find no free slot are not thrown.
            if (!this.isPieceFree(slot)) {
               --slot;
               continue;
            }

            int typeRoll;
            // pieceOdds[difficulty] holds two cumulative thresholds: below the first gives type 0,
            // below the second type 1, anything else type 2.
            if ((typeRoll = MathUtil.random(0, 100)) < GameConstants.pieceOdds[difficulty][0]) {
               this.selectedEnemy[slot] = 0;
            } else if (typeRoll < GameConstants.pieceOdds[difficulty][1]) {
               this.selectedEnemy[slot] = 1;
            } else {
               this.selectedEnemy[slot] = 2;
            }

            enemyPieces[slot][this.selectedEnemy[slot]].sprite.setAnimation(1);
            enemyPieces[slot][this.selectedEnemy[slot]].sprite.x = (short)opponentLane.sprite.x;
            enemyPieces[slot][this.selectedEnemy[slot]].sprite.y = (short)opponentLane.sprite.y - ScreenLayout.passThrough(10);
            // 65 percent of throws are aimed. A player right of the centre margin gets
            // non-negative vx ranges, a player left of it non-positive ones, and a player in the
            // middle any direction. Type 2 gets its own ranges in each case.
            if (MathUtil.random(0, 100) < 65) {
               // aim towards the side the player stands on
               if (playerLane.sprite.x > 120 + ScreenLayout.scaleFromBase(24)) {
                  enemyPieces[slot][this.selectedEnemy[slot]].vx = (byte)MathUtil.random(0, 3);
                  if (this.selectedEnemy[slot] == 2) {
                     enemyPieces[slot][this.selectedEnemy[slot]].vx = (byte)MathUtil.random(3, 2);
                  }
               } else if (playerLane.sprite.x < 120 - ScreenLayout.scaleFromBase(24)) {
                  enemyPieces[slot][this.selectedEnemy[slot]].vx = (byte)MathUtil.random(-3, 0);
                  if (this.selectedEnemy[slot] == 2) {
                     enemyPieces[slot][this.selectedEnemy[slot]].vx = (byte)MathUtil.random(-3, -2);
                  }
               } else {
                  enemyPieces[slot][this.selectedEnemy[slot]].vx = (byte)MathUtil.random(-3, 3);
                  if (this.selectedEnemy[slot] == 2) {
                     if (enemyPieces[slot][this.selectedEnemy[slot]].vx >= 0) {
                        enemyPieces[slot][this.selectedEnemy[slot]].vx = (byte)MathUtil.random(3, 2);
                     } else {
                        enemyPieces[slot][this.selectedEnemy[slot]].vx = (byte)MathUtil.random(-3, -2);
                     }
                  }
               }
            } else {
               enemyPieces[slot][this.selectedEnemy[slot]].vx = (byte)MathUtil.random(-3, 3);
            }

            // Every thrown piece starts upward with vy drawn from -12 to -8; gravity in
            // updateFallingPieces then brings it down.
            enemyPieces[slot][this.selectedEnemy[slot]].vy = (byte)MathUtil.random(-12, -8);
            break;
         }
      }
   }

   /**
    * A slot is free only when none of its three type entries is on screen, because only one type
    * is live at a time.
    */
   private final boolean isPieceFree(int slot) {
      return enemyPieces[slot][0].sprite.x == -1 && enemyPieces[slot][1].sprite.x == -1 && enemyPieces[slot][2].sprite.x == -1;
   }

   /**
    * Releases the stack from the bottom up and stops at the first empty height, since heights are
    * filled in order.
    */
   public final void releaseStack() {
      for(int i = 0; i < playerPieces.length; ++i) {
         if (playerPieces[i][selectedPlayer[i]].sprite.x == -999) {
            return;
         }

         this.releaseStackPiece(i);
      }
   }

   /**
    * Turns the stack piece at the given height into a falling loose piece (state 3) in the highest
    * free pool slot, keeping its type and position, then removes it from the stack. With no free
    * slot the piece stays in the stack.
    */
   public final void releaseStackPiece(int index) {
      Piece held = playerPieces[index][selectedPlayer[index]];

      for(int slot = enemyPieces.length - 1; slot >= 0; --slot) {
         if (this.isPieceFree(slot)) {
            this.selectedEnemy[slot] = selectedPlayer[index];
            enemyPieces[slot][this.selectedEnemy[slot]].sprite.setAnimation(3);
            enemyPieces[slot][this.selectedEnemy[slot]].sprite.x = (short)held.sprite.x;
            enemyPieces[slot][this.selectedEnemy[slot]].sprite.y = (short)held.sprite.y;
            // Higher pieces fly faster: vx = 3 + 3 * index, so height 2 moves 9 px per frame,
            // negated when the player is flipped.
            enemyPieces[slot][this.selectedEnemy[slot]].vx = (byte)((3 + index * 3) * (playerLane.sprite.flipped ? -1 : 1));
            enemyPieces[slot][this.selectedEnemy[slot]].vy = 1;
            playerLane.removePiece(index);
            return;
         }
      }
   }

   /**
    * Copies the run's progress into SaveData's static fields and writes them. The caller must have
    * already set gameMode for the round being saved.
    */
   public final void saveProgress() {
      SaveData.savedCharacter = selectedLevel;
      SaveData.savedOpponent = levelIndex;
      SaveData.savedScore = score;
      SaveData.savedMode = gameMode;
      SaveData.savedMap = mapIndex;
      SaveData.savedDifficulty = difficulty;
      SaveData.savedLoop = loopCount;
      this.saveData.saveGame();
   }

   public final void dropAllPieces() {
      // Does nothing while the state is 13.
      if (gameState == 13) {
         return;
      }

      for(int i = 0; i < enemyPieces.length; ++i) {
         Piece piece;
         if ((piece = enemyPieces[i][this.selectedEnemy[i]]).sprite.x != -1) {
            // Airborne and bouncing pieces get animation 15, pieces already landing or vanishing
            // are left alone, and all others get 16. The update loops free the slot when those
            // animations end.
            switch(piece.sprite.state) {
            case 0:
            case 1:
            case 19:
            case 20:
               piece.sprite.setAnimation(15);
               break;
            case 7:
            case 11:
            case 15:
               break;
            default:
               piece.sprite.setAnimation(16);
            }
         }
      }
   }

   /**
    * Ends a round when time runs out or the player's lane reports a final hit. In throw rounds the
    * loose pieces are dropped and the opponent's stack filled; in catch rounds the player's stack
    * is released. The player then plays state 11 and the opponent state 3, and state 11 leads to
    * endRoundLose.
    */
   public final void timeUp() {
      switch(gameMode) {
      case 12:
         this.dropAllPieces();

         for(int i = playerPieces.length - 1; i >= 0; --i) {
            opponentLane.addPiece(gameMode);
         }
         break;
      case 13:
         this.releaseStack();
      }

      playerLane.flashTimer = 0;
      playerLane.sprite.setAnimation(11);
      opponentLane.sprite.setAnimation(3);
   }

   /**
    * Shows the retry dialog (14) in playMode 0 or game over (23) in playMode 2. gameState is set
    * directly, without changeState, so the round objects stay loaded for the dialog to draw over.
    */
   public final void endRoundLose() {
      this.hideItems();
      this.cursor = 0;
      UiRenderer.wrappedLines = null;
      switch(playMode) {
      case 0:
         gameState = 14;
         break;
      case 2:
         gameState = 23;
      }

      // Plays the lose track once.
      this.soundPlayer.play(TRACK_LOSE, 1);
   }

   /**
    * Like endRoundLose, it keeps the round loaded and sets state 15 directly; it also drops the
    * loose pieces and stops the hit flash before playing the win track.
    */
   public final void endRoundWin() {
      this.hideItems();
      this.dropAllPieces();
      this.cursor = 0;
      UiRenderer.wrappedLines = null;
      playerLane.flashTimer = 0;
      gameState = 15;
      this.soundPlayer.play(TRACK_WIN, 1);
   }

   public final void unlockNextCharacter() {
      this.pickedSlot = -1;

      for(int i = 0; i < SaveData.unlocked.length; ++i) {
         // Unlocks only the first locked character in table order, then writes the unlock table.
         if (SaveData.unlocked[i] == 0) {
            SaveData.unlocked[i] = 1;
            this.pickedSlot = (byte)i;
            break;
         }
      }

      this.saveData.saveUnlocks();
   }

   /**
    * Runs after the final opponent falls: it unlocks a character, resets the opponent index and
    * starts the next run on a catch round, saves, and then shows the all-beaten screen.
    */
   public final void startLevel() {
      this.levelWon = false;
      this.unlockNextCharacter();
      levelIndex = 0;
      gameMode = 13;
      this.saveProgress();
      this.changeState((byte)16);
   }

   /**
    * One pass of the loop while the online layer is on top. When no connection is running and
    * submitBusy is zero, the MainMIDlet.UD flag triggers one action: 0 posts the score, 1 uploads
    * it on a new thread, and any other value except -1 returns to the game. Handled flags are set
    * back to -1.
    */
   public final void runFrame() {
      if (!this.isConnecting() && this.submitBusy == 0) {
         switch(MainMIDlet.UD) {
         case -1:
            break;
         case 0:
            this.printScore();
            MainMIDlet.UD = -1;
            break;
         case 1:
            this.submitScore();
            MainMIDlet.UD = -1;
            break;
         default:
            returnToMenu();
         }
      }

      // Repaints immediately, then waits 10 ms instead of the game's frame delay.
      this.repaint();
      this.serviceRepaints();

      try {
         Thread.sleep(10L);
      } catch (InterruptedException e) {
      }
   }

   /**
    * Main loop; it runs until MainMIDlet.running is cleared and then shuts down.
    */
   public final void run() {
      GameConstants.errorCode = 1;

      while(MainMIDlet.running) {
         if (midlet.isTop_run) {
            this.runFrame();
         } else {
            try {
               // Each frame is timed: it ticks and paints only while the canvas is shown, then
               // sleeps for what is left of frameDelay. A 30 ms frame at 90 ms frameDelay sleeps
               // 60 ms; an over-long frame does not sleep.
               long frameStart = System.currentTimeMillis();
               // The modulo keeps the counter well inside int range.
               frameCounter = (frameCounter + 1) % 1999999;
               if (this.isShown()) {
                  this.tick();
                  this.repaint();
                  this.serviceRepaints();
               }

               long elapsed = System.currentTimeMillis() - frameStart;
               if (elapsed < frameDelay) {
                  Thread.sleep(frameDelay - elapsed);
               }
            } catch (Exception e) {
               // Any exception in a frame records its code, message and state for drawErrorScreen
               // and switches to state 99; the loop keeps running so that screen gets painted.
               System.out.println("e1:" + e.toString());
               System.out.println("e2:" + GameConstants.errorCode);
               System.out.println("state:" + gameState);
               GameConstants.errorState = "" + gameState;
               GameConstants.errorMessage = "" + e;
               System.out.println("a" + this.debugCounter);
               gameState = 99;
               e.printStackTrace();
            }
         }
      }

      this.shutdown();
   }

   /**
    * Maps a device key code to one of fourteen logical keys and latches its state. Digit codes 48
    * to 57, '#' (35) and '*' (42) come from the keypad; negative codes have their own entries.
    * Outside rounds, presses within 50 ms of the last accepted one are dropped.
    */
   public final void keyPressed(int keyCode) {
      if (midlet.isTop_run) {
         TopCanvas.instance.handleKeyPressed(keyCode);
      } else {
         if (!inputEnabled) {
            return;
         }

         switch(gameState) {
         case 12:
         case 13:
            break;
         default:
            if (System.currentTimeMillis() - keyTimestamp <= 50L) {
               return;
            }

            keyTimestamp = System.currentTimeMillis();
         }

         int key = -1;
         switch(keyCode) {
         case -7:
            key = 5;
            break;
         case -6:
            key = 6;
            break;
         case -5:
         case 53:
            key = 4;
            break;
         case -4:
         case 54:
            key = 3;
            break;
         case -3:
         case 52:
            key = 2;
            break;
         case -2:
         case 56:
            key = 1;
            break;
         case -1:
         case 50:
            key = 0;
            break;
         case 35:
            key = 13;
            break;
         case 42:
            key = 12;
            break;
         case 48:
            key = 7;
            break;
         case 49:
            key = 8;
            break;
         case 51:
            key = 9;
            break;
         case 55:
            key = 10;
            break;
         case 57:
            key = 11;
         }

         // The raw mapped key is recorded before the range check, so an unmapped code stores -1.
         GameConstants.lastKeyCode = (byte)key;
         GameConstants.keyHit = true;
         if (key > -1) {
            // A soft key pressed again within four frames of its last new press gets state 3,
            // which isKeyPressed and isKeyDown both reject, so a quick double press acts only
            // once.
            if (lastKey == key && (keyCode == -6 || keyCode == -7) && keyRepeatCount <= 4) {
               keyState[key] = 3;
               return;
            }

            keyRepeatCount = 0;
            lastKey = key;
            // A key released this frame and not yet seen has its new press queued, so the release
            // frame is not lost.
            if (keyState[key] == -1) {
               keyNextState[key] = 1;
            } else {
               keyState[key] = 1;
               keyNextState[key] = 0;
            }
         }

      }
   }

   /**
    * A release that arrives before the press has been seen (state 1) is queued, so the press still
    * counts for one frame.
    */
   public final void keyReleased(int keyCode) {
      if (midlet.isTop_run) {
         TopCanvas.instance.handleKeyReleased(keyCode);
      } else {
         if (!inputEnabled) {
            return;
         }

         int key = -1;
         switch(keyCode) {
         case -7:
            key = 5;
            break;
         case -6:
            key = 6;
            break;
         case -5:
         case 53:
            key = 4;
            break;
         case -4:
         case 54:
            key = 3;
            break;
         case -3:
         case 52:
            key = 2;
            break;
         case -2:
         case 56:
            key = 1;
            break;
         case -1:
         case 50:
            key = 0;
            break;
         case 35:
            key = 13;
            break;
         case 42:
            key = 12;
            break;
         case 48:
            key = 7;
            break;
         case 49:
            key = 8;
            break;
         case 51:
            key = 9;
            break;
         case 55:
            key = 10;
            break;
         case 57:
            key = 11;
         }

         if (key > -1) {
            if (keyState[key] == 1) {
               keyNextState[key] = -1;
            } else {
               keyState[key] = -1;
               keyNextState[key] = 0;
            }
         }

      }
   }

   /**
    * Ages key states once per tick, after updateState has read them: 1 becomes held (2), -1
    * becomes idle (0), and queued states are applied. Keys 5, 6, 7, 12 and 13 skip this and are
    * forced to 0, so they count only on the frame they were pressed and never as held.
    */
   public static final void updateKeyStates() {
      ++keyRepeatCount;

      for(int i = 0; i <= 13; ++i) {
         switch(i) {
         case 5:
         case 6:
         case 7:
         case 12:
         case 13:
            break;
         default:
            if (keyNextState[i] == 0) {
               if (keyState[i] == 1) {
                  keyState[i] = 2;
               } else if (keyState[i] == -1) {
                  keyState[i] = 0;
               }
            } else {
               keyState[i] = keyNextState[i];
               keyNextState[i] = 0;
            }
         }
      }

      for(int i = 5; i <= 7; ++i) {
         keyState[i] = 0;
      }

      for(int i = 12; i <= 13; ++i) {
         keyState[i] = 0;
      }

   }

   /**
    * Clears all current and queued key states and forgets the last key; used on every state change
    * and when the canvas is hidden.
    */
   public static final void resetKeys() {
      keyRepeatCount = 0;
      lastKey = -1;
      for(int i = 0; i < keyState.length; ++i) {
         keyState[i] = 0;
         keyNextState[i] = 0;
      }

   }

   /**
    * Dispatches input handling for the current screen. In the error state only key 9 does
    * anything, and it exits.
    */
   public final void updateState() {
      if (midlet.isTop_run) {
         return;
      }

      switch(gameState) {
      case 1:
         this.updateSoundPrompt();
         break;
      case 2:
         this.updateMainMenu();
         break;
      case 3:
         this.updateHelpScreen();
         break;
      case 4:
         this.updateAboutScreen();
         break;
      case 5:
         this.updateContinueMenu();
         break;
      case 6:
         this.updateNewGameWarning();
         break;
      case 7:
         this.updateCharacterSelect();
         break;
      case 8:
         this.updateDifficulty();
         break;
      case 9:
         this.updateMapSelect();
         break;
      case 10:
         this.updateRoundSelect();
         break;
      case 11:
         this.updateVersus();
         break;
      case 12:
         this.updateThrowRound();
         break;
      case 13:
         this.updateCatchRound();
         break;
      case 14:
         this.updateRetry();
         break;
      case 15:
         this.updateRoundWon();
         break;
      case 16:
         this.updateAllBeaten();
         break;
      case 17:
         this.updateUnlocked();
         break;
      case 18:
         this.updatePauseMenu();
         break;
      case 19:
         this.updateConfirm();
         break;
      case 20:
         this.updateExitConfirm();
         break;
      case 21:
         this.updateOnlineConfirm();
         break;
      case 23:
         this.updateGameOver();
         break;
      case 25:
         this.updateNameEntry();
         break;
      case 26:
         this.updateHighScores();
         break;
      case 99:
         if (this.isKeyPressed(9)) {
            midlet.exit();
         }
      }

   }

   /**
    * Loads the small font on first use. updateTutorial and releaseLevelResources set it back to
    * null to free memory, so every use must go through here first.
    */
   public static final void loadSmallTextFont() {
      if (smallTextFont == null) {
         smallTextFont = new FontRenderer(new DataInputStream(GameCanvas.class.getResourceAsStream("/text_small.ssf")));
      }
   }

   /**
    * Runs from paint while in state 0. The first call builds the menus, loads the main font and
    * loads the images for this state. Later calls show the splash until two seconds have elapsed,
    * then move to the sound prompt.
    */
   private final void initGameOnce() {
      if (textFont == null) {
         if (this.needInit) {
            this.buildMenus();
         }

         this.needInit = false;
         textFont = new FontRenderer(new DataInputStream(this.getClass().getResourceAsStream("/text.ssf")));
         ImageBank.loadStageImages(gameState);
      } else if (this.getElapsedSeconds() < 2) {
         UiRenderer.fillRectColor(graphics, 0, 0, 500, 500, 7342641);
         graphics.drawImage(ImageBank.logo, 120, 160, 3);
      } else {
         this.changeState((byte)1);
      }

   }

   private final void drawSoundPrompt() {
      UiRenderer.fillRectColor(graphics, 0, 0, 500, 500, 0);
      UiRenderer.drawDialog(graphics, textFont, Strings.introText, Strings.labelYes, Strings.labelNo, -1, 1);
   }

   /**
    * Either answer loads the saved data and opens the main menu; only the sound flag differs.
    */
   private final void updateSoundPrompt() {
      if (!this.isKeyPressed(6) && !this.isKeyPressed(4)) {
         if (this.isKeyPressed(5)) {
            SoundPlayer.soundEnabled = false;
            this.loadSaveData();
         }
      } else {
         SoundPlayer.soundEnabled = true;
         this.loadSaveData();
      }

   }

   /**
    * Creates the save handler if needed and wipes the saved game and SaveData's state before a new
    * game.
    */
   private final void prepareSaveData() {
      if (saveData == null) {
         saveData = new SaveData(this);
      }

      saveData.clearGame();
      SaveData.resetState();
   }

   /**
    * Creates the save handler if needed, loads everything saved and opens the main menu.
    */
   private final void loadSaveData() {
      if (saveData == null) {
         saveData = new SaveData(this);
      }

      saveData.loadAll();
      this.changeState((byte)2);
   }

   /**
    * Prints the error code, message and state recorded by the run loop in plain system text.
    */
   private final void drawErrorScreen() {
      UiRenderer.fillRectColor(graphics, 0, 0, 240, 500, 16711935);
      graphics.setColor(0);
      graphics.drawString("err1:" + GameConstants.errorCode, 0, 20, 20);
      graphics.drawString("err2:" + GameConstants.errorMessage, 0, 40, 20);
      graphics.drawString("game_state:" + GameConstants.errorState, 0, 80, 20);
   }

   /**
    * Game logic runs only when transitionState is 2. Each tick updates the screen first and ages
    * the keys afterwards, so a new press is seen as just pressed for exactly one update. Then the
    * menu intro or the round physics advance.
    */
   public final void tick() {
      switch(UiRenderer.transitionState) {
      case 2:
         this.updateState();
         updateKeyStates();
         switch(gameState) {
         case 2:
            this.animateMainMenu();
            break;
         case 12:
            this.stepThrowRound();
            return;
         case 13:
            this.stepCatchRound();
            return;
         default:
            break;
         }
         return;
      default:
      }

   }

   /**
    * Phase 0 drops the logo with gravity 2 toward a rest line at 160 - passThrough(32). On each
    * impact its speed is cut to two thirds and reversed, so an impact at 24 rebounds at 16. At 3
    * or less, phase 3 waits 10 ticks, then phases 1 and 2 bob the logo between 52 and 16 above the
    * centre.
    */
   public final void animateMainMenu() {
      switch(this.introPhase) {
      case 0:
         this.introVel += 2;
         this.introY += this.introVel;
         if (this.introY >= 160 - ScreenLayout.passThrough(32) && this.introVel <= 3) {
            this.introPhase = 3;
            this.introVel = 10;
            break;
         }

         if (this.introY >= 160 - ScreenLayout.passThrough(32)) {
            // bounce the logo with damping
            this.introReady = true;
            this.introVel = this.introVel * 2 / 3;
            if (this.introVel <= 3) {
               this.introPhase = 3;
               this.introVel = 10;
               break;
            }

            this.introY = 160 - ScreenLayout.passThrough(32) - 1;
            this.introVel *= -1;
         }
         break;
      case 1:
         --this.introY;
         if (this.introY <= 160 - ScreenLayout.passThrough(52)) {
            this.introPhase = 2;
         }
         break;
      case 2:
         ++this.introY;
         if (this.introY >= 160 - ScreenLayout.passThrough(16)) {
            this.introPhase = 1;
         }
         break;
      case 3:
         if (--this.introVel == 0) {
            this.introPhase = 1;
         }
      }

      switch(this.introPhase) {
      case 0:
      case 3:
         return;
      default:
         // Flyers run only once the logo bobs. When both are idle, one of them is launched every
         // 40 frames from the bottom at a random x from 40 to 200, moving toward the centre. While
         // either is flying both are moved, and any below y 320 is parked at -999 again.
         for(int i = 0; i < this.flyers.length; ++i) {
            if (this.flyers[0].sprite.x == -999 && this.flyers[1].sprite.x == -999) {
               if (frameCounter % 40 == 0) {
                  int which = MathUtil.random(0, 1);
                  if (MathUtil.random(0, 100) < 50) {
                     this.flyers[which].sprite.setAnimation(3);
                  } else {
                     this.flyers[which].sprite.setAnimation(2);
                  }

                  this.flyers[which].sprite.x = MathUtil.random(40, 200);
                  this.flyers[which].sprite.y = 320;
                  if (this.flyers[which].sprite.x < 120) {
                     this.flyers[which].vx = (byte)MathUtil.random(0, 6);
                  } else {
                     this.flyers[which].vx = (byte)MathUtil.random(-6, 0);
                  }

                  this.flyers[which].vy = (byte)MathUtil.random(-24, -12);
                  return;
               }
            } else {
               this.flyers[i].sprite.nextFrame();
               this.flyers[i].vy += 2;
               this.flyers[i].sprite.y += this.flyers[i].vy;
               this.flyers[i].sprite.x += this.flyers[i].vx;
               if (this.flyers[i].sprite.y > 320) {
                  this.flyers[i].sprite.x = -999;
               }
            }
         }
      }

   }

   /**
    * Builds a sprite from the resource "/" + name + ".dat" and attaches the given image. A failure
    * is printed rather than thrown, and whatever sprite object exists is still returned.
    */
   public final AnimSprite loadActor(String name, Image image) {
      String path = "/" + name + ".dat";
      AnimSprite sprite = null;

      try {
         sprite = new AnimSprite();
         DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path));
         sprite.load(stream);
         stream.close();
         sprite.image = image;
         sprite.image.getWidth();
         sprite.image.getHeight();
      } catch (Exception e) {
         e.printStackTrace();
      }

      return sprite;
   }

   /**
    * smallStageImage stacks one preview per map vertically, each getHeight() / mapOrder.length
    * tall. The clip shows one slice and the image is shifted up by mapIndex slices; with a 400 px
    * strip and 5 maps, map 2 is drawn 160 px higher.
    */
   private final void drawMapSelect() {
      graphics.drawImage(ImageBank.logo, 0, 0, 20);
      UiRenderer.drawMenu(graphics, textFont, null, frameCounter, mapIndex, Strings.mapNames, true, 60);
      int previewY = 320 - ImageBank.smallStageImage.getHeight() / GameConstants.mapOrder.length - 32 - 4;
      if (GameConstants.mapOrder.length < 5) {
         previewY -= 32;
      }

      UiRenderer.drawFrame(graphics, (240 - ImageBank.smallStageImage.getWidth()) / 2 - 4, previewY, ImageBank.smallStageImage.getWidth() + 8, ImageBank.smallStageImage.getHeight() / GameConstants.mapOrder.length + 8, false);
      graphics.setClip(0, previewY + 4, 500, ImageBank.smallStageImage.getHeight() / GameConstants.mapOrder.length);
      graphics.drawImage(ImageBank.smallStageImage, (240 - ImageBank.smallStageImage.getWidth()) / 2, previewY + 4 - mapIndex * ImageBank.smallStageImage.getHeight() / GameConstants.mapOrder.length, 20);
      UiRenderer.drawDialog(graphics, textFont, null, Strings.softkeys[0], Strings.softkeys[1], -1, 9);
   }

   /**
    * Up and down keys cycle the map. Key 5 goes back to character select; confirm moves to round
    * select. Soft keys are single-frame, so isKeyDown acts like a press for them.
    */
   private final void updateMapSelect() {
      if (this.isKeyPressed(0)) {
         mapIndex = (byte)((mapIndex + (Strings.mapNames.length - 1)) % Strings.mapNames.length);
      } else if (this.isKeyPressed(1)) {
         mapIndex = (byte)((mapIndex + 1) % Strings.mapNames.length);
      }

      if (this.isKeyDown(5)) {
         this.changeState((byte)7);
      } else {
         if (this.isKeyDown(6) || this.isKeyDown(4)) {
            this.changeState((byte)10);
         }

      }
   }

   /**
    * Draws the selected character's portrait, name and two star rows, then the whole character
    * grid. The cursor bobs above the selected icon.
    */
   private final void drawCharacterSelect() {
      graphics.drawImage(ImageBank.logo, 0, 0, 20);
      short panelWidth = ScreenLayout.rightEdge;
      short panelHeight = ScreenLayout.topEdge;
      int panelX = (240 - panelWidth) / 2;
      int panelY = (320 - panelHeight) / 2;
      UiRenderer.drawFrame(graphics, panelX - 20, panelY, panelWidth + 40, panelHeight, false);
      graphics.setClip(0, 0, 500, 500);
      graphics.drawImage(ImageBank.backImages[0], panelX + ScreenLayout.scaleFromBase(26), panelY + textFont.height + ScreenLayout.passThrough(20), 20);
      interfaceSprites[0].x = panelX + ScreenLayout.scaleFromBase(26) + ImageBank.backImages[0].getWidth() / 2;
      interfaceSprites[0].y = panelY + textFont.height + ScreenLayout.passThrough(36);
      interfaceSprites[0].setAnimation(selectedLevel);
      interfaceSprites[0].flipped = true;
      interfaceSprites[0].draw(graphics);
      interfaceSprites[0].flipped = false;
      textFont.drawString(graphics, Strings.characterNames[selectedLevel], 120, panelY + 6, 17);
      int statsX = panelX + ScreenLayout.scaleFromBase(32) + ImageBank.backImages[0].getWidth() + 16;
      int statsY = panelY + ScreenLayout.passThrough(24);
      int starWidth = ImageBank.starImage.getWidth();
      textFont.drawString(graphics, Strings.statLabels[0], statsX, statsY, 20);
      graphics.setClip(0, 0, 500, 500);
      graphics.drawImage(ImageBank.backImages[1], statsX - 4, statsY + 4 + textFont.height - 2, 20);
      textFont.drawString(graphics, Strings.statLabels[1], statsX - 12, statsY + (4 + textFont.height) * 2, 20);
      graphics.setClip(0, 0, 500, 500);
      graphics.drawImage(ImageBank.backImages[1], statsX - 4, statsY + (4 + textFont.height) * 3 - 2, 20);
      graphics.setClip(0, 0, 500, 500);

      for(int i = 0; i < GameConstants.characterStats[selectedLevel][0]; ++i) {
         graphics.drawImage(ImageBank.starImage, statsX + starWidth * i, statsY + 4 + textFont.height, 20);
      }

      int starTrim = ScreenLayout.scaleFromBase(4);
      graphics.setClip(0, 0, 500, 500);

      // The second star row shows characterStats[selectedLevel][1] minus scaleFromBase(4) stars.
      for(int i = 0; i < GameConstants.characterStats[selectedLevel][1] - starTrim; ++i) {
         graphics.drawImage(ImageBank.starImage, statsX + starWidth * i, statsY + (4 + textFont.height) * 3, 20);
      }

      // Character 0 always shows animation 0. Other unlocked characters show their own animation;
      // locked ones show animation characterFiles.length + i - 1.
      for(int i = 0; i < this.mapPositions.length; ++i) {
         interfaceSprites[0].x = this.mapPositions[i][0];
         interfaceSprites[0].y = this.mapPositions[i][1];
         if (i != 0 && SaveData.unlocked[i] == 1) {
            interfaceSprites[0].setAnimation(i);
         } else {
            interfaceSprites[0].setAnimation(i == 0 ? 0 : GameConstants.characterFiles.length + i - 1);
         }

         interfaceSprites[0].draw(graphics);
      }

      graphics.setClip(0, 0, 500, 500);
      int cursorY = this.mapPositions[selectedLevel][1] - 4 + frameCounter % 2;
      graphics.drawImage(ImageBank.cursorImage, this.mapPositions[selectedLevel][0], cursorY, 33);
      UiRenderer.drawDialog(graphics, textFont, null, Strings.softkeys[0], Strings.softkeys[1], -1, 7);
   }

   /**
    * Left and right step through characters, skipping locked ones. Up and down jump a grid row of
    * three and keep the old choice if the target is locked. Confirm leads to difficulty in
    * playMode 0 or map select in playMode 2.
    */
   private final void updateCharacterSelect() {
      if (this.isKeyPressed(2)) {
         do {
            // The do-while assumes at least one character is unlocked, or it would never stop.
            selectedLevel = (byte)((selectedLevel + (SaveData.unlocked.length - 1)) % SaveData.unlocked.length);
         } while(SaveData.unlocked[selectedLevel] == 0);
      } else if (this.isKeyPressed(3)) {
         do {
            selectedLevel = (byte)((selectedLevel + 1) % SaveData.unlocked.length);
         } while(SaveData.unlocked[selectedLevel] == 0);
      } else if (this.isKeyPressed(0)) {
         byte previous = selectedLevel;
         // With 10 characters, moving up from 1 gives -2, which wraps to the last character, 9.
         selectedLevel -= 3;
         if (selectedLevel < 0) {
            selectedLevel = (byte)(GameConstants.characterFiles.length - 1);
         }

         if (SaveData.unlocked[selectedLevel] == 0) {
            selectedLevel = previous;
         }
      } else if (this.isKeyPressed(1)) {
         // Moving down from the last character goes back to 0; otherwise it moves three on and is
         // clamped to the last character.
         if (selectedLevel == GameConstants.characterFiles.length - 1) {
            selectedLevel = 0;
         } else {
            byte previous = selectedLevel;
            selectedLevel += 3;
            if (selectedLevel >= GameConstants.characterFiles.length) {
               selectedLevel = (byte)(GameConstants.characterFiles.length - 1);
            }

            if (SaveData.unlocked[selectedLevel] == 0) {
               selectedLevel = previous;
            }
         }
      } else {
         if (this.isKeyDown(5)) {
            this.changeState((byte)2);
            return;
         }

         if (!this.isKeyDown(4) && !this.isKeyDown(6)) {
            return;
         }

         switch(playMode) {
         case 0:
            this.changeState((byte)8);
            break;
         case 1:
         default:
            return;
         case 2:
            this.changeState((byte)9);
         }
      }

   }

   private final void drawDifficulty() {
      graphics.drawImage(ImageBank.logo, 0, 0, 20);
      UiRenderer.drawMenu(graphics, textFont, null, frameCounter, difficulty, Strings.difficultyNames, true, 0);
      UiRenderer.drawDialog(graphics, textFont, null, Strings.softkeys[0], Strings.softkeys[1], -1, 8);
   }

   /**
    * Keys 0 and 2 step the difficulty back and keys 1 and 3 step it forward, both wrapping over
    * the list. Key 5 returns to character select; confirm opens the versus screen.
    */
   private final void updateDifficulty() {
      if (!this.isKeyPressed(0) && !this.isKeyPressed(2)) {
         if (!this.isKeyPressed(1) && !this.isKeyPressed(3)) {
            if (this.isKeyDown(5)) {
               this.changeState((byte)7);
            } else {
               if (this.isKeyDown(4) || this.isKeyDown(6)) {
                  this.changeState((byte)11);
               }

            }
         } else {
            difficulty = (byte)((difficulty + 1) % Strings.difficultyNames.length);
         }
      } else {
         difficulty = (byte)((difficulty + (Strings.difficultyNames.length - 1)) % Strings.difficultyNames.length);
      }

   }

   private final void drawRoundSelect() {
      graphics.drawImage(ImageBank.logo, 0, 0, 20);
      UiRenderer.drawMenu(graphics, textFont, null, frameCounter, gameMode - 12, Strings.modeNames, true, 0);
      UiRenderer.drawDialog(graphics, textFont, null, Strings.softkeys[0], Strings.softkeys[1], -1, 10);
   }

   /**
    * Up or down toggles between the two round types; key 5 returns to map select, and confirm
    * enters the chosen round through changeState(gameMode).
    */
   private final void updateRoundSelect() {
      if (!this.isKeyPressed(0) && !this.isKeyPressed(1)) {
         if (this.isKeyPressed(5)) {
            this.changeState((byte)9);
         } else {
            if (this.isKeyPressed(4) || this.isKeyPressed(6)) {
               this.changeState(gameMode);
            }

         }
      } else {
         switch(gameMode) {
         case 12:
            gameMode = 13;
            break;
         case 13:
            gameMode = 12;
         }
      }

   }

   /**
    * Rewrites the sound entry's label on each paint with its on or off suffix; the entry is item 4
    * when the online entry exists and 3 otherwise. Only the current item is drawn, between two
    * arrows.
    */
   private final void drawMainMenu() {
      if (this.extraMenuEnabled) {
         int soundItem = 3;
         if (this.onlineEnabled) {
            soundItem = 4;
         }

         Strings.mainMenu[soundItem] = Strings.soundLabels[0];
         if (!SoundPlayer.soundEnabled) {
            Strings.mainMenu[soundItem] = Strings.mainMenu[soundItem] + Strings.soundLabels[2];
         } else {
            Strings.mainMenu[soundItem] = Strings.mainMenu[soundItem] + Strings.soundLabels[1];
         }
      }

      graphics.drawImage(ImageBank.logo, 0, 0, 20);
      graphics.drawImage(ImageBank.logoAlt, 120, this.introY, 3);
      if (!this.introReady) {
         return;
      }

      this.flyers[0].sprite.draw(graphics);
      this.flyers[1].sprite.draw(graphics);
      this.drawVolumeBar();
      textFont.drawString(graphics, Strings.mainMenu[this.cursor], 120, 320 - (textFont.height + 32), 17);
      int labelWidth = textFont.stringWidth(Strings.mainMenu[this.cursor].toCharArray());
      // The arrows shift outward by frameCounter modulo 4, or modulo 8 in debug mode, so they
      // pulse beside the label.
      UiRenderer.drawArrow(graphics, -frameCounter % (GameConstants.debugMode ? 8 : 4) + 120 - 2 - labelWidth / 2, 320 - (textFont.height / 2 + 32) + 2, (byte)2, 1, 10);
      UiRenderer.drawArrow(graphics, frameCounter % (GameConstants.debugMode ? 8 : 4) + 120 + 2 + labelWidth / 2, 320 - (textFont.height / 2 + 32) + 2, (byte)3, 1, 6);
      UiRenderer.drawArrow(graphics, UiRenderer.alignOffset(2, 1, 7), 312 + frameCounter % 2, (byte)1, 0, 20);
      graphics.setClip(0, 0, 500, 500);
      graphics.drawImage(ImageBank.copyrightImage, 120, 318 - ImageBank.copyrightImage.getHeight(), 17);
   }

   /**
    * Drawn only while the cursor is on the sound entry with sound on. The bar is 120 px wide,
    * filled to 120 * (volume - 20) / 80, so volume 60 fills 60 px and 100 fills it completely.
    */
   private final void drawVolumeBar() {
      if (SoundPlayer.soundEnabled) {
         int soundItem = 3;
         if (this.onlineEnabled) {
            soundItem = 4;
         }

         if (this.cursor == soundItem && this.soundPlayer != null) {
            int barY = 320 - (textFont.height + 32) + 1;
            graphics.setClip(0, 0, 500, 500);
            UiRenderer.fillRectColor(graphics, 60, barY, 120, 20, 16727641);
            UiRenderer.fillRectColor(graphics, 60, barY, 120 * (SoundPlayer.volume - 20) / 80, 20, 4115199);
            graphics.setColor(78991);
            graphics.drawRect(59, -1 + barY, 121, 21);
            UiRenderer.drawArrow(graphics, 120, -frameCounter % 3 + barY - 7, (byte)0, 0, 17);
            UiRenderer.drawArrow(graphics, 120, frameCounter % 3 + barY + textFont.height + 7, (byte)1, 0, 17);
         }
      }

   }

   /**
    * Refreshes the sound entry's label, then draws the paused round under the menu.
    */
   private final void drawPauseMenu() {
      if (this.extraMenuEnabled) {
         Strings.pauseMenu[2] = Strings.soundLabels[0];
         if (!SoundPlayer.soundEnabled) {
            Strings.pauseMenu[2] = Strings.pauseMenu[2] + Strings.soundLabels[2];
         } else {
            Strings.pauseMenu[2] = Strings.pauseMenu[2] + Strings.soundLabels[1];
         }
      }

      switch(gameMode) {
      case 12:
         this.drawThrowRound();
         break;
      case 13:
         this.drawCatchRound();
      }

      UiRenderer.drawMenu(graphics, textFont, null, frameCounter, this.cursor, Strings.pauseMenu, true, 0);
      UiRenderer.drawDialog(graphics, textFont, null, Strings.softkeys[0], Strings.softkeys[1], -1, 18);
   }

   /**
    * True for a fresh press (1) or a held key (2); the repeat state 3 and releases are rejected.
    */
   public final boolean isKeyDown(int key) {
      if (keyState[key] != 1 && keyState[key] != 2) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * True only on the update frame right after a press.
    */
   public final boolean isKeyPressed(int key) {
      return keyState[key] == 1;
   }

   /**
    * Player input for a catch round. Debug keys can force outcomes. The tutorial page takes all
    * input until dismissed, and key 6 pauses. Left and right walk directly with an empty stack;
    * with pieces held, queueMove asks the lane to move instead.
    */
   private final void updateCatchRound() {
      if (GameConstants.debugMode) {
         if (this.isKeyPressed(8)) {
            playerLane.sprite.setAnimation(5);
         } else if (this.isKeyPressed(9)) {
            switch(playMode) {
            case 0:
               playerLane.sprite.setAnimation(6);
               opponentLane.sprite.setAnimation(2);
               break;
            case 1:
            default:
               break;
            case 2:
               opponentLane.sprite.setAnimation(5);
            }
         } else if (this.isKeyPressed(10)) {
            if (playMode != 2) {
               this.startLevel();
            }

            return;
         }
      }

      if (catchTutorialPending && playMode == 0 || challengeCatchTutorialPending && playMode == 2) {
         this.updateTutorial();
         return;
      }

      if (this.isKeyDown(6)) {
         playerLane.flashTimer = 0;
         this.returnState = gameState;
         this.changeState((byte)18);
         return;
      }

      switch(playerLane.sprite.state) {
      case 5:
      case 6:
      case 11:
         return;
      default:
         if (this.isKeyDown(2)) {
            if (playerLane.pieceCount() == 0) {
               playerLane.sprite.flipped = true;
               playerLane.sprite.setAnimation(2);
               playerLane.move((byte)2);
            } else {
               playerLane.queueMove((byte)2);
            }

            // The facing direction is only stored while the player has not entered a defeat state.
            if (playerLane.sprite.state != 5 && playerLane.sprite.state != 11) {
               playerLane.direction = 2;
               return;
            }
         } else if (this.isKeyDown(3)) {
            if (playerLane.pieceCount() == 0) {
               playerLane.sprite.flipped = false;
               playerLane.sprite.setAnimation(2);
               playerLane.move((byte)3);
            } else {
               playerLane.queueMove((byte)3);
            }

            if (playerLane.sprite.state != 5 && playerLane.sprite.state != 11) {
               playerLane.direction = 3;
               return;
            }
         } else {
            // With no direction held the lane is told to stop.
            playerLane.stop();
         }
      }

   }

   /**
    * Left and right page through the help text. Confirm dismisses it: the flag for the current
    * mode pair is cleared, frameCounter restarts so the round clock starts fresh, and the small
    * font is released.
    */
   private final void updateTutorial() {
      if (this.isKeyPressed(2)) {
         TextWrapper.previousPage();
      } else if (this.isKeyPressed(3)) {
         TextWrapper.nextPage();
      } else if (this.isKeyPressed(6) || this.isKeyPressed(4)) {
         frameCounter = 0;
         switch(playMode) {
         case 0:
            switch(gameMode) {
            case 12:
               throwTutorialPending = false;
               break;
            case 13:
               catchTutorialPending = false;
            }
            break;
         case 2:
            switch(gameMode) {
            case 12:
               challengeThrowTutorialPending = false;
               break;
            case 13:
               challengeCatchTutorialPending = false;
            }
         }

         smallTextFont = null;
      }

      // True when no tutorial is pending for the current playMode and gameMode; only then are the
      // extra images freed.
      if ((!throwTutorialPending || playMode != 0 || gameMode != 12) && (!catchTutorialPending || playMode != 0 || gameMode != 13) && (!challengeThrowTutorialPending || playMode != 2 || gameMode != 12)) {
         if (challengeCatchTutorialPending && playMode == 2 && gameMode == 13) {
            return;
         }

         ImageBank.extraImages = null;
         System.gc();
      }

   }

   /**
    * Player input for a throw round. Debug keys can force outcomes, and the tutorial page takes
    * all input until dismissed. Defeat states ignore input. Left and right walk; while carrying
    * (9) the player moves without changing animation.
    */
   private final void updateThrowRound() {
      if (GameConstants.debugMode) {
         if (this.isKeyPressed(8)) {
            playerLane.sprite.setAnimation(5);
         } else if (this.isKeyPressed(9)) {
            switch(playMode) {
            case 0:
               playerLane.sprite.setAnimation(6);
               opponentLane.sprite.setAnimation(2);
               break;
            case 1:
            default:
               break;
            case 2:
               this.hitOpponent(0);
               this.hitOpponent(0);
               this.hitOpponent(0);
            }
         } else if (this.isKeyPressed(10)) {
            if (playMode != 2) {
               this.startLevel();
            }

            return;
         }
      }

      if (throwTutorialPending && playMode == 0 || challengeThrowTutorialPending && playMode == 2) {
         this.updateTutorial();
         return;
      }

      switch(playerLane.sprite.state) {
      case 5:
      case 6:
      case 11:
         return;
      default:
         if (this.isKeyDown(2)) {
            switch(playerLane.sprite.state) {
            case 7:
            case 10:
               return;
            case 9:
               playerLane.sprite.flipped = false;
               playerLane.move((byte)2);
               return;
            default:
               playerLane.sprite.setAnimation(2);
               playerLane.sprite.flipped = true;
               playerLane.move((byte)2);
               return;
            }
         }

         if (this.isKeyDown(3)) {
            switch(playerLane.sprite.state) {
            case 7:
            case 10:
               return;
            case 9:
               playerLane.sprite.flipped = false;
               playerLane.move((byte)3);
               return;
            default:
               playerLane.sprite.setAnimation(2);
               playerLane.sprite.flipped = false;
               playerLane.move((byte)3);
               return;
            }
         }

         // Fire while idle starts the pick-up swing (7) facing the nearest loose piece on screen.
         // Fire while carrying throws (10).
         if (this.isKeyPressed(4)) {
            playerLane.sprite.flipped = false;
            switch(playerLane.sprite.state) {
            case 0:
               // face the nearest piece before swinging
               int closest = 999;

               // Starting from 999, each closer piece updates the facing, so the last closest
               // piece wins.
               for(int i = 0; i < enemyPieces.length; ++i) {
                  int distance;
                  if (enemyPieces[i][this.selectedEnemy[i]].sprite.x != -1 && (distance = Math.abs(enemyPieces[i][this.selectedEnemy[i]].sprite.x - playerLane.sprite.x)) < closest) {
                     closest = distance;
                     if (playerLane.sprite.x > enemyPieces[i][this.selectedEnemy[i]].sprite.x) {
                        playerLane.sprite.flipped = true;
                     } else {
                        playerLane.sprite.flipped = false;
                     }
                  }
               }

               playerLane.sprite.setAnimation(7);
               break;
            case 9:
               playerLane.sprite.setAnimation(10);
            }

            return;
         }

         if (this.isKeyDown(6)) {
            playerLane.flashTimer = 0;
            this.returnState = gameState;
            this.changeState((byte)18);
            return;
         }

         // With nothing pressed, a player in any other non-idle state, such as walking, goes back
         // to idle and flips facing.
         if (playerLane.sprite.state != 0) {
            switch(playerLane.sprite.state) {
            case 5:
            case 6:
            case 7:
            case 9:
            case 10:
               return;
            default:
               playerLane.sprite.flipped = !playerLane.sprite.flipped;
               playerLane.sprite.setAnimation(0);
            }
         }
      }

   }

   /**
    * Up steps back and down steps forward through itemCount rows, wrapping; adding itemCount - 1
    * keeps the index non-negative.
    */
   private final void moveCursor(int itemCount) {
      if (this.isKeyPressed(0)) {
         this.cursor = (byte)((this.cursor + (itemCount - 1)) % itemCount);
      } else if (this.isKeyPressed(1)) {
         this.cursor = (byte)((this.cursor + 1) % itemCount);
      }

   }

   /**
    * Rebuilds characterNames so slot i holds the name at index characterOrder[i]. Order {2, 0, 1}
    * on {A, B, C} gives {C, A, B}; an order value with no matching name leaves null.
    */
   private final void reorderCharacterNames() {
      String[] ordered = new String[GameConstants.characterOrder.length];

      for(int i = 0; i < GameConstants.characterOrder.length; ++i) {
         for(int j = 0; j < Strings.characterNames.length; ++j) {
            if (GameConstants.characterOrder[i] == j) {
               ordered[i] = Strings.characterNames[j];
               break;
            }
         }
      }

      Strings.characterNames = null;
      Strings.characterNames = new String[ordered.length];

      for(int i = 0; i < ordered.length; ++i) {
         Strings.characterNames[i] = ordered[i];
      }

   }

   /**
    * Same reordering for map names, driven by mapOrder.
    */
   private final void reorderMapNames() {
      String[] ordered = new String[GameConstants.mapOrder.length];

      for(int i = 0; i < GameConstants.mapOrder.length; ++i) {
         for(int j = 0; j < Strings.mapNames.length; ++j) {
            if (GameConstants.mapOrder[i] == j) {
               ordered[i] = Strings.mapNames[j];
               break;
            }
         }
      }

      Strings.mapNames = null;
      Strings.mapNames = new String[ordered.length];

      for(int i = 0; i < ordered.length; ++i) {
         Strings.mapNames[i] = ordered[i];
      }

   }

   /**
    * With online off only the first upload option is kept; drawHighScores and updateHighScores
    * then see a length of 1 and offer no upload.
    */
   private final void trimUploadOptions() {
      if (!this.onlineEnabled) {
         String first = Strings.uploadOptions[0];
         Strings.uploadOptions = null;
         Strings.uploadOptions = new String[1];
         Strings.uploadOptions[0] = first;
      }

   }

   /**
    * Replaces the first "^^PRODUCER" marker in the about text with the producer name. The text
    * must contain the marker, or substring fails on the -1 index.
    */
   private final void insertProducerName() {
      int markerIndex = Strings.aboutText.indexOf("^^PRODUCER");
      Strings.aboutText = Strings.aboutText.substring(0, markerIndex) + GameConstants.producerName + Strings.aboutText.substring(markerIndex + "^^PRODUCER".length(), Strings.aboutText.length());
   }

   /**
    * Adds the sound label as the third pause item, giving the six items that updatePauseMenu's
    * switch expects.
    */
   private final void insertOnlineOption() {
      if (this.extraMenuEnabled) {
         String[] items = new String[Strings.pauseMenu.length + 1];
         int next = 0;

         for(int i = 0; i < Strings.pauseMenu.length; ++i) {
            items[next++] = Strings.pauseMenu[i];
            if (i == 1) {
               items[next++] = Strings.soundLabels[0];
            }
         }

         Strings.pauseMenu = null;
         Strings.pauseMenu = new String[items.length];

         for(int i = 0; i < Strings.pauseMenu.length; ++i) {
            Strings.pauseMenu[i] = items[i];
         }

      }
   }

   /**
    * Builds the main menu once. The online entry, present when the URL_HS_ONLINE property is not
    * "0", and the sound entry are inserted after original item 2. The web entry, present when the
    * URL is not "0", goes after original item 3. With all entries the list reads: originals 0 to
    * 2, online, sound, original 3, web, then the rest.
    */
   private final void buildMenus() {
      this.needInit = false;
      this.onlineEnabled = false;
      this.extraMenuEnabled = false;
      this.webEnabled = false;
      int length = Strings.mainMenu.length;
      if (!midlet.get_JAD_Property("URL_HS_ONLINE").equals("0")) {
         this.onlineEnabled = true;
         ++length;
      }

      this.extraMenuEnabled = true;
      ++length;
      midlet.getURL();
      if (!MainMIDlet.ecapUrl.equals("0")) {
         this.webEnabled = true;
         ++length;
      }

      String[] items = new String[length];
      int next = 0;

      for(int i = 0; i < Strings.mainMenu.length; ++i) {
         items[next++] = Strings.mainMenu[i];
         // Entries are matched by label text, so another entry whose label equals item 2's or item
         // 3's would also get insertions.
         if (Strings.mainMenu[i].equals(Strings.mainMenu[2])) {
            if (this.onlineEnabled) {
               items[next++] = Strings.onlineMenuItem;
            }

            if (this.extraMenuEnabled) {
               items[next++] = Strings.soundLabels[0];
            }
         } else if (Strings.mainMenu[i].equals(Strings.mainMenu[3]) && this.webEnabled) {
            items[next++] = Strings.webMenuItem;
         }
      }

      Strings.mainMenu = null;
      Strings.mainMenu = new String[items.length];

      for(int i = 0; i < items.length; ++i) {
         Strings.mainMenu[i] = items[i];
      }

      // These edits change shared Strings arrays in place, so buildMenus must run only once;
      // needInit guards that.
      this.insertProducerName();
      this.insertOnlineOption();
      this.trimUploadOptions();
      this.reorderMapNames();
      this.reorderCharacterNames();
   }

   /**
    * Ignores input until the logo has landed. On the sound entry, up and down change the volume;
    * left and right move through the entries, and confirm acts on the selected one.
    */
   private final void updateMainMenu() {
      if (!this.introReady) {
         return;
      }

      int soundItem = 3;
      if (this.onlineEnabled) {
         soundItem = 4;
      }

      if (this.cursor == soundItem) {
         if (this.isKeyPressed(1)) {
            if (SoundPlayer.soundEnabled && this.soundPlayer != null) {
               this.soundPlayer.adjustVolume((byte)0);
            }
         } else if (this.isKeyPressed(0) && SoundPlayer.soundEnabled) {
            if (this.soundPlayer != null) {
               this.soundPlayer.adjustVolume((byte)1);
            }

            this.debugCounter = 100;
         }
      }

      if (this.isKeyPressed(2)) {
         this.cursor = (byte)((this.cursor + (Strings.mainMenu.length - 1)) % Strings.mainMenu.length);
      } else if (this.isKeyPressed(3)) {
         this.cursor = (byte)((this.cursor + 1) % Strings.mainMenu.length);
      } else if (this.isKeyPressed(6) || this.isKeyPressed(4)) {
         this.savedCursor = this.cursor;
         // map the visible entry to its full-menu index when optional entries are hidden
         int item = this.cursor;
         // Maps the visible row back to the full list by shifting past hidden entries. With online
         // and web hidden, row 3 becomes 4 (sound), row 5 becomes 7 (about) and row 6 becomes 8
         // (exit).
         if (!this.onlineEnabled && item >= 3) {
            ++item;
         }

         if (!this.extraMenuEnabled && item >= 4) {
            ++item;
         }

         if (!this.webEnabled && item >= 6) {
            ++item;
         }

         switch(item) {
         case 0:
            playMode = 0;
            gameMode = 13;
            // The first entry offers the continue menu only when a saved game exists.
            if (SaveData.hasSavedGame == 0) {
               this.changeState((byte)7);
            } else {
               this.changeState((byte)5);
            }
            break;
         case 1:
            playMode = 2;
            this.changeState((byte)7);
            break;
         case 2:
            // Opening high scores from the menu sets gameState directly with nextState 2, so the
            // table shows only a back arrow.
            saveData.loadScores();
            nextState = 2;
            gameState = 26;
            break;
         case 3:
            // Opens the online canvas in mode 0 and records the main menu as its origin.
            midlet.changeCanvas_TOP(true, 0);
            this.pendingCanvas = 2;
            break;
         case 4:
            // Toggling sound replays or stops the menu music through playStateMusic.
            SoundPlayer.soundEnabled = !SoundPlayer.soundEnabled;
            this.playStateMusic();
            break;
         case 5:
            nextState = 2;
            this.changeState((byte)3);
            break;
         case 6:
            if (this.soundPlayer != null) {
               this.soundPlayer.stopCurrent();
            }

            midlet.WebRequest(MainMIDlet.ecapUrl);
            break;
         case 7:
            nextState = 2;
            this.changeState((byte)4);
            break;
         case 8:
            this.changeState((byte)20);
         }
      }

      // The keys below work only in debug builds with debug mode on: key 10 resets the save to
      // defaults and key 11 unlocks every character.
      if (!GameConstants.isDebugBuild()) {
         return;
      }

      if (GameConstants.debugMode) {
         if (this.isKeyPressed(10)) {
            if (saveData == null) {
               saveData = new SaveData(this);
            }

            saveData.resetAll();
            saveData.loadDefaults();
            saveData.saveUnlocks();
         } else if (this.isKeyPressed(11)) {
            for(int i = 0; i < SaveData.unlocked.length; ++i) {
               SaveData.unlocked[i] = 1;
            }

            saveData.saveUnlocks();
         }
      }

   }

   /**
    * Loads the saved run into the static game fields and enters the saved round directly. A stored
    * mode of 0 is treated as a catch round, and the run always resumes in playMode 0.
    */
   private final void restoreSaveGame() {
      selectedLevel = SaveData.savedCharacter;
      levelIndex = SaveData.savedOpponent;
      score = SaveData.savedScore;
      gameMode = SaveData.savedMode;
      if (gameMode == 0) {
         gameMode = 13;
      }

      mapIndex = SaveData.savedMap;
      difficulty = SaveData.savedDifficulty;
      loopCount = SaveData.savedLoop;
      playMode = 0;
      this.changeState(gameMode);
   }

   /**
    * Releases the sound player, marks the state and loop as finished, then exits the midlet.
    */
   public final void shutdown() {
      this.soundPlayer.dispose();
      gameState = -1;
      MainMIDlet.running = false;
      midlet.exit();
   }

   /**
    * Runs on every return to the main menu. It defaults difficulty to 1, although the difficulty
    * screen sets it to 0 on entry.
    */
   private final void resetStateForNewGame() {
      difficulty = 1;
      selectedLevel = 0;
      levelIndex = 0;
      mapIndex = 0;
      score = 0;
      gameMode = 13;
   }

   /**
    * Pages through help text; key 5 returns to nextState, which is the main menu or the pause
    * menu, whose round was never freed.
    */
   private final void updateHelpScreen() {
      if (this.isKeyPressed(2)) {
         TextWrapper.previousPage();
      } else if (this.isKeyPressed(3)) {
         TextWrapper.nextPage();
      } else if (this.isKeyPressed(5)) {
         this.changeState(nextState);
      }

   }

   /**
    * Key 5 leaves; holding the down key adds three scroll ticks per frame to speed up the text.
    */
   private final void updateAboutScreen() {
      if (keyState[5] == 1) {
         this.changeState(nextState);
      } else {
         if (this.isKeyDown(1)) {
            ++UiRenderer.scrollTicks;
            ++UiRenderer.scrollTicks;
            ++UiRenderer.scrollTicks;
         }

      }
   }

   /**
    * Key 5 or the first item resumes: extra images are freed, the frame count saved at pause is
    * restored, and the round state is set directly so nothing is reloaded. Other items restart the
    * round, toggle sound, show help, or ask to quit or exit.
    */
   private final void updatePauseMenu() {
      byte itemCount = (byte)Strings.pauseMenu.length;
      if (!this.isKeyPressed(0) && !this.isKeyPressed(2)) {
         if (!this.isKeyPressed(1) && !this.isKeyPressed(3)) {
            if (this.isKeyPressed(5)) {
               ImageBank.extraImages = null;
               System.gc();
               frameCounter = savedFrame;
               gameState = this.returnState;
               this.playStateMusic();
            } else if (this.isKeyPressed(4) || this.isKeyPressed(6)) {
               int item = this.cursor;
               // Without the extra entry, rows from 2 on are shifted one up to keep the switch
               // cases.
               if (!this.extraMenuEnabled && item >= 2) {
                  ++item;
               }

               switch(item) {
               case 0:
                  ImageBank.extraImages = null;
                  System.gc();
                  frameCounter = savedFrame;
                  gameState = this.returnState;
                  this.playStateMusic();
                  break;
               case 1:
                  // Restarting restores the score from the round's start and rebuilds the round.
                  score = carriedScore;
                  this.changeState(gameMode);
                  break;
               case 2:
                  SoundPlayer.soundEnabled = !SoundPlayer.soundEnabled;
                  if (SoundPlayer.soundEnabled) {
                     this.soundPlayer.play(TRACK_SOUND_ON, 1);
                  }
                  break;
               case 3:
                  GameCanvas.nextState = 18;
                  this.changeState((byte)3);
                  break;
               case 4:
                  this.changeState((byte)19);
                  break;
               case 5:
                  this.changeState((byte)20);
               }

            }
         } else {
            // Keys 1 and 3 move down, keys 0 and 2 move up, both wrapping over the pause items.
            this.cursor = (byte)((this.cursor + 1) % itemCount);
         }
      } else {
         this.cursor = (byte)((this.cursor + (itemCount - 1)) % itemCount);
      }

   }

   /**
    * Loads the two loading images on first use. The second is clipped to loadProgress tenths of
    * its width, so a 150 px bar at progress 4 shows 60 px.
    */
   private final void drawLoadingScreen() {
      if (ImageBank.spareImages == null) {
         ImageBank.spareImages = new Image[2];
         ImageBank.spareImages[0] = ImageBank.loadImage("loading1");
         ImageBank.spareImages[1] = ImageBank.loadImage("loading2");
      }

      UiRenderer.fillRectColor(graphics, 0, 0, 500, 500, 0);
      graphics.drawImage(ImageBank.spareImages[0], (240 - ImageBank.spareImages[0].getWidth()) / 2, (320 - ImageBank.spareImages[0].getHeight()) / 2, 20);
      graphics.setClip((240 - ImageBank.spareImages[1].getWidth()) / 2, (320 - ImageBank.spareImages[1].getHeight()) / 2 + 14, ImageBank.spareImages[1].getWidth() * this.loadProgress / 10, 500);
      graphics.drawImage(ImageBank.spareImages[1], (240 - ImageBank.spareImages[1].getWidth()) / 2, (320 - ImageBank.spareImages[1].getHeight()) / 2 + 14, 20);
   }

   /**
    * Advances the bar one step at a time and repaints synchronously after each, so the bar moves
    * while loading runs on the same thread. Steps past 10 are ignored, and at 10 the loading
    * images are freed. Each loading path adds up to exactly 10.
    */
   public final void addLoadProgress(int steps) {
      for(int i = 0; i < steps; ++i) {
         if (this.loadProgress >= 10) {
            ImageBank.spareImages = null;
            return;
         }

         ++this.loadProgress;
         this.repaint();
         this.serviceRepaints();
      }

      if (this.loadProgress >= 10) {
         ImageBank.spareImages = null;
      }

   }

   /**
    * Central screen switch. It stops music, clears keys and text state, and unless the target is a
    * light screen (help, about, pause, dialogs, high scores, loading) frees round objects and
    * images. Heavy targets first switch to the loading screen through a nested call, then load
    * with progress steps; finally the state is set and its music started.
    */
   public final void changeState(byte state) {
      if (this.soundPlayer != null) {
         this.soundPlayer.stopCurrent();
      }

      resetKeys();
      TextWrapper.reset();
      UiRenderer.wrappedLines = null;
      // Light screens keep the current objects so the screen behind them can be resumed or drawn;
      // help and about still load their own images.
      switch(state) {
      case 3:
      case 4:
      case 18:
      case 19:
      case 20:
      case 21:
      case 26:
      case 98:
         break;
      default:
         this.releaseLevelResources();
         ImageBank.releaseImages();
      }

      switch(state) {
      case 2:
         // The nested call shows the loading screen and resets the bar; the outer call then sets
         // the final state at the end.
         this.changeState((byte)98);
         this.addLoadProgress(1);
         // The sound player is created once and reused for the rest of the session.
         if (this.soundPlayer == null) {
            this.soundPlayer = new SoundPlayer(this.trackNames, this.trackSettings, this.trackEnabled, true);
         }

         this.addLoadProgress(2);
         this.addLoadProgress(1);
         this.cursor = this.savedCursor;
         this.savedCursor = 0;
         this.resetStateForNewGame();
         this.addLoadProgress(2);
         ImageBank.loadStageImages(state);
         this.addLoadProgress(2);
         this.createFlyers();
         this.addLoadProgress(1);
         // The intro drop starts the logo above the screen, at -height / 2 - 48.
         if (this.firstLoad) {
            this.firstLoad = false;
            this.introPhase = 0;
            this.introVel = 8;
            this.introY = -ImageBank.logoAlt.getHeight() / 2 - 48;
            UiRenderer.startTransition();
         }

         this.addLoadProgress(1);
         break;
      case 3:
         this.changeState((byte)98);
         this.addLoadProgress(5);
         loadSmallTextFont();
         ImageBank.loadStageImages(state);
         this.addLoadProgress(5);
         break;
      case 4:
         this.changeState((byte)98);
         this.addLoadProgress(2);
         ImageBank.loadStageImages(state);
         this.addLoadProgress(4);
         loadSmallTextFont();
         UiRenderer.scrollTicks = 0;
         UiRenderer.lines = TextWrapper.wrap(Strings.aboutText, smallTextFont, 232);
         this.addLoadProgress(4);
         break;
      case 5:
      case 6:
         this.changeState((byte)98);
         this.addLoadProgress(5);
         ImageBank.loadStageImages(state);
         this.addLoadProgress(5);
         break;
      case 7:
         this.changeState((byte)98);
         this.addLoadProgress(5);
         this.createCharacterSprites();
         selectedLevel = 0;
         this.addLoadProgress(5);
         break;
      case 8:
         // Difficulty screen: the difficulty starts at 0 and there is no loading screen.
         difficulty = 0;
         ImageBank.loadStageImages(state);
         break;
      case 9:
         this.changeState((byte)98);
         this.addLoadProgress(5);
         ImageBank.loadStageImages(state);
         this.addLoadProgress(5);
         break;
      case 10:
         this.changeState((byte)98);
         gameMode = 12;
         this.addLoadProgress(5);
         ImageBank.loadStageImages(state);
         this.addLoadProgress(5);
         break;
      case 11:
         this.changeState((byte)98);
         this.addLoadProgress(2);
         this.skipLevel();
         this.addLoadProgress(2);
         ImageBank.loadStageImages(state);
         this.addLoadProgress(2);
         // The player's portrait starts off the left edge at -80 and the opponent's off the right
         // at 320. Stage 0 with timer -1 starts the slide in drawVersus.
         this.interfaceSprites = new AnimSprite[2];
         this.interfaceSprites[0] = this.loadActor("Interface2", ImageBank.interfaceImage);
         this.interfaceSprites[1] = this.loadActor("Interface2", ImageBank.interfaceImage);
         this.interfaceSprites[0].setAnimation(selectedLevel);
         this.interfaceSprites[0].x = -80;
         this.interfaceSprites[0].y = 160 - ImageBank.backImages[0].getHeight() - 4;
         this.interfaceSprites[0].flipped = true;
         this.interfaceSprites[1].setAnimation(levelIndex);
         this.interfaceSprites[1].x = 320;
         this.interfaceSprites[1].y = 160 + ScreenLayout.passThrough(textFont.height + 22);
         this.slideStage = 0;
         this.slideTimer = -1;
         this.addLoadProgress(4);
         break;
      case 12:
         // Rounds allow score upload again, make sure the opponent is not the player's character,
         // choose the map, build the round, and save the score at entry for retries.
         MainMIDlet.isCanUpLoad = true;
         this.skipLevel();
         this.computeMapIndex();
         this.prepareThrowRound();
         gameMode = 12;
         carriedScore = score;
         UiRenderer.startTransition();
         break;
      case 13:
         MainMIDlet.isCanUpLoad = true;
         this.skipLevel();
         this.computeMapIndex();
         this.prepareCatchRound();
         gameMode = 13;
         carriedScore = score;
         UiRenderer.startTransition();
         break;
      case 16:
         this.changeState((byte)98);
         this.addLoadProgress(2);
         ImageBank.loadStageImages(state);
         this.addLoadProgress(4);
         this.createCharacterSprites();
         this.addLoadProgress(4);
         break;
      case 17:
         this.changeState((byte)98);
         this.addLoadProgress(2);
         ImageBank.loadStageImages(state);
         this.addLoadProgress(4);
         this.createCharacterSprites();
         this.addLoadProgress(4);
         break;
      case 18:
         // Saves the frame count so resuming restores the round clock's position; the pause cursor
         // starts on the first item.
         savedFrame = frameCounter;
         this.cursor = 0;
         break;
      case 19:
      case 20:
      case 21:
         // Dialogs remember the screen that opened them; gameState still holds it because it is
         // only replaced at the end of this method.
         nextState = GameCanvas.gameState;
         break;
      case 26:
         nextState = GameCanvas.gameState;
         // High scores remember the opener and reload the table before showing it.
         saveData.loadScores();
         break;
      case 98:
         if (this.soundPlayer != null) {
            this.soundPlayer.stopCurrent();
         }

         this.loadProgress = 0;
      }

      System.gc();
      // Set last so the music and the next paint see the new screen.
      GameCanvas.gameState = state;
      this.playStateMusic();
   }

   /**
    * Menu screens share the splash loop, rounds use track mapIndex % 3 (map 4 plays track 1), the
    * all-beaten screen plays the endgame track, and everything else is silent. Nothing plays while
    * hidden or with sound off.
    */
   public final void playStateMusic() {
      if (!canvasHidden && SoundPlayer.soundEnabled) {
         switch(gameState) {
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
         case 17:
            this.soundPlayer.play(TRACK_SPLASH, -1);
            return;
         case 12:
         case 13:
            this.soundPlayer.play(mapIndex % 3, -1);
            return;
         case 16:
            this.soundPlayer.play(TRACK_WIN_ENDGAME, -1);
            return;
         default:
            this.stopMusic();
            return;
         }
      }

      this.stopMusic();
   }

   public final void stopMusic() {
      if (this.soundPlayer != null) {
         this.soundPlayer.stopCurrent();
      }

   }

   /**
    * Both flyers start idle at -999 with animation 3.
    */
   private final void createFlyers() {
      this.flyers = new Piece[2];
      this.flyers[0] = new Piece(this.loadActor(this.chickenName(0), ImageBank.chickenImages[0]));
      this.flyers[0].sprite.setAnimation(3);
      this.flyers[0].sprite.x = -999;
      this.flyers[1] = new Piece(this.loadActor(this.chickenName(1), ImageBank.chickenImages[1]));
      this.flyers[1].sprite.setAnimation(3);
      this.flyers[1].sprite.x = -999;
   }

   /**
    * Lays out the character grid in three columns at a quarter, half and three quarters of the
    * panel width, with rows passThrough(42) apart. Character 9 sits alone, centred on the fourth
    * row. With a 200 px panel, the columns sit 50, 100 and 150 px in.
    */
   private final void createCharacterSprites() {
      ImageBank.loadStageImages((byte)7);
      short panelWidth = ScreenLayout.rightEdge;
      short panelHeight = ScreenLayout.topEdge;
      int panelX = (240 - panelWidth) / 2;
      int panelY = (320 - panelHeight) / 2;
      this.interfaceSprites = new AnimSprite[1];
      this.interfaceSprites[0] = this.loadActor("Interface2", ImageBank.interfaceImage);
      this.mapPositions = new short[GameConstants.characterFiles.length][2];

      for(int i = 0; i < this.mapPositions.length; ++i) {
         this.mapPositions[i][0] = (short)(panelX + panelWidth / 4 * (i == 9 ? 2 : i % 3 + 1));
         this.mapPositions[i][1] = (short)(panelY + ScreenLayout.passThrough(116) + i / 3 * ScreenLayout.passThrough(42));
      }

   }

   /**
    * Builds a throw round behind the loading screen. Images load before the sprites that use them.
    * The opponent and its stack, the player, the loose pool, the bonus item and the popup follow,
    * and the timer is set from column 2 of levelTimes.
    */
   private final void prepareThrowRound() {
      this.changeState((byte)98);
      GameConstants.throwPhase = 0;
      this.addLoadProgress(2);
      ImageBank.loadStageImages((byte)12);
      this.loadMapSprite();
      this.addLoadProgress(2);
      this.createLevel((byte)12);
      this.createLoosePieces();
      this.addLoadProgress(2);
      this.createHudItems((byte)12);
      this.addLoadProgress(2);
      this.createHudSprites();
      frameCounter = 0;
      timeLeft = GameConstants.levelTimes[levelIndex][2];
      if (playMode == 2) {
         // In playMode 2 each loop shortens the throw round by timePenaltyPerLoop seconds.
         timeLeft -= loopCount * timePenaltyPerLoop;
      }

      this.addLoadProgress(2);
   }

   private final void createHudSprites() {
      if (this.scorePopup == null) {
         this.scorePopup = new ScorePopup();
      }

   }

   /**
    * The stage sprite comes from file "map" + (mapIndex + 1), so map 0 loads "map1", and it is
    * placed at y 320.
    */
   private final void loadMapSprite() {
      mapSprite = this.loadActor("map" + (mapIndex + 1), ImageBank.mapImage);
      mapSprite.setAnimation(0);
      mapSprite.y = 320;
   }

   /**
    * Only playMode 0 derives the map from the opponent. With five maps two consecutive opponents
    * share a map (levelIndex / 2), otherwise the maps cycle. playMode 2 keeps the chosen map.
    */
   private final void computeMapIndex() {
      if (playMode == 0) {
         switch(GameConstants.mapOrder.length) {
         case 5:
            mapIndex = (byte)(levelIndex / 2);
            break;
         default:
            mapIndex = (byte)(levelIndex % GameConstants.mapOrder.length);
         }
      }

   }

   /**
    * 1 selects the opponent's file name with "2" appended; anything else selects the player's.
    */
   public static final String levelFileName(int which) {
      String name = GameConstants.characterFiles[which == 1 ? levelIndex : selectedLevel];
      if (which == 1) {
         name = name + "2";
      }

      return name;
   }

   /**
    * Creates three arrays of stack pieces, one per type, and hands them to the lane of the given
    * character. Stack height comes from characterStats, but the opponent always gets 4. The target
    * lane must already exist.
    */
   private final void createLaneEnemies(byte character) {
      byte count = GameConstants.characterStats[character][0];
      if (character == levelIndex) {
         count = 4;
      }

      Piece[] chickens = new Piece[count];
      Piece[] chickens2 = new Piece[count];
      Piece[] chickens3 = new Piece[count];

      for(int i = 0; i < chickens.length; ++i) {
         AnimSprite sprite = this.loadActor(this.chickenName(0), ImageBank.chickenImages[0]);
         chickens[i] = new Piece(sprite);
      }

      for(int i = 0; i < chickens.length; ++i) {
         AnimSprite sprite = this.loadActor(this.chickenName(2), ImageBank.chickenImages[2]);
         chickens3[i] = new Piece(sprite);
      }

      for(int i = 0; i < chickens.length; ++i) {
         AnimSprite sprite = this.loadActor(this.chickenName(1), ImageBank.chickenImages[1]);
         chickens2[i] = new Piece(sprite);
      }

      (character == selectedLevel ? playerLane : opponentLane).setPieces(chickens, chickens2, chickens3);
   }

   /**
    * Maps a piece type 0, 1 or 2 to its sprite file name; other values throw.
    */
   private final String chickenName(int index) {
      String[] names = new String[]{"chicken", "chicken2", "chicken3"};
      return names[index];
   }

   /**
    * Creates the opponent centred at x 120 on bottomEdge. Its stack is built only for throw rounds
    * when requested.
    */
   private final void createOpponentLane(byte mode, boolean withPieces) {
      AnimSprite sprite = this.loadActor(levelFileName(1), ImageBank.opponentImage);
      opponentLane = new UnitController(sprite, (byte)1);
      opponentLane.sprite.x = 120;
      opponentLane.sprite.y = ScreenLayout.bottomEdge;
      opponentLane.sprite.setAnimation(0);
      if (withPieces) {
         switch(mode) {
         case 12:
            this.createLaneEnemies(levelIndex);
         }
      }

   }

   /**
    * The opponent is created first, so createLaneEnemies finds its lane already set when it builds
    * the opponent's stack.
    */
   private final void createLevel(byte mode) {
      this.createOpponentLane(mode, true);
      this.createPlayerLane(mode);
   }

   /**
    * Creates the player at x 120 on playerGroundY; only catch rounds give the player a stack.
    */
   private final void createPlayerLane(byte mode) {
      AnimSprite sprite = this.loadActor(levelFileName(0), ImageBank.characterImage);
      playerLane = new UnitController(sprite, (byte)0);
      playerLane.sprite.x = 120;
      playerLane.sprite.y = ScreenLayout.playerGroundY;
      switch(mode) {
      case 13:
         this.createLaneEnemies(selectedLevel);
         playerLane.initStack();
      }

   }

   /**
    * Every pool entry starts hidden at x -1. The loose pool uses -1 as its free marker, while
    * stacks and items use -999.
    */
   private final void createLoosePieces() {
      enemyPieces = new Piece[Piece.poolSize][3];
      this.selectedEnemy = new byte[Piece.poolSize];

      for(int i = 0; i < enemyPieces.length; ++i) {
         AnimSprite first = this.loadActor(this.chickenName(0), ImageBank.chickenImages[0]);
         enemyPieces[i][0] = new Piece(first);
         enemyPieces[i][0].sprite.x = -1;
         AnimSprite third = this.loadActor(this.chickenName(2), ImageBank.chickenImages[2]);
         enemyPieces[i][2] = new Piece(third);
         enemyPieces[i][2].sprite.x = -1;
         AnimSprite second = this.loadActor(this.chickenName(1), ImageBank.chickenImages[1]);
         enemyPieces[i][1] = new Piece(second);
         enemyPieces[i][1].sprite.x = -1;
      }

   }

   /**
    * Throw rounds get the "item2" bonus only; catch rounds get the "item" bonus plus four hidden
    * coins. The bonus starts hidden and the bonus counter starts at zero.
    */
   private final void createHudItems(byte mode) {
      switch(mode) {
      case 12:
         this.bonusItem = this.loadActor("item2", ImageBank.itemImages[0]);
         break;
      case 13:
         this.bonusItem = this.loadActor("item", ImageBank.itemImages[0]);
         this.coins = new AnimSprite[4];

         for(int i = 0; i < this.coins.length; ++i) {
            this.coins[i] = new AnimSprite();
            this.coins[i] = this.loadActor("coin", ImageBank.itemImages[1]);
            this.coins[i].x = -999;
            this.coins[i].setAnimation(1);
         }
      }

      this.bonusItem.setAnimation(1);
      this.bonusItem.x = -999;
      this.spawnCounter = 0;
   }

   /**
    * Replaces a beaten opponent in playMode 2 without leaving the round. The player's stack is
    * refilled in catch rounds, the opponent index advances, and the new opponent's image and lane
    * are loaded. It walks in from the right edge, and the timer is reset with the loop adjustment.
    */
   private final void skipCurrentLevel() {
      this.spawnCounter = 0;
      if (gameMode == 13) {
         for(int i = 0; i < playerPieces.length; ++i) {
            playerLane.addPiece(gameMode);
         }
      }

      this.advanceLevel();
      GameConstants.throwPhase = 0;
      opponentLane = null;
      ImageBank.opponentImage = null;
      ImageBank.opponentImage = ImageBank.loadImage(levelFileName(1));
      System.gc();
      this.createOpponentLane(gameMode, false);
      opponentLane.sprite.flipped = true;
      opponentLane.sprite.x = 240;
      opponentLane.sprite.setAnimation(4);
      switch(gameMode) {
      case 12:
         // With loopCount 2 and a penalty of 2, throw rounds get 4 seconds less than the table
         // value and catch rounds 4 seconds more.
         timeLeft = GameConstants.levelTimes[levelIndex][2];
         timeLeft -= loopCount * timePenaltyPerLoop;
         break;
      case 13:
         timeLeft = GameConstants.levelTimes[levelIndex][0];
         timeLeft += loopCount * timePenaltyPerLoop;
      }

      this.opponentOffScreen = false;
   }

   /**
    * Steps to the next opponent, wrapping to 0 and counting a loop, and skips the player's
    * character. With 10 characters and selected 0, index 9 wraps to 0, which is skipped, giving 1
    * with one more loop.
    */
   private final void advanceLevel() {
      do {
         if (++levelIndex > SaveData.unlocked.length - 1) {
            levelIndex = 0;
            ++loopCount;
         }
      } while(levelIndex == selectedLevel);

   }

   /**
    * Moves at most one step and never wraps, so it only separates the opponent from the player
    * when the index can still grow.
    */
   public final void skipLevel() {
      if (levelIndex == selectedLevel) {
         ++levelIndex;
      }

   }

   /**
    * Builds a catch round like prepareThrowRound, but the player gets the stack, coins are added,
    * and the timer comes from column 0 of levelTimes.
    */
   private final void prepareCatchRound() {
      this.changeState((byte)98);
      GameConstants.throwPhase = 0;
      this.addLoadProgress(1);
      ImageBank.loadStageImages((byte)13);
      this.addLoadProgress(2);
      this.loadMapSprite();
      this.addLoadProgress(2);
      this.createLevel((byte)13);
      this.addLoadProgress(2);
      this.createLoosePieces();
      this.addLoadProgress(2);
      this.createHudItems((byte)13);
      this.createHudSprites();
      frameCounter = 0;
      timeLeft = GameConstants.levelTimes[levelIndex][0];
      if (playMode == 2) {
         // In playMode 2 each loop makes catch rounds longer by timePenaltyPerLoop seconds.
         timeLeft += loopCount * timePenaltyPerLoop;
      }

      this.addLoadProgress(1);
   }

   /**
    * Drops references to the round, the pools, items, portraits, the stage sprite, flyers and the
    * small font, then requests garbage collection. Nearly every state change calls it, so anything
    * needed across screens must be rebuilt.
    */
   public final void releaseLevelResources() {
      playerPieces = null;
      selectedPlayer = null;
      playerLane = null;
      opponentLane = null;
      if (playerPieces != null) {
         for(int i = 0; i < playerPieces.length; ++i) {
            for(int j = 0; j < playerPieces[i].length; ++j) {
               playerPieces[i][j] = null;
            }
         }
      }

      playerPieces = null;
      if (enemyPieces != null) {
         for(int i = 0; i < enemyPieces.length; ++i) {
            for(int j = 0; j < enemyPieces[i].length; ++j) {
               enemyPieces[i][j] = null;
            }
         }
      }

      enemyPieces = null;
      if (this.coins != null) {
         for(int i = 0; i < this.coins.length; ++i) {
            this.coins[i] = null;
         }
      }

      this.coins = null;
      this.bonusItem = null;
      this.selectedEnemy = null;
      this.interfaceSprites = null;
      mapSprite = null;
      if (this.flyers != null) {
         for(int i = 0; i < this.flyers.length; ++i) {
            this.flyers[i] = null;
         }
      }

      this.flyers = null;
      smallTextFont = null;
      System.gc();
   }

   /**
    * Static release of the lanes, pools and piece and character images, usable without a canvas
    * instance.
    */
   public static final void releaseAllResources() {
      playerLane = null;
      opponentLane = null;
      if (playerPieces != null) {
         for(int i = 0; i < playerPieces.length; ++i) {
            for(int j = 0; j < playerPieces[i].length; ++j) {
               playerPieces[i][j] = null;
            }
         }
      }

      playerPieces = null;
      if (enemyPieces != null) {
         for(int i = 0; i < enemyPieces.length; ++i) {
            for(int j = 0; j < enemyPieces[i].length; ++j) {
               enemyPieces[i][j] = null;
            }
         }
      }

      enemyPieces = null;
      if (ImageBank.chickenImages != null) {
         for(int i = 0; i < ImageBank.chickenImages.length; ++i) {
            ImageBank.chickenImages[i] = null;
         }
      }

      ImageBank.chickenImages = null;
      ImageBank.characterImage = null;
      ImageBank.opponentImage = null;
      System.gc();
   }

   /**
    * Clears submitBusy and connects to the given URL, or to a fixed default address when none is
    * passed.
    */
   public final void submitUrl(String url) {
      this.submitBusy = 0;
      if (url == null) {
         url = "http://www.scores.example/koh/processScore.php?idCompany=1";
      }

      this.connect(url);
   }

   public final void runGc() {
      System.gc();
   }

   /**
    * Resets keys, restores the screen recorded in nextState and hands the display back from the
    * online layer.
    */
   public static final void returnToMenu() {
      resetKeys();
      gameState = nextState;
      midlet.changeCanvas_TOP(false, -1);
   }

   /**
    * Runs the upload on its own thread so the online loop keeps painting during the request.
    */
   public final void submitScore() {
      (new Thread(new Runnable() {
         private final GameCanvas owner;

         {
            this.owner = GameCanvas.this;
         }

         public final void run() {
            this.owner.uploadHighScore();
         }
      })).start();
   }

   /**
    * Prints the score and passes it as both arguments of postScore.
    */
   public final void printScore() {
      System.out.println("score:" + score);
      this.postScore(score, score);
   }

   public final void clearTimer() {
      this.submitBusy = 0;
   }

   /**
    * Soft key label helpers for the online layer; x and y are ignored because drawDialog positions
    * the label itself.
    */
   public final void drawLeftKey(Graphics g, int x, int y) {
      g.setClip(0, 0, 500, 500);
      UiRenderer.drawDialog(g, smallTextFont, null, GameConstants.softkeyOk, null, -1, 0);
   }

   public final void drawBackKey(Graphics g, int x, int y) {
      g.setClip(0, 0, 500, 500);
      UiRenderer.drawDialog(g, smallTextFont, null, null, GameConstants.softkeyBack, -1, 0);
   }

   public final void drawRightKey(Graphics g, int x, int y) {
      g.setClip(0, 0, 500, 500);
      UiRenderer.drawDialog(g, smallTextFont, null, null, GameConstants.softkeyCancel, -1, 0);
   }

   public final FontRenderer getSmallFont() {
      return smallTextFont;
   }

   public final int getSoftKeyWidth() {
      return 22;
   }

   public final int getSoftKeyHeight() {
      return 21;
   }

   // floating "+points" label shown where a piece was scored
   private static final class ScorePopup {
      public int x;
      public int y;
      public byte timer;
      /**
       * Points shown by the popup, kept in a byte; the largest award here, 15, fits easily.
       */
      public byte value;

      {
         // Every new popup starts hidden at -999, so the HUD skips it until show is called.
         this.reset();
      }

      /**
       * Each call moves the label up 2 px. Once timer drops below -10, after six calls at -12, the
       * popup hides again.
       */
      public final void fade() {
         this.timer = (byte)(this.timer - 2);
         if (this.timer < -10) {
            this.reset();
         }

      }

      public final void reset() {
         this.x = -999;
         this.y = -999;
         this.timer = 0;
      }

      /**
       * Restarts the rise from the given point; a new score replaces any popup still showing.
       */
      public final void show(int x, int y, int points) {
         this.x = x;
         this.y = y;
         this.timer = 0;
         this.value = (byte)points;
      }

      public final void draw() {
         String text = "+" + this.value;
         GameCanvas.textFont.drawString(GameCanvas.graphics, text, this.x, this.y + this.timer, 33);
      }
   }
}
