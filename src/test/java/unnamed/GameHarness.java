package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.media.Player;

import org.junit.Assert;
import org.microemu.app.Headless;

import Default.MainMIDlet;

/**
 * Starts the real MIDlet in MicroEmulator's headless host inside the test's JVM, the way the start command
 * does in a window, and plays it through GameCanvas's own key handlers. One MIDlet per JVM.
 */
public final class GameHarness {

   public static GameCanvas canvas;

   // Starts the MIDlet with a JAD holding the given "KEY=VALUE" properties.
   public static GameCanvas start(String... properties) throws Exception {
      File jad = File.createTempFile("game", ".jad");
      // The JAD only has to live as long as this JVM.
      jad.deleteOnExit();
      FileWriter out = new FileWriter(jad);
      out.write("MIDlet-1: Chickens, , Default.MainMIDlet\nMIDlet-Name: Chickens\nMIDlet-Vendor: unnamed\nMIDlet-Version: 1.0.0\n");
      for (String property : properties) {
         int split = property.indexOf('=');
         out.write(property.substring(0, split) + ": " + property.substring(split + 1) + "\n");
      }
      out.close();
      // The system class loader lets the tests read the same static game fields the MIDlet
      // changes, and 240x320 is the screen size the tests count on.
      Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320",
            "Default.MainMIDlet", "--propertiesjad", jad.getPath()});
      // State 1 is the sound prompt. The result is not checked, so a MIDlet that never starts
      // shows up later as a null canvas.
      waitUntil(() -> MainMIDlet.instance != null && GameCanvas.gameState == 1, 20000);
      canvas = MainMIDlet.instance.gamecanvas;
      return canvas;
   }

   // Starts the MIDlet, answers the sound prompt and waits until the main menu takes keys.
   public static GameCanvas toMainMenu(boolean sound, String... properties) throws Exception {
      start(properties);
      answerSoundPrompt(sound);
      return canvas;
   }

   public static void answerSoundPrompt(boolean sound) throws Exception {
      press(sound ? -6 : -7);
      waitForState(2, 20000);
      Field introReady = GameCanvas.class.getDeclaredField("introReady");
      introReady.setAccessible(true);
      // introReady is private and is read by reflection; keys sent before the intro transition
      // settles would be lost.
      waitUntil(() -> UiRenderer.transitionState == 2 && introReady.getBoolean(canvas), 20000);
   }

   public static void press(int keyCode) throws InterruptedException {
      canvas.keyPressed(keyCode);
      // Two frames plus a margin, so the game loop sees the press and the release on separate
      // frames.
      Thread.sleep(2 * GameCanvas.frameDelay + 20);
      canvas.keyReleased(keyCode);
      Thread.sleep(2 * GameCanvas.frameDelay + 20);
   }

   public static void hold(int keyCode, long ms) throws InterruptedException {
      canvas.keyPressed(keyCode);
      Thread.sleep(ms);
      canvas.keyReleased(keyCode);
      Thread.sleep(2 * GameCanvas.frameDelay + 20);
   }

   public static void waitForState(int state, long timeoutMs) throws Exception {
      if (!waitUntil(() -> GameCanvas.gameState == state, timeoutMs)) {
         Assert.fail("state " + GameCanvas.gameState + ", expected " + state);
      }
   }

   public static boolean musicPlaying() {
      Player player = canvas.soundPlayer.singlePlayer;
      return player != null && player.getState() == Player.STARTED;
   }

   public static boolean waitUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
      long end = System.currentTimeMillis() + timeoutMs;
      while (System.currentTimeMillis() < end) {
         if (condition.call()) {
            return true;
         }
         Thread.sleep(20);
      }
      // One last check after the deadline, so a condition met during the final sleep still counts.
      return condition.call();
   }

   // On the main menu: right until the item starting with label is shown, then fire.
   public static void selectMenuItem(String label) throws Exception {
      // Bounded by the menu length, so a missing label fails at the assert instead of looping
      // forever.
      for (int i = 0; i < Strings.mainMenu.length && !Strings.mainMenu[canvas.cursor].startsWith(label); ++i) {
         press(-4);
      }
      Assert.assertTrue(Strings.mainMenu[canvas.cursor].startsWith(label));
      press(-5);
   }

   // In a round just begun: once its opening transition is over, fire closes its tutorial page.
   public static void pastTutorial() throws Exception {
      waitUntil(() -> UiRenderer.transitionState == 2, 10000);
      press(-5);
   }

   // In the pause menu: down until the item is chosen, then fire.
   public static void pickPauseItem(int item) throws Exception {
      while (canvas.cursor != item) {
         press(-2);
      }
      press(-5);
   }

   // From the main menu: challenge, first character, first map, the given round type (12 throw, 13 catch),
   // and, once the opening transition is over, past its tutorial page: returns with the round running.
   public static void startChallengeRound(int gameMode) throws Exception {
      selectMenuItem(Strings.mainMenu[1]);
      waitForState(7, 10000);
      press(-5);
      waitForState(9, 10000);
      press(-5);
      waitForState(10, 10000);
      // There are only two round types, so one step down switches to the other.
      if (GameCanvas.gameMode != gameMode) {
         press(-2);
      }
      press(-5);
      waitForState(gameMode, 10000);
      pastTutorial();
      // Wait for the round's own tutorial flag to clear, so the round is really running on return.
      Assert.assertTrue(waitUntil(() -> !GameCanvas.challengeThrowTutorialPending && gameMode == 12 || !GameCanvas.challengeCatchTutorialPending && gameMode == 13, 5000));
   }
}
