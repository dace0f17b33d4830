import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The room now shown: a grid of '#' wall and '.' floor tiles, one character a tile, then one block
 * of MapNpc key lines per NPC, blocks apart by a blank line.
 */
public class GameMap extends Canvas {
    static final int TILE_SIZE = 16;

    /** The room loaded last. */
    static GameMap grid;

    static Random random = new Random();

    String[] rows;
    MapNpc[] npcs;
    /** The NPC whose identity is 0; the keys move it. */
    MapNpc player;
    /** When set, the player shows blinking direction arrows. */
    boolean showArrows;

    public GameMap(String resource) throws IOException {
        grid = this;
        InputStream in = getClass().getResourceAsStream(resource);
        StringBuffer text = new StringBuffer();
        for (int c = in.read(); c != -1; c = in.read()) {
            text.append((char) c);
        }
        in.close();

        // The first block of lines is the grid, each later one an NPC.
        String[] lines = StringUtil.split(text.toString(), "\n");
        Vector blocks = new Vector();
        Vector block = new Vector();
        for (int i = 0; i <= lines.length; i++) {
            String line = i < lines.length ? lines[i].trim() : "";
            if (line.length() > 0) {
                block.addElement(line);
            } else if (!block.isEmpty()) {
                String[] blockLines = new String[block.size()];
                block.copyInto(blockLines);
                block.removeAllElements();
                if (rows == null) {
                    rows = blockLines;
                } else {
                    MapNpc npc = new MapNpc(this, blockLines);
                    blocks.addElement(npc);
                    if (player == null && npc.identity == 0) {
                        player = npc;
                    }
                }
            }
        }
        npcs = new MapNpc[blocks.size()];
        blocks.copyInto(npcs);
    }

    /** True inside the grid on a floor tile. */
    public boolean isPassable(int px, int py) {
        if (px < 0 || py < 0 || py / TILE_SIZE >= rows.length) {
            return false;
        }
        String row = rows[py / TILE_SIZE];
        return px / TILE_SIZE < row.length() && row.charAt(px / TILE_SIZE) == '.';
    }

    /** The index of an NPC whose goal tile is this one, or -1. isPass NPCs never block. */
    public int getObjectAt(int px, int py) {
        for (int i = 0; i < npcs.length; i++) {
            if (!npcs[i].isPass && npcs[i].goalX / TILE_SIZE == px / TILE_SIZE
                    && npcs[i].goalY / TILE_SIZE == py / TILE_SIZE) {
                return i;
            }
        }
        return -1;
    }

    /** Random 0 to max inclusive. */
    public static int randomIndex(int max) {
        return random.nextInt(max + 1);
    }

    /** Queues the ground shadow, an ellipse centred on x, y, a little smaller when not full. */
    public void drawMarker(int x, int y, int w, int h, int colour, int depth, boolean full) {
        if (!full) {
            w -= 2;
            h -= 2;
        }
        SpriteDrawer.fillEllipse(x, y, w, h, colour, depth);
    }

    public void update() {
        for (int i = 0; i < npcs.length; i++) {
            npcs[i].updateMovement();
        }
    }

    protected void paint(Graphics g) {
        for (int ty = 0; ty < rows.length; ty++) {
            for (int tx = 0; tx < rows[ty].length(); tx++) {
                g.setColor(rows[ty].charAt(tx) == '#' ? 0x605040 : 0x90c070);
                g.fillRect(tx * TILE_SIZE, ty * TILE_SIZE, TILE_SIZE, TILE_SIZE);
            }
        }
        for (int i = 0; i < npcs.length; i++) {
            npcs[i].draw();
        }
        SpriteDrawer.flush(g);
    }

    protected void keyPressed(int keyCode) {
        GameProgress.triggerId = keyCode;
        player.handleKey(keyCode);
    }

    protected void keyReleased(int keyCode) {
        player.checkTrigger(keyCode);
    }
}
