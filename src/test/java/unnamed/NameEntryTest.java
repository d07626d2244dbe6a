package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import Default.MainMIDlet;

// The keypad name rules of the online top (HighScoreManager.handleKeys, keys read by KeyReader)
public class NameEntryTest {

   static GameCanvas canvas;

   @BeforeClass
   public static void startGame() throws Exception {
      canvas = GameHarness.start();
   }

   @Before
   public void newScore() {
      // Every test starts with a fresh name entry; a score of 100 ranks (the first test checks
      // state 10).
      canvas.postScore(100, 100);
   }

   // press and release each key as the online top gets them
   static void type(int... keys) {
      for (int key : keys) {
         // Keys go straight to the online top, not through the game loop, so the result can be
         // checked right after.
         TopCanvas.instance.handleKeyPressed(key);
         TopCanvas.instance.handleKeyReleased(key);
      }
   }

   static String typed() {
      return canvas.manager.nameBuffer + "|" + canvas.manager.currentChar;
   }

   @Test
   public void keysTwoToNineCycleTheirLetters() {
      assertEquals(10, canvas.popup.state);
      assertEquals("|A", typed());
      // Pressing the same key steps through its letters and wraps: 2 gives B, two more give C and
      // then A.
      type('2');
      assertEquals("|B", typed());
      type('2', '2');
      assertEquals("|A", typed());
      type('7');
      assertEquals("|P", typed());
      type('7', '7', '7');
      assertEquals("|S", typed());
      // 9 shows W, fire adds it, and 4 starts a new letter on G.
      type('9', -5, '4');
      assertEquals("W|G", typed());
   }

   @Test
   public void rightAndLeftStepThroughTheWholeAlphabet() {
      // Left from A wraps round to Z, and right from Z wraps back to A.
      type(-3);
      assertEquals("|Z", typed());
      type(-4);
      assertEquals("|A", typed());
      type('2', '2', -4);
      assertEquals("|D", typed());
      type(-3);
      assertEquals("|C", typed());
   }

   @Test
   public void starDeletesTheLastLetterAndPutsTheCursorOnIt() {
      // Star removes the last letter and makes it the current one again.
      type(-5, '3', '3', -5, '8');
      assertEquals("AE|T", typed());
      type(42);
      assertEquals("A|E", typed());
      type(42, 42);
      assertEquals("|A", typed());
   }

   @Test
   public void aNameHoldsAtMostEightLetters() {
      // Fire stops adding at seven letters; confirming appends the letter under the cursor as the
      // eighth.
      type(-5, -5, -5, -5, -5, -5, -5, -5, -5, '9', -6);
      assertEquals("AAAAAAAW", canvas.manager.names[canvas.manager.rank]);
      assertEquals(4, canvas.popup.state);
      assertEquals(1, MainMIDlet.UD);
   }

   @Test
   public void rightSoftKeyLeavesWithoutTheName() {
      // Leaving with the right soft key drops the letters already typed.
      type('2', -5, -7);
      assertEquals("", canvas.manager.names[canvas.manager.rank]);
      assertEquals(2, MainMIDlet.UD);
   }

   @Test
   public void aScoreThatDoesNotRankTakesNoName() throws Exception {
      canvas.postScore(0, 0);
      assertNotEquals(10, canvas.popup.state);
      assertNull(canvas.manager.nameBuffer);
      // the score goes to the server at once, on a thread of its own: no server here, so its answer is the
      // failure screen, which must come before the next test's name entry starts
      assertTrue(GameHarness.waitUntil(() -> canvas.popup.state == 8 && !canvas.isConnecting(), 10000));
   }
}
