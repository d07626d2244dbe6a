/*
 * Drives the Help pages and the About scroller in a single game started once for the class. Each
 * menu test waits for the main menu, enters its screen and leaves with the right soft key, so the
 * tests can run in any order. The last test calls UiRenderer.drawScrollingLines directly on an
 * off-screen image.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// Help (state 3) and About (state 4) from the main menu of the started game
public class HelpAboutTest {

   @BeforeClass
   public static void startGame() throws Exception {
      GameHarness.toMainMenu(false);
   }

   @Test
   public void helpPagesTurnForwardAndBack() throws Exception {
      GameHarness.waitForState(2, 10000);
      GameHarness.selectMenuItem("Help");
      GameHarness.waitForState(3, 10000);
      assertEquals(0, TextWrapper.page);
      // Left on the first page stays there, since paging does not wrap.
      GameHarness.press(-3);
      assertEquals(0, TextWrapper.page);
      for (int page = 1; page < Strings.helpPages.length; page++) {
         GameHarness.press(-4);
         assertEquals(page, TextWrapper.page);
      }
      // Right on the last page also stays put, and left then steps back one page.
      GameHarness.press(-4);
      assertEquals(Strings.helpPages.length - 1, TextWrapper.page);
      GameHarness.press(-3);
      assertEquals(Strings.helpPages.length - 2, TextWrapper.page);
      GameHarness.press(-7);
      GameHarness.waitForState(2, 10000);
   }

   @Test
   public void aboutScrollsWithTheProducersName() throws Exception {
      GameHarness.waitForState(2, 10000);
      GameHarness.selectMenuItem("About");
      GameHarness.waitForState(4, 10000);
      assertTrue(java.util.Arrays.asList(UiRenderer.lines).contains(GameConstants.producerName));
      assertFalse(String.join("", UiRenderer.lines).contains("PRODUCER"));
      // The scroller advances scrollTicks without any key, so more than five new ticks show that
      // it moves on its own.
      int ticks = UiRenderer.scrollTicks;
      assertTrue(GameHarness.waitUntil(() -> UiRenderer.scrollTicks > ticks + 5, 5000));
      GameHarness.press(-7);
      GameHarness.waitForState(2, 10000);
   }

   @Test
   public void aboutTextOfOneLineScrolls() throws Exception {
      // The shared lines array is restored in finally, because the running game's About screen
      // reads it too.
      String[] lines = UiRenderer.lines;
      UiRenderer.lines = new String[]{GameConstants.producerName};
      UiRenderer.scrollTicks = 0;
      // The font is loaded before it is passed in, and the 240 by 320 image matches the size the
      // harness gives the emulated screen.
      GameCanvas.loadSmallTextFont();
      try {
         assertFalse(UiRenderer.drawScrollingLines(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics(), GameCanvas.smallTextFont, 240, 320));
      } finally {
         UiRenderer.lines = lines;
      }
   }
}
