import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartJobTest {

    @Test
    public void firstStartGoesFromSplashThroughBootAndQuestionsToTheMainMenu() {
        Game game = Emulator.start();
        Emulator.waitScene(1, 10000);
        Emulator.waitScene(2, 20000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScene(28, 5000);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScene(5, 5000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScene(8, 5000);
        assertEquals(1, game.registers[1]);
    }
}
