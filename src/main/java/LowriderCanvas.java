/*
 * Shows a car made of sprite frames at the screen's centre and plays music and a hop sound. The
 * constructor loads both sounds and reads the sheet image and frame values from the pack.
 * showNotify and the pound key schedule the music, fire reloads and schedules the hop, and left or
 * right set the mirroring that paint applies to every frame.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LowriderCanvas extends SpriteGameCanvas {
    // sound slots; the pack's chunks are 0 sheet, 1 frame values, 2 music, 3 hop
    public static final int MUSIC = 0;
    public static final int HOP = 1;

    private Sprite[] sprites;
    private boolean mirrored;

    public LowriderCanvas(LowriderMIDlet midlet) {
        // The new object is not kept here; the lines below go through the inherited sequencer
        // field.
        new SoundSequencer(this, 2);
        sequencer.load(MUSIC, 2, -1, 1);
        sequencer.load(HOP, 3, 1, 2);
        try {
            byte[] sheet = readChunk(0);
            Image image = Image.createImage(sheet, 0, sheet.length);
            byte[] frames = readChunk(1);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(frames));
            // Each frame takes ten big-endian shorts, 20 bytes, so a 60-byte chunk gives three
            // sprites, and trailing bytes short of a full record are never read.
            sprites = new Sprite[frames.length / 20];
            for(int i = 0; i < sprites.length; i++) {
                short[] values = new short[10];
                for(int j = 0; j < 10; j++) {
                    values[j] = in.readShort();
                }
                sprites[i] = new Sprite(image);
                sprites[i].setValues(values);
            }
        } catch(IOException e) {
            // Only the message is carried over, so a missing or truncated pack stops construction
            // with an unchecked exception.
            throw new IllegalStateException(e.getMessage());
        }
    }

    protected void showNotify() {
        super.showNotify();
        sequencer.schedule(MUSIC);
    }

    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if(keyCode == KEY_POUND) {
            sequencer.setEnabled(!sequencer.isEnabled());
            sequencer.schedule(MUSIC);
        } else if(action == FIRE) {
            // a finished player is closed by MicroEmulator, so the hop is loaded anew
            sequencer.unload(HOP);
            sequencer.load(HOP, 3, 1, 2);
            sequencer.schedule(HOP);
        } else if(action == LEFT || action == RIGHT) {
            // Left sets mirroring and right clears it; other keys leave it unchanged.
            mirrored = action == LEFT;
        }
    }

    public void paint(Graphics graphics) {
        int width = getWidth();
        int height = getHeight();
        graphics.setColor(0xFFFFFF);
        // The background is filled first because the frames and text are drawn over whatever is
        // already there.
        graphics.fillRect(0, 0, width, height);
        for(int i = 0; i < sprites.length; i++) {
            sprites[i].draw(graphics, width / 2, height / 2, mirrored? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : javax.microedition.lcdui.game.Sprite.TRANS_NONE);
        }
        graphics.setColor(0);
        graphics.drawString("Lowrider " + LowriderMIDlet.appVersion, 2, 2, Graphics.TOP | Graphics.LEFT);
        // The label follows the soundOn field, not the sequencer.
        graphics.drawString(soundOn? "Sound on (#)" : "Sound off (#)", 2, height - 2, Graphics.BOTTOM | Graphics.LEFT);
    }
}
