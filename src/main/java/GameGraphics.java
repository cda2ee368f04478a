/*
 * Queues draw calls as pooled Entry records kept sorted by depth; flush draws them to a MIDP
 * Graphics in that order, shifted by TileMap's camera, then recycles them. getImage caches images
 * by index, loading sheets registered by loadSheet from /tile/ and the others from /img/. An image
 * that can't load becomes a 16-pixel flat-colour square whose colour is recorded, so draw fills
 * the entry's rectangle with it instead of cutting a region. Release methods evict cached entries
 * by range, 300 and up counting as sheets, and small resource readers and math helpers sit
 * alongside.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The draw list (sorted by depth, flushed once a frame in world coordinates less the
 * camera), the image cache with placeholders for missing art, and small helpers.
 */
public final class GameGraphics {
    static String[] imageNames = new String[454];

    private static final int TEXT = 0, RECT = 1, ARC = 2, REGION = 3, IMAGE = 4;
    private static final int PLACEHOLDER_SIZE = 16;

    private static final Hashtable images = new Hashtable();       // Integer -> Image
    private static final Hashtable placeholders = new Hashtable(); // Integer -> Integer colour
    private static final Hashtable sheetNames = new Hashtable();   // Integer -> tile file name
    /**
     * Holds the same Entry objects as the first used slots of pool, ordered by depth.
     */
    private static final Vector list = new Vector();               // queued entries, sorted by depth
    private static final Vector pool = new Vector();               // reused entries
    /**
     * How many pool entries this frame has handed out; flush resets it to 0.
     */
    private static int used;
    private static final Random random = new Random();

    static {
        // Entries 240 through 279 hold the decimal strings "0" to "39".
        for (int i = 0; i < 40; i++) imageNames[240 + i] = "" + i;
        imageNames[420] = "eft20";
    }

    private GameGraphics() {
    }

    /** One queued draw. */
    private static final class Entry {
        int kind, image, x, y, w, h, srcX, srcY, anchor, transform, color, start, arc, depth;
        boolean fill;
        String text;
    }

    // ---- images ----

    static Image getImage(int index) {
        Integer key = new Integer(index);
        Image img = (Image) images.get(key);
        if (img != null) return img;
        String name = (String) sheetNames.get(key);
        String path = name != null ? "/tile/" + name + ".png" : "/img/" + index + ".png";
        // Probing the stream first sends a missing file to the placeholder; any exception while
        // loading does the same.
        try {
            InputStream in = GameGraphics.class.getResourceAsStream(path);
            if (in != null) {
                in.close();
                img = Image.createImage(path);
            }
        } catch (Exception e) {
            img = null;
        }
        if (img == null) {
            int color = placeholderColor(index);
            img = Image.createImage(PLACEHOLDER_SIZE, PLACEHOLDER_SIZE);
            Graphics g = img.getGraphics();
            g.setColor(color);
            g.fillRect(0, 0, PLACEHOLDER_SIZE, PLACEHOLDER_SIZE);
            placeholders.put(key, new Integer(color));
        }
        // Placeholders are cached too, so a missing file is probed once until the index is
        // released.
        images.put(key, img);
        return img;
    }

    /** A flat colour derived from the index: dark for tiles (300 and up), bright for the rest. */
    private static int placeholderColor(int index) {
        int h = index * 0x9E3779B1;
        // The 0x7F7F7F mask keeps each channel at 0 to 127; the OR lifts it to 128 to 255 below
        // index 300, or to 32 to 159 from 300 up.
        return ((h >>> 8) & 0x7F7F7F) | (index < 300 ? 0x808080 : 0x202020);
    }

    static void releaseImage(int index) {
        Integer key = new Integer(index);
        images.remove(key);
        placeholders.remove(key);
    }

    static void releaseImagesExcept(int[] keep) {
        releaseWhere(false, keep);
    }

    static void releaseSheetsExcept(int[] keep) {
        releaseWhere(true, keep);
        // Dropped sheet names make later requests for those indexes look under /img/ instead.
        Vector drop = new Vector();
        for (Enumeration e = sheetNames.keys(); e.hasMoreElements();) {
            Integer key = (Integer) e.nextElement();
            if (!contains(keep, key.intValue())) drop.addElement(key);
        }
        for (int i = 0; i < drop.size(); i++) sheetNames.remove(drop.elementAt(i));
    }

    private static void releaseWhere(boolean sheets, int[] keep) {
        // Keys are collected first and removed afterwards, so the table is not changed while its
        // keys are enumerated.
        Vector drop = new Vector();
        for (Enumeration e = images.keys(); e.hasMoreElements();) {
            Integer key = (Integer) e.nextElement();
            int index = key.intValue();
            if ((index >= 300) == sheets && !contains(keep, index)) drop.addElement(key);
        }
        for (int i = 0; i < drop.size(); i++) releaseImage(((Integer) drop.elementAt(i)).intValue());
    }

    private static boolean contains(int[] values, int v) {
        if (values == null) return false;
        for (int i = 0; i < values.length; i++)
            if (values[i] == v) return true;
        return false;
    }

    /** Registers the tile files of one map layer (layer >= 1) at 300 * layer + tile. */
    static void loadSheet(String[] names, int layer) {
        if (names == null) return;
        for (int t = 0; t < names.length; t++) {
            // Layer 1, tile 5 registers at 305; null names are skipped.
            if (names[t] != null) sheetNames.put(new Integer(300 * layer + t), names[t]);
        }
    }

    static byte[] getMapData(String name) {
        return readResource("/map/" + name);
    }

    static byte[] getDeckData(String name) {
        return readResource("/deck/" + name);
    }

    private static byte[] readResource(String path) {
        InputStream in = null;
        try {
            in = GameGraphics.class.getResourceAsStream(path);
            // Null when the resource is missing or reading fails.
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception e) {
            }
        }
    }

    // ---- small helpers ----

    static boolean chance(int percent) {
        if (percent <= 0) return false;
        if (percent >= 100) return true;
        // nextInt(100) gives 0 to 99, so the test succeeds percent times in 100.
        return random.nextInt(100) < percent;
    }

    static boolean isBitSet(int value, int bit) {
        return (value >> bit & 1) != 0;
    }

    static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Strict tests mean rectangles that only share an edge, such as x 0 width 10 and x 10, do
        // not overlap.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    static int digitCount(int v) {
        if (v < 0) v = -v;
        // The sign is ignored and 0 counts as one digit.
        int n = 1;
        while (v >= 10) {
            v /= 10;
            n++;
        }
        return n;
    }

    /** Digits from a digit strip; y is the bottom; align 3 starts at x, align 1 ends at x. */
    static void drawNumber(int value, int image, int row, int x, int y, int digitW, int digitH, int gap, int align, int depth) {
        if (value < 0) value = -value;
        getImage(image);
        // With a placeholder strip the number is queued as text, anchored BOTTOM|LEFT (36) or
        // BOTTOM|RIGHT (40) at the same point, green for row 1, white otherwise.
        if (placeholders.containsKey(new Integer(image))) {
            addText((byte) 0, "" + value, x, y, align == 1 ? 40 : 36, row == 1 ? 0x00FF00 : 0xFFFFFF, depth);
            return;
        }
        int count = digitCount(value);
        int step = digitW + gap;
        // Value 305, digitW 6, gap 1, align 1, x 100: count 3, step 7, left 80, so digits sit at
        // 80, 87, 94 and the last ends at 100.
        int left = align == 1 ? x - (count * step - gap) : x;
        for (int i = count - 1; i >= 0; i--) {
            int d = value % 10;
            value /= 10;
            // Source x is digit * digitW and source y is row * digitH on the strip.
            addSprite(image, left + i * step, y, d * digitW, row * digitH, digitW, digitH, 36, (byte) 0, depth);
        }
    }

    // ---- queueing ----

    private static Entry newEntry(int kind, int x, int y, int anchor, int depth) {
        Entry e;
        // Entries are reused across frames; only text and transform are reset here, so each add
        // method sets every other field its kind reads.
        if (used < pool.size()) {
            e = (Entry) pool.elementAt(used);
        } else {
            e = new Entry();
            pool.addElement(e);
        }
        used++;
        e.kind = kind;
        e.x = x;
        e.y = y;
        e.anchor = anchor;
        e.depth = depth;
        e.text = null;
        e.transform = 0;
        // stable: insert after the last entry of the same or lower depth
        int lo = 0, hi = list.size();
        // Upper-bound search: depths [1, 2, 2, 5] with a new depth 2 insert at index 3, so equal
        // depths draw in call order and later calls land on top.
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (((Entry) list.elementAt(mid)).depth <= depth) lo = mid + 1;
            else hi = mid;
        }
        list.insertElementAt(e, lo);
        return e;
    }

    static void addText(byte font, String s, int x, int y, int anchor, int color, int depth) {
        if (s == null) return;
        Entry e = newEntry(TEXT, x, y, anchor, depth);
        e.text = s;
        e.color = color;
    }

    static void addTextOutline(byte font, String s, int x, int y, int anchor, int color, int outlineColor, int depth) {
        // Four one-pixel offset copies in outlineColor come first; at equal depth the main text,
        // queued last, draws over them.
        addText(font, s, x - 1, y, anchor, outlineColor, depth);
        addText(font, s, x + 1, y, anchor, outlineColor, depth);
        addText(font, s, x, y - 1, anchor, outlineColor, depth);
        addText(font, s, x, y + 1, anchor, outlineColor, depth);
        addText(font, s, x, y, anchor, color, depth);
    }

    static void addRect(byte type, int x, int y, int w, int h, boolean fill, int anchor, int color, int depth) {
        Entry e = newEntry(RECT, x, y, anchor, depth);
        e.w = w;
        e.h = h;
        e.fill = fill;
        e.color = color;
    }

    static void addShape(byte type, int x, int y, int w, int h, int startAngle, int arcAngle, boolean fill, int anchor, int color, int depth) {
        Entry e = newEntry(ARC, x, y, anchor, depth);
        e.w = w;
        e.h = h;
        e.start = startAngle;
        e.arc = arcAngle;
        e.fill = fill;
        e.color = color;
    }

    static void addSprite(int image, int x, int y, int srcX, int srcY, int w, int h, int anchor, byte transform, int depth) {
        Entry e = newEntry(REGION, x, y, anchor, depth);
        e.image = image;
        e.srcX = srcX;
        e.srcY = srcY;
        e.w = w;
        e.h = h;
        e.transform = transform;
    }

    static void addImage(int image, int x, int y, int anchor, byte transform, int depth) {
        Entry e = newEntry(IMAGE, x, y, anchor, depth);
        e.image = image;
        e.transform = transform;
    }

    static void addImageData(int image, int x, int y, byte[] rect, int anchor, byte transform, int depth) {
        if (rect == null || rect.length < 4) return;
        // Bytes are read unsigned, 0 to 255.
        addSprite(image, x, y, rect[0] & 0xFF, rect[1] & 0xFF, rect[2] & 0xFF, rect[3] & 0xFF, anchor, transform, depth);
    }

    static void addImageShorts(int image, int x, int y, short[] rect, int anchor, byte transform, int depth) {
        if (rect == null || rect.length < 4) return;
        addSprite(image, x, y, rect[0], rect[1], rect[2], rect[3], anchor, transform, depth);
    }

    static void addImageShorts(int image, short[][] frames, short[][] modules, int x, int y, int frame, boolean flip, int depth) {
        drawFrameShorts(image, frames, modules, x, y, frame, flip, depth);
    }

    // ---- frames: groups of (module, dx, dy, mirroredDx, transform) ----

    static void drawFrameBytes(int image, byte[][] frames, byte[][] modules, int x, int y, int frame, boolean flip, int depth) {
        if (frames == null || modules == null || frame < 0 || frame >= frames.length || frames[frame] == null) return;
        byte[] f = frames[frame];
        // Frames are flat groups of five; an incomplete trailing group is ignored, and groups
        // naming a missing or short module are skipped.
        for (int i = 0; i + 4 < f.length; i += 5) {
            // The byte module index is read unsigned, so it cannot be negative.
            int m = f[i] & 0xFF;
            if (m >= modules.length || modules[m] == null || modules[m].length < 4) continue;
            byte[] r = modules[m];
            addModule(image, x, y, f[i + 1], f[i + 2], f[i + 3], f[i + 4], r[0] & 0xFF, r[1] & 0xFF, r[2] & 0xFF, r[3] & 0xFF, flip, depth);
        }
    }

    static void drawFrameShorts(int image, short[][] frames, short[][] modules, int x, int y, int frame, boolean flip, int depth) {
        if (frames == null || modules == null || frame < 0 || frame >= frames.length || frames[frame] == null) return;
        short[] f = frames[frame];
        for (int i = 0; i + 4 < f.length; i += 5) {
            int m = f[i];
            if (m < 0 || m >= modules.length || modules[m] == null || modules[m].length < 4) continue;
            short[] r = modules[m];
            addModule(image, x, y, f[i + 1], f[i + 2], f[i + 3], f[i + 4], r[0], r[1], r[2], r[3], flip, depth);
        }
    }

    static void drawFrameMixed(int image, short[][] frames, byte[][] modules, int x, int y, int frame, boolean flip, int depth) {
        if (frames == null || modules == null || frame < 0 || frame >= frames.length || frames[frame] == null) return;
        short[] f = frames[frame];
        for (int i = 0; i + 4 < f.length; i += 5) {
            int m = f[i];
            if (m < 0 || m >= modules.length || modules[m] == null || modules[m].length < 4) continue;
            byte[] r = modules[m];
            addModule(image, x, y, f[i + 1], f[i + 2], f[i + 3], f[i + 4], r[0] & 0xFF, r[1] & 0xFF, r[2] & 0xFF, r[3] & 0xFF, flip, depth);
        }
    }

    private static void addModule(int image, int x, int y, int dx, int dy, int mirroredDx, int transform,
            int srcX, int srcY, int w, int h, boolean flip, int depth) {
        // Flipping uses the mirrored x offset and toggles bit 0 of the transform, 0 with 1 and 2
        // with 3; anchor 20 is TOP|LEFT.
        addSprite(image, x + (flip ? mirroredDx : dx), y + dy, srcX, srcY, w, h, 20,
                (byte) ((transform ^ (flip ? 1 : 0)) & 3), depth);
    }

    // ---- flushing ----

    /** Draws every queued entry in depth order, less the camera, then clears the list. */
    static void flush(Graphics g) {
        int camX = TileMap.camX, camY = TileMap.camY;
        g.setFont(Font.getDefaultFont());
        for (int i = 0; i < list.size(); i++) {
            Entry e = (Entry) list.elementAt(i);
            try {
                // A failing entry is skipped so the rest of the frame still draws.
                draw(g, e, e.x - camX, e.y - camY);
            } catch (RuntimeException ex) {
                // a bad region of a real image: skip it rather than stop the frame
            }
        }
        list.removeAllElements();
        // Clearing text lets idle pooled entries drop their strings.
        for (int i = 0; i < used; i++) ((Entry) pool.elementAt(i)).text = null;
        used = 0;
    }

    private static void draw(Graphics g, Entry e, int x, int y) {
        if (e.kind == TEXT) {
            g.setColor(e.color);
            g.drawString(e.text, x, y, textAnchor(e.anchor));
            return;
        }
        int w = e.w, h = e.h;
        Image img = null;
        Integer placeholder = null;
        if (e.kind == IMAGE || e.kind == REGION) {
            img = getImage(e.image);
            placeholder = (Integer) placeholders.get(new Integer(e.image));
            if (e.kind == IMAGE) {
                // Whole images take their size from the image, or 16 for a placeholder; regions
                // keep their queued w and h.
                w = placeholder != null ? PLACEHOLDER_SIZE : img.getWidth();
                h = placeholder != null ? PLACEHOLDER_SIZE : img.getHeight();
            }
        }
        if (w <= 0 || h <= 0) return;
        // Anchors are turned into a top-left corner here, since drawRegion below is always called
        // with TOP|LEFT; BASELINE counts as bottom.
        if ((e.anchor & Graphics.HCENTER) != 0) x -= w / 2;
        else if ((e.anchor & Graphics.RIGHT) != 0) x -= w;
        if ((e.anchor & Graphics.VCENTER) != 0) y -= h / 2;
        else if ((e.anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) y -= h;

        switch (e.kind) {
            case RECT:
                g.setColor(e.color);
                if (e.fill) g.fillRect(x, y, w, h);
                else g.drawRect(x, y, w, h);
                break;
            case ARC:
                g.setColor(e.color);
                if (e.fill) g.fillArc(x, y, w, h, e.start, e.arc);
                else g.drawArc(x, y, w, h, e.start, e.arc);
                break;
            default:
                if (placeholder != null) {
                    g.setColor(placeholder.intValue());
                    // A placeholder fills the entry's full rectangle, 16 for a whole image or the
                    // region's own size.
                    g.fillRect(x, y, w, h);
                } else {
                    int sx = e.kind == REGION ? e.srcX : 0, sy = e.kind == REGION ? e.srcY : 0;
                    g.drawRegion(img, sx, sy, w, h, midpTransform(e.transform), x, y, Graphics.TOP | Graphics.LEFT);
                }
                break;
        }
    }

    /** The game's transform byte: 0 none, 1 mirror, 2 mirror + rot180, 3 rot180. */
    private static int midpTransform(int t) {
        // Only the low two bits count.
        switch (t & 3) {
            case 1: return javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
            case 2: return javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
            case 3: return javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
            default: return javax.microedition.lcdui.game.Sprite.TRANS_NONE;
        }
    }

    /** drawString takes one horizontal and one vertical anchor, and no VCENTER. */
    private static int textAnchor(int anchor) {
        int h = (anchor & Graphics.HCENTER) != 0 ? Graphics.HCENTER
                : (anchor & Graphics.RIGHT) != 0 ? Graphics.RIGHT : Graphics.LEFT;
        int v = (anchor & Graphics.BOTTOM) != 0 ? Graphics.BOTTOM
                : (anchor & Graphics.BASELINE) != 0 ? Graphics.BASELINE : Graphics.TOP;
        // Falls back to LEFT and TOP; VCENTER alone becomes TOP, so HCENTER|VCENTER gives
        // HCENTER|TOP.
        return h | v;
    }
}
