/** Timing of the game loop. */
public class Timing {
    /** One tick of the game loop in ms, also the pixel length of one step (a 16-px tile). */
    public static int tickMs = 16;
}
