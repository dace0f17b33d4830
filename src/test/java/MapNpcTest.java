/*
 * Exercises MapNpc inside a real GameMap loaded from /room.txt, driving it by keys, map updates
 * and its scripted start methods. Each test reloads the room, so positions start fresh. Statics
 * such as GameState.scriptStates and GameMIDlet.animTick stay shared and are reset where a test
 * changes them. Helpers find NPCs by name, run update ticks, read back the draw queue and collect
 * callback names through a StringUtil callee.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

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
        // No MIDlet class is named, so only the device starts; Image and the lcdui classes need it
        // behind them.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system"});
        // startApp never runs here, so the flag it would set is set by hand.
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
        // An unknown name fails the test with that name as the message.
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
        // Twenty updates are taken as enough for the step a tap starts to reach its tile.
        tick(20);
    }

    /** The first draw of sprite id that drawing npc queues, or null. */
    int[] drawnSprite(MapNpc npc, int id) {
        // The queue is emptied first so only this NPC's draws are searched. Indexes follow
        // SpriteDrawer's layout: [3] y, [4] srcX, [5] srcY, [7] height, [9] mirror.
        SpriteDrawer.queue.removeAllElements();
        npc.draw();
        for (int i = 0; i < SpriteDrawer.queue.size(); i++) {
            int[] d = (int[]) SpriteDrawer.queue.elementAt(i);
            if (d[1] == id) {
                return d;
            }
        }
        return null;
    }

    Vector notified(MapNpc npc, String name) {
        StringUtil callee = new StringUtil();
        // The returned Vector is the callee's own list, so it grows as the NPC notifies and can be
        // read after later ticks.
        npc.setCallback(callee, name);
        return callee.notified;
    }

    int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        // One pixel is read as a single ARGB int.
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

        // Script variable 1 is the machine's scriptVar; any non-zero entry counts as a saved state
        // and should replace the file's position.
        GameState.scriptStates[1] = new int[] {96, 80, MapNpc.DIR_RIGHT};
        try {
            map = new GameMap("/room.txt");
        } finally {
            // Restored to all zeros in finally, so later tests see nothing saved even if the
            // reload throws.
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
        // Key -2 held for 20 ticks should carry the player past y 64, beyond its first tile down.
        map.keyPressed(-2);
        tick(20);
        assertTrue(player.y > 64);
        map.keyReleased(-2);
        tick(20);
        // After release the player should stop exactly on a tile boundary, at its goal.
        assertEquals(0, player.y % 16);
        assertEquals(player.getGoalY(), player.y);
        assertEquals(MapNpc.ACTION_IDLE, player.actionState);
    }

    @Test
    public void roamingNpcLeavesItsTileByItself() {
        MapNpc roamer = npc("roamer");
        int start = roamer.x * 1000 + roamer.y;
        // The cap of 3000 updates turns a roamer that never moves into a failure, not a hang. x *
        // 1000 + y packs both coordinates into one int while y stays under 1000.
        for (int i = 0; i < 3000 && roamer.x * 1000 + roamer.y == start; i++) {
            map.update();
        }
        assertNotEquals(start, roamer.x * 1000 + roamer.y);
    }

    @Test
    public void flushDrawsInDepthOrder() {
        tick(1);
        // A 176 by 176 off-screen image stands in for the screen; paint ends with
        // SpriteDrawer.flush, which empties the queue.
        Image screen = Image.createImage(176, 176);
        map.paint(screen.getGraphics());
        // The machine's shadow (depth 30) is queued after the player's sprite (depth 48 + 30) and
        // overlaps it at (50, 30); the sprite is drawn over it.
        int playerColour = pixel(SpriteDrawer.getSprite(130), 0, 0);
        assertEquals(playerColour, pixel(screen, 50, 30));
        assertTrue(SpriteDrawer.queue.isEmpty());
    }

    @Test
    public void moveToWalksXFirstThenYAndNotifiesOnArrival() {
        Vector notified = notified(player, "moved");
        player.startMoveTo(64, 80);
        for (int i = 0; i < 40; i++) {
            tick(1);
            // The target is reached x first: y stays at 48 until x has reached 64, and only then
            // moves toward 80.
            assertTrue(player.y == 48 || player.x == 64);
        }
        assertEquals(80, player.y);
        assertEquals(1, notified.size());
        assertEquals("moved", notified.elementAt(0));
        assertEquals(MapNpc.ACTION_IDLE, player.actionState);

        // Tile (0, 4) is a wall: the NPC walks in place on (1, 4) and never arrives.
        notified = notified(player, "wall");
        player.startMoveTo(0, 80);
        tick(200);
        // Tile 1 holds x 16; the player keeps walking in place there because the next tile is a
        // wall.
        assertEquals(16, player.x);
        assertEquals(MapNpc.ACTION_WALK, player.actionState);
        assertTrue(notified.isEmpty());
    }

    @Test
    public void waitStepsBackwardsKeepingItsFacingAndNotifies() {
        player.placeAt(32, 96, MapNpc.DIR_DOWN);
        Vector notified = notified(player, "waited");
        // Two tiles back from facing down is up: y 96 becomes 64 while the facing stays down.
        player.startWait(true, 2);
        tick(40);
        assertEquals(64, player.y);
        assertEquals(MapNpc.DIR_DOWN, player.pendingDirection);
        assertEquals(MapNpc.DIR_DOWN, player.direction);
        assertEquals(MapNpc.ACTION_IDLE, player.actionState);
        assertEquals(1, notified.size());
    }

    @Test
    public void followHopsThenFillsAndEmptiesTheBar() {
        Vector notified = notified(player, "hopped");
        player.startFollow(MapNpc.ACTION_PAUSE);
        // On each tick the drawn y should be three above the NPC's y plus the next hop offset,
        // which rises 10 pixels and lands back.
        int[] hop = {-5, -10, -5, 0};
        for (int i = 0; i < hop.length; i++) {
            tick(1);
            assertEquals(player.y - 3 + hop[i], player.screenY);
        }
        assertEquals(1, notified.size());
        tick(1);
        assertEquals(MapNpc.ACTION_IDLE, player.actionState);

        MapNpc machine = npc("machine");
        notified = notified(machine, "filled");
        machine.startFollow(MapNpc.ACTION_WAIT);
        tick(1);
        // Bar sprite 169 should be 1 high after the first tick, notify once after 92 ticks, then
        // be drawn 92 high.
        assertEquals(1, drawnSprite(machine, 169)[7]);
        tick(91);
        assertEquals(1, notified.size());
        tick(1);
        assertEquals(92, drawnSprite(machine, 169)[7]);

        notified = notified(machine, "emptied");
        // Emptying starts one below full and ends with no bar drawn.
        machine.startFollow(MapNpc.ACTION_STEP);
        tick(1);
        assertEquals(91, drawnSprite(machine, 169)[7]);
        tick(91);
        assertEquals(1, notified.size());
        tick(1);
        assertNull(drawnSprite(machine, 169));
    }

    @Test
    public void effectDrawsNineTimesThenClearsAndNotifies() {
        tick(1);
        Vector notified = notified(player, "effect");
        player.startEffect(2);
        for (int i = 0; i < 9; i++) {
            assertTrue(notified.isEmpty());
            // No update runs in this loop, so each draw call should advance the effect one frame.
            // Its y is 40 above the NPC plus that frame's effectYOffsets entry.
            assertEquals(player.y - 40 + MapNpc.effectYOffsets[i], drawnSprite(player, 100)[3]);
        }
        assertEquals(1, notified.size());
        assertNull(drawnSprite(player, 100));
    }

    @Test
    public void placeAtShowsTheNpcArrivedAndHideStopsDrawingIt() {
        player.hide();
        tick(1);
        assertNull(drawnSprite(player, 130));
        player.placeAt(112, 96, MapNpc.DIR_UP);
        tick(1);
        assertTrue(player.atTarget);
        assertEquals(112, player.x);
        assertEquals(MapNpc.DIR_UP, player.pendingDirection);
        assertEquals(64, drawnSprite(player, 130)[5]); // up-facing frames are the third row

        // Layout 4 draws its hidden frame, the second, and no shadow.
        MapNpc mat = npc("mat");
        mat.hide();
        tick(1);
        // srcX 32 is the mat's second frame, drawn even while hidden.
        assertEquals(32, drawnSprite(mat, 166)[4]);
        assertNull(drawnSprite(mat, 16));
    }

    @Test
    public void drawingMirrorsRightFacingNpcsAndShowsArrows() {
        player.placeAt(32, 48, MapNpc.DIR_RIGHT);
        tick(1);
        int[] sprite = drawnSprite(player, 130);
        // Mirror flag 1 makes flush draw with TRANS_MIRROR, so right-facing reuses the left-facing
        // frames flipped.
        assertEquals(1, sprite[9]);
        assertEquals(32, sprite[5]); // the right-facing idle frames are the second row
        player.placeAt(32, 48, MapNpc.DIR_LEFT);
        tick(1);
        assertEquals(0, drawnSprite(player, 130)[9]);

        // The sign shows its arrow for four ticks of seven.
        MapNpc sign = npc("sign");
        // animTick is the shared static loop counter, set directly so each phase of the seven-tick
        // cycle can be drawn.
        for (GameMIDlet.animTick = 0; GameMIDlet.animTick < 7; GameMIDlet.animTick++) {
            assertEquals(GameMIDlet.animTick < 4, drawnSprite(sign, 179) != null);
        }

        // Tick 1 falls in the shown phase, so the player's missing arrow comes only from
        // showArrows being off.
        GameMIDlet.animTick = 1;
        assertNull(drawnSprite(player, 119));
        map.showArrows = true;
        // With showArrows on, the arrow's srcX should be the first entry of the right-facing
        // arrowRects.
        assertEquals(MapNpc.arrowRects[MapNpc.DIR_RIGHT][0], drawnSprite(player, 119)[4]);
        assertNull(drawnSprite(npc("machine"), 119));
    }

    @Test
    public void directionsSpeedsAndFrequenciesParse() {
        assertEquals(MapNpc.DIR_LEFT, MapNpc.parseDirection("left"));
        // Directions parse from names or from digits; "2" gives down.
        assertEquals(MapNpc.DIR_DOWN, MapNpc.parseDirection("2"));
        player.setSpeedIndex(2);
        player.setSpeedIndex(5);
        assertEquals(4, player.speed);
        player.setFrequencyIndex(3);
        player.setFrequencyIndex(5);
        assertEquals(2, player.frequency);
    }
}
