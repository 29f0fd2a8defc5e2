/*
 * Runs the whole front end as a state machine keyed on the inherited sceneId. changeScene loads
 * and frees images and builds each screen's list or text pane. tick reads the key flags every
 * frame and moves between scenes, and paintScreen draws whatever the current scene needs. Two
 * bitmap fonts are loaded from data files; drawText, wrapText, measureText and clipText share
 * their advance and offset tables. One scrolling menu list serves every menu: setupList lays it
 * out, tickList drives it and paintList draws it. initialize must run first, and boot scene 1 must
 * load fonts, texts, palette and sounds before any text or list method works.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Extends Engine, which supplies sceneId, registers, seed, the key flags, the screen size and the
 * resource loaders; every scene number below is a value of that inherited sceneId.
 */
public final class Game extends Engine {

    /**
     * Time stamp of the previous gameplay tick; reset when the loading scene creates the gameplay
     * screen and replaced on every tick of scene 31.
     */
    private static long lastFrameTime = System.currentTimeMillis();
    /**
     * Milliseconds since the previous gameplay tick, clamped by tick to 10..250; 20 is only the
     * value before the first measured tick.
     */
    public static int frameDelta = 20;
    /**
     * Set to frameDelta * 66 on every gameplay tick, so it ranges from 660 to 16500.
     */
    public static int frameSpeed = 0;
    /**
     * Put back to 65536 at loading step 18, just before the gameplay screen is reset.
     */
    public static int fixedScale = FixedPoint.FP_ONE;
    public static boolean muted = false;
    /**
     * True once the loading scene has built and reset the gameplay screen. Entering scene 33
     * clears it so each visit rebuilds, and the loading scene waits for it before moving on to
     * gameplay.
     */
    private static boolean assetsCached = false;
    private static boolean assetsLoaded = false;
    /**
     * Built only while still null, so both outlive repeated visits to the loading scene.
     */
    private static WaveBackground waveBackground = null;
    private static ParticleSystem particleSystem = null;
    /**
     * The live gameplay screen. Entering the main menu or the loading scene calls tickChildren on
     * it and sets it to null, so code that reads it outside gameplay must allow null.
     */
    public static GameplayScreen gameEngine = null;
    public static Game instance = null;
    public static int lastSceneId = 0;
    public static boolean pendingExit = false;

    /**
     * With soundOn false the game is silent. With sound on, soundMode 1 plays the looping music in
     * musicPlayers[0] and soundMode 2 plays the short effects via playEffect. The menu toggle cycles
     * off, 1, 2, off and stores soundMode in registers[3].
     */
    private boolean soundOn;
    private int soundMode;
    /**
     * Index into musicPlayers of the player now looping, or -1 when none is.
     */
    private int activeMusic;
    /**
     * Allocated with two entries at boot step 5, but only entry 0 is loaded.
     */
    private MidiPlayer[] musicPlayers;
    /**
     * Fourteen effect players loaded at boot step 6; playEffect picks one by number. tickList uses 0
     * for list moves, and tick uses 1 for confirm keys and 2 for back.
     */
    private SoundClip soundEffect0;
    private SoundClip soundEffect1;
    private SoundClip soundEffect2;
    private SoundClip soundEffect3;
    private SoundClip soundEffect4;
    private SoundClip soundEffect5;
    private SoundClip soundEffect6;
    private SoundClip soundEffect7;
    private SoundClip soundEffect8;
    private SoundClip soundEffect9;
    private SoundClip soundEffect10;
    private SoundClip soundEffect11;
    private SoundClip soundEffect12;
    private SoundClip soundEffect13;
    /**
     * Number of the effect started last, or -1 when the last call to playEffect started nothing;
     * playEffect stops this one before starting another.
     */
    private int activeEffect;
    /**
     * Scene that the pass-through scene 7 enters after its short delay.
     */
    private int returnScene;
    /**
     * When true, the next changeScene stops at scene 7 and keeps the requested scene in
     * returnScene. Scene 7 then calls changeScene again, so every screen change that sets this
     * flag passes through one extra short scene.
     */
    private boolean transitionPending;
    /**
     * Small bitmap font: one strip image plus, for each character code 0..255, its advance width
     * and the X and Y of its cell in the strip. The big font below has the same layout, and
     * loadFonts fills both.
     */
    private Image smallFontImage;
    private byte[] smallFontAdvance;
    private short[] smallFontOffsetX;
    private byte smallFontCellWidth;
    private short[] bigFontOffsetX;
    private byte bigFontCellWidth;
    private byte smallSpaceWidth;
    private short[] smallFontOffsetY;
    /**
     * Pixel height of one glyph cell; the layout code also uses it as a text row height.
     */
    public byte smallFontCellHeight;
    private Image bigFontImage;
    private byte[] bigFontAdvance;
    private short[] bigFontOffsetY;
    private byte bigSpaceWidth;
    public byte bigFontCellHeight;
    /**
     * The 274 strings of the chosen language, indexed as getText expects.
     */
    private String[] texts;
    /**
     * Twenty-eight labels read once at boot; the language list shows every fourth one (0, 4, 8,
     * ...), one per language.
     */
    private String[] menuLabels;
    /**
     * Language confirmed earlier in this session, or -1 at first start; in that case the language
     * list offers no back key.
     */
    private int savedLangIndex;
    /**
     * Position in langCodes of the language in use; it also selects the text file and the URL and
     * label properties.
     */
    private int langIndex;
    private SoundData textReader;
    private byte reservedByte = 0;
    private byte paddingByte = 0;
    /**
     * showDialog always sets this true; scene 28 then leaves through changeScene instead of
     * writing sceneId directly.
     */
    private boolean sceneInitialized;
    /**
     * Loaded once by the loading scene and drawn at the bottom right corner over the gameplay
     * screen.
     */
    private Image splashImage;
    private Image titleImage;
    private Image bgTop;
    private Image bgBottom;
    private Image logoImage;
    private Image menuBarMid;
    private Image menuBarLeft;
    private Image menuBarRight;
    private Image menuBar2Mid;
    private Image menuBar2Left;
    private Image menuBar2Right;
    private Image frameTopCenter;
    private Image frameTopLeft;
    private Image frameTopRight;
    private Image frameCenterLeft;
    private Image frameCenterRight;
    private Image frameBottomLeft;
    private Image frameBottomRight;
    private Image frameBottomCenter;
    private Image subLogo;
    private Image cornerTopRight;
    private Image cornerBottomLeft;
    private Image cornerBottomRight;
    /**
     * Achievement shown on scene 36, from 0 to 12. achIcons holds two images per achievement: the
     * unlocked one at 2 * achIndex and the locked one right after it. achUnlocked holds one flag
     * per achievement.
     */
    private int achIndex;
    private Image[] achIcons;
    public boolean[] achUnlocked;
    /**
     * Extra vertical spacing on the achievement screen, computed on entry and never negative.
     */
    private int listGap;
    /**
     * First score row shown and number of rows that fit on the score table; paintScreen recomputes
     * visibleRows, and tick uses it to limit scrolling.
     */
    private int listScroll;
    private int visibleRows;
    /**
     * Letters of the name being entered; only the first six places are used, with spaces for empty
     * places.
     */
    private char[] nameBuffer = new char[10];
    private int nameCursor;
    /**
     * Character now under the cursor and its index in cursorCharset; 64 ('@') stands for a blank
     * place.
     */
    private int cursorChar;
    private int cursorCharIndex;
    /**
     * Characters that name entry cycles through with left and right, wrapping at both ends; entry
     * 0 ('@') writes a space into the name.
     */
    private static char[] cursorCharset = {'@', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P',
            'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '.',
            ',', '/', '#', 'a', '\u00c2', '\u00c7', '\u00cc', '\u00c9', 'e', '\u00cb', '\u00ce', 'i', '\u00d4',
            '\u00b3', 'u', '\u00d9', '\u00c4', '\u00d6', '\u00df', '\u00c1', '\u00cd', '\u00d2', '\u00d3', '\u00da',
            '\u00dc', '\u00e2', 'o', '\u00e6', 'n', '\u00a5', '\u00b9', '\u00ca', '\u00a3', '\u00d1', '\u008c',
            '\u008f', '\u00af', '-', '?'};
    /**
     * Frames since the last changeScene, which sets it to 0. It drives screen timeouts and
     * blinking; (frameCounter & 7) > 3 shows an item for four frames out of eight.
     */
    public int frameCounter;
    /**
     * Progress of the multi-frame loading in scenes 1 and 33; changeScene sets it to 0.
     */
    private int loadStep;
    /**
     * Soft key bar height, header height and side margin in pixels. Boot step 3 sets barHeight and
     * margin to 16, and changeScene sets headerHeight to topOffset minus half of barHeight, at
     * least 0.
     */
    private int barHeight;
    private int headerHeight;
    private int margin;
    /**
     * Achievement title split into lines by wrapText and drawn by paintScreen on scene 36.
     */
    private String[] wrappedLines;
    /**
     * Scene or action number for each row of the list being shown, parallel to menuItems. It has
     * 16 entries from boot step 3, and entries past the current list keep values from earlier
     * lists.
     */
    private int[] menuActions;
    /**
     * Holds different things at different times. It may be an action number that selectActionIndex
     * turns into a row index for preselection. It may be the scene being left, which scene 28
     * tests against 34, 22 and 19 to learn how its dialog was opened.
     */
    private int selectedAction;
    /**
     * Scene that the info and purchase screens return to; 8 means they were opened from the main
     * menu.
     */
    private int previousScene;
    /**
     * Set to 31 on every entry into the gameplay scene, so paintScreen knows the in-game menu was
     * opened over gameplay.
     */
    private int fallbackScene;
    private boolean pauseRequested;
    /**
     * True when the options or info menus were opened from in-game menu 19, so their back key
     * returns there instead of to the main menu.
     */
    private boolean returnToGameMenu;
    private ScrollingText textPane;
    /**
     * Whether the soft key bar gets its gradient background; set from the last argument of
     * setSoftKeys.
     */
    private boolean showTitleBar;
    private String leftSoftLabel;
    private String rightSoftLabel;
    private String centerSoftLabel;
    /**
     * True when at least one soft key label is set; paintScreen draws the bar only then.
     */
    private boolean softKeysVisible;
    /**
     * Makes the center label blink; set only when the center action is 25.
     */
    private boolean centerLabelBlink;
    /**
     * Top of the content area: 40 from boot step 4 on.
     */
    private int topOffset;
    /**
     * Height of the name entry panel, fixed on entry to scene 27 from the wrapped message's line
     * count.
     */
    private int nameEntryHeight;
    private int sideMargin;
    /**
     * Sixteen colours read from the "C" data file at boot step 3.
     */
    private int[] palette = new int[16];
    private Image loadingBarImage;
    /**
     * Random tip shown on the loading scene, with its eight images; they are loaded on entry to
     * scene 33 and dropped on the next scene change.
     */
    private int tipIndex;
    private Image[] tipImages;
    private boolean exitRequested;
    /**
     * Set when the app is hidden or shown on most screens. While true, tick waits for the select
     * key and paintScreen draws only the pause screen.
     */
    private boolean paused;
    private MIDlet midlet;
    /**
     * Language tags in the same order as the text files T_EN..T_IT and the language labels. Boot
     * nulls the tags that are not offered, always nulls the last one, and may change entry 0 to
     * "en-US".
     */
    private static String[] langCodes = {"en-GB", "fr-FR", "de-DE", "es-ES", "pt-PT", "it-IT", "pl-PL"};
    /**
     * Decided at boot step 0: true unless the demo property matches a fixed key string.
     */
    private boolean demoMode;
    /**
     * Scene that a confirm-style dialog enters on select; showDialog stores leftAction here.
     */
    private int nextScene = 8;
    /**
     * Rectangle of the current list, as given to setupList.
     */
    private int popupX;
    private int popupY;
    private int popupWidth;
    private int popupHeight;
    /**
     * Number of rows drawn at once, the selected row and the first row drawn; the selection always
     * stays inside that window.
     */
    private int visibleCount;
    private int selectedIndex;
    private int firstVisibleIndex;
    /**
     * Y of the first drawn row, chosen so the rows sit centered in the list rectangle.
     */
    private int listTop;
    /**
     * Distance between row tops: the bar image height plus itemGap, or the font cell height plus
     * itemGap when there is no bar image.
     */
    private int rowHeight;
    private int textSpacing;
    /**
     * Font numbers passed to drawText: 4 and below draw with the big font, above 4 with the small
     * one.
     */
    private int selectedFontSize;
    private int fontSize;
    private int itemGap;
    private int alignMode;
    private int itemPadding;
    /**
     * Full measured width and drawing X of each row's text; itemTextX is computed from the text
     * after any cut to "...".
     */
    private int[] itemTextWidths;
    private int[] itemTextX;
    private String[] menuItems;
    /**
     * Width in pixels of the row bars. It is the widest item plus three
     * paddings, kept between half the list width and the smaller of the list width and screenWidth
     * - 10.
     */
    private int barWidth;
    /**
     * When true, rows start below the screen and slide up into place.
     */
    private boolean animateItems;
    /**
     * Bar images for normal and selected rows, with their end caps, taken from the menu bar fields
     * by setupList.
     */
    private Image itemIcon;
    private Image itemIconLeft;
    private Image itemIconRight;
    private Image itemIconAlt;
    private Image itemCapLeft;
    private Image itemCapRight;
    private int iconX;
    private int iconYOffset;
    private int capWidth;
    private boolean tiledMenu;
    /**
     * Sideways scrolling of a selected item too wide for the list. scrollTicks counts the pause,
     * scrollOffset is the current shift (0 or less), scrollSpeed is the signed step, and
     * scrollMargin is the extra distance scrolled past the end.
     */
    private int scrollTicks;
    private int scrollMargin;
    private int scrollSpeed;
    private int scrollOffset;
    /**
     * Pixels moved per tick, and ticks waited at each end before the scroll turns.
     */
    private int scrollStep = 2;
    private int scrollDelay = 12;
    /**
     * Remaining downward offset of each row during the slide-in; tickList shrinks each one to 0.
     */
    private int[] itemAnimOffset;

    public static final void collectGarbage() {
        System.gc();
    }

    /**
     * Pads n with leading zeros: for each j from 1 to width - 1, a '0' is added when n < 10^j. For
     * width 3: n = 5 gives "005", 42 gives "042", 123 gives "123", 1234 stays "1234", and 0 gives
     * "000".
     */
    public static final String padNumber(int n, int width, char padChar) {
        String s = "";
        int i = 1;
        for (int j = 1; j < width; j++) {
            if (n / i < 10) {
                s = s + '0';
            }
            i *= 10;
        }
        if (n == 0) {
            return s + '0';
        }
        return s + n;
    }

    /**
     * Must be called before scene 1 is entered, because boot reads application properties from
     * this MIDlet.
     */
    public final void setMidlet(MIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Resets the per-session state, loads the fixed-point tables, sizes the viewport to the screen
     * and enters splash scene 3, where the scene chain begins. Fonts and texts are loaded later,
     * by scene 1.
     */
    public final void initialize() {
        instance = this;
        listScroll = 0;
        visibleRows = 0;
        nameCursor = 0;
        listGap = 0;
        demoMode = false;
        pauseRequested = false;
        returnToGameMenu = false;
        achIndex = 0;
        // Thirteen flags, one per achievement; boot step 2 fills them from registers 10..22.
        achUnlocked = new boolean[13];
        paused = false;
        activeMusic = -1;
        splashImage = null;
        new ScrollingText(this);
        textPane = new ScrollingText(this);
        FixedPoint.loadTables();
        Viewport.setViewport(screenWidth, screenHeight);
        GameplayScreen.font = new FontStyle("largefont-in", 1);
        changeScene(3);
    }

    /**
     * The three actions are text indices for the labels, with -1 meaning none. A center action
     * wins and clears both side labels. Otherwise, one side action is enough to show the bar, and
     * a missing side gets an empty label. When all three are -1, softKeysVisible stays false and
     * nothing is drawn.
     */
    private void setSoftKeys(int leftAction, int rightAction, int centerAction, boolean visible) {
        showTitleBar = visible;
        softKeysVisible = false;
        centerLabelBlink = false;
        if (centerAction == -1) {
            if (leftAction != -1 || rightAction != -1) {
                centerSoftLabel = "";
                softKeysVisible = true;
                if (leftAction == -1) {
                    leftSoftLabel = "";
                } else {
                    leftSoftLabel = getText(leftAction);
                }
                if (rightAction == -1) {
                    rightSoftLabel = "";
                    return;
                }
                rightSoftLabel = getText(rightAction);
                return;
            }
        } else {
            if (centerAction == 25) {
                centerLabelBlink = true;
            }
            centerSoftLabel = getText(centerAction);
            leftSoftLabel = "";
            rightSoftLabel = "";
            softKeysVisible = true;
        }
    }

    /**
     * Opens in-game menu scene 19 by writing sceneId instead of calling changeScene, so the
     * gameplay screen, its state and the frame counter stay as they are. Music stops on entry.
     * Images load only when the scene is not already 19.
     */
    private void showGameMenu() {
        stopMusic();
        if (sceneId != 19) {
            resetKeys();
            if (menuBarMid == null) {
                menuBarMid = loadImage("MB");
            }
            if (menuBarLeft == null) {
                menuBarLeft = loadImage("MBL");
            }
            if (menuBarRight == null) {
                menuBarRight = loadImage("MBR");
            }
            if (menuBar2Mid == null) {
                menuBar2Mid = loadImage("MB2");
            }
            if (menuBar2Left == null) {
                menuBar2Left = loadImage("MB2L");
            }
            if (menuBar2Right == null) {
                menuBar2Right = loadImage("MB2R");
            }
            if (cornerTopRight == null) {
                cornerTopRight = loadImage("C1");
            }
            if (cornerBottomLeft == null) {
                cornerBottomLeft = loadImage("C2");
            }
            if (cornerBottomRight == null) {
                cornerBottomRight = loadImage("C3");
            }
            logoImage = loadImage("LOGO");
            if (subLogo == null) {
                subLogo = loadImage("S_S0_F");
            }
            bgTop = loadImage("BG_W");
            bgBottom = loadImage("BG_D");
        }
        // Row actions: 31 returns to gameplay, 9 opens options, 23 opens the info menu, and 8 asks
        // for confirmation before leaving for the main menu. tick acts on these numbers in scene
        // 19.
        String[] menuItems = new String[4];
        menuItems[0] = getText(9);
        menuActions[0] = 31;
        menuItems[1] = getText(12);
        menuActions[1] = 9;
        menuItems[2] = getText(17);
        menuActions[2] = 23;
        menuItems[3] = getText(98);
        menuActions[3] = 8;
        // The list starts under the top background and logos; when bgTop exists, its height
        // replaces the margin-based start instead of adding to it.
        int listTop = topOffset + (sideMargin >> 1);
        if (bgTop != null) {
            listTop = bgTop.getHeight();
        }
        if (logoImage != null) {
            listTop += logoImage.getHeight();
        }
        if (subLogo != null) {
            listTop += subLogo.getHeight();
        }
        setupList(margin >> 1, listTop, screenWidth - margin, screenHeight - listTop - barHeight, menuItems, 3, 0, 0, 0, 1, 0, 1, menuBar2Mid, menuBarMid, true, true);
        setSoftKeys(3, -1, -1, false);
        // Set only after setupList and setSoftKeys, which do not depend on the scene.
        sceneId = 19;
    }

    /**
     * Shows a message in the text pane and enters dialog scene 28 in one of two modes. If
     * leftAction is 40, 30, 22 or 34, or rightAction is 19, there is no list: the soft keys are
     * the choices and nextScene keeps leftAction. Otherwise the non-empty labels become list rows
     * leading to leftAction and rightAction. tick tells the modes apart by selectedAction, which
     * each caller sets to match.
     */
    private void showDialog(String messageText, String leftLabel, String rightLabel, int leftAction, int rightAction, boolean reserved, boolean loadBackground) {
        // The bars are reloaded on every call because changeScene may have dropped them.
        menuBarMid = loadImage("MB");
        menuBarLeft = loadImage("MBL");
        menuBarRight = loadImage("MBR");
        menuBar2Mid = loadImage("MB2");
        menuBar2Left = loadImage("MB2L");
        menuBar2Right = loadImage("MB2R");
        clearKeys();
        firePressed = false;
        confirmPressed = false;
        selectPressed = false;
        if (leftAction == 40 || leftAction == 30 || leftAction == 22 || leftAction == 34 || rightAction == 19) {
            nextScene = leftAction;
            if (loadBackground) {
                bgTop = loadImage("BG_W");
                bgBottom = loadImage("BG_D");
            }
            if (leftLabel != "" && rightLabel != "") {
                setSoftKeys(1, 2, -1, false);
            } else if (leftLabel != "") {
                if (rightAction == 19) {
                    setSoftKeys(1, 2, -1, false);
                } else {
                    setSoftKeys(1, -1, -1, false);
                }
            } else {
                setSoftKeys(-1, 2, -1, false);
            }
        } else {
            int itemCount = 0;
            if (leftLabel != "") {
                itemCount++;
            }
            if (rightLabel != "") {
                itemCount++;
            }
            // With both labels the rows are leftLabel and rightLabel, with actions leftAction and
            // rightAction. With only the right label there is one row, rightLabel, acting as
            // rightAction.
            String[] dialogItems = new String[itemCount];
            int i = 0;
            if (leftLabel != "") {
                dialogItems[0] = leftLabel;
                i++;
                menuActions[0] = leftAction;
            }
            if (rightLabel != "") {
                dialogItems[i] = rightLabel;
                menuActions[i] = rightAction;
            }
            if (loadBackground) {
                bgTop = loadImage("BG_W");
                bgBottom = loadImage("BG_D");
            }
            byte listTop = bigFontCellHeight;
            setSoftKeys(3, -1, -1, false);
            // Full-screen list starting one big-font row down; selectedAction is the preselected
            // row, and setupList falls back to row 0 if it is past the end.
            setupList(0, listTop, screenWidth, screenHeight, dialogItems, 3, 0, 0, 0, 1, selectedAction, 0, menuBar2Mid, menuBarMid, true, false);
        }
        // The message fills the upper half of the screen, above the list rows.
        textPane.setup(messageText, margin >> 1, bigFontCellHeight, screenWidth - margin,
                (screenHeight >> 1) - (smallFontCellHeight >> 1), 0, 0, 1, 0);
        frameCounter = 0;
        sceneInitialized = true;
        sceneId = 28;
    }

    /**
     * Reads each font's header bytes (space width, cell height, cell width), then pairs of
     * character code and advance until a byte of -1, so code 255 can never be a glyph. Codes that
     * are not listed keep advance 0 and cell offset (0,0).
     */
    private void loadFonts() {
        smallFontImage = loadImage("FS1");
        SoundData fontReader = loadData("FS");
        smallSpaceWidth = fontReader.readByte();
        smallFontCellHeight = fontReader.readByte();
        smallFontAdvance = new byte[256];
        int column = 0;
        smallFontCellWidth = fontReader.readByte();
        smallFontOffsetX = new short[256];
        smallFontOffsetY = new short[256];
        for (int i = 0; i < 256; i++) {
            smallFontAdvance[i] = 0;
        }
        int c = 0;
        int rowY = 0;
        byte code;
        // glyphs are stored in columns: walk down a column, then move to the next one
        while (c != -1 && (code = fontReader.readByte()) != -1) {
            // With cell height 10 and a strip 30 pixels high, the first four glyphs get cells
            // (0,0), (0,10), (0,20) and (cellWidth,0).
            c = code & 0xff;
            smallFontAdvance[c] = fontReader.readByte();
            smallFontOffsetY[c] = (short) rowY;
            rowY += smallFontCellHeight;
            smallFontOffsetX[c] = (short) column;
            if (rowY >= smallFontImage.getHeight()) {
                rowY = 0;
                column += smallFontCellWidth;
            }
        }
        // Space gets its own advance, and its Y offset of 8000 shifts the strip so far up that
        // drawText's one-cell clip shows nothing for it.
        smallFontAdvance[32] = smallSpaceWidth;
        smallFontOffsetY[32] = 8000;
        bigFontImage = loadImage("FB1");
        SoundData bigReader = loadData("FB");
        bigSpaceWidth = bigReader.readByte();
        bigFontCellHeight = bigReader.readByte();
        bigFontAdvance = new byte[256];
        bigFontOffsetY = new short[256];
        bigFontCellWidth = bigReader.readByte();
        bigFontOffsetX = new short[256];
        int bigColumn = 0;
        for (int i = 0; i < 256; i++) {
            bigFontAdvance[i] = 0;
        }
        int bigChar = 0;
        int bigRowY = 0;
        byte bigCode;
        while (bigChar != -1 && (bigCode = bigReader.readByte()) != -1) {
            bigChar = bigCode & 0xff;
            bigFontAdvance[bigChar] = bigReader.readByte();
            bigFontOffsetY[bigChar] = (short) bigRowY;
            bigRowY += bigFontCellHeight;
            bigFontOffsetX[bigChar] = (short) bigColumn;
            if (bigRowY >= bigFontImage.getHeight()) {
                bigRowY = 0;
                bigColumn += bigFontCellWidth;
            }
        }
        bigFontAdvance[32] = bigSpaceWidth;
        bigFontOffsetY[32] = 8000;
        new FontStyle("smallfont-in", 0);
    }

    /**
     * Loads the texts for langIndex. The first call, with initial true, also allocates both arrays
     * and reads the 28 language labels, so it must come before any other call. Strings are read in
     * file order, so text n is the nth string of the file.
     */
    private void loadTexts(boolean initial) {
        if (initial) {
            texts = new String[274];
            menuLabels = new String[28];
            SoundData labelReader = loadData("L");
            for (int i = 0; i < 28; i++) {
                menuLabels[i] = labelReader.readString();
            }
        } else {
            textReader = null;
        }
        // Only indices 0..5 have a text file; these match the first six tags in langCodes.
        if (langIndex == 0) {
            textReader = loadData("T_EN");
        }
        if (langIndex == 1) {
            textReader = loadData("T_FR");
        }
        if (langIndex == 2) {
            textReader = loadData("T_DE");
        }
        if (langIndex == 3) {
            textReader = loadData("T_ES");
        }
        if (langIndex == 4) {
            textReader = loadData("T_PT");
        }
        if (langIndex == 5) {
            textReader = loadData("T_IT");
        }
        for (int n = 0; n < 274; n++) {
            texts[n] = textReader.readString();
        }
    }

    /**
     * Returns an empty string for -1, which setSoftKeys uses for absent keys; any other index must
     * be within 0..273.
     */
    public final String getText(int index) {
        String s = "";
        if (index == -1) {
            return s;
        }
        return texts[index];
    }

    /**
     * Draws s one glyph at a time. For each character it clips to one cell at the pen position and
     * draws the whole font strip shifted by that glyph's cell offsets, so only that glyph shows.
     * Fonts up to 4 use the big font, others the small one. The clip is left on the last glyph's
     * cell, so callers reset it before drawing anything else. Anchor 20 is Graphics.TOP |
     * Graphics.LEFT.
     */
    public final void drawText(Graphics graphics, String s, int x, int y, int spacing, int font, int align, int alignWidth) {
        Image fontImage = smallFontImage;
        byte cellHeight = smallFontCellHeight;
        byte[] advanceTable = smallFontAdvance;
        short[] offsetY = smallFontOffsetY;
        int length = s.length();
        if (length <= 0) {
            return;
        }
        byte cellWidth = smallFontCellWidth;
        short[] offsetX = smallFontOffsetX;
        if (font <= 4) {
            cellHeight = bigFontCellHeight;
            advanceTable = bigFontAdvance;
            offsetY = bigFontOffsetY;
            fontImage = bigFontImage;
            cellWidth = bigFontCellWidth;
            offsetX = bigFontOffsetX;
        }
        // 20.12 fixed-point pen advance
        int step = spacing << 12;
        // alignWidth is the free space, not the box width. Align 1 moves right by half of it,
        // which centers when callers pass the width minus the text width, and align 2 moves right
        // by all of it. Align 3 spreads it across the gaps: 30 spare pixels over 4 characters adds
        // (30 << 12) / 3, that is 10 pixels, to each gap.
        if (align == 1) {
            x += alignWidth >> 1;
        } else if (align == 2) {
            x += alignWidth;
        } else if (align == 3 && length > 1) {
            step += (alignWidth << 12) / (length - 1);
            if (step < 0) {
                step = 0;
            }
        }
        int penX = x << 12;
        for (int charIndex = 0; charIndex < length; charIndex++) {
            // Only the low 8 bits of each char pick the glyph, matching the 256-entry tables.
            int code = s.charAt(charIndex) & 0xFF;
            int charX = penX >> 12;
            graphics.setClip(charX, y, cellWidth, cellHeight);
            graphics.drawImage(fontImage, charX - offsetX[code], y - offsetY[code], 20);
            // A code missing from the tables advances by 0 and shows whatever lies in the strip's
            // first cell.
            penX += (advanceTable[code] << 12) + step;
        }
    }

    /**
     * Splits text into lines no wider than width, using the same break logic twice. The first pass
     * only counts lines so the array can be sized, and the second builds them, so any change must
     * be made to both loops alike. Lines break at the last space before an overflow and at "\N" (a
     * backslash followed by N). Fonts below 8 measure with the big font and ignore spacing.
     */
    public final String[] wrapText(String text, int width, int font, int spacing, int align) {
        int charSpacing = spacing;
        byte[] advanceTable = smallFontAdvance;
        if (font < 8) {
            advanceTable = bigFontAdvance;
            charSpacing = 0;
        }
        int length = text.length();
        int lineW = 0;
        int wordPos = -1;
        int wordWidth = 0;
        int count = 0;
        boolean lineBreak = false;
        // first pass counts the lines
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            byte glyphW = advanceTable[c & 0xFF];
            // Overflow is tested at each space: if the line so far is already too wide and an
            // earlier space exists, i goes back to that space and the line ends there. With
            // 5-pixel glyphs and width 20, "aa bb cc" becomes "aa", "bb", "cc". At the space after
            // "bb" the width is 25, so the loop rewinds to the space after "aa".
            if (c == ' ') {
                if (wordPos != -1) {
                    if (lineW > width) {
                        lineBreak = true;
                        i = wordPos;
                        lineW = wordWidth;
                        wordPos = -1;
                    } else {
                        wordPos = i;
                        wordWidth = lineW;
                    }
                } else {
                    wordPos = i;
                    wordWidth = lineW;
                }
            } else if (i == length - 1) {
                if (wordPos != -1 && lineW + glyphW > width) {
                    lineBreak = true;
                    i = wordPos;
                    lineW = wordWidth;
                    wordPos = -1;
                }
            } else if (c == '\\' && i < length - 1 && text.charAt(i + 1) == 'N') {
                if (lineW > width && wordPos != -1) {
                    lineBreak = true;
                    i = wordPos;
                    lineW = wordWidth;
                    wordPos = -1;
                } else {
                    lineBreak = true;
                    i++;
                    wordPos = -1;
                }
            }
            // A line is counted when a break was taken or the text ended, and the width then
            // starts again from 0.
            int nextW;
            if (!lineBreak && i != length - 1) {
                nextW = lineW + glyphW;
            } else {
                count++;
                nextW = 0;
                lineBreak = false;
            }
            // charSpacing is added after every character, including the one that ends a line.
            lineW = nextW + charSpacing;
        }
        String[] result = new String[count];
        lineW = 0;
        int lineStart = 0;
        int nextStart = 0;
        wordPos = -1;
        wordWidth = 0;
        int k = 0;
        String buf = "";
        // second pass builds the lines
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            byte glyphW = advanceTable[c & 0xFF];
            if (c == ' ') {
                if (wordPos != -1) {
                    if (lineW > width) {
                        lineBreak = true;
                        // buf holds the text since lineStart, so cutting it to wordPos - lineStart
                        // characters keeps everything before the space. The space and the word
                        // after it are dropped, and the rewound loop reads that word again.
                        // nextStart = wordPos + 1 starts the next line after the space.
                        int end = wordPos - 1;
                        nextStart = wordPos + 1;
                        i = wordPos;
                        lineW = wordWidth;
                        wordPos = -1;
                        buf = buf.substring(0, end - lineStart + 1);
                    } else {
                        wordPos = i;
                        wordWidth = lineW;
                    }
                } else {
                    wordPos = i;
                    wordWidth = lineW;
                }
            } else if (i == length - 1) {
                if (wordPos != -1 && lineW + glyphW > width) {
                    lineBreak = true;
                    int end = wordPos - 1;
                    nextStart = wordPos;
                    i = wordPos;
                    lineW = wordWidth;
                    wordPos = -1;
                    buf = buf.substring(0, end - lineStart + 1);
                }
            } else if (c == '\\' && i < length - 1 && text.charAt(i + 1) == 'N') {
                if (lineW > width && wordPos != -1) {
                    lineBreak = true;
                    int end = wordPos - 1;
                    nextStart = wordPos + 1;
                    i = wordPos;
                    lineW = wordWidth;
                    wordPos = -1;
                    buf = buf.substring(0, end - lineStart + 1);
                } else {
                    lineBreak = true;
                    // The next line begins after the two characters of "\N".
                    nextStart = i + 2;
                    i++;
                    wordPos = -1;
                }
            }
            int nextW;
            if (!lineBreak && i != length - 1) {
                buf = buf + c;
                nextW = lineW + glyphW;
            } else {
                // A forced break does not keep the character that caused it, but the last
                // character of the text is always kept.
                if (!lineBreak) {
                    buf = buf + c;
                }
                result[k] = buf;
                k++;
                nextW = 0;
                lineBreak = false;
                lineStart = nextStart;
                buf = "";
            }
            lineW = nextW + charSpacing;
        }
        return result;
    }

    /**
     * Width of text drawn with the given spacing: the sum of the advances plus spacing between
     * characters. "AB" with advances 6 and 7 and spacing 1 gives 14; an empty string gives
     * -spacing.
     */
    public final int measureText(String text, int spacing, boolean big) {
        int length = text.length();
        int width = (length - 1) * spacing;
        if (big) {
            for (int i = 0; i < length; i++) {
                width += bigFontAdvance[text.charAt(i) & 255];
            }
        } else {
            for (int i = 0; i < length; i++) {
                width += smallFontAdvance[text.charAt(i) & 255];
            }
        }
        return width;
    }

    /**
     * Places the first character at x and returns the characters that start at or right of 0,
     * stopping before the first one that would go past maxWidth. Characters left of 0 are skipped
     * without using width, which is how paintList cuts the scrolled-off front of a wide item. With
     * x = -10 and advances of 6, the characters at -10 and -4 are dropped and the one at 2 is
     * kept.
     */
    public final String clipText(String text, int x, int spacing, int font, int maxWidth) {
        byte[] charWidthTable = smallFontAdvance;
        int numChars = text.length();
        if (numChars <= 0) {
            return "";
        }
        String buffer = "";
        if (font <= 4) {
            charWidthTable = bigFontAdvance;
        }
        for (int i = 0; i < numChars; i++) {
            char c = text.charAt(i);
            int advance = charWidthTable[c & 0xFF] + spacing;
            if (x >= 0) {
                if ((maxWidth -= advance) < 0) {
                    return buffer;
                }
                buffer = buffer + c;
            }
            x += advance;
        }
        return buffer;
    }

    /**
     * Returns the X where the first character at or right of 0 starts, or 0 when there is none.
     * paintList adds it to the row's text X so that the text clipText cut is drawn where it would
     * have been. With x = -10 and advances of 6, it returns 2.
     */
    public final int fitTextWidth(String text, int x, int spacing, int font) {
        byte[] charWidthTable = smallFontAdvance;
        int numChars = text.length();
        if (numChars <= 0) {
            return 0;
        }
        if (font <= 4) {
            charWidthTable = bigFontAdvance;
        }
        for (int i = 0; i < numChars; i++) {
            char c = text.charAt(i);
            int advance = charWidthTable[c & 0xFF] + spacing;
            if (x >= 0) {
                return x;
            }
            x += advance;
        }
        return 0;
    }

    /**
     * Switches to newSceneId. It drops most images, collects garbage, resets the frame and load
     * counters and the soft keys, then loads what the new scene draws and builds its list or text
     * pane. Each call sleeps about 600 ms in all, and sceneReady is false until the work is done.
     * Scenes 19 and 28 are set up by showGameMenu and showDialog, which write sceneId directly
     * instead.
     */
    private void changeScene(int newSceneId) {
        sceneReady = false;
        try {
            Thread.sleep(500L);
        } catch (Exception e) {
        }
        // sceneId is set before the loads so that the checks below see the new scene.
        sceneId = newSceneId;
        achIcons = null;
        frameTopCenter = null;
        frameTopLeft = null;
        frameTopRight = null;
        frameCenterLeft = null;
        frameCenterRight = null;
        frameBottomRight = null;
        frameBottomLeft = null;
        frameBottomCenter = null;
        loadingBarImage = null;
        // The corner decorations are kept for every scene except gameplay (31), which also drops
        // them further down.
        if (sceneId != 31) {
            if (cornerTopRight == null) {
                cornerTopRight = loadImage("C1");
            }
            if (cornerBottomLeft == null) {
                cornerBottomLeft = loadImage("C2");
            }
            if (cornerBottomRight == null) {
                cornerBottomRight = loadImage("C3");
            }
        }
        menuBarMid = null;
        menuBarLeft = null;
        menuBarRight = null;
        menuBar2Mid = null;
        menuBar2Left = null;
        menuBar2Right = null;
        wrappedLines = null;
        clearKeys();
        System.gc();
        try {
            Thread.sleep(100L);
        } catch (Exception e) {
        }
        System.gc();
        frameCounter = 0;
        loadStep = 0;
        setSoftKeys(-1, -1, -1, false);
        // A pending transition stops here with scene 7 and its center label. The real setup of
        // newSceneId happens when scene 7 calls changeScene again, with the flag now clear.
        if (transitionPending) {
            transitionPending = false;
            returnScene = newSceneId;
            sceneId = 7;
            setSoftKeys(-1, -1, 10, true);
            sceneReady = true;
            return;
        }
        // These scenes call paintPanel, which needs all eight frame tiles.
        if (sceneId == 33 || sceneId == 27 || sceneId == 13 || sceneId == 14 || sceneId == 39
                || sceneId == 35 || sceneId == 36 || sceneId == 40) {
            if (frameTopCenter == null) {
                frameTopCenter = loadImage("FR_UC");
            }
            if (frameTopLeft == null) {
                frameTopLeft = loadImage("FR_UL");
            }
            if (frameTopRight == null) {
                frameTopRight = loadImage("FR_UR");
            }
            if (frameCenterLeft == null) {
                frameCenterLeft = loadImage("FR_CL");
            }
            if (frameCenterRight == null) {
                frameCenterRight = loadImage("FR_CR");
            }
            if (frameBottomRight == null) {
                frameBottomRight = loadImage("FR_DR");
            }
            if (frameBottomLeft == null) {
                frameBottomLeft = loadImage("FR_DL");
            }
            if (frameBottomCenter == null) {
                frameBottomCenter = loadImage("FR_DC");
            }
        }
        // Tip images never outlive one scene change; scene 33 reloads them below.
        if (tipImages != null) {
            for (int i = 0; i < 8; i++) {
                tipImages[i] = null;
            }
            tipImages = null;
        }
        if (sceneId != 31) {
            if (logoImage == null) {
                logoImage = loadImage("LOGO");
            }
            if (subLogo == null) {
                subLogo = loadImage("S_S0_F");
            }
        } else {
            logoImage = null;
        }
        // The boot, splash, title and gameplay scenes draw their own backgrounds; every other
        // scene gets the backgrounds and both sets of list bars.
        switch (sceneId) {
            case 1:
            case 3:
            case 5:
            case 31:
                break;
            default:
                bgTop = loadImage("BG_W");
                bgBottom = loadImage("BG_D");
                menuBarMid = loadImage("MB");
                menuBarLeft = loadImage("MBL");
                menuBarRight = loadImage("MBR");
                menuBar2Mid = loadImage("MB2");
                menuBar2Left = loadImage("MB2L");
                menuBar2Right = loadImage("MB2R");
                topOffset = 40;
                // With barHeight 16 this makes headerHeight 32.
                headerHeight = topOffset - (barHeight >> 1);
                if (headerHeight < 0) {
                    headerHeight = 0;
                }
                break;
        }
        if (sceneId != 24) {
            // Loading scene: it picks a tip, lays out the tip text under its image and disposes of
            // any earlier gameplay screen. It also clears assetsCached so that tick rebuilds
            // everything step by step.
            if (sceneId == 33) {
                setSoftKeys(-1, -1, -1, false);
                softKeysVisible = false;
                if (tipImages == null) {
                    tipImages = new Image[8];
                    for (int i = 0; i < 8; i++) {
                        tipImages[i] = loadImage("TIP_0" + i);
                    }
                }
                // linear congruential step picks a random loading tip
                seed *= 12345;
                seed += 1103515245;
                // Masking clears the sign bit, so the remainder and tipIndex stay within 0..7 and
                // the tip text is one of 87..94.
                tipIndex = (seed & 0xFFFFFFF) % 8;
                String tipText = getText(87 + tipIndex);
                int tipY = topOffset + (smallFontCellHeight >> 2);
                if (tipImages[tipIndex] != null) {
                    tipY += tipImages[tipIndex].getHeight() + smallFontCellHeight;
                }
                textPane.setup(tipText, (margin >> 1) + 4, tipY, screenWidth - margin - 8, screenHeight - tipY - (smallFontCellHeight << 2), 8, 0, 1, 0);
                if (gameEngine != null) {
                    gameEngine.tickChildren();
                    gameEngine = null;
                }
                try {
                    System.gc();
                } catch (Exception e) {
                }
                assetsCached = false;
            } else if (sceneId == 31) {
                titleImage = null;
                bgTop = null;
                bgBottom = null;
                fallbackScene = sceneId;
                exitRequested = false;
                logoImage = null;
                achIcons = null;
                subLogo = null;
                cornerTopRight = null;
                cornerBottomLeft = null;
                cornerBottomRight = null;
                if (soundMode == 1) {
                    playMenuMusic(0);
                }
            } else if (sceneId == 1) {
                loadFonts();
                String codeList;
                if ((codeList = midlet.getAppProperty("C2M-LangList")) != null && codeList.length() != 0) {
                    for (int i = 0; i < langCodes.length; i++) {
                        if (codeList.indexOf(langCodes[i]) == -1 && (i > 0 || codeList.indexOf("en-US") == -1)) {
                            langCodes[i] = null;
                        }
                    }
                }
                String defaultUrl;
                if (langCodes[0] != null && ((defaultUrl = midlet.getAppProperty("C2M-URL-" + langCodes[0])) == null
                        || defaultUrl.length() == 0)) {
                    langCodes[0] = "en-US";
                }
                langCodes[6] = null;
                langIndex = 0;
                bgTop = loadImage("BG_W");
                bgBottom = loadImage("BG_D");
                loadingBarImage = loadImage("L1");
            } else if (sceneId == 2) {
                int itemCount = 0;
                if (langCodes[0] != null) {
                    itemCount++;
                }
                if (langCodes[1] != null) {
                    itemCount++;
                }
                if (langCodes[2] != null) {
                    itemCount++;
                }
                if (langCodes[3] != null) {
                    itemCount++;
                }
                if (langCodes[4] != null) {
                    itemCount++;
                }
                if (langCodes[5] != null) {
                    itemCount++;
                }
                if (itemCount < 2) {
                    langIndex = 0;
                    for (int i = 0; i < langCodes.length; i++) {
                        if (langCodes[i] != null) {
                            langIndex = i;
                        }
                    }
                    savedLangIndex = langIndex;
                    registers[1] = 1;
                    registers[2] = langIndex;
                    resetKeys();
                    loadTexts(false);
                    showDialog(getText(0), getText(1), getText(2), 6, 38, true, true);
                    return;
                }
                // Row actions are language indices, and the labels are every fourth entry of
                // menuLabels.
                String[] menuItems = new String[itemCount];
                int i = 0;
                if (langCodes[0] != null) {
                    menuActions[0] = 0;
                    i++;
                    menuItems[0] = menuLabels[0];
                }
                if (langCodes[1] != null) {
                    menuActions[i] = 1;
                    menuItems[i++] = menuLabels[4];
                }
                if (langCodes[2] != null) {
                    menuActions[i] = 2;
                    menuItems[i++] = menuLabels[8];
                }
                if (langCodes[3] != null) {
                    menuActions[i] = 3;
                    menuItems[i++] = menuLabels[12];
                }
                if (langCodes[4] != null) {
                    menuActions[i] = 4;
                    menuItems[i++] = menuLabels[16];
                }
                if (langCodes[5] != null) {
                    menuActions[i] = 5;
                    menuItems[i] = menuLabels[20];
                }
                // Preselects the row of the current language; selectActionIndex writes that row
                // into selectedAction, which setupList reads below.
                selectActionIndex(langIndex);
                // savedLangIndex of -1 means no language has been chosen yet, so the back key is
                // left out.
                if (savedLangIndex != -1) {
                    setSoftKeys(3, 7, -1, false);
                } else {
                    setSoftKeys(3, -1, -1, false);
                }
                int listTop = 0;
                if (bgTop != null) {
                    listTop = bgTop.getHeight();
                }
                if (logoImage != null) {
                    listTop += logoImage.getHeight();
                }
                if (subLogo != null) {
                    listTop += subLogo.getHeight();
                }
                setupList(0, listTop, screenWidth, screenHeight - listTop - barHeight, menuItems, 3, 0, 0, 0, 1, selectedAction, 0, menuBar2Mid, menuBarMid, true, false);
            }
        }
        if (sceneId == 3) {
            titleImage = loadImage("L2");
            bgTop = null;
            bgBottom = null;
            if (titleImage == null) {
                loadFonts();
            }
        } else if (sceneId == 6) {
            if (registers[3] == 0) {
                soundMode = 1;
                registers[3] = soundMode;
            } else {
                soundMode = registers[3];
            }
        } else if (sceneId == 38) {
            if (registers[3] == 0) {
                soundMode = 1;
                registers[3] = soundMode;
            } else {
                soundMode = registers[3];
            }
        } else if (sceneId == 5) {
            titleImage = loadImage("T1");
            bgTop = null;
            bgBottom = null;
            if (titleImage == null) {
                changeScene(8);
            }
            playMenuMusic(0);
        } else if (sceneId == 8) {
            previousScene = 8;
            returnToGameMenu = false;
            playMenuMusic(0);
            // The old gameplay screen is discarded here, so the next game starts from a fresh
            // load.
            if (gameEngine != null) {
                gameEngine.tickChildren();
                gameEngine = null;
            }
            int itemCount = 0;
            itemCount++;
            // Five fixed rows, plus one when purchase is available.
            boolean buyEnabled = isPurchaseAvailable();
            if (buyEnabled) {
                itemCount++;
            }
            itemCount++;
            itemCount++;
            itemCount++;
            itemCount++;
            String[] menuItems = new String[itemCount];
            int i = 0;
            menuItems[0] = getText(95);
            menuActions[i++] = 24;
            menuItems[1] = getText(12);
            menuActions[i++] = 9;
            menuItems[2] = getText(17);
            menuActions[i++] = 23;
            menuItems[3] = getText(18);
            menuActions[i++] = 13;
            if (buyEnabled) {
                menuItems[4] = getDisplayLabel();
                menuActions[i++] = 34;
            }
            menuItems[i] = getText(36);
            menuActions[i] = 22;
            // When coming back from a submenu, selectedAction holds that submenu's action, so its
            // row is selected again.
            selectActionIndex(selectedAction);
            int menuTop = topOffset >> 3;
            if (bgTop != null) {
                menuTop = bgTop.getHeight();
            }
            if (logoImage != null) {
                menuTop += logoImage.getHeight();
            }
            if (subLogo != null) {
                menuTop += subLogo.getHeight();
            }
            // In demo mode the list moves down one row to leave room for the label that
            // paintBackdrop draws.
            if (demoMode) {
                menuTop += bigFontCellHeight;
            }
            setupList(0, menuTop, screenWidth, screenHeight - menuTop - barHeight, menuItems, 3, 0, 0, 0, 1, selectedAction, 1, menuBar2Mid, menuBarMid, true, true);
            setSoftKeys(3, -1, -1, false);
        } else if (sceneId == 27) {
            setSoftKeys(-1, 3, -1, false);
            byte rowH = bigFontCellHeight;
            String[] wrappedText = wrapText(getText(99) + " " + 100 + " " + getText(100) + ".", screenWidth - (margin << 1) - margin, 0, 0, 0);
            nameEntryHeight = wrappedText.length * rowH + (rowH << 3) - rowH - (rowH >> 1);
            nameCursor = 0;
            String defaultName = getText(26);
            // Fills the six places with spaces, then copies at most six characters of the default
            // name text.
            for (int i = 0; i < 6; i++) {
                nameBuffer[i] = ' ';
            }
            for (int i = 0; i < defaultName.length(); i++) {
                if (i < 6) {
                    nameBuffer[i] = defaultName.charAt(i);
                }
            }
            // Looks up the cursor's character in cursorCharset, with a space searched as '@'; a
            // character not in the set leaves index 0.
            cursorChar = nameBuffer[nameCursor];
            if (32 == cursorChar) {
                cursorChar = 64;
            }
            cursorCharIndex = 0;
            for (int i = 0; i < cursorCharset.length; i++) {
                if (cursorChar == cursorCharset[i]) {
                    cursorCharIndex = i;
                }
            }
        } else if (sceneId == 21) {
            setSoftKeys(-1, 7, -1, false);
            listScroll = 0;
        } else if (sceneId == 36) {
            achIndex = 0;
            achIcons = new Image[26];
            for (int i = 0; i < 26; i++) {
                String name = (i + 4) + "";
                if (i < 6) {
                    name = "0" + (i + 4);
                }
                achIcons[i] = loadImage("ACH_" + name);
            }
            String title = getText(43 + achIndex);
            String body = getText(63 + achIndex);
            int textH = screenHeight / 3;
            int spaceH = screenHeight - margin - (textH << 1);
            byte rowH = bigFontCellHeight;
            // Of two thirds of the content height, less two rows, whatever is left after three
            // text rows and one icon is split into thirds; the result is never negative.
            listGap = (2 * (screenHeight - headerHeight - barHeight - margin - (rowH << 1)) / 3 - (rowH * 3 + achIcons[achIndex].getHeight())) / 3;
            if (listGap < 0) {
                listGap = 0;
            }
            // Title and body of achievement 0; titles are texts 43..55 and bodies are texts
            // 63..75.
            wrappedLines = wrapText(title, screenWidth - (margin << 2), 0, 0, 1);
            textPane.setup(body, margin, (textH << 1) - smallFontCellHeight, screenWidth - (margin << 1), spaceH + (smallFontCellHeight >> 1) + (rowH >> 1), 8, 0, 1, 0);
            setSoftKeys(-1, 7, -1, false);
        } else if (sceneId == 20) {
            setSoftKeys(3, 7, -1, false);
            String[] menuItems = new String[2];
            menuItems[0] = getText(24);
            menuActions[0] = 21;
            menuItems[1] = getText(40);
            menuActions[1] = 36;
            int listTop = topOffset >> 3;
            if (bgTop != null) {
                listTop = bgTop.getHeight();
            }
            if (logoImage != null) {
                listTop += logoImage.getHeight();
            }
            if (subLogo != null) {
                listTop += subLogo.getHeight();
            }
            selectActionIndex(selectedAction);
            setupList(sideMargin >> 1, listTop, screenWidth - sideMargin, screenHeight - listTop - barHeight, menuItems, 3, 0, 0, 0, 1, selectedAction, 1, menuBar2Mid, menuBarMid, true, true);
        } else if (sceneId == 9) {
            playMenuMusic(0);
            int itemCount = 0;
            itemCount++;
            itemCount++;
            int langLen = 0;
            for (int i = 0; i < langCodes.length; i++) {
                if (langCodes[i] != null) {
                    langLen++;
                }
            }
            if (langLen > 1) {
                itemCount++;
            }
            String[] menuItems = new String[itemCount];
            if (!soundOn) {
                menuItems[0] = getText(13) + " " + getText(16);
            } else {
                menuItems[0] = soundMode == 1 ? getText(14) : getText(15);
            }
            menuActions[0] = 6;
            menuItems[1] = getText(24);
            menuActions[1] = 20;
            if (langLen > 1) {
                menuItems[2] = getText(35);
                menuActions[2] = 2;
            }
            int listTop = topOffset >> 3;
            if (bgTop != null) {
                listTop = bgTop.getHeight();
            }
            if (logoImage != null) {
                listTop += logoImage.getHeight();
            }
            if (subLogo != null) {
                listTop += subLogo.getHeight();
            }
            selectActionIndex(selectedAction);
            setupList(sideMargin >> 1, listTop, screenWidth - sideMargin, screenHeight - listTop - barHeight, menuItems, 3, 0, 0, 0, 1, selectedAction, 1, menuBar2Mid, menuBarMid, true, true);
            setSoftKeys(3, 7, -1, false);
        } else if (sceneId == 13) {
            setSoftKeys(-1, 7, -1, false);
            String aboutBody = midlet.getAppProperty("MIDlet-Name").toUpperCase() + "\\N" + getText(86) + " "
                    + midlet.getAppProperty("MIDlet-Version").toUpperCase() + "\\N\\N";
            if (demoMode) {
                aboutBody = aboutBody + getText(27) + "\\N\\N";
            }
            String aboutOne = aboutBody + getText(21);
            // Wraps once only to test widths. If any line is still wider than the screen minus the
            // margin, a forced break goes after every '@' so long unbroken words can split.
            String[] aboutTextTest = wrapText(aboutOne, screenWidth, 16, 0, 3);
            boolean tooWide = false;
            for (int i = 0; i < aboutTextTest.length; i++) {
                if (measureText(aboutTextTest[i], 0, false) > screenWidth - margin) {
                    tooWide = true;
                }
            }
            String aboutCleanText = "";
            if (tooWide) {
                // break long addresses after the '@'
                for (int i = 0; i < aboutOne.length(); i++) {
                    if (aboutOne.charAt(i) == '@') {
                        aboutCleanText = aboutCleanText + "@\\N";
                    } else {
                        aboutCleanText = aboutCleanText + aboutOne.charAt(i);
                    }
                }
            } else {
                aboutCleanText = aboutOne;
            }
            // Only the first <V> is replaced, by the uppercased vendor property.
            String aboutFinal = replaceTag(aboutCleanText, "<V>", midlet.getAppProperty("MIDlet-Vendor").toUpperCase(), false);
            textPane.setup(aboutFinal, margin, topOffset + smallFontCellHeight, screenWidth - (margin << 1), screenHeight - topOffset - barHeight - (smallFontCellHeight << 1), 8, 0, 1, 0);
        } else if (sceneId == 14) {
            setSoftKeys(-1, 7, -1, false);
            String aboutUsBody = getText(38);
            textPane.setup(aboutUsBody, margin, topOffset + smallFontCellHeight, screenWidth - (margin << 1), screenHeight - topOffset - barHeight - (smallFontCellHeight << 1), 8, 0, 1, 0);
        } else if (sceneId == 39) {
            setSoftKeys(-1, 7, -1, false);
            String moreGamesBody = getText(39);
            String moreGamesActive = replaceTag(moreGamesBody, "<A>", "<AE>", true);
            int itemCount = 0;
            for (int i = 0; i < langCodes.length; i++) {
                if (langCodes[i] != null) {
                    itemCount++;
                }
            }
            if (itemCount > 1) {
                moreGamesActive = moreGamesActive + replaceTag(moreGamesBody, "<OL>", "<OLE>", true);
            }
            moreGamesActive = moreGamesActive + replaceTag(moreGamesBody, "<HS>", "<HSE>", true);
            moreGamesActive = moreGamesActive + replaceTag(moreGamesBody, "<T>", "<TE>", true);
            moreGamesActive = moreGamesActive + replaceTag(moreGamesBody, "<D>", "<DE>", true);
            moreGamesActive = moreGamesActive + "\\N";
            moreGamesActive = moreGamesActive + replaceTag(moreGamesBody, "<H>", "<HE>", true);
            if (isPurchaseAvailable()) {
                moreGamesActive = moreGamesActive + getDisplayLabel();
                String purchaseText = getText(29);
                int purchaseIndex = purchaseText.indexOf('*');
                // Text 29 holds two variants split by '*': demo mode takes the part after it, the
                // full game the part before it.
                String purchaseLabel = purchaseText.substring(demoMode ? purchaseIndex + 1 : 0, demoMode ? purchaseText.length() : purchaseIndex);
                moreGamesActive = moreGamesActive + " - " + purchaseLabel + "\\N";
            }
            moreGamesActive = moreGamesActive + replaceTag(moreGamesBody, "<E>", "<EE>", true);
            textPane.setup(moreGamesActive, margin, topOffset + smallFontCellHeight, screenWidth - (margin << 1), screenHeight - topOffset - barHeight - (smallFontCellHeight << 1), 8, 0, 1, 0);
        } else if (sceneId == 35) {
            setSoftKeys(-1, 7, -1, false);
            String creditsBody = getText(96);
            textPane.setup(creditsBody, margin, topOffset + smallFontCellHeight, screenWidth - (margin << 1), screenHeight - topOffset - barHeight - (smallFontCellHeight << 1), 8, 0, 1, 0);
        } else if (sceneId == 23) {
            setSoftKeys(3, 7, -1, false);
            String[] menuItems = new String[3];
            menuItems[0] = getText(82);
            menuActions[0] = 35;
            menuItems[1] = getText(80);
            menuActions[1] = 14;
            menuItems[2] = getText(81);
            menuActions[2] = 39;
            int listTop = topOffset >> 3;
            if (bgTop != null) {
                listTop = bgTop.getHeight();
            }
            if (logoImage != null) {
                listTop += logoImage.getHeight();
            }
            if (subLogo != null) {
                listTop += subLogo.getHeight();
            }
            selectActionIndex(selectedAction);
            setupList(sideMargin >> 1, listTop, screenWidth - sideMargin, screenHeight - listTop - barHeight, menuItems, 3, 0, 0, 0, 1, selectedAction, 1, menuBar2Mid, menuBarMid, true, true);
        } else if (sceneId == 15) {
            String freeBody = getText(261);
            boolean buyEnabled = isPurchaseAvailable();
            if (buyEnabled) {
                freeBody = freeBody + "\\N\\N" + getText(262);
            }
            setSoftKeys(buyEnabled ? 34 : -1, 5, -1, false);
            stopMusic();
            textPane.setup(freeBody, margin + 2, barHeight, screenWidth - (margin << 1) - 4, screenHeight - (barHeight << 1) - barHeight, 0, 0, 1, 0);
        } else if (sceneId == 40) {
            String purchaseBody = getText(32);
            int star = purchaseBody.indexOf('*');
            int hash = purchaseBody.indexOf('#');
            boolean hasFreePack = isPurchaseAvailable();
            String purchaseStr = purchaseBody.substring(0, star)
                    + purchaseBody.substring((hasFreePack ? star : hash) + 1, hasFreePack ? hash : purchaseBody.length());
            textPane.setup(purchaseStr, margin, barHeight, screenWidth - (margin << 1), screenHeight - (barHeight << 1), 16, 0, 1, 0);
            // The right key label is text 7 when the screen was opened from the main menu and text
            // 5 otherwise.
            setSoftKeys(hasFreePack ? 34 : -1, previousScene == 8 ? 7 : 5, -1, false);
            stopMusic();
        } else if (sceneId == 30) {
            stopMusic();
            titleImage = loadImage("L2");
            int paneHeight = titleImage.getHeight();
            bgTop = null;
            bgBottom = null;
            textPane.setup("c 2011 SAMPLE STUDIO, INC\\NWWW.SAMPLESTUDIO.EXAMPLE", 1, paneHeight + 1, screenWidth - 2, screenHeight - paneHeight - barHeight - 2, 8, 0, 1, 0);
        } else if (sceneId == 34) {
            stopMusic();
            try {
                midlet.platformRequest(midlet.getAppProperty("C2M-URL-" + langCodes[langIndex]));
                exitGame();
            } catch (Throwable t) {
                exitGame();
            }
        } else if (sceneId == 22) {
            resetKeys();
            stopMusic();
            exitGame();
        }
        sceneReady = true;
    }

    /**
     * Stops and releases the player at activeMusic, ignoring any failure, and records that
     * nothing is playing.
     */
    private void stopMusic() {
        if (activeMusic != -1) {
            try {
                if (activeMusic < musicPlayers.length && musicPlayers != null && musicPlayers[activeMusic] != null) {
                    musicPlayers[activeMusic].stopAndRelease();
                }
            } catch (Throwable t) {
            }
            activeMusic = -1;
        }
    }

    /**
     * Starts the menu loop only in soundMode 1 with sound on. If the loop is already playing it
     * returns, so the many calls from different scenes do not restart it.
     */
    private void playMenuMusic(int soundId) {
        if (0 == activeMusic) {
            return;
        }
        stopMusic();
        if (activeMusic == -1 && soundMode == 1 && soundOn) {
            musicPlayers[0].playLooped(-1);
            activeMusic = 0;
        }
    }

    /**
     * Stops the effect started last, then starts the given effect only when soundMode is 2 and
     * sound is on; otherwise activeEffect becomes -1. Every player failure is caught, so a
     * broken sound never stops the game.
     */
    public final void playEffect(int effect) {
        int oldSlot = activeEffect;
        if (activeEffect > -1) {
            try {
                if (oldSlot == 0) {
                    soundEffect0.stop();
                }
                if (oldSlot == 1) {
                    soundEffect1.stop();
                }
                if (oldSlot == 2) {
                    soundEffect2.stop();
                }
                if (oldSlot == 3) {
                    soundEffect3.stop();
                }
                if (oldSlot == 4) {
                    soundEffect4.stop();
                }
                if (oldSlot == 5) {
                    soundEffect5.stop();
                }
                if (oldSlot == 6) {
                    soundEffect6.stop();
                }
                if (oldSlot == 7) {
                    soundEffect7.stop();
                }
                if (oldSlot == 8) {
                    soundEffect8.stop();
                }
                if (oldSlot == 9) {
                    soundEffect9.stop();
                }
                if (oldSlot == 10) {
                    soundEffect10.stop();
                }
                if (oldSlot == 11) {
                    soundEffect11.stop();
                }
                if (oldSlot == 12) {
                    soundEffect12.stop();
                }
                if (oldSlot == 13) {
                    soundEffect13.stop();
                }
            } catch (Throwable t) {
            }
        }
        try {
            if (soundMode == 2 && soundOn) {
                if (effect == 0) {
                    soundEffect0.start();
                }
                if (effect == 1) {
                    soundEffect1.start();
                }
                if (effect == 2) {
                    soundEffect2.start();
                }
                if (effect == 3) {
                    soundEffect3.start();
                }
                if (effect == 4) {
                    soundEffect4.start();
                }
                if (effect == 5) {
                    soundEffect5.start();
                }
                if (effect == 6) {
                    soundEffect6.start();
                }
                if (effect == 7) {
                    soundEffect7.start();
                }
                if (effect == 8) {
                    soundEffect8.start();
                }
                if (effect == 9) {
                    soundEffect9.start();
                }
                if (effect == 10) {
                    soundEffect10.start();
                }
                if (effect == 11) {
                    soundEffect11.start();
                }
                if (effect == 12) {
                    soundEffect12.start();
                }
                if (effect == 13) {
                    soundEffect13.start();
                }
                activeEffect = effect;
                return;
            }
            activeEffect = -1;
        } catch (Throwable t) {
        }
    }

    /**
     * Called when the app is hidden. Gameplay is replaced by the in-game menu so it does not run
     * unseen, and most screens from 8 upwards, except loading, are marked paused.
     */
    public final void onHide() {
        clearKeys();
        stopMusic();
        if (sceneId == 31) {
            pauseRequested = false;
            showGameMenu();
            return;
        }
        if (sceneId == 19) {
            pauseRequested = false;
            return;
        }
        if (sceneId != 19 && sceneId != 33 && sceneId >= 8 && sceneId != 31 && sceneId != 19 && sceneId != 33) {
            paused = true;
        }
    }

    /**
     * On return, the same screens are paused, and gameplay, if still current, is replaced by the
     * in-game menu.
     */
    public final void onShow() {
        stopMusic();
        if (sceneId >= 8 && sceneId != 31 && sceneId != 19 && sceneId != 33) {
            paused = true;
        }
        if (sceneId == 31) {
            pauseRequested = false;
            showGameMenu();
            sceneId = 19;
            return;
        }
        if (sceneId == 19) {
            pauseRequested = false;
        }
    }

    /**
     * Per-frame logic: it handles the pause screen, plays key clicks, then runs the branch for the
     * current scene. The branches form three separate chains, starting at scene 24, at scene 31
     * and at scene 9. Because of that, gameplay gets its first tick in the same frame that loading
     * switches to it. Scene changes inside a branch take effect at once, so a later chain sees the
     * new scene.
     */
    public final void tick() {
        if (paused) {
            // While paused only the select key counts; after it, the game waits two seconds and
            // ends with the menu loop playing again when music is on.
            if (selectPressed) {
                clearKeys();
                paused = false;
                try {
                    Thread.sleep(2000L);
                } catch (Throwable t) {
                }
                playMenuMusic(0);
                stopMusic();
                playMenuMusic(0);
                clearKeys();
            }
            return;
        }
        if (selectPressed || backPressed || confirmPressed || firePressed) {
            // key clicks outside the boot and in-game screens, plus the language screen once a language is set
            if (sceneId >= 8 && sceneId != 31 && sceneId != 19 && sceneId != 33 && sceneId != 30
                    || sceneId == 2 && registers[1] == 1) {
                // Back plays effect 2 when the right soft key has a label; the other keys play
                // effect 1 when the left one has a label.
                if (backPressed && rightSoftLabel != "") {
                    playEffect(2);
                }
                if ((selectPressed || confirmPressed || firePressed) && leftSoftLabel != "") {
                    playEffect(1);
                }
            }
        }
        frameCounter++;
        // Scene 24 only passes straight on to the loading scene.
        if (sceneId == 24) {
            exitRequested = false;
            changeScene(33);
        } else if (sceneId == 33) {
            textPane.update();
            if (splashImage == null) {
                splashImage = loadImage("P0");
            }
            if (!assetsCached) {
                if (loadStep == 1) {
                    if (waveBackground == null) {
                        waveBackground = new WaveBackground();
                    }
                    if (particleSystem == null) {
                        particleSystem = new ParticleSystem();
                    }
                    // Gameplay starts about twenty frames after this, so its first measured gap is
                    // long; the clamp below limits it to 250 ms.
                    lastFrameTime = System.currentTimeMillis();
                    gameEngine = new GameplayScreen();
                } else if (loadStep > 1 && loadStep < 17 && gameEngine != null) {
                    if (loadStep == 4) {
                        GameplayScreen.initShared();
                    } else if (loadStep == 8) {
                        gameEngine.createLabels();
                    } else if (loadStep == 12) {
                        gameEngine.layoutHud();
                    } else if (loadStep == 16) {
                        GameplayScreen.loadImageSets();
                    }
                } else if (loadStep == 18 && gameEngine != null) {
                    fixedScale = FixedPoint.FP_ONE;
                    for (int i = 0; i < 27; i++) {
                        GameState.achievementCounters[i] = 0;
                    }
                    gameEngine.reset();
                    assetsCached = true;
                }
            }
            loadStep++;
            if (loadStep >= 20 && assetsCached) {
                changeScene(31);
            }
        }
        // Gameplay: back opens the in-game menu; otherwise the frame time is measured and the
        // gameplay screen updated.
        if (sceneId == 31) {
            if (backPressed) {
                clearKeys();
                showGameMenu();
                return;
            }
            long now = System.currentTimeMillis();
            frameDelta = (int) (now - lastFrameTime);
            lastFrameTime = now;
            // For example, a 400 ms gap gives frameDelta 250 and frameSpeed 16500, and a 4 ms gap
            // gives 10 and 660.
            frameDelta = frameDelta < 10 ? 10 : frameDelta > 250 ? 250 : frameDelta;
            frameSpeed = frameDelta * 66;
            gameEngine.refreshChildren();
            // When the game state reports state 3 and subState 2, gameplay is left. A new high
            // score leads to name entry; otherwise a dialog shows the score and offers scene 33
            // (load again) or the main menu. Demo mode goes to scene 15 in both cases.
            if (GameplayScreen.gameState.state == 3) {
                if (gameEngine != null && GameplayScreen.gameState.subState == 2 && GameplayScreen.gameState.newHighScore) {
                    if (demoMode) {
                        changeScene(15);
                    } else {
                        changeScene(27);
                    }
                } else if (gameEngine != null && GameplayScreen.gameState.subState == 2 && !GameplayScreen.gameState.newHighScore) {
                    if (demoMode) {
                        changeScene(15);
                    } else {
                        selectedAction = sceneId;
                        showDialog(getText(263) + ": " + GameplayScreen.gameState.score + "\\N" + getText(78) + "?", getText(1), getText(2), 33, 8, true, true);
                    }
                }
            }
        } else if (sceneId == 19) {
            // In-game menu; the row actions were set by showGameMenu.
            tickList();
            if (selectPressed || confirmPressed || firePressed) {
                clearKeys();
                switch (menuActions[selectedIndex]) {
                    // The sound row cycles off, music (mode 1), effects (mode 2), off, stores the
                    // mode and relabels itself in place.
                    case 6: {
                        if (!soundOn) {
                            soundOn = true;
                            soundMode = 1;
                            playMenuMusic(0);
                        } else if (soundMode == 1) {
                            stopMusic();
                            soundMode = 2;
                        } else {
                            soundOn = false;
                            soundMode = 1;
                            playMenuMusic(0);
                        }
                        registers[3] = soundMode;
                        String result = !soundOn ? getText(13) + " " + getText(16)
                                : soundMode == 1 ? getText(14) : getText(15);
                        setListItem(selectedIndex, result);
                        break;
                    }
                    // Leaving for the main menu asks first; selectedAction 19 marks the dialog so
                    // that its back key returns to this menu.
                    case 8:
                        setSoftKeys(3, 2, -1, false);
                        returnToGameMenu = true;
                        selectedAction = 19;
                        showDialog(getText(58), getText(1), getText(2), 8, 19, true, true);
                        break;
                    case 9:
                        transitionPending = true;
                        returnToGameMenu = true;
                        previousScene = sceneId;
                        changeScene(9);
                        break;
                    // Resumes by writing sceneId, so the gameplay screen carries on where it
                    // stopped.
                    case 19:
                    case 31:
                        setSoftKeys(-1, -1, -1, false);
                        sceneId = 31;
                        pauseRequested = false;
                        if (soundMode == 1) {
                            playMenuMusic(0);
                        }
                        return;
                    case 23:
                        transitionPending = true;
                        returnToGameMenu = true;
                        previousScene = sceneId;
                        changeScene(23);
                        break;
                    // Restart goes through changeScene(33) and so rebuilds the gameplay screen
                    // from scratch.
                    case 33:
                        setSoftKeys(-1, -1, -1, false);
                        exitRequested = true;
                        pauseRequested = false;
                        stopMusic();
                        changeScene(menuActions[selectedIndex]);
                        return;
                    default:
                        break;
                }
            }
        } else if (sceneId == 1) {
            if (frameCounter > 2) {
                frameCounter = 0;
                if (loadStep == 0) {
                    demoMode = false;
                    try {
                        String demoMarker = midlet.getAppProperty("C2M-Demo");
                        // A missing property also means demo mode; only an exception from the
                        // lookup leaves demoMode false.
                        demoMode = demoMarker == null || demoMarker.compareTo("FULL_VERSION_KEY_PLACEHOLDER") != 0;
                    } catch (Throwable t) {
                    }
                    GameplayScreen.demoMode = demoMode;
                    selectedAction = 0;
                }
                if (loadStep == 2) {
                    loadTexts(true);
                    // registers[0] of zero marks a first start. It seeds ten score entries of 50
                    // and marks all thirteen achievements locked with -1 in registers 10..22. It
                    // also zeroes registers 4 and 27..53. Otherwise an achievement counts as
                    // unlocked when its register is not -1.
                    if (registers[0] == 0) {
                        registers[0] = 1;
                        for (int n = 0; n < 1; n++) {
                            recordScore(50, "PLAYER1", 0);
                            recordScore(50, "PLAYER2", 0);
                            recordScore(50, "PLAYER3", 0);
                            recordScore(50, "PLAYER4", 0);
                            recordScore(50, "PLAYER5 ", 0);
                            recordScore(50, "PLAYER6 ", 0);
                            recordScore(50, "PLAYER7", 0);
                            recordScore(50, "PLAYER8", 0);
                            recordScore(50, "PLAYER9", 0);
                            recordScore(50, "PLAYER10", 0);
                        }
                        for (int i = 0; i < 13; i++) {
                            achUnlocked[i] = false;
                            registers[i + 10] = -1;
                        }
                        registers[4] = 0;
                        for (int i = 0; i < 27; i++) {
                            registers[i + 27] = 0;
                        }
                    } else {
                        for (int i = 0; i < 13; i++) {
                            if (registers[i + 10] != -1) {
                                achUnlocked[i] = true;
                            } else {
                                achUnlocked[i] = false;
                            }
                        }
                    }
                }
                if (loadStep == 3) {
                    menuActions = new int[16];
                    SoundData colorReader = loadData("C");
                    palette[0] = colorReader.readInt();
                    palette[1] = colorReader.readInt();
                    palette[2] = colorReader.readInt();
                    palette[3] = colorReader.readInt();
                    palette[4] = colorReader.readInt();
                    palette[5] = colorReader.readInt();
                    palette[6] = colorReader.readInt();
                    palette[7] = colorReader.readInt();
                    palette[8] = colorReader.readInt();
                    palette[9] = colorReader.readInt();
                    palette[10] = colorReader.readInt();
                    palette[11] = colorReader.readInt();
                    palette[12] = colorReader.readInt();
                    palette[13] = colorReader.readInt();
                    palette[14] = colorReader.readInt();
                    palette[15] = colorReader.readInt();
                    setSoftKeys(-1, -1, -1, false);
                    barHeight = 16;
                    margin = 16;
                }
                if (loadStep == 4) {
                    menuBarMid = loadImage("MB");
                    menuBarLeft = loadImage("MBL");
                    menuBarRight = loadImage("MBR");
                    menuBar2Mid = loadImage("MB2");
                    menuBar2Left = loadImage("MB2L");
                    menuBar2Right = loadImage("MB2R");
                    logoImage = loadImage("LOGO");
                    topOffset = 40;
                    sideMargin = 2;
                }
                if (loadStep == 5) {
                    musicPlayers = new MidiPlayer[2];
                    musicPlayers[0] = loadMidi("MMENU");
                }
                if (loadStep == 6) {
                    soundEffect0 = loadSound("WB", 0);
                    soundEffect1 = loadSound("WB", 0);
                    soundEffect2 = loadSound("WB", 0);
                    soundEffect3 = loadSound("WACH", 0);
                    soundEffect4 = loadSound("WAI", 0);
                    soundEffect5 = loadSound("WCH", 0);
                    soundEffect6 = loadSound("WD", 0);
                    soundEffect7 = loadSound("WEX", 0);
                    soundEffect8 = loadSound("WLU", 0);
                    soundEffect9 = loadSound("WMS", 0);
                    soundEffect10 = loadSound("WWS", 0);
                    soundEffect11 = loadSound("WM", 0);
                    soundEffect12 = loadSound("WSQ", 0);
                    soundEffect13 = loadSound("WST", 0);
                }
                // Step 12: with no language stored in registers[1], langIndex moves to the first
                // offered tag and the language list opens. Otherwise the stored language is loaded
                // and the sound dialog shown.
                if (loadStep == 12) {
                    if (registers[1] == 0) {
                        savedLangIndex = -1;
                        if (langCodes[langIndex] == null) {
                            langIndex = 0;
                            while (langIndex < langCodes.length && langCodes[langIndex] == null) {
                                langIndex++;
                            }
                        }
                        changeScene(2);
                        return;
                    }
                    langIndex = registers[2];
                    loadTexts(false);
                    showDialog(getText(0), getText(1), getText(2), 6, 38, true, true);
                }
                loadStep++;
            }
        } else if (sceneId == 2) {
            tickList();
            if (selectPressed || confirmPressed || firePressed) {
                clearKeys();
                transitionPending = true;
                langIndex = menuActions[selectedIndex];
                registers[1] = 1;
                registers[2] = langIndex;
                resetKeys();
                if (savedLangIndex == -1) {
                    savedLangIndex = langIndex;
                    loadTexts(false);
                    showDialog(getText(0), getText(1), getText(2), 6, 38, true, true);
                } else {
                    savedLangIndex = langIndex;
                    selectedAction = 2;
                    changeScene(9);
                }
                loadTexts(false);
            }
            // Back works only when a language was confirmed before; it restores that language and
            // returns to options.
            if (backPressed) {
                clearKeys();
                if (savedLangIndex != -1) {
                    langIndex = savedLangIndex;
                    playEffect(2);
                    selectedAction = 2;
                    changeScene(9);
                }
            }
        } else if (sceneId == 3) {
            // The splash lasts 150 frames unless fire or confirm cuts it short.
            if (frameCounter > 150 || firePressed || confirmPressed) {
                changeScene(1);
            }
            if (titleImage == null && frameCounter > 150) {
                changeScene(1);
            }
        } else if (sceneId == 6) {
            soundOn = true;
            changeScene(5);
        } else if (sceneId == 38) {
            soundOn = false;
            changeScene(5);
        } else if (sceneId == 5) {
            if (firePressed || confirmPressed || frameCounter > 150) {
                changeScene(8);
            }
        } else if (sceneId == 7) {
            if (frameCounter > 3) {
                changeScene(returnScene);
            }
        } else if (sceneId == 27) {
            int key = 0;
            if (upPressed || upHeld) {
                clearKeys();
                nameCursor--;
                key = 1;
            } else if (downHeld || downPressed) {
                clearKeys();
                nameCursor++;
                key = 1;
            }
            if (key != 0) {
                if (nameCursor > 5) {
                    nameCursor = 5;
                } else if (nameCursor < 0) {
                    nameCursor = 0;
                } else {
                    playEffect(1);
                }
                cursorChar = nameBuffer[nameCursor];
                if (32 == cursorChar) {
                    cursorChar = 64;
                }
                cursorCharIndex = 0;
                for (int i = 0; i < cursorCharset.length; i++) {
                    if (cursorChar == cursorCharset[i]) {
                        cursorCharIndex = i;
                    }
                }
            }
            // Left and right step through cursorCharset, wrapping at both ends. The chosen
            // character is written into the current place every frame, with '@' stored as a space.
            if (leftHeld || leftPressed) {
                clearKeys();
                cursorCharIndex--;
                if (cursorCharIndex < 0) {
                    cursorCharIndex = cursorCharset.length - 1;
                }
                playEffect(1);
            } else if (rightHeld || rightPressed) {
                clearKeys();
                cursorCharIndex++;
                if (cursorCharIndex > cursorCharset.length - 1) {
                    cursorCharIndex = 0;
                }
                playEffect(1);
            }
            cursorChar = cursorCharset[cursorCharIndex];
            if (cursorChar != 64) {
                nameBuffer[nameCursor] = (char) cursorChar;
            } else {
                nameBuffer[nameCursor] = ' ';
            }
            // On leaving, leading and trailing spaces are trimmed and inner ones kept: " AB C "
            // gives from 1 and to 5, so "AB C". An all-blank name records no score. A dialog then
            // offers loading again or the main menu.
            if (backPressed || firePressed || confirmPressed) {
                String name = "";
                int to = 0;
                int from = 0;
                boolean found = false;
                for (int i = 0; i < 6; i++) {
                    if (' ' != nameBuffer[i]) {
                        to = i + 1;
                        if (!found) {
                            from = i;
                        }
                        found = true;
                    }
                }
                for (int i = from; i < to; i++) {
                    if (' ' == nameBuffer[i]) {
                        name = name + " ";
                    } else {
                        name = name + nameBuffer[i];
                    }
                }
                if (to != 0) {
                    recordScore(GameplayScreen.gameState.score, name, 0);
                }
                resetKeys();
                clearKeys();
                transitionPending = true;
                selectedAction = sceneId;
                showDialog(getText(78) + "?", getText(1), getText(2), 33, 8, true, true);
            }
        } else if (sceneId == 21) {
            if (leftHeld || leftPressed) {
                if (leftHeld || leftPressed) {
                    clearKeys();
                }
                if (listScroll > 0) {
                    listScroll--;
                }
            } else if (rightHeld || rightPressed) {
                if (rightHeld || rightPressed) {
                    clearKeys();
                }
                if (listScroll < 10 - visibleRows) {
                    listScroll++;
                }
            }
            if (backPressed) {
                clearKeys();
                transitionPending = true;
                selectedAction = sceneId;
                changeScene(20);
            }
        } else if (sceneId == 20) {
            tickList();
            if (backPressed) {
                clearKeys();
                transitionPending = true;
                selectedAction = sceneId;
                changeScene(9);
            }
            if (selectPressed || confirmPressed || firePressed) {
                clearKeys();
                switch (menuActions[selectedIndex]) {
                    case 21:
                        transitionPending = true;
                        selectedAction = sceneId;
                        changeScene(menuActions[selectedIndex]);
                        break;
                    case 36:
                        transitionPending = true;
                        selectedAction = sceneId;
                        changeScene(menuActions[selectedIndex]);
                        break;
                    default:
                        break;
                }
            }
        } else if (sceneId == 36) {
            textPane.update();
            int key = 0;
            if (upPressed || upHeld) {
                clearKeys();
                achIndex--;
                key = 1;
                if (achIndex < 0) {
                    achIndex = 0;
                    key = 0;
                }
            } else if (downHeld || downPressed) {
                clearKeys();
                achIndex++;
                key = 1;
                if (achIndex > 12) {
                    achIndex = 12;
                    key = 0;
                }
            }
            if (key != 0) {
                playEffect(0);
                String title = getText(43 + achIndex);
                String text = getText(63 + achIndex);
                int textH = screenHeight / 3;
                int spaceH = screenHeight - margin - (textH << 1);
                wrappedLines = wrapText(title, screenWidth - (margin << 2), 0, 0, 1);
                textPane.setup(text, margin, (textH << 1) - smallFontCellHeight, screenWidth - (margin << 1), spaceH + (smallFontCellHeight >> 1) + (bigFontCellHeight >> 1), 8, 0, 1, 0);
            }
            if (backPressed) {
                clearKeys();
                transitionPending = true;
                selectedAction = sceneId;
                changeScene(20);
            }
        } else if (sceneId == 28) {
            if (selectedAction == 34 || selectedAction == 22 || selectedAction == 19) {
                if (selectPressed || confirmPressed || firePressed) {
                    clearKeys();
                    transitionPending = true;
                    if (sceneInitialized) {
                        changeScene(nextScene);
                    } else {
                        sceneId = nextScene;
                    }
                }
                if (backPressed) {
                    if (selectedAction == 34 || selectedAction == 22) {
                        clearKeys();
                        transitionPending = true;
                        changeScene(8);
                    } else if (selectedAction == 19) {
                        clearKeys();
                        transitionPending = true;
                        showGameMenu();
                    }
                }
            } else {
                tickList();
                if (selectPressed || confirmPressed || firePressed) {
                    clearKeys();
                    transitionPending = true;
                    if (sceneInitialized) {
                        changeScene(menuActions[selectedIndex]);
                    } else {
                        sceneId = menuActions[selectedIndex];
                    }
                }
            }
        } else if (sceneId == 15) {
            textPane.update();
            if (backPressed) {
                selectedAction = 15;
                transitionPending = true;
                GameplayScreen.restartRequested = true;
                changeScene(30);
            } else if (selectPressed) {
                clearKeys();
                if (isPurchaseAvailable()) {
                    changeScene(34);
                }
            }
        } else if (sceneId == 40) {
            textPane.update();
            if (!backPressed && (previousScene == 8 || frameCounter <= 140)) {
                if (selectPressed) {
                    clearKeys();
                    if (isPurchaseAvailable()) {
                        changeScene(34);
                    }
                }
            } else {
                selectedAction = 34;
                transitionPending = true;
                changeScene(previousScene == 8 ? 8 : 30);
            }
        } else if (sceneId == 30) {
            textPane.update();
            tickList();
            if (!demoMode || frameCounter > 80) {
                if (backPressed && isPurchaseAvailable() || frameCounter > (demoMode ? 80 : 70)) {
                    exitGame();
                } else if (selectPressed) {
                    clearKeys();
                    if (isPurchaseAvailable()) {
                        changeScene(34);
                    }
                }
            }
        } else if (sceneId == 8) {
            tickList();
            if (selectPressed || confirmPressed || firePressed) {
                clearKeys();
                switch (menuActions[selectedIndex]) {
                    case 9:
                        selectedAction = menuActions[selectedIndex];
                        transitionPending = true;
                        previousScene = sceneId;
                        changeScene(menuActions[selectedIndex]);
                        break;
                    case 13:
                        transitionPending = true;
                        previousScene = sceneId;
                        changeScene(menuActions[selectedIndex]);
                        break;
                    case 22:
                        selectedAction = menuActions[selectedIndex];
                        previousScene = 22;
                        // Exit asks for confirmation; its select leads to scene 40 in demo mode
                        // and scene 30 otherwise.
                        showDialog(getText(22), getText(1), getText(2), demoMode ? 40 : 30, sceneId, true, false);
                        break;
                    case 23:
                        transitionPending = true;
                        previousScene = sceneId;
                        changeScene(menuActions[selectedIndex]);
                        break;
                    case 24:
                        transitionPending = true;
                        selectedAction = menuActions[selectedIndex];
                        changeScene(menuActions[selectedIndex]);
                        break;
                    // In demo mode purchase opens scene 40; in the full game a confirm dialog
                    // opens whose select enters scene 34.
                    case 34: {
                        selectedAction = menuActions[selectedIndex];
                        if (demoMode) {
                            transitionPending = true;
                            previousScene = 8;
                            changeScene(40);
                            break;
                        }
                        String msg = getText(85);
                        String buy = getText(1);
                        String back = getText(2);
                        getDisplayLabel();
                        showDialog(msg, buy, back, 34, 8, true, false);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        // Options. Back returns to the in-game menu when options were opened from it, otherwise to
        // the main menu.
        if (sceneId == 9) {
            tickList();
            if (backPressed) {
                clearKeys();
                selectedAction = 9;
                transitionPending = true;
                resetKeys();
                if (returnToGameMenu) {
                    sceneId = 19;
                    showGameMenu();
                    return;
                }
                changeScene(8);
                return;
            }
            if (selectPressed || confirmPressed || firePressed) {
                clearKeys();
                String result = null;
                boolean relabel = false;
                switch (menuActions[selectedIndex]) {
                    case 2:
                        transitionPending = true;
                        previousScene = sceneId;
                        changeScene(2);
                        break;
                    case 6:
                        if (!soundOn) {
                            soundOn = true;
                            soundMode = 1;
                            playMenuMusic(0);
                        } else if (soundMode == 1) {
                            stopMusic();
                            soundMode = 2;
                        } else {
                            soundOn = false;
                            soundMode = 1;
                            playMenuMusic(0);
                        }
                        registers[3] = soundMode;
                        result = !soundOn ? getText(13) + " " + getText(16)
                                : soundMode == 1 ? getText(14) : getText(15);
                        relabel = true;
                        break;
                    case 20:
                        selectedAction = menuActions[selectedIndex];
                        previousScene = sceneId;
                        transitionPending = true;
                        changeScene(menuActions[selectedIndex]);
                        break;
                    default:
                        break;
                }
                if (relabel) {
                    setListItem(selectedIndex, result);
                    return;
                }
            }
        } else {
            // Text pages: back from 13 goes to the main menu, and back from the others goes to
            // info menu 23, which opened them.
            if (sceneId == 14 || sceneId == 39 || sceneId == 35 || sceneId == 13) {
                if (backPressed) {
                    clearKeys();
                    transitionPending = true;
                    selectedAction = sceneId;
                    if (sceneId == 13) {
                        changeScene(8);
                    } else {
                        changeScene(23);
                    }
                }
                textPane.update();
                return;
            }
            // Info menu: rows 35, 14 and 39 open text pages; back follows returnToGameMenu as in
            // options.
            if (sceneId == 23) {
                tickList();
                if (backPressed) {
                    clearKeys();
                    transitionPending = true;
                    selectedAction = sceneId;
                    if (returnToGameMenu) {
                        sceneId = 19;
                        showGameMenu();
                        return;
                    }
                    changeScene(8);
                    return;
                }
                if (selectPressed || confirmPressed || firePressed) {
                    clearKeys();
                    switch (menuActions[selectedIndex]) {
                        case 14:
                            transitionPending = true;
                            changeScene(14);
                            return;
                        case 35:
                            transitionPending = true;
                            changeScene(35);
                            break;
                        case 39:
                            transitionPending = true;
                            changeScene(39);
                            return;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Returns the purchase label. When the label property of the current language is non-empty, it
     * is cut to 16 characters and uppercased. Otherwise it is the part of text 28 around its '*'
     * chosen by demo mode.
     */
    private String getDisplayLabel() {
        String label;
        if ((label = midlet.getAppProperty("C2M-Label-" + langCodes[langIndex])) != null && label.length() != 0) {
            if (label.indexOf("\\u") != -1) {
                // replace \\uXXXX escapes with the glyph codes mapped in the CH table
                SoundData charReader = loadData("CH");
                // The CH table is a count byte, then three bytes per entry, least significant
                // first. The low 16 bits are a char value to match, and the top 8 bits are the
                // code written in its place.
                int[] charMap = new int[charReader.readByte()];
                for (int i = 0; i < charMap.length; i++) {
                    int low = charReader.data[charReader.position++] & 0xff;
                    int mid = charReader.data[charReader.position++] & 0xff;
                    int high = charReader.data[charReader.position++] & 0xff;
                    charMap[i] = high << 16 | mid << 8 | low;
                }
                StringBuffer buffer = new StringBuffer(label);
                int i = 0;
                char[] hex = new char[4];
                do {
                    if (buffer.charAt(i++) == '\\' && buffer.charAt(i) == 'u') {
                        buffer.getChars(i + 1, i + 5, hex, 0);
                        int decoded = Character.toUpperCase((char) Integer.parseInt(new String(hex), 16));
                        for (int j = 0; j < charMap.length; j++) {
                            if (decoded == (charMap[j] & 0xffff)) {
                                decoded = charMap[j] >>> 16;
                                break;
                            }
                        }
                        buffer.setCharAt(i - 1, (char) decoded);
                        buffer.delete(i, i + 5);
                    }
                } while (i < buffer.length() - 1);
                label = buffer.toString();
            }
            return (label.length() > 16 ? label.substring(0, 16) : label).toUpperCase();
        }
        String base = getText(28);
        int pos = base.indexOf('*');
        return base.substring(demoMode ? pos + 1 : 0, demoMode ? base.length() : pos);
    }

    /**
     * Purchase is offered only when the buy-setup property contains the right word and the URL
     * property of the current language is non-empty. The word is "exit" on the exit screens (30,
     * or 40 when not opened from the main menu) and "menu" everywhere else.
     */
    private boolean isPurchaseAvailable() {
        String config;
        if ((config = midlet.getAppProperty("C2M-BuySetup")) != null
                && config.indexOf(sceneId == 40 && previousScene != 8 || sceneId == 30 ? "exit" : "menu") != -1) {
            String url;
            if ((url = midlet.getAppProperty("C2M-URL-" + langCodes[langIndex])) != null && url.length() != 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Paints the shared background: palette colour 2, the top image centered, a gradient down to
     * the bottom image, logo and sub-logo on the list scenes, and the corner decorations. It adds
     * the demo label on the main menu, and finally titleText centered in the header. Expressions
     * like screenWidth - w >> 1 parse as (screenWidth - w) >> 1, which centers an item of width w.
     * The gradient reads bgTop's height, so bgTop must be loaded.
     */
    private void paintBackdrop(Graphics graphics, String titleText) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(palette[2]);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int demoY = 0;
        if (bgTop != null) {
            graphics.drawImage(bgTop, screenWidth - bgTop.getWidth() >> 1, 0, 20);
        }
        GradientFill.fillGradient(graphics, 0, bgTop.getHeight(), screenWidth, screenHeight - bgTop.getHeight(), 3784150, 1587555, true);
        if (bgBottom != null) {
            graphics.drawImage(bgBottom, screenWidth - bgBottom.getWidth() >> 1, screenHeight - bgBottom.getHeight(), 20);
        }
        int logoY = topOffset >> 3;
        if (demoMode) {
            demoY = logoY >> 1;
        }
        if (logoImage != null && (sceneId == 8 || sceneId == 2 || sceneId == 19 || sceneId == 9 || sceneId == 19
                || sceneId == 23 || sceneId == 20)) {
            if (bgTop != null) {
                graphics.drawImage(logoImage, screenWidth - logoImage.getWidth() >> 1, bgTop.getHeight(), 20);
                if (logoY < bgTop.getHeight()) {
                    logoY = bgTop.getHeight();
                }
            } else {
                graphics.drawImage(logoImage, screenWidth - logoImage.getWidth() >> 1, topOffset >> 3, 20);
            }
            int subLogoY = logoY + logoImage.getHeight();
            if (subLogo != null) {
                graphics.drawImage(subLogo, screenWidth - subLogo.getWidth() >> 1, subLogoY, 20);
                subLogo.getHeight();
            }
        }
        if (cornerTopRight != null) {
            int cornerY = (screenHeight >> 1) - cornerTopRight.getHeight();
            graphics.drawImage(cornerTopRight, screenWidth - cornerTopRight.getWidth() - margin, cornerY, 20);
        }
        if (cornerBottomLeft != null) {
            int cornerY = screenHeight - cornerBottomLeft.getHeight();
            if (bgBottom != null) {
                cornerY -= bgBottom.getHeight();
            } else {
                cornerY -= barHeight - margin;
            }
            graphics.drawImage(cornerBottomLeft, margin, cornerY, 20);
        }
        if (cornerBottomRight != null) {
            int cornerY;
            if (bgBottom != null) {
                cornerY = screenHeight - bgBottom.getHeight();
            } else {
                cornerY = screenHeight - cornerBottomRight.getHeight() - margin;
            }
            graphics.drawImage(cornerBottomRight, margin + cornerBottomRight.getWidth(), cornerY, 20);
        }
        if (sceneId == 8 && demoMode) {
            // The demo label is right-aligned one margin from the edge at demoY, half of the
            // logo's top offset.
            drawText(graphics, getText(27), screenWidth - measureText(getText(27), 0, true) - margin, demoY, 0, 0, 0, 0);
        }
        if (titleText == "") {
            return;
        }
        measureText(titleText, 0, true);
        graphics.setColor(0);
        int titleX = margin;
        int titleW = measureText(titleText, 0, true);
        // A title too wide for one line is wrapped, and its lines start one cell above
        // (headerHeight + barHeight) / 2; a single line is centered on that point.
        String[] titleLines = wrapText(titleText, screenWidth - titleX, 0, 0, 1);
        if (titleLines.length > 1) {
            for (int i = 0; i < titleLines.length; i++) {
                int titleY = (headerHeight + barHeight >> 1) - bigFontCellHeight;
                int lineX = screenWidth - measureText(titleLines[i], 0, true) >> 1;
                drawText(graphics, titleLines[i], lineX, titleY + i * bigFontCellHeight, 0, 0, 0, 0);
            }
        } else {
            int titleY = (headerHeight + barHeight >> 1) - (bigFontCellHeight >> 1);
            drawText(graphics, titleText, screenWidth - titleW >> 1, titleY, 0, 0, 0, 0);
        }
    }

    /**
     * Draws a framed panel from eight equal-sized tiles after filling the inside with palette
     * colour 4. Counts round up (cols = w / tileW + 1), and the next-to-last tile sits flush
     * against the right tile, so each row ends exactly at x + w. With w = 50 and
     * 16-pixel tiles there are four columns at x, x+16, x+18 and x+34. Every frame tile must be
     * loaded.
     */
    private void paintPanel(Graphics graphics, int x, int y, int w, int h) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int tileH = frameBottomCenter.getHeight();
        int tileW = frameBottomCenter.getWidth();
        int cols = w / tileW + 1;
        int rows = h / tileH + 1;
        graphics.setColor(palette[4]);
        graphics.fillRect(x + tileW, y + tileH, w - (tileW << 1), (rows - 2) * tileH);
        int drawX = x;
        int drawY = y;
        Image tileImg = frameTopLeft;
        for (int c = 0; c < cols; c++) {
            if (c == cols - 1) {
                tileImg = frameTopRight;
                graphics.drawImage(tileImg, x + w - tileW, drawY, 20);
            } else if (c == cols - 2) {
                graphics.drawImage(tileImg, x + w - (tileW << 1), drawY, 20);
                tileImg = frameTopCenter;
            } else {
                graphics.drawImage(tileImg, drawX, drawY, 20);
                tileImg = frameTopCenter;
            }
            drawX += tileW;
        }
        // The sides fill rows - 2 tiles under the top row; the bottom row is then drawn where the
        // left side stopped, at y + (rows - 1) * tileH.
        drawY += tileH;
        tileImg = frameCenterLeft;
        for (int r = 0; r < rows - 2; r++) {
            graphics.drawImage(tileImg, x, drawY, 20);
            drawY += tileH;
        }
        tileImg = frameCenterRight;
        drawY = y + tileH;
        drawX = x + w - tileW;
        for (int r = 0; r < rows - 2; r++) {
            graphics.drawImage(tileImg, drawX, drawY, 20);
            drawY += tileH;
        }
        drawX = x;
        tileImg = frameBottomLeft;
        for (int c = 0; c < cols; c++) {
            if (c == cols - 1) {
                tileImg = frameBottomRight;
                graphics.drawImage(tileImg, x + w - tileW, drawY, 20);
            } else if (c == cols - 2) {
                graphics.drawImage(tileImg, x + w - (tileW << 1), drawY, 20);
                tileImg = frameBottomCenter;
            } else {
                graphics.drawImage(tileImg, drawX, drawY, 20);
                tileImg = frameBottomCenter;
            }
            drawX += tileW;
        }
    }

    /**
     * Draws the name entry panel centered vertically: heading text 11, the wrapped message with
     * the score, then the six letter places. Each place is centered in a cell as wide as "W", with
     * blinking marks above and below the cursor's place and arrows on both sides.
     */
    private void paintNameEntry(Graphics graphics, int gamescore) {
        byte rowH = bigFontCellHeight;
        String[] introLines = wrapText(getText(99) + " " + gamescore + " " + getText(100) + ".", screenWidth - (margin << 1), 0, 0, 0);
        int panelH = nameEntryHeight;
        int cellW = measureText("W", 0, true);
        int panelY = screenHeight - panelH >> 1;
        int panelX = margin >> 1;
        paintPanel(graphics, panelX, panelY, screenWidth - (panelX << 1), panelH);
        int textY = panelY + (rowH >> 1);
        drawText(graphics, getText(11), screenWidth - measureText(getText(11), 0, true) >> 1, textY, 0, 0, 0, 0);
        textY += rowH + (rowH >> 1);
        for (int i = 0; i < introLines.length; i++) {
            drawText(graphics, introLines[i], screenWidth - measureText(introLines[i], 0, true) >> 1, textY, 0, 0, 0, 0);
            textY += rowH;
        }
        textY += rowH >> 1;
        int cursorX = screenWidth - cellW * 6 >> 1;
        if ((frameCounter & 7) > 3) {
            drawText(graphics, "{", cursorX + nameCursor * cellW + (cellW - measureText("}", 0, true) >> 1), textY, 0, 0, 0, 0);
        }
        textY += rowH + (rowH >> 3);
        int arrowX = (screenWidth - cellW * 6 >> 1) - (cellW << 1);
        // On landscape screens the arrows move out by two more cells.
        if (screenWidth > screenHeight) {
            arrowX -= cellW << 1;
        }
        drawText(graphics, "<", arrowX + measureText("<", 0, true), textY, 0, 0, 0, 0);
        drawText(graphics, ">", screenWidth - arrowX - (measureText(">", 0, true) << 1), textY, 0, 0, 0, 0);
        int nameX = screenWidth - cellW * 6 >> 1;
        for (int i = 0; i < 6; i++) {
            String empty = "";
            String letter;
            if (' ' == nameBuffer[i]) {
                letter = empty + " ";
            } else {
                letter = empty + nameBuffer[i];
            }
            drawText(graphics, letter, nameX + i * cellW + (cellW - measureText(letter, 0, true) >> 1), textY, 0, 0, 0, 0);
        }
        textY += rowH + (rowH >> 3);
        if ((frameCounter & 7) > 3) {
            drawText(graphics, "}", nameX + nameCursor * cellW + (cellW - measureText("{", 0, true) >> 1), textY, 0, 0, 0, 0);
        }
    }

    /**
     * Has two uses. With fullSubstitution, replacement is a closing tag and the text between
     * marker and that tag is returned: "x<A>hi<AE>y" with "<A>" and "<AE>" gives "hi". If the
     * closing tag is not found after the marker, the whole original is returned. Otherwise the
     * first marker is replaced: "Ver <V>." with "<V>" and "X" gives "Ver X.".
     */
    private static String replaceTag(String original, String marker, String replacement, boolean fullSubstitution) {
        int idx;
        if ((idx = original.indexOf(marker)) != -1) {
            if (fullSubstitution) {
                // extract the text between the marker and the closing tag
                int end;
                if ((end = original.indexOf(replacement)) != -1 && end > idx) {
                    return original.substring(idx + marker.length(), end);
                }
                return original;
            }
            String updated = original.substring(0, idx) + replacement;
            int rest;
            if ((rest = idx + marker.length()) < original.length()) {
                updated = updated + original.substring(rest);
            }
            return updated;
        }
        return original;
    }

    /**
     * Paints the current scene, then the soft key bar over it; while paused, the pause screen
     * replaces everything.
     */
    public final void paintScreen(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (paused) {
            graphics.setColor(1052816);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawText(graphics, getText(78), screenWidth - measureText(getText(78), 0, true) >> 1, screenHeight - bigFontCellHeight >> 1, 0, 4, 0, 0);
            int footerY = screenHeight - barHeight + (barHeight - smallFontCellHeight >> 1) - 1;
            drawText(graphics, getText(3), 8, footerY, 0, 0, 0, 0);
            return;
        }
        graphics.setColor(16777215);
        if (sceneId != 24) {
            // The gameplay screen draws itself, and the splash image is placed at the bottom right
            // corner over it.
            if (sceneId == 31 || sceneId == 19 && fallbackScene == 31) {
                if (gameEngine != null) {
                    gameEngine.paintChildren(graphics);
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (splashImage != null) {
                    graphics.drawImage(splashImage, screenWidth - splashImage.getWidth(), screenHeight - splashImage.getHeight(), 20);
                }
            } else if (sceneId == 1 || sceneId == 33) {
                // Boot progress is loadStep + 1 out of 12, capped, so step 5 fills half the bar.
                if (sceneId == 1) {
                    int imageH = loadingBarImage.getHeight();
                    int imageY = screenHeight - imageH - (screenHeight >> 3) >> 1;
                    graphics.setColor(16711422);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(loadingBarImage, screenWidth - loadingBarImage.getWidth() >> 1, imageY, 20);
                    int offsetY = screenHeight - 10;
                    int loadProgress = loadStep + 1;
                    if (loadProgress > 12) {
                        loadProgress = 12;
                    }
                    graphics.setClip(0, offsetY, screenWidth, screenHeight);
                    graphics.setColor(2715309);
                    graphics.fillRect(0, offsetY + 2, screenWidth * loadProgress / 12, 6);
                } else {
                    // Loading: backdrop, then a panel with the tip image and text, then a bar
                    // filled by loadStep + 1 out of 20.
                    int flagY = screenHeight - barHeight;
                    paintBackdrop(graphics, "");
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    int tipY = topOffset + (smallFontCellHeight >> 2);
                    int tipH = screenHeight - tipY - (smallFontCellHeight << 2);
                    paintPanel(graphics, margin >> 1, tipY, screenWidth - margin, tipH);
                    if (tipImages[tipIndex] != null) {
                        // The image sits a quarter of the panel's spare height, beyond the text
                        // lines, below the panel top.
                        int imageY = tipY + (smallFontCellHeight >> 1)
                                + (tipH - (textPane.visibleLines * textPane.lineHeight + textPane.visibleLines * textPane.lineGap) >> 2);
                        graphics.drawImage(tipImages[tipIndex], screenWidth - tipImages[tipIndex].getWidth() >> 1, imageY, 20);
                    }
                    String loadingText = getText(79);
                    int loadProgress = loadStep + 1;
                    if (loadProgress >= 20) {
                        loadProgress = 20;
                    }
                    graphics.setClip(0, flagY - 1, screenWidth, screenHeight);
                    graphics.setColor(0);
                    graphics.fillRect(0, flagY, screenWidth, barHeight);
                    graphics.setColor(palette[4]);
                    graphics.fillRect(0, flagY, screenWidth * loadProgress / 20, barHeight);
                    graphics.setColor(16777215);
                    graphics.drawLine(0, flagY - 1, screenWidth, flagY - 1);
                    drawText(graphics, loadingText, screenWidth - measureText(loadingText, 0, false) >> 1, flagY + (screenHeight - flagY - smallFontCellHeight >> 1) + 1, 1, 8, 0, 0);
                    textPane.paint(graphics);
                }
            } else if (sceneId == 2) {
                paintBackdrop(graphics, "");
                paintList(graphics);
            } else if (sceneId == 3) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(16711422);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (titleImage != null) {
                    graphics.drawImage(titleImage, screenWidth - titleImage.getWidth() >> 1, screenHeight - titleImage.getHeight() >> 1, 20);
                }
            } else if (sceneId == 5) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (titleImage != null) {
                    graphics.drawImage(titleImage, screenWidth - titleImage.getWidth() >> 1, screenHeight - titleImage.getHeight() >> 1, 20);
                }
                if ((frameCounter & 0x15) < 8) {
                    String label = getText(25);
                    drawText(graphics, label, 0, screenHeight - bigFontCellHeight - 2, 0, 8, 1, screenWidth - measureText(label, 0, false));
                }
            } else if (sceneId == 8) {
                paintBackdrop(graphics, "");
                paintList(graphics);
            } else if (sceneId == 13 || sceneId == 14 || sceneId == 39 || sceneId == 35) {
                int textId = 18;
                if (sceneId == 14) {
                    textId = 80;
                } else if (sceneId == 39) {
                    textId = 81;
                } else if (sceneId == 35) {
                    textId = 82;
                }
                paintBackdrop(graphics, getText(textId));
                paintPanel(graphics, margin >> 1, headerHeight + barHeight, screenWidth - margin, screenHeight - headerHeight - barHeight - (smallFontCellHeight << 1) - (smallFontCellHeight >> 1));
                textPane.paint(graphics);
            } else if (sceneId == 23) {
                paintBackdrop(graphics, "");
                paintList(graphics);
            } else if (sceneId == 20) {
                paintBackdrop(graphics, getText(24));
                paintBackdrop(graphics, "");
                paintList(graphics);
            } else if (sceneId == 21) {
                // Score table with three columns (rank, name, score) of ten rows, each 2 * rowH
                // tall.
                paintBackdrop(graphics, getText(24));
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                byte rowH = bigFontCellHeight;
                int headerY = topOffset + rowH;
                int tableY = headerY + rowH;
                int tableWidth = screenWidth - (margin << 1);
                int tableHeight = screenHeight - tableY;
                String[] names = new String[10];
                String[] scores = new String[10];
                for (int i = 0; i < 10; i++) {
                    names[i] = labelTable[0 * rowCount + i];
                    scores[i] = getScore(i, 0) + "";
                }
                int[] colWidths = new int[3];
                for (int i = 0; i < 3; i++) {
                    colWidths[i] = 0;
                }
                int[] cellWidths = new int[3];
                int[] colX = new int[4];
                int[][] pos = new int[10][3];
                // Each column is as wide as its widest cell plus 6. The spare width is split into
                // three gaps added cumulatively to the column lines, and every cell is centered in
                // its column, shifted by half a gap.
                for (int i = 0; i < 10; i++) {
                    cellWidths[0] = measureText((i + 1) + " ", 0, true) + 6;
                    cellWidths[1] = measureText(names[i], 0, true) + 6;
                    cellWidths[2] = measureText(scores[i], 0, true) + 6;
                    for (int j = 0; j < 3; j++) {
                        if (colWidths[j] < cellWidths[j]) {
                            colWidths[j] = cellWidths[j];
                        }
                    }
                }
                colX[0] = margin;
                for (int j = 1; j <= 3; j++) {
                    colX[j] = colX[j - 1] + colWidths[j - 1];
                }
                int spare = tableWidth - (colX[3] - colX[0]);
                int gap = spare / 3;
                for (int j = 1; j <= 3; j++) {
                    colX[j] += j * gap;
                }
                for (int i = 0; i < 10; i++) {
                    pos[i][0] = colX[0] + (colWidths[0] - measureText((i + 1) + "", 0, true) >> 1) + (gap >> 1);
                    pos[i][1] = colX[1] + (colWidths[1] - measureText(names[i], 0, true) >> 1) + (gap >> 1);
                    pos[i][2] = colX[2] + (colWidths[2] - measureText(scores[i], 0, true) >> 1) + (gap >> 1);
                }
                // Rows that fit: tableHeight 200, margin 16 and rowH 12 give (200 - 16 - 24) / 24
                // = 6, so visibleRows is 6 and tick lets listScroll reach 4. When all ten fit,
                // visibleRows is 0, the scroll is reset and the table is centered vertically.
                int maxVisibleRows = (tableHeight - margin - (rowH << 1)) / (rowH << 1);
                if (10 > maxVisibleRows) {
                    visibleRows = maxVisibleRows;
                } else {
                    visibleRows = 0;
                }
                if (maxVisibleRows >= 10) {
                    listScroll = 0;
                    int firstY = tableY;
                    for (int r = listScroll; r < maxVisibleRows + listScroll && r < 10; r++) {
                        tableY += rowH << 1;
                    }
                    tableY = firstY + (screenHeight - margin - tableY - rowH >> 1);
                    if (tableY < firstY) {
                        tableY = firstY;
                    }
                }
                int extra = gap % 2;
                colX[3] += extra;
                graphics.setColor(palette[6]);
                // Grid lines span only the visible rows, or all ten when more would fit.
                if (maxVisibleRows <= 10) {
                    for (int j = 0; j <= 3; j++) {
                        graphics.drawLine(colX[j], tableY, colX[j], tableY + maxVisibleRows * (rowH << 1));
                    }
                    for (int r = 0; r <= maxVisibleRows; r++) {
                        graphics.drawLine(colX[0], tableY + r * (rowH << 1), colX[3], tableY + r * (rowH << 1));
                    }
                } else {
                    for (int j = 0; j <= 3; j++) {
                        graphics.drawLine(colX[j], tableY, colX[j], tableY + 10 * (rowH << 1));
                    }
                    for (int r = 0; r <= 10; r++) {
                        graphics.drawLine(colX[0], tableY + r * (rowH << 1), colX[3], tableY + r * (rowH << 1));
                    }
                }
                int textY = tableY + (rowH >> 1);
                for (int r = listScroll; r < maxVisibleRows + listScroll && r < 10; r++) {
                    String name = names[r];
                    String score = scores[r];
                    drawText(graphics, (r + 1) + "", pos[r][0], textY, 0, 0, 0, 0);
                    drawText(graphics, name, pos[r][1], textY, 0, 0, 0, 0);
                    drawText(graphics, score, pos[r][2], textY, 0, 0, 0, 0);
                    textY += rowH << 1;
                }
                // Arrows mark hidden rows below and above.
                if (listScroll + maxVisibleRows < 10) {
                    drawText(graphics, "}", screenWidth >> 1, tableY + maxVisibleRows * (rowH << 1), 0, 0, 1, 0);
                }
                if (listScroll > 0) {
                    drawText(graphics, "{", screenWidth >> 1, tableY - rowH, 0, 0, 1, 0);
                }
            } else if (sceneId == 27) {
                paintBackdrop(graphics, getText(24));
                graphics.setClip(0, 0, screenWidth, screenHeight);
                paintNameEntry(graphics, GameplayScreen.gameState.score);
            } else if (sceneId == 36) {
                paintBackdrop(graphics, getText(40));
                graphics.setClip(0, 0, screenWidth, screenHeight);
                byte rowH = bigFontCellHeight;
                int panelY = topOffset;
                paintPanel(graphics, margin >> 1, headerHeight + barHeight, screenWidth - margin, 2 * (screenHeight - headerHeight - barHeight - margin) / 3 - rowH - (rowH >> 1));
                paintPanel(graphics, margin >> 1, screenHeight - margin - (screenHeight - headerHeight - barHeight - margin) / 3 - smallFontCellHeight, screenWidth - margin,
                        (screenHeight - headerHeight - barHeight - margin) / 3 - (bigFontCellHeight >> 2));
                int titleY = panelY + (rowH >> 1) + (listGap >> 1);
                for (int i = 0; i < wrappedLines.length; i++) {
                    drawText(graphics, wrappedLines[i], screenWidth - measureText(wrappedLines[i], 0, true) >> 1,
                            titleY + i * rowH + (3 * (rowH >> 1) - wrappedLines.length * (rowH >> 1)), 0, 0, 1, 0);
                }
                int arrowY = titleY + rowH;
                if (achIndex != 0) {
                    drawText(graphics, "<", margin, arrowY, 0, 0, 0, 0);
                }
                if (achIndex != 12) {
                    drawText(graphics, ">", screenWidth - margin - measureText("<", 0, true), arrowY, 0, 0, 0, 0);
                }
                // Locked achievements show the second image of their pair.
                int iconIndex = achIndex << 1;
                int iconY = panelY + rowH * 3 + (listGap << 1) + (rowH >> 2);
                int iconLeft = screenWidth - achIcons[iconIndex].getWidth() >> 1;
                graphics.setClip(iconLeft, 0, achIcons[iconIndex].getWidth(), screenHeight);
                if (!achUnlocked[achIndex]) {
                    graphics.drawImage(achIcons[iconIndex + 1], iconLeft, iconY, 20);
                } else {
                    graphics.drawImage(achIcons[iconIndex], iconLeft, iconY, 20);
                }
                textPane.paint(graphics);
            } else if (sceneId == 15) {
                paintBackdrop(graphics, "");
                textPane.paint(graphics);
            } else if (sceneId == 40) {
                paintBackdrop(graphics, getText(27));
                paintPanel(graphics, margin, barHeight, screenWidth - (margin << 1), screenHeight - (barHeight << 1) - (smallFontCellHeight >> 1));
                textPane.paint(graphics);
            } else if (sceneId == 30) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                int titleX = screenWidth - titleImage.getWidth() >> 1;
                // The title image is centered in the space above the text pane, whose top depends
                // on whether the pane scrolls.
                int paneTop = textPane.visibleLines < textPane.lines.length ? textPane.firstLineY - (textPane.lineHeight >> 1) : textPane.firstLineY;
                graphics.drawImage(titleImage, titleX, paneTop - titleImage.getHeight() >> 1, 20);
                textPane.paint(graphics);
                if (!demoMode && isPurchaseAvailable()) {
                    drawText(graphics, getDisplayLabel(), 2, screenHeight - smallFontCellHeight - 2, 0, 16, 0, 0);
                    drawText(graphics, getText(5), screenWidth - measureText(getText(5), 0, false) - 2, screenHeight - smallFontCellHeight - 2, 0, 16, 0, 0);
                }
            } else if (sceneId == 28) {
                paintBackdrop(graphics, "");
                if (selectedAction != 34 && selectedAction != 22 && selectedAction != 19) {
                    paintList(graphics);
                }
                textPane.paint(graphics);
            } else if (sceneId == 9) {
                paintBackdrop(graphics, "");
                paintList(graphics);
            }
        }
        if (sceneId == 19) {
            paintBackdrop(graphics, "");
            graphics.setClip(0, 0, screenWidth, screenHeight);
            paintList(graphics);
        }
        // The left label sits 4 pixels from the left edge. The right label uses align 2 with x =
        // -4 and alignWidth = screenWidth minus its width, so it ends 4 pixels from the right
        // edge. The center label is centered and, when blinking, shows four frames out of eight.
        if (softKeysVisible) {
            if (showTitleBar) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                GradientFill.fillGradient(graphics, 0, screenHeight - barHeight, screenWidth, barHeight, palette[6], palette[7], true);
                graphics.setColor(16777215);
                graphics.fillRect(0, screenHeight - barHeight - 1, screenWidth, 1);
            }
            int labelY = screenHeight - barHeight + (barHeight - smallFontCellHeight >> 1);
            if (centerSoftLabel == "") {
                if (leftSoftLabel != "") {
                    drawText(graphics, leftSoftLabel, 4, labelY, 0, 16, 0, 0);
                }
                if (rightSoftLabel != "") {
                    drawText(graphics, rightSoftLabel, -4, labelY, 0, 16, 2, screenWidth - measureText(rightSoftLabel, 0, false));
                    return;
                }
            } else if (centerLabelBlink && (frameCounter & 7) > 3 || !centerLabelBlink) {
                drawText(graphics, centerSoftLabel, screenWidth - measureText(centerSoftLabel, 0, false) >> 1, labelY, 0, 16, 0, 0);
            }
        }
    }

    /**
     * Lays out a vertical list of itemNames in the given rectangle, using the current menu bar
     * images. It computes the row height, the rows that fit, the first row's Y, each row's text X
     * (centered, cut to "..." when too wide), the starting window for the preselected row and the
     * bar width. tickList and paintList work only from what this stores.
     */
    private void setupList(int originX, int originY, int width, int height, String[] itemNames, int windowHint, int alignHint,
                           int font, int selectedFont, int spacingHint, int selectedIndexHint, int extraWidth, Image normalIcon,
                           Image selectedIcon, boolean tiled, boolean animate) {
        popupX = originX;
        popupY = originY;
        popupWidth = width;
        popupHeight = height;
        textSpacing = 0;
        fontSize = font;
        selectedFontSize = selectedFont;
        itemGap = 3;
        menuItems = itemNames;
        alignMode = 1;
        itemTextX = null;
        itemTextWidths = null;
        animateItems = animate;
        itemIcon = normalIcon;
        itemIconLeft = menuBar2Left;
        itemIconRight = menuBar2Right;
        itemIconAlt = selectedIcon;
        itemCapLeft = menuBarLeft;
        itemCapRight = menuBarRight;
        tiledMenu = true;
        // Without bar images, the row height comes from the font: the big font for fonts below 8.
        itemPadding = font < 8 ? bigFontCellHeight : smallFontCellHeight;
        rowHeight = itemPadding + itemGap;
        if (itemIcon != null) {
            iconX = popupX + (popupWidth - itemIcon.getWidth() >> 1);
            iconYOffset = itemIcon.getHeight() - (fontSize > 4 ? smallFontCellHeight : bigFontCellHeight) >> 1;
            rowHeight = itemIcon.getHeight() + itemGap;
            if (tiledMenu) {
                capWidth = popupWidth / 3;
                iconX = popupX;
            }
        } else if (itemIconAlt != null) {
            iconX = popupX + (popupWidth - itemIconAlt.getWidth() >> 1);
            iconYOffset = itemIconAlt.getHeight() - (fontSize > 4 ? smallFontCellHeight : bigFontCellHeight) >> 1;
            rowHeight = itemIconAlt.getHeight() + itemGap;
            if (tiledMenu) {
                capWidth = popupWidth / 3;
                iconX = popupX;
            }
        }
        // items slide in from below when animated
        itemAnimOffset = new int[menuItems.length];
        for (int i = 0; i < itemAnimOffset.length; i++) {
            if (animateItems) {
                // Rows start below the screen's bottom edge, each 20 pixels lower than the one
                // before, so they arrive one after another.
                itemAnimOffset[i] = screenHeight - popupY + i * 20;
            } else {
                itemAnimOffset[i] = 0;
            }
        }
        scrollMargin = measureText("W", textSpacing, fontSize <= 4) + extraWidth;
        scrollSpeed = scrollStep;
        scrollOffset = 0;
        scrollTicks = 0;
        selectedIndex = selectedIndexHint;
        visibleCount = 0;
        firstVisibleIndex = 0;
        itemTextX = new int[menuItems.length];
        itemTextWidths = new int[menuItems.length];
        // For example, popupHeight 100, itemPadding 12 and rowHeight 20 give (100 - 24) / 20 = 3
        // rows.
        visibleCount = popupHeight - (itemPadding << 1);
        visibleCount /= rowHeight;
        visibleCount = visibleCount >= menuItems.length ? menuItems.length : visibleCount;
        // When only one row would not fit, all rows are shown anyway, even though the last one
        // then runs past the rectangle.
        if (visibleCount + 1 == menuItems.length) {
            visibleCount = menuItems.length;
        }
        // Centers the rows: popupHeight 100, three rows of 20 and itemGap 3 give popupY + 21.
        listTop = popupY + (popupHeight - visibleCount * rowHeight + itemGap >> 1);
        for (int i = 0; i < menuItems.length; i++) {
            String itemName = menuItems[i];
            int ellipsis = measureText("...", textSpacing, fontSize <= 4);
            itemTextWidths[i] = measureText(itemName, textSpacing, font < 8);
            // Text as wide as the list is cut so that the kept part plus "..." fits; the full
            // width stays in itemTextWidths for scrolling.
            if (itemTextWidths[i] >= popupWidth) {
                itemName = clipText(itemName, 0, textSpacing, fontSize, popupWidth - ellipsis) + "...";
            }
            if (alignMode == 1) {
                itemTextX[i] = popupX + (popupWidth - measureText(itemName, textSpacing, font < 8) >> 1);
            } else if (alignMode == 2) {
                itemTextX[i] = popupX + popupWidth - measureText(itemName, textSpacing, font < 8);
            } else {
                itemTextX[i] = popupX;
            }
        }
        if (selectedIndex >= menuItems.length) {
            selectedIndex = 0;
        }
        // A preselected row beyond the first window makes the window start at that row, pulled
        // back so that it ends on the last item.
        if (selectedIndex >= visibleCount) {
            firstVisibleIndex = selectedIndex;
            if (firstVisibleIndex + visibleCount >= menuItems.length) {
                firstVisibleIndex = menuItems.length - visibleCount;
            }
        }
        barWidth = 0;
        for (int i = 0; i < itemTextWidths.length; i++) {
            if (itemTextWidths[i] > barWidth) {
                barWidth = itemTextWidths[i];
            }
        }
        // Widest item plus three paddings, then clamped to the range described on the field.
        barWidth += itemPadding * 3;
        if (barWidth < popupWidth >> 1) {
            barWidth = popupWidth >> 1;
        }
        if (barWidth > popupWidth) {
            barWidth = popupWidth;
        }
        if (barWidth > screenWidth - 10) {
            barWidth = screenWidth - 10;
        }
    }

    /**
     * Replaces one row's text and recomputes its width and X the way setupList does, so the sound
     * row can be relabelled in place.
     */
    private void setListItem(int index, String text) {
        if (index > menuItems.length) {
            return;
        }
        menuItems[index] = text;
        int ellipsis = measureText("...", textSpacing, fontSize <= 4);
        itemTextWidths[index] = measureText(text, textSpacing, fontSize < 8);
        if (itemTextWidths[index] >= popupWidth) {
            text = clipText(text, 0, textSpacing, fontSize, popupWidth - ellipsis) + "...";
        }
        if (alignMode == 1) {
            itemTextX[index] = popupX + (popupWidth - measureText(text, textSpacing, fontSize < 8) >> 1);
            return;
        }
        if (alignMode == 2) {
            itemTextX[index] = popupX + popupWidth - measureText(text, textSpacing, fontSize < 8);
            return;
        }
        itemTextX[index] = popupX;
    }

    /**
     * Moves the selection with the left and right key flags and clears them. Right selects the
     * next row and left the previous one, each with effect 0, and both reset the sideways scroll.
     * Going past either end wraps to the other end and moves the window with it. Then the slide-in
     * and the sideways scroll of the selected item advance by one tick.
     */
    private void tickList() {
        if (!leftHeld && !leftPressed) {
            if (rightHeld || rightPressed) {
                rightHeld = false;
                rightPressed = false;
                selectedIndex++;
                playEffect(0);
                scrollTicks = 0;
                scrollOffset = 0;
                scrollSpeed = scrollStep;
                if (selectedIndex - firstVisibleIndex >= visibleCount) {
                    firstVisibleIndex++;
                }
                if (selectedIndex >= menuItems.length) {
                    selectedIndex = 0;
                    firstVisibleIndex = 0;
                }
                if (selectedIndex >= firstVisibleIndex + visibleCount) {
                    selectedIndex = firstVisibleIndex + visibleCount - 1;
                }
            }
        } else {
            leftHeld = false;
            leftPressed = false;
            selectedIndex--;
            playEffect(0);
            scrollTicks = 0;
            scrollOffset = 0;
            scrollSpeed = scrollStep;
            if (selectedIndex < firstVisibleIndex) {
                firstVisibleIndex--;
            }
            if (selectedIndex < 0) {
                selectedIndex = menuItems.length - 1;
                firstVisibleIndex = menuItems.length - visibleCount;
            }
            if (selectedIndex < firstVisibleIndex) {
                selectedIndex = firstVisibleIndex;
            }
        }
        // Slide-in: each offset drops by screenHeight / 20 while larger than that, then halves,
        // then counts down to 0. With screenHeight 320, an offset of 40 goes 24, 8, 4, 2, 1, 0.
        for (int i = 0; i < itemAnimOffset.length; i++) {
            if (itemAnimOffset[i] > screenHeight / 20) {
                itemAnimOffset[i] -= screenHeight / 20;
            } else if (itemAnimOffset[i] > 2) {
                itemAnimOffset[i] = itemAnimOffset[i] / 2;
            } else if (itemAnimOffset[i] > 0) {
                itemAnimOffset[i]--;
            }
        }
        // ping-pong scroll of a selected item that is wider than the list
        if (itemTextWidths[selectedIndex] > popupWidth && scrollTicks++ > scrollDelay) {
            // After scrollDelay ticks the text moves scrollSpeed pixels per tick until its end is
            // scrollMargin past the list's right edge. It then turns, moves back to 0 and waits
            // there again before the next pass.
            scrollOffset -= scrollSpeed;
            if (scrollSpeed > 0 && scrollOffset < -(itemTextWidths[selectedIndex] - popupWidth + scrollMargin)
                    || scrollSpeed < 0 && scrollOffset > 0) {
                scrollSpeed = -scrollSpeed;
                scrollTicks = 0;
            }
        }
    }

    /**
     * Draws the rows of the current window, each on its bar, with the selected row on the
     * alternate bar and caps. A selected row wider than the list is drawn shifted by scrollOffset;
     * other wide rows are cut to "...". The selected font is used only once the row has slid in.
     * Blinking arrows show hidden rows above and below, the lower one only after the last row has
     * arrived.
     */
    private void paintList(Graphics graphics) {
        for (int row = 0; row < visibleCount; row++) {
            int i = firstVisibleIndex + row;
            int rowY = listTop + row * rowHeight;
            String itemName = menuItems[i];
            int offsetX = 0;
            if (itemTextWidths[i] > popupWidth) {
                if (i == selectedIndex) {
                    offsetX = fitTextWidth(itemName, scrollOffset, textSpacing, fontSize);
                    itemName = clipText(menuItems[i], scrollOffset, textSpacing, fontSize, popupWidth - scrollMargin);
                } else {
                    itemName = clipText(itemName, 0, textSpacing, fontSize, popupWidth - measureText("...", textSpacing, fontSize <= 4)) + "...";
                }
            }
            if (i == selectedIndex) {
                paintListItem(graphics, 0, rowY + itemAnimOffset[i], itemIconAlt, itemCapLeft, itemCapRight);
                int textY = rowY + iconYOffset;
                drawText(graphics, itemName, itemTextX[i] + offsetX, textY + itemAnimOffset[i], textSpacing, itemAnimOffset[i] <= 1 ? selectedFontSize : fontSize, 0, 0);
            } else {
                paintListItem(graphics, iconX, rowY + itemAnimOffset[i], itemIcon, itemIconLeft, itemIconRight);
                int textY = rowY + iconYOffset;
                drawText(graphics, itemName, itemTextX[i] + offsetX, textY + itemAnimOffset[i], textSpacing, fontSize, 0, 0);
            }
        }
        if (firstVisibleIndex > 0 && (frameCounter & 7) > 3) {
            drawText(graphics, "{", popupX + (popupWidth - measureText("{", textSpacing, fontSize <= 4) >> 1), listTop - itemPadding - (itemGap >> 1), 0, fontSize, 0, 0);
        }
        if (firstVisibleIndex + visibleCount < menuItems.length && (frameCounter & 7) > 3 && itemAnimOffset[itemAnimOffset.length - 1] < 2) {
            drawText(graphics, "}", popupX + (popupWidth - measureText("{", textSpacing, fontSize <= 4) >> 1), listTop + visibleCount * rowHeight - (itemGap >> 1) + 2, 0, fontSize, 0, 0);
        }
    }

    /**
     * Draws one row bar barWidth pixels wide, centered in the list and clipped to it. It places
     * the left cap, then middle tiles while a tile and the right cap still fit. Finally it places
     * one middle tile flush against the right cap, and the right cap at the end. A missing cap is
     * replaced by the middle image.
     */
    private void paintListItem(Graphics graphics, int x, int y, Image image, Image leftCap, Image rightCap) {
        if (image == null) {
            return;
        }
        if (leftCap == null) {
            leftCap = image;
        }
        if (rightCap == null) {
            rightCap = image;
        }
        capWidth = image.getWidth();
        int barX = popupX + (popupWidth - barWidth >> 1);
        int barW = barWidth;
        if (tiledMenu) {
            graphics.setClip(barX, y, barW, image.getHeight());
            int i = 0;
            while (i < barW) {
                if (i == 0) {
                    graphics.drawImage(leftCap, barX + i, y, 20);
                    i += leftCap.getWidth();
                    continue;
                }
                if (i + capWidth + rightCap.getWidth() <= barW) {
                    graphics.drawImage(image, barX + i, y, 20);
                    i += image.getWidth();
                    continue;
                }
                if (rightCap.getWidth() + leftCap.getWidth() < barWidth) {
                    graphics.drawImage(image, barX + barW - rightCap.getWidth() - capWidth, y, 20);
                }
                graphics.drawImage(rightCap, barX + barW - rightCap.getWidth(), y, 20);
                i += capWidth;
            }
        } else {
            graphics.setClip(barX, y, barW, image.getHeight());
            graphics.drawImage(image, x, y, 20);
        }
    }

    /**
     * Finds the row whose action equals action and stores that row index in selectedAction, or 0
     * when there is none. It scans all of menuActions, so a value left past the end of a shorter
     * list can match; setupList then sets such an index back to row 0.
     */
    private void selectActionIndex(int action) {
        for (int k = 0; k < menuActions.length; k++) {
            if (menuActions[k] == action) {
                selectedAction = k;
                return;
            }
        }
        selectedAction = 0;
    }
}
