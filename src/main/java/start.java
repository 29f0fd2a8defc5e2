/*
 * Entry point that hands the MIDlet to a single Game, shows it and runs it on its own thread.
 * startApp attaches again when the game is not initialized and quits if an exit was requested.
 * destroyApp drops the thread reference, releases Game.instance and stops any playing music.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class start extends MIDlet {
    private Game game = new Game();
    public start() {
        game.attach(this);
    }

    public void startApp() {
        if(!game.initialized) {
            game.attach(this);
            if(((Engine) game).exitRequested) {
                notifyDestroyed();
                return;
            }
        }
        Display disp = Display.getDisplay(this);
        disp.setCurrent(game);
        // A thread is started only when none is recorded, so resuming after a pause does not start
        // a second loop.
        if( game.thread == null ) {
            game.thread = new Thread(game);
            game.thread.start();
        }
    }
    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        Game g = game;
        g.thread = null;
        if( Game.instance != null ) {
            Game.instance.release();
        }
        if( g.currentMidi != null ) {
            g.currentMidi.stop();
        }
    } 
}
