/*
 * Test helper: starts the MIDlet `start` in MicroEmulator's headless device with the properties of
 * shark.jad (as the README's headless command does, with the MIDlet's classes on the test class
 * path), presses keys through the device's display and waits for Game's scenes.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

final class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Emulator() {
    }

    /** Starts the MIDlet and returns the game once its splash scene is up. */
    static Game start() {
        return start("memory");
    }

    /**
     * Starts the MIDlet with its record store in memory, or in files under the user.home folder
     * with "file".
     */
    static Game start(String rms) {
        Headless.main(new String[] {"--appclassloader", "system", "--rms", rms, "--propertiesjad", "shark.jad", "start"});
        waitFor("the game", new Check() {
            public boolean done() {
                return Game.instance != null && Game.instance.thread != null;
            }
        }, 10000);
        return Game.instance;
    }

    /** Starts the MIDlet and answers the first-run questions (English, sound off), up to the main menu. */
    static Game startToMainMenu() {
        Game game = start();
        waitScene(2, 20000);
        press(FIRE);
        waitScene(28, 5000);
        press(DOWN);
        press(FIRE);
        waitScene(5, 5000);
        press(FIRE);
        waitScene(8, 5000);
        return game;
    }

    /** Moves the selection of the list on screen to the row and presses FIRE on it. */
    static void choose(int row) {
        for (int i = 0; ((Integer) field("selectedIndex")).intValue() != row; i++) {
            if (i == 20) {
                throw new AssertionError("no row " + row + " in the list of scene " + Game.instance.sceneId);
            }
            press(((Integer) field("selectedIndex")).intValue() < row ? DOWN : UP);
        }
        press(FIRE);
    }

    /** Reads one of Game's own fields (for checks on state the screen shows). */
    static Object field(String name) {
        return field(Game.class, Game.instance, name);
    }

    /** Reads a private field of owner from the object of (null for a static one). */
    static Object field(Class<?> owner, Object of, String name) {
        try {
            java.lang.reflect.Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(of);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, then waits until a frame of the game has seen it. */
    static void press(int key) {
        display().keyPressed(key);
        pause(100);
        display().keyReleased(key);
        waitFor("the key to be seen", new Check() {
            public boolean done() {
                Game g = Game.instance;
                return !(g.selectPressed || g.backPressed || g.firePressed || g.confirmPressed
                        || g.leftPressed || g.rightPressed || g.upPressed || g.downPressed);
            }
        }, 5000);
        pause(100);
    }

    /** Shows another screen over the game for a moment, as a phone call would. */
    static void interrupt() {
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        display.setCurrent(new Form("call"));
        pause(500);
        display.setCurrent(Game.instance);
        pause(500);
    }

    /** The screen as the game paints it now, as 0xRRGGBB pixels, row by row. */
    static int[] screen() {
        Game game = Game.instance;
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(game.screenWidth, game.screenHeight);
        game.paint(image.getGraphics());
        int[] pixels = new int[game.screenWidth * game.screenHeight];
        image.getRGB(pixels, 0, game.screenWidth, 0, 0, game.screenWidth, game.screenHeight);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] &= 0xFFFFFF;
        }
        return pixels;
    }

    /**
     * Waits until the scene is set up and stays so for a few frames: on its way through the
     * transition scene 7, a scene number can be seen a moment before its setup starts.
     */
    static void waitScene(final int scene, long millis) {
        Check ready = new Check() {
            public boolean done() {
                return Game.instance.sceneId == scene && Game.instance.sceneReady;
            }
        };
        long end = System.currentTimeMillis() + millis;
        do {
            waitFor("scene " + scene, ready, Math.max(1, end - System.currentTimeMillis()));
            pause(200);
        } while (!ready.done());
    }

    /** Waits until the game has asked to exit and ended its thread. */
    static void waitExit(long millis) {
        final Game game = Game.instance;
        waitFor("the MIDlet to exit", new Check() {
            public boolean done() {
                return ((Engine) game).exitRequested;
            }
        }, millis);
        if (game.thread != null) {
            throw new AssertionError("the game thread still runs");
        }
    }

    interface Check {
        boolean done();
    }

    static void waitFor(String what, Check check, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!check.done()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what
                        + (Game.instance != null ? " (scene " + Game.instance.sceneId + ")" : ""));
            }
            pause(20);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
