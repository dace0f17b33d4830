/** Progress of the player's input. */
public class GameProgress {
    /** Key code of the key the player is holding. */
    public static int triggerId;
}
