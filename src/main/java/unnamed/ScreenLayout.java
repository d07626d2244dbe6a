package unnamed;

public final class ScreenLayout {
   public static short leftEdge = 127;
   public static short rightEdge = 301;
   public static short bottomEdge = 220;
   public static short topEdge = 282;
   // the player's ground line, below the opponent's (bottomEdge): chickens thrown from there fall to it
   public static short playerGroundY = 300;

   /**
    * Returns value unchanged while value*240 fits in an int; 100 gives 24000/240 = 100.
    */
   public static final int scaleFromBase(int value) {
      return value*240/240;
   }

   public static final int passThrough(int value) {
      return value;
   }
}
