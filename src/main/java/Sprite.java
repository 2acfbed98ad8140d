import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A panel. Type 0 is a text the player scrolls with up and down (update()); type 1 the message
 * box, showing its text a page at a time, finished once the last page is confirmed; type 2 a
 * picture or a text placed by mode (a Graphics anchor), finished by itself after a while.
 */
public final class Sprite {
    /** Frames a type 2 panel stays before it is finished. */
    private static final int showFrames = 45;

    public int layer;
    public int mode = Graphics.TOP | Graphics.HCENTER;
    public int width;
    /** 0 until the first setText, which then fits it to the text. */
    public int height;
    public int scrollY;

    private int type;
    private int textColor;
    private int shadowColor;
    private int backColor;
    private int margin;
    private Image image;
    private String[] lines;
    private int page;
    private int startFrame;

    public Sprite(int type, int width, int height, int textColor, int shadowColor, int backColor,
            int margin) {
        this.type = type;
        this.width = width;
        this.height = height;
        this.textColor = textColor;
        this.shadowColor = shadowColor;
        this.backColor = backColor;
        this.margin = margin;
        startFrame = ResourceLoader.frameCount;
    }

    public void setImage(Image img) {
        image = img;
    }

    /** Sets the text, wrapped to the width, from its first line. */
    public void setText(String text) {
        Vector wrapped = new Vector();
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                wrapped.addElement(line.toString());
                line.setLength(0);
                continue;
            }
            if (line.length() > 0
                && ResourceLoader.textWidth(line.toString() + c) > width - 2 * margin) {
                wrapped.addElement(line.toString());
                line.setLength(0);
            }
            line.append(c);
        }
        if (line.length() > 0) {
            wrapped.addElement(line.toString());
        }
        lines = new String[wrapped.size()];
        wrapped.copyInto(lines);
        page = 0;
        scrollY = 0;
        if (height == 0) {
            height = lines.length * ResourceLoader.fontHeight;
        }
    }

    public void setSize(int w, int h) {
        width = w;
        height = h;
    }

    private int linesPerPage() {
        return Math.max(1, height / ResourceLoader.fontHeight);
    }

    /** Type 0: scrolls while up or down is held, within the text. */
    public void update() {
        if (type == 0) {
            int most = Math.max(0, lines.length * ResourceLoader.fontHeight + 2 * margin - height);
            if (GameCanvas.isKeyAny(4100)) {
                scrollY = Math.max(0, scrollY - 4);
            } else if (GameCanvas.isKeyAny(8448)) {
                scrollY = Math.min(most, scrollY + 4);
            }
        }
    }

    /**
     * Type 1: a confirm (fire or 5) turns to the next page, and true comes once the last page is
     * confirmed. Other types: true once shown for showFrames frames.
     */
    public boolean isFinished() {
        if (type != 1) {
            return ResourceLoader.frameCount - startFrame >= showFrames;
        }
        if (!GameCanvas.isKeyPressed(262176)) {
            return false;
        }
        if (page + linesPerPage() < lines.length) {
            page += linesPerPage();
            return false;
        }
        return true;
    }

    public void draw(Graphics g, int x, int y) {
        draw(g, x, y, width, height, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws the panel placed in the box x, y, w, h by the anchor. */
    public void draw(Graphics g, int x, int y, int w, int h, int anchor) {
        x = ResourceLoader.alignX(x, w, width, anchor);
        y = ResourceLoader.alignY(y, h, height, anchor);
        ResourceLoader.fillRect(g, x, y, width, height, backColor);
        if (image != null) {
            ResourceLoader.drawClipped(g, image, x, y, width, height, 0,
                Graphics.HCENTER | Graphics.VCENTER);
        }
        if (lines == null) {
            return;
        }
        int fh = ResourceLoader.fontHeight;
        int first = type == 1 ? page : 0;
        int count = type == 1 ? Math.min(linesPerPage(), lines.length - page) : lines.length;
        int top = y + margin - scrollY;
        int textAnchor = Graphics.TOP | Graphics.LEFT;
        if (type == 1) {
            top = y + (height - count * fh) / 2;
        } else if (type == 2) {
            top = ResourceLoader.alignY(y, height, count * fh, mode);
            textAnchor = (mode & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT))
                | Graphics.TOP;
        }
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, width, height);
        for (int i = 0; i < count; i++) {
            ResourceLoader.drawString(g, lines[first + i], textColor, shadowColor, x + margin,
                top + i * fh, width - 2 * margin, 0, 0, textAnchor);
        }
        g.setClip(cx, cy, cw, ch);
    }
}
