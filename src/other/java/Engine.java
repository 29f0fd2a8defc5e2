/*
 * Runs the application's screens as one integer state machine on top of BaseCanvas. init enters
 * the logo state, and from then on tick advances whichever state is current while paint draws it.
 * setScreen is the usual way to change screens: it frees images, can route through a short
 * transition state, and then builds the new screen's list, text box or images. Bitmap fonts read
 * by loadFonts back drawText, wrapText, measureText and clipText, which the list helpers and text
 * screens share. menuActions maps list rows to target states, and pendingState, previousState and
 * fromGame record where to return; lasting values go through the inherited settings array and
 * addHighScore.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Engine extends BaseCanvas {
    /**
     * Time of the previous game frame; it is reset when the GameScreen is created so the first
     * game tick does not count the loading time.
     */
    private static long lastFrameTime;
    /**
     * Milliseconds between the last two game ticks, clamped to 10..250 in tick.
     */
    public static int frameDelta;
    /**
     * frameDelta multiplied by 66, recomputed on every game tick in state 31.
     */
    public static int frameBudget;
    /**
     * Set to 65536 in the static block and again just before the new game's onEnter.
     */
    public static int sampleGain;
    public static boolean debugMode;
    /**
     * True once the staged load in state 33 has built and entered a GameScreen; cleared each time
     * state 33 is entered, so the loader runs again for every new game.
     */
    private static boolean introDone;
    private static boolean started;
    /**
     * Created at most once, on the first pass through load step 1, and kept for the life of the
     * class.
     */
    private static BackgroundRenderer loader;
    /**
     * Current game; created during the state 33 load and released through onExit when state 33 or
     * the main menu state 8 is entered.
     */
    public static GameScreen game;
    public static Engine instance;
    public static boolean quitRequested;
    /**
     * Toggled by the music row in the options and pause menus; activateMenu starts the menu only
     * while this is true.
     */
    private boolean musicOn;
    /**
     * Mirrored into settings[3]; every branch shown here sets it to 1, and 0 in settings[3] means
     * not yet stored.
     */
    private int musicMode;
    /**
     * -1 when no Menu is running, otherwise the index into menus of the one that is.
     */
    private int activeMenuIndex;
    /**
     * Two slots allocated at load step 5; only slot 0 is loaded.
     */
    private Menu[] menus;
    /**
     * Screen that the transition state 7 hands over to once its few ticks have passed.
     */
    private int returnState;
    /**
     * When set, the next setScreen call goes into the transition state 7 instead of building the
     * screen; the transition then calls setScreen again with the real target.
     */
    private boolean transitionPending;
    private Image smallFontImage;
    /**
     * Horizontal advance of each small-font glyph, indexed by the low byte of the character;
     * characters missing from the font table keep 0.
     */
    private byte[] smallFontAdvance;
    /**
     * X offset of each small glyph's cell inside smallFontImage.
     */
    private short[] smallFontX;
    /**
     * Width of one glyph column in the small font image, and the width of the clip drawText sets
     * for each small glyph.
     */
    private byte smallFontCellW;
    private short[] bigFontX;
    private byte bigFontCellW;
    private byte smallSpaceWidth;
    /**
     * Y offset of each small glyph's cell; the space entry is 8000 so drawing it shows nothing.
     */
    private short[] smallFontY;
    /**
     * Cell height of the small font; also used as its line height everywhere in the layout code.
     */
    public byte smallLineHeight;
    private Image bigFontImage;
    private byte[] bigFontAdvance;
    private short[] bigFontY;
    private byte bigSpaceWidth;
    /**
     * Cell height of the big font and the line height for big text and big list rows.
     */
    public byte lineHeight;
    /**
     * The 239 strings of the current language, read in order from its T_ resource.
     */
    private String[] strings;
    /**
     * 28 strings read once from resource L; the language list takes its names from indices 0, 4,
     * 8, 12, 16 and 20, one per language slot.
     */
    private String[] menuStrings;
    /**
     * -1 until a language has been confirmed on a first run; after that it is the language
     * restored when the language list is left with the back key.
     */
    private int savedLanguageIndex;
    private int languageIndex;
    private ResourceReader stringTable;
    private byte spare1 = 0;
    private byte spare2 = 0;
    /**
     * Set by showDialog; in state 28 it decides whether an answer switches screens through
     * setScreen or by assigning state directly.
     */
    private boolean useScreenSwitch;
    /**
     * Loaded at the start of the state 33 load and drawn in the bottom-right corner over the
     * running game.
     */
    private Image splashImage;
    private Image logoImage;
    private Image backImage;
    private Image frontImage;
    /**
     * Index of the first high-score row shown; kept within 0..10 - rankVisible.
     */
    private int rankScroll;
    /**
     * Number of ranking rows that fit when fewer than ten do, else 0; computed while painting
     * state 21 and read by tick to bound scrolling.
     */
    private int rankVisible;
    /**
     * Name being entered in state 27; only slots 0..5 are used, and a blank slot holds a space.
     */
    private char[] codeChars = new char[10];
    /**
     * Slot being edited, 0..5.
     */
    private int codeCursor;
    /**
     * Character in the current slot as an int, with a blank shown as '@' (64) so it can be found
     * in codeAlphabet.
     */
    private int codeCurrentChar;
    /**
     * Position of codeCurrentChar in codeAlphabet; it wraps at both ends.
     */
    private int codeCharIndex;
    // Characters offered in the name entry; '@' stands for a blank.
    private static char[] codeAlphabet;
    /**
     * Ticks since the last setScreen or showDialog. It drives timeouts and the blink test
     * (tickCount & 7) > 3, which is true on ticks 4..7 of every eight.
     */
    public int tickCount;
    /**
     * Step counter for the staged loads in states 1 and 33, and the source of their progress bars.
     */
    private int introStep;
    /**
     * Height of the soft-key footer; 16 from load step 3 onward.
     */
    private int footerHeight;
    /**
     * Reference line for placing titles and text boxes; recomputed by setScreen for most screens.
     */
    private int listTop;
    private int sideMargin;
    /**
     * Target action of each row in the current list. Lists rebuild it from index 0 over the 16
     * slots allocated at load step 3.
     */
    private int[] menuActions;
    /**
     * Does two jobs: selectIndexOf stores the row to preselect here before initList reads it, and
     * dialogs and screens store the state they were opened from here.
     */
    private int pendingState;
    /**
     * Screen a child screen was opened from; checked for 8, 9 and 22 to choose titles, timeouts
     * and return targets.
     */
    private int previousState;
    /**
     * Set to 31 when the game starts; paint then keeps drawing the game under the pause menu in
     * state 19.
     */
    private int lastState;
    private boolean pausedFlag;
    /**
     * True when options or help were opened from the pause menu, so leaving them goes back to
     * state 19 instead of the main menu 8.
     */
    private boolean fromGame;
    /**
     * Shared scrolling text area used by every text screen, the loading tips and dialogs; setup
     * replaces its contents.
     */
    private ScrollingText textBox;
    /**
     * Footer hint state written by setHintText and drawn at the end of paint.
     */
    private boolean hintVisible;
    private String hintLeft;
    private String hintRight;
    private String hintCenter;
    /**
     * True when paint should draw the gradient footer bar behind the hint labels.
     */
    private boolean hintCentered;
    private boolean hintBlinks;
    /**
     * Height reserved for screen titles; 27 from load step 4 onward.
     */
    private int headerHeight;
    /**
     * Height of the name entry box, computed once when state 27 is entered.
     */
    private int codeBoxHeight;
    private int itemPadding;
    /**
     * Sixteen colours read from resource C at load step 3; the menu code uses slots 0 and 2 and
     * slots 4 to 7.
     */
    public int[] palette = new int[16];
    private Image loadingImage;
    /**
     * Picks which of the strings from index 52 onward is shown as the loading text in state 33.
     */
    private int messageIndex;
    private boolean fromMainMenu;
    private MIDlet midlet;
    /**
     * Language codes whose index is languageIndex and also picks the T_ table. State 1 sets an
     * entry to null when the application's language list leaves it out, and slot 6 always becomes
     * null.
     */
    private static String[] languageCodes;
    /**
     * Decided at load step 0 from the C2M-Demo application property and read across the screens
     * for demo behaviour.
     */
    private boolean demoMode;
    /**
     * State entered when a soft-key dialog is accepted; showDialog overwrites it for each such
     * dialog.
     */
    private int dialogState = 8;
    /**
     * Rectangle of the current list as given to initList.
     */
    private int listX;
    private int listTopY;
    private int listWidth;
    private int listHeight;
    /**
     * Number of rows drawn at once, at most the item count.
     */
    private int visibleItemCount;
    private int selectedItem;
    /**
     * Index of the top visible row; handleListInput keeps the selection inside firstVisibleItem ..
     * firstVisibleItem + visibleItemCount - 1.
     */
    private int firstVisibleItem;
    /**
     * Y of the first visible row, chosen so the visible rows sit centred in the list rectangle.
     */
    private int listY;
    /**
     * Vertical distance between rows: itemHeight plus itemGap.
     */
    private int itemStep;
    /**
     * Passed to the text helpers as the spacing between glyphs; initList always sets it to 0.
     */
    private int fontIndex;
    /**
     * fontMode used for the selected row once it has finished sliding in.
     */
    private int selectedFontSize;
    /**
     * fontMode of normal rows: drawing uses the big font at 4 or less, while row measuring uses
     * the big font below 8.
     */
    private int fontSize;
    private int itemGap;
    private int listAlign;
    private int itemHeight;
    /**
     * Tick counter for the sideways scroll of an over-wide selected row; the scroll starts once it
     * passes scrollDelay.
     */
    private int scrollPause;
    /**
     * Extra run past the end of an over-wide row before its scroll turns back: the width of 'W'
     * plus extraWidth.
     */
    private int scrollWidth;
    /**
     * Signed pixels per tick of that scroll; positive moves the text left.
     */
    private int scrollSpeed;
    /**
     * Current shift of the selected row's text, 0 or negative.
     */
    private int scrollOffset;
    private int scrollStep = 2;
    private int scrollDelay = 12;
    /**
     * Full unclipped width of each row's text, compared with listWidth to decide whether a row is
     * clipped or scrolled.
     */
    private int[] itemWidths;
    /**
     * Left x of each row's text after alignment and any "..." clipping.
     */
    private int[] itemX;
    private String[] listItems;
    /**
     * Width of the selection highlight, between half the list width and the list width.
     */
    private int listMaxWidth;
    private boolean listHasOffsets;
    /**
     * Per-row vertical offset, counted down by handleListInput so rows slide up into place.
     */
    private int[] itemOffsets;
    
    public static final void runGc() {
        System.gc();
    }
    
    /**
     * Builds the string from left to right: for each place below 10^(digits-1) whose quotient
     * value / place is under 10 it adds a '0', then appends value. For value 42 and digits 3,
     * place 1 gives 42 and adds nothing, place 10 gives 4 and adds '0', so the result is "042".
     * For value 0 and digits 3 it is "000". pad is not read.
     */
    public static final String padNumber(final int value, final int digits, final char pad) {
        String s = "";
        int place = 1;
        for (int i = 1; i < digits; ++i) {
            if (value / place < 10) {
                s = new StringBuffer().append(s).append('0').toString();
            }
            place *= 10;
        }
        if (value == 0) {
            return new StringBuffer().append(s).append('0').toString();
        }
        return new StringBuffer().append(s).append(value).toString();
    }
    
    /**
     * Must be set before the logo state hands over to state 1, which reads application properties
     * through this MIDlet.
     */
    public final void setMidlet(final MIDlet midlet) {
        this.midlet = midlet;
    }
    
    /**
     * Sets up the state that must exist before any screen runs (the static instance, text box,
     * fixed-point tables, display size and the big text style), then enters the logo state 3.
     */
    public final void init() {
        instance = this;
        this.rankScroll = 0;
        this.rankVisible = 0;
        this.codeCursor = 0;
        this.demoMode = false;
        this.pausedFlag = false;
        this.fromGame = false;
        this.activeMenuIndex = -1;
        this.splashImage = null;
        new ScrollingText(this);
        this.textBox = new ScrollingText(this);
        FixedPoint.init();
        Display.setSize(this.screenWidth, this.screenHeight);
        GameScreen.bigFont = new TextStyle("largefont-in", 1);
        // setScreen sleeps about 600 ms in total, so init does not return at once.
        this.setScreen(3);
    }
    
    /**
     * Sets the footer hint from string ids, where -1 means no text. A centre id clears both side
     * labels; otherwise side labels are set and hintCentered is true as soon as one of them
     * exists. If all three ids are -1, hintCentered is cleared and the earlier labels stay.
     * hintVisible is copied from visible, and paint draws nothing in the footer without it.
     */
    private void setHintText(final int leftId, final int rightId, final int centerId, final boolean visible) {
        this.hintVisible = visible;
        this.hintCentered = false;
        this.hintBlinks = false;
        if (centerId == -1) {
            if (leftId != -1 || rightId != -1) {
                this.hintCenter = "";
                this.hintCentered = true;
                if (leftId == -1) {
                    this.hintLeft = "";
                }
                else {
                    this.hintLeft = this.getString(leftId);
                }
                if (rightId == -1) {
                    this.hintRight = "";
                    return;
                }
                this.hintRight = this.getString(rightId);
            }
        }
        else {
            // Id 25 is the only centre label that blinks.
            if (centerId == 25) {
                this.hintBlinks = true;
            }
            this.hintCenter = this.getString(centerId);
            this.hintLeft = "";
            this.hintRight = "";
            this.hintCentered = true;
        }
    }
    
    /**
     * Builds the pause menu over the running game. Its four rows lead to action 31 (back to the
     * game), options 9, help 23 and action 8, which asks to confirm leaving, and it enters state
     * 19.
     */
    private void showMainMenu() {
        this.releaseMenu();
        // The layout is cleared only when coming from another state, so rebuilding the menu while
        // it is already shown keeps it.
        if (this.state != 19) {
            this.clearLayout();
        }
        String[] items;
        (items = new String[4])[0] = this.getString(9);
        this.menuActions[0] = 31;
        items[1] = this.getString(12);
        this.menuActions[1] = 9;
        items[2] = this.getString(17);
        this.menuActions[2] = 23;
        items[3] = this.getString(63);
        this.menuActions[3] = 8;
        // The list starts below the title area plus half the item padding and ends above the
        // footer.
        final int top = this.headerHeight + (this.itemPadding >> 1);
        // Row 0 is selected; the final true makes the rows slide in from below.
        this.initList(this.sideMargin >> 1, top, this.screenWidth - this.sideMargin, this.screenHeight - top - this.footerHeight, items, 3, 0, 0, 0, 1, 0, 1, true);
        this.setHintText(3, -1, -1, false);
        this.state = 19;
    }
    
    /**
     * Puts text in the message state 28 in one of two layouts. Usually the answers become a one-
     * or two-row list whose rows lead to leftAction and rightAction. For left actions 40, 30, 22
     * or 34, or right action 19, the answers become soft-key hints and dialogState takes
     * leftAction. tick chooses the matching input handling from pendingState, so callers set
     * pendingState to 34, 22 or 19 along with those actions.
     */
    private void showDialog(final String text, final String leftText, final String rightText, final int leftAction, final int rightAction, final boolean useTransition, final boolean playSound) {
        // Keys are cleared first so the keypress that opened the dialog does not also answer it.
        this.clearKeys();
        this.otherPressed = false;
        this.backPressed = false;
        this.selectPressed = false;
        if (leftAction != 40 && leftAction != 30 && leftAction != 22 && leftAction != 34 && rightAction != 19) {
            int count = 0;
            // An empty answer text adds no row, so the right answer becomes row 0 when there is no
            // left one.
            if (leftText != "") {
                ++count;
            }
            if (rightText != "") {
                ++count;
            }
            final String[] items = new String[count];
            int index = 0;
            if (leftText != "") {
                items[0] = leftText;
                this.menuActions[index++] = leftAction;
            }
            if (rightText != "") {
                items[index] = rightText;
                this.menuActions[index] = rightAction;
            }
            final boolean sound = playSound;
            if (playSound) {
                this.loadImage("BG_D");
            }
            final int unused = 0;
            final byte lineH = this.lineHeight;
            this.setHintText(3, -1, -1, false);
            // Answer rows take the whole screen below one big-font line, and pendingState is
            // passed as the selected row.
            this.initList(0, lineH, this.screenWidth, this.screenHeight, items, 3, 0, 0, 0, 1, this.pendingState, 0, false);
        }
        else {
            final boolean sound = playSound;
            // dialogState is entered when either soft key (select, back or other) is pressed.
            this.dialogState = leftAction;
            if (sound) {
                this.loadImage("BG_D");
            }
            final int unused = 0;
            // Hints: both labels when both texts exist; with only a left text, the right label is
            // still shown when rightAction is 19, so the pause-menu confirmation always offers
            // both keys.
            if (leftText != "" && rightText != "") {
                this.setHintText(1, 2, -1, false);
            }
            else if (leftText != "") {
                if (rightAction == 19) {
                    this.setHintText(1, 2, -1, false);
                }
                else {
                    this.setHintText(1, -1, -1, false);
                }
            }
            else {
                this.setHintText(-1, 2, -1, false);
            }
        }
        // The message starts one small line from the top, spans the screen minus the side margin,
        // and its box ends half a small line above the screen centre.
        this.textBox.setup(text, this.sideMargin >> 1, this.smallLineHeight, this.screenWidth - this.sideMargin, (this.screenHeight >> 1) - (this.smallLineHeight >> 1), 8, 0, 1, 0);
        this.tickCount = 0;
        this.useScreenSwitch = true;
        this.state = 28;
    }
    
    /**
     * Reads the small (FS) and big (FB) fonts. Each resource begins with bytes for space width,
     * line height and cell width, then (character code, advance) byte pairs until a -1 byte.
     * Glyphs are stacked in columns: each sits one line height below the previous one, and when a
     * column reaches the image height the next glyph starts at the top of the next column, one
     * cell width to the right. With line height 10 and image height 30, the first three codes land
     * at y 0, 10 and 20 in column x 0 and the fourth at x = cell width, y 0.
     */
    private void loadFonts() {
        this.smallFontImage = this.loadImage("FS1");
        final ResourceReader reader = this.openResource("FS");
        this.smallSpaceWidth = reader.readByte();
        this.smallLineHeight = reader.readByte();
        // Every advance starts at 0 so characters not listed take no width.
        this.smallFontAdvance = new byte[256];
        int xPos = 0;
        this.smallFontCellW = reader.readByte();
        this.smallFontX = new short[256];
        this.smallFontY = new short[256];
        for (int i = 0; i < 256; ++i) {
            this.smallFontAdvance[i] = 0;
        }
        int code = 0;
        int yPos = 0;
        byte b;
        // A -1 byte (0xFF) ends the table, so character 255 cannot be given a glyph.
        while (code != -1 && (b = reader.readByte()) != -1) {
            code = (b & 0xFF);
            this.smallFontAdvance[code] = reader.readByte();
            this.smallFontY[code] = (short)yPos;
            yPos += this.smallLineHeight;
            // X is recorded before the column advances, so the glyph that fills a column still
            // belongs to it.
            this.smallFontX[code] = (short)xPos;
            if (yPos >= this.smallFontImage.getHeight()) {
                yPos = 0;
                xPos += this.smallFontCellW;
            }
        }
        // Space gets the width from the header and Y offset 8000. That moves the font image far
        // above the clip cell, so a space draws nothing unless the image is taller than 8000
        // pixels.
        this.smallFontAdvance[32] = this.smallSpaceWidth;
        this.smallFontY[32] = 8000;
        this.bigFontImage = this.loadImage("FB1");
        final ResourceReader bigReader = this.openResource("FB");
        this.bigSpaceWidth = bigReader.readByte();
        this.lineHeight = bigReader.readByte();
        this.bigFontAdvance = new byte[256];
        this.bigFontY = new short[256];
        this.bigFontCellW = bigReader.readByte();
        this.bigFontX = new short[256];
        int bigX = 0;
        for (int i = 0; i < 256; ++i) {
            this.bigFontAdvance[i] = 0;
        }
        int bigCode = 0;
        int bigYPos = 0;
        byte bb;
        while (bigCode != -1 && (bb = bigReader.readByte()) != -1) {
            bigCode = (bb & 0xFF);
            this.bigFontAdvance[bigCode] = bigReader.readByte();
            this.bigFontY[bigCode] = (short)bigYPos;
            bigYPos += this.lineHeight;
            this.bigFontX[bigCode] = (short)bigX;
            if (bigYPos >= this.bigFontImage.getHeight()) {
                bigYPos = 0;
                bigX += this.bigFontCellW;
            }
        }
        this.bigFontAdvance[32] = this.bigSpaceWidth;
        this.bigFontY[32] = 8000;
        new TextStyle("smallfont-in", 0);
    }
    
    /**
     * On the first call, allocates both tables and reads the 28 menu strings from L. Every call
     * then opens the T_ table for languageIndex and reads its 239 strings in order. Only indices
     * 0..5 have a table, matching the six language slots the language list can offer.
     */
    private void loadStrings(final boolean first) {
        if (first) {
            this.strings = new String[239];
            this.menuStrings = new String[28];
            final ResourceReader reader = this.openResource("L");
            for (int i = 0; i < 28; ++i) {
                this.menuStrings[i] = reader.readString();
            }
        }
        else {
            this.stringTable = null;
        }
        if (this.languageIndex == 0) {
            this.stringTable = this.openResource("T_EN");
        }
        if (this.languageIndex == 1) {
            this.stringTable = this.openResource("T_FR");
        }
        if (this.languageIndex == 2) {
            this.stringTable = this.openResource("T_DE");
        }
        if (this.languageIndex == 3) {
            this.stringTable = this.openResource("T_ES");
        }
        if (this.languageIndex == 4) {
            this.stringTable = this.openResource("T_PT");
        }
        if (this.languageIndex == 5) {
            this.stringTable = this.openResource("T_IT");
        }
        for (int i = 0; i < 239; ++i) {
            this.strings[i] = this.stringTable.readString();
        }
    }
    
    /**
     * -1 gives the empty string, matching the -1 "no label" convention of setHintText; any other
     * index reads the current table directly and must be 0..238.
     */
    public final String getString(final int index) {
        final String s = "";
        if (index == -1) {
            return s;
        }
        final String result;
        return result = this.strings[index];
    }
    
    // Pen positions are kept in 20.12 fixed point while drawing.
    public final void drawText(final Graphics graphics, final String text, int x, final int y, final int spacing, final int fontMode, final int alignMode, final int alignWidth) {
        Image fontImage = this.smallFontImage;
        byte cellH = this.smallLineHeight;
        byte[] fontAdvance = this.smallFontAdvance;
        short[] fontY = this.smallFontY;
        final int baseY = y;
        final int length;
        // Empty text draws nothing and leaves the clip unchanged.
        if ((length = text.length()) <= 0) {
            return;
        }
        byte cellW = this.smallFontCellW;
        short[] fontX = this.smallFontX;
        if (fontMode <= 4) {
            cellH = this.lineHeight;
            fontAdvance = this.bigFontAdvance;
            fontY = this.bigFontY;
            fontImage = this.bigFontImage;
            cellW = this.bigFontCellW;
            fontX = this.bigFontX;
        }
        int step = spacing << 12;
        if (alignMode == 1) {
            x += alignWidth >> 1;
        }
        else if (alignMode == 2) {
            x += alignWidth;
        }
        else if (alignMode == 3 && length > 1 && (step += (alignWidth << 12) / (length - 1)) < 0) {
            step = 0;
        }
        int penX = x << 12;
        for (int i = 0; i < length; ++i) {
            // Only the low byte of each char indexes the glyph tables, so codes above 255 share
            // entries with lower ones.
            final int code = text.charAt(i) & 0xFF;
            final int drawX = penX >> 12;
            // The clip is left on the last glyph's cell; paint and the other drawing helpers reset
            // it before drawing anything else.
            graphics.setClip(drawX, baseY, (int)cellW, (int)cellH);
            graphics.drawImage(fontImage, drawX - fontX[code], baseY - fontY[code], 20);
            // The pen moves by the glyph advance plus the fixed-point step, so fractions from mode
            // 3 add up instead of being lost on each glyph.
            penX += (fontAdvance[code] << 12) + step;
        }
    }
    
    /**
     * Splits text into lines no wider than maxWidth using glyph advances, in two passes with the
     * same scan: the first counts lines to size the array, the second builds them. When the next
     * space, the last character or a \N marker is reached with width already past maxWidth, the
     * scan returns to the last space and ends the line there; \N also breaks a line on its own.
     * With letters 6 wide, space 4 and maxWidth 20, "AB CD EF" reaches width 28 at the second
     * space, so it breaks after "AB" and then after "CD", giving three lines.
     */
    public final String[] wrapText(final String text, final int maxWidth, final int fontMode, final int gap, final int extra) {
        int lineGap = gap;
        byte[] fontAdvance = this.smallFontAdvance;
        // fontMode below 8 measures with the big font and ignores gap; otherwise gap is added
        // after every character.
        if (fontMode < 8) {
            fontAdvance = this.bigFontAdvance;
            lineGap = 0;
        }
        final int length = text.length();
        int width = 0;
        int lineCount = 0;
        int lastSpaceWidth = 0;
        int lastSpace = -1;
        int lastSpaceWidthAt = 0;
        int lineBreaks = 0;
        int forced = 0;
        Object o = null;
        int breakFlag = 0;
        for (int i = 0; i < length; ++i) {
            final char c = text.charAt(i);
            final byte advance = fontAdvance[c & '\u00ff'];
            // A space is a break candidate: lastSpace and the width up to it are kept so the scan
            // can go back there.
            if (c == ' ') {
                if (lastSpace != -1) {
                    // The line has already overflowed before this space, so the scan restarts just
                    // after the previous space.
                    if (width > maxWidth) {
                        breakFlag = 1;
                        i = lastSpace;
                        width = lastSpaceWidthAt;
                        lastSpace = -1;
                    }
                    else {
                        lastSpace = i;
                        lastSpaceWidthAt = width;
                    }
                }
                else {
                    lastSpace = i;
                    lastSpaceWidthAt = width;
                }
            }
            else if (i == length - 1) {
                if (lastSpace != -1 && width + advance > maxWidth) {
                    breakFlag = 1;
                    i = lastSpace;
                    width = lastSpaceWidthAt;
                    lastSpace = -1;
                }
            }
            else if (c == '\\' && i < length - 1 && text.charAt(i + 1) == 'N') {
                if (width > maxWidth && lastSpace != -1) {
                    breakFlag = 1;
                    i = lastSpace;
                    width = lastSpaceWidthAt;
                    lastSpace = -1;
                }
                else {
                    breakFlag = 1;
                    ++i;
                    lastSpace = -1;
                }
            }
            int newWidth;
            // The line count grows on every break and once more at the last character, so the text
            // always gives at least one line when it is not empty.
            if (breakFlag == 0 && i != length - 1) {
                newWidth = width + advance;
            }
            else {
                ++lineCount;
                newWidth = 0;
                breakFlag = 0;
            }
            width = newWidth + lineGap;
        }
        // An empty string gives a zero-length array because neither loop runs.
        final String[] lines = new String[lineCount];
        int lineIndex = 0;
        int lineStart = 0;
        int lastBreak = 0;
        int lastSpaceIdx = -1;
        int lastSpaceW = 0;
        int curWidth = 0;
        String line = "";
        int extraFlag = 0;
        for (int i = 0; i < length; ++i) {
            final char c = text.charAt(i);
            final byte advance = fontAdvance[c & '\u00ff'];
            if (c == ' ') {
                if (lastSpaceIdx != -1) {
                    if (curWidth > maxWidth) {
                        extraFlag = 1;
                        // cut is the index before the last space; the line is cut back to end
                        // there, which drops the space and the words after it, and the scan picks
                        // those words up again from the space.
                        final int cut = lastSpaceIdx - 1;
                        lastBreak = lastSpaceIdx + 1;
                        i = lastSpaceIdx;
                        curWidth = lastSpaceW;
                        lastSpaceIdx = -1;
                        line = line.substring(0, cut - lineStart + 1);
                    }
                    else {
                        lastSpaceIdx = i;
                        lastSpaceW = curWidth;
                    }
                }
                else {
                    lastSpaceIdx = i;
                    lastSpaceW = curWidth;
                }
            }
            else if (i == length - 1) {
                if (lastSpaceIdx != -1 && curWidth + advance > maxWidth) {
                    extraFlag = 1;
                    final int cut = lastSpaceIdx - 1;
                    // At the last character the next line is taken to start at the space itself
                    // rather than after it.
                    lastBreak = lastSpaceIdx;
                    i = lastSpaceIdx;
                    curWidth = lastSpaceW;
                    lastSpaceIdx = -1;
                    line = line.substring(0, cut - lineStart + 1);
                }
            }
            else if (c == '\\' && i < length - 1 && text.charAt(i + 1) == 'N') {
                if (curWidth > maxWidth && lastSpaceIdx != -1) {
                    extraFlag = 1;
                    final int cut = lastSpaceIdx - 1;
                    lastBreak = lastSpaceIdx + 1;
                    i = lastSpaceIdx;
                    curWidth = lastSpaceW;
                    lastSpaceIdx = -1;
                    line = line.substring(0, cut - lineStart + 1);
                }
                else {
                    extraFlag = 1;
                    // After a \N the next line starts past both marker characters, and i is moved
                    // onto the 'N' so the loop's increment skips it.
                    lastBreak = i + 2;
                    ++i;
                    lastSpaceIdx = -1;
                }
            }
            int nextWidth;
            if (extraFlag == 0 && i != length - 1) {
                // Characters are appended only while no break is pending; a break stores the line
                // without the character that caused it.
                line = new StringBuffer().append(line).append(c).toString();
                nextWidth = curWidth + advance;
            }
            else {
                // At the last character with no break, that character is appended before the line
                // is stored.
                if (extraFlag == 0) {
                    line = new StringBuffer().append(line).append(c).toString();
                }
                lines[lineIndex] = line;
                ++lineIndex;
                nextWidth = 0;
                extraFlag = 0;
                lineStart = lastBreak;
                line = "";
            }
            curWidth = nextWidth + lineGap;
        }
        return lines;
    }
    
    /**
     * Adds up glyph advances plus gap between each pair of characters, (length - 1) * gap. "AB"
     * with advances 6 and 7 and gap 1 gives 14; an empty string gives -gap.
     */
    public final int measureText(final String text, final int gap, final boolean big) {
        final int length;
        int width = ((length = text.length()) - 1) * gap;
        if (big) {
            for (int i = 0; i < length; ++i) {
                width += (int)this.bigFontAdvance[text.charAt(i) & 0xFF];
            }
        }
        else {
            for (int i = 0; i < length; ++i) {
                width += (int)this.smallFontAdvance[text.charAt(i) & 0xFF];
            }
        }
        return width;
    }
    
    /**
     * Returns the characters that start at or right of pen position 0 and still fit within limit
     * when the text is laid out from start, which is negative for scrolled text. Each character
     * takes advance plus gap; characters starting left of 0 are skipped, and the first one that
     * would overrun limit ends the result. With start -10, every advance 6, gap 0 and limit 15,
     * the first two characters are skipped, those at 2 and 8 are kept, and the one at 14 stops the
     * result.
     */
    public final String clipText(final String text, int start, final int gap, final int fontMode, int limit) {
        byte[] fontAdvance = this.smallFontAdvance;
        final int length;
        if ((length = text.length()) <= 0) {
            return "";
        }
        String result = "";
        if (fontMode <= 4) {
            fontAdvance = this.bigFontAdvance;
        }
        for (int i = 0; i < length; ++i) {
            char c;
            final int step = fontAdvance[(c = text.charAt(i)) & 0xFF] + gap;
            if (start >= 0) {
                if ((limit -= (int)step) < 0) {
                    return result;
                }
                result = new StringBuffer().append(result).append(c).toString();
            }
            start += (int)step;
        }
        return result;
    }
    
    /**
     * Walks the text like clipText and returns the pen position of the first character starting at
     * or right of 0, so paintList can draw clipped text where that character would be. The example
     * above gives 2; if no character reaches 0 the result is 0.
     */
    public final int measureClip(final String text, int start, final int gap, final int fontMode) {
        byte[] fontAdvance = this.smallFontAdvance;
        final int length;
        if ((length = text.length()) <= 0) {
            return 0;
        }
        if (fontMode <= 4) {
            fontAdvance = this.bigFontAdvance;
        }
        for (int i = 0; i < length; ++i) {
            char c;
            final int step = fontAdvance[(c = text.charAt(i)) & 0xFF] + gap;
            if (start >= 0) {
                return start;
            }
            start += (int)step;
        }
        return 0;
    }
    
    /**
     * Switches to screen, and for most screens builds it. It waits 500 ms, drops the loading and
     * layer images, collects garbage around a further 100 ms pause, then resets keys, tickCount,
     * introStep and the hint. transitioned is false while this runs and true when it is done.
     */
    private void setScreen(final int screen) {
        this.transitioned = false;
        try {
            Thread.sleep(500L);
        }
        catch (Exception e1) {}
        this.state = screen;
        this.loadingImage = null;
        this.backImage = null;
        this.frontImage = null;
        this.clearKeys();
        System.gc();
        try {
            Thread.sleep(100L);
        }
        catch (Exception e1) {}
        System.gc();
        this.tickCount = 0;
        this.introStep = 0;
        this.setHintText(-1, -1, -1, false);
        // With transitionPending set, this call only enters state 7 with a centred hint; after
        // three ticks state 7 calls setScreen again with the saved target, which then builds
        // normally because the flag is now clear.
        if (this.transitionPending) {
            this.transitionPending = false;
            this.returnState = screen;
            this.state = 7;
            this.setHintText(-1, -1, 10, true);
            this.transitioned = true;
            return;
        }
        // Every screen except the logo, loading and game states recomputes the title area: with
        // footerHeight 16, listTop is 27 - 8 - 5 = 14, and never below 0.
        switch (this.state) {
            case 1:
            case 3:
            case 5:
            case 31: {
                break;
            }
            default: {
                this.headerHeight = 27;
                this.listTop = this.headerHeight - (this.footerHeight >> 1);
                this.listTop -= this.footerHeight / 3;
                if (this.listTop < 0) {
                    this.listTop = 0;
                    break;
                }
                break;
            }
        }
        // State 24 builds nothing here; tick moves it on to state 33.
        if (this.state != 24) {
            // State 33 is the loading screen: it shows a random tip in the text box, ends any
            // previous game and clears introDone, which makes tick build a fresh GameScreen step
            // by step.
            if (this.state == 33) {
                this.setHintText(-1, -1, -1, false);
                this.hintCentered = false;
                this.messageIndex = randomInt(8);
                final String text = this.getString(52 + this.messageIndex);
                final int textY = this.headerHeight + (this.smallLineHeight >> 2);
                this.textBox.setup(text, (this.sideMargin >> 1) + 4, textY, this.screenWidth - this.sideMargin - 8, this.screenHeight - textY - (this.smallLineHeight << 2), 8, 0, 1, 0);
                if (Engine.game != null) {
                    Engine.game.onExit();
                    Engine.game = null;
                }
                try {
                    System.gc();
                }
                catch (Exception ex2) {}
                Engine.introDone = false;
            }
            else if (this.state == 31) {
                this.logoImage = null;
                this.lastState = this.state;
                this.fromMainMenu = false;
                if (this.musicMode == 1) {
                    this.activateMenu(0);
                }
            }
            else if (this.state == 1) {
                this.loadFonts();
                Object o = null;
                String langList;
                if ((langList = this.midlet.getAppProperty("C2M-LangList")) != null && langList.length() != 0) {
                    for (int i = 0; i < Engine.languageCodes.length; ++i) {
                        // A code is kept when the C2M-LangList property contains it; slot 0 is
                        // also kept when the list contains en-US.
                        if (langList.indexOf(Engine.languageCodes[i]) == -1 && (i > 0 || langList.indexOf("en-US") == -1)) {
                            Engine.languageCodes[i] = null;
                        }
                    }
                }
                String url;
                // Slot 0 becomes "en-US" when there is no C2M-URL- property for its current code.
                if (Engine.languageCodes[0] != null && ((url = this.midlet.getAppProperty(new StringBuffer().append("C2M-URL-").append(Engine.languageCodes[0]).toString())) == null || url.length() == 0)) {
                    Engine.languageCodes[0] = "en-US";
                }
                // Slot 6 is always removed, so only the six slots with string tables stay.
                Engine.languageCodes[6] = null;
                this.languageIndex = 0;
                this.loadingImage = this.loadImage("L1");
            }
            else if (this.state == 2) {
                int available = 0;
                if (Engine.languageCodes[0] != null) {
                    ++available;
                }
                if (Engine.languageCodes[1] != null) {
                    ++available;
                }
                if (Engine.languageCodes[2] != null) {
                    ++available;
                }
                if (Engine.languageCodes[3] != null) {
                    ++available;
                }
                if (Engine.languageCodes[4] != null) {
                    ++available;
                }
                if (Engine.languageCodes[5] != null) {
                    ++available;
                }
                if (available < 2) {
                    this.languageIndex = 0;
                    for (int i = 0; i < Engine.languageCodes.length; ++i) {
                        if (Engine.languageCodes[i] != null) {
                            this.languageIndex = i;
                        }
                    }
                    this.savedLanguageIndex = this.languageIndex;
                    final int one = 1;
                    int n = 1;
                    final Engine this2 = this;
                    super.settings[n] = one;
                    final int langValue = this.languageIndex;
                    n = 2;
                    final Engine this3 = this;
                    super.settings[n] = langValue;
                    this.clearLayout();
                    this.loadStrings(false);
                    this.showDialog(this.getString(0), this.getString(1), this.getString(2), 6, 38, true, true);
                    return;
                }
                // Each available slot adds a row named from menuStrings at four times the slot
                // index, and its action is the slot number.
                final String[] items = new String[available];
                int itemIdx = 0;
                if (Engine.languageCodes[0] != null) {
                    this.menuActions[0] = 0;
                    ++itemIdx;
                    items[0] = this.menuStrings[0];
                }
                if (Engine.languageCodes[1] != null) {
                    this.menuActions[itemIdx] = 1;
                    items[itemIdx++] = this.menuStrings[4];
                }
                if (Engine.languageCodes[2] != null) {
                    this.menuActions[itemIdx] = 2;
                    items[itemIdx++] = this.menuStrings[8];
                }
                if (Engine.languageCodes[3] != null) {
                    this.menuActions[itemIdx] = 3;
                    items[itemIdx++] = this.menuStrings[12];
                }
                if (Engine.languageCodes[4] != null) {
                    this.menuActions[itemIdx] = 4;
                    items[itemIdx++] = this.menuStrings[16];
                }
                if (Engine.languageCodes[5] != null) {
                    this.menuActions[itemIdx] = 5;
                    items[itemIdx] = this.menuStrings[20];
                }
                // Finds the row for the current language and stores it in pendingState, which
                // initList then uses as the selected row.
                this.selectIndexOf(this.languageIndex);
                // A back label is offered only when a language was confirmed before, because tick
                // allows backing out only in that case.
                if (this.savedLanguageIndex != -1) {
                    this.setHintText(3, 7, -1, false);
                }
                else {
                    this.setHintText(3, -1, -1, false);
                }
                final int unusedB = 0;
                this.initList(0, 0, this.screenWidth, this.screenHeight - this.footerHeight, items, 3, 0, 0, 0, 1, this.pendingState, 0, false);
            }
        }
        // State 3 shows the logo; if it cannot be loaded, the fonts are loaded here instead.
        if (this.state == 3) {
            this.logoImage = this.loadImage("L2");
            if (this.logoImage == null) {
                this.loadFonts();
            }
        }
        else if (this.state == 6) {
            int idx = 3;
            final Engine this4 = this;
            if (super.settings[idx] == 0) {
                this.musicMode = 1;
                final int mode = this.musicMode;
                idx = 3;
                final Engine this5 = this;
                super.settings[idx] = mode;
            }
            else {
                idx = 3;
                this.musicMode = super.settings[idx];
            }
        }
        else if (this.state == 38) {
            int idx = 3;
            final Engine this6 = this;
            if (super.settings[idx] == 0) {
                this.musicMode = 1;
                final int mode = this.musicMode;
                idx = 3;
                final Engine this7 = this;
                super.settings[idx] = mode;
            }
            else {
                idx = 3;
                this.musicMode = super.settings[idx];
            }
        }
        else if (this.state == 8) {
            this.previousState = 8;
            this.fromGame = false;
            this.activateMenu(0);
            if (Engine.game != null) {
                Engine.game.onExit();
                Engine.game = null;
            }
            // The count ends at five rows, or six with the buy row.
            int count = 0;
            ++count;
            final boolean buy;
            if (buy = this.hasBuyUrl()) {
                ++count;
            }
            ++count;
            ++count;
            ++count;
            ++count;
            final String[] items = new String[count];
            int itemIdx = 0;
            items[0] = this.getString(60);
            this.menuActions[itemIdx++] = 24;
            items[1] = this.getString(12);
            this.menuActions[itemIdx++] = 9;
            items[2] = this.getString(17);
            this.menuActions[itemIdx++] = 23;
            items[3] = this.getString(18);
            this.menuActions[itemIdx++] = 13;
            if (buy) {
                items[4] = this.getBuyLabel();
                this.menuActions[itemIdx++] = 34;
            }
            // The exit row follows the buy row when there is one, so its index is 4 or 5.
            items[itemIdx] = this.getString(36);
            this.menuActions[itemIdx] = 22;
            this.selectIndexOf(this.pendingState);
            // Rows start an eighth of the title height down, one big line lower in demo mode so
            // they clear the demo label that paintMenu draws at the top.
            int top = this.headerHeight >> 3;
            if (this.demoMode) {
                top += this.lineHeight;
            }
            this.initList(0, top, this.screenWidth, this.screenHeight - top - this.footerHeight, items, 3, 0, 0, 0, 1, this.pendingState, 1, true);
            this.setHintText(3, -1, -1, false);
        }
        else if (this.state == 27) {
            this.setHintText(-1, 3, -1, false);
            final int unusedA = 0;
            final int unusedB = 0;
            final int unusedC = 0;
            final int unusedD = 0;
            final byte lineH = this.smallLineHeight;
            final String[] wrapped;
            this.codeBoxHeight = (wrapped = this.wrapText(new StringBuffer().append(this.getString(64)).append(" ").append(100).append(" ").append(this.getString(65)).append(".").toString(), this.screenWidth - (this.sideMargin << 1) - this.sideMargin, 8, 0, 0)).length * lineH + (lineH << 3) - (int)lineH - (lineH >> 1);
            this.codeCursor = 0;
            final String code = this.getString(26);
            for (int i = 0; i < 6; ++i) {
                this.codeChars[i] = ' ';
            }
            for (int i = 0; i < code.length(); ++i) {
                if (i < 6) {
                    this.codeChars[i] = code.charAt(i);
                }
            }
            this.codeCurrentChar = this.codeChars[this.codeCursor];
            if (' ' == this.codeCurrentChar) {
                this.codeCurrentChar = 64;
            }
            this.codeCharIndex = 0;
            for (int i = 0; i < Engine.codeAlphabet.length; ++i) {
                if (this.codeCurrentChar == Engine.codeAlphabet[i]) {
                    this.codeCharIndex = i;
                }
            }
        }
        else if (this.state == 21) {
            this.setHintText(-1, 7, -1, false);
            this.rankScroll = 0;
        }
        else if (this.state == 20) {
            this.setHintText(3, 7, -1, false);
            final int unused2 = 0;
            String[] items;
            (items = new String[1])[0] = this.getString(24);
            this.menuActions[0] = 21;
            final int y = this.headerHeight + (this.itemPadding >> 1);
            this.selectIndexOf(this.pendingState);
            this.initList(this.itemPadding >> 1, y, this.screenWidth - this.itemPadding, this.screenHeight - y - this.footerHeight, items, 3, 0, 0, 0, 1, this.pendingState, 1, true);
        }
        else if (this.state == 9) {
            this.activateMenu(0);
            int count = 0;
            ++count;
            ++count;
            int langCount = 0;
            for (int i = 0; i < Engine.languageCodes.length; ++i) {
                if (Engine.languageCodes[i] != null) {
                    ++langCount;
                }
            }
            if (langCount > 1) {
                ++count;
            }
            final String[] items = new String[count];
            String[] items2;
            int n2;
            String musicItem;
            // The music label is strings 13 and 16 joined by a space when music is off; when it is
            // on, string 14 for mode 1 and string 15 otherwise.
            if (!this.musicOn) {
                items2 = items;
                n2 = 0;
                musicItem = new StringBuffer().append(this.getString(13)).append(" ").append(this.getString(16)).toString();
            }
            else {
                items2 = items;
                n2 = 0;
                musicItem = ((this.musicMode == 1) ? this.getString(14) : this.getString(15));
            }
            items2[n2] = musicItem;
            this.menuActions[0] = 6;
            items[1] = this.getString(24);
            this.menuActions[1] = 21;
            if (langCount > 1) {
                items[2] = this.getString(35);
                this.menuActions[2] = 2;
            }
            final int y = this.headerHeight + (this.itemPadding >> 1);
            this.selectIndexOf(this.pendingState);
            this.initList(this.itemPadding >> 1, y, this.screenWidth - this.itemPadding, this.screenHeight - y - this.footerHeight, items, 3, 0, 0, 0, 1, this.pendingState, 1, true);
            this.setHintText(3, 7, -1, false);
        }
        else if (this.state == 13) {
            this.setHintText(-1, 7, -1, false);
            Object o2 = null;
            String text = new StringBuffer().append(this.midlet.getAppProperty("MIDlet-Name").toUpperCase()).append("\\N").append(this.getString(51)).append(" ").append(this.midlet.getAppProperty("MIDlet-Version").toUpperCase()).append("\\N\\N").toString();
            if (this.demoMode) {
                text = new StringBuffer().append(text).append(this.getString(27)).append("\\N\\N").toString();
            }
            final String fullText = new StringBuffer().append(text).append(this.getString(21)).toString();
            final String[] wrapped2 = this.wrapText(fullText, this.screenWidth, 16, 0, 3);
            // If any wrapped line is wider than the screen minus the margin, a \N is inserted
            // after each '@' so the long text also breaks at those points.
            int tooWide = 0;
            for (int i = 0; i < wrapped2.length; ++i) {
                if (this.measureText(wrapped2[i], 0, false) > this.screenWidth - this.sideMargin) {
                    tooWide = 1;
                }
            }
            String escaped = "";
            if (tooWide != 0) {
                final String source = fullText;
                for (int i = 0; i < source.length(); ++i) {
                    if (source.charAt(i) == '@') {
                        escaped = new StringBuffer().append(escaped).append("@\\N").toString();
                    }
                    else {
                        escaped = new StringBuffer().append(escaped).append(source.charAt(i)).toString();
                    }
                }
            }
            else {
                escaped = fullText;
            }
            // Only the first <V> is replaced, with the application vendor in capitals.
            final String finalText = replaceTag(escaped, "<V>", this.midlet.getAppProperty("MIDlet-Vendor").toUpperCase(), false);
            this.textBox.setup(finalText, this.sideMargin, this.headerHeight + this.smallLineHeight, this.screenWidth - (this.sideMargin << 1), this.screenHeight - this.headerHeight - this.footerHeight - (this.smallLineHeight << 1), 8, 0, 1, 0);
        }
        else if (this.state == 14) {
            this.setHintText(-1, 7, -1, false);
            final String text2 = this.getString(38);
            this.textBox.setup(text2, this.sideMargin, this.headerHeight + this.smallLineHeight, this.screenWidth - (this.sideMargin << 1), this.screenHeight - this.headerHeight - this.footerHeight - (this.smallLineHeight << 1), 8, 0, 1, 0);
        }
        else if (this.state == 39) {
            this.setHintText(-1, 7, -1, false);
            final String text2;
            String textChunk = replaceTag(text2 = this.getString(39), "<A>", "<AE>", true);
            int count2 = 0;
            for (int j = 0; j < Engine.languageCodes.length; ++j) {
                if (Engine.languageCodes[j] != null) {
                    ++count2;
                }
            }
            if (count2 > 1) {
                textChunk = new StringBuffer().append(textChunk).append(replaceTag(text2, "<OL>", "<OLE>", true)).toString();
            }
            final String textChunk2 = new StringBuffer().append(textChunk).append(replaceTag(text2, "<HS>", "<HSE>", true)).toString();
            final String textChunk3 = new StringBuffer().append(textChunk2).append(replaceTag(text2, "<D>", "<DE>", true)).toString();
            final String textChunk4 = new StringBuffer().append(textChunk3).append("\\N").toString();
            String textChunk5 = new StringBuffer().append(textChunk4).append(replaceTag(text2, "<H>", "<HE>", true)).toString();
            if (this.hasBuyUrl()) {
                final String textChunk6 = new StringBuffer().append(textChunk5).append(this.getBuyLabel()).toString();
                final String buyText;
                // String 29 holds two variants split at '*': the part before it in full mode, the
                // part after it in demo mode.
                final int sep = (buyText = this.getString(29)).indexOf(42);
                final String buyPart = buyText.substring(this.demoMode ? (sep + 1) : 0, this.demoMode ? buyText.length() : sep);
                textChunk5 = new StringBuffer().append(textChunk6).append(" - ").append(buyPart).append("\\N").toString();
            }
            final String textChunk6 = new StringBuffer().append(textChunk5).append(replaceTag(text2, "<E>", "<EE>", true)).toString();
            this.textBox.setup(textChunk6, this.sideMargin, this.headerHeight + this.smallLineHeight, this.screenWidth - (this.sideMargin << 1), this.screenHeight - this.headerHeight - this.footerHeight - (this.smallLineHeight << 1), 8, 0, 1, 0);
        }
        else if (this.state == 35) {
            this.setHintText(-1, 7, -1, false);
            final String text3 = this.getString(61);
            this.textBox.setup(text3, this.sideMargin, this.headerHeight + this.smallLineHeight, this.screenWidth - (this.sideMargin << 1), this.screenHeight - this.headerHeight - this.footerHeight - (this.smallLineHeight << 1), 8, 0, 1, 0);
        }
        else if (this.state == 23) {
            this.setHintText(3, 7, -1, false);
            final int unused2 = 0;
            String[] items;
            (items = new String[3])[0] = this.getString(47);
            this.menuActions[0] = 35;
            items[1] = this.getString(45);
            this.menuActions[1] = 14;
            items[2] = this.getString(46);
            this.menuActions[2] = 39;
            final int y = this.headerHeight + (this.itemPadding >> 1);
            this.selectIndexOf(this.pendingState);
            this.initList(this.itemPadding >> 1, y, this.screenWidth - this.itemPadding, this.screenHeight - y - this.footerHeight, items, 3, 0, 0, 0, 1, this.pendingState, 1, true);
        }
        else if (this.state == 15) {
            String text4 = this.getString(226);
            boolean buy2;
            if (buy2 = this.hasBuyUrl()) {
                text4 = new StringBuffer().append(text4).append("\\N\\N").append(this.getString(227)).toString();
            }
            this.setHintText(buy2 ? 34 : -1, 5, -1, false);
            this.releaseMenu();
            this.textBox.setup(text4, this.sideMargin + 2, this.footerHeight, this.screenWidth - (this.sideMargin << 1) - 4, this.screenHeight - (this.footerHeight << 1) - this.footerHeight, 0, 0, 1, 0);
        }
        else if (this.state == 40) {
            final String text4;
            final int star = (text4 = this.getString(32)).indexOf(42);
            final int hash = text4.indexOf(35);
            final boolean buy3 = this.hasBuyUrl();
            final String part = new StringBuffer().append(text4.substring(0, star)).append(text4.substring((buy3 ? star : hash) + 1, buy3 ? hash : text4.length())).toString();
            this.textBox.setup(part, this.sideMargin, this.footerHeight, this.screenWidth - (this.sideMargin << 1), this.screenHeight - (this.footerHeight << 1), 16, 0, 1, 0);
            // The right hint differs depending on whether this screen was opened from the main
            // menu.
            this.setHintText(buy3 ? 34 : -1, (this.previousState == 8) ? 7 : 5, -1, false);
            this.releaseMenu();
        }
        else if (this.state == 30) {
            this.releaseMenu();
            final int unused3 = 0;
            this.logoImage = this.loadImage("L2");
            final int imgHeight = this.logoImage.getHeight();
            this.textBox.setup("c 2011 EXAMPLE STUDIO, INC\\NWWW.STUDIO.EXAMPLE", 1, imgHeight + 1, this.screenWidth - 2, this.screenHeight - imgHeight - this.footerHeight - 2, 8, 0, 1, 0);
        }
        else if (this.state == 34) {
            this.releaseMenu();
            try {
                this.midlet.platformRequest(this.midlet.getAppProperty(new StringBuffer().append("C2M-URL-").append(Engine.languageCodes[this.languageIndex]).toString()));
                this.exitApp();
            }
            catch (Throwable t) {
                this.exitApp();
            }
        }
        else if (this.state == 22) {
            this.clearLayout();
            this.releaseMenu();
            this.exitApp();
        }
        this.transitioned = true;
    }
    
    /**
     * Closes the running Menu, ignoring any error from close, and marks none as running.
     */
    private void releaseMenu() {
        if (this.activeMenuIndex != -1) {
            try {
                if (this.activeMenuIndex < this.menus.length && this.menus != null && this.menus[this.activeMenuIndex] != null) {
                    this.menus[this.activeMenuIndex].close();
                }
            }
            catch (Throwable t) {}
            this.activeMenuIndex = -1;
        }
    }
    
    /**
     * Works on menus[0]: returns at once if it is already running, otherwise stops any other menu
     * and starts menus[0] only while musicMode is 1 and musicOn is true.
     */
    private void activateMenu(final int index) {
        if (0 == this.activeMenuIndex) {
            return;
        }
        this.releaseMenu();
        if (this.activeMenuIndex == -1 && this.musicMode == 1 && this.musicOn) {
            this.menus[0].setFocus(-1);
            this.activeMenuIndex = 0;
        }
    }
    
    /**
     * When the canvas is shown again, a running game (31) switches to the pause menu, the pause
     * menu only clears pausedFlag, and every other screen except loading restarts the menu.
     */
    public final void onShow() {
        this.clearKeys();
        this.releaseMenu();
        if (this.state == 31) {
            this.pausedFlag = false;
            this.showMainMenu();
            return;
        }
        if (this.state == 19) {
            this.pausedFlag = false;
            return;
        }
        if (this.state != 19 && this.state != 33) {
            this.activateMenu(0);
        }
    }
    
    /**
     * When the canvas is hidden during play, the game switches to the pause menu; since tick
     * updates the game only in state 31, play stops until the player resumes.
     */
    public final void onHide() {
        this.releaseMenu();
        if (this.state == 31) {
            this.pausedFlag = false;
            this.showMainMenu();
            this.state = 19;
            return;
        }
        if (this.state == 19) {
            this.pausedFlag = false;
        }
    }
    
    /**
     * Advances the current state by one step. States 24 and 33 come first; the next chain handles
     * the game and most screens; a final chain handles options, text and help screens. Because
     * these chains run one after another, a state entered in one can also be handled by a later
     * one in the same tick, as when loading hands over to the game.
     */
    public final void tick() {
        ++this.tickCount;
        // State 24 only moves on to the loading state 33 with fromMainMenu cleared.
        if (this.state == 24) {
            final Engine this2 = this;
            this.fromMainMenu = false;
            this2.setScreen(33);
        }
        else if (this.state == 33) {
            // The load is spread over ticks so no single tick does all the work. Step 1 creates
            // the renderer once and a new GameScreen; steps 4, 8, 12 and 16 each run one heavy
            // setup; step 18 calls onEnter and sets introDone; from step 20 the game state 31
            // starts.
            this.textBox.tick();
            final int unused = 0;
            if (this.splashImage == null) {
                this.splashImage = this.loadImage("P0");
            }
            if (!Engine.introDone) {
                if (this.introStep == 1) {
                    if (Engine.loader == null) {
                        Engine.loader = new BackgroundRenderer();
                    }
                    // The frame clock restarts here so the first game delta does not include the
                    // loading time.
                    Engine.lastFrameTime = System.currentTimeMillis();
                    Engine.game = new GameScreen();
                }
                else if (this.introStep > 1 && this.introStep < 17 && Engine.game != null) {
                    if (this.introStep == 4) {
                        GameScreen.init();
                    }
                    else if (this.introStep == 8) {
                        Engine.game.createLabels();
                    }
                    else if (this.introStep == 12) {
                        Engine.game.layoutLabels();
                    }
                    else if (this.introStep == 16) {
                        GameScreen.loadImages();
                    }
                }
                else if (this.introStep == 18 && Engine.game != null) {
                    Engine.sampleGain = 65536;
                    Engine.game.onEnter();
                    Engine.introDone = true;
                }
            }
            ++this.introStep;
            if (this.introStep >= 20 && Engine.introDone) {
                this.setScreen(31);
            }
        }
        if (this.state == 31) {
            // Fire opens the pause menu instead of updating the game.
            if (this.firePressed) {
                this.clearKeys();
                this.showMainMenu();
                return;
            }
            final long now;
            // The frame gap is clamped to 10..250 ms: a 400 ms gap becomes 250 with frameBudget
            // 16500, and a 5 ms gap becomes 10 with frameBudget 660.
            Engine.frameDelta = (int)((now = System.currentTimeMillis()) - Engine.lastFrameTime);
            Engine.lastFrameTime = now;
            Engine.frameBudget = (Engine.frameDelta = ((Engine.frameDelta < 10) ? 10 : ((Engine.frameDelta > 250) ? 250 : Engine.frameDelta))) * 66;
            Engine.game.update();
            // Phase 3 with outcome 2 ends the round. A pass leads to name entry 27 and a fail to
            // the dialog with the score, whose answers lead to a new load (33) or the main menu
            // (8); demo mode goes to state 15 either way.
            if (GameScreen.session.phase == 3) {
                if (Engine.game != null && GameScreen.session.outcome == 2 && GameScreen.session.passed) {
                    if (this.demoMode) {
                        this.setScreen(15);
                    }
                    else {
                        this.setScreen(27);
                    }
                }
                else if (Engine.game != null && GameScreen.session.outcome == 2 && !GameScreen.session.passed) {
                    if (this.demoMode) {
                        this.setScreen(15);
                    }
                    else {
                        this.showDialog(new StringBuffer().append(this.getString(228)).append(": ").append(GameScreen.session.score).append("\\N").append(this.getString(43)).append("?").toString(), this.getString(1), this.getString(2), 33, 8, true, true);
                    }
                }
            }
        }
        else if (this.state == 19) {
            this.handleListInput();
            if (this.selectPressed || this.backPressed || this.otherPressed) {
                this.clearKeys();
                switch (this.menuActions[this.selectedItem]) {
                    case 6: {
                        if (!this.musicOn) {
                            this.musicOn = true;
                            this.musicMode = 1;
                            this.activateMenu(0);
                        }
                        else if (this.musicMode == 1) {
                            this.releaseMenu();
                            this.musicMode = 1;
                            this.musicOn = false;
                        }
                        else {
                            this.musicOn = false;
                            this.musicMode = 1;
                            this.activateMenu(0);
                        }
                        final int mode = this.musicMode;
                        final int idx = 3;
                        final Engine this3 = this;
                        super.settings[idx] = mode;
                        String label;
                        if (!this.musicOn) {
                            label = new StringBuffer().append(this.getString(13)).append(" ").append(this.getString(16)).toString();
                        }
                        else {
                            label = ((this.musicMode == 1) ? this.getString(14) : this.getString(15));
                        }
                        this.setListItemText(this.selectedItem, label);
                        break;
                    }
                    // Options and help opened from here set fromGame, so leaving them returns to
                    // this menu.
                    case 9: {
                        this.transitionPending = true;
                        this.fromGame = true;
                        this.previousState = this.state;
                        this.setScreen(9);
                        break;
                    }
                    // Asks for confirmation with pendingState 19. In state 28, accepting leads to
                    // the main menu through dialogState 8, and fire rebuilds this pause menu.
                    case 8: {
                        this.setHintText(3, 2, -1, false);
                        this.fromGame = true;
                        this.pendingState = 19;
                        this.showDialog(this.getString(41), this.getString(1), this.getString(2), 8, 19, true, true);
                        break;
                    }
                    case 23: {
                        this.transitionPending = true;
                        this.fromGame = true;
                        this.previousState = this.state;
                        this.setScreen(23);
                        break;
                    }
                    case 33: {
                        this.setHintText(-1, -1, -1, false);
                        this.fromMainMenu = true;
                        this.pausedFlag = false;
                        this.releaseMenu();
                        this.setScreen(this.menuActions[this.selectedItem]);
                        return;
                    }
                    // Resuming sets state 31 directly instead of calling setScreen, so the running
                    // game is kept rather than rebuilt.
                    case 19:
                    case 31: {
                        this.setHintText(-1, -1, -1, false);
                        this.state = 31;
                        this.pausedFlag = false;
                        if (this.musicMode == 1) {
                            this.activateMenu(0);
                        }
                        return;
                    }
                }
            }
        }
        else if (this.state == 1) {
            final int unused2 = 0;
            if (this.tickCount > 2) {
                this.tickCount = 0;
                // Step 0: demoMode is false only when the C2M-Demo property is present and equal
                // to the expected key.
                if (this.introStep == 0) {
                    Object o = null;
                    this.demoMode = false;
                    try {
                        final String demo = this.midlet.getAppProperty("C2M-Demo");
                        this.demoMode = (demo == null || demo.compareTo("DEMO_UNLOCK_KEY_PLACEHOLDER") != 0);
                    }
                    catch (Throwable t) {}
                    GameScreen.soundOn = this.demoMode;
                    this.pendingState = 0;
                }
                // Step 2 loads the strings; on the very first run, marked by settings[0] still
                // being 0, the ranking table is filled with ten 50-point entries.
                if (this.introStep == 2) {
                    this.loadStrings(true);
                    int idx = 0;
                    final Engine this4 = this;
                    if (super.settings[idx] == 0) {
                        final int one = 1;
                        idx = 0;
                        final Engine this5 = this;
                        super.settings[idx] = one;
                        for (int round = 0; round < 1; ++round) {
                            this.addHighScore(50, "PLAYER1", 0);
                            this.addHighScore(50, "PLAYER2", 0);
                            this.addHighScore(50, "PLAYER3", 0);
                            this.addHighScore(50, "PLAYER4", 0);
                            this.addHighScore(50, "PLAYER5 ", 0);
                            this.addHighScore(50, "PLAYER6 ", 0);
                            this.addHighScore(50, "PLAYER7", 0);
                            this.addHighScore(50, "PLAYER8", 0);
                            this.addHighScore(50, "PLAYER9", 0);
                            this.addHighScore(50, "PLAYER10", 0);
                        }
                    }
                }
                // Step 3 reads the sixteen palette colours and sets the footer and margin sizes
                // used by later layout.
                if (this.introStep == 3) {
                    this.menuActions = new int[16];
                    final ResourceReader reader = this.openResource("C");
                    this.palette[0] = reader.readInt();
                    this.palette[1] = reader.readInt();
                    this.palette[2] = reader.readInt();
                    this.palette[3] = reader.readInt();
                    this.palette[4] = reader.readInt();
                    this.palette[5] = reader.readInt();
                    this.palette[6] = reader.readInt();
                    this.palette[7] = reader.readInt();
                    this.palette[8] = reader.readInt();
                    this.palette[9] = reader.readInt();
                    this.palette[10] = reader.readInt();
                    this.palette[11] = reader.readInt();
                    this.palette[12] = reader.readInt();
                    this.palette[13] = reader.readInt();
                    this.palette[14] = reader.readInt();
                    this.palette[15] = reader.readInt();
                    this.setHintText(-1, -1, -1, false);
                    this.footerHeight = 16;
                    this.sideMargin = 10;
                }
                if (this.introStep == 4) {
                    this.headerHeight = 27;
                    this.itemPadding = 2;
                }
                if (this.introStep == 5) {
                    this.menus = new Menu[2];
                    this.menus[0] = this.loadMenu("MMENU");
                }
                // Step 12 ends the startup. Without a stored language (settings[1] is 0), the
                // first available slot is picked and the language list opens. Otherwise the stored
                // language from settings[2] is loaded and the dialog leading to states 6 and 38
                // opens.
                if (this.introStep == 12) {
                    int idx = 1;
                    final Engine this6 = this;
                    if (super.settings[idx] == 0) {
                        this.savedLanguageIndex = -1;
                        if (Engine.languageCodes[this.languageIndex] == null) {
                            this.languageIndex = 0;
                            while (this.languageIndex < Engine.languageCodes.length && Engine.languageCodes[this.languageIndex] == null) {
                                ++this.languageIndex;
                            }
                        }
                        this.setScreen(2);
                        return;
                    }
                    idx = 2;
                    final Engine this7 = this;
                    this.languageIndex = super.settings[idx];
                    this.loadStrings(false);
                    this.showDialog(this.getString(0), this.getString(1), this.getString(2), 6, 38, true, true);
                }
                ++this.introStep;
            }
        }
        else if (this.state == 2) {
            this.handleListInput();
            if (this.selectPressed || this.backPressed || this.otherPressed) {
                this.clearKeys();
                this.transitionPending = true;
                this.languageIndex = this.menuActions[this.selectedItem];
                final int one2 = 1;
                int idx = 1;
                final Engine this8 = this;
                super.settings[idx] = one2;
                final int langValue = this.languageIndex;
                idx = 2;
                final Engine this9 = this;
                super.settings[idx] = langValue;
                this.clearLayout();
                if (this.savedLanguageIndex == -1) {
                    this.savedLanguageIndex = this.languageIndex;
                    this.loadStrings(false);
                    this.showDialog(this.getString(0), this.getString(1), this.getString(2), 6, 38, true, true);
                }
                else {
                    this.savedLanguageIndex = this.languageIndex;
                    this.pendingState = 2;
                    this.setScreen(9);
                }
                this.loadStrings(false);
            }
            // Back works only after a language has been confirmed once; it restores that language
            // and returns to options.
            if (this.firePressed) {
                this.clearKeys();
                if (this.savedLanguageIndex != -1) {
                    this.languageIndex = this.savedLanguageIndex;
                    this.pendingState = 2;
                    this.setScreen(9);
                }
            }
        }
        else if (this.state == 3) {
            if (this.tickCount > 150 || this.otherPressed || this.backPressed) {
                this.setScreen(1);
            }
            if (this.logoImage == null && this.tickCount > 150) {
                this.setScreen(1);
            }
        }
        else if (this.state == 6) {
            this.musicOn = true;
            this.setScreen(8);
        }
        else if (this.state == 38) {
            this.musicOn = false;
            this.setScreen(8);
        }
        else if (this.state == 7) {
            if (this.tickCount > 3) {
                this.setScreen(this.returnState);
            }
        }
        else if (this.state == 27) {
            boolean moved = false;
            if (!this.leftPressed && !this.leftHeld) {
                if (this.rightPressed || this.rightHeld) {
                    this.clearKeys();
                    ++this.codeCursor;
                    moved = true;
                }
            }
            else {
                this.clearKeys();
                --this.codeCursor;
                moved = true;
            }
            if (moved) {
                if (this.codeCursor > 5) {
                    this.codeCursor = 5;
                }
                else if (this.codeCursor < 0) {
                    this.codeCursor = 0;
                }
                this.codeCurrentChar = this.codeChars[this.codeCursor];
                if (' ' == this.codeCurrentChar) {
                    this.codeCurrentChar = 64;
                }
                this.codeCharIndex = 0;
                for (int i = 0; i < Engine.codeAlphabet.length; ++i) {
                    if (this.codeCurrentChar == Engine.codeAlphabet[i]) {
                        this.codeCharIndex = i;
                    }
                }
            }
            // Up and down step through codeAlphabet and wrap around: up from index 0 reaches the
            // last character.
            if (!this.upPressed && !this.upHeld) {
                if (this.downPressed || this.downHeld) {
                    this.clearKeys();
                    ++this.codeCharIndex;
                    if (this.codeCharIndex > Engine.codeAlphabet.length - 1) {
                        this.codeCharIndex = 0;
                    }
                }
            }
            else {
                this.clearKeys();
                --this.codeCharIndex;
                if (this.codeCharIndex < 0) {
                    this.codeCharIndex = Engine.codeAlphabet.length - 1;
                }
            }
            // The chosen character is written to the slot at once, and '@' is stored as a blank.
            this.codeCurrentChar = Engine.codeAlphabet[this.codeCharIndex];
            if (this.codeCurrentChar != 64) {
                this.codeChars[this.codeCursor] = (char)this.codeCurrentChar;
            }
            else {
                this.codeChars[this.codeCursor] = ' ';
            }
            // On confirmation the name is trimmed of leading and trailing blanks but keeps inner
            // ones, so " AB C " becomes "AB C". An all-blank name adds no score; the retry dialog
            // follows either way.
            if (this.firePressed || this.otherPressed || this.backPressed) {
                String entered = "";
                int last = 0;
                int first = 0;
                int found = 0;
                for (int i = 0; i < 6; ++i) {
                    if (' ' != this.codeChars[i]) {
                        last = i + 1;
                        if (found == 0) {
                            first = i;
                        }
                        found = 1;
                    }
                }
                for (int i = first; i < last; ++i) {
                    if (' ' == this.codeChars[i]) {
                        entered = new StringBuffer().append(entered).append(" ").toString();
                    }
                    else {
                        entered = new StringBuffer().append(entered).append(this.codeChars[i]).toString();
                    }
                }
                Object o2 = null;
                if (last != 0) {
                    this.addHighScore(GameScreen.session.score, entered, 0);
                }
                this.clearLayout();
                this.clearKeys();
                this.transitionPending = true;
                this.pendingState = this.state;
                this.showDialog(new StringBuffer().append(this.getString(43)).append("?").toString(), this.getString(1), this.getString(2), 33, 8, true, true);
            }
        }
        else if (this.state == 21) {
            if (!this.upPressed && !this.upHeld) {
                if (this.downPressed || this.downHeld) {
                    if (this.downPressed || this.downHeld) {
                        this.clearKeys();
                    }
                    if (this.rankScroll < 10 - this.rankVisible) {
                        ++this.rankScroll;
                    }
                }
            }
            else {
                if (this.upPressed || this.upHeld) {
                    this.clearKeys();
                }
                if (this.rankScroll > 0) {
                    --this.rankScroll;
                }
            }
            if (this.firePressed) {
                this.clearKeys();
                this.transitionPending = true;
                this.pendingState = this.state;
                this.setScreen(9);
            }
        }
        else if (this.state == 20) {
            this.handleListInput();
            if (this.firePressed) {
                this.clearKeys();
                this.transitionPending = true;
                this.pendingState = this.state;
                this.setScreen(9);
            }
            if (this.selectPressed || this.backPressed || this.otherPressed) {
                this.clearKeys();
                switch (this.menuActions[this.selectedItem]) {
                    case 21: {
                        this.transitionPending = true;
                        this.pendingState = this.state;
                        this.setScreen(this.menuActions[this.selectedItem]);
                        break;
                    }
                }
            }
        }
        else if (this.state == 28) {
            if (this.pendingState != 34 && this.pendingState != 22 && this.pendingState != 19) {
                this.handleListInput();
                if (this.selectPressed || this.backPressed || this.otherPressed) {
                    this.clearKeys();
                    this.transitionPending = true;
                    if (this.useScreenSwitch) {
                        this.setScreen(this.menuActions[this.selectedItem]);
                    }
                    else {
                        this.state = this.menuActions[this.selectedItem];
                    }
                }
            }
            else {
                if (this.selectPressed || this.backPressed || this.otherPressed) {
                    this.clearKeys();
                    this.transitionPending = true;
                    if (this.useScreenSwitch) {
                        this.setScreen(this.dialogState);
                    }
                    else {
                        this.state = this.dialogState;
                    }
                }
                if (this.firePressed) {
                    if (this.pendingState == 34 || this.pendingState == 22) {
                        this.clearKeys();
                        this.transitionPending = true;
                        this.setScreen(8);
                    }
                    else if (this.pendingState == 19) {
                        this.clearKeys();
                        this.transitionPending = true;
                        this.showMainMenu();
                    }
                }
            }
        }
        else if (this.state == 15) {
            this.textBox.tick();
            if (this.firePressed) {
                this.pendingState = 15;
                this.transitionPending = true;
                GameScreen.finished = true;
                this.setScreen(30);
            }
            else if (this.selectPressed) {
                this.clearKeys();
                if (this.hasBuyUrl()) {
                    this.setScreen(34);
                }
            }
        }
        else if (this.state == 40) {
            this.textBox.tick();
            if (!this.firePressed && (this.previousState == 8 || this.tickCount <= 140)) {
                if (this.selectPressed) {
                    this.clearKeys();
                    if (this.hasBuyUrl()) {
                        this.setScreen(34);
                    }
                }
            }
            else {
                this.pendingState = 34;
                this.transitionPending = true;
                this.setScreen((this.previousState == 8) ? 8 : 30);
            }
        }
        else if (this.state == 30) {
            this.textBox.tick();
            this.handleListInput();
            if (!this.demoMode || this.tickCount > 80) {
                if ((this.firePressed && this.hasBuyUrl()) || this.tickCount > (this.demoMode ? 80 : 70)) {
                    this.exitApp();
                }
                else if (this.selectPressed) {
                    this.clearKeys();
                    if (this.hasBuyUrl()) {
                        this.setScreen(34);
                    }
                }
            }
        }
        else if (this.state == 8) {
            this.handleListInput();
            if (this.selectPressed || this.backPressed || this.otherPressed) {
                this.clearKeys();
                switch (this.menuActions[this.selectedItem]) {
                    case 9: {
                        this.pendingState = this.menuActions[this.selectedItem];
                        this.transitionPending = true;
                        this.previousState = this.state;
                        this.setScreen(this.menuActions[this.selectedItem]);
                        break;
                    }
                    case 13: {
                        this.transitionPending = true;
                        this.previousState = this.state;
                        this.setScreen(this.menuActions[this.selectedItem]);
                        break;
                    }
                    // Exit asks for confirmation as a soft-key dialog: accepting goes to state 40
                    // in demo mode or to the closing screen 30 otherwise.
                    case 22: {
                        this.pendingState = this.menuActions[this.selectedItem];
                        this.previousState = 22;
                        this.showDialog(this.getString(22), this.getString(1), this.getString(2), this.demoMode ? 40 : 30, this.state, true, false);
                        break;
                    }
                    case 23: {
                        this.transitionPending = true;
                        this.previousState = this.state;
                        this.setScreen(this.menuActions[this.selectedItem]);
                        break;
                    }
                    case 24: {
                        this.transitionPending = true;
                        this.pendingState = this.menuActions[this.selectedItem];
                        this.setScreen(this.menuActions[this.selectedItem]);
                        break;
                    }
                    // In demo mode buying first shows state 40; otherwise a soft-key dialog
                    // confirms it and accepting enters state 34.
                    case 34: {
                        this.pendingState = this.menuActions[this.selectedItem];
                        if (this.demoMode) {
                            this.transitionPending = true;
                            this.previousState = 8;
                            this.setScreen(40);
                            break;
                        }
                        final String title = this.getString(50);
                        final String yes = this.getString(1);
                        final String no = this.getString(2);
                        this.getBuyLabel();
                        this.showDialog(title, yes, no, 34, 8, true, false);
                        break;
                    }
                }
            }
        }
        // State 9: fire returns to the pause menu when the options were opened from the game, else
        // to the main menu.
        if (this.state == 9) {
            this.handleListInput();
            if (this.firePressed) {
                this.clearKeys();
                this.pendingState = 9;
                this.transitionPending = true;
                this.clearLayout();
                if (this.fromGame) {
                    this.state = 19;
                    this.showMainMenu();
                    return;
                }
                this.setScreen(8);
            }
            else if (this.selectPressed || this.backPressed || this.otherPressed) {
                this.clearKeys();
                String listText = null;
                boolean changed = false;
                switch (this.menuActions[this.selectedItem]) {
                    // Each press flips musicOn and stores musicMode. The row's label is then
                    // updated in place instead of rebuilding the list, so the selection and scroll
                    // stay where they are.
                    case 6: {
                        if (!this.musicOn) {
                            this.musicOn = true;
                            this.musicMode = 1;
                            this.activateMenu(0);
                        }
                        else if (this.musicMode == 1) {
                            this.releaseMenu();
                            this.musicMode = 1;
                            this.musicOn = false;
                        }
                        else {
                            this.musicOn = false;
                            this.musicMode = 1;
                            this.activateMenu(0);
                        }
                        final int mode = this.musicMode;
                        final int idx = 3;
                        final Engine this10 = this;
                        super.settings[idx] = mode;
                        listText = (this.musicOn ? ((this.musicMode == 1) ? this.getString(14) : this.getString(15)) : new StringBuffer().append(this.getString(13)).append(" ").append(this.getString(16)).toString());
                        changed = true;
                        break;
                    }
                    case 2: {
                        this.transitionPending = true;
                        this.previousState = this.state;
                        this.setScreen(2);
                        break;
                    }
                    case 21: {
                        this.pendingState = this.menuActions[this.selectedItem];
                        this.previousState = this.state;
                        this.transitionPending = true;
                        this.setScreen(this.menuActions[this.selectedItem]);
                        break;
                    }
                }
                if (changed) {
                    this.setListItemText(this.selectedItem, listText);
                    return;
                }
            }
        }
        else if (this.state == 14 || this.state == 39 || this.state == 35 || this.state == 13) {
            if (this.firePressed) {
                this.clearKeys();
                this.transitionPending = true;
                this.pendingState = this.state;
                if (this.state == 13) {
                    this.setScreen(8);
                }
                else {
                    this.setScreen(23);
                }
            }
            this.textBox.tick();
        }
        else if (this.state == 23) {
            this.handleListInput();
            if (this.firePressed) {
                this.clearKeys();
                this.transitionPending = true;
                this.pendingState = this.state;
                if (this.fromGame) {
                    this.state = 19;
                    this.showMainMenu();
                    return;
                }
                this.setScreen(8);
            }
            else if (this.selectPressed || this.backPressed || this.otherPressed) {
                this.clearKeys();
                switch (this.menuActions[this.selectedItem]) {
                    case 39: {
                        this.transitionPending = true;
                        this.setScreen(39);
                        return;
                    }
                    case 35: {
                        this.transitionPending = true;
                        this.setScreen(35);
                        break;
                    }
                    case 14: {
                        this.transitionPending = true;
                        this.setScreen(14);
                        return;
                    }
                }
            }
        }
    }
    
    private String getBuyLabel() {
        String property;
        if ((property = this.midlet.getAppProperty(new StringBuffer().append("C2M-Label-").append(Engine.languageCodes[this.languageIndex]).toString())) == null || property == "") {
            String text;
            final int star = (text = this.getString(28)).indexOf(42);
            return text.substring(this.demoMode ? (star + 1) : 0, this.demoMode ? text.length() : star);
        }
        final int backslashU;
        if ((backslashU = property.indexOf("\\u")) != -1) {
            ResourceReader table;
            // Resource CH begins with an entry count and holds three bytes per entry, low byte
            // first: the low 16 bits are a character to find and the top 8 bits its replacement.
            // Bytes 41 00 61 (hex) form 0x610041, which maps 0x0041 to 0x61.
            final int[] map = new int[(table = this.openResource("CH")).readByte()];
            for (int i = 0; i < map.length; ++i) {
                final ResourceReader reader = table;
                final int lo = table.data[reader.pos++] & 0xFF;
                final int mid = reader.data[reader.pos++] & 0xFF;
                final int hi;
                map[i] = ((hi = (reader.data[reader.pos++] & 0xFF)) << 16 | mid << 8 | lo);
            }
            final StringBuffer buffer = new StringBuffer(property);
            int pos = 0;
            final char[] hex = new char[4];
            do {
                if (buffer.charAt(pos++) == '\\' && buffer.charAt(pos) == 'u') {
                    buffer.getChars(pos + 1, pos + 5, hex, 0);
                    int upper = Character.toUpperCase((char)Integer.parseInt(new String(hex), 16));
                    for (int i = 0; i < map.length; ++i) {
                        if (upper == (map[i] & 0xFFFF)) {
                            upper = map[i] >>> 16;
                            break;
                        }
                    }
                    buffer.setCharAt(pos - 1, (char)upper);
                    buffer.delete(pos, pos + 5);
                }
            } while (pos < buffer.length() - 1);
            property = buffer.toString();
        }
        return (property.length() > 16) ? property.substring(0, 16).toUpperCase() : property.toUpperCase();
    }
    
    /**
     * Buying is offered only when C2M-BuySetup contains "exit" on closing screens (30, or 40 not
     * opened from the main menu), or "menu" elsewhere, and a C2M-URL- property exists for the
     * current language.
     */
    private boolean hasBuyUrl() {
        String setup;
        if ((setup = this.midlet.getAppProperty("C2M-BuySetup")) != null) {
            final String key = (this.state == 40 && this.previousState != 8) || this.state == 30 ? "exit" : "menu";
            if (setup.indexOf(key) != -1) {
                final String url;
                if ((url = this.midlet.getAppProperty(new StringBuffer().append("C2M-URL-").append(Engine.languageCodes[this.languageIndex]).toString())) != null && url != "") {
                    return true;
                }
                return false;
            }
        }
        return false;
    }
    
    /**
     * Fills the screen background and a gradient, adds the demo label at the top right of the main
     * menu in demo mode, then centres the title. A title wider than the screen minus the margin is
     * wrapped and drawn from one line above the title centre line.
     */
    private void paintMenu(final Graphics graphics, final String title) {
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(this.palette[2]);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        int leftX = 0;
        Gradient.fill(graphics, 0, 0, this.screenWidth, this.screenHeight, 11197899, 1587555, true);
        final int halfHeader = this.headerHeight >> 3;
        if (this.demoMode) {
            leftX = halfHeader >> 1;
        }
        if (this.state == 8 && this.demoMode) {
            this.drawText(graphics, this.getString(27), this.screenWidth - this.measureText(this.getString(27), 0, true) - this.sideMargin, leftX, 0, 0, 0, 0);
        }
        if (title == "") {
            return;
        }
        this.measureText(title, 0, true);
        graphics.setColor(0);
        final int unused2 = 0;
        final int titleWidthSide = this.sideMargin;
        final int titleWidth = this.measureText(title, 0, true);
        final String[] lines;
        if ((lines = this.wrapText(title, this.screenWidth - titleWidthSide, 0, 0, 1)).length > 1) {
            for (int i = 0; i < lines.length; ++i) {
                // Shifts bind more loosely than + and -, so a + b >> 1 is (a + b) / 2. With
                // listTop 14 and footerHeight 16 the title centre line is at y 15.
                final int lineY = (this.listTop + this.footerHeight >> 1) - this.lineHeight;
                final int lineX = this.screenWidth - this.measureText(lines[i], 0, true) >> 1;
                this.drawText(graphics, lines[i], lineX, lineY + i * this.lineHeight, 0, 0, 0, 0);
            }
        }
        else {
            final int lineY = (this.listTop + this.footerHeight >> 1) - (this.lineHeight >> 1);
            this.drawText(graphics, title, this.screenWidth - titleWidth >> 1, lineY, 0, 0, 0, 0);
        }
    }
    
    /**
     * Draws a one-pixel black shadow to the lower right, a palette 6 to 7 gradient body, and a
     * palette 5 border.
     */
    private void paintBox(final Graphics graphics, final int x, final int y, final int w, final int h) {
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(0);
        graphics.drawRect(x + 1, y + 1, w, h);
        graphics.setColor(this.palette[6]);
        graphics.fillRect(x, y, w, h);
        Gradient.fill(graphics, x, y, w, h, this.palette[6], this.palette[7], true);
        graphics.setColor(this.palette[5]);
        graphics.drawRect(x, y, w, h);
    }
    
    /**
     * Draws the name entry box centred vertically: the title (string 11), the prompt containing
     * number, six slots each as wide as 'W', arrows on both sides, and blinking markers above and
     * below the cursor's slot.
     */
    private void paintCodeEntry(final Graphics graphics, final int number) {
        final byte lineH = this.smallLineHeight;
        final String[] lines = this.wrapText(new StringBuffer().append(this.getString(64)).append(" ").append(number).append(" ").append(this.getString(65)).append(".").toString(), this.screenWidth - (this.sideMargin << 1), 8, 0, 0);
        final int boxH = this.codeBoxHeight;
        final int charW = this.measureText("W", 0, false);
        final int boxY = this.screenHeight - boxH >> 1;
        final int boxX = this.sideMargin >> 1;
        this.paintBox(graphics, boxX, boxY, this.screenWidth - (boxX << 1), boxH);
        final int titleY = boxY + (lineH >> 1);
        this.drawText(graphics, this.getString(11), this.screenWidth - this.measureText(this.getString(11), 0, false) >> 1, titleY, 0, 8, 0, 0);
        int lineY = titleY + (lineH + (lineH >> 1));
        for (int i = 0; i < lines.length; ++i) {
            this.drawText(graphics, lines[i], this.screenWidth - this.measureText(lines[i], 0, false) >> 1, lineY, 0, 8, 0, 0);
            lineY += lineH;
        }
        final int codeY = lineY + (lineH >> 1);
        final int codeX = this.screenWidth - charW * 6 >> 1;
        // The markers show on ticks 4..7 of every eight, the same blink as the list arrows.
        if ((this.tickCount & 0x7) > 3) {
            this.drawText(graphics, "{", codeX + this.codeCursor * charW + (charW - this.measureText("}", 0, false) >> 1), codeY, 0, 8, 0, 0);
        }
        final int arrowY = codeY + (lineH + (lineH >> 3));
        int arrowX = (this.screenWidth - charW * 6 >> 1) - (charW << 1);
        // On a landscape screen the arrows sit two more character widths further out.
        if (this.screenWidth > this.screenHeight) {
            arrowX -= charW << 1;
        }
        this.drawText(graphics, "<", arrowX, arrowY, 0, 8, 0, 0);
        this.drawText(graphics, ">", this.screenWidth - arrowX - this.measureText(">", 0, false), arrowY, 0, 8, 0, 0);
        final int boxStartX = this.screenWidth - charW * 6 >> 1;
        final Object o = null;
        for (int i = 0; i < 6; ++i) {
            String ch = "";
            if (' ' == this.codeChars[i]) {
                ch = new StringBuffer().append(ch).append(" ").toString();
            }
            else {
                ch = new StringBuffer().append(ch).append(this.codeChars[i]).toString();
            }
            this.drawText(graphics, ch, boxStartX + i * charW + (charW - this.measureText(ch, 0, false) >> 1), arrowY, 0, 8, 0, 0);
        }
        final int bottomY = arrowY + (lineH + (lineH >> 3));
        if ((this.tickCount & 0x7) > 3) {
            this.drawText(graphics, "}", boxStartX + this.codeCursor * charW + (charW - this.measureText("{", 0, false) >> 1), bottomY, 0, 8, 0, 0);
        }
    }
    
    /**
     * With keepInner, returns only the text between open and the first close, or the whole text
     * when close is missing or comes before open: ("x<A>hi<AE>y", "<A>", "<AE>") gives "hi".
     * Without it, replaces the first open with close and keeps the rest, so ("v <V>!", "<V>",
     * "XYZ") gives "v XYZ!". Without open the text is returned unchanged.
     */
    private static String replaceTag(final String text, final String open, final String close, final boolean keepInner) {
        int start;
        if ((start = text.indexOf(open)) != -1) {
            if (keepInner) {
                int end;
                if ((end = text.indexOf(close)) == -1 || end <= start) {
                    return text;
                }
                final String inner;
                return inner = text.substring(start + open.length(), end);
            }
            else {
                final String head = text.substring(0, start);
                String result = new StringBuffer().append(head).append(close).toString();
                int tail;
                if ((tail = start + open.length()) < text.length()) {
                    result = new StringBuffer().append(result).append(text.substring(tail)).toString();
                }
                return result;
            }
        }
        else {
            return text;
        }
    }
    
    /**
     * Draws the current state from one chain of branches; after it the pause menu is drawn over
     * the game, and the footer hint is drawn last so it stays on top.
     */
    public final void paint(final Graphics graphics) {
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(16777215);
        if (this.state != 24) {
            // The game is drawn in state 31, and also in the pause menu when it was entered from
            // the game, with the splash image in the bottom-right corner.
            if (this.state == 31 || (this.state == 19 && this.lastState == 31)) {
                if (Engine.game != null) {
                    Engine.game.paint(graphics);
                }
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                if (this.splashImage != null) {
                    graphics.drawImage(this.splashImage, this.screenWidth - this.splashImage.getWidth(), this.screenHeight - this.splashImage.getHeight(), 20);
                }
            }
            else if (this.state == 1 || this.state == 33) {
                final int unused = 0;
                if (this.state == 1) {
                    final int logoH = this.loadingImage.getHeight();
                    final int logoY = (int)(this.screenHeight - logoH - (this.screenHeight >> 3)) >> 1;
                    graphics.setColor(16711422);
                    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    graphics.drawImage(this.loadingImage, this.screenWidth - this.loadingImage.getWidth() >> 1, logoY, 20);
                    final int barY = this.screenHeight - 10;
                    int steps;
                    // The startup bar has twelve steps: after load step 5 it fills six twelfths of
                    // the width.
                    if ((steps = this.introStep + 1) > 12) {
                        steps = 12;
                    }
                    graphics.setClip(0, barY, this.screenWidth, this.screenHeight);
                    graphics.setColor(2715309);
                    graphics.fillRect(0, barY + 2, this.screenWidth * steps / 12, 6);
                }
                else {
                    final int footerY = this.screenHeight - this.footerHeight;
                    this.paintMenu(graphics, "");
                    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    final int logoTop = this.headerHeight + (this.smallLineHeight >> 2);
                    final int logoH = this.screenHeight - logoTop - (this.smallLineHeight << 2);
                    this.paintBox(graphics, this.sideMargin >> 1, logoTop, this.screenWidth - this.sideMargin, logoH);
                    final String loading = this.getString(44);
                    int progress;
                    // The game load bar counts twenty steps, matching the step at which tick
                    // enters the game.
                    if ((progress = this.introStep + 1) >= 20) {
                        progress = 20;
                    }
                    graphics.setClip(0, footerY - 1, this.screenWidth, this.screenHeight);
                    graphics.setColor(0);
                    graphics.fillRect(0, footerY, this.screenWidth, this.footerHeight);
                    graphics.setColor(this.palette[4]);
                    graphics.fillRect(0, footerY, this.screenWidth * progress / 20, this.footerHeight);
                    graphics.setColor(16777215);
                    graphics.drawLine(0, footerY - 1, this.screenWidth, footerY - 1);
                    this.drawText(graphics, loading, this.screenWidth - this.measureText(loading, 0, false) >> 1, footerY + (this.screenHeight - footerY - this.smallLineHeight >> 1) + 1, 1, 8, 0, 0);
                    this.textBox.paint(graphics);
                }
            }
            else if (this.state == 2) {
                // The language list has a title only when opened from options.
                if (this.previousState == 9) {
                    this.paintMenu(graphics, this.getString(42));
                }
                else {
                    this.paintMenu(graphics, "");
                }
                this.paintList(graphics);
            }
            else if (this.state == 3) {
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                graphics.setColor(16711422);
                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                if (this.logoImage != null) {
                    graphics.drawImage(this.logoImage, this.screenWidth - this.logoImage.getWidth() >> 1, this.screenHeight - this.logoImage.getHeight() >> 1, 20);
                }
            }
            else if (this.state == 8) {
                this.paintMenu(graphics, "");
                this.paintList(graphics);
            }
            else if (this.state == 13 || this.state == 14 || this.state == 39 || this.state == 35) {
                int titleIdx = 18;
                if (this.state == 14) {
                    titleIdx = 45;
                }
                else if (this.state == 39) {
                    titleIdx = 46;
                }
                else if (this.state == 35) {
                    titleIdx = 47;
                }
                this.paintMenu(graphics, this.getString(titleIdx));
                this.paintBox(graphics, this.sideMargin >> 1, this.listTop + this.footerHeight, this.screenWidth - this.sideMargin, this.screenHeight - this.listTop - this.footerHeight - (this.smallLineHeight << 1) - (this.smallLineHeight >> 1));
                this.textBox.paint(graphics);
            }
            else if (this.state == 23) {
                this.paintMenu(graphics, this.getString(17));
                this.paintList(graphics);
            }
            else if (this.state == 20) {
                this.paintMenu(graphics, this.getString(24));
                this.paintMenu(graphics, this.getString(24));
                this.paintList(graphics);
            }
            else if (this.state == 21) {
                this.paintMenu(graphics, this.getString(24));
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                final Graphics graphics2 = graphics;
                final Engine this2 = this;
                graphics2.setClip(0, 0, this.screenWidth, this.screenHeight);
                final int unused2 = 0;
                final byte lineH = this.smallLineHeight;
                final int top = this.headerHeight + lineH;
                final int unusedA = 0;
                final int unusedB = 0;
                int headerY = top + lineH;
                final int tableW = this.screenWidth - (this.sideMargin << 1);
                final int tableH = this.screenHeight - headerY;
                final int unusedC = 0;
                final String[] names = new String[10];
                final String[] scores = new String[10];
                for (int i = 0; i < 10; ++i) {
                    final int unusedD = 0;
                    names[i] = this.names[0 * this.rowStride + i];
                    scores[i] = new StringBuffer().append(this.scoreAt(i, 0)).append("").toString();
                }
                final int[] colW = new int[3];
                for (int i = 0; i < 3; ++i) {
                    colW[i] = 0;
                }
                final int[] cellW = new int[3];
                final int[] colX = new int[4];
                final int[][] cellX = new int[10][3];
                for (int i = 0; i < 10; ++i) {
                    cellW[0] = this.measureText(new StringBuffer().append(i + 1).append(" ").toString(), 0, false) + 2;
                    cellW[1] = this.measureText(names[i], 0, false) + 2;
                    cellW[2] = this.measureText(scores[i], 0, false) + 2;
                    for (int c = 0; c < 3; ++c) {
                        if (colW[c] < cellW[c]) {
                            colW[c] = cellW[c];
                        }
                    }
                }
                colX[0] = this.sideMargin;
                for (int j = 1; j <= 3; ++j) {
                    colX[j] = colX[j - 1] + colW[j - 1];
                }
                int slack;
                final int gap = (slack = tableW - (colX[3] - colX[0])) / 3;
                for (int j = 1; j <= 3; ++j) {
                    colX[j] += j * gap;
                }
                for (int i = 0; i < 10; ++i) {
                    cellX[i][0] = colX[0] + (colW[0] - this.measureText(new StringBuffer().append(i + 1).append("").toString(), 0, false) >> 1) + (gap >> 1);
                    cellX[i][1] = colX[1] + (colW[1] - this.measureText(names[i], 0, false) >> 1) + (gap >> 1);
                    cellX[i][2] = colX[2] + (colW[2] - this.measureText(scores[i], 0, false) >> 1) + (gap >> 1);
                }
                // Each row is two small lines high: with table height 150, margin 10 and lineH 10,
                // (150 - 10 - 20) / 20 gives 6 rows, so tick can scroll the first row from 0 to 4.
                final int visibleRows = (tableH - this.sideMargin - (lineH << 1)) / (lineH << 1);
                if (10 > visibleRows) {
                    this.rankVisible = visibleRows;
                }
                else {
                    this.rankVisible = 0;
                }
                // When all ten rows fit, scrolling is reset and the table is centred vertically,
                // but never placed above its normal top.
                if (visibleRows >= 10) {
                    this.rankScroll = 0;
                    final int startY = headerY;
                    for (int r = this.rankScroll; r < visibleRows + this.rankScroll && r < 10; ++r) {
                        headerY += lineH << 1;
                    }
                    if ((headerY = startY + (this.screenHeight - this.sideMargin - headerY - lineH >> 1)) < startY) {
                        headerY = startY;
                    }
                }
                final int rowTop = headerY;
                // An odd gap makes the right edge one pixel wider.
                final int rule = gap % 2;
                colX[3] += rule;
                graphics2.setColor(this.palette[6]);
                if (visibleRows <= 10) {
                    for (int j = 0; j <= 3; ++j) {
                        graphics2.drawLine(colX[j], rowTop, colX[j], rowTop + visibleRows * (lineH << 1));
                    }
                    for (int i = 0; i <= visibleRows; ++i) {
                        graphics2.drawLine(colX[0], rowTop + i * (lineH << 1), colX[3], rowTop + i * (lineH << 1));
                    }
                }
                else {
                    for (int j = 0; j <= 3; ++j) {
                        graphics2.drawLine(colX[j], rowTop, colX[j], rowTop + 10 * (lineH << 1));
                    }
                    for (int i = 0; i <= 10; ++i) {
                        graphics2.drawLine(colX[0], rowTop + i * (lineH << 1), colX[3], rowTop + i * (lineH << 1));
                    }
                }
                final int rowY = headerY;
                for (int textY = headerY + (lineH >> 1), r = this.rankScroll; r < visibleRows + this.rankScroll && r < 10; ++r) {
                    final String nameText = names[r];
                    final String scoreText = scores[r];
                    this2.drawText(graphics2, new StringBuffer().append(r + 1).append("").toString(), cellX[r][0], textY, 0, 8, 0, 0);
                    this2.drawText(graphics2, nameText, cellX[r][1], textY, 0, 8, 0, 0);
                    this2.drawText(graphics2, scoreText, cellX[r][2], textY, 0, 8, 0, 0);
                    textY += lineH << 1;
                }
                final int arrowLineY = rowY;
                // Scroll arrows appear below when rows remain below and above when the table is
                // scrolled.
                if (this.rankScroll + visibleRows < 10) {
                    this2.drawText(graphics2, "}", this.screenWidth >> 1, arrowLineY + visibleRows * (lineH << 1), 0, 8, 1, 0);
                }
                if (this.rankScroll > 0) {
                    this2.drawText(graphics2, "{", this.screenWidth >> 1, arrowLineY - lineH, 0, 8, 1, 0);
                }
            }
            else if (this.state == 27) {
                this.paintMenu(graphics, this.getString(24));
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                this.paintCodeEntry(graphics, GameScreen.session.score);
            }
            else if (this.state == 15) {
                this.paintMenu(graphics, "");
                this.textBox.paint(graphics);
            }
            else if (this.state == 40) {
                this.paintMenu(graphics, this.getString(27));
                this.paintBox(graphics, this.sideMargin, this.footerHeight, this.screenWidth - (this.sideMargin << 1), this.screenHeight - (this.footerHeight << 1) - (this.smallLineHeight >> 1));
                this.textBox.paint(graphics);
            }
            else if (this.state == 30) {
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                final Image logo = this.logoImage;
                final int logoX = this.screenWidth - this.logoImage.getWidth() >> 1;
                final ScrollingText scroller = this.textBox;
                final ScrollingText box = scroller;
                // The logo is centred in the space above the text box, and lifted by half a line
                // when the text has more lines than fit.
                graphics.drawImage(logo, logoX, ((scroller.visibleLines < box.lines.length) ? (box.firstLineY - (box.lineSpacing >> 1)) : box.firstLineY) - this.logoImage.getHeight() >> 1, 20);
                this.textBox.paint(graphics);
                if (!this.demoMode && this.hasBuyUrl()) {
                    this.drawText(graphics, this.getBuyLabel(), 2, this.screenHeight - this.smallLineHeight - 2, 0, 16, 0, 0);
                    this.drawText(graphics, this.getString(5), this.screenWidth - this.measureText(this.getString(5), 0, false) - 2, this.screenHeight - this.smallLineHeight - 2, 0, 16, 0, 0);
                }
            }
            else if (this.state == 28) {
                this.paintMenu(graphics, "");
                if (this.pendingState != 34 && this.pendingState != 22 && this.pendingState != 19) {
                    this.paintList(graphics);
                }
                this.textBox.paint(graphics);
            }
            else if (this.state == 9) {
                this.paintMenu(graphics, this.getString(12));
                this.paintList(graphics);
            }
        }
        // The pause menu is drawn after the game layer, so it covers the game.
        if (this.state == 19) {
            this.paintMenu(graphics, this.getString(8));
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            this.paintList(graphics);
        }
        if (this.hintVisible) {
            if (this.hintCentered) {
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                Gradient.fill(graphics, 0, this.screenHeight - this.footerHeight, this.screenWidth, this.footerHeight, this.palette[6], this.palette[7], true);
                graphics.setColor(16777215);
                graphics.fillRect(0, this.screenHeight - this.footerHeight - 1, this.screenWidth, 1);
            }
            // Hint text is centred vertically in the footer.
            final int hintY = this.screenHeight - this.footerHeight + (this.footerHeight - this.smallLineHeight >> 1);
            if (this.hintCenter == "") {
                if (this.hintLeft != "") {
                    this.drawText(graphics, this.hintLeft, 4, hintY, 0, 16, 0, 0);
                }
                if (this.hintRight != "") {
                    // With x at -4, alignMode 2 and alignWidth equal to the screen width minus the
                    // text width, the right label ends 4 pixels from the right edge.
                    this.drawText(graphics, this.hintRight, -4, hintY, 0, 16, 2, this.screenWidth - this.measureText(this.hintRight, 0, false));
                }
            }
            else if ((this.hintBlinks && (this.tickCount & 0x7) > 3) || !this.hintBlinks) {
                this.drawText(graphics, this.hintCenter, this.screenWidth - this.measureText(this.hintCenter, 0, false) >> 1, hintY, 0, 16, 0, 0);
            }
        }
    }
    
    /**
     * Sets up the shared list for the current screen: rows of centred text, a visible window and a
     * selected row. Visible rows are (height - 2 * itemHeight) / itemStep, capped at the item
     * count; if only one row would be hidden, all rows are shown. With height 200, itemHeight 12
     * and gap 3 this gives 176 / 15 = 11, so a list of 12 shows all 12.
     */
    private void initList(final int x, final int y, final int width, final int height, final String[] items, final int fontMode, final int gap, final int normalFont, final int selectedFont, final int scrollMode, final int selected, final int extraWidth, final boolean withOffsets) {
        this.listX = x;
        this.listTopY = y;
        this.listWidth = width;
        this.listHeight = height;
        this.fontIndex = 0;
        this.fontSize = normalFont;
        this.selectedFontSize = selectedFont;
        this.itemGap = 3;
        this.listItems = items;
        this.listAlign = 1;
        this.itemX = null;
        this.itemWidths = null;
        this.listHasOffsets = withOffsets;
        this.itemHeight = ((normalFont < 8) ? this.lineHeight : this.smallLineHeight);
        this.itemStep = this.itemHeight + this.itemGap;
        this.itemOffsets = new int[this.listItems.length];
        // Items slide in from below when offsets are enabled.
        for (int i = 0; i < this.itemOffsets.length; ++i) {
            if (this.listHasOffsets) {
                // Row i starts below the screen by the list's distance from the bottom plus 20
                // pixels per row, so lower rows arrive later.
                this.itemOffsets[i] = this.screenHeight - this.listTopY + i * 20;
            }
            else {
                this.itemOffsets[i] = 0;
            }
        }
        this.scrollWidth = this.measureText("W", this.fontIndex, this.fontSize <= 4) + extraWidth;
        this.scrollSpeed = this.scrollStep;
        this.scrollOffset = 0;
        this.scrollPause = 0;
        this.selectedItem = selected;
        this.visibleItemCount = 0;
        this.firstVisibleItem = 0;
        this.itemX = new int[this.listItems.length];
        this.itemWidths = new int[this.listItems.length];
        // itemHeight and itemStep must be set before this point, as the count depends on them.
        this.visibleItemCount = this.listHeight - (this.itemHeight << 1);
        this.visibleItemCount /= this.itemStep;
        this.visibleItemCount = ((this.visibleItemCount >= this.listItems.length) ? this.listItems.length : this.visibleItemCount);
        if (this.visibleItemCount + 1 == this.listItems.length) {
            this.visibleItemCount = this.listItems.length;
        }
        // listY centres the visible rows in the list rectangle.
        this.listY = this.listTopY + (this.listHeight - this.visibleItemCount * this.itemStep + this.itemGap >> 1);
        final int unused = 0;
        for (int i = 0; i < this.listItems.length; ++i) {
            String item = this.listItems[i];
            final int dotsW = this.measureText("...", this.fontIndex, this.fontSize <= 4);
            this.itemWidths[i] = this.measureText(item, this.fontIndex, this.fontSize < 8);
            // Rows too wide for the list are clipped and end in "..." for placement; the full
            // width stays in itemWidths for scrolling.
            if (this.itemWidths[i] >= this.listWidth) {
                item = new StringBuffer().append(this.clipText(item, 0, this.fontIndex, this.fontSize, this.listWidth - dotsW)).append("...").toString();
            }
            if (this.listAlign == 1) {
                this.itemX[i] = this.listX + (this.listWidth - this.measureText(item, this.fontIndex, this.fontSize < 8) >> 1);
            }
            else if (this.listAlign == 2) {
                this.itemX[i] = this.listX + this.listWidth - this.measureText(item, this.fontIndex, this.fontSize < 8);
            }
            else {
                this.itemX[i] = this.listX;
            }
        }
        // A selection past the end falls back to row 0, and a selection below the first window
        // scrolls the window so it is visible, without running past the last row.
        if (this.selectedItem >= this.listItems.length) {
            this.selectedItem = 0;
        }
        if (this.selectedItem >= this.visibleItemCount) {
            this.firstVisibleItem = this.selectedItem;
            if (this.firstVisibleItem + this.visibleItemCount >= this.listItems.length) {
                this.firstVisibleItem = this.listItems.length - this.visibleItemCount;
            }
        }
        this.listMaxWidth = 0;
        for (int i = 0; i < this.itemWidths.length; ++i) {
            if (this.itemWidths[i] > this.listMaxWidth) {
                this.listMaxWidth = this.itemWidths[i];
            }
        }
        // The highlight is the widest row plus three row heights, kept between half the list width
        // and the smaller of the list width and the screen width minus 10.
        this.listMaxWidth += this.itemHeight * 3;
        if (this.listMaxWidth < this.listWidth >> 1) {
            this.listMaxWidth = this.listWidth >> 1;
        }
        if (this.listMaxWidth > this.listWidth) {
            this.listMaxWidth = this.listWidth;
        }
        if (this.listMaxWidth > this.screenWidth - 10) {
            this.listMaxWidth = this.screenWidth - 10;
        }
    }
    
    /**
     * Replaces one row's text and measures and aligns it again the same way initList does, leaving
     * the selection and window unchanged.
     */
    private void setListItemText(final int index, String text) {
        if (index > this.listItems.length) {
            return;
        }
        this.listItems[index] = text;
        final int dotsW = this.measureText("...", this.fontIndex, this.fontSize <= 4);
        this.itemWidths[index] = this.measureText(text, this.fontIndex, this.fontSize < 8);
        if (this.itemWidths[index] >= this.listWidth) {
            text = new StringBuffer().append(this.clipText(text, 0, this.fontIndex, this.fontSize, this.listWidth - dotsW)).append("...").toString();
        }
        if (this.listAlign == 1) {
            this.itemX[index] = this.listX + (this.listWidth - this.measureText(text, this.fontIndex, this.fontSize < 8) >> 1);
            return;
        }
        if (this.listAlign == 2) {
            this.itemX[index] = this.listX + this.listWidth - this.measureText(text, this.fontIndex, this.fontSize < 8);
            return;
        }
        this.itemX[index] = this.listX;
    }
    
    /**
     * Moves the selection by one on up or down, wrapping at both ends and scrolling the window to
     * follow. With 5 rows, 3 visible and the window at 0, down from row 2 selects 3 and moves the
     * window to 1; down from 4 wraps to 0 with the window at 0; up from 0 selects 4 with the
     * window at 2. It also animates the slide-in and the sideways scroll of the selected row, so
     * list screens call it on every tick.
     */
    private void handleListInput() {
        if (!this.upPressed && !this.upHeld) {
            if (this.downPressed || this.downHeld) {
                // Held keys are cleared as well, so a held key moves one row per press.
                this.downHeld = (this.downPressed = false);
                ++this.selectedItem;
                this.scrollPause = 0;
                this.scrollOffset = 0;
                this.scrollSpeed = this.scrollStep;
                if (this.selectedItem - this.firstVisibleItem >= this.visibleItemCount) {
                    ++this.firstVisibleItem;
                }
                if (this.selectedItem >= this.listItems.length) {
                    this.selectedItem = 0;
                    this.firstVisibleItem = 0;
                }
                // These checks keep the selection inside the visible window after the window
                // moves.
                if (this.selectedItem >= this.firstVisibleItem + this.visibleItemCount) {
                    this.selectedItem = this.firstVisibleItem + this.visibleItemCount - 1;
                }
            }
        }
        else {
            this.upHeld = (this.upPressed = false);
            --this.selectedItem;
            this.scrollPause = 0;
            this.scrollOffset = 0;
            this.scrollSpeed = this.scrollStep;
            if (this.selectedItem < this.firstVisibleItem) {
                --this.firstVisibleItem;
            }
            if (this.selectedItem < 0) {
                this.selectedItem = this.listItems.length - 1;
                this.firstVisibleItem = this.listItems.length - this.visibleItemCount;
            }
            if (this.selectedItem < this.firstVisibleItem) {
                this.selectedItem = this.firstVisibleItem;
            }
        }
        // Offsets shrink by a twentieth of the screen height while larger than that, then halve
        // while above 2, then drop by one to 0. On a 320-pixel screen an offset of 40 goes 24, 8,
        // 4, 2, 1, 0.
        for (int i = 0; i < this.itemOffsets.length; ++i) {
            if (this.itemOffsets[i] > this.screenHeight / 20) {
                this.itemOffsets[i] -= this.screenHeight / 20;
            }
            else if (this.itemOffsets[i] > 2) {
                this.itemOffsets[i] /= 2;
            }
            else if (this.itemOffsets[i] > 0) {
                --this.itemOffsets[i];
            }
        }
        // Too-wide selected items scroll back and forth after a short pause.
        if (this.itemWidths[this.selectedItem] > this.listWidth && this.scrollPause++ > this.scrollDelay) {
            this.scrollOffset -= this.scrollSpeed;
            if ((this.scrollSpeed > 0 && this.scrollOffset < -(this.itemWidths[this.selectedItem] - this.listWidth + this.scrollWidth)) || (this.scrollSpeed < 0 && this.scrollOffset > 0)) {
                this.scrollSpeed = -this.scrollSpeed;
                this.scrollPause = 0;
            }
        }
    }
    
    /**
     * Draws the visible rows. Rows move by their slide offsets; the selected row gets a gradient
     * highlight with a palette 0 border and uses the selected font mode once it has almost
     * settled. A wide selected row is drawn from its scroll offset, and other wide rows are
     * clipped with "...".
     */
    private void paintList(final Graphics graphics) {
        final Object o = null;
        final int unusedA = 0;
        final int unusedB = 0;
        for (int i = 0; i < this.visibleItemCount; ++i) {
            final int index = this.firstVisibleItem + i;
            final int rowY = this.listY + i * this.itemStep;
            String text = this.listItems[index];
            int textOffset = 0;
            if (this.itemWidths[index] > this.listWidth) {
                if (index == this.selectedItem) {
                    // measureClip gives where the first kept character starts, so the clipped text
                    // is drawn at its scrolled place.
                    textOffset = this.measureClip(text, this.scrollOffset, this.fontIndex, this.fontSize);
                    text = this.clipText(this.listItems[index], this.scrollOffset, this.fontIndex, this.fontSize, this.listWidth - this.scrollWidth);
                }
                else {
                    text = new StringBuffer().append(this.clipText(text, 0, this.fontIndex, this.fontSize, this.listWidth - this.measureText("...", this.fontIndex, this.fontSize <= 4))).append("...").toString();
                }
            }
            if (index == this.selectedItem) {
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                final int boxW = this.listMaxWidth;
                final int boxX = this.listX + (this.listWidth - this.listMaxWidth >> 1);
                final int boxTop = rowY - (this.itemGap >> 1) + this.itemOffsets[index];
                final int boxBottom = rowY - (this.itemGap >> 1) + this.itemHeight + this.itemGap + this.itemOffsets[index];
                Gradient.fill(graphics, boxX, boxTop, boxW, this.itemHeight + this.itemGap, this.palette[6], this.palette[7], true);
                graphics.setColor(this.palette[0]);
                graphics.drawLine(boxX - 1, boxTop, boxX + boxW - 1, boxTop);
                graphics.drawLine(boxX - 1, boxTop + 1, boxX - 1, boxBottom - 1);
                graphics.drawLine(boxX + boxW - 1, boxTop + 1, boxX + boxW - 1, boxBottom - 1);
                graphics.drawLine(boxX - 1, boxBottom, boxX + boxW - 1, boxBottom);
                this.drawText(graphics, text, this.itemX[index] + textOffset, rowY + this.itemOffsets[index], this.fontIndex, (this.itemOffsets[index] <= 1) ? this.selectedFontSize : this.fontSize, 0, 0);
            }
            else {
                this.drawText(graphics, text, this.itemX[index] + textOffset, rowY + this.itemOffsets[index], this.fontIndex, this.fontSize, 0, 0);
            }
        }
        // The blinking up arrow shows when rows are hidden above; the down arrow shows when rows
        // are hidden below and the last row has finished sliding in.
        if (this.firstVisibleItem > 0 && (this.tickCount & 0x7) > 3) {
            this.drawText(graphics, "{", this.listX + (this.listWidth - this.measureText("{", this.fontIndex, this.fontSize <= 4) >> 1), this.listY - this.itemHeight - (this.itemGap >> 1), 0, this.fontSize, 0, 0);
        }
        if (this.firstVisibleItem + this.visibleItemCount < this.listItems.length && (this.tickCount & 0x7) > 3 && this.itemOffsets[this.itemOffsets.length - 1] < 2) {
            this.drawText(graphics, "}", this.listX + (this.listWidth - this.measureText("{", this.fontIndex, this.fontSize <= 4) >> 1), this.listY + this.visibleItemCount * this.itemStep - (this.itemGap >> 1) + 2, 0, this.fontSize, 0, 0);
        }
    }
    
    /**
     * Stores in pendingState the index of the first menuActions entry equal to value, or 0 when
     * none matches; initList then reads pendingState as the selected row.
     */
    private void selectIndexOf(final int value) {
        for (int i = 0; i < this.menuActions.length; ++i) {
            if (this.menuActions[i] == value) {
                this.pendingState = i;
                return;
            }
        }
        this.pendingState = 0;
    }
    
    static {
        Engine.lastFrameTime = System.currentTimeMillis();
        Engine.frameDelta = 20;
        Engine.frameBudget = 0;
        Engine.sampleGain = 65536;
        Engine.debugMode = false;
        Engine.introDone = false;
        Engine.started = false;
        Engine.loader = null;
        Engine.game = null;
        Engine.instance = null;
        Engine.quitRequested = false;
        Engine.codeAlphabet = new char[] { '@', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '.', ',', '/', '#', 'a', '\u00c2', '\u00c7', '\u00cc', '\u00c9', 'e', '\u00cb', '\u00ce', 'i', '\u00d4', '\u00b3', 'u', '\u00d9', '\u00c4', '\u00d6', '\u00df', '\u00c1', '\u00cd', '\u00d2', '\u00d3', '\u00da', '\u00dc', '\u00e2', 'o', '\u00e6', 'n', '\u00a5', '\u00b9', '\u00ca', '\u00a3', '\u00d1', '\u008c', '\u008f', '\u00af', '-', '?' };
        Engine.languageCodes = new String[] { "en-GB", "fr-FR", "de-DE", "es-ES", "pt-PT", "it-IT", "pl-PL" };
    }
}
