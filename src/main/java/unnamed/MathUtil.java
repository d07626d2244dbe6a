package unnamed;

import java.util.Random;

public final class MathUtil {
   private static final Random generator = new Random();

   // a whole number from a to b, both included, in either order
   public static final int random(int a, int b) {
      int low = Math.min(a, b);
      return low+generator.nextInt(Math.abs(b-a)+1);
   }

   public static final boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      return x1 < x2+w2 && x2 < x1+w1 && y1 < y2+h2 && y2 < y1+h1;
   }
}
