/*
 * Holds the static text tables that menus, dialogs and pages index by position, so changing an
 * array's order changes which item a screen shows. TextWrapper.wrap breaks any of these strings
 * into lines at each '^' and at spaces. TextWrapper.drawPage reads helpPages, throwTutorial and
 * catchTutorial, and each element is one page. The arrays and aboutText that are not final can be
 * reassigned while the game runs.
 */
package unnamed;

// every text the game shows; '^' breaks a line
public final class Strings {

   /**
    * Each item's menu position is its index here, so inserting or reordering items shifts every
    * index after it.
    */
   public static String[] mainMenu = new String[]{"Play", "Challenge", "High scores", "Help", "About", "Exit"};
   public static String[] pauseMenu = new String[]{"Resume", "Restart", "Help", "Main menu", "Exit"};
   public static final String[] continueOptions = new String[]{"New game", "Continue"};
   public static final String[] difficultyNames = new String[]{"Easy", "Normal", "Hard"};
   public static final String[] modeNames = new String[]{"Throw round", "Catch round"};
   /**
    * The first entry ends in a space; the other two are the choices.
    */
   public static final String[] soundLabels = new String[]{"Sound: ", "On", "Off"};
   public static final String[] softkeys = new String[]{"Select", "Back"};
   public static String[] uploadOptions = new String[]{"Save", "Send online"};
   public static final String[] statLabels = new String[]{"Power", "Speed"};
   public static final String[] messages = new String[]{"You win this round!", "Game over", "You beat them all!", "New character", "unlocked!"};
   /**
    * Holds the same ten names, in the same order, as GameConstants.characterFiles, so one
    * character index serves both arrays.
    */
   public static String[] characterNames = new String[]{"Joe", "Granny", "Bill", "Lucy", "Tom", "Rosa", "Max", "Daisy", "Hank", "The King"};
   /**
    * Has five entries, one per map, matching the five entries of GameConstants.mapOrder and
    * mapColors.
    */
   public static String[] mapNames = new String[]{"Farm", "Barn", "Meadow", "Village", "Castle"};
   public static final String onlineMenuItem = "Online top";
   public static final String webMenuItem = "More games";
   public static final String introText = "Turn the sound on?";
   public static final String confirmText = "Quit to the main menu?";
   public static final String onlineText = "Connect to the online top list?";
   public static final String quitText = "Exit the game?";
   /**
    * The '^' makes this two lines when wrapped.
    */
   public static final String newGameWarning = "Start a new game?^Your saved game will be lost.";
   public static final String loseText = "Try again?";
   public static final String enterNameText = "Enter your name";
   public static final String scoreLabel = "Score";
   public static final String timeLabel = "Time: ";
   public static final String labelYes = "Yes";
   public static final String labelNo = "No";
   public static final String labelOk = "OK";
   public static final String labelNext = "Next";
   public static final String labelContinue = "Continue";
   /**
    * Each "^^" yields an empty line in wrap, which gives the text its blank rows.
    */
   public static String aboutText = "CHICKENS^^Catch them, stack them,^throw them!^^Version 1.0^^Produced by^^^PRODUCER^^Thanks for playing!";
   // the pages of help (state 3) and of each round's tutorial (TextWrapper.drawPage)
   public static final String[] helpPages = new String[]{
      "HOW TO PLAY^^Every match has two rounds: a catch round and a throw round.^^Win both to meet the next opponent.",
      "CATCH ROUND^^Your opponent throws chickens at you. Move left and right to catch them on your head.^^The stack leans as it grows: keep it up until the time runs out. Coins and items give points.",
      "THROW ROUND^^Chickens walk in. Press fire to grab one and again to throw it to your opponent.^^Give him more than he can carry before the time runs out.",
      "MODES^^Play: beat every opponent to unlock a new character.^^Challenge: one opponent after another, as long as you last. Your score goes to the high scores.",
      "KEYS^^Left, right (4, 6): move^Fire (5): grab, throw^Left soft key: pause^Right soft key: back"};
   /**
    * These pages are shown in state 12 (TextWrapper.drawPage), and the number of elements sets the
    * page count and the arrows.
    */
   public static final String[] throwTutorial = new String[]{
      "THROW ROUND^^Chickens walk in on the ground. Move with left and right (4, 6).^^Press fire (5) by a chicken to grab it, and again to throw it to your opponent.",
      "He stacks the chickens you throw. Give him more than he can carry and his stack falls: you win!^^If the time runs out first, you lose.^^Press fire to start."};
   /**
    * drawPage shows these pages for any state other than 3 and 12.
    */
   public static final String[] catchTutorial = new String[]{
      "CATCH ROUND^^Your opponent throws chickens at you. Move with left and right (4, 6) to catch them on your head.",
      "The higher the stack, the more it leans. Move with care or it falls and you lose.^^Coins and items give points.^^Hold on until the time runs out!^^Press fire to start."};
}
