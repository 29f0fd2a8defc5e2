/*
 * Follows a first start through scenes 3, 1 and 2 and checks that back is ignored on the language
 * list. It then accepts the first row there, which sets register 1 to 1, and takes the second row
 * on the sound question before reaching the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void firstStartGoesFromSplashThroughBootAndQuestionsToTheMainMenu() {
        Game game = Emulator.start();
        Emulator.waitScene(3, 5000);
        Emulator.waitScene(1, 10000);
        Emulator.waitScene(2, 20000);
        // No language was chosen yet, so the list offers no way back: back is ignored.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.pause(300);
        assertEquals(2, game.sceneId);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScene(28, 5000);
        assertEquals(1, game.registers[1]);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScene(5, 5000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScene(8, 5000);
    }
}
