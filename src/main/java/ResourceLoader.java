import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Static engine helpers: the pak files, the save slots in RMS, the font and the drawing helpers.
 * A pak is a short entry count, then one int length per entry, then the entries one after another.
 */
public final class ResourceLoader {
    public static MIDlet midlet;
    /** The load progress (0..100) the loading bar eases toward. */
    public static int progressTarget;
    public static int frameCount;
    public static int fontHeight;
    public static int rowHeight;
    /** Entry of /map.pak holding floor 0; entry 0 holds the object prototypes. */
    public static int regionBase = 1;

    private static Font font = Font.getDefaultFont();
    private static byte[] pak;
    private static int[] pakOffsets;
    private static final Random random = new Random();

    // ---- Paks ----------------------------------------------------------

    public static void openPak(String name) {
        try {
            DataInputStream in = new DataInputStream(
                ResourceLoader.class.getResourceAsStream(name));
            int count = in.readShort();
            pakOffsets = new int[count + 1];
            for (int i = 0; i < count; i++) {
                pakOffsets[i + 1] = pakOffsets[i] + in.readInt();
            }
            pak = new byte[pakOffsets[count]];
            in.readFully(pak);
            in.close();
        } catch (IOException e) {
            throw new IllegalStateException(name);
        }
    }

    /** Bytes of entry i of the open pak. */
    public static byte[] entryData(int i) {
        byte[] data = new byte[pakOffsets[i + 1] - pakOffsets[i]];
        System.arraycopy(pak, pakOffsets[i], data, 0, data.length);
        return data;
    }

    public static Image loadImage(int i) {
        return decode(entryData(i));
    }

    public static void closePak() {
        pak = null;
        pakOffsets = null;
    }

    public static byte[] readPakEntry(String name, int i) {
        openPak(name);
        byte[] data = entryData(i);
        closePak();
        return data;
    }

    public static Image decode(byte[] data) {
        return Image.createImage(data, 0, data.length);
    }

    public static String decodeText(byte[] data) {
        try {
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(data);
        }
    }

    // ---- Save slots ----------------------------------------------------

    /** The record of a save slot, or null when it was never written. */
    public static byte[] readRecord(int slot) {
        try {
            RecordStore store = RecordStore.openRecordStore("slot" + slot, false);
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (RecordStoreException e) {
            return null;
        }
    }

    public static void writeRecord(int slot, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore("slot" + slot, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            return;
        }
    }

    // ---- Numbers -------------------------------------------------------

    /** A random int from lo to hi, both included. */
    public static int randomInt(int lo, int hi) {
        return lo + random.nextInt(hi - lo + 1);
    }

    /** v kept within lo..hi. */
    public static int pickValue(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    // ---- Font and drawing ----------------------------------------------

    /** Uses the system font of the given size (a Font.SIZE_ value) from now on. */
    public static void setStage(int size) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
        fontHeight = font.getHeight();
        rowHeight = fontHeight + 2;
    }

    public static int textWidth(String s) {
        return font.stringWidth(s);
    }

    /**
     * Left edge of something inner wide placed in the box x..x+w by the anchor's horizontal bits.
     */
    public static int alignX(int x, int w, int inner, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return x + (w - inner) / 2;
        }
        return (anchor & Graphics.RIGHT) != 0 ? x + w - inner : x;
    }

    /** Top edge of something inner high placed in the box y..y+h by the anchor's vertical bits. */
    public static int alignY(int y, int h, int inner, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return y + (h - inner) / 2;
        }
        return (anchor & Graphics.BOTTOM) != 0 ? y + h - inner : y;
    }

    /** Fills with an ARGB colour: alpha 255 is opaque, 0 draws nothing, the rest blends. */
    public static void fillRect(Graphics g, int x, int y, int w, int h, int argb) {
        int alpha = argb >>> 24;
        if (w <= 0 || h <= 0 || alpha == 0) {
            return;
        }
        if (alpha == 255) {
            g.setColor(argb);
            g.fillRect(x, y, w, h);
            return;
        }
        int[] line = new int[w];
        for (int i = 0; i < w; i++) {
            line[i] = argb;
        }
        Image row = Image.createRGBImage(line, w, 1, true);
        for (int j = 0; j < h; j++) {
            g.drawImage(row, x, y + j, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** An outlined box, thickness pixels wide. */
    public static void drawBar(Graphics g, int x, int y, int w, int h, int thickness, int color) {
        g.setColor(color);
        for (int t = 0; t < thickness; t++) {
            g.drawRect(x + t, y + t, w - 1 - 2 * t, h - 1 - 2 * t);
        }
    }

    /** The image with its top left at x, y; transform 2 flips it left to right. */
    public static void drawAnchored(Graphics g, Image img, int x, int y, int transform) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
            Graphics.TOP | Graphics.LEFT);
    }

    /** The image repeated over the box. */
    public static void drawTiled(Graphics g, Image img, int x, int y, int w, int h, int transform) {
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        for (int ty = y; ty < y + h; ty += img.getHeight()) {
            for (int tx = x; tx < x + w; tx += img.getWidth()) {
                drawAnchored(g, img, tx, ty, transform);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** The image placed in the box by the anchor, cut to the box. */
    public static void drawClipped(Graphics g, Image img, int x, int y, int w, int h, int transform,
            int anchor) {
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        drawAnchored(g, img, alignX(x, w, img.getWidth(), anchor),
            alignY(y, h, img.getHeight(), anchor), transform);
        g.setClip(cx, cy, cw, ch);
    }

    /** Part of an image, cut to the image's own size, with its top left at dx, dy. */
    public static void drawRegion(Graphics g, Image img, int sx, int sy, int sw, int sh, int dx,
            int dy) {
        sw = Math.min(sw, img.getWidth() - sx);
        sh = Math.min(sh, img.getHeight() - sy);
        if (sw > 0 && sh > 0) {
            g.drawRegion(img, sx, sy, sw, sh, 0, dx, dy, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Text drawn with one image per character, image (c - base), spacing pixels apart. */
    public static void drawText(Graphics g, ImageList glyphs, char base, int spacing, String text,
            int x, int y, int w, int h, int anchor) {
        int width = -spacing;
        for (int i = 0; i < text.length(); i++) {
            width += glyphs.widthOf(text.charAt(i) - base) + spacing;
        }
        int tx = alignX(x, w, width, anchor);
        int ty = alignY(y, h, glyphs.heightOf(text.charAt(0) - base), anchor);
        for (int i = 0; i < text.length(); i++) {
            int glyph = text.charAt(i) - base;
            drawAnchored(g, glyphs.images[glyph], tx, ty, 0);
            tx += glyphs.widthOf(glyph) + spacing;
        }
    }

    /**
     * A string in the font, placed in the box by the anchor, in the given Font style, with a
     * shadow one pixel down and right unless the shadow colour is -1.
     */
    public static void drawString(Graphics g, String text, int color, int shadow, int x, int y,
            int w, int h, int style, int anchor) {
        Font f = Font.getFont(font.getFace(), style, font.getSize());
        g.setFont(f);
        int tx = alignX(x, w, f.stringWidth(text), anchor);
        int ty = alignY(y, h, f.getHeight(), anchor);
        if (shadow != -1) {
            g.setColor(shadow);
            g.drawString(text, tx + 1, ty + 1, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(color);
        g.drawString(text, tx, ty, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The message box: the back tiled over it, the edge along its top and bottom, the arrow at the
     * bottom right.
     */
    public static void drawFrame(Graphics g, Image back, Image edge, Image arrow, int x, int y,
            int w, int h) {
        drawTiled(g, back, x, y, w, h, 0);
        drawTiled(g, edge, x, y, w, edge.getHeight(), 0);
        drawTiled(g, edge, x, y + h - edge.getHeight(), w, edge.getHeight(), 0);
        drawAnchored(g, arrow, x + w - arrow.getWidth() - 4,
            y + h - edge.getHeight() - arrow.getHeight(), 0);
    }
}
