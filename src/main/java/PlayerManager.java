/*
 * Keeps a static list of every TrackedPlayer it creates, so that starting one can stop all the
 * others. createPlayer wraps a player made by Manager and adds it to the Vector, untrack removes
 * it, and stopOthers calls stop on every other entry.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class PlayerManager {
    public static Vector players = new Vector();

    public static void untrack(TrackedPlayer tracked) {
        for(int i = 0; i < players.size(); i++) {
            if(players.elementAt(i) == tracked) {
                players.removeElementAt(i);
            }
        }
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        TrackedPlayer result = null;
        Player player = Manager.createPlayer(stream, type);
        if(player != null) {
            result = new TrackedPlayer(player);
            players.addElement(result);
        }
        // Returns null when Manager yields no player, and then nothing is added to the list.
        return result;
    }

    public static void stopOthers(TrackedPlayer tracked) throws MediaException {
        for(int i = 0; i < players.size(); i++) {
            TrackedPlayer candidate = (TrackedPlayer)players.elementAt(i);
            if(candidate != tracked) {
                // A MediaException from any stop ends the loop and reaches the caller, so later
                // entries are not stopped.
                candidate.stop();
            }
        }
    }
}
