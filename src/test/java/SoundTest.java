/*
 * Presses options row 0 three times and after each press checks register 3 and whether MIDI is
 * playing: mode 1 with music, then mode 2 without music but with a list-move effect, then mode 1
 * without music and with soundOn false.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SoundTest {

    /**
     * Polls for up to 5 s until register 3 equals mode and currentMidi is non-null exactly when
     * music is expected.
     */
    private static void waitMode(final Game game, final int mode, final boolean music) {
        Emulator.waitFor("sound mode " + mode, new Emulator.Check() {
            public boolean done() {
                return game.registers[3] == mode && (game.currentMidi != null) == music;
            }
        }, 5000);
    }

    @Test
    public void soundRowCyclesOffMusicEffectsOff() {
        Game game = Emulator.startToMainMenu();
        Emulator.choose(1);
        Emulator.waitScene(9, 5000);
        assertNull(game.currentMidi);

        Emulator.choose(0);
        waitMode(game, 1, true);

        Emulator.choose(0);
        waitMode(game, 2, false);
        Emulator.press(Emulator.DOWN);
        assertNotNull("a list move plays its effect", game.playing);

        Emulator.choose(0);
        waitMode(game, 1, false);
        assertEquals(Boolean.FALSE, Emulator.field("soundOn"));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitScene(8, 5000);
    }
}
