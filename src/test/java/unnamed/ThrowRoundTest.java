package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

// Challenge: walking chickens grabbed and thrown onto the opponent until his stack overflows
public class ThrowRoundTest {

   // ticks from the throw key to the thrown chicken coming down on the opponent, per kind of chicken
   private static final int[] FLIGHT = {20, 12, 15};

   /**
    * The chicken currently used in the given slot.
    */
   private static Piece chicken(int slot) {
      return GameCanvas.enemyPieces[slot][GameHarness.canvas.selectedEnemy[slot]];
   }

   // where the opponent, running back and forth between the edges, is in the given number of ticks
   private static int opponentIn(AnimSprite opponent, int ticks) {
      // Moves 4 per tick. Going left it turns at x <= 24, going right at x >= 216; from x = 28
      // going left, the next tick is 24 and it turns right.
      int x = opponent.x;
      boolean left = opponent.flipped;
      for (int i = 0; i < ticks; i++) {
         x += left ? -4 : 4;
         left = left ? x > 24 : x >= 216;
      }
      return x;
   }

   @Test
   public void overflowingTheOpponentsStackWins() throws Exception {
      GameHarness.toMainMenu(false);
      GameHarness.startChallengeRound(12);
      UnitController player = GameCanvas.playerLane, opponent = GameCanvas.opponentLane;
      int first = GameCanvas.levelIndex;
      // An array, so the lambda can set it.
      boolean[] stacked = {false};
      assertTrue(GameHarness.waitUntil(() -> {
         // Remembered as soon as any chicken lands, since the stack may be gone again by the end.
         stacked[0] |= opponent.pieceCount() > 0;
         for (int i = 0; i < Piece.poolSize && opponent.sprite.state == 4; i++) {
            if (player.sprite.state == 0 && chicken(i).sprite.state == 9 && chicken(i).sprite.x > 40) {
               // step next to a walking chicken and grab it
               player.sprite.x = chicken(i).sprite.x - 12;
               GameHarness.press(-5);
            } else if (player.sprite.state == 9 && chicken(i).sprite.state == 10) {
               // step to where the opponent will be when the chicken comes down, and throw
               player.sprite.x = Math.max(16, Math.min(224, opponentIn(opponent.sprite, FLIGHT[GameHarness.canvas.selectedEnemy[i]])));
               GameHarness.press(-5);
            }
         }
         return opponent.sprite.state == 5 || GameCanvas.gameState != 12;
      }, (GameCanvas.timeLeft + 2) * 1000L));
      // his stack overflowed: he runs off and the next opponent comes in
      assertEquals(5, opponent.sprite.state);
      assertTrue(stacked[0]);
      assertTrue(GameCanvas.score > 0);
      // The next opponent is in place once he stands at x 120.
      assertTrue(GameHarness.waitUntil(() -> GameCanvas.levelIndex != first && GameCanvas.opponentLane != null && GameCanvas.opponentLane.sprite.x == 120, 10000));
      assertEquals(12, GameCanvas.gameState);
   }
}
