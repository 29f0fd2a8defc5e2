import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/**
 * The key rule every scene rests on: a tap stays set for the whole of the tick that first sees it,
 * even when the key comes up while that tick is still running (a slow sound start, say).
 */
public class KeyRulesTest {

    /** Lets FIRE come up in the middle of its one tick and records what the rest of the tick reads. */
    static class Probe extends Engine {
        boolean fireAfterRelease;

        public void tick() {
            keyReleased(Emulator.FIRE);
            fireAfterRelease = firePressed;
            thread = null;
        }

        public void setMidlet(MIDlet midlet) {
        }

        public void initialize() {
        }

        public void paintScreen(Graphics g) {
        }

        public void onShow() {
        }

        public void onHide() {
        }
    }

    @Test
    public void aKeyReleasedWhileATickRunsStaysSetUntilThatTickEnds() {
        Emulator.start();
        Probe probe = new Probe();
        probe.keyPressed(Emulator.FIRE);
        probe.thread = Thread.currentThread();
        probe.run();
        assertTrue("the rest of the tick still sees FIRE", probe.fireAfterRelease);
        assertFalse("and it is up after the tick", probe.firePressed);
    }
}
