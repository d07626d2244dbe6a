/*
 * Nulls the player's lane in a running challenge catch round so that the game loop throws. It then
 * checks that the error screen holds the exception's name and the state the loop was in, and that
 * the digit 3 ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import Default.MainMIDlet;

// An exception in the game loop shows the error screen; the digit 3 exits there.
public class ErrorScreenTest {

   @Test
   public void exceptionInTheLoopShowsTheErrorScreen() throws Exception {
      GameHarness.toMainMenu(false);
      GameHarness.startChallengeRound(13);
      GameCanvas.playerLane = null;
      GameHarness.waitForState(99, 3000);
      assertTrue(GameConstants.errorMessage.indexOf("NullPointerException") >= 0);
      // The state is kept as text, and it names the catch round that was running.
      assertTrue(GameConstants.errorState.equals("13"));
      GameHarness.press(51);
      assertTrue(GameHarness.waitUntil(() -> MIDletBridge.getMIDletContext(MainMIDlet.instance) == null, 3000));
   }
}
