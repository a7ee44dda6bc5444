/*
 * Plays sounds held as byte blocks in numbered slots, one at a time and chosen by priority. load
 * reads a chunk from the owner canvas into a slot and creates a player for it. schedule marks a
 * slot as pending if its priority is high enough, and a later run realizes or recreates that
 * slot's player and starts it. playOrder lists the slots that have been played, oldest first, so
 * the oldest player of the same format can be closed when a player must be recreated. The public
 * methods lock on the sequencer, and the owner's soundOn flag controls both scheduling and
 * playback.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Player;

public final class SoundSequencer implements Runnable {
    private SpriteGameCanvas owner;

    /**
     * Length of every per-slot array; indexes passed in are not range-checked.
     */
    private int slots;
    private volatile boolean stopped;

    /**
     * Slot chosen by schedule and waiting for run, or -1.
     */
    private int pendingIndex;
    /**
     * Slot whose player run last started, or -1 after releaseCurrent.
     */
    private int currentIndex;

    private byte[][] dataBlocks;
    private int[] loopCounts;
    private int[] priorities;
    private byte[] types;
    private Player[] players;
    private Player activePlayer;
    private int[] playOrder;
    /**
     * Number of valid leading entries in playOrder.
     */
    private int playCount;
    /**
     * Slot that run last switched to; its player is deallocated when run moves to a different
     * slot.
     */
    private int loadedIndex;

    /**
     * After the first call stopped stays true, so isEnabled returns false and load does nothing;
     * unload(-1) closes every slot's player and drops its data.
     */
    public final synchronized void shutdown() {
        if(!stopped) {
            stopped = true;
            unload(-1);
        }
    }

    public final synchronized boolean isEnabled() {
        // syncSettings(false) is called first, so the answer reflects the owner's current soundOn.
        owner.syncSettings(false);
        if(!stopped && owner.soundOn) {
            return true;
        }
        return false;
    }

    public final synchronized void setEnabled(boolean enabled) {
        // Acts only on a change: it stops what is playing, stores the flag on the owner and calls
        // syncSettings(true).
        if(isEnabled() != enabled) {
            releaseCurrent();
            owner.soundOn = enabled;
            owner.syncSettings(true);
        }
    }

    /**
     * Turns a chunk's type byte into a MIME type for Manager; any code not listed here, 0
     * included, falls back to MIDI.
     */
    private static String mimeTypeOf(byte type) {
        if(type == 1) {
            return "audio/x-wav";
        }
        if(type == 2) {
            return "audio/mpeg";
        }
        if(type == 3) {
            return "audio/amr";
        }
        if(type == 8) {
            return "audio/x-tone-seq";
        }
        if(type == 9) {
            return "audio/imelody";
        }
        return "audio/midi";
    }

    public final synchronized void run() {
        int pending = pendingIndex;

        // Nothing happens when sound is off or no slot is pending.
        if(!isEnabled() || pending < 0) {
            return;
        }

        // Switching slots deallocates the previous slot's player but keeps it open for reuse;
        // replaying the same slot only stops the active player.
        if(loadedIndex != pending) {
            if(loadedIndex >= 0 && players[loadedIndex] != null) {
                try {
                    players[loadedIndex].deallocate();
                } catch(Throwable t) {}
            }

            loadedIndex = pending;
        } else if(loadedIndex >= 0) {
            releaseCurrent();
        }

        // Cleared so that a second run does nothing until schedule picks another slot.
        pendingIndex = -1;

        Player player = players[pending];
        // If realize fails, the player is closed and removed from its slot and from playOrder, so
        // it is recreated below.
        if(player != null && player.getState() == Player.UNREALIZED) {
            try {
                player.realize();
            } catch(Throwable t) {
                player.close();
                player = null;
                players[pending] = null;

                // Removing an entry shifts the later ones down, e.g. playOrder [4,2,7] with
                // pending 2 becomes [4,7] and playCount drops from 3 to 2.
                for(int i = 0; i < playCount; ++i) {
                    if(playOrder[i] != pending) {
                        continue;
                    }

                    for(int j = i + 1; j < playCount; ++j) {
                        playOrder[j - 1] = playOrder[j];
                    }

                    --playCount;
                    break;
                }
            }
        }

        if(player == null) {
            // Free another player of the same format before creating a new one
            for (int i = 0; i < playCount; ++i) {
                // The scan starts at the oldest entry, so the least recently played player of this
                // type is closed; if none matches, nothing is freed.
                int slot = playOrder[i];
                if(types[pending] != types[slot] || players[slot] == null) {
                    continue;
                }

                players[slot].close();
                players[slot] = null;

                for(int j = i + 1; j < playCount; ++j) {
                    playOrder[j - 1] = playOrder[j];
                }

                --playCount;
                break;
            }

            // If creation fails, the slot stays empty and nothing plays, and pendingIndex is
            // already cleared.
            try {
                players[pending] = player = PlayerManager.createPlayer(new ByteArrayInputStream(dataBlocks[pending]), mimeTypeOf(types[pending]));
            } catch(Throwable t) {
                return;
            }
        }

        // Moves pending to the end as the most recent, e.g. [3,5,1] with pending 5 becomes
        // [3,1,5]; the entries stay distinct, so the append never exceeds slots.
        for(int i = 0; i < playCount; ++i) {
            if(playOrder[i] != pending) {
                continue;
            }

            for(int j = i + 1; j < playCount; ++j) {
                playOrder[j - 1] = playOrder[j];
            }

            --playCount;
            break;
        }

        playOrder[playCount++] = pending;

        // Rewinds an already prefetched player so a replay starts from the beginning; this is
        // skipped for type codes 0 and 9.
        if(types[pending] != 0 && types[pending] != 9) {
            try {
                if(player.getState() == Player.PREFETCHED) {
                    player.setMediaTime(0);
                }
            } catch(Throwable t) {}
        }

        try {
            player.setLoopCount(loopCounts[pending]);
        } catch(Throwable t) {}

        // When start fails, run returns before recording the slot as current.
        try {
            player.start();
        } catch(Throwable t) {
            return;
        }

        // Recorded so that schedule can refuse lower-priority sounds while this one is still
        // STARTED.
        currentIndex = pending;
        activePlayer = player;
    }

    public final synchronized void load(int index, int resourceId, int loopCount, int priority) {
        if(!stopped) {
            loopCounts[index] = loopCount;
            priorities[index] = priority;

            try {
                byte[] data = owner.readChunk(resourceId);
                // The low 10 bits of resourceId index the owner's attribute table for the format
                // byte, e.g. 1030 & 1023 = 6.
                types[index] = owner.chunkAttributes[resourceId & 1023];
                System.gc();

                dataBlocks[index] = data;

                // If this throws, dataBlocks still holds the data, so run can create the player
                // later; loop count and priority are already stored.
                players[index] = PlayerManager.createPlayer(new ByteArrayInputStream(data), mimeTypeOf(types[index]));
            } catch(Throwable t) {
            }
        }
    }

    public final synchronized void unload(int index) {
        // -1 unloads every slot in turn; any other value must be a valid slot.
        if(index == -1) {
            for(int i = 0; i < slots; ++i) {
                unload(i);
            }

            return;
        }

        // Playback is stopped first if this slot is current or pending, which also clears both
        // indexes.
        if(currentIndex == index || pendingIndex == index) {
            releaseCurrent();
        }

        if(players[index] != null) {
            players[index].close();
            players[index] = null;
            System.gc();
        }

        // Without data, schedule ignores this slot until it is loaded again.
        dataBlocks[index] = null;
    }

    public final synchronized void schedule(int index) {
        // A slot is accepted only if it has data and its priority is at least that of the pending
        // slot, so ties replace it: pending priority 2 is replaced by priority 2 but not by
        // priority 1.
        if(isEnabled() && dataBlocks[index] != null && (pendingIndex < 0 || priorities[pendingIndex] <= priorities[index])) {
            // It is also refused while a higher-priority sound is still STARTED; once that player
            // stops, any priority can be scheduled.
            if(activePlayer != null && activePlayer.getState() == Player.STARTED && priorities[currentIndex] > priorities[index]) {
                return;
            }

            pendingIndex = index;
        }
    }

    /**
     * Stops the active player if it is still running, without closing or deallocating it, and
     * clears both the current and the pending slot.
     */
    public final synchronized void releaseCurrent() {
        if(activePlayer != null) {
            try {
                if(activePlayer.getState() == Player.STARTED) {
                    activePlayer.stop();
                }
            } catch(Throwable t) {}
            activePlayer = null;
        }

        pendingIndex = -1;
        currentIndex = -1;
    }

    /**
     * Allocates every per-slot array at the given size with no slot pending, current or loaded,
     * and registers itself as the owner's sequencer.
     */
    public SoundSequencer(SpriteGameCanvas owner, int slots) {
        this.owner = owner;
        this.pendingIndex = -1;
        this.currentIndex = -1;
        this.slots = slots;
        this.loopCounts = new int[slots];
        this.priorities = new int[slots];
        this.types = new byte[slots];
        this.dataBlocks = new byte[slots][];
        this.playOrder = new int[slots];
        this.players = new Player[slots];
        this.loadedIndex = -1;

        owner.sequencer = this;
    }
}
