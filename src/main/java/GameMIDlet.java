/*
 * Starts the game: each start enables input, loads /room.txt once, shows the room and starts a
 * loop thread. The loop runs update, tick count and repaint every Timing.tickMs. Pause and destroy
 * clear loop, which ends that thread.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/** The start: loads the room, shows it and runs the game loop. */
public class GameMIDlet extends MIDlet implements Runnable {
    /** Ticks of the game loop so far. */
    static int animTick;

    GameMap map;
    Thread loop;

    protected void startApp() throws MIDletStateChangeException {
        GameState.inputEnabled = true;
        // The loaded map is kept across pause and resume, so a resumed game keeps every NPC where
        // it was.
        if (map == null) {
            try {
                map = new GameMap("/room.txt");
            } catch (IOException e) {
                throw new MIDletStateChangeException(e.toString());
            }
        }
        Display.getDisplay(this).setCurrent(map);
        loop = new Thread(this);
        loop.start();
    }

    protected void pauseApp() {
        loop = null;
    }

    protected void destroyApp(boolean unconditional) {
        loop = null;
    }

    public void run() {
        Thread current = Thread.currentThread();
        // A restart replaces loop with a new thread, so an older thread stops here instead of
        // ticking beside it.
        while (loop == current) {
            map.update();
            animTick++;
            map.repaint();
            // This waits for the pending paint to finish, so the next update never runs while the
            // room is still being drawn.
            map.serviceRepaints();
            try {
                Thread.sleep(Timing.tickMs);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
