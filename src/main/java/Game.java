/*
 * Holds the static game state that BattleUnit reads: the terrain map and its per-type avoid
 * bonuses, the view position, the turn, the menu choice, the mode, the frame tables and one shared
 * random source. terrainAt turns a missing map or an off-map cell into type 0, and terrainAvoid
 * maps a type to its bonus.
 */
import java.util.Random;

/**
 * The game's state that BattleUnit reads: the battle map, the view, the turn, the menu choice,
 * the game mode and the battle sprites' frame sequences.
 */
public final class Game {
    public static int turnNumber;
    public static int selectedOption;
    public static int gameMode;

    // The battle map, rows by y. The game sets it; null while no map is loaded.
    public static byte[][] map;

    public static int viewX;
    public static int viewY;

    // Avoid bonus per terrain type 0..7. 0 is plain ground, 6 and 7 the strongest cells.
    public static final byte[] terrainAvoids = {0, 10, 20, 5, 15, 0, 30, 40};

    // Frame sequences of the battle sprites. The frames are placeholders.
    public static final byte[][] attackAnims = {{0, 1, 2}, {3, 4, 5}, {6, 7, 8}, {9, 10, 11}, {12, 13, 14},
            {15, 16, 17}};
    public static final byte[][] defenseAnims = {{0, 1}, {2, 3}, {4, 5}, {6, 7}};

    public static final Random rng = new Random();

    /** An int from lower to upper, both included. */
    public static final int random(int lower, int upper) {
        // nextInt needs a positive bound, so upper must not be below lower; random(5, 8) returns 5
        // plus 0..3.
        return lower + rng.nextInt(upper - lower + 1);
    }

    public static final boolean isAllied(BattleUnit a, BattleUnit b) {
        return a.team == b.team;
    }

    /** The terrain type of a cell; 0 outside the map or while no map is set. */
    public static final int terrainAt(int x, int y) {
        // The width is checked row by row, so rows of different lengths work.
        if (map == null || y < 0 || y >= map.length || x < 0 || x >= map[y].length) {
            return 0;
        }
        return map[y][x];
    }

    public static final int terrainAvoid(int type) {
        // A type outside 0..7 throws ArrayIndexOutOfBoundsException.
        return terrainAvoids[type];
    }

    public static final void scrollTo(int x, int y) {
        viewX = x;
        viewY = y;
    }
}
