import javax.microedition.midlet.MIDlet;

/**
 * The start: runs the GameCanvas main loop on its own thread and ends the MIDlet when it
 * returns.
 */
public final class GameMidlet extends MIDlet implements Runnable {

    protected void startApp() {
        if (ResourceLoader.midlet == null) {
            ResourceLoader.midlet = this;
            GameCanvas.menuTitle = getAppProperty("MIDlet-Name") + "\n"
                + getAppProperty("MIDlet-Version") + "\n" + getAppProperty("MIDlet-Vendor");
            new GameCanvas();
            new Thread(this).start();
        }
    }

    public void run() {
        GameCanvas.instance.advance();
        notifyDestroyed();
    }

    protected void pauseApp() {}

    protected void destroyApp(boolean unconditional) {
        GameCanvas.quitting = true;
    }
}
