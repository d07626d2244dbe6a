package unnamed;

import Default.MainMIDlet;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The online top, on the game's canvas while MainMIDlet.isTop_run: the list from the server (main menu),
 * or a challenge score ranked, named on the keypad, sent, and the new list. The server is the address of
 * the JAD's URL_HS_ONLINE: a score goes as name=NAME&score=SCORE, and it answers "RANK#" (0 when nothing
 * was sent) then "NAME#SCORE#" for each of the top 5.
 */
public abstract class OnlineCanvas extends Canvas {

    // The screen shown, and the ranking / name entry behind it
    public ScreenBase popup;
    public HighScoreManager manager;
    private boolean connecting;

    public OnlineCanvas() {
        // Key events and the tests reach the online top through TopCanvas.instance, so each new
        // canvas takes that slot over.
        TopCanvas.instance = this;
    }

    // The game's side (GameCanvas)
    public abstract FontRenderer getSmallFont();

    public abstract int getSoftKeyWidth();

    public abstract int getSoftKeyHeight();

    // Soft-key labels: OK on the left key, Cancel or Back on the right
    public abstract void drawLeftKey(Graphics g, int x, int y);

    public abstract void drawBackKey(Graphics g, int x, int y);

    public abstract void drawRightKey(Graphics g, int x, int y);

    public abstract void submitUrl(String url);

    public abstract void submitScore();

    public abstract void clearTimer();

    public abstract void runGc();

    public final boolean paintOnline(Graphics g) {
        if (popup == null) {
            return false;
        }
        popup.render(g);
        return true;
    }

    public final boolean isConnecting() {
        return connecting;
    }

    public final void setPopup(ScreenBase screen) {
        popup = screen;
    }

    // A new visit has no name to send
    public final void resetScreen() {
        manager = null;
    }

    // The game takes the screen back: the online screens go
    public final void restoreScreen() {
        manager = null;
        popup = null;
    }

    // After a challenge: rank the score and take the name; a score that does not rank only sees the list
    public final void postScore(int score, int time) {
        // A new manager per challenge, so a name typed for an earlier score is never sent with
        // this one.
        manager = new HighScoreManager(this);
        manager.score = score;
        manager.elapsedTime = time;
        if (manager.insertScore()) {
            manager.nameBuffer = new StringBuffer();
            // Name entry starts on the first letter of the first key group, which the tests expect
            // to be 'A'.
            manager.currentChar = HighScoreManager.keyTable[0][0];
            newScreen(10);
            showName();
        } else {
            // A score that does not rank gets no name entry and goes straight to the waiting
            // screen (4) while the list is fetched.
            newScreen(4);
            submitScore();
        }
    }

    // The name is done (HighScoreManager.handleKeys): send it, or leave without it
    public final void showNextScreen() {
        // An empty name means the player left without confirming, so nothing is sent and the game
        // takes the screen back.
        if (manager.names[manager.rank].length() > 0) {
            manager.nextScreen.state = 4;
            setPopup(manager.nextScreen);
            MainMIDlet.UD = 1;
        } else {
            MainMIDlet.UD = 2;
        }
    }

    // Send the named score, if any, and show the list the server answers
    public final void uploadHighScore() {
        // Coming from the main menu there is no challenge screen yet, so a fresh manager and the
        // waiting screen are made here.
        if (popup == null) {
            manager = new HighScoreManager(this);
            newScreen(4);
        }
        String url = MainMIDlet.instance.get_JAD_Property("URL_HS_ONLINE");
        String name = manager.names[manager.rank];
        if (name != null && name.length() > 0) {
            popup.playerName = name;
            url += (url.indexOf('?') < 0 ? "?name=" : "&name=") + encode(name) + "&score=" + manager.score;
        }
        runGc();
        submitUrl(url);
    }

    public final void connect(String url) {
        connecting = true;
        HttpConnection http = null;
        InputStream in = null;
        try {
            http = (HttpConnection) Connector.open(url);
            if (http.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new Exception("HTTP " + http.getResponseCode());
            }
            in = http.openInputStream();
            StringBuffer body = new StringBuffer();
            // Each byte of the answer becomes one char, which is enough for the '#'-separated
            // digits and A-Z names.
            for (int c = in.read(); c != -1; c = in.read()) {
                body.append((char) c);
            }
            String list = body.toString();
            int at = 0;
            // Eleven items: i = -1 is the rank, then five name/score pairs; i >> 1 is the row and
            // i & 1 the column, so i = 3 fills topScores[1][1]. A missing '#' makes substring
            // throw, which lands on the failure screen (8).
            for (int i = -1; i < 10; i++) {
                int end = list.indexOf('#', at);
                String item = list.substring(at, end);
                at = end + 1;
                if (i < 0) {
                    popup.playerRank = Integer.parseInt(item);
                } else {
                    popup.topScores[i >> 1][i & 1] = item;
                }
            }
            popup.state = 7;
        } catch (Exception e) {
            System.out.println("HS error: " + e);
            popup.state = 8;
        }
        // in and http are still null when opening failed; the empty catches swallow that along
        // with any close error.
        try {
            in.close();
        } catch (Exception e) {
        }
        try {
            http.close();
        } catch (Exception e) {
        }
        // Cleared only after the screen state is set, so a caller waiting for state 8 and
        // !isConnecting() sees a finished request.
        connecting = false;
        clearTimer();
    }

    public final void handleKeyPressed(int keyCode) {
        handleKey(keyCode, 0);
    }

    public final void handleKeyReleased(int keyCode) {
        handleKey(keyCode, 1);
    }

    // Name entry reads the keypad; on the list and the result, right soft key goes back, left tries again
    private final void handleKey(int keyCode, int keyState) {
        if (popup == null) {
            return;
        }
        switch (popup.state) {
            case 10:
                manager.keyInput.read(keyCode, keyState);
                manager.handleKeys();
                // handleKeys may have left the name entry (confirm or leave), and then the name
                // must not be redrawn.
                if (popup.state == 10) {
                    showName();
                }
                break;
            case 7:
            case 8:
                // Only presses act. The right soft key leaves both the list (7) and the failure
                // (8); the left soft key retries only after a failure.
                if (keyState == 0 && keyCode == -7) {
                    MainMIDlet.UD = 2;
                } else if (keyState == 0 && keyCode == -6 && popup.state == 8) {
                    popup.state = 4;
                    MainMIDlet.UD = 1;
                }
                break;
        }
    }

    private final void newScreen(int state) {
        ScreenBase screen = new ScoreScreen(manager, manager.score, manager.elapsedTime, null);
        screen.state = state;
        setPopup(screen);
    }

    // The letters typed, then the one under the cursor
    private final void showName() {
        int length = manager.nameBuffer.length();
        // Nine cells: the letters typed, the current letter at the cursor, then blanks. "JO" with
        // 'A' current gives J, O, A and six spaces.
        for (int i = 0; i < 9; i++) {
            popup.nameChars[i] = i < length ? manager.nameBuffer.charAt(i) : i == length ? manager.currentChar : ' ';
        }
        popup.nameCursor = length;
    }

    private static final String encode(String name) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c >= 'A' && c <= 'Z') {
                b.append(c);
            } else {
                // Anything but A-Z becomes '%' and its code in lowercase hex, e.g. a space becomes
                // %20.
                b.append('%').append(Integer.toHexString(c));
            }
        }
        return b.toString();
    }
}
