import javax.microedition.lcdui.Graphics;

/**
 * A screen run by the game loop: load() once when it becomes current, then advance() and
 * render(g) every frame.
 */
public interface Scene {
    void load();

    void advance();

    void render(Graphics g);
}
