/*
 * Builds a UnitController for the first character outside the running game loop, loading its
 * sprite data from the test classpath. Its stack and lean states are then checked by calling its
 * methods one tick at a time. Each test begins with one chicken caught and the stack initialised,
 * and the last test checks MathUtil.random on its own.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Before;
import org.junit.Test;

// The rules the rounds rest on: a character's stack capacity, the leaning stack, MathUtil.random's bounds
public class RoundRulesTest {

   private UnitController player;

   private static AnimSprite sprite(String name) throws Exception {
      AnimSprite sprite = new AnimSprite();
      sprite.load(new DataInputStream(RoundRulesTest.class.getResourceAsStream("/" + name + ".dat")));
      return sprite;
   }

   private static Piece[] chickens(String name) throws Exception {
      // Each pool holds as many pieces as the first character's first stat.
      Piece[] pieces = new Piece[GameConstants.characterStats[0][0]];
      for (int i = 0; i < pieces.length; i++) {
         pieces[i] = new Piece(sprite(name));
      }
      return pieces;
   }

   // the first character in a catch round, one chicken on its head
   @Before
   public void stackOne() throws Exception {
      GameCanvas.selectedLevel = 0;
      player = new UnitController(sprite(GameConstants.characterFiles[0]), (byte)0);
      player.setPieces(chickens("chicken"), chickens("chicken2"), chickens("chicken3"));
      // The first hit must not overflow: receiveHit returns true only when a hit goes past
      // capacity, as the next test shows.
      assertFalse(player.receiveHit(1, (byte)0));
      player.initStack();
   }

   @Test
   public void theStackHoldsUpToTheCharactersCapacity() {
      // The first chicken counts as weight 1 and each further hit adds 2, for as long as the total
      // stays within timings[0][0]. With a capacity of 8, the weights run 1, 3, 5, 7, the next hit
      // overflows, and the stack holds 1 + 6 / 2 = 4 pieces.
      int weight = 1;
      while (weight + 2 <= GameConstants.timings[0][0]) {
         assertFalse(player.receiveHit(0, (byte)0));
         weight += 2;
      }
      assertTrue(player.receiveHit(0, (byte)0));
      assertEquals(1 + (weight - 1) / 2, player.pieceCount());
   }

   @Test
   public void walkingOnLeansTheStackUntilItFalls() {
      byte[] t = GameConstants.timings[0];
      int ticks = 0;
      while (player.sprite.state != 3) {
         player.queueMove((byte)2);
         // Walking right must reach lean state 3 within five ticks.
         assertTrue(++ticks < 6);
      }
      // Lean state 3 lasts timings[0][3] ticks, counting the one that entered it. One more tick
      // moves to state 4, and t[4] further ticks move to state 5.
      for (int i = 1; i < t[3]; i++) {
         player.queueMove((byte)2);
      }
      assertEquals(3, player.sprite.state);
      player.queueMove((byte)2);
      assertEquals(4, player.sprite.state);
      for (int i = 0; i < t[4]; i++) {
         player.queueMove((byte)2);
      }
      assertEquals(5, player.sprite.state);
   }

   @Test
   public void steeringBackOrStoppingRightsTheStack() {
      while (player.sprite.state != 3) {
         player.queueMove((byte)2);
      }
      // Steering the other way keeps state 3 for this tick and timings[0][6] more ticks, after
      // which the stack is back in state 2.
      player.queueMove((byte)3);
      for (int i = 0; i < GameConstants.timings[0][6]; i++) {
         assertEquals(3, player.sprite.state);
         player.queueMove((byte)3);
      }
      assertEquals(2, player.sprite.state);
      while (player.sprite.state != 3) {
         player.queueMove((byte)3);
      }
      // Calling stop() timings[0][3] times brings the stack from lean state 3 to state 1.
      for (int i = 0; i < GameConstants.timings[0][3]; i++) {
         player.stop();
      }
      assertEquals(1, player.sprite.state);
   }

   @Test
   public void randomIncludesBothBoundsInEitherOrder() {
      boolean[] seen = new boolean[4];
      for (int i = 0; i < 400; i++) {
         // The bounds are given ascending and descending. seen[0] and seen[1] record 2 and 3, and
         // seen[2] and seen[3] record -2 and -3 through negation. With 400 draws, each value is
         // expected to show up.
         int up = MathUtil.random(2, 3), down = MathUtil.random(-2, -3);
         assertTrue(up == 2 || up == 3);
         assertTrue(down == -2 || down == -3);
         seen[up - 2] = true;
         seen[-down] = true;
      }
      assertArrayEquals(new boolean[]{true, true, true, true}, seen);
      assertEquals(5, MathUtil.random(5, 5));
   }
}
