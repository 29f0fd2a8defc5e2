/*
 * Starts the MIDlet once for the class, and each test begins at the main menu, scene 8, reading
 * scene fields through Emulator.field. Each test backs out with the right soft key scene by scene
 * until it reaches 8 again, so the next test starts there too; a test that fails midway leaves the
 * later ones starting elsewhere.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The screens reached from the main menu that come back to it: records, achievements, info, about. */
public class MenusTest {
    private static Game game;

    @BeforeClass
    public static void startToMainMenu() {
        game = Emulator.startToMainMenu();
    }

    /**
     * Presses the right soft key, then waits up to 5 s for the scene it should land on.
     */
    private static void back(int scene) {
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitScene(scene, 5000);
    }

    /** Main menu -> options -> records menu 20. */
    private static void openRecords() {
        Emulator.choose(1);
        Emulator.waitScene(9, 5000);
        Emulator.choose(1);
        Emulator.waitScene(20, 5000);
    }

    /**
     * Joins the current scene's textPane lines, each followed by a newline, so a test can search
     * the shown text.
     */
    private static String pageText() {
        ScrollingText pane = (ScrollingText) Emulator.field("textPane");
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < pane.lines.length; i++) {
            text.append(pane.lines[i]).append('\n');
        }
        return text.toString();
    }

    @Test
    public void recordsOpenTheHighScoreTableWhichScrolls() {
        openRecords();
        Emulator.choose(0);
        Emulator.waitScene(21, 5000);
        assertEquals("PLAYER1", game.labelTable[0]);
        int visibleRows = ((Integer) Emulator.field("visibleRows")).intValue();
        Emulator.press(Emulator.DOWN);
        // The expected listScroll is 1 when fewer than 10 rows fit and 0 otherwise; e.g. 6 visible
        // rows expect 1.
        assertEquals(visibleRows < 10 ? 1 : 0, ((Integer) Emulator.field("listScroll")).intValue());
        back(20);
        back(9);
        back(8);
    }

    @Test
    public void achievementsAreBrowsedWithLeftAndRight() {
        openRecords();
        Emulator.choose(1);
        Emulator.waitScene(36, 5000);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        // achIndex here counts right presses minus left ones: 0 + 2 = 2, then 2 - 1 = 1.
        assertEquals(2, ((Integer) Emulator.field("achIndex")).intValue());
        Emulator.press(Emulator.LEFT);
        assertEquals(1, ((Integer) Emulator.field("achIndex")).intValue());
        assertTrue(pageText().indexOf(game.getText(64).substring(0, 4)) >= 0);
        back(20);
        back(9);
        back(8);
    }

    @Test
    public void infoPagesShowTheirTextWithTagsResolvedAndScroll() {
        int[] pages = {35, 14, 39};
        for (int row = 0; row < 3; row++) {
            Emulator.choose(2);
            Emulator.waitScene(23, 5000);
            Emulator.choose(row);
            Emulator.waitScene(pages[row], 5000);
            String text = pageText();
            assertTrue(text.trim().length() > 0);
            // A '<' left in the text would mean a tag was shown unresolved.
            assertFalse(text, text.indexOf('<') >= 0);
            back(23);
            back(8);
        }
        Emulator.choose(2);
        Emulator.waitScene(23, 5000);
        Emulator.choose(1);
        Emulator.waitScene(14, 5000);
        ScrollingText pane = (ScrollingText) Emulator.field("textPane");
        assertTrue(pane.lines.length > pane.visibleLines);
        int[] top = Emulator.screen();
        // Holds DOWN for 1.5 s on info row 1 (scene 14), whose lines outnumber its visible lines,
        // and expects the whole screen to differ afterwards.
        Emulator.display().keyPressed(Emulator.DOWN);
        Emulator.pause(1500);
        Emulator.display().keyReleased(Emulator.DOWN);
        assertFalse(java.util.Arrays.equals(top, Emulator.screen()));
        back(23);
        back(8);
    }

    @Test
    public void aboutShowsNameVersionAndVendorFromTheJad() {
        Emulator.choose(3);
        Emulator.waitScene(13, 5000);
        String text = pageText();
        assertTrue(text, text.indexOf("SHARK") >= 0);
        assertTrue(text, text.indexOf("1.0.0") >= 0);
        assertTrue(text, text.indexOf("DEVELOPERS") >= 0);
        back(8);
    }
}
