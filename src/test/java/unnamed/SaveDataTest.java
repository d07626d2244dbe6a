package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// What the phone's record store keeps across a restart (SaveData on RecordStorage).
// One MIDlet per JVM, so a restart is modelled: SaveData's statics are wiped and a fresh SaveData reads the
// store, as the started MIDlet does after the sound prompt (MicroEmulator's in-memory store lives with the JVM).
public class SaveDataTest {

   /**
    * One game is started for the whole class, so each test begins where the previous one left the
    * game.
    */
   static GameCanvas canvas;

   @BeforeClass
   public static void startGame() throws Exception {
      canvas = GameHarness.toMainMenu(false);
   }

   @Before
   public void atMainMenu() throws Exception {
      // Every test starts on the main menu, so a test that does not get back to state 2 makes the
      // next one time out here.
      GameHarness.waitForState(2, 10000);
   }

   /**
    * Values checked after this can only have come from the record store, because the statics are
    * emptied first.
    */
   static void restart() {
      SaveData.resetState();
      Arrays.fill(SaveData.unlocked, (byte)0);
      SaveData.highScores = new int[5][4];
      new SaveData(canvas).loadAll();
   }

   static void quitToMainMenu() throws Exception {
      GameHarness.press(-6);
      GameHarness.waitForState(18, 5000);
      // The pause menu's second-to-last item, which leads to state 19.
      GameHarness.pickPauseItem(Strings.pauseMenu.length - 2);
      GameHarness.waitForState(19, 5000);
      GameHarness.press(-5);
   }

   // continue, offered as the second item of state 5
   static void continueStory() throws Exception {
      GameHarness.selectMenuItem(Strings.mainMenu[0]);
      GameHarness.waitForState(5, 10000);
      GameHarness.press(-2);
      GameHarness.press(-5);
   }

   @Test
   public void storyLeftInARoundIsContinuedAfterARestart() throws Exception {
      GameHarness.selectMenuItem(Strings.mainMenu[0]);
      GameHarness.waitForState(7, 10000);
      GameHarness.press(-4);
      GameHarness.press(-5);
      GameHarness.waitForState(8, 10000);
      GameHarness.press(-2);
      GameHarness.press(-5);
      GameHarness.waitForState(11, 10000);
      // The number of presses needed to leave state 11 is not fixed, so keep pressing until the
      // state changes.
      while (GameCanvas.gameState == 11) {
         GameHarness.press(-5);
      }
      GameHarness.waitForState(13, 10000);
      // Kept to check that the same opponent comes back after the restart.
      byte opponent = GameCanvas.levelIndex;
      GameHarness.pastTutorial();
      quitToMainMenu();
      GameHarness.waitForState(2, 10000);

      // Nothing but quitting the round happened since it started, so the saved game must have been
      // written by then.
      restart();
      assertEquals(1, SaveData.hasSavedGame);
      continueStory();
      GameHarness.waitForState(13, 10000);
      assertEquals(0, GameCanvas.playMode);
      assertEquals(1, GameCanvas.selectedLevel);
      assertEquals(opponent, GameCanvas.levelIndex);
      assertEquals(1, GameCanvas.difficulty);
      GameHarness.pastTutorial();
      quitToMainMenu();
   }

   // The story's last opponent beaten in the throw round: the next character opens (the defaults leave it locked).
   @Test
   public void theStoryEndUnlocksACharacterKeptAfterARestart() throws Exception {
      // The defaults unlock only the first two characters.
      assertArrayEquals(new byte[]{1, 1, 0, 0, 0, 0, 0, 0, 0, 0}, SaveData.unlocked);
      GameCanvas.playMode = 0;
      SaveData.resetState();
      // With the 10 entries of unlocked, this is opponent 9, the last of the story; mode 12
      // resumes straight into the throw round.
      SaveData.savedOpponent = (byte)(SaveData.unlocked.length - 1);
      SaveData.savedMode = 12;
      new SaveData(canvas).saveGame();
      continueStory();
      GameHarness.waitForState(12, 10000);
      GameHarness.pastTutorial();
      // his stack overflows, as GameCanvas.hitOpponent then sets it
      GameCanvas.playerLane.sprite.setAnimation(6);
      GameCanvas.opponentLane.sprite.setAnimation(2);
      GameHarness.waitForState(16, 10000);
      GameHarness.press(-5);
      GameHarness.waitForState(17, 10000);
      assertEquals(2, GameCanvas.selectedLevel);
      GameHarness.press(-5);
      GameHarness.waitForState(2, 10000);

      restart();
      assertEquals(1, SaveData.unlocked[2]);
      assertEquals(0, SaveData.unlocked[3]);
      // After the story's end there is no game left to continue.
      assertEquals(0, SaveData.hasSavedGame);
      GameHarness.selectMenuItem(Strings.mainMenu[0]);
      GameHarness.waitForState(7, 10000);
      // Two presses down reach character 2, which shows it can now be picked.
      GameHarness.press(-4);
      GameHarness.press(-4);
      assertEquals(2, GameCanvas.selectedLevel);
      GameHarness.press(-7);
   }

   // A challenge throw round lost on time: its score and name ("Z A": up wraps to Z, 0 is a blank) go into the
   // table between the others. The score the round ends with is set here (earning it is the rounds' business).
   @Test
   public void challengeScoreWithItsNameIsShownInOrderAfterARestart() throws Exception {
      SaveData saveData = new SaveData(canvas);
      saveData.resetAll();
      saveData.addScore(new int[]{2, 2, 2}, 900);
      saveData.addScore(new int[]{3, 3, 3}, 100);
      GameHarness.startChallengeRound(12);
      GameHarness.waitForState(23, 60000);
      GameCanvas.score = 500;
      GameHarness.press(-5);
      GameHarness.waitForState(25, 5000);
      GameHarness.press(-1);
      GameHarness.press(-4);
      GameHarness.press(-4);
      GameHarness.press(-2);
      GameHarness.press(-5);
      GameHarness.waitForState(26, 5000);
      GameHarness.press(-7);
      GameHarness.waitForState(2, 10000);

      restart();
      GameHarness.selectMenuItem(Strings.mainMenu[2]);
      GameHarness.waitForState(26, 5000);
      // 500 falls between 900 and 100, and the places never filled stay all zero.
      int[][] expected = {{2, 2, 2, 900}, {26, 0, 1, 500}, {3, 3, 3, 100}, {0, 0, 0, 0}, {0, 0, 0, 0}};
      for (int i = 0; i < 5; ++i) {
         assertArrayEquals(expected[i], SaveData.highScores[i]);
      }
      GameHarness.press(-7);
   }

   // The five best are kept; a new score equal to a kept one goes above it (as the online top ranks).
   @Test
   public void onlyTheFiveBestAreKeptAndANewTieRanksFirst() throws Exception {
      SaveData saveData = new SaveData(canvas);
      saveData.resetAll();
      for (int i = 1; i <= 5; ++i) {
         saveData.addScore(new int[]{i, 0, 0}, i * 100);
      }
      // 99 is below the lowest kept score (100), so it is dropped.
      saveData.addScore(new int[]{9, 9, 9}, 99);
      // 300 ties {3,0,0,300} and goes above it, which pushes {1,0,0,100} out.
      saveData.addScore(new int[]{7, 7, 7}, 300);

      // Nothing else saves in between, so this passes only if addScore writes the store itself.
      restart();
      int[][] expected = {{5, 0, 0, 500}, {4, 0, 0, 400}, {7, 7, 7, 300}, {3, 0, 0, 300}, {2, 0, 0, 200}};
      for (int i = 0; i < 5; ++i) {
         assertArrayEquals(expected[i], SaveData.highScores[i]);
      }
   }
}
