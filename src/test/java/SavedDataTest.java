import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;

/**
 * The first start runs in a JVM of its own, as a phone starts the MIDlet anew: it chooses French,
 * turns the effects on and leaves through the exit screens. The second start, here, must find it
 * all again.
 */
public class SavedDataTest {

    /** The first start: prints what it saved, then exits. */
    public static void main(String[] args) {
        Game game = Emulator.start("file");
        Emulator.waitScene(2, 20000);
        Emulator.choose(1);
        Emulator.waitScene(28, 5000);
        Emulator.choose(1);
        Emulator.waitScene(5, 5000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScene(8, 5000);
        Emulator.choose(1);
        Emulator.waitScene(9, 5000);
        Emulator.choose(0);
        Emulator.choose(0);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitScene(8, 5000);
        game.exitGame();
        System.out.println("SAVED " + saved(game));
        System.exit(0);
    }

    private static String saved(Game game) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < game.registers.length; i++) {
            text.append(game.registers[i]).append(',');
        }
        for (int i = 0; i < 10; i++) {
            text.append(game.labelTable[i]).append('=').append(game.getScore(i, 0)).append(',');
        }
        return text.toString();
    }

    @Test
    public void settingsScoresAndAchievementsComeBackOnTheNextStart() throws Exception {
        File home = File.createTempFile("home", "");
        home.delete();
        home.mkdir();
        System.setProperty("user.home", home.getPath());
        Process first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-Duser.home=" + home.getPath(),
                "-cp", System.getProperty("java.class.path"), "SavedDataTest").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(first.getInputStream()));
        String saved = null;
        for (String line = out.readLine(); line != null; line = out.readLine()) {
            if (line.startsWith("SAVED ")) {
                saved = line.substring(6);
            }
        }
        assertEquals(0, first.waitFor());

        Game game = Emulator.start("file");
        // The language is known, so boot goes straight to the sound question.
        Emulator.waitScene(28, 20000);
        assertEquals(saved, saved(game));
        assertEquals(1, game.registers[2]);
        assertEquals(2, game.registers[3]);
    }
}
