/*
 * Holds the battle screen's shared static state, which BattleUnit and the game read and write
 * directly. queueAction appends a {delay, action} entry; update counts each delay down by one per
 * call, and once a delay reaches zero it removes the entry and passes it to startAction.
 * startAction records the action and its unit, and for action 6 makes the unit active. Effects are
 * only ever appended here.
 */
import java.util.Vector;

/**
 * The battle screen's state. This project has no screen, so Battle keeps what the screen would
 * show: the current message and its colours, the effects, the HP gain and the current action.
 * The game calls update() once a frame to start the queued actions.
 */
public final class Battle {
    public static BattleUnit attacker;
    public static BattleUnit defender;

    public static String message;
    public static int messageColor;
    public static int messageEdgeColor;

    // {id, x, y, frame} per effect
    public static Vector effects = new Vector();

    public static int hpGain;

    public static int action;
    public static BattleUnit actionUnit;

    // {int[] {delay, action}, unit} per queued action, in the order queued
    public static Vector queue = new Vector();

    /**
     * Only the text and the two colours are kept, and each call replaces them, so only the latest
     * message can be read back.
     */
    public static final void showMessage(int window, String text, int a, int b, int color, int edgeColor) {
        message = text;
        messageColor = color;
        messageEdgeColor = edgeColor;
    }

    public static final void addEffect(int id, int x, int y, int frame) {
        effects.addElement(new int[]{id, x, y, frame});
    }

    /** Side 0 is the attacker, side 1 the defender. HP stays within 0..maxHp. */
    public static final void showHpGain(int amount, int side) {
        // Any side other than 0 picks the defender. The clamp runs before the narrowing cast, so
        // the stored HP never leaves 0..maxHp: hp 25 plus 10 with maxHp 30 gives 35, which is
        // stored as 30, while hpGain still records 10.
        BattleUnit unit = side == 0 ? attacker : defender;
        int hp = unit.hp + amount;
        if (hp > unit.maxHp) {
            hp = unit.maxHp;
        }
        if (hp < 0) {
            hp = 0;
        }
        unit.hp = (byte) hp;
        hpGain = amount;
    }

    /** Action 6 brings its unit onto the field. */
    public static final void startAction(int newAction, BattleUnit unit, boolean flag) {
        // Each call overwrites action and actionUnit, so if several entries start in one update
        // only the last one's values remain, though each action 6 still activates its own unit.
        action = newAction;
        actionUnit = unit;
        if (newAction == 6) {
            unit.active = true;
        }
    }

    public static final void queueAction(int delay, int newAction, BattleUnit unit) {
        queue.addElement(new Object[]{new int[]{delay, newAction}, unit});
    }

    /** The battle's step: starts each queued action whose delay has run out, and counts down the rest. */
    public static final void update() {
        int i = 0;
        // The index advances only for kept entries, because removeElementAt shifts the next entry
        // into position i. An entry with delay 2 is counted to 1 and then 0 on two updates and
        // starts on the third; delay 0 starts on the next update.
        while (i < queue.size()) {
            Object[] entry = (Object[]) queue.elementAt(i);
            int[] timing = (int[]) entry[0];
            if (timing[0] <= 0) {
                queue.removeElementAt(i);
                startAction(timing[1], (BattleUnit) entry[1], false);
            } else {
                timing[0]--;
                i++;
            }
        }
    }
}
