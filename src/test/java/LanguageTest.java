/*
 * Picks row 1 on the first language list (scene 2) and checks that register 2 and text 95 change.
 * It then returns to that list through options row 2, picks row 0, and checks that both come back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LanguageTest {

    @Test
    public void frenchChosenOnTheFirstListSwitchesTheTextsAndOptionsSwitchBack() {
        Game game = Emulator.start();
        Emulator.waitScene(2, 20000);
        // Text 95 is read before any choice, so the switch back can be compared against it.
        String play = game.getText(95);
        Emulator.choose(1);
        Emulator.waitScene(28, 5000);
        assertEquals(1, game.registers[2]);
        String jouer = game.getText(95);
        assertFalse(jouer.equals(play));
        Emulator.choose(1);
        Emulator.waitScene(5, 5000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScene(8, 5000);

        Emulator.choose(1);
        Emulator.waitScene(9, 5000);
        Emulator.choose(2);
        Emulator.waitScene(2, 5000);
        Emulator.choose(0);
        Emulator.waitScene(9, 5000);
        assertEquals(0, game.registers[2]);
        assertEquals(play, game.getText(95));
    }
}
