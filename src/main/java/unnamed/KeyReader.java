package unnamed;

/**
 * The last phone key of the online top's name entry, as the char HighScoreManager.handleKeys reads:
 * keys 2-9 their letter group, left soft key '\u0002' (confirm), right soft key '\u0001' (leave without
 * saving), * '\u0003' (delete), fire '\u0004' (add the letter), left / right '\u0005' / '\u0006'
 * (previous / next letter). Other keys are not read.
 */
public final class KeyReader {

    public boolean hasKey;
    // 0 pressed, 1 released
    public int keyState;
    private char key;

    public final void read(int keyCode, int state) {
        switch (keyCode) {
            case -6:
                key = '\u0002';
                break;
            case -7:
                key = '\u0001';
                break;
            case 42:
                key = '\u0003';
                break;
            case -5:
                key = '\u0004';
                break;
            case -3:
                key = '\u0005';
                break;
            case -4:
                key = '\u0006';
                break;
            default:
                if (keyCode < '2' || keyCode > '9') {
                    return;
                }
                key = (char) keyCode;
        }
        keyState = state;
        hasKey = true;
    }

    public final char nextKey() {
        hasKey = false;
        return key;
    }
}
