/** The camera of a TileMap: the part of the map in view and where on screen it is drawn. */
public final class MapRenderer {
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    public int originX;
    public int originY;

    public void setViewSize(int w, int h) {
        viewWidth = w;
        viewHeight = h;
    }

    public void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    /** Centres the view on x, y. */
    public void scrollTo(int x, int y) {
        viewX = x - viewWidth / 2;
        viewY = y - viewHeight / 2;
    }

    /** Moves the view's centre toward x, y by the given percent of the way, at least a pixel. */
    public void smoothScrollTo(int x, int y, int percentX, int percentY) {
        viewX += ease(x - viewWidth / 2 - viewX, percentX);
        viewY += ease(y - viewHeight / 2 - viewY, percentY);
    }

    private static int ease(int gap, int percent) {
        int d = gap * percent / 100;
        if (d == 0 && gap != 0) {
            d = gap > 0 ? 1 : -1;
        }
        return d;
    }
}
