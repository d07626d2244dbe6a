/*
 * Checks the start of the game in one run. The splash lasts at least two seconds of frames,
 * answering the prompt without sound leaves sound off, and the main-menu cursor wraps both ways
 * across its seven items. Exit is then declined once and confirmed once, after which the MIDlet is
 * destroyed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import Default.MainMIDlet;

// Splash, sound prompt, main menu with its intro; exit after confirming.
public class StartTest {

   @Test
   public void startsToTheMainMenuAndExits() throws Exception {
      GameHarness.start();
      // Frames counted times the delay per frame gives the time spent before the menu could be
      // reached.
      assertTrue(GameCanvas.frameCounter * GameCanvas.frameDelay >= 2000);
      GameHarness.answerSoundPrompt(false);
      assertFalse(SoundPlayer.soundEnabled);
      // no URL_HS_ONLINE, no URL_ECAP_GMG: play, challenge, high scores, sound, help, about, exit
      assertEquals(7, Strings.mainMenu.length);
      assertTrue(Strings.mainMenu[3].startsWith(Strings.soundLabels[0]));
      // Left from item 0 wraps to the last index, 6, and two presses of right then wrap through 0
      // to 1.
      GameHarness.press(-3);
      assertEquals(6, GameHarness.canvas.cursor);
      GameHarness.press(-4);
      GameHarness.press(-4);
      assertEquals(1, GameHarness.canvas.cursor);
      GameHarness.press(-3);
      GameHarness.press(-3);
      GameHarness.press(-5);
      GameHarness.waitForState(20, 3000);
      GameHarness.press(-7);
      GameHarness.waitForState(2, 3000);
      GameHarness.press(-5);
      GameHarness.waitForState(20, 3000);
      GameHarness.press(-5);
      // Confirming exit stops the loop, leaves gameState at -1 and removes the MIDlet's context.
      assertTrue(GameHarness.waitUntil(() -> !MainMIDlet.running, 3000));
      assertEquals(-1, GameCanvas.gameState);
      assertTrue(GameHarness.waitUntil(() -> MIDletBridge.getMIDletContext(MainMIDlet.instance) == null, 3000));
   }
}
