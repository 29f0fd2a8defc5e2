/*
 * Starts play from main menu row 0 and reaches the scene 19 menu twice, once by the right soft key
 * and once by an interrupt. It then visits the menu's rows: 0 resumes to 31, and 1 and 2 open
 * scenes 9 and 23, whose back keys return to 19.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InGameMenuTest {

    @Test
    public void rightSoftKeyOrAHiddenGameOpensTheMenuWithResumeOptionsInfoAndQuit() {
        Game game = Emulator.startToMainMenu();
        Emulator.choose(0);
        Emulator.waitScene(31, 20000);

        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitScene(19, 5000);
        Emulator.choose(0);
        Emulator.waitScene(31, 5000);

        // The interrupt alone, with no key pressed, must also land on the menu.
        Emulator.interrupt();
        Emulator.waitScene(19, 5000);
        Emulator.choose(1);
        Emulator.waitScene(9, 5000);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitScene(19, 5000);
        Emulator.choose(2);
        Emulator.waitScene(23, 5000);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitScene(19, 5000);

        // Quitting asks first; its back key keeps the game.
        Emulator.choose(3);
        Emulator.waitScene(28, 5000);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitScene(19, 5000);
        Emulator.choose(3);
        Emulator.waitScene(28, 5000);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitScene(8, 5000);
        // Accepting the quit clears the static engine as well as leaving the scene.
        assertEquals(null, Game.gameEngine);
    }
}
