import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A growing list of images, read by position. */
public final class ImageList {
    public Image[] images = new Image[0];

    public void add(Image img) {
        Image[] grown = new Image[images.length + 1];
        System.arraycopy(images, 0, grown, 0, images.length);
        grown[images.length] = img;
        images = grown;
    }

    public int widthOf(int i) {
        return images[i].getWidth();
    }

    public int heightOf(int i) {
        return images[i].getHeight();
    }

    /** Image i placed in the box by the anchor. */
    public void draw(Graphics g, int i, int x, int y, int w, int h, int transform, int anchor) {
        ResourceLoader.drawClipped(g, images[i], x, y, w, h, transform, anchor);
    }
}
