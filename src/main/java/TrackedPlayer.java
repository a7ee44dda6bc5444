/*
 * Wraps a Player so that each instance made through PlayerManager is tracked and starting one
 * stops the others. Most methods forward straight to the wrapped player. start first stops every
 * other tracked player. The wrapper removes itself from PlayerManager's list whenever it finds its
 * player closed, either in close or when the player reports any event.
 */
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class TrackedPlayer implements Player, PlayerListener {
    public Player player;
    public PlayerExtras extras = new PlayerExtras();

    public TrackedPlayer(Player player) {
        this.player = player;
        player.addPlayerListener(this);
    }

    // MicroEmulator closes a player by itself when it reaches its end
    public final void playerUpdate(Player source, String event, Object data) {
        // The event type is ignored and the state is checked instead, so any event after closing
        // untracks this wrapper.
        if(player.getState() == Player.CLOSED) {
            PlayerManager.untrack(this);
        }
    }

    public final void addPlayerListener(PlayerListener playerListener) {
        // Listeners are added to the wrapped player, so the source they receive is that player,
        // not this wrapper.
        player.addPlayerListener(playerListener);
    }

    public final void close() {
        player.close();
        // Untracks only if the close took effect; a player that is still open stays in the list.
        if (player.getState() == Player.CLOSED) {
            PlayerManager.untrack(this);
        }
    }

    public final void deallocate() {
        player.deallocate();
    }

    public final String getContentType() {
        return player.getContentType();
    }

    public final Control getControl(String controlType) {
        return player.getControl(controlType);
    }

    public final Control[] getControls() {
        return player.getControls();
    }

    public final long getDuration() {
        return player.getDuration();
    }

    public final long getMediaTime() {
        return player.getMediaTime();
    }

    public final int getState() {
        return player.getState();
    }

    public final void prefetch() throws MediaException {
        player.prefetch();
    }

    public final void realize() throws MediaException {
        player.realize();
    }

    public final void removePlayerListener(PlayerListener playerListener) {
        player.removePlayerListener(playerListener);
    }

    public final void setLoopCount(int count) {
        player.setLoopCount(count);
    }

    public final long setMediaTime(long now) throws MediaException {
        return player.setMediaTime(now);
    }

    public final void start() throws MediaException {
        // The other players are stopped before this one starts; a MediaException from any of them
        // propagates, and then this player does not start.
        PlayerManager.stopOthers(this);
        player.start();
    }

    public final void stop() throws MediaException {
        player.stop();
    }
}
