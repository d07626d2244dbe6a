package unnamed;

// texts of the online screens (ScoreScreen, HighScoreManager)
public final class GameText {

    public static final String top5Title = "ONLINE TOP 5";
    public static final String nameHeader = "Name";
    public static final String scoreHeader = "Score";
    public static final String dialogMessage = "Connect to the score server?";
    public static final String dialogLeftLabel = "OK";
    public static final String dialogRightLabel = "Back";
    public static final String statusMessage = "Connecting...";
    public static final String resultMessage = "Could not reach the score server. Try again?";
    public static final String entryPrompt = "Enter your initials";
    // drawn on two lines, cut at length/2+2: after "on "
    public static final String namePrompt = "Type your name on the phone keys";
}
