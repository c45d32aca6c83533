import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {

    public static Display display;

    public static GameCanvas canvas;

    public final void startApp() {
        // The host delivers setCurrent's notifications later: re-setting the canvas that is
        // already current would queue a hideNotify that runs after this and pauses the game.
        if (display.getCurrent() != canvas) {
            display.setCurrent(canvas);
        }
        GameCanvas.hidden = false;
    }

    public final void pauseApp() {
        if(canvas != null) {
            canvas.hideNotify();
        }

        notifyPaused();
        GameCanvas.hidden = true;
    }

    public final void destroyApp(boolean unconditional) {
        if(canvas != null)
            GameCanvas.stopGameLoop();
        
        canvas = null;

        if(display != null)
            display.setCurrent(null);

        // Statics are cleared before notifyDestroyed, since a destroyed MIDlet is never started
        // again.
        display = null;
        notifyDestroyed();
    }

    public final void quit() {
        destroyApp(false);
    }

    /**
     * Fills the statics that startApp relies on; if GameCanvas construction throws, the game
     * thread is never started.
     */
    public MainMidlet() {
        display = Display.getDisplay(this);
        try {
            canvas = new GameCanvas(this);
            GameCanvas.gameThread.start();
        } catch (Exception e) { e.printStackTrace(); }
    }
}
