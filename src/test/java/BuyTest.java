/*
 * Walks the emulated game from the main menu to row 4 and scene 40, presses the left soft key,
 * then, after the MIDlet exits, checks that a collected message text holds the buy address.
 */
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class BuyTest {

    @Test
    public void buyRowShowsTheUpsellThenAsksThePhoneToOpenTheJadsUrl() {
        final Vector messages = new Vector();
        // Registered before the MIDlet starts, so no message raised during the run is missed.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.addElement(text);
            }
        });
        Emulator.startToMainMenu();
        Emulator.choose(4);
        Emulator.waitScene(40, 5000);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitExit(5000);
        Emulator.pause(500);
        assertTrue(messages.toString(), messages.toString().indexOf("http://localhost:8080/buy/en") >= 0);
    }
}
