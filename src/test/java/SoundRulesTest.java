import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.sound.sampled.Clip;

import org.junit.Test;

public class SoundRulesTest {

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void textTablesReadBackInGamesOrderWithTheSeparatorsItCutsAt() {
        SoundData english = new SoundData("T_EN", 0, 0);
        SoundData french = new SoundData("T_FR", 0, 0);
        String[] texts = new String[274];
        for (int i = 0; i < 274; i++) {
            texts[i] = english.readString();
            french.readString();
        }
        assertEquals(english.length, english.position);
        assertEquals(french.length, french.position);
        assertEquals("PLAY", texts[95]);
        assertTrue(texts[28].indexOf('*') > 0);
        assertTrue(texts[32].indexOf('*') < texts[32].indexOf('#'));
        assertTrue(texts[21].indexOf("<V>") >= 0);
    }

    @Test
    public void effectLoadedFromItsWavResourceStartsAndStops() throws Exception {
        Game game = Emulator.start();
        Emulator.waitScene(2, 20000);
        SoundClip clip = game.loadSound("WEX", 0);
        clip.start();
        assertSame(clip, game.playing);
        // MicroEmulator's player plays WAV bytes through a Java Sound clip.
        Object nokiaSound = field(clip, "player");
        final Clip line = (Clip) field(field(nokiaSound, "player"), "clip");
        Emulator.waitFor("the clip to play", new Emulator.Check() {
            public boolean done() {
                return line.isRunning();
            }
        }, 2000);
        byte[] samples = (byte[]) field(clip, "soundData");
        int low = 255, high = 0;
        for (int i = 44; i < samples.length; i++) {
            low = Math.min(low, samples[i] & 255);
            high = Math.max(high, samples[i] & 255);
        }
        assertTrue("not silent", high - low > 64);
        clip.stop();
        assertNull(game.playing);
        assertNull(field(nokiaSound, "player"));
        Emulator.waitFor("the clip to stop", new Emulator.Check() {
            public boolean done() {
                return !line.isRunning();
            }
        }, 2000);
    }
}
