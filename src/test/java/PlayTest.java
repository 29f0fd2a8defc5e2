import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Play, as a player plays it from the main menu: Play goes through loading 33 to gameplay
 * 31; the shark steers with the keys and the view follows it, fish and swimmers spawn around it,
 * the HUD shows its text and bars, a bite scores, feeds the shark and levels it up with a popup and
 * effects, and as the JAD runs the demo, the score passing 12500 ends the game at scene 15, never
 * at name entry 27.
 */
public class PlayTest {
    // colours of the placeholder art (tools/make_resources.py)
    private static final int TEXT = 0xFFD040, HEALTH = 0xE03030, ENERGY = 0x30C0FF;
    private static final int[] EFFECTS = {0xC01010, 0xA00808, 0x901818, 0x801010, 0xD04040, 0xC03030, 0xB02020,
        0xFFFF80, 0xE0F8FF, 0xF0FFFF, 0xFFA020, 0xE0A080, 0xF0B090, 0xD09070};

    private static Game game;
    private static GameState play;

    @Test
    public void theDemoIsPlayedFromTheMenuUntilItsScoreEndsIt() {
        game = Emulator.startToMainMenu();
        Emulator.press(Emulator.FIRE);
        Emulator.waitScene(33, 5000);
        Emulator.waitScene(31, 20000);
        assertTrue("the JAD holds no key, so this is the demo", GameplayScreen.demoMode);
        play = GameplayScreen.gameState;
        Emulator.waitFor("the countdown and the drop into the sea", new Emulator.Check() {
            public boolean done() {
                return play.state == 2;
            }
        }, 15000);

        int[] screen = Emulator.screen();
        int w = game.screenWidth;
        assertTrue("time and score", count(screen, 0, 0, w / 2, 20, new int[] {TEXT}) > 20);
        assertTrue("health bar", count(screen, w / 2, 0, w, 30, new int[] {HEALTH}) > 20);
        assertTrue("energy bar", count(screen, w / 2, 0, w, 30, new int[] {ENERGY}) > 20);

        Actor shark = GameState.player;
        int x = shark.pos[0];
        int view = GameplayScreen.world.mapOffsetX;
        hold(Emulator.RIGHT, 1200);
        assertTrue("right swims right", shark.pos[0] > x + 65536);
        assertTrue("the view follows", GameplayScreen.world.mapOffsetX < view);
        x = shark.pos[0];
        hold(Emulator.LEFT, 1500);
        assertTrue("left swims left", shark.pos[0] < x - 65536);
        int y = shark.pos[1];
        hold(Emulator.DOWN, 1500);
        assertTrue("down dives", shark.pos[1] > y + 65536);
        int energy = count(Emulator.screen(), w / 2, 0, w, 30, new int[] {ENERGY});
        hold(Emulator.FIRE, 1000);
        assertTrue("a boost spends energy", count(Emulator.screen(), w / 2, 0, w, 30, new int[] {ENERGY}) < energy);

        Emulator.waitFor("fish or swimmers around the shark", new Emulator.Check() {
            public boolean done() {
                return prey() != null;
            }
        }, 20000);

        // A bite from a score just short of the first level: the score rises, the shark is fed
        // and levels up, and the bite shows its popup and effects.
        play.score = Math.max(play.score, 499);
        int score = play.score;
        int health = shark.health;
        chaseUntilScoreAbove(score);
        // The effects are short-lived, so they are looked for from the bite on, on each new frame.
        Emulator.waitFor("effects of the bite", new Emulator.Check() {
            public boolean done() {
                return count(Emulator.screen(), 0, 0, game.screenWidth, game.screenHeight, EFFECTS) > 0;
            }
        }, 1000);
        Emulator.pause(150);
        screen = Emulator.screen();
        assertTrue("the shark is fed", shark.health > health);
        assertTrue("level up", Actor.levelIndex >= 1);
        assertTrue("a popup below the HUD", count(screen, 0, 20, w, game.screenHeight - 30, new int[] {TEXT}) > 10);

        // The demo ends once the score passes 12500: scene 15, without the name entry.
        play.score = 12501;
        long end = System.currentTimeMillis() + 10000;
        while (game.sceneId != 15 && System.currentTimeMillis() < end) {
            assertFalse("no name entry in the demo", game.sceneId == 27);
            Emulator.pause(20);
        }
        assertEquals(15, game.sceneId);
    }

    /** Holds a key for a while, as a player steers. */
    private static void hold(int key, long millis) {
        Emulator.display().keyPressed(key);
        Emulator.pause(millis);
        Emulator.display().keyReleased(key);
    }

    /** The nearest fish or swimmer within reach of the view, or null. */
    private static Actor prey() {
        Actor shark = GameState.player;
        Actor best = null;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 0; i < play.activeCount; i++) {
            Actor a = play.activeActors[i];
            if (a == shark || a.dead || (a.role != 2 && a.role != 3) || (a.state != 2 && a.state != 3 && a.state != 12)
                    || !Actor.containsPoint(a.pos[0], a.pos[1], play.halfPositions)) {
                continue;
            }
            long dx = a.pos[0] - shark.pos[0];
            long dy = a.pos[1] - shark.pos[1];
            if (dx * dx + dy * dy < bestDistance) {
                bestDistance = dx * dx + dy * dy;
                best = a;
            }
        }
        return best;
    }

    /**
     * Steers toward the nearest prey with short key presses, and boosts with FIRE once close, until
     * a bite scores.
     */
    private static void chaseUntilScoreAbove(int score) {
        long end = System.currentTimeMillis() + 90000;
        while (play.score <= score) {
            Actor shark = GameState.player;
            String state = " (score " + play.score + ", health " + (shark.health >> 16) + ")";
            assertTrue("a bite within 90 s" + state, System.currentTimeMillis() < end);
            assertEquals("still playing" + state, 31, game.sceneId);
            Actor target = prey();
            int key;
            boolean boost = false;
            if (target == null) {
                key = shark.pos[1] < (200 << 12) ? Emulator.DOWN : shark.facingLeft ? Emulator.LEFT : Emulator.RIGHT;
            } else {
                int dx = target.pos[0] - shark.pos[0];
                int dy = target.pos[1] - shark.pos[1];
                key = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? Emulator.RIGHT : Emulator.LEFT) : (dy > 0 ? Emulator.DOWN : Emulator.UP);
                boost = Math.abs(dx) < 6 << 16 && Math.abs(dy) < 6 << 16;
            }
            Emulator.display().keyPressed(key);
            if (boost) {
                Emulator.display().keyPressed(Emulator.FIRE);
            }
            for (int i = 0; i < 4 && play.score <= score; i++) {
                Emulator.pause(20);
            }
            Emulator.display().keyReleased(key);
            if (!boost) {
                Emulator.display().keyReleased(Emulator.FIRE);
            }
            for (int i = 0; i < 2 && play.score <= score; i++) {
                Emulator.pause(20);
            }
        }
        Emulator.display().keyReleased(Emulator.FIRE);
    }

    /** Pixels of the given colours in the rectangle from (x0, y0) to (x1, y1). */
    private static int count(int[] screen, int x0, int y0, int x1, int y1, int[] colours) {
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                for (int c = 0; c < colours.length; c++) {
                    if (screen[y * game.screenWidth + x] == colours[c]) {
                        n++;
                    }
                }
            }
        }
        return n;
    }
}
