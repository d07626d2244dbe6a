package Default;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * Entry point of the game. Holds the single GameCanvas and exposes itself through the static
 * instance.
 */
public class MainMIDlet extends MIDlet implements CommandListener {

    /**
     * Guards startApp so the display and the game thread are set up only on the first call. Later
     * calls, after a pause, do nothing.
     */
    private boolean        started = true;
    
    public GameCanvas gamecanvas;
    public static MainMIDlet instance;
    public static boolean running = true;
    public static boolean isCanUpLoad = true;
    private byte savedState = 0;
    public boolean isTop_run = false;

    public static final int act_DownLoad = 0;
    public static final int act_UpLoad = 1;
    public static byte UD = 1;
    // Link đăng ký thành viên
    public static String ecapUrl = null;

    public MainMIDlet() {
        // Set before the canvas is built, so anything the GameCanvas constructor reads through
        // instance is already assigned.
        instance = this;
        gamecanvas = new GameCanvas(this);

        // Link đăng ký thành viên, "0" neu file jad khong co key
        if (getAppProperty("URL_ECAP_GMG") != null) {
            ecapUrl = getAppProperty("URL_ECAP_GMG");
        }
        // "0" stands for "no key in the JAD", the same fallback that get_JAD_Property and getURL
        // use, so ecapUrl is never null after construction.
        if (ecapUrl == null) {
            ecapUrl = "0";
        }
    }

    public void commandAction(Command cmd, Displayable d) {
    }

    /**
     *  Goi khi game pause
     */
    public void pauseApp() {
    }

    /**
     *  Goi khi game start lan dau va khi game back tu trang thai pause
     */
    public void startApp() {
        if (started) {
            Display.getDisplay(this).setCurrent(gamecanvas);
            gamecanvas.startGameThread();
            started = false;
        }
    }

    /**
     *  exit game
     */
    public void exit() {
        // Clears the display before destroyApp, which ends the MIDlet through notifyDestroyed.
        System.gc();
        Display.getDisplay(this).setCurrent(null);
        destroyApp(true);
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();

    }

    /**
     * true enters the high-score screen: it frees resources, remembers gameState, and sets UD to 1
     * for download or 0 for upload. An act other than 0 or 1 leaves UD and savedState unchanged.
     * false restores the screen and the saved gameState.
     */
    public void changeCanvas_TOP(boolean isOK, int act) {
        isTop_run = isOK;
        if (isOK) {
            gamecanvas.resetScreen();
            //Giai phong bo nho
            GameCanvas.releaseAllResources();
            gamecanvas.setPopup(null);
            if (GameCanvas.smallTextFont == null) {
                GameCanvas.loadSmallTextFont();
            }
            //set variable of choose download or update highscore
            switch (act) {
                case act_DownLoad:
                    System.out.println("HS Down");
                    UD = 1;
                    savedState = GameCanvas.gameState;
                    break;
                case act_UpLoad:
                    System.out.println("HS Up");
                    UD = 0;
                    savedState = GameCanvas.gameState;
                    break;
            }
        } else {
            gamecanvas.restoreScreen();
            System.gc();
            // Every return from the high-score screen turns off further uploads.
            isCanUpLoad = false;
            GameCanvas.gameState = savedState;
            // Only state 2 is re-entered through changeState. Any other saved state just resets
            // the screen.
            switch (savedState) {
                case 2:
                    gamecanvas.changeState((byte)2);
                    break;
                default:
                    gamecanvas.resetScreen();
            }
        }
    }

    /**
     * Ham duoc dung de lay gia tri trong file jad voi startKey
     * @param startKey
     * @return gia tri cua key, "0" neu khong co
     */
    public String get_JAD_Property(String startKey) {
        // Never returns null. A missing key or a failed lookup both give "0".
        String link = null;
        try {
            if ((link = getAppProperty(startKey)) == null) {
                link = "0";
            }
        } catch (Exception e) {
            link = "0";
            e.printStackTrace();
        }
        return link;
    }

    /**
     * Ham duoc dung de lay thong tin url wap dang ky thanh vien. Neu file jar khong dung key la "URL_ECAP_GMG"
     * thi de gia tri = 0
     */
    public void getURL(){
        // Rereads the same key as the constructor and overwrites ecapUrl.
        String url_file_jar = "URL_ECAP_GMG";
        try {
            if ((ecapUrl = getAppProperty(url_file_jar)) == null) {
                ecapUrl = "0";
            }
        } catch (Exception e) {
            ecapUrl = "0";
            e.printStackTrace();
        }
        System.out.println("URL = " + ecapUrl);
    }

    //Ham mo trang web qua platformRequest
    public void WebRequest(String uRL) {
        try {
            platformRequest(uRL);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
