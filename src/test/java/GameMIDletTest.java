/*
 * Launches GameMIDlet in a headless emulator and checks that its loop ran and its room loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.Headless;

public class GameMIDletTest {
    @Test
    public void startShowsTheRoomAndTicksTheLoop() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        long end = System.currentTimeMillis() + 10000;
        // This polls every 10 ms for at most ten seconds, so a loop that never ticks fails the
        // test instead of hanging it.
        while (GameMIDlet.animTick < 20 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(GameMIDlet.animTick >= 20);
        assertTrue(GameState.inputEnabled);
        // /room.txt is expected to hold five NPC blocks after the grid.
        assertEquals(5, GameMap.grid.npcs.length);
        // The loop has updated every NPC: each one has chosen its frames.
        for (int i = 0; i < GameMap.grid.npcs.length; i++) {
            assertNotNull(GameMap.grid.npcs[i].frameSequence);
        }
    }
}
