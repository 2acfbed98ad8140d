import javax.microedition.lcdui.Graphics;

/**
 * A map object, the player included. Positions are kept in fixed point (6 fraction bits) and
 * read in pixels as posX, posY; velocities are in 1/64 pixel per frame. Boxes and reference
 * points are given for facing 4 (down, +y ahead) and turned with the facing.
 */
public final class Entity {
    public byte kind;
    public int layer;
    public byte state;
    public byte nextState;
    /** 0 up, 2 right, 4 down, 6 left. */
    public short facing = 4;
    public byte param;
    public short posX;
    public short posY;
    public int cellX;
    public int cellY;
    public int velX;
    public int velY;
    public short hp;
    public short[] timers = new short[2];
    public byte[] flags = new byte[1];
    public short[][] path;
    public short[][] script;
    public Entity carried;
    /** Drawn as an outline while set. */
    public boolean flip;
    /** Frame of the current animation now shown. */
    public int routeStep;
    public final Offset offset = new Offset();

    public TileMap map;
    /** True when it holds what moves into it. */
    public boolean solid;
    /** RGB of the placeholder drawing; 0 is not drawn. */
    public int color;
    /** Boxes 0..2 as {left, top, right, bottom} one after another, relative to the position. */
    public short[] boxes;
    /** Reference points as {x, y} one after another; point 0 is the position itself. */
    public short[] points;
    /** Frame count of each animation. */
    public byte[] frames;
    private int fx;
    private int fy;
    private int anim;

    /** A new object made from this prototype. */
    public Entity spawn() {
        Entity e = new Entity();
        e.kind = kind;
        e.layer = layer;
        e.map = map;
        e.solid = solid;
        e.color = color;
        e.boxes = boxes;
        e.points = points;
        e.frames = frames;
        return e;
    }

    /** Places at a fixed point position. */
    public void placeAt(int x, int y) {
        fx = x;
        fy = y;
        posX = (short) (x >> 6);
        posY = (short) (y >> 6);
        cellX = posX / map.gridWidth;
        cellY = posY / map.gridHeight;
    }

    /** Places at a pixel position. */
    public void moveTo(int x, int y) {
        placeAt(x << 6, y << 6);
    }

    /** Moves by dx, dy in fixed point. */
    public void shift(int dx, int dy) {
        placeAt(fx + dx, fy + dy);
    }

    /** Starts animation a, unless it is already playing. */
    public void setAnim(int a) {
        if (a != anim) {
            setAnim(a, 0);
        }
    }

    public void setAnim(int a, int frame) {
        anim = a;
        routeStep = frame;
    }

    /** Shows the next frame, starting the animation again after its last. */
    public void animate() {
        routeStep = routeStep + 1 < frames[anim] ? routeStep + 1 : 0;
    }

    /** Moves by the velocity, walls aside, and shows the next frame up to the last. */
    public void think() {
        shift(velX, velY);
        step();
    }

    public void step() {
        if (!finished()) {
            routeStep++;
        }
    }

    /** True on the last frame of the current animation. */
    public boolean finished() {
        return routeStep >= frames[anim] - 1;
    }

    private int turnX(int x, int y) {
        return facing == 2 ? y : facing == 6 ? -y : x;
    }

    private int turnY(int x, int y) {
        return facing == 0 ? -y : facing == 2 || facing == 6 ? x : y;
    }

    /** Box i in map pixels as {left, top, right, bottom}. */
    public int[] box(int i) {
        int ax = turnX(boxes[i * 4], boxes[i * 4 + 1]);
        int ay = turnY(boxes[i * 4], boxes[i * 4 + 1]);
        int bx = turnX(boxes[i * 4 + 2], boxes[i * 4 + 3]);
        int by = turnY(boxes[i * 4 + 2], boxes[i * 4 + 3]);
        return new int[]{posX + Math.min(ax, bx), posY + Math.min(ay, by),
            posX + Math.max(ax, bx), posY + Math.max(ay, by)};
    }

    /** Box 0 in the placeholder colour, a dark mark on its facing side. */
    public void draw(Graphics g, int dx, int dy) {
        if (color == 0) {
            return;
        }
        int[] b = box(0);
        int w = b[2] - b[0];
        int h = b[3] - b[1];
        g.setColor(color);
        if (flip) {
            g.drawRect(b[0] + dx, b[1] + dy, w - 1, h - 1);
        } else {
            g.fillRect(b[0] + dx, b[1] + dy, w, h);
        }
        g.setColor(0);
        g.fillRect(posX + dx - 1 + turnX(0, h / 2 - 2), posY + dy - 1 + turnY(0, h / 2 - 2), 3, 3);
    }

    /** The reference points for the current facing. */
    public final class Offset {
        public int xAt(int i) {
            return turnX(points[i * 2], points[i * 2 + 1]);
        }

        public int yAt(int i) {
            return turnY(points[i * 2], points[i * 2 + 1]);
        }
    }
}
