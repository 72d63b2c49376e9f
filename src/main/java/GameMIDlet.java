/*
 * Runs the game as a MIDlet: the first startApp makes the one Game, and every start or resume
 * shows it and starts its loop, while pausing and destroying stop it and quit ends the app.
 */
import javax.microedition.midlet.MIDlet;

/** The class the phone or the emulator starts: it shows the game's canvas and runs its loop. */
public final class GameMIDlet extends MIDlet {
    private Game game;

    protected void startApp() {
        if (game == null) {
            Game.midlet = this;
            game = new Game();
        }
        javax.microedition.lcdui.Display.getDisplay(this).setCurrent(game);
        game.start();
    }

    protected void pauseApp() {
        game.stop();
    }

    protected void destroyApp(boolean unconditional) {
        if (game != null) {
            game.stop();
        }
    }

    /** Ends the MIDlet. */
    void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
