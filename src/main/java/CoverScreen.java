import javax.microedition.lcdui.Graphics;

public final class CoverScreen implements Scene {

    public int width, height;

    public Sprite view;

    public CoverScreen() {
        // Size is read once here, so load uses these values even if the screen size changes
        // later.
        width = GameCanvas.screenWidth;
        height = GameCanvas.screenHeight;
    }

    public final void load() {
        view = new Sprite(2, width, height, 0xffffffff, 0xff000000, 0, 0);
        view.layer = 20;
        // Only screen ids 0 and 1 get an image; any other id leaves the sprite without one.
        switch (GameCanvas.currentScreenId) {
            case 0:
                view.setImage(ResourceLoader.decode(ResourceLoader.readPakEntry("/cover.pak", 4)));
                break;
            case 1:
                view.setImage(ResourceLoader.decode(ResourceLoader.readPakEntry("/cover.pak", 3)));
                break;
        }
    }

    // Moves on once the cover has finished or one of the keys in mask 262176 is pressed.
    public final void advance() {
        // Screen 0 leads to screen 6 and screen 1 to screen 2; any other id never advances.
        switch (GameCanvas.currentScreenId) {
            case 0:
                if (view.isFinished() || GameCanvas.isKeyPressed(262176))
                    GameCanvas.changeScreen(6);
                break;
            case 1:
                if (view.isFinished() || GameCanvas.isKeyPressed(262176))
                    GameCanvas.changeScreen(2);
                break;
        }
    }

    public final void render(Graphics g) {
        // Filling black first means any area the sprite leaves uncovered shows black.
        GameCanvas.fillScreen(g, 0xff000000);
        view.draw(g, 0, 0);
    }
}
