/*
 * Drives main menu row 5 twice: the first confirmation at scene 28 is backed out of to scene 8,
 * and the second is accepted and walked through scenes 40 and 30 until the MIDlet exits.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitAsksThenShowsTheUpsellAndTheClosingScreenAndDestroysTheMidlet() {
        Emulator.startToMainMenu();
        // The confirm dialog's back key stays in the menu.
        Emulator.choose(5);
        Emulator.waitScene(28, 5000);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitScene(8, 5000);

        Emulator.choose(5);
        Emulator.waitScene(28, 5000);
        // The left soft key accepts the quit, where the right one backed out above.
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitScene(40, 5000);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitScene(30, 5000);
        Emulator.waitExit(10000);
        Emulator.pause(500);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof start);
    }
}
