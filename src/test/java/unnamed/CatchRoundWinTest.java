package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

// Story game: the catch round won by holding out until the timer runs out
public class CatchRoundWinTest {

   @Test
   public void outlastingTheTimerWinsTheRound() throws Exception {
      GameHarness.toMainMenu(false);
      GameHarness.selectMenuItem("Play");
      GameHarness.waitForState(7, 10000);
      GameHarness.press(-5);
      GameHarness.waitForState(8, 10000);
      GameHarness.press(-5);
      GameHarness.waitForState(11, 10000);
      // fire once the versus screen has slid in, then on the round's tutorial page
      assertTrue(GameHarness.waitUntil(() -> {
         // Fire is pressed again and again, because a press during the versus slide-in does
         // nothing.
         GameHarness.press(-5);
         return GameCanvas.gameState == 13 && !GameCanvas.catchTutorialPending;
      }, 15000));
      // walk to the right edge, out of reach of the throws
      UnitController player = GameCanvas.playerLane;
      GameHarness.canvas.keyPressed(-4);
      // 240 is the headless screen width that GameHarness starts.
      assertTrue(GameHarness.waitUntil(() -> player.sprite.x >= 240 - GameConstants.edgeMargin, 5000));
      GameHarness.canvas.keyReleased(-4);
      // The last pool slot only fills once throwing has begun, so the timer is not run out before
      // any throw.
      assertTrue(GameHarness.waitUntil(() -> GameCanvas.enemyPieces[Piece.poolSize - 1][0].sprite.x != -1
            || GameCanvas.enemyPieces[Piece.poolSize - 1][1].sprite.x != -1 || GameCanvas.enemyPieces[Piece.poolSize - 1][2].sprite.x != -1, 5000));
      // The timeout grows with the time left, plus five seconds for the end of the round.
      GameHarness.waitForState(15, (GameCanvas.timeLeft + 5) * 1000L);
      assertTrue(GameCanvas.timeLeft <= 0);
   }
}
