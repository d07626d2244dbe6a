package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

// Challenge: chickens caught on the head, then the stack leans and falls over: the game is lost
public class CatchRoundFallTest {

   @Test
   public void aFallingStackLosesTheRound() throws Exception {
      GameHarness.toMainMenu(false);
      GameHarness.startChallengeRound(13);
      UnitController player = GameCanvas.playerLane;
      // step under a falling chicken until one is caught
      assertTrue(GameHarness.waitUntil(() -> {
         for (int i = 0; i < Piece.poolSize; i++) {
            Piece chicken = GameCanvas.enemyPieces[i][GameHarness.canvas.selectedEnemy[i]];
            // A chicken still on screen (x != -1), not yet caught (state < 4), falling (vy > 0)
            // and low (y > 190): put the player where it lands next.
            if (chicken.sprite.x != -1 && chicken.sprite.state < 4 && chicken.vy > 0 && chicken.sprite.y > 190) {
               player.sprite.x = chicken.sprite.x + chicken.vx;
            }
         }
         return player.pieceCount() > 0;
      }, 15000));
      int timeLeft = GameCanvas.timeLeft;
      // walking on with the stack tips it over
      GameHarness.canvas.keyPressed(-3);
      // Held left: the stack leans (3), tips further (4), then falls (5).
      assertTrue(GameHarness.waitUntil(() -> player.sprite.state == 3, 1000));
      assertTrue(GameHarness.waitUntil(() -> player.sprite.state == 4, 2000));
      assertTrue(GameHarness.waitUntil(() -> player.sprite.state == 5, 2000));
      GameHarness.canvas.keyReleased(-3);
      // 23 is the lost round. The timer must have kept its count or run down, never reset.
      GameHarness.waitForState(23, 5000);
      assertTrue(GameCanvas.timeLeft > 0 && GameCanvas.timeLeft <= timeLeft);
      // A fallen stack leaves no chickens on the head.
      assertTrue(GameHarness.waitUntil(() -> player.pieceCount() == 0, 2000));
   }
}
