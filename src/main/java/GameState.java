/** State shared by the game's parts. */
public class GameState {
    /** Per script variable: [0] x, [1] y, [2] direction; all zero means nothing saved. */
    public static int[][] scriptStates = new int[32][3];

    /** True while the player has control. */
    public static boolean inputEnabled;
}
