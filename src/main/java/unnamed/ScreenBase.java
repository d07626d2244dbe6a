package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen of the online top. What it shows follows state (ScoreScreen.render): 0/3 a question,
 * 4-6 a status line, 7 the top 5, 8 the result, 9/10 name entry.
 */
public abstract class ScreenBase {

    public int state;
    // Top 5: {name, score}
    public String[][] topScores = new String[5][2];
    public int playerRank;
    public String playerName;
    public int playerScore;
    public char[] initials = new char[3];
    public char[] nameChars = new char[9];
    public int position;
    public long time;
    public int initialsCursor, nameCursor;

    public ScreenBase(OnlineCanvas canvas, KeyReader keys, int score, long time, String message) {
        this.playerScore = score;
        this.time = time;
    }

    public abstract void render(Graphics g);
}
