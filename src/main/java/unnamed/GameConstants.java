package unnamed;

// The game's tables: ten characters (each one also an opponent), five maps, three difficulties.
public final class GameConstants {
   // file names of each character's art ("NAME" as the player, "NAME2" as the opponent)
   public static final String[] characterFiles = new String[]{"Joe", "Granny", "Bill", "Lucy", "Tom", "Rosa", "Max", "Daisy", "Hank", "The King"};
   public static final byte[] characterOrder = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
   public static final byte[] mapOrder = new byte[]{0, 1, 2, 3, 4};
   // the sky behind each map
   public static final int[] mapColors = new int[]{0x9fd8f0, 0xf0c080, 0xb0e890, 0xc0c0e0, 0x705890};
   // per character: [0] stack capacity (a chicken weighs 2, the others 1), [1] move step,
   // ticks of the leaning stack: [2] walking before it leans again, [3] leaning before it leans more,
   // [4] leaning more before it falls, [5] leaning after steering back from leaning more, [6] steering back
   public static final byte[][] timings = new byte[][]{
      {5, 5, 6, 10, 8, 6, 4}, {3, 4, 6, 12, 10, 6, 4}, {6, 4, 6, 12, 10, 6, 4}, {4, 6, 5, 9, 7, 5, 3}, {5, 5, 6, 10, 8, 6, 4},
      {5, 6, 5, 9, 8, 5, 3}, {6, 5, 6, 11, 9, 6, 4}, {4, 6, 5, 8, 7, 5, 3}, {6, 4, 7, 12, 10, 7, 4}, {6, 5, 6, 10, 9, 6, 4}};
   // per character: [0] stack slots (power stars), [1] 4 + speed stars
   public static final byte[][] characterStats = new byte[][]{
      {4, 7}, {3, 6}, {5, 6}, {3, 8}, {4, 7}, {4, 8}, {5, 7}, {3, 8}, {5, 6}, {5, 7}};
   // per opponent, in seconds: [0] catch round, [1] not read, [2] throw round
   public static final byte[][] levelTimes = new byte[][]{
      {15, 0, 40}, {15, 0, 40}, {18, 0, 42}, {20, 0, 44}, {22, 0, 46}, {24, 0, 48}, {26, 0, 50}, {28, 0, 50}, {30, 0, 50}, {30, 0, 50}};
   // the opponent's throws in the catch round, one row after another: [0] seconds played before the
   // next row (the last row is never left), [1] ticks between throws, [2..] a roll (0..100) below
   // [i] throws i-1 chickens
   public static final byte[][] throwPatterns = new byte[][]{{6, 24, 85, 101}, {14, 18, 65, 92, 101}, {127, 14, 50, 85, 101}};
   public static int throwPhase = 0;
   // per difficulty: a roll (0..100) below [0] throws a chicken, below [1] a chicken2, else a chicken3
   public static final byte[][] pieceOdds = new byte[][]{{20, 75}, {30, 70}, {40, 65}};
   public static final int edgeMargin = 16;
   public static final String producerName = "unnamed";
   public static final String softkeyOk = "OK";
   public static final String softkeyBack = "Back";
   public static final String softkeyCancel = "Cancel";
   public static final boolean debugMode = false;
   public static int errorCode = 0;
   public static String errorState = "";
   public static String errorMessage = "";
   public static byte lastKeyCode = -1;
   public static boolean keyHit = false;

   public static final boolean isDebugBuild() {
      return false;
   }

   // a name letter: 0 = blank, 1..26 = 'A'..'Z'
   public static final char letterFor(int letter) {
      return letter == 0 ? ' ' : (char)('A'+letter-1);
   }
}
