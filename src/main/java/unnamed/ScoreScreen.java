/*
 * Draws a score screen chosen by the state field inherited from ScreenBase: dialogs for states 0,
 * 3 and 8, a status message for 4 to 6, the top-5 table for 7, and two entry layouts for 9 and 10
 * that HighScoreManager draws. Each render paints the background, calls refresh, then draws the
 * state's content; other states show only the background.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScoreScreen extends ScreenBase {

    public HighScoreManager manager = null;

    public ScoreScreen(HighScoreManager manager, int scores, long time, String mes) {
        // The canvas and the same KeyReader object come from the manager, so this screen reads
        // input through the manager's reader.
        super(manager.canvas, manager.keyInput, scores, time, mes);
        this.manager = manager;
    }

    private final void drawTop5(Graphics g) {
        int f = 0;
        int y = 0;
        int xText = 0;
        int textAlign = 0;
        int val = 0;
        FontRenderer smallText = null;
        smallText = manager.canvas.getSmallFont();

        smallText.drawTextBox(g, GameText.top5Title, 0, 0, 240, 80, 3);
        smallText.drawString(g, "TOP5", 60, 80, 17);
        smallText.drawString(g, GameText.nameHeader, 120, 80, 17);
        smallText.drawString(g, GameText.scoreHeader, 180, 80, 17);
        for (int i = 1; i <= 5; i++) {
            // Rows 1 to 5 sit 31 pixels apart, from y 111 down to y 235.
            smallText.drawString(g, Integer.toString(i), 60, 80 + 31 * i, 17);
            smallText.drawString(g, topScores[i - 1][0], 120, 80 + 31 * i, 17);
            // The score is stored as text and parsed here; only its last three digits are shown,
            // so "12345" prints as 345.
            smallText.drawString(g, "" + Integer.parseInt(topScores[i - 1][1]) % 1000, 180, 80 + 31 * i, 17);
        }
        // Player's own line when ranked below the top 5
        if (playerRank != 0&&playerRank > 5) {
            smallText.drawString(g, ". . . . .", 120, 266, 17);
            smallText.drawString(g, String.valueOf(playerRank), 60, 297, 24);
            smallText.drawString(g, String.valueOf(playerName), 120, 297, 20);
            smallText.drawString(g, "" + playerScore, 180, 297, 17);
        }
        manager.canvas.drawBackKey(g, 240 - manager.canvas.getSoftKeyWidth(), 320 - manager.canvas.getSoftKeyHeight());
    }

    public final void render(Graphics g) {
        // The whole area is painted with colour 0 before any state content is drawn.
        UiRenderer.fillRectColor(g, 0, 0, 500, 500, 0);
        refresh(g);
        switch (state) {
            case 0:
            case 3:
                UiRenderer.drawDialog(g, GameCanvas.smallTextFont, GameText.dialogMessage, GameText.dialogLeftLabel, GameText.dialogRightLabel, -1, 0);
                break;
            case 4:
            case 5:
            case 6:
                drawMessage(g, GameText.statusMessage);
                break;

            case 7:
                drawTop5(g);
                break;
            case 8:
                UiRenderer.drawDialog(g, GameCanvas.smallTextFont, GameText.resultMessage, GameText.dialogLeftLabel, GameText.dialogRightLabel, -1, 8);
                break;
            case 9:
                manager.drawEntry(g, initials, position, time, initialsCursor, GameText.entryPrompt);
                break;
            case 10:
                manager.drawSaved(g, nameChars, position, time, nameCursor, GameText.namePrompt);
                break;
        }
    }

    private final void drawMessage(Graphics g, String mes) {
        int xText = 0, yText = 0;
        int textAlign = 0;
        FontRenderer smallText = null;
        smallText = manager.canvas.getSmallFont();
        smallText.drawString(g, mes, 120, 120, 17);
    }

    public final void refresh(Graphics g) {
        GameCanvas.clearScreen();
    }
}
