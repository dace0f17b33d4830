import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** Loads the sprites and queues their draws, which flush paints in rising depth. */
public class SpriteDrawer {
    static Hashtable sprites = new Hashtable();

    /** Queued draws, kept in rising depth: {depth, id, x, y, srcX, srcY, w, h, anchor, mirror}. */
    static Vector queue = new Vector();

    public static Image getSprite(int id) {
        Integer key = new Integer(id);
        Image image = (Image) sprites.get(key);
        if (image == null) {
            try {
                image = Image.createImage("/sprites/" + id + ".png");
            } catch (IOException e) {
                throw new RuntimeException("sprite " + id + ": " + e);
            }
            sprites.put(key, image);
        }
        return image;
    }

    public static void draw(int id, int x, int y, int srcX, int srcY, int w, int h, int anchor, byte mirror,
            int depth) {
        // Inserted after every draw of the same or a lower depth, so equal depths keep call order.
        int i = queue.size();
        while (i > 0 && ((int[]) queue.elementAt(i - 1))[0] > depth) {
            i--;
        }
        queue.insertElementAt(new int[] {depth, id, x, y, srcX, srcY, w, h, anchor, mirror}, i);
    }

    public static void draw(int id, int x, int y, byte[] rect, int anchor, byte mirror, int depth) {
        draw(id, x, y, rect[0], rect[1], rect[2], rect[3], anchor, mirror, depth);
    }

    public static void draw(int id, int x, int y, int anchor, byte mirror, int depth) {
        Image image = getSprite(id);
        draw(id, x, y, 0, 0, image.getWidth(), image.getHeight(), anchor, mirror, depth);
    }

    /** Queues a filled ellipse centred on x, y; it is kept as a draw of id -1 with the colour as srcX. */
    public static void fillEllipse(int x, int y, int w, int h, int colour, int depth) {
        draw(-1, x - w / 2, y - h / 2, colour, 0, w, h, 0, (byte) 0, depth);
    }

    public static void flush(Graphics g) {
        for (int i = 0; i < queue.size(); i++) {
            int[] d = (int[]) queue.elementAt(i);
            if (d[1] == -1) {
                g.setColor(d[4]);
                g.fillArc(d[2], d[3], d[6], d[7], 0, 360);
            } else {
                g.drawRegion(getSprite(d[1]), d[4], d[5], d[6], d[7],
                        d[9] == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, d[2], d[3], d[8]);
            }
        }
        queue.removeAllElements();
    }
}
