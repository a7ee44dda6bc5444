/*
 * Tests drive the game from the test thread and check its effects: player states through
 * PlayerManager.players, where the tests treat position 0 as the music and 1 as the hop, pixels of
 * frames painted into off-screen images, the sound switch across a restart, and chunk reading.
 * Timing-dependent checks poll through waitFor rather than sleeping a fixed time.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// The game runs in MicroEmulator's headless host, as LowriderMIDlet, started anew for each test.
public class LowriderTest {
    static final int RED = 0xC81E1E;
    LowriderMIDlet midlet;
    LowriderCanvas canvas;

    @Before
    public void start() throws InterruptedException {
        // The first test launches the headless host; later tests reuse the running emulator and
        // only start the MIDlet again.
        if(MIDletBridge.getMicroEmulator() == null) {
            Headless.main(new String[] {"--usesystemclassloader", "LowriderMIDlet"});
        } else {
            ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        midlet = (LowriderMIDlet)((Common)MIDletBridge.getMicroEmulator()).getLauncher().getCurrentMIDlet();
        // The canvas may not be current right after start, so the cast waits for it.
        waitFor(() -> Display.getDisplay(midlet).getCurrent() != null);
        canvas = (LowriderCanvas)Display.getDisplay(midlet).getCurrent();
    }

    @After
    public void quit() {
        midlet.destroyApp(true);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Every wait gives up after three seconds, failing the test instead of hanging.
        long end = System.currentTimeMillis() + 3000;
        while(!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    static int state(int tracked) {
        return ((Player)PlayerManager.players.elementAt(tracked)).getState();
    }

    void press(int action) {
        // KEY_POUND is already a key code; the other arguments are game actions mapped to a key
        // code so keyPressed can map them back.
        canvas.keyPressed(action == Canvas.KEY_POUND? action : canvas.getKeyCode(action));
    }

    int pixel(Image image, int x, int y) {
        int[] argb = new int[1];
        image.getRGB(argb, 0, 1, x, y, 1, 1);
        // Alpha is masked off so results compare with plain RGB constants.
        return argb[0] & 0xFFFFFF;
    }

    Image screen() {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        // Paints straight into an off-screen image, needing neither the display nor the loop
        // thread.
        canvas.paint(image.getGraphics());
        return image;
    }

    @Test
    public void startShowsTheGameAndPlaysTheMusic() throws InterruptedException {
        assertTrue(canvas.thread.isAlive());
        waitFor(() -> state(0) == Player.STARTED);
    }

    @Test
    public void quitEndsTheLoopAndClosesThePlayers() throws InterruptedException {
        midlet.destroyApp(true);
        // The loop thread must end within two seconds and no player may stay tracked.
        canvas.thread.join(2000);
        assertFalse(canvas.thread.isAlive());
        assertEquals(0, PlayerManager.players.size());
    }

    @Test
    public void fireHopsOverTheMusicEachTime() throws InterruptedException {
        waitFor(() -> state(0) == Player.STARTED);
        // Two rounds check that fire still works after the previous hop's player was unloaded and
        // loaded again.
        for(int hop = 0; hop < 2; hop++) {
            press(Canvas.FIRE);
            waitFor(() -> state(1) == Player.STARTED);
            // While the hop plays the music is paused, not closed, so it stays PREFETCHED.
            assertEquals(Player.PREFETCHED, state(0));
            // Scheduling the music mid-hop must not start it; 200 ms later the hop must still be
            // playing.
            canvas.sequencer.schedule(LowriderCanvas.MUSIC);
            Thread.sleep(200);
            assertEquals("the music cut into the hop", Player.STARTED, state(1));
            // Once the hop finishes its player is untracked, leaving only the music.
            waitFor(() -> PlayerManager.players.size() == 1);
        }
    }

    @Test
    public void spritesDrawTheCarOnTheScreen() {
        Image image = screen();
        int x = canvas.getWidth() / 2;
        int y = canvas.getHeight() / 2;
        // Offsets from the centre where the car shows red body, a dark 0x141414 part and white
        // background below.
        assertEquals(RED, pixel(image, x, y - 12));
        assertEquals(0x141414, pixel(image, x - 14, y - 4));
        assertEquals(0xFFFFFF, pixel(image, x, y + 4));
    }

    @Test
    public void leftAndRightTurnTheCar() {
        int x = canvas.getWidth() / 2;
        // Eighteen pixels above centre: left puts red at +10 and background at -10, right the
        // reverse.
        int y = canvas.getHeight() / 2 - 18;
        press(Canvas.LEFT);
        Image left = screen();
        assertEquals(0xFFFFFF, pixel(left, x - 10, y));
        assertEquals(RED, pixel(left, x + 10, y));
        press(Canvas.RIGHT);
        Image right = screen();
        assertEquals(RED, pixel(right, x - 10, y));
        assertEquals(0xFFFFFF, pixel(right, x + 10, y));
    }

    @Test
    public void soundSwitchHoldsAfterRestart() throws InterruptedException {
        waitFor(() -> state(0) == Player.STARTED);
        press(Canvas.KEY_POUND);
        assertFalse(canvas.soundOn);
        // Turning sound off pauses the music rather than closing it.
        assertEquals(Player.PREFETCHED, state(0));
        midlet.destroyApp(true);
        // Starting again after destroyApp must bring back the off setting.
        start();
        press(Canvas.FIRE);
        Thread.sleep(300);
        assertFalse(canvas.soundOn);
        // With sound off neither player is ever realized, even after fire.
        assertEquals("nothing plays while sound is off", Player.UNREALIZED, state(1));
        assertEquals(Player.UNREALIZED, state(0));
        press(Canvas.KEY_POUND);
        assertTrue(canvas.soundOn);
        waitFor(() -> state(0) == Player.STARTED);
    }

    @Test
    public void shownAgainTheMusicPlaysAgain() throws InterruptedException {
        press(Canvas.FIRE);
        waitFor(() -> PlayerManager.players.size() == 1 && state(0) == Player.PREFETCHED);
        // Showing another screen and then the canvas makes MIDP call showNotify again, which
        // schedules the music anew.
        Display.getDisplay(midlet).setCurrent(new Form("away"));
        Display.getDisplay(midlet).setCurrent(canvas);
        waitFor(() -> state(0) == Player.STARTED);
        assertTrue(canvas.thread.isAlive());
    }

    @Test
    public void startingATrackedPlayerStopsTheOthersAndClosedOnesAreUntracked() throws Exception {
        // Chunk 3 of pack 0, the hop sound, serves as MIDI data for two extra tracked players.
        byte[] tune = canvas.readChunk(3);
        Player first = PlayerManager.createPlayer(new ByteArrayInputStream(tune), "audio/midi");
        Player second = PlayerManager.createPlayer(new ByteArrayInputStream(tune), "audio/midi");
        first.start();
        second.start();
        // Starting a tracked player pauses any other playing one, so first drops back to
        // PREFETCHED.
        assertEquals(Player.PREFETCHED, first.getState());
        assertEquals(Player.STARTED, second.getState());
        second.close();
        first.close();
        assertFalse(PlayerManager.players.contains(first));
        assertFalse(PlayerManager.players.contains(second));
    }

    @Test
    public void spriteDrawMirrorsAndClipsToTheSheet() {
        // A 4 by 1 mutable image starts white, so only column 3 is red.
        Image sheet = Image.createImage(4, 1);
        Graphics graphics = sheet.getGraphics();
        graphics.setColor(0xFF0000);
        graphics.fillRect(3, 0, 1, 1);
        Sprite sprite = new Sprite(sheet);
        // Drawn at x 5, sheet column 3 lands at x 6, and frame columns past the sheet's right edge
        // must stay white.
        sprite.setValues(new short[] {0, 0, 2, 0, 4, 1, 0, 0, 0, 0});
        Image target = Image.createImage(10, 1);
        sprite.draw(target.getGraphics(), 5, 0, 0);
        assertEquals(0xFFFFFF, pixel(target, 5, 0));
        assertEquals(0xFF0000, pixel(target, 6, 0));
        assertEquals("drawn past the sheet", 0xFFFFFF, pixel(target, 7, 0));
        target = Image.createImage(10, 1);
        // Transform 2 is TRANS_MIRROR, which puts the red pixel left of the anchor, at x 3.
        sprite.draw(target.getGraphics(), 5, 0, 2);
        assertEquals(0xFF0000, pixel(target, 3, 0));
        assertEquals(0xFFFFFF, pixel(target, 1, 0));
        // a frame starting left of the sheet: the sheet's column 3 is the frame's last
        sprite.setValues(new short[] {0, 0, -1, 0, 5, 1, 0, 0, 0, 0});
        target = Image.createImage(10, 1);
        sprite.draw(target.getGraphics(), 5, 0, 0);
        assertEquals(0xFF0000, pixel(target, 9, 0));
        target = Image.createImage(10, 1);
        sprite.draw(target.getGraphics(), 5, 0, 2);
        assertEquals(0xFF0000, pixel(target, 0, 0));
        // The vertical case: a frame starting one row above the sheet puts the sheet's only row at
        // y 1.
        sprite.setValues(new short[] {0, 0, 3, -1, 1, 2, 0, 0, 0, 0});
        target = Image.createImage(1, 2);
        sprite.draw(target.getGraphics(), 0, 0, 0);
        assertEquals(0xFF0000, pixel(target, 0, 1));
    }

    @Test(expected = IOException.class)
    public void aChunkThePackLacksFails() throws IOException {
        // Pack 0 holds chunks 0 to 3, so index 4 is past its count and readChunk throws.
        canvas.readChunk(4);
    }
}
