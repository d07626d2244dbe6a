package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class HighScoreManager {

    //Score
    public int score;
    public long elapsedTime;
    // Letters on keys 2-9
    public static final char[][] keyTable = {
        {'A', 'B', 'C'},
        {'D', 'E', 'F'},
        {'G', 'H', 'I'},
        {'J', 'K', 'L'},
        {'M', 'N', '?', 'O'},
        {'P', 'Q', 'R', 'S'},
        {'T', 'U', 'V'},
        {'W', 'X', 'Y', 'Z'}
    };
    public String[] names;
    public int[] scores;
    public int rank, charRow, charCol;
    public char currentChar;
    public StringBuffer nameBuffer;
    public String message;
    public KeyReader keyInput;
    public ScoreScreen nextScreen = null;
    public OnlineCanvas canvas;

    /**
     * Khởi tạo màn hình top 5
     */
    public HighScoreManager(OnlineCanvas canvas) {
        canvas.setFullScreenMode(true);
        this.canvas = canvas;
        this.keyInput = new KeyReader();
        this.scores = new int[5];
        this.names = new String[5];
    }

    public final void handleKeys() {

        scores[rank] = score;

        while (keyInput.hasKey) {
            char key = keyInput.nextKey();
            if (keyInput.keyState != 0) {
                continue;
            }
            // Keys 2-9 cycle through the letters of that key
            if (key >= '2' && key <= '9') {
                int l = key - '2';
                if (l != charRow) {
                    charCol = 0;
                    charRow = l;
                } else {
                    charCol = wrapIndex(charCol, keyTable[charRow].length);
                }
            } else if (key == '\0' || key == '\u0002') {
                // Confirm: add the current letter and save
                nameBuffer.append(currentChar);
                names[rank] = nameBuffer.toString();
                saveScores();
                nextScreen = new ScoreScreen(this, score, elapsedTime, message);
                canvas.showNextScreen();
            } else if (key == '\u0001') {
                // Leave without saving
                nextScreen = new ScoreScreen(this, score, elapsedTime, message);
                canvas.showNextScreen();
            } else if (key == '\u0005') {
                if (charCol > 0) {
                    charCol--;
                } else {
                    do {
                        if (charRow > 0) {
                            charRow--;
                        } else {
                            charRow = keyTable.length - 1;
                        }
                    } while (keyTable[charRow].length == 0);
                    charCol = keyTable[charRow].length - 1;
                }
            } else if (key == '\u0006') {
                if (charCol < keyTable[charRow].length - 1) {
                    charCol++;
                } else {
                    do {
                        if (charRow < keyTable.length - 1) {
                            charRow++;
                        } else {
                            charRow = 0;
                        }
                    } while (keyTable[charRow].length == 0);
                    charCol = 0;
                }
            } else if (key == '\u0004') {
                if (nameBuffer.length() < 7) {
                    nameBuffer.append(currentChar);
                }
            } else if (key == '\u0003') {
                if (nameBuffer.length() > 0) {
                    locateChar(nameBuffer.charAt(nameBuffer.length() - 1), keyTable);
                    nameBuffer.deleteCharAt(nameBuffer.length() - 1);
                }
            }
            currentChar = keyTable[charRow][charCol];
        }
    }

    private final int wrapIndex(int value, int length) {
        if (++value == length) {
            value = 0;
        }
        return value;
    }

    private final void locateChar(char key, char[][] table) {
        for (int i = 0; i < table.length; i++) {
            for (int j = 0; j < table[i].length; j++) {
                if (table[i][j] == key) {
                    this.charRow = i;
                    this.charCol = j;
                    return;
                }
            }
        }
    }

    private final void saveScores() {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            StringBuffer topScoreBuffer = new StringBuffer();
            for (int i = 0; i < 5; i++) {
                topScoreBuffer.append(scores[i]);
                topScoreBuffer.append("#");
                topScoreBuffer.append(names[i]);
                topScoreBuffer.append("#");
            }
            dataOutputStream.writeUTF(topScoreBuffer.toString());
            RecordStorage.saveRecord("highscores", byteArrayOutputStream);
            dataOutputStream.close();
        } catch (Exception ex) {
        }
    }

    public final boolean insertScore() {
        boolean canInsert = false;
        for (int i = 0; i < 5; i++) {
            if (score > 0 && score >= scores[i]) {
                canInsert = true;
                rank = i;
                break;
            }
        }

        if (canInsert) {
            for (int j = 4; j > rank; j--) {
                scores[j] = scores[j - 1];
                names[j] = names[j - 1];
            }
            scores[rank] = 0;
            names[rank] = "";
            return true;
        } else {
            return false;
        }
    }

    public final void drawSaved( Graphics g, char[] name, int position, long sTime, int level, String mess) {
        FontRenderer smallText = canvas.getSmallFont();
        smallText.drawString(g, mess.substring(0, (mess.length() >> 1) + 2), 120, 110, 17);
        smallText.drawString(g, mess.substring((mess.length() >> 1) + 2, mess.length()), 120, 130, 17);


        smallText.drawString(g, new String("" + name[0]), 68, 160, 17);
        smallText.drawString(g, new String("" + name[1]), 81, 160, 17);
        smallText.drawString(g, new String("" + name[2]), 94, 160, 17);
        smallText.drawString(g, new String("" + name[3]), 107, 160, 17);
        smallText.drawString(g, new String("" + name[4]), 120, 160, 17);
        smallText.drawString(g, new String("" + name[5]), 133, 160, 17);
        smallText.drawString(g, new String("" + name[6]), 146, 160, 17);
        smallText.drawString(g, new String("" + name[7]), 159, 160, 17);
        smallText.drawString(g, new String("" + name[8]), 172, 160, 17);
        smallText.drawString(g, new String("-"), 81 + (level - 1) * 13, 170, 17);
        int xTopGame = canvas.getSoftKeyWidth();
        int yFooter = canvas.getSoftKeyHeight();
        canvas.drawLeftKey(g, 0, 320 - yFooter);
        canvas.drawRightKey(g, 240-xTopGame, 320 - yFooter);
    }

    public final void drawEntry(Graphics g, char[] name, int position, long sTime, int level, String mess) {
        FontRenderer smallText = canvas.getSmallFont();
        smallText.drawString(g, mess, 120, 120, 17);
        smallText.drawString(g, new String("" + name[0]), 100, 160, 17);
        smallText.drawString(g, new String("" + name[1]), 120, 160, 17);
        smallText.drawString(g, new String("" + name[2]), 140, 160, 17);
        smallText.drawString(g, new String("-"), 120 + (level - 1) * 20, 170, 17);
        canvas.drawLeftKey(g, 0, 320 - canvas.getSoftKeyHeight());
        canvas.drawRightKey(g, 240-canvas.getSoftKeyWidth(), 320 - canvas.getSoftKeyHeight());
    }
}
