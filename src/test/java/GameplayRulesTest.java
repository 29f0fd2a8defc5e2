import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules play rests on, through the program's own joins (Game -> GameplayScreen -> GameState ->
 * Actor -> WaveManager, TileMap) in the started MIDlet. Once a game is under way the test takes
 * over the game loop and runs its frames itself, so the fish it puts at the shark's mouth stay
 * where it put them.
 */
public class GameplayRulesTest {
    private static final int TUNA = 2;

    private static Game game;
    private static GameState play;

    @BeforeClass
    public static void startAGameAndTakeOverItsLoop() throws InterruptedException {
        game = Emulator.startToMainMenu();
        Emulator.press(Emulator.FIRE);
        Emulator.waitScene(31, 20000);
        play = GameplayScreen.gameState;
        Emulator.waitFor("play", new Emulator.Check() {
            public boolean done() {
                return play.state == 2;
            }
        }, 15000);
        // The game thread loops only while it is the game's thread.
        Thread loop = game.thread;
        game.thread = null;
        loop.join(5000);
    }

    /** Runs frames as the game loop does until the check holds; false if it never does. */
    private static boolean frames(int count, Emulator.Check until) {
        for (int i = 0; i < count && !until.done(); i++) {
            Emulator.pause(30);
            game.tick();
        }
        return until.done();
    }

    /** Waits until the shark swims freely with no combo running, at rest at its start in open water. */
    private static void sharkAtRest() {
        final Actor shark = GameState.player;
        assertTrue(frames(300, new Emulator.Check() {
            public boolean done() {
                return shark.state == 2 && play.stepRate <= 0 && play.multiplier == 1;
            }
        }));
        shark.pos[0] = GameplayScreen.world.spawnX;
        shark.pos[1] = GameplayScreen.world.spawnY;
        shark.vel[0] = 0;
        shark.vel[1] = 0;
        GameState.scrollOffsets[0] = 0;
        GameState.scrollOffsets[1] = 0;
        // one frame for the view to follow
        frames(1, new Emulator.Check() {
            public boolean done() {
                return false;
            }
        });
        shark.computeAim();
    }

    /** Spawns fish of a kind at the shark's mouth, as the spawner does. */
    private static void fishAtTheMouth(int unit, int count) {
        for (int i = 0; i < count; i++) {
            play.allocateActor().spawn(unit, Actor.targetPos[0], Actor.targetPos[1], -1, -1);
        }
    }

    private static Emulator.Check tunaEaten(final int count) {
        return new Emulator.Check() {
            public boolean done() {
                return Actor.killsByType[TUNA] >= count;
            }
        };
    }

    @Test
    public void aFrenzyDoublesThePointsAndUnlocksItsAchievement() {
        sharkAtRest();
        assertEquals(0, GameState.achievementCounters[22]);
        assertFalse(game.achUnlocked[10]);
        int score = play.score;
        int tuna = Actor.killsByType[TUNA];
        fishAtTheMouth(TUNA, 15);
        assertTrue("the shark bites all fifteen", frames(100, tunaEaten(tuna + 15)));
        // ten kills in a row give x2, the most below level 3, so the last five score double
        assertEquals(2, play.multiplier);
        assertTrue(play.score >= score + 10 * 50 + 5 * 100);
        // 15 tuna within 30 s unlock achievement 22: its counter, its register and its flag
        assertEquals(1, GameState.achievementCounters[22]);
        assertEquals(1, game.registers[27 + 22]);
        assertTrue(game.achUnlocked[22 - 12]);
        // leaving the game writes the saved flag the next start reads
        GameState.syncAllAchievements();
        assertEquals(1, game.registers[10 + 22 - 12]);
        assertTrue("the combo ends when its time runs out", frames(300, new Emulator.Check() {
            public boolean done() {
                return play.multiplier == 1;
            }
        }));
    }

    @Test
    public void theLevelsFloorAndWallsBlock() {
        TileMap level = GameplayScreen.world;
        int x = level.spawnX;
        int y = level.spawnY;
        assertFalse("start in rock", level.isBlockedAt(x, y));

        int floor = y;
        while (!level.isBlockedAt(x, floor)) {
            floor += 1 << 12;
        }
        int px = 10 << 12;
        assertTrue("open water", level.canMoveTo(new int[] {x, floor - 3 * px}, new int[] {x, floor - px}));
        assertFalse("the sea floor", level.canMoveTo(new int[] {x, floor - px}, new int[] {x, floor + px}));
        assertTrue("pushed back up", TileMap.pushVec[1] < 0);

        int wall = x;
        while (!level.isBlockedAt(wall, y)) {
            wall += 1 << 12;
        }
        assertTrue("open water", level.canMoveTo(new int[] {wall - 3 * px, y}, new int[] {wall - px, y}));
        assertFalse("a wall", level.canMoveTo(new int[] {wall - px, y}, new int[] {wall + px, y}));

        // a move out past the map's left edge (pixel 0) is blocked too
        int edge = -(Viewport.screenWidth >> 1) << 12;
        assertFalse("the map's edge", level.canMoveTo(new int[] {edge + 2 * px, y}, new int[] {edge - 2 * px, y}));
    }

    @Test
    public void aFishInOpenWaterWandersUpAndDownRoundItsSpawnPoint() {
        sharkAtRest();
        // unit 3 swings 6.0 up and down; deep under the surface nothing shortens that
        Actor fish = play.allocateActor();
        fish.spawn(3, GameplayScreen.world.spawnX, GameplayScreen.world.spawnY, -1, -1);
        assertEquals(6 << 16, ((Integer) Emulator.field(Actor.class, fish, "springY")).intValue());
        fish.dead = true;
    }

    @Test
    public void aSchoolSpawnsSpreadOverItsSpawnersRadius() {
        sharkAtRest();
        final int sardine = 4;
        final java.util.Vector before = new java.util.Vector();
        for (int i = 0; i < play.activeCount; i++) {
            before.addElement(play.activeActors[i]);
        }
        // a sardine school spawner (type 13, radius 8.0) just off the right of the screen
        int x = play.anchorPositions[0] + play.anchorPositions[2] + (2 << 16);
        int y = GameState.player.pos[1];
        GameState.spawner.addEntity(13, x, y);
        final java.util.Vector school = new java.util.Vector();
        assertTrue("the school spawns", frames(20, new Emulator.Check() {
            public boolean done() {
                for (int i = 0; i < play.activeCount; i++) {
                    Actor a = play.activeActors[i];
                    if (a.unitId == sardine && !before.contains(a) && !school.contains(a)) school.addElement(a);
                }
                return school.size() >= 10;
            }
        }));
        int farthest = 0;
        for (int i = 0; i < school.size(); i++) {
            Actor a = (Actor) school.elementAt(i);
            farthest = Math.max(farthest, Math.max(Math.abs(a.pos[0] - x), Math.abs(a.pos[1] - y)));
        }
        assertTrue("spread " + farthest, farthest > 1 << 16);
    }

    @Test
    public void particlesSpreadOverTheirEffectsHorizontalRange() {
        // effect 1 places its particles within 1.0 across and 0.5 up and down
        ParticleSystem.initPool();
        GameplayScreen.effects.emit(1, 50, 0, 0);
        int[] x = (int[]) Emulator.field(ParticleSystem.class, null, "offsetX");
        int left = 0;
        for (int i = 0; i < x.length; i++) {
            left = Math.min(left, x[i]);
        }
        assertTrue("leftmost " + left, left < -(1 << 15));
        ParticleSystem.initPool();
    }
}
