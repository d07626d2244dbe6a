/*
 * Exercises the pause menu of a challenge catch round in one game started with sound on. Pause
 * items are picked by index: resume, restart, sound, help and quit. The @Before step starts a
 * round only when the game is on the main menu, and pauses only when it is not already paused.
 * Tests can therefore end in the round, in the pause menu or on the main menu, and the next test
 * still begins paused in a running round.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import Default.MainMIDlet;

// The pause menu of a round, and an interruption (another screen over the game) pausing it.
public class PauseTest {

   @BeforeClass
   public static void startGame() throws Exception {
      GameHarness.toMainMenu(true);
   }

   // Each test starts paused in a running catch round.
   @Before
   public void pauseRound() throws Exception {
      // Only the quit test returns to the main menu, so a new round is needed after it.
      if (GameCanvas.gameState == 2) {
         GameHarness.startChallengeRound(13);
      }
      // Tests that end with the round resumed need the left soft key to pause again.
      if (GameCanvas.gameState != 18) {
         GameHarness.press(-6);
      }
      GameHarness.waitForState(18, 5000);
   }

   @Test
   public void resumeAndRestart() throws Exception {
      // The time left is recorded so the test can show that resuming lets the timer run again.
      int timeLeft = GameCanvas.timeLeft;
      GameHarness.pickPauseItem(0);
      GameHarness.waitForState(13, 2000);
      assertTrue(GameHarness.waitUntil(() -> GameCanvas.timeLeft < timeLeft, 3000));
      GameHarness.press(-6);
      GameHarness.waitForState(18, 2000);
      GameHarness.pickPauseItem(1);
      GameHarness.waitForState(13, 5000);
      // Restart sets the timer back to the first time listed for the current level.
      assertEquals(GameConstants.levelTimes[GameCanvas.levelIndex][0], GameCanvas.timeLeft);
   }

   @Test
   public void soundOffKeepsTheRoundQuietAndHelpReturns() throws Exception {
      // The sound item toggles: picked once it turns sound off, and picked again it turns sound
      // back on.
      GameHarness.pickPauseItem(2);
      assertFalse(SoundPlayer.soundEnabled);
      GameHarness.pickPauseItem(0);
      GameHarness.waitForState(13, 2000);
      // A second of play gives music time to start if any were going to start.
      Thread.sleep(1000);
      assertFalse(GameHarness.musicPlaying());
      GameHarness.press(-6);
      GameHarness.waitForState(18, 2000);
      GameHarness.pickPauseItem(2);
      assertTrue(SoundPlayer.soundEnabled);
      // Help opened from the pause menu returns to the pause menu on the right soft key, not to
      // the main menu.
      GameHarness.pickPauseItem(3);
      GameHarness.waitForState(3, 5000);
      GameHarness.press(-7);
      GameHarness.waitForState(18, 5000);
   }

   @Test
   public void quitToMainMenuAfterConfirming() throws Exception {
      GameHarness.pickPauseItem(4);
      GameHarness.waitForState(19, 2000);
      // Declining the quit confirmation leads back to the pause menu.
      GameHarness.press(-7);
      GameHarness.waitForState(18, 2000);
      GameHarness.pickPauseItem(4);
      GameHarness.waitForState(19, 2000);
      GameHarness.press(-5);
      GameHarness.waitForState(2, 10000);
   }

   @Test
   public void interruptionPausesAndStopsMusic() throws Exception {
      GameHarness.pickPauseItem(0);
      GameHarness.waitForState(13, 2000);
      assertTrue(GameHarness.waitUntil(GameHarness::musicPlaying, 5000));
      Display display = Display.getDisplay(MainMIDlet.instance);
      // Showing another Displayable hides the canvas, and the game treats that as an interruption:
      // it pauses and stops the music.
      display.setCurrent(new Form("Incoming call"));
      GameHarness.waitForState(18, 5000);
      assertTrue(GameHarness.waitUntil(() -> !GameHarness.musicPlaying(), 2000));
      display.setCurrent(GameHarness.canvas);
      // Both the emulator's isShown and the game's own canvasHidden flag must show the canvas
      // again before resume is picked.
      assertTrue(GameHarness.waitUntil(() -> GameHarness.canvas.isShown() && !GameCanvas.canvasHidden, 5000));
      GameHarness.pickPauseItem(0);
      GameHarness.waitForState(13, 2000);
      assertTrue(GameHarness.waitUntil(GameHarness::musicPlaying, 5000));
   }
}
