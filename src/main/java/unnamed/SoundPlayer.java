/*
 * Keeps one MMAPI Player per sound resource, indexed in parallel with the path, MIME-index and
 * enabled arrays passed to the constructor. loadPlayer builds and prefetches a player from a class
 * resource, play and stop drive it, and unload closes it and empties its slot. The load, play,
 * stop and unload paths skip disabled indexes and log exceptions instead of throwing them.
 * currentIndex and loopCount remember the last successful start so replay can repeat it.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import java.io.InputStream;

public final class SoundPlayer {
    /**
     * mimeIndexes entries select from this table, and formatIndex maps "wav" to 0 and "mid" to 1
     * to match it.
     */
    private static final String[] MIME_TYPES = {"audio/x-wav", "audio/midi"};
    private String[] resourcePaths;
    private int[] mimeIndexes;
    private boolean[] enabled;
    private int count;
    private Player[] players;
    private int currentIndex;
    private int loopCount;

    public SoundPlayer(String[] resourcePaths, int[] mimeIndexes, boolean[] enabled) {
        this.resourcePaths = resourcePaths;
        this.mimeIndexes = mimeIndexes;
        this.enabled = enabled;
        this.count = this.resourcePaths.length;
        this.players = new Player[this.count];
        // -1 marks that nothing has started yet; replay before any play reaches play(-1, 0), whose
        // array access throws and is logged.
        this.currentIndex = -1;
        this.loopCount = 0;
    }

    public final boolean loadPlayer(int index) {
        try {
            InputStream resourceStream;
            if (!this.enabled[index]) {
                return false;
            }
            // Reloading an index first stops and closes the old player so its resources are
            // released before the slot is replaced.
            if (this.players[index] != null) {
                unload(index);
            }
            resourceStream = getClass().getResourceAsStream(this.resourcePaths[index]);
            this.players[index] = Manager.createPlayer(resourceStream, MIME_TYPES[this.mimeIndexes[index]]);
            // realize and then prefetch acquire the media resources now, so a later start has less
            // to do.
            this.players[index].realize();
            this.players[index].prefetch();
            return true;
        } catch (Exception ex) {
            Log.write("Player::load(" + index + ") : " + ex);
            return false;
        }
    }

    public final void play(int index, int loops) {
        try {
            // a running player is not restarted
            if (this.enabled[index] && this.players[index].getState() != Player.STARTED) {
                // setLoopCount rejects 0, so a request for 0 loops becomes a single play; -1 is
                // passed through and loops indefinitely.
                if (loops == 0) {
                    loops = 1;
                }
                this.players[index].setLoopCount(loops);
                this.players[index].start();
                this.currentIndex = index;
                this.loopCount = loops;
            }
        } catch (Exception ex) {
            Log.write("Player::play(" + index + ") : " + ex);
        }
    }

    public final void stop(int index) {
        try {
            if (this.enabled[index]) {
                this.players[index].stop();
            }
        } catch (Exception ex) {
            Log.write("Player::stop(" + index + ") : " + ex);
        }
    }

    public final void stopAll() {
        for (int i = 0; i < this.count; i++) {
            if (this.enabled[i] && this.players[i] != null) {
                stop(i);
            }
        }
    }

    public final void unload(int index) {
        try {
            if (this.enabled[index]) {
                stop(index);
                // Nulling the slot makes stopAll and unloadAll skip it, and play on it fails with
                // a logged exception until loadPlayer runs again.
                this.players[index].close();
                this.players[index] = null;
            }
        } catch (Exception ex) {
            Log.write("Player::clear(" + index + ") : " + ex);
        }
    }

    public final void unloadAll() {
        for (int i = 0; i < this.count; i++) {
            if (this.enabled[i] && this.players[i] != null) {
                unload(i);
            }
        }
    }

    public final void loadAll() {
        for (int i = 0; i < this.count; i++) {
            loadPlayer(i);
        }
    }

    public static final int formatIndex(String format) {
        if ("wav".equals(format)) {
            return 0;
        }
        if ("mid".equals(format)) {
            return 1;
        }
        return -1;
    }

    public final void replay() {
        play(this.currentIndex, this.loopCount);
    }
}
