/*
 * Runs a loop thread that drives the sound sequencer and repaints until setState(3), keeps the
 * sound switch in a record store, and reads byte chunks out of packed resources. showNotify starts
 * the loop, which polls the volatile state that setState writes from other threads. readChunk also
 * leaves the pack's chunk type bytes in chunkAttributes.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class SpriteGameCanvas extends Canvas implements Runnable {
    public SoundSequencer sequencer;
    public boolean soundOn = true;
    public byte[] chunkAttributes;
    public Thread thread;
    private volatile int state;

    public final void run() {
        // showNotify never resets state, so a thread started after setState(3) exits at once.
        while(state != 3) {
            sequencer.run();
            repaint();
            // serviceRepaints waits for the paint to finish, so each pass paints once before
            // sleeping, about 20 passes a second at most.
            serviceRepaints();
            try {
                Thread.sleep(50);
            } catch(InterruptedException e) {}
        }
    }

    protected void showNotify() {
        // A live thread is kept, so hiding and showing the canvas never runs two loops.
        if(thread == null || !thread.isAlive()) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public final void setState(int newState) {
        state = newState;
        if(newState == 3) {
            sequencer.shutdown();
        }
    }

    public final void syncSettings(boolean save) {
        try {
            RecordStore store = RecordStore.openRecordStore("settings", true);
            try {
                if(save) {
                    byte[] record = {(byte)(soundOn? 1 : 0)};
                    if(store.getNumRecords() == 0) {
                        store.addRecord(record, 0, 1);
                    } else {
                        // A fresh store gives its first added record the id 1, the id read and
                        // overwritten here.
                        store.setRecord(1, record, 0, 1);
                    }
                } else if(store.getNumRecords() > 0) {
                    // With no record yet, soundOn keeps its value, true unless set; a swallowed
                    // RecordStoreException has the same effect.
                    soundOn = store.getRecord(1)[0] != 0;
                }
            } finally {
                store.closeRecordStore();
            }
        } catch(RecordStoreException e) {}
    }

    // A pack is /packN, N = id >> 10: a short count, then for each chunk
    // its type byte and int length, then the chunks' bytes in that order.
    public final byte[] readChunk(int id) throws IOException {
        InputStream stream = getClass().getResourceAsStream("/pack" + (id >> 10));
        if(stream == null) {
            throw new IOException("no pack for chunk " + id);
        }
        DataInputStream in = new DataInputStream(stream);
        try {
            int count = in.readUnsignedShort();
            // The low ten bits pick the chunk: id 1027 reads chunk 3 of /pack1, id 3 chunk 3 of
            // /pack0.
            int index = id & 1023;
            int skip = 0;
            int length = 0;
            // Replaced on every call, and filled even when the requested chunk then turns out to
            // be missing.
            chunkAttributes = new byte[count];
            for(int i = 0; i < count; i++) {
                chunkAttributes[i] = in.readByte();
                int size = in.readInt();
                if(i < index) {
                    // With sizes 10, 20 and 30 and index 2, skip becomes 30 and length 30.
                    skip += size;
                } else if(i == index) {
                    length = size;
                }
            }
            if(index >= count) {
                throw new IOException("no chunk " + id);
            }
            // A short pack makes readFully throw EOFException, an IOException, instead of
            // returning a partial chunk.
            in.readFully(new byte[skip]);
            byte[] chunk = new byte[length];
            in.readFully(chunk);
            return chunk;
        } finally {
            in.close();
        }
    }
}
