import javax.microedition.lcdui.Graphics;

/**
 * Screen 2, the main menu (menu type 0): new game, continue with saved progress, settings, help,
 * about and exit.
 */
public final class HelpScreen implements Scene {

    public final void load() {
        // On the first start this finishes the load initFirstRun began; later it loads nothing.
        GameCanvas.buildMenu(0, ResourceLoader.progressTarget, 100);
    }

    public final void advance() {
        switch (GameCanvas.updateMenu()) {
            case 3: // new game
                GameCanvas.resetSlot(1);
                GameScreen.floor = 0;
                GameCanvas.changeScreen(7);
                break;
            case 4: // continue
                GameCanvas.changeScreen(6);
                break;
        }
    }

    public final void render(Graphics g) {
        GameCanvas.fillScreen(g, 0xff202040);
        GameCanvas.drawOverlay(g);
    }
}
