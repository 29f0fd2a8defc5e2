/*
 * Base canvas of the front end: Game extends it. It runs the game thread (tick, repaint, sleep),
 * turns key events into the key flags Game reads, hands show and hide to Game on the game thread,
 * keeps the scene number, the persistent registers and the ten-row score table (saved in the
 * record store "GameData"), and loads images ("/NAME.png"), data ("/NAME.vth"), MIDI music and
 * sound effects.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class Engine extends Canvas implements Runnable {

    /**
     * Target length of one frame in milliseconds; menu timings in Game count frames.
     */
    private static final int FRAME_MILLIS = 35;
    /**
     * Record store holding one record: the registers, then the score table.
     */
    private static final String STORE_NAME = "GameData";

    /**
     * True once attach has set the MIDlet, loaded the saved data and run initialize.
     */
    public boolean initialized;
    /**
     * Set when attach gives up or exitGame runs; start destroys the MIDlet when it sees it.
     */
    public boolean exitRequested;
    /**
     * The game thread; run keeps looping only while this is the thread running it.
     */
    public Thread thread;
    public int sceneId;
    /**
     * False while Game changes scene; paint draws nothing until it is true again.
     */
    public boolean sceneReady;
    public int screenWidth;
    public int screenHeight;
    /**
     * Persistent settings and achievement state, saved with the score table.
     */
    public int[] registers = new int[54];
    /**
     * State of the random steps Game makes inline; seeded from the clock.
     */
    public int seed;
    /**
     * Score table: labelTable holds the names and scoreTable the scores, row r of table t at
     * t * rowCount + r. Game uses table 0 only.
     */
    public String[] labelTable;
    public int rowCount = 10;
    private int[] scoreTable;
    /**
     * The MIDI player now playing (set and cleared by MidiPlayer) and the effect now playing (set
     * and cleared by SoundClip).
     */
    MidiPlayer currentMidi;
    SoundClip playing;

    /**
     * Key flags, set on press and cleared on release (or by clearKeys). Game's names are not the
     * physical directions: UP sets left*, DOWN sets right*, LEFT sets up* and RIGHT sets down*.
     * The *Pressed halves come from the direction keys, the *Held halves from 2, 8, 4 and 6.
     * selectPressed is the left soft key, backPressed the right one, firePressed FIRE and
     * confirmPressed 5. The diagonals are named by key position: 1 upLeft, 3 upRight, 7 downLeft,
     * 9 downRight.
     */
    public boolean selectPressed;
    public boolean backPressed;
    public boolean firePressed;
    public boolean confirmPressed;
    public boolean leftPressed;
    public boolean leftHeld;
    public boolean rightPressed;
    public boolean rightHeld;
    public boolean upPressed;
    public boolean upHeld;
    public boolean downPressed;
    public boolean downHeld;
    public boolean upLeftPressed;
    public boolean upRightPressed;
    public boolean downLeftPressed;
    public boolean downRightPressed;
    /**
     * Bits of keys pressed since the last tick started, and of keys released before a tick saw
     * them or while one runs (ticking); those are cleared after that tick, so a short tap is never
     * lost, even when the tick is slow.
     */
    private int freshKeys;
    private int lateReleases;
    private boolean ticking;

    private MIDlet midlet;
    private boolean showPending;
    private boolean hidePending;

    protected Engine() {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        seed = (int) System.currentTimeMillis();
        labelTable = new String[rowCount];
        scoreTable = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            labelTable[i] = "";
        }
    }

    public abstract void setMidlet(MIDlet midlet);

    public abstract void initialize();

    public abstract void tick();

    public abstract void paintScreen(Graphics g);

    public abstract void onShow();

    public abstract void onHide();

    /**
     * Gives the game its MIDlet, loads the saved data and runs initialize. Without a MIDlet, or
     * when initialize fails, it is not initialized and asks to exit.
     */
    public void attach(MIDlet m) {
        if (initialized) {
            return;
        }
        exitRequested = false;
        if (m == null) {
            exitRequested = true;
            return;
        }
        midlet = m;
        setMidlet(m);
        load();
        try {
            initialize();
            initialized = true;
        } catch (Exception e) {
            e.printStackTrace();
            exitRequested = true;
        }
    }

    public void run() {
        while (thread == Thread.currentThread()) {
            long frameStart = System.currentTimeMillis();
            if (hidePending) {
                hidePending = false;
                onHide();
            }
            if (showPending) {
                showPending = false;
                onShow();
            }
            synchronized (this) {
                freshKeys = 0;
                ticking = true;
            }
            tick();
            synchronized (this) {
                int done = lateReleases & ~freshKeys;
                lateReleases &= freshKeys;
                ticking = false;
                for (int i = 0; i < 16; i++) {
                    if ((done & (1 << i)) != 0) {
                        setKey(i, false);
                    }
                }
            }
            repaint();
            serviceRepaints();
            long wait = FRAME_MILLIS - (System.currentTimeMillis() - frameStart);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        if (sceneReady) {
            paintScreen(g);
        }
    }

    protected void showNotify() {
        showPending = true;
    }

    protected void hideNotify() {
        hidePending = true;
    }

    protected void sizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
    }

    protected synchronized void keyPressed(int keyCode) {
        int key = keyIndex(keyCode);
        if (key >= 0) {
            setKey(key, true);
            freshKeys |= 1 << key;
            lateReleases &= ~(1 << key);
        }
    }

    protected synchronized void keyReleased(int keyCode) {
        int key = keyIndex(keyCode);
        if (key >= 0) {
            if (ticking || (freshKeys & (1 << key)) != 0) {
                lateReleases |= 1 << key;
            } else {
                setKey(key, false);
            }
        }
    }

    /**
     * Number of the flag a key code sets (see setKey), or -1 for keys the game does not use.
     */
    private int keyIndex(int keyCode) {
        switch (keyCode) {
            case -6:
                return 0;
            case -7:
                return 1;
            case KEY_NUM5:
                return 3;
            case KEY_NUM2:
                return 5;
            case KEY_NUM8:
                return 7;
            case KEY_NUM4:
                return 9;
            case KEY_NUM6:
                return 11;
            case KEY_NUM1:
                return 12;
            case KEY_NUM3:
                return 13;
            case KEY_NUM7:
                return 14;
            case KEY_NUM9:
                return 15;
            default:
                break;
        }
        switch (getGameAction(keyCode)) {
            case FIRE:
                return 2;
            case UP:
                return 4;
            case DOWN:
                return 6;
            case LEFT:
                return 8;
            case RIGHT:
                return 10;
            default:
                return -1;
        }
    }

    private void setKey(int key, boolean down) {
        switch (key) {
            case 0:
                selectPressed = down;
                break;
            case 1:
                backPressed = down;
                break;
            case 2:
                firePressed = down;
                break;
            case 3:
                confirmPressed = down;
                break;
            case 4:
                leftPressed = down;
                break;
            case 5:
                leftHeld = down;
                break;
            case 6:
                rightPressed = down;
                break;
            case 7:
                rightHeld = down;
                break;
            case 8:
                upPressed = down;
                break;
            case 9:
                upHeld = down;
                break;
            case 10:
                downPressed = down;
                break;
            case 11:
                downHeld = down;
                break;
            case 12:
                upLeftPressed = down;
                break;
            case 13:
                upRightPressed = down;
                break;
            case 14:
                downLeftPressed = down;
                break;
            case 15:
                downRightPressed = down;
                break;
            default:
                break;
        }
    }

    public void clearKeys() {
        for (int i = 0; i < 16; i++) {
            setKey(i, false);
        }
    }

    /**
     * Game calls this right after it changes the registers or the score table: it saves them, then
     * clears the key flags.
     */
    public void resetKeys() {
        save();
        clearKeys();
    }

    /**
     * The image "/NAME.png", or null when it is missing or cannot be read.
     */
    public Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The data file "/NAME.vth", read whole; its data is null when the file is missing.
     */
    public SoundData loadData(String name) {
        return new SoundData(name, 0, 0);
    }

    /**
     * The bytes MidiPlayer plays.
     */
    public SoundData loadSound(String name) {
        return loadData(name);
    }

    /**
     * A sound effect player for "/NAME.vth" (WAV bytes); it stays silent when the data is missing.
     * The second argument is not used.
     */
    public SoundClip loadSound(String name, int unused) {
        return new SoundClip(this, name);
    }

    public MidiPlayer loadMidi(String name) {
        return new MidiPlayer(this, name);
    }

    /**
     * Puts score and name into table at the first row whose score is lower, moving the rows below
     * down; the last row drops out. A score lower than or equal to every row is not kept.
     */
    public void recordScore(int score, String name, int table) {
        int first = table * rowCount;
        for (int rank = 0; rank < rowCount; rank++) {
            if (score > scoreTable[first + rank]) {
                for (int i = rowCount - 1; i > rank; i--) {
                    scoreTable[first + i] = scoreTable[first + i - 1];
                    labelTable[first + i] = labelTable[first + i - 1];
                }
                scoreTable[first + rank] = score;
                labelTable[first + rank] = name;
                return;
            }
        }
    }

    public int getScore(int rank, int table) {
        return scoreTable[table * rowCount + rank];
    }

    /**
     * Saves the registers and scores and stops the effect now playing; start calls it when the
     * MIDlet is destroyed.
     */
    public void release() {
        save();
        if (playing != null) {
            playing.stop();
        }
    }

    /**
     * Saves, stops all sound, ends the game thread and destroys the MIDlet.
     */
    public void exitGame() {
        release();
        if (currentMidi != null) {
            currentMidi.stopAndRelease();
        }
        exitRequested = true;
        thread = null;
        midlet.notifyDestroyed();
    }

    /**
     * Reads the record written by save: the register count and registers, then the row count and
     * each row's name and score. Without a record the defaults stay.
     */
    private void load() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            try {
                if (store.getNumRecords() > 0) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                    int count = in.readInt();
                    for (int i = 0; i < count; i++) {
                        int value = in.readInt();
                        if (i < registers.length) {
                            registers[i] = value;
                        }
                    }
                    count = in.readInt();
                    for (int i = 0; i < count; i++) {
                        String name = in.readUTF();
                        int score = in.readInt();
                        if (i < scoreTable.length) {
                            labelTable[i] = name;
                            scoreTable[i] = score;
                        }
                    }
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(registers.length);
            for (int i = 0; i < registers.length; i++) {
                out.writeInt(registers[i]);
            }
            out.writeInt(scoreTable.length);
            for (int i = 0; i < scoreTable.length; i++) {
                out.writeUTF(labelTable[i]);
                out.writeInt(scoreTable[i]);
            }
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            try {
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, record, 0, record.length);
                } else {
                    store.addRecord(record, 0, record.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
