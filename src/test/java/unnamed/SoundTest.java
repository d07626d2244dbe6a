/*
 * Starts one game with sound on and moves the main-menu cursor to the sound item. Firing there
 * toggles sound, while up and down step the volume. The last test calls SoundPlayer.adjustVolume
 * directly on players it builds itself, before any track has been played.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// Music on the main menu, sound on/off and the volume on the menu's sound item.
public class SoundTest {

   @BeforeClass
   public static void startGame() throws Exception {
      GameHarness.toMainMenu(true);
      // The sound item is found by the prefix of its first label, whatever its position in the
      // menu.
      while (!Strings.mainMenu[GameHarness.canvas.cursor].startsWith(Strings.soundLabels[0])) {
         GameHarness.press(-4);
      }
   }

   @Test
   public void menuMusicPlaysAndSoundOffStopsIt() throws Exception {
      assertTrue(GameHarness.waitUntil(GameHarness::musicPlaying, 5000));
      GameHarness.press(-5);
      assertFalse(SoundPlayer.soundEnabled);
      assertTrue(GameHarness.waitUntil(() -> !GameHarness.musicPlaying(), 2000));
      // The extra half second checks that the music stays stopped rather than dropping out for a
      // moment.
      Thread.sleep(500);
      assertFalse(GameHarness.musicPlaying());
      GameHarness.press(-5);
      assertTrue(SoundPlayer.soundEnabled);
      assertTrue(GameHarness.waitUntil(GameHarness::musicPlaying, 5000));
   }

   @Test
   public void volumeStepsWithinItsBounds() throws Exception {
      assertTrue(GameHarness.waitUntil(() -> GameHarness.canvas.soundPlayer.singlePlayer != null, 5000));
      // Up from the starting volume reaches 100 and stays there. Down then steps by 20 to 20 and
      // stops at that floor.
      GameHarness.press(-1);
      assertEquals(100, SoundPlayer.volume);
      for (int step = 80; step >= 20; step -= 20) {
         GameHarness.press(-2);
         assertEquals(step, SoundPlayer.volume);
      }
      GameHarness.press(-2);
      assertEquals(20, SoundPlayer.volume);
      GameHarness.press(-1);
      assertEquals(40, SoundPlayer.volume);
      // Changing the volume leaves the game on the main menu.
      assertEquals(2, GameCanvas.gameState);
   }

   @Test
   public void volumeChangesBeforeAnySoundIsLoaded() throws Exception {
      GameCanvas game = GameHarness.canvas;
      int volume = SoundPlayer.volume;
      new SoundPlayer(game.trackNames, game.trackSettings, game.trackEnabled, true).adjustVolume((byte)0);
      // Argument 0 lowers the shared static volume by 20, and argument 1 raises it by 20.
      assertEquals(volume - 20, SoundPlayer.volume);
      SoundPlayer players = new SoundPlayer(game.trackNames, game.trackSettings, game.trackEnabled, false);
      players.adjustVolume((byte)1);
      assertEquals(volume, SoundPlayer.volume);
      players.dispose();
   }
}
