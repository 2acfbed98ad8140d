import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A button of a menu: an icon or a text, placed by anchor, drawn while visible. */
public final class MenuItem {
    /** Ids of the menu's arrows and soft key buttons, apart from the icon ids 0..-13. */
    public static final int ITEM_PREV = -20;
    public static final int ITEM_NEXT = -21;
    public static final int ITEM_CONFIRM = -22;
    public static final int ITEM_CANCEL = -23;
    /** Ids of the play screen's buttons. */
    public static final int KIND_ITEM = 1;
    public static final int KIND_TALK = 2;
    public static final int KIND_STATUS = 3;
    public static final int KIND_SYSTEM = 4;
    public static final int KIND_MAP = 5;

    public int id;
    public short x;
    public short y;
    public int width;
    public int height;
    public boolean visible = true;
    public Image icon;
    public String text;

    public MenuItem(int id, Image icon) {
        this.id = id;
        this.icon = icon;
    }

    public MenuItem(int id, String text) {
        this.id = id;
        this.text = text;
    }

    public void setSize(int w, int h) {
        width = w;
        height = h;
    }

    /** Places the item in the box x, y, w, h by the anchor. */
    public void setBounds(int bx, int by, int bw, int bh, int anchor) {
        x = (short) ResourceLoader.alignX(bx, bw, width, anchor);
        y = (short) ResourceLoader.alignY(by, bh, height, anchor);
    }

    public void draw(Graphics g) {
        if (!visible) {
            return;
        }
        if (icon != null) {
            ResourceLoader.drawAnchored(g, icon, x, y, 0);
        } else {
            ResourceLoader.drawString(g, text, -1, -16777216, x, y, width, height, 0, 3);
        }
    }

    /** A copy of the array with count empty places inserted at index. */
    public static MenuItem[] grow(MenuItem[] items, int index, int count) {
        MenuItem[] grown = new MenuItem[items.length + count];
        System.arraycopy(items, 0, grown, 0, index);
        System.arraycopy(items, index, grown, index + count, items.length - index);
        return grown;
    }
}
