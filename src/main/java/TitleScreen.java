import javax.microedition.lcdui.Graphics;

/** Screen 1, shown at launch before any save is loaded: the splash picture, then the main menu. */
public final class TitleScreen implements Scene {
    public Sprite view;

    public final void load() {
        view = new Sprite(2, GameCanvas.screenWidth, GameCanvas.screenHeight, 0xffffffff,
            0xff000000, 0, 0);
        view.setImage(ResourceLoader.decode(ResourceLoader.readPakEntry("/cover.pak", 0)));
    }

    public final void advance() {
        if (view.isFinished() || GameCanvas.isKeyPressed(262176)) {
            GameCanvas.changeScreen(2);
        }
    }

    public final void render(Graphics g) {
        GameCanvas.fillScreen(g, 0xff000000);
        view.draw(g, 0, 0);
    }
}
