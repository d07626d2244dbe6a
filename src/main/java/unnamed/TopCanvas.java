package unnamed;

/**
 * The online top's screen: GameCanvas hands it its keys (handleKeyPressed / handleKeyReleased) while
 * MainMIDlet.isTop_run. It is the game's own canvas, set by OnlineCanvas.
 */
public final class TopCanvas {

    public static OnlineCanvas instance;
}
