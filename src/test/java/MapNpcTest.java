import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

public class MapNpcTest {
    GameMap map;
    MapNpc player;

    @BeforeClass
    public static void device() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system"});
        GameState.inputEnabled = true;
    }

    @Before
    public void loadRoom() throws Exception {
        map = new GameMap("/room.txt");
        player = map.player;
    }

    MapNpc npc(String name) {
        for (int i = 0; i < map.npcs.length; i++) {
            if (map.npcs[i].name.equals(name)) {
                return map.npcs[i];
            }
        }
        throw new AssertionError(name);
    }

    void tick(int updates) {
        for (int i = 0; i < updates; i++) {
            map.update();
        }
    }

    void tap(int key) {
        map.keyPressed(key);
        map.keyReleased(key);
        tick(20);
    }

    int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    @Test
    public void roomLoadsEveryKeyAndASavedStateOverridesIt() throws Exception {
        MapNpc machine = npc("machine");
        // defaultPos 1 picks the second attrib entry: 4,64,24,0,8,3; y 24 with offset 8 becomes 32.
        assertEquals(4, machine.npcType);
        assertEquals(64, machine.x);
        assertEquals(32, machine.y);
        assertEquals(MapNpc.DIR_LEFT, machine.direction);
        assertEquals(4, machine.speed);
        assertEquals(1, machine.scriptVar);
        assertTrue(npc("roamer").isMotion);
        assertEquals(3, npc("roamer").frequency);
        assertTrue(npc("mat").isPass);

        GameState.scriptStates[1] = new int[] {96, 80, MapNpc.DIR_RIGHT};
        try {
            map = new GameMap("/room.txt");
        } finally {
            GameState.scriptStates[1] = new int[3];
        }
        machine = npc("machine");
        assertEquals(96, machine.x);
        assertEquals(80, machine.y);
        assertEquals(MapNpc.DIR_RIGHT, machine.direction);
    }

    @Test
    public void keysWalkThePlayerOneTileAndWallsAndNpcsBlock() {
        // The player starts on tile (2, 2): x 32, y 48 (y is the tile's bottom edge).
        tap(-3);
        assertEquals(16, player.x); // onto the isPass mat
        tap(-4);
        tap(54);
        assertEquals(48, player.x);
        tap(50);
        assertEquals(32, player.y);
        tap(-4);
        assertEquals(48, player.x); // the machine stands on (4, 1)
        tap(-1);
        assertEquals(32, player.y); // the wall row
    }

    @Test
    public void holdingWalksOnAndReleasingStopsAtTheNextTile() {
        map.keyPressed(-2);
        tick(20);
        assertTrue(player.y > 64);
        map.keyReleased(-2);
        tick(20);
        assertEquals(0, player.y % 16);
        assertEquals(player.getGoalY(), player.y);
        assertEquals(MapNpc.ACTION_IDLE, player.actionState);
    }

    @Test
    public void roamingNpcLeavesItsTileByItself() {
        MapNpc roamer = npc("roamer");
        int start = roamer.x * 1000 + roamer.y;
        for (int i = 0; i < 3000 && roamer.x * 1000 + roamer.y == start; i++) {
            map.update();
        }
        assertNotEquals(start, roamer.x * 1000 + roamer.y);
    }

    @Test
    public void flushDrawsInDepthOrder() {
        tick(1);
        Image screen = Image.createImage(176, 176);
        map.paint(screen.getGraphics());
        // The machine's shadow (depth 30) is queued after the player's sprite (depth 48 + 30) and
        // overlaps it at (50, 30); the sprite is drawn over it.
        int playerColour = pixel(SpriteDrawer.getSprite(130), 0, 0);
        assertEquals(playerColour, pixel(screen, 50, 30));
        assertTrue(SpriteDrawer.queue.isEmpty());
    }
}
