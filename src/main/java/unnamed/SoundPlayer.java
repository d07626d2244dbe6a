/*
 * Plays sounds described by a table through MMAPI players, in one of two modes chosen at
 * construction: one prefetched player per sound created up front, or a single player created on
 * first play and rebuilt whenever a different sound is requested. Each soundTable row holds an
 * index into soundPaths, an index into mimeTypes, and a skip flag of 1. play, stopPlayer, reload
 * and restartLoop share currentIndex and currentLoops to track the active sound, and the static
 * volume is applied as each player loads.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {

    public static boolean soundEnabled = true;
    private String[] soundPaths = null;
    /**
     * Index: path, file type, skip flag (1 = khong dung)
     */
    private int[][] soundTable = null;
    /**
     * Indexed like soundTable; restartLoop replays the current sound only when its flag is true.
     */
    private boolean[] loopFlags = null;
    //MIDI, AMR, MMF, WAV formats
    private static final String[] mimeTypes = {"audio/midi", "audio/amr", "audio/mmf", "audio/x-wav"};
    // Sound player
    public Player[] players = null;
    public Player singlePlayer = null;
    private boolean singlePlayerMode = false;
    // Current playing
    public int currentIndex = -1;
    public int currentLoops = -1;
    public static int volume = 100;

    /**
     * Khởi tạo SoundPlayer
     */
    public SoundPlayer(String[] paths, int[][] sounds, boolean[] loops, boolean single) {
        soundPaths = paths;
        soundTable = sounds;
        loopFlags = loops;
        singlePlayerMode = single;
        if (!singlePlayerMode) {
            loadAll();
        }
    }

    private final void loadAll() {
        try {
            players = new Player[soundTable.length];
            for (int i = 0; i < soundTable.length; i++) {
                loadPlayer(i);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private final void loadPlayer(int id) {
        InputStream is = null;
        try {

            // Rows flagged 1 and resources that cannot be opened return early, leaving their
            // player null; play and stopPlayer skip null players.
            if (soundTable[id][2] == 1) {
                return;
            }
            if ((is = getClass().getResourceAsStream(soundPaths[soundTable[id][0]])) == null) {
                return;
            }
            if (!singlePlayerMode) {
                players[id] = Manager.createPlayer(is, mimeTypes[soundTable[id][1]]);
                // getControl needs at least a realized player, and prefetch readies playback
                // before the first start.
                players[id].realize();
                players[id].prefetch();
                VolumeControl vc = (VolumeControl) players[id].getControl("VolumeControl");
                vc.setLevel(volume);
            } else {
                // The previous single player is not released here; reload releases it before
                // calling this.
                singlePlayer = Manager.createPlayer(is, mimeTypes[soundTable[id][1]]);
                singlePlayer.realize();
                singlePlayer.prefetch();
                VolumeControl vc = (VolumeControl) singlePlayer.getControl("VolumeControl");
                vc.setLevel(volume);
            }
            is.close();
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception closeEx) {
            }
        }
    }

    public final void adjustVolume(byte type) {
        if (type == 0) {
            // Steps are 20 with a floor of 20 and a cap of 100: from 100, four decreases reach 20
            // and a fifth leaves it there.
            if (volume > 20) {
                volume -= 20;
            }
        } else {
            if (volume < 100) {
                //20%
                volume += 20;
            }
        }
        // the single player is loaded with the first sound played; each player loaded later takes this volume
        Player[] loaded = singlePlayerMode ? new Player[]{singlePlayer} : players;
        // In single mode the array holds only singlePlayer, which is null before the first play
        // and then skipped.
        for (int i = 0; i < loaded.length; i++) {
            if (loaded[i] != null) {
                VolumeControl vc1 = (VolumeControl) loaded[i].getControl("VolumeControl");
                vc1.setLevel(volume);
            }
        }
    }

    public final void play(int id, int loopCount) {
        // While the canvas is hidden nothing starts, but the id and loop count are still recorded.
        if (GameCanvas.canvasHidden) {
            currentIndex = id;
            currentLoops = loopCount;
            return;
        }
        try {
            if (!soundEnabled) {
                return;
            }
            if (id == -1) {
                return;
            }
            if (soundTable[id][2] == 1) {
                return;
            }
            if (!singlePlayerMode) {
                if (players[id] == null) {
                    return;
                }
                if (id != currentIndex && currentIndex != -1) {
                    stopPlayer(currentIndex);
                }
                // An already started player is left running with its old loop count; otherwise it
                // is rewound to 0 and started.
                if (players[id].getState() != Player.STARTED) {
                    players[id].prefetch();
                    if (players[id].getMediaTime() != 0) {
                        players[id].setMediaTime(0);
                    }
                    players[id].setLoopCount(loopCount);
                    players[id].start();
                }
            } else {
                // If creation fails singlePlayer stays null, the getState call below throws, and
                // the catch leaves currentIndex unchanged.
                if (singlePlayer == null) {

                    loadPlayer(id);

                } else if (id != currentIndex && currentIndex != -1) {
                    reload(id);
                }
                if (singlePlayer.getState() != Player.STARTED) {
                    singlePlayer.prefetch();
                    if (singlePlayer.getMediaTime() != 0) {
                        singlePlayer.setMediaTime(0);
                    }
                    singlePlayer.setLoopCount(loopCount);

                    singlePlayer.start();
                }
            }
            // Reached only when no early return or exception occurred; restartLoop reads these
            // values.
            currentIndex = id;
            currentLoops = loopCount;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void stopCurrent() {
        stopPlayer(currentIndex);
    }

    public final void stopPlayer(int id) {
        try {
            if (id == -1) {
                return;
            }
            if (soundTable[id][2] == 1) {
                return;
            }
            // Whatever sound singlePlayer holds is stopped; id serves only the skip-flag check
            // above.
            if (singlePlayerMode) {
                if (singlePlayer == null) {
                    return;
                }
                if (singlePlayer.getState() == Player.STARTED) {
                    singlePlayer.stop();
                    singlePlayer.setMediaTime(0);
                }
            } else {
                if (players == null) {
                    return;
                }
                if (players[id] != null) {
                    if (players[id].getState() == Player.STARTED) {
                        players[id].stop();
                        players[id].setMediaTime(0);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void reload(int id) {
        try {
            releasePlayer(id);
            loadPlayer(id);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private final void releasePlayer(int id) {
        try {
            stopPlayer(id);
            // The player is stopped, deallocated, closed and its reference cleared, so loadPlayer
            // must run before it can play again.
            if (singlePlayerMode) {
                if (singlePlayer != null) {
                    singlePlayer.deallocate();
                    singlePlayer.close();
                    singlePlayer = null;
                }
            } else {
                if (players[id] != null) {
                    players[id].deallocate();
                    players[id].close();
                    players[id] = null;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private final void releaseAll() {
        if (singlePlayerMode) {
            return;
        }
        for (int i = 0; i < soundTable.length; i++) {
            releasePlayer(i);
        }
    }

    public final void dispose() {
        if (singlePlayerMode) {
            // Here id 0 only feeds stopPlayer's skip check; the single player is closed whatever
            // sound it holds.
            releasePlayer(0);
        } else {
            releaseAll();
        }
        System.gc();
    }

    public final void stopPlayback() {
        stopCurrent();
    }

    public final void restartLoop() {
        try {
            // Blocks the calling thread for one second before the replay check.
            Thread.currentThread().sleep(1000);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Nothing replays when no sound has been played or its loop flag is false; otherwise play
        // runs with the recorded id and loop count, and does nothing if that player is still
        // started.
        if (currentIndex == -1 || loopFlags[currentIndex] == false) {
            return;
        }
        // khi hết nhạc {loop lần nữa}
        play(currentIndex, currentLoops);
    }
}
