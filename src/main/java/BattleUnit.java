/*
 * Models one combat unit's stats, equipment and job, and keeps the shared battle roster in static
 * fields. Units come from loadUnits, spawnClone or spawnSpecialUnit; each passes through
 * initializeUnit, is appended to units, and refreshUnitArray then copies units into unitSnapshot.
 * findById and findUnitAt read only that snapshot. Equipment is held as {itemId, uses} byte pairs:
 * ids below 41 go to primarySkills and higher ids to secondarySkills. getCategoryBit turns an id
 * into a bit that is tested against allowedMask. The static combat formulas (hit, damage,
 * retaliation, engagement range) and the AI scores in evaluateArea and getTotalValue all build on
 * the equipped id in currentAction.
 */
import java.io.DataInputStream;
import java.util.Vector;

/**
 * Instance fields hold one unit's state. Static fields hold the roster, cursor, focus and reward
 * state shared by the whole battle, so every static method works on that one shared battle.
 */
public final class BattleUnit {
    /**
     * Every unit this class builds uses this kind, except playerUnit. updateReadyFlags, findUnitAt
     * and evaluateArea only consider units of this kind, so playerUnit never takes part in them.
     */
    private static final byte KIND_ALLY_NORMAL = 0;

    // status flag bit index (1..8)
    private static final byte FLAG_SVC_OK = 7;  // & 64

    /**
     * This owner type selects the odd-indexed attack animation variants, zeroes low accuracy in
     * getAccuracy, and is given to every unit that generateRandomUnit builds.
     */
    private static final byte OWNER_TYPE_PLAYER = 2;

    public byte kind;
    public static byte firedupSlot = -1;
    public static byte stateCode;

    public static final byte[] starLevelBaseHpByEquipment = {50, 99, 99, 99, 99, 99, 99, 99};

    // Per-item stats, indexed by item id - 1:
    // {power, critical, accuracy, col3, col4, weight, uses}
    public static final byte[][] itemStats = {{6, 75, 1, 1, 1, 4, 70}, {8, 65, 2, 1, 1, 6, 60}, {12, 82, 0, 1, 1, 4, 45},
            {8, 96, 25, 1, 2, 3, 35}, {8, 74, 5, 1, 2, 6, 30}, {15, 125, 30, 1, 5, 2, 99}, {12, 95, 10, 1, 2, 3, 50},
            {15, 120, 30, 1, 2, 3, 99}, {10, 85, 5, 1, 1, 5, 50}, {8, 85, 0, 1, 1, 6, 65}, {14, 110, 0, 1, 1, 5, 42},
            {10, 100, 25, 1, 1, 6, 40}, {10, 81, 4, 1, 2, 8, 45}, {17, 100, 10, 1, 1, 6, 99}, {12, 88, 2, 1, 1, 7, 60},
            {9, 60, 4, 1, 1, 7, 90}, {15, 53, 8, 1, 1, 12, 55}, {12, 62, 5, 1, 2, 6, 50}, {17, 87, 7, 1, 2, 6, 99},
            {20, 80, 3, 1, 2, 9, 99}, {14, 75, 4, 1, 1, 10, 60}, {6, 78, 2, 2, 2, 5, 50}, {8, 85, 3, 2, 2, 5, 50},
            {12, 90, 4, 2, 2, 4, 38}, {8, 90, 3, 2, 3, 8, 50}, {7, 120, 30, 3, 3, 10, 33}, {16, 99, 25, 2, 4, 6, 99},
            {12, 99, 5, 2, 3, 7, 50}, {8, 72, 1, 1, 2, 6, 50}, {10, 74, 3, 1, 2, 7, 37}, {7, 85, 20, 1, 2, 4, 40},
            {9, 90, 5, 1, 2, 7, 45}, {8, 95, 5, 2, 3, 4, 45}, {10, 84, 0, 2, 4, 12, 20}, {2, 80, 0, 0, 100, 15, 10},
            {20, 100, 0, 1, 1, 4, 22}, {10, 100, 0, 1, 100, 4, 15}, {5, 100, 0, 1, 1, 4, 18}, {6, 100, 0, 1, 1, 4, 4},
            {6, 100, 0, 1, 1, 4, 15}};

    /**
     * Holds 56 prices for item ids 1..56, looked up at index id - 1 by getItemPrice. The largest
     * value, 30000, still fits in a short.
     */
    public static final short[] equipmentPrices = {
            1000, 1500, 3000, 7500, 4450, 25000, 15000, 30000, 8500, 1200, 7400, 8550, 3550,
            16000, 8000, 980, 1750, 2840, 22000, 18000, 7200, 1200, 2500, 3200, 6500, 5300, 20000, 17000, 2200, 2800,
            8500, 6000, 8000, 12500, 20000, 2500, 4500, 10000, 15000, 10000, 1500, 3000, 10000, 10000, 10000, 10000,
            10000, 10000, 10000, 15000, 10000, 10000, 10000, 20000, 20000, 30000,
    };

    /**
     * This list is the master roster. updateReadyFlags and evaluateArea read it directly, but
     * lookups go through unitSnapshot, which changes only when refreshUnitArray runs after the
     * list changes.
     */
    public static Vector units = new Vector();
    public static BattleUnit[] unitSnapshot;
    /**
     * playerUnit has kind 2, so the kind-0 scans skip it. focusOn, setPlayerPosition and
     * moveUnitToCursor move it as a position marker and scroll the view to its pixel position.
     */
    public static BattleUnit playerUnit = new BattleUnit((byte) 2);
    public static BattleUnit selectedUnit;
    public static boolean battleFlag;
    public static BattleUnit activeUnit;
    public static BattleUnit focusUnit;
    public static BattleUnit hoverUnit;
    /**
     * Holds {itemId, uses} entries in ascending id order, capped at 40 by addSortedEntry and
     * insertSortedEntry, and emptied by clearAllUnits(true).
     */
    public static Vector sortedEntries = new Vector();
    public static byte[][] workTable = null;
    /**
     * clearAllUnits(true) resets this to 3000, not to this starting value.
     */
    public static int bestScore = 999999999;

    /**
     * Has ten rows, and getGrowthRates reads row jobId - 3, so only jobs 3..12 have a row.
     */
    public static final byte[][] yearlyGrowthRates = {
            {3, 4, 3, 3, 2, 2, 4, 1},
            {0, 3, 4, 2, 3, 4, 3, 1},
            {1, 1, 0, 1, 0, 1, 2, 0},
            {0, 0, 1, 0, 2, 3, 1, 0},
            {0, 0, 0, 1, 1, 2, 2, 0},
            {1, 0, 0, 1, 0, 1, 3, 2},
            {2, 4, 3, 4, 2, 2, 4, 1},
            {0, 3, 3, 3, 3, 4, 4, 1},
            {2, 3, 3, 4, 3, 2, 4, 1},
            {3, 4, 5, 3, 2, 2, 4, 1},
    };

    /**
     * getBaseStats picks one of these nine rows by unit type or job. generateRandomUnit then uses
     * each column as a growth percentage: it adds growth * level / 100 to the matching entry of
     * jobBaseStats, so column order follows jobBaseStats.
     */
    public static final byte[][] unitSpecialtyBases = {
            {70, 70, 70, 70, 70, 70, 90, 50},
            {0, 55, 60, 35, 55, 50, 60, 20},
            {50, 40, 45, 45, 30, 35, 95, 20},
            {30, 55, 50, 35, 40, 35, 60, 20},
            {35, 50, 50, 35, 40, 70, 55, 20},
            {50, 40, 40, 40, 35, 40, 75, 20},
            {45, 70, 50, 40, 40, 40, 70, 20},
            {55, 45, 70, 35, 30, 50, 70, 25},
            {30, 50, 60, 30, 45, 55, 50, 20},
    };

    // Base stats per job: {power, technique, agility, wisdom, endurance, luck, maxHp, maxMp}
    public static final byte[][] jobBaseStats = {
            {6, 7, 9, 5, 0, 4, 25, 5},
            {0, 4, 7, 2, 6, 7, 20, 4},
            {5, 7, 7, 5, 2, 2, 25, 4},
            {11, 13, 13, 7, 2, 6, 29, 6},
            {0, 7, 12, 4, 11, 13, 23, 5},
            {7, 5, 3, 7, 0, 2, 28, 4},
            {0, 7, 6, 4, 8, 8, 20, 4},
            {5, 6, 10, 5, 4, 3, 22, 4},
            {8, 4, 5, 5, 0, 6, 22, 6},
            {12, 8, 5, 16, 0, 2, 33, 5},
            {0, 11, 11, 6, 14, 12, 23, 5},
            {8, 10, 16, 8, 7, 4, 26, 5},
            {14, 9, 8, 10, 2, 8, 28, 7},
    };

    public String displayName;
    public String jobName;
    public byte typeId;
    public byte team;
    /**
     * setSpriteIcons sets spriteIndex only for a few typeIds; every other unit keeps -1.
     */
    public byte spriteIndex = (byte) -1;
    public byte iconIndex;
    public byte[] attackAnim;
    public byte[] defenseAnim;
    public byte candidateFormId;
    /**
     * Index 0 of primarySkills holds the equipped entry, because equipSkill and selectNextSkill
     * move the chosen pair to the front. The second byte of each pair is the remaining uses.
     */
    public Vector/*<byte[2]>*/ primarySkills = new Vector();    // primary skills, up to 3
    public Vector/*<byte[2]>*/ secondarySkills = new Vector();  // secondary items, up to 3

    /**
     * Holds eight flags, numbered 1..8. hasFlag, setFlag and clearFlag map flag n to bit n - 1.
     */
    public byte statusFlags;
    public byte ownerType;

    public byte gridX;
    public byte gridY;
    public int pixelX;
    public int pixelY;

    /**
     * Holds the item id of the equipped primary entry, or 0 when nothing is equipped. Item stat
     * lookups, getCategoryBit, getActionType and updateAnimations all key off this value.
     */
    public byte currentAction;

    /**
     * These two ids come from the loaded data. initializeUnit turns them into list entries: ids of
     * 41 or more become secondary entries and the rest become primary entries.
     */
    public byte extraSkillA;
    public byte extraSkillB;

    /**
     * The bits match getCategoryBit. The mask is set from getJobActionMask in evolve and
     * generateRandomUnit, and read raw as an int in loadUnits.
     */
    public int allowedMask;     // allowed-action mask

    public boolean active = true;
    public byte power;
    public byte technique;
    public byte agility;
    public byte wisdom;
    public byte endurance;
    public byte maxHp;
    public byte maxMp;
    public byte luck;

    public byte hp;
    public byte mp;
    public BattleUnit linkedUnit;
    public byte jobId;
    public byte level;
    public byte extraState;
    /**
     * consumeWeaponUse adds one per weapon use. getExperienceBonus turns it into accuracy and
     * critical bonus at one point per 10.
     */
    public short experience;
    public byte tempDefenseBonus;
    /**
     * clearTempBonus subtracts this amount from power and zeroes it. tempDefenseBonus is not
     * reverted there.
     */
    public byte tempAttackBonus;
    public byte buffFlag;
    public byte counterA;
    public byte counterB;

    /**
     * A value of -1 on either axis means no cursor; see hasCursor.
     */
    public static byte cursorX;
    public static byte cursorY;

    public static int turnCount = 0;
    /**
     * Starts at 1700, the same base that generateRandomUnit uses before adding the generated
     * unit's total value.
     */
    public static int goldReward = 1700;
    public static boolean exitRequested = false;
    public static int speedLevel = 5;
    public static BattleUnit lastGeneratedUnit;

    // Weapon pools for randomly generated units (types 101..104)
    public static final byte[][] randomWeaponPools = {{1, 2, 3, 4, 5, 6, 7, 8, 19, 20}, {30, 31, 32, 33, 29},
            {11, 12, 13, 14, 15}, {24, 25, 26, 27, 28}};

    /**
     * Sets only kind. Every other field keeps its Java default until a loader or initializeUnit
     * fills it in.
     */
    public BattleUnit(byte stageKind) {
        kind = stageKind;
    }


    /**
     * Scans unitSnapshot, not units, so a unit appended to units is invisible here until
     * refreshUnitArray runs. The id is compared after a byte cast, so 152 matches a stored typeId
     * of -104. The first match wins.
     */
    public static final BattleUnit findById(int id) {
        BattleUnit unit = null;
        if (BattleUnit.unitSnapshot == null) {
            return null;
        }
        int n = BattleUnit.unitSnapshot.length;
        for (int i = 0; i < n; i++) {
            unit = BattleUnit.unitSnapshot[i];
            if (unit != null && unit.typeId == (byte) id) {
                return unit;
            }
        }
        return null;
    }


    /**
     * Flag numbers start at 1. Example: flag 7 tests 1 << 6 = 64.
     */
    public final boolean hasFlag(byte flag) {
        if ((statusFlags & (1 << (flag - 1))) != 0) {
            return true;
        }
        return false;
    }


    public final void setFlag(byte flag) {
        // The shift result is cast to byte before the OR. Flag 8 gives 1 << 7 = 128, which becomes
        // the sign bit of the byte.
        statusFlags |= (byte) (1 << (flag - 1));
    }

    public final void clearFlag(byte flag) {
        // The & promotes to int, so the cast back to byte is needed to store the result.
        statusFlags = (byte) (statusFlags & (~(1 << (flag - 1))));
    }


    /**
     * Inactive units and units not of the normal kind keep their flag unchanged. Among the others,
     * the player's turn clears flag 7 and the other turn sets it.
     */
    public static final void updateReadyFlags(boolean isPlayerTurn) {
        int n = units.size();

        int i = 0;
        while (i < n) {
            BattleUnit unit = (BattleUnit) units.elementAt(i);
            if (unit.kind == KIND_ALLY_NORMAL && unit.active) {
                if (isPlayerTurn) {
                    unit.clearFlag(FLAG_SVC_OK);
                } else {
                    unit.setFlag(FLAG_SVC_OK);
                }
            }
            i++;
        }
    }
    /**
     * Any id of 0 or less gives 0, so a unit with no weapon (currentAction 0) adds no power. The
     * same guard is repeated in each getter below.
     */
    public static final int getItemPower(byte itemId) {
        if (itemId <= 0) {
            return 0;
        }
        return itemStats[itemId - 1][0];
    }


    public static final int getItemCritical(byte itemId) {
        if (itemId <= 0) {
            return 0;
        }
        return itemStats[itemId - 1][1];
    }


    public static final int getItemAccuracy(byte itemId) {
        if (itemId <= 0) {
            return 0;
        }
        return itemStats[itemId - 1][2];
    }


    public static final int getItemStatD(byte itemId) {
        if (itemId <= 0) {
            return 0;
        }
        return itemStats[itemId - 1][3];
    }


    public static final int getItemStatE(byte itemId) {
        if (itemId <= 0) {
            return 0;
        }
        return itemStats[itemId - 1][4];
    }


    public static final int getItemWeight(byte itemId) {
        if (itemId <= 0) {
            return 0;
        }
        return itemStats[itemId - 1][5];
    }


    /**
     * Ids of 41 and above must branch off before the itemStats lookup, since that table ends at id
     * 40. Example: id 42 returns 3 and id 54 returns 0.
     */
    public static final int getItemUses(byte itemId) {
        if (itemId >= 41) {
            return getSkillValue(itemId, false);
        }
        if (itemId <= 0) {
            return 0;
        }
        return itemStats[itemId - 1][6];
    }


    /**
     * Ids 41 and 42 get 3 uses, ids 43..53 get 1 use, and any other id gets 0.
     */
    private static final int getSkillValue(byte skillType, boolean b) {
        switch (skillType) {
            case 41:
            case 42:
                return 3;
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
                return 1;
            case 51:
            case 52:
            case 53:
                return 1;
            case 54:
            case 55:
            case 56:
                return 0;
        }
        return 0;
    }


    /**
     * Valid for ids 1..56, the length of equipmentPrices.
     */
    public static final int getItemPrice(byte itemId) {
        if (itemId <= 0) {
            return 0;
        }
        return equipmentPrices[itemId - 1];
    }


    /**
     * A unit holds at most three primary entries. Id 0 is rejected, which lets initializeUnit pass
     * empty slots without checks. A new entry starts with full uses; for example, id 1 becomes {1,
     * 70}.
     */
    public final boolean addPrimarySkill(byte itemId) {
        if (primarySkills.size() >= 3) {
            return false;
        }
        if (itemId == 0) {
            return false;
        }
        byte[] bsSkill = new byte[2];
        bsSkill[0] = itemId;
        bsSkill[1] = (byte) BattleUnit.getItemUses(itemId);
        primarySkills.addElement(bsSkill);
        return true;
    }


    /**
     * Stores the caller's array itself, so any later change to its uses byte is seen through both
     * references.
     */
    public final boolean addPrimarySkill(byte[] bsSkill) {
        if (primarySkills.size() >= 3) {
            return false;
        }
        if (bsSkill == null) {
            return false;
        }
        primarySkills.addElement(bsSkill);
        return true;
    }


    /**
     * Works like addPrimarySkill, with the same cap of three, for ids 41 and up. For example, id
     * 41 becomes {41, 3}.
     */
    public final boolean addSecondarySkill(byte commonId) {
        if (secondarySkills.size() >= 3) {
            return false;
        }
        if (commonId == 0) {
            return false;
        }
        byte[] bsSkill = new byte[2];
        bsSkill[0] = commonId;
        bsSkill[1] = (byte) BattleUnit.getItemUses(commonId);
        secondarySkills.addElement(bsSkill);
        return true;
    }


    /**
     * Stores the caller's array itself in the secondary list, with the same limit of three
     * entries.
     */
    public final boolean addSecondarySkill(byte[] bsSkill) {
        if (secondarySkills.size() >= 3) {
            return false;
        }
        if (bsSkill == null) {
            return false;
        }
        secondarySkills.addElement(bsSkill);
        return true;
    }


    /**
     * Equips the entry only when its category bit is in the unit's allowedMask; otherwise it
     * changes nothing and returns false. removeElement matches arrays by identity, so bsSkill must
     * be the same instance held in primarySkills for the move to the front to work.
     */
    public static final boolean equipSkill(byte[] bsSkill, BattleUnit activeUnit) {
        if (bsSkill == null) {
            return false;
        }
        byte itemId = bsSkill[0];
        if (activeUnit.hasAction(getCategoryBit(itemId))) {
            activeUnit.currentAction = itemId;
            updateAnimations(activeUnit);
            // move the chosen entry to the front of the list
            activeUnit.primarySkills.removeElement(bsSkill);
            activeUnit.primarySkills.insertElementAt(bsSkill, 0);
            return true;
        }
        return false;
    }


    /**
     * Walks the list from the front and equips the first entry the unit may use. Example: with
     * list [{34,..},{1,..}], a skip flag of true and a mask that includes bit 1, id 34 is passed
     * over and id 1 is equipped and moved to index 0. If no entry qualifies, or the list is empty,
     * currentAction becomes 0 and the animations are refreshed.
     */
    public static final boolean selectNextSkill(BattleUnit activeUnit, boolean skipCodes34And35) {
        if (activeUnit.primarySkills.size() <= 0) {
            activeUnit.currentAction = 0;
            updateAnimations(activeUnit);
            return false;
        }
        int n = 0;
        while (n < activeUnit.primarySkills.size()) {
            byte[] bsSkill = (byte[]) activeUnit.primarySkills.elementAt(n);
            byte itemId = bsSkill[0];
            // skip codes 34/35 when requested, and anything the unit cannot use
            if (skipCodes34And35
                    && ((activeUnit.isActionCode35(itemId) || activeUnit.isActionCode34(itemId)))
                    || !activeUnit.hasAction(getCategoryBit(itemId))) {
                n++;
            } else {
                activeUnit.currentAction = itemId;
                updateAnimations(activeUnit);
                activeUnit.primarySkills.removeElement(bsSkill);
                activeUnit.primarySkills.insertElementAt(bsSkill, 0);
                return true;
            }
        }
        activeUnit.currentAction = 0;
        updateAnimations(activeUnit);
        return false;
    }


    /**
     * The returned bits match getCategoryBit, so hasAction(getCategoryBit(id)) tells whether
     * a job may use item id. Example: jobs 5 and 9 return 5 = 1|4, which allows ids 1..9 and
     * 16..21.
     */
    public static final byte getJobActionMask(byte jobId) {
        switch (jobId) {
            case 0:
            case 3:
                return 1;
            case 1:
            case 4:
                return 32;
            case 2:
                return 1;
            case 5:
            case 9:
                return 5;
            case 6:
            case 10:
                return 16;
            case 7:
            case 11:
                return 8;
            case 8:
            case 12:
                return 2;
        }
        return 0;
    }


    /**
     * getCategoryBit returns -1 for id 0 and for ids of 57 or more. As an int, -1 has every bit
     * set, so hasAction(-1) is true whenever allowedMask is nonzero.
     */
    public final boolean hasAction(int mask) {
        if ((allowedMask & mask) != 0) {
            return true;
        }
        return false;
    }


    /**
     * Ids 9, 15, 21 and 28 are the last ids of the category ranges 1..9, 10..15, 16..21 and
     * 22..28. getOffenseScore scales its score by 13/10 for them.
     */
    public final boolean isSpecialAction() {
        if (currentAction == 9 || currentAction == 15 || currentAction == 21 || currentAction == 28) {
            return true;
        }
        return false;
    }

    public final boolean isAction34() {
        if (currentAction == 34) {
            return true;
        }
        return false;
    }


    public final boolean isActionCode34(byte itemId) {
        if (itemId == 34) {
            return true;
        }
        return false;
    }


    public final boolean isActionCode35(byte itemId) {
        if (itemId == 35) {
            return true;
        }
        return false;
    }


    public final boolean isAction35() {
        if (currentAction == 35) {
            return true;
        }
        return false;
    }


    /**
     * Uses Game.turnNumber, not this class's turnCount. Turns 0, 3 and 6 return true.
     */
    public static final boolean isEveryThirdTurn() {
        if (Game.turnNumber % 3 == 0) {
            return true;
        }
        return false;
    }


    public final boolean isAction7() {
        if (currentAction == 7) {
            return true;
        }
        return false;
    }


    /**
     * Ids 8, 14, 20 and 27 are the only ids below 41 that canUseItem and useItem accept. useItem
     * heals by their item power, and getOffenseScore scales its score by 15/10 for them.
     */
    public final boolean isSpecialSkill(byte skillType) {
        if (skillType == 8 || skillType == 14 || skillType == 20 || skillType == 27) {
            return true;
        }
        return false;
    }


    /**
     * Job 2 qualifies at level 1 without any item. Other jobs need their evolution item in
     * secondarySkills and a level of at least 7, and exactLevel narrows that to exactly 7.
     * Example: job 0 at level 8 holding id 52 gives true, or false when exactLevel is set.
     */
    public final boolean canEvolve(boolean exactLevel) {
        boolean result = false;
        switch (jobId) {
            case 2:
                if (level == 1) {
                    result = true;
                }
                break;
            default:
                if (findEvolutionIndex() != -1 && level >= 7) {
                    if (exactLevel) {
                        if (level == 7) {
                            result = true;
                        }
                        break;
                    }
                    result = true;
                }
                break;
        }
        return result;
    }


    /**
     * Returns the index of the first secondary entry that is this job's evolution item: id 52 for
     * jobs 0, 5 and 7, id 53 for jobs 1 and 6, id 51 for job 8. Any other job always gets -1.
     */
    public final int findEvolutionIndex() {
        for (int t = 0; t < secondarySkills.size(); ++t) {
            byte[] bsSkill = (byte[]) secondarySkills.elementAt(t);
            byte commonId = bsSkill[0];
            switch (jobId) {
                case 0:
                case 5:
                case 7:
                    if (commonId == 52) return t;
                    break;
                case 1:
                case 6:
                    if (commonId == 53) return t;
                    break;
                case 8:
                    if (commonId == 51) return t;
                    break;
                default:
                    break;
            }
        }
        return -1;
    }


    /**
     * Uses the same job-to-item pairing as findEvolutionIndex, but checks a single id instead of
     * scanning the list.
     */
    public final boolean isEvolutionItem(int itemId) {
        boolean result = false;
        if (itemId == 52 && (jobId == 0 || jobId == 5 || jobId == 7)) {
            result = true;
        }
        if (itemId == 53 && (jobId == 1 || jobId == 6)) {
            result = true;
        }
        if (itemId == 51 && jobId == 8) {
            result = true;
        }
        return result;
    }


    /**
     * Below 41, only the four ids accepted by isSpecialSkill qualify. Ids 41..53 are usable. Ids
     * 54..56 return false, and so do 57 (through default) and anything above it.
     */
    public final boolean canUseItem(byte itemId) {
        if (itemId < 41) {
            if (isSpecialSkill(itemId)) {
                return true;
            }
            return false;
        }
        if (itemId > 57) {
            return false;
        }
        boolean usable = false;
        switch (itemId) {
            case 41:
            case 42:
                usable = true;
                break;
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
                usable = true;
                break;
            case 51:
            case 52:
            case 53:
                usable = true;
                break;
            case 54:
            case 55:
            case 56:
                usable = false;
                break;
            default:
                break;
        }
        return usable;
    }


    /**
     * Returns false, without using up a use, for ids it rejects and when the unit is already at
     * full HP. Otherwise it applies the effect, takes one use off item[1], and removes the entry
     * once the uses reach 0.
     */
    public final boolean useItem(byte[] item) {
        byte itemId = item[0];
        if (itemId < 41) {
            if (!isSpecialSkill(itemId)) {
                return false;
            }
            // The full-HP check comes before any effect is shown and before the use count is
            // touched, so a rejected heal costs nothing.
            if (hp == maxHp) {
                Battle.showMessage(6, Text.get(53), 2, 0, 16777215, -1);
                return false;
            }
            Battle.addEffect(11, pixelX, pixelY + 24, 0);
            // A special skill below 41 heals by its itemStats power. For example, id 8 has power
            // 15. It then reaches the switch and matches no case.
            Battle.showHpGain(getItemPower(itemId), 1);
        }
        if (itemId > 57) {
            return false;
        }
        switch (itemId) {
            case 41:
                if (hp == maxHp) {
                    Battle.showMessage(6, Text.get(53), 2, 0, 16777215, -1);
                    return false;
                }
                Battle.addEffect(11, pixelX, pixelY + 24, 0);
                Battle.showHpGain(10, 1);
                break;
            case 42: {
                if (hp == maxHp) {
                    Battle.showMessage(6, Text.get(53), 2, 0, 16777215, -1);
                    return false;
                }
                // The heal brings the unit to full. Example: maxHp 25 and hp 18 show a gain of 7.
                int missing = maxHp - hp;
                Battle.addEffect(11, pixelX, pixelY + 24, 0);
                Battle.showHpGain(missing, 1);
                break;
            }
            case 43:
                power += 3;
                // Each of ids 43..48 adds 3 to its stat and caps it at 99.
                power = power >= 99 ? 99 : power;
                Battle.showMessage(6, new StringBuffer().append(displayName).append("\n").append(Text.get(265)).toString(), 2, 0, 16777215, 16776960);
                break;
            case 44:
                technique += 3;
                technique = technique >= 99 ? 99 : technique;
                Battle.showMessage(6, new StringBuffer().append(displayName).append("\n").append(Text.get(266)).toString(), 2, 0, 16777215, 16776960);
                break;
            case 45:
                agility += 3;
                agility = agility >= 99 ? 99 : agility;
                Battle.showMessage(6, new StringBuffer().append(displayName).append("\n").append(Text.get(267)).toString(), 2, 0, 16777215, 16776960);
                break;
            case 46:
                luck += 3;
                luck = luck >= 99 ? 99 : luck;
                Battle.showMessage(6, new StringBuffer().append(displayName).append("\n").append(Text.get(268)).toString(), 2, 0, 16777215, 16776960);
                break;
            case 47:
                wisdom += 3;
                wisdom = wisdom >= 99 ? 99 : wisdom;
                Battle.showMessage(6, new StringBuffer().append(displayName).append("\n").append(Text.get(269)).toString(), 2, 0, 16777215, 16776960);
                break;
            case 48:
                endurance += 3;
                endurance = endurance >= 99 ? 99 : endurance;
                Battle.showMessage(6, new StringBuffer().append(displayName).append("\n").append(Text.get(270)).toString(), 2, 0, 16777215, 16776960);
                break;
            case 49:
                maxHp += 5;
                // Max HP grows by 5 per use, capped at 60.
                maxHp = maxHp >= 60 ? 60 : maxHp;
                Battle.showMessage(6, new StringBuffer().append(displayName).append("\n").append(Text.get(271)).toString(), 2, 0, 16777215, 16776960);
                break;
            case 50:
                maxMp += 2;
                maxMp = maxMp >= 10 ? 10 : maxMp;
                // MP is refilled to the new maximum, which is capped at 10.
                mp = maxMp;
                Battle.showMessage(6, new StringBuffer().append(displayName).append("\n").append(Text.get(272)).toString(), 2, 0, 16777215, 16776960);
                break;
            case 51:
            case 52:
            case 53:
                // With false, evolve takes the first candidate job without resetting stats.
                evolve(false);
                break;
            default:
                break;
        }
        // Items of 41 and above live in secondarySkills, so removeItem takes them out of that
        // list.
        item[1]--;
        if (item[1] == 0) {
            removeItem(item);
        }
        return true;
    }


    /**
     * createStartStats supplies the candidate job ids, so jobId must be one it covers (0, 1, 2 or
     * 5..8); other jobs give null and options[0] would fail. Example: job 2 offers {5, 6, 7, 8},
     * and job 0 offers {3}. Both paths finish by updating the job name and mask and then picking a
     * weapon again.
     */
    public final void evolve(boolean chosen) {
        byte[] options = createStartStats(jobId);
        Battle.defender = this;
        Battle.attacker = this;
        Battle.addEffect(11, pixelX, pixelY + 24, 0);
        if (chosen) {
            // Game.selectedOption must be a valid index into options. Only job 2 offers more than
            // one candidate.
            jobId = options[Game.selectedOption];
            // The chosen path replaces every stat with the new job's base row and refills MP. HP
            // is only clamped later, at the clamp step, and is not refilled.
            byte[] base = jobBaseStats[jobId];
            power = base[0];
            technique = base[1];
            agility = base[2];
            wisdom = base[3];
            endurance = base[4];
            luck = base[5];
            maxHp = base[6];
            maxMp = base[7];
            mp = maxMp;
            switch (jobId) {
                case 5:
                    // Each starter weapon falls in a category the job's mask allows: 16 is bit 4
                    // for job 5, 29 is bit 16 for job 6, 22 is bit 8 for job 7, and 10 is bit 2
                    // for job 8. The add is skipped if three primary entries are already held.
                    addPrimarySkill((byte) 16);
                    break;
                case 6:
                    addPrimarySkill((byte) 29);
                    break;
                case 7:
                    addPrimarySkill((byte) 22);
                    break;
                case 8:
                    addPrimarySkill((byte) 10);
                    break;
                default:
                    break;
            }
            level = 0;
            // New base maxHp can be lower than the old value, so HP is clamped to stay within it.
            if (hp > maxHp) {
                hp = maxHp;
            }
        } else {
            jobId = options[0];
            Battle.showMessage(6, new StringBuffer().append(displayName).append(Text.get(54)).toString(), 2, 0, 16777215, 16776960);
            // The unchosen path keeps the current stats and level, and starts the action through
            // Battle.startAction instead.
            Battle.startAction(2, this, true);
        }
        setJobName(jobId);
        // The mask must be recomputed before selectNextSkill, which filters entries by it, so a
        // weapon the new job cannot use is dropped from currentAction.
        allowedMask = getJobActionMask(jobId);
        selectNextSkill(this, false);
    }


    /**
     * Ids below 41 are primary entries. Removing one re-selects a weapon on the static activeUnit,
     * not on this unit, so the owner is expected to be the active unit.
     */
    public final void removeItem(byte[] item) {
        if (item[0] < 41) {
            primarySkills.removeElement(item);
            selectNextSkill(activeUnit, false);
            return;
        }
        secondarySkills.removeElement(item);
    }


    /**
     * Every use adds one experience point. A held item 56 leaves the uses unchanged. When the uses
     * reach 0, currentAction becomes 0, but the spent entry stays in primarySkills.
     */
    public final void consumeWeaponUse(int index) {
        byte[] weapon = (byte[]) primarySkills.elementAt(index);
        experience++;
        // item 56 keeps the weapon from wearing down
        boolean keepsUses = false;
        for (int i = 0; i < secondarySkills.size(); i++) {
            byte[] item = (byte[]) secondarySkills.elementAt(i);
            if (item[0] == 56) {
                keepsUses = true;
                break;
            }
        }
        if (!keepsUses) {
            weapon[1]--;
        }
        if (weapon[1] == 0) {
            currentAction = 0;
        }
    }


    /**
     * Maps the equipped id to an action type. Id 5 is checked first and gives 7. Category 8 gives
     * 1 and category 32 gives 2. Category 16 ids 29..35 give 3..9; for example, id 31 gives 5.
     * Everything else, including no weapon, gives 0. getDamage, getRetaliation and getOffenseScore
     * branch on this value.
     */
    public final int getActionType() {
        if (currentAction == 5) {
            return 7;
        }
        byte bit = getCategoryBit(currentAction);
        if (bit == 8) {
            return 1;
        }
        if (bit == 32) {
            return 2;
        }
        if (bit == 16) {
            switch (currentAction) {
                case 29:
                    return 3;
                case 30:
                    return 4;
                case 31:
                    return 5;
                case 32:
                    return 6;
                case 33:
                    return 7;
                case 34:
                    return 8;
                case 35:
                    return 9;
                default:
                    return 0;
            }
        }
        return 0;
    }


    /**
     * Only jobs 3..12 are valid. Example: job 3 reads row 0 and job 12 reads row 9.
     */
    public static final byte[] getGrowthRates(int jobId) {
        return yearlyGrowthRates[jobId - 3];
    }


    /**
     * Returns candidate job ids, not stats. Jobs 0 and 1 give {3} and {4}. Job 2 gives {5, 6, 7,
     * 8}. Jobs 5..8 give {9}..{12}. Any other job gives null.
     */
    public static final byte[] createStartStats(int jobId) {
        byte[] statArray = null;
        switch (jobId) {
            case 0:
            case 1:
                statArray = new byte[1];
                statArray[0] = (byte) (jobId + 3);
                break;
            case 2:
                statArray = new byte[4];
                statArray[0] = (byte) (jobId + 3);
                statArray[1] = (byte) (jobId + 4);
                statArray[2] = (byte) (jobId + 5);
                statArray[3] = (byte) (jobId + 6);
                break;
            case 5:
            case 6:
            case 7:
            case 8:
                statArray = new byte[1];
                statArray[0] = (byte) (jobId + 4);
                break;
        }
        return statArray;
    }


    /**
     * Types 0, 1, 6, 7 and 8 pick their row directly, and other types fall back to a row chosen by
     * job. A held 54 adds 10 to columns 0..3 and a held 55 adds 10 to columns 4..6. Each works on
     * a clone, so the shared table stays unchanged. Example: type 101 with job 5 reads row 2, and
     * with 54 held it becomes {60,50,55,55,30,35,95,20}. With no matching row the result is null.
     */
    public static final byte[] getBaseStats(BattleUnit activeUnit, int type, int jobId) {
        byte[] bSkill = null;
        if (type == 0) {
            bSkill = unitSpecialtyBases[0];
        } else if (type == 1) {
            bSkill = unitSpecialtyBases[1];
        } else if (type == 6) {
            bSkill = unitSpecialtyBases[6];
        } else if (type == 7) {
            bSkill = unitSpecialtyBases[7];
        } else if (type == 8) {
            bSkill = unitSpecialtyBases[8];
        } else {
            switch (jobId) {
                case 0:
                case 3:
                    bSkill = unitSpecialtyBases[0];
                    break;
                case 1:
                case 4:
                    bSkill = unitSpecialtyBases[1];
                    break;
                case 2:
                case 5:
                case 9:
                    bSkill = unitSpecialtyBases[2];
                    break;
                case 6:
                case 10:
                    bSkill = unitSpecialtyBases[3];
                    break;
                case 7:
                case 11:
                    bSkill = unitSpecialtyBases[4];
                    break;
                case 8:
                case 12:
                    bSkill = unitSpecialtyBases[5];
                    break;
            }
        }
        int p = 0;
        // When called from generateRandomUnit, secondarySkills is still empty, because
        // initializeUnit has not run yet, so no bonus applies there.
        while (p < activeUnit.secondarySkills.size()) {
            byte[] secondarySkill = (byte[]) activeUnit.secondarySkills.elementAt(p);
            byte commonId = secondarySkill[0];
            if (commonId == 54) {
                bSkill = bSkill.clone();
                bSkill[0] = (byte) (bSkill[0] + 10);
                bSkill[1] = (byte) (bSkill[1] + 10);
                bSkill[2] = (byte) (bSkill[2] + 10);
                bSkill[3] = (byte) (bSkill[3] + 10);
            }
            if (commonId == 55) {
                bSkill = bSkill.clone();
                bSkill[4] = (byte) (bSkill[4] + 10);
                bSkill[5] = (byte) (bSkill[5] + 10);
                bSkill[6] = (byte) (bSkill[6] + 10);
            }
            ++p;
        }
        return bSkill;
    }


    /**
     * Inserts before the first entry whose id is greater than or equal to the new id, so a
     * duplicate goes in front of the existing copies. Example: for ids [1, 5, 9], adding 5 inserts
     * at index 1. The list is full at 40 entries, and the method then returns false.
     */
    public static final boolean addSortedEntry(int itemId) {
        int 
                n = BattleUnit.sortedEntries.size();
        if (n == 40) {
            return false;
        }
        byte index = -1;
        int i = 0;
        while (i < n) {
            byte[] existing = (byte[]) BattleUnit.sortedEntries.elementAt(i);
            if (itemId <= existing[0]) {
                index = (byte) i;
                break;
            }
            i++;
        }
        byte uses = (byte) BattleUnit.getItemUses((byte) itemId);
        byte[] entry = new byte[]{(byte) itemId, uses};
        if (index != -1) {
            BattleUnit.sortedEntries.insertElementAt(entry, index);
        } else {
            BattleUnit.sortedEntries.addElement(entry);
        }
        return true;
    }


    /**
     * Uses the same ordering rule as addSortedEntry, but stores the caller's array and returns its
     * new index. It returns -1 for null, for a full list, or for an id of 0 or less. When the id
     * is the largest, it is appended and the old size n is its index.
     */
    public static final byte insertSortedEntry(byte[] bsSkill) {
        if (bsSkill == null) {
            return -1;
        }
        int n = BattleUnit.sortedEntries.size();
        if (n == 40) {
            return -1;
        }
        byte itemId = bsSkill[0];
        if (itemId <= 0) {
            return -1;
        }
        byte index = -1;
        int i = 0;
        while (i < n) {
            byte[] existing = (byte[]) BattleUnit.sortedEntries.elementAt(i);
            if (itemId <= existing[0]) {
                index = (byte) i;
                break;
            }
            i++;
        }
        if (index != -1) {
            BattleUnit.sortedEntries.insertElementAt(bsSkill, index);
            return index;
        }
        BattleUnit.sortedEntries.addElement(bsSkill);
        return (byte) n;
    }


    /**
     * Matches only active units of the normal kind, so inactive or dead units do not occupy a cell
     * here. It returns the first hit in snapshot order, which heapSortUnits may have changed.
     */
    public static final BattleUnit findUnitAt(int x, int y) {
        BattleUnit unit = null;
        if (BattleUnit.unitSnapshot == null) {
            return null;
        }
        int n = BattleUnit.unitSnapshot.length;

        int i = 0;
        while (i < n) {
            unit = BattleUnit.unitSnapshot[i];
            if (unit != null && unit.gridX == x && unit.gridY == y && unit.kind == KIND_ALLY_NORMAL && unit.active) {
                return unit;
            }
            ++i;
        }
        return null;
    }

    /**
     * Code 1 returns HP. Code 8 returns 1 when the unit is inactive and 0 when it is active. Codes
     * 13 and 14 return the grid coordinates. A missing unit or an unknown code gives 999.
     */
    public static final int getUnitAttribute(int typeId, int attributeCode) {
        BattleUnit unit = BattleUnit.findById(typeId);
        if (unit == null) {
            return 999;
        }
        switch (attributeCode) {
            case 1:
                return unit.hp;
            case 8:
                if (unit.active) {
                    return 0;
                }
                return 1;
            case 13:
                return unit.gridX;
            case 14:
                return unit.gridY;
            default:
                return 999;
        }
    }


    /**
     * A missing unit or an unknown code changes nothing.
     */
    public static final void setUnitAttribute(int typeId, int attributeCode, int value) {
        BattleUnit unit = BattleUnit.findById(typeId);
        if (unit == null) {
            return;
        }
        switch (attributeCode) {


            case 1: {
                // Adds value to HP instead of setting it, in byte arithmetic. For example, -5
                // takes 5 HP off.
                unit.hp += value;
                return;
            }


            case 8: {

                // Only the value 1 deactivates the unit; any other value activates it.
                if (value == 1) {
                    unit.active = false;
                } else {
                    unit.active = true;
                }
                return;
            }


            case 14: {
                unit.gridY = (byte) value;
                // Grid cells are 24 pixels, so the pixel position is kept in step with the grid.
                // Example: value 5 gives pixelY 120.
                unit.pixelY = unit.gridY * 24;
                return;
            }


            case 13: {
                unit.gridX = (byte) value;
                unit.pixelX = unit.gridX * 24;
                return;
            }

            default:
                return;
        }

    }


    /**
     * Records the unit in focusUnit, so getFocusPixelX and getFocusPixelY follow it. It then moves
     * the playerUnit marker onto the unit's cell and scrolls there.
     */
    public static final void focusOn(BattleUnit unit) {
        if (unit == null) {
            return;
        }
        BattleUnit.focusUnit = unit;
        BattleUnit.playerUnit.gridX = BattleUnit.focusUnit.gridX;
        BattleUnit.playerUnit.gridY = BattleUnit.focusUnit.gridY;
        BattleUnit.playerUnit.pixelX = BattleUnit.playerUnit.gridX * 24;
        BattleUnit.playerUnit.pixelY = BattleUnit.playerUnit.gridY * 24;
        Game.scrollTo(BattleUnit.playerUnit.pixelX, BattleUnit.playerUnit.pixelY);
    }


    /**
     * Clearing focusUnit makes the getFocusPixel methods fall back to playerUnit's position.
     */
    public static final void setPlayerPosition(int x, int y) {
        BattleUnit.focusUnit = null;
        BattleUnit.playerUnit.gridX = (byte) x;
        BattleUnit.playerUnit.gridY = (byte) y;
        BattleUnit.playerUnit.pixelX = BattleUnit.playerUnit.gridX * 24;
        BattleUnit.playerUnit.pixelY = BattleUnit.playerUnit.gridY * 24;
        Game.scrollTo(BattleUnit.playerUnit.pixelX, BattleUnit.playerUnit.pixelY);
    }


    public static final void clearCursor() {
        setCursor(-1, -1);
    }

    /**
     * Coordinates are stored as bytes, so values outside -128..127 wrap.
     */
    public static final void setCursor(int x, int y) {
        BattleUnit.cursorX = (byte) x;
        BattleUnit.cursorY = (byte) y;
    }


    /**
     * A -1 on either axis alone counts as no cursor.
     */
    public static final boolean hasCursor() {
        if (BattleUnit.cursorX == -1 || BattleUnit.cursorY == -1) {
            return false;
        }
        return true;
    }


    /**
     * Reads the cursor without checking hasCursor. A cleared cursor would put both units at grid
     * -1, which is pixel -24. The heap sort afterwards restores pixelY order in unitSnapshot,
     * since the moved unit's row changed.
     */
    public static final void moveUnitToCursor(BattleUnit unit) {
        if (unit == null) {
            return;
        }
        BattleUnit.setUnitPosition(unit, BattleUnit.cursorX, BattleUnit.cursorY);
        BattleUnit.setUnitPosition(BattleUnit.playerUnit, BattleUnit.cursorX, BattleUnit.cursorY);
        BattleUnit.focusUnit = unit;
        Game.scrollTo(BattleUnit.playerUnit.pixelX, BattleUnit.playerUnit.pixelY);
        BattleUnit.heapSortUnits();
    }


    public static final void setUnitPosition(BattleUnit unit, int x, int y) {
        unit.gridX = (byte) x;
        unit.gridY = (byte) y;
        unit.pixelX = unit.gridX * 24;
        unit.pixelY = unit.gridY * 24;
    }


    /**
     * Follows focusUnit when one is set; otherwise it uses playerUnit's pixel position.
     */
    public static final int getFocusPixelX() {
        if (BattleUnit.focusUnit != null) {
            return BattleUnit.focusUnit.pixelX;
        }
        return BattleUnit.playerUnit.pixelX;
    }


    public static final int getFocusPixelY() {
        if (BattleUnit.focusUnit != null) {
            return BattleUnit.focusUnit.pixelY;
        }
        return BattleUnit.playerUnit.pixelY;
    }

    /**
     * Returns the next free runtime typeId in 74..89, reusing the id of a dead,
     * inactive unit if there is one; -1 if none is free.
     */
    private static final int findFreeId() {
        // The removed dead unit leaves units but stays in unitSnapshot until refreshUnitArray
        // runs, which spawnClone does at its end.
        for (int v = 74; v < 90; v++) {
            BattleUnit existing = BattleUnit.findById(v);
            if (existing == null) return v;
            if (!existing.active && existing.hp <= 0) {
                // Dead slot is reusable: remove it so we can insert the new one.
                units.removeElement(existing);
                return v;
            }
        }
        return -1;
    }


    /**
     * Does nothing if the source is null, if an active normal unit already occupies the target
     * cell, or if no id in 74..89 is free. The clone copies stats, job and equipment ids, but not
     * experience, HP or MP. initializeUnit then fills HP and MP from their maximums and rebuilds
     * the skill lists with full uses. The clone starts inactive with no flags set.
     */
    public static final void spawnClone(BattleUnit source, int x, int y) {
        if (source == null) {
            return;
        }
        if (findUnitAt(x, y) != null) {
            return;
        }
        int id = findFreeId();
        if (id == -1) {
            return;
        }
        BattleUnit clone = new BattleUnit(KIND_ALLY_NORMAL);
        clone.typeId = (byte) id;
        clone.gridX = (byte) x;
        clone.gridY = (byte) y;
        clone.active = false;
        clone.team = source.team;
        clone.jobId = source.jobId;
        clone.level = source.level;
        clone.ownerType = source.ownerType;
        clone.power = source.power;
        clone.agility = source.agility;
        clone.wisdom = source.wisdom;
        clone.endurance = source.endurance;
        clone.maxHp = source.maxHp;
        clone.luck = source.luck;
        clone.maxMp = source.maxMp;
        clone.currentAction = source.currentAction;
        clone.extraSkillA = source.extraSkillA;
        clone.extraSkillB = source.extraSkillB;
        clone.allowedMask = source.allowedMask;
        clone.statusFlags = 0;
        clone.buffFlag = 0;
        clone.technique = source.technique;
        clone.tempAttackBonus = source.tempAttackBonus;
        clone.tempDefenseBonus = source.tempDefenseBonus;
        clone.counterA = source.counterA;
        clone.counterB = source.counterB;
        BattleUnit.initializeUnit(clone);
        BattleUnit.units.addElement(clone);
        Battle.queueAction(0, 6, clone);
        // Refreshing the snapshot makes the clone visible to findById and findUnitAt.
        BattleUnit.refreshUnitArray();
    }


    /**
     * Reads unit records from the stream. A record whose typeId is already
     * present only updates that unit's position and restores it; otherwise
     * a new unit is initialized and added.
     */
    public static final void loadUnits(DataInputStream dis) throws Exception {
        BattleUnit unit = null;
        byte count = dis.readByte();
        for (int i = 0; i < count; i++) {
            unit = new BattleUnit(KIND_ALLY_NORMAL);
            unit.typeId = dis.readByte();
            unit.team = dis.readByte();
            unit.jobId = dis.readByte();
            unit.level = dis.readByte();
            unit.ownerType = dis.readByte();
            unit.power = dis.readByte();
            unit.agility = dis.readByte();
            unit.wisdom = dis.readByte();
            unit.endurance = dis.readByte();
            unit.maxHp = dis.readByte();
            unit.luck = dis.readByte();
            unit.maxMp = dis.readByte();
            unit.currentAction = dis.readByte();
            unit.extraSkillA = dis.readByte();
            unit.extraSkillB = dis.readByte();
            unit.allowedMask = dis.readInt();
            unit.statusFlags = dis.readByte();
            unit.active = dis.readBoolean();
            unit.gridX = dis.readByte();
            unit.gridY = dis.readByte();
            unit.buffFlag = dis.readByte();
            unit.technique = dis.readByte();
            unit.tempAttackBonus = dis.readByte();
            unit.tempDefenseBonus = dis.readByte();
            unit.counterA = dis.readByte();
            unit.counterB = dis.readByte();
            // The existence check runs against unitSnapshot, which is rebuilt only once, after the
            // whole loop.
            BattleUnit existing = BattleUnit.findById(unit.typeId);
            if (existing == null) {
                // New runtime unit: initialize and append.
                BattleUnit.initializeUnit(unit);
                BattleUnit.units.addElement(unit);
            } else {
                // Existing unit: take the new position and restore it.
                existing.gridX = unit.gridX;
                existing.gridY = unit.gridY;
                BattleUnit.updatePixelPosition(existing);
                // restoreUnit refills HP and MP, reactivates the unit and reverts its temporary
                // attack bonus.
                BattleUnit.restoreUnit(existing);
            }
        }
        BattleUnit.refreshUnitArray();
    }


    /**
     * Builds a random unit (typeId 101..104) around the given unit's level and
     * sets goldReward from its total value.
     */
    public static final BattleUnit generateRandomUnit(BattleUnit playerUnit) {
        BattleUnit.lastGeneratedUnit = null;
        BattleUnit adventuring = new BattleUnit(KIND_ALLY_NORMAL);
        // Level is drawn from player level - 1 to player level + 2 and floored at 0. Example:
        // player level 0 gives a draw from -1 to 2, and -1 becomes 0.
        byte level = randomInRange(playerUnit.level - 1, playerUnit.level + 2);
        adventuring.level = level;
        int jobId = 0;
        byte weaponId = 0;
        byte type = (byte) (100 + Game.random(1, 4));
        switch (type) {
            case 101:
                // Level 5 and above picks the advanced job of each pair: 5 and 9, 6 and 10, 8 and
                // 12, 7 and 11. The weapon comes from that type's pool, and every pool id falls in
                // a category the pair's mask allows.
                jobId = level < 5 ? 5 : 9;
                weaponId = randomWeaponPools[0][randomInRange(0, randomWeaponPools[0].length - 1)];
                break;
            case 102:
                jobId = level < 5 ? 6 : 10;
                weaponId = randomWeaponPools[1][randomInRange(0, randomWeaponPools[1].length - 1)];
                break;
            case 103:
                jobId = level < 5 ? 8 : 12;
                weaponId = randomWeaponPools[2][randomInRange(0, randomWeaponPools[2].length - 1)];
                break;
            case 104:
                jobId = level < 5 ? 7 : 11;
                weaponId = randomWeaponPools[3][randomInRange(0, randomWeaponPools[3].length - 1)];
                break;
            default:
                break;
        }

        adventuring.typeId = type;
        adventuring.jobId = (byte) jobId;
        adventuring.currentAction = weaponId;
        adventuring.allowedMask = BattleUnit.getJobActionMask((byte) jobId);
        // Types 101..104 are none of the direct row types, so getBaseStats chooses by job.
        // Example: jobs 5 and 9 read row 2.
        byte[] growth = BattleUnit.getBaseStats(adventuring, type, jobId);
        byte[] startStats = BattleUnit.jobBaseStats[jobId];

        int powerRoll = Game.random(-3, 0);
        int agilityRoll = Game.random(-2, 0);
        int wisdomRoll = Game.random(-2, 0);
        int enduranceRoll = Game.random(-2, 0);
        int luckRoll = Game.random(-5, 0);

        int power = startStats[0];
        int technique = startStats[1];
        int agility = startStats[2];
        int wisdom = startStats[3];
        int endurance = startStats[4];
        int luck = startStats[5];
        int maxHp = startStats[6];
        int maxMp = startStats[7];

        // Each stat is base + growth * level / 100 plus a random penalty, floored at 0. Example:
        // job 5 power 7, growth 50, level 4 gives 7 + 2 = 9, and a roll of -3 lowers it to 6.
        adventuring.power = (byte) (power + growth[0] * level / 100 + powerRoll);
        adventuring.power = adventuring.power < 0 ? 0 : adventuring.power;

        // Technique, max HP and max MP get no random penalty, and max MP has no floor.
        adventuring.technique = (byte) (technique + growth[1] * level / 100);
        adventuring.technique = adventuring.technique < 0 ? 0 : adventuring.technique;

        adventuring.agility = (byte) (agility + growth[2] * level / 100 + agilityRoll);
        adventuring.agility = adventuring.agility < 0 ? 0 : adventuring.agility;

        adventuring.wisdom = (byte) (wisdom + growth[3] * level / 100 + wisdomRoll);
        adventuring.wisdom = adventuring.wisdom < 0 ? 0 : adventuring.wisdom;

        adventuring.endurance = (byte) (endurance + growth[4] * level / 100 + enduranceRoll);
        adventuring.endurance = adventuring.endurance < 0 ? 0 : adventuring.endurance;

        adventuring.luck = (byte) (luck + growth[5] * level / 100 + luckRoll);
        adventuring.luck = adventuring.luck < 0 ? 0 : adventuring.luck;

        adventuring.maxHp = (byte) (maxHp + growth[6] * level / 100);
        adventuring.maxHp = adventuring.maxHp < 0 ? 0 : adventuring.maxHp;

        adventuring.maxMp = (byte) (maxMp + growth[7] * level / 100);

        adventuring.active = true;
        adventuring.ownerType = OWNER_TYPE_PLAYER;
        // initializeUnit builds the skill lists from currentAction and refills HP and MP. This
        // must happen before getTotalValue, which reads the equipped weapon. The unit is returned
        // without being added to units.
        BattleUnit.initializeUnit(adventuring);

        BattleUnit.goldReward = 1700 + BattleUnit.getTotalValue(adventuring);

        return adventuring;
    }


    /** Random value in [lower, upper], floored at 0. */
    public static final byte randomInRange(int lower, int upper) {
        // The draw is cast to byte before the floor, so values above 127 wrap.
        byte result = (byte) Game.random(lower, upper);
        return result <= 0 ? (byte) 0 : result;
    }


    /**
     * Only one unit with typeId 19 may exist. Because it is built with currentAction 0, it gets no
     * skills. The name "??" is set after initializeUnit, since that method would otherwise assign
     * the typeId-19 name.
     */
    public static final void spawnSpecialUnit(int x, int y, byte ownerType) {
        BattleUnit alreadyHere = findById(19);
        if (alreadyHere != null) {
            return;
        }
        BattleUnit unit = new BattleUnit(KIND_ALLY_NORMAL);
        unit.typeId = 19;
        unit.active = false;
        unit.ownerType = ownerType;
        unit.gridX = (byte) x;
        unit.gridY = (byte) y;
        BattleUnit.initializeUnit(unit);
        unit.displayName = "??";
        BattleUnit.units.addElement(unit);
        BattleUnit.refreshUnitArray();
    }


    /**
     * Rebuild the snapshot array from the unit list. Called after mutations.
     */
    public static final void refreshUnitArray() {
        BattleUnit.unitSnapshot = null;
        BattleUnit.unitSnapshot = new BattleUnit[BattleUnit.units.size()];
        // The new array is a fresh copy in list order, so any pixelY ordering from heapSortUnits
        // is lost and has to be redone.
        BattleUnit.units.copyInto(BattleUnit.unitSnapshot);
    }

    /**
     * Refills HP, reactivates the unit, then reverts the temporary attack bonus and refills MP
     * through clearTempBonus.
     */
    public static final void restoreUnit(BattleUnit unit) {
        unit.hp = unit.maxHp;
        unit.active = true;
        BattleUnit.clearTempBonus(unit);
    }

    /**
     * Revert the temporary attack bonus and restore the current MP.
     */
    public static final void clearTempBonus(BattleUnit unit) {
        // Zeroing the bonus after subtracting it means a second call does not lower power again.
        // Example: power 12 with a bonus of 3 becomes 9 once.
        if (unit.tempAttackBonus != 0) {
            unit.power = (byte) (unit.power - unit.tempAttackBonus);
            unit.tempAttackBonus = 0;
        }
        unit.mp = unit.maxMp;
    }

    /**
     * Initialize a loaded unit for gameplay.
     */
    public static final void initializeUnit(BattleUnit unit) {
        unit.hp = unit.maxHp;
        unit.mp = unit.maxMp;
        unit.updateDisplayName();
        unit.setJobName(unit.jobId);
        BattleUnit.setSpriteIcons(unit);
        unit.addPrimarySkill(unit.currentAction);
        // ids >= 41 are secondary items, lower ones primary
        if (unit.extraSkillB >= 41) {
            unit.addSecondarySkill(unit.extraSkillB);
        } else {
            unit.addPrimarySkill(unit.extraSkillB);
        }
        if (unit.extraSkillA >= 41) {
            unit.addSecondarySkill(unit.extraSkillA);
        } else {
            unit.addPrimarySkill(unit.extraSkillA);
        }
        // A weapon the mask forbids is unequipped, but its entry stays in primarySkills.
        if (!unit.hasAction(getCategoryBit(unit.currentAction))) {
            unit.currentAction = 0;
        }
        updateAnimations(unit);
        BattleUnit.updatePixelPosition(unit);
    }

    /**
     * Used by getEngagementRange to choose its level-difference formula. The comparison (byte) 152
     * matches a stored value of -104, and the 90..100 range is compared as a signed byte.
     */
    public final boolean isSpecialType() {
        if (typeId == 110 || typeId == (byte) 152) {
            return true;
        }
        if (typeId >= 90 && typeId <= 100) {
            return true;
        }
        return false;
    }

    /**
     * Update the display name based on typeId range.
     */
    public final void updateDisplayName() {
        // Text indices follow typeId: 0..8 map to 132..140, and 96..100 map to 145..149. A typeId
        // of 160 or more leaves the name unchanged. The byte field is read unsigned.
        int typeId = this.typeId & 0xFF;
        if (typeId < 9) {
            displayName = Text.get(typeId + 132);
        } else if (typeId < 20) {
            displayName = Text.get(141);
        } else if (typeId < 70) {
            if (Game.gameMode == 0) {
                displayName = Text.get(142);
            } else if (Game.gameMode == 7) {
                // In game mode 7, this range is named through currentAction, in the same way as
                // typeIds 140..159 further down.
                displayName = Text.get(currentAction + 166);
            } else {
                displayName = Text.get(144);
            }
        } else if (typeId < 90) {
            displayName = Text.get(144);
        } else if (typeId <= 100) {
            // Ids 90..95 also land here and map to 139..144.
            displayName = Text.get(145 + (typeId - 96));
        } else if (typeId == 101) {
            displayName = Text.get(150);
        } else if (typeId == 102) {
            displayName = Text.get(151);
        } else if (typeId == 103) {
            displayName = Text.get(152);
        } else if (typeId == 104) {
            displayName = Text.get(153);
        } else if (typeId < 140) {
            displayName = Text.get(143);
        } else if (typeId < 160) {
            displayName = Text.get(currentAction + 166);
        }
    }


    /**
     * Job 0 gives text 154 and job 12 gives text 166.
     */
    public final void setJobName(int jobId) {
        jobName = Text.get(jobId + 154);
    }

    /**
     * Set sprite/icon indices from typeId.
     */
    public static final void setSpriteIcons(BattleUnit a) {
        // The switch sees the signed byte, so typeIds of 128 and above arrive negative and fall to
        // default, which reads them unsigned. Except for case 0, cases 1..8 set only iconIndex.
        switch (a.typeId) {
            case 0:
                a.spriteIndex = 0;
                a.iconIndex = 0;
                break;
            case 1:
                a.iconIndex = 3;
                break;
            case 2:
                a.iconIndex = 8;
                break;
            case 3:
                a.iconIndex = 1;
                break;
            case 4:
                a.iconIndex = 9;
                break;
            case 5:
                a.iconIndex = 2;
                break;
            case 6:
                a.iconIndex = 10;
                break;
            case 7:
                a.iconIndex = 11;
                break;
            case 8:
                a.iconIndex = 12;
                break;
            case 97:
                a.spriteIndex = 4;
                a.iconIndex = 5;
                break;
            case 98:
                a.spriteIndex = 3;
                a.iconIndex = 5;
                break;
            case 100:
                a.spriteIndex = 5;
                a.iconIndex = 4;
                break;
            case 101:
            case 102:
            case 103:
            case 104:
                // Each generated unit gets one of two icon indices at random.
                a.iconIndex = (byte) Game.random(6, 7);
                break;
            default:
                // Infer iconIndex from type ranges; the byte field is read unsigned.
                int typeId = a.typeId & 0xFF;
                if (typeId < 20) {
                    a.iconIndex = 1;
                    // Typeid 19, the unit built by spawnSpecialUnit, is the only default-range id
                    // that gets a spriteIndex.
                    if (typeId == 19) {
                        a.spriteIndex = 1;
                    }
                } else if (typeId < 50) {
                    a.iconIndex = 7;
                } else if (typeId < 70) {
                    a.iconIndex = 6;
                } else if (typeId < 80) {
                    a.iconIndex = 7;
                } else if (typeId < 90) {
                    a.iconIndex = 6;
                } else {
                    a.iconIndex = 7;
                }
                break;
        }
    }

    /**
     * Returns the category bit for the given item id
     *   0 -> -1
     *   1..9 -> 0x01
     *   10..15 -> 0x02
     *   16..21 -> 0x04
     *   22..28 -> 0x08
     *   29..35 -> 0x10
     *   36..40 -> 0x20
     *   41..56 -> 0x40
     *   57..max -> -1
     */
    public static final byte getCategoryBit(byte itemId) {
        // The -1 results have every bit set as an int, so mask tests against them succeed for any
        // nonzero mask. See hasAction.
        if (itemId <= 0) return -1;
        if (itemId <= 9) return 1;
        if (itemId <= 15) return 2;
        if (itemId <= 21) return 4;
        if (itemId <= 28) return 8;
        if (itemId <= 35) return 16;
        if (itemId <= 40) return 32;
        if (itemId <= 56) return 64;
        return -1; // itemId >= 57
    }

    /**
     * Picks attackAnim and defenseAnim for the unit's current action and job.
     */
    public static final void updateAnimations(BattleUnit unit) {
        byte category = getCategoryBit(unit.currentAction);
        if ((BattleUnit.getJobActionMask(unit.jobId) & category) == 0) {
            unit.attackAnim = null;
            return;
        }

        switch (category) {
            case 1:
                if (unit.ownerType == OWNER_TYPE_PLAYER) {
                    unit.attackAnim = Game.attackAnims[3];
                } else {
                    unit.attackAnim = Game.attackAnims[2];
                }
                if (unit.jobId == 8 || unit.jobId == 12) {
                    unit.defenseAnim = Game.defenseAnims[1];
                } else {
                    unit.defenseAnim = Game.defenseAnims[0];
                }
                break;
            case 2:
                if (unit.ownerType == OWNER_TYPE_PLAYER) {
                    unit.attackAnim = Game.attackAnims[5];
                } else {
                    unit.attackAnim = Game.attackAnims[4];
                }
                if (unit.jobId == 8 || unit.jobId == 12) {
                    unit.defenseAnim = Game.defenseAnims[2];
                }
                break;
            case 4:
                if (unit.ownerType == OWNER_TYPE_PLAYER) {
                    unit.attackAnim = Game.attackAnims[1];
                } else {
                    unit.attackAnim = Game.attackAnims[0];
                }
                if (unit.jobId == 5 || unit.jobId == 9) {
                    unit.defenseAnim = Game.defenseAnims[3];
                }
                break;
            default:
                unit.attackAnim = null;
                break;
        }
    }


    /**
     * Returns a unit category index for the unit's job; typeId 100 has its own.
     */
    public static final int getJobCategory(BattleUnit unit) {
        if (unit.typeId == 100) {
            return 6;
        }
        switch (unit.jobId) {
            case 0:
            case 2:
            case 3:
                return 0;
            case 1:
            case 4:
                return 1;
            case 5:
            case 9:
                return 2;
            case 6:
            case 10:
                return 3;
            case 7:
            case 11:
                return 4;
            case 8:

            case 12:
                return 5;
            default:
                return -1;
        }
    }

    /**
     * Convert gridX/gridY to pixelX/pixelY.
     * Each grid cell is 24 pixels
     */
    public static final void updatePixelPosition(BattleUnit unit) {
        unit.pixelX = unit.gridX * 24;
        unit.pixelY = unit.gridY * 24;
    }

    /**
     * Adds power and weapon power, doubled when boosted. Example: power 7 with id 1 (power 6)
     * gives 13, or 26 with boost. No weapon gives 0.
     */
    public static final int getPhysicalPower(BattleUnit activeUnit, boolean boost) {
        if (activeUnit.currentAction == 0) {
            return 0;
        }
        int attack = activeUnit.power + BattleUnit.getItemPower(activeUnit.currentAction);
        if (boost) {
            attack *= 2;
        }
        return attack;
    }


    /**
     * Ids 36..40 (category 32) use endurance + 10 in place of item power. Example: endurance 11
     * gives 21. Other weapons add endurance, item power and the terrain bonus. Both results are
     * doubled when boosted.
     */
    public static final int getMagicPower(BattleUnit activeUnit, boolean boost) {
        if (activeUnit.currentAction == 0) {
            return 0;
        }
        if (BattleUnit.getCategoryBit(activeUnit.currentAction) == 32) {
            int attack = activeUnit.endurance + 10;
            if (boost) {
                attack *= 2;
            }
            return attack;
        }
        int attack = activeUnit.endurance + BattleUnit.getItemPower(activeUnit.currentAction) + getTerrainBonus();
        if (boost) {
            attack *= 2;
        }
        return attack;
    }


    /**
     * Always computes the unboosted value. Action types 0 and 1 use physical power and every other
     * type uses magic power.
     */
    public static final int getDamage(BattleUnit activeUnit, boolean boost) {
        int attack = 0;
        int actionType = activeUnit.getActionType();
        switch (actionType) {
            case 0:
            case 1:
                attack = BattleUnit.getPhysicalPower(activeUnit, false);
                break;
            case 2:
                attack = BattleUnit.getMagicPower(activeUnit, false);
                break;
            default:
                attack = BattleUnit.getMagicPower(activeUnit, false);
                break;
        }
        return attack;
    }


    /**
     * Serves as the defense term in getDamageDealt. getSpecialBonus adds 10 when the unit holds id
     * 19.
     */
    public static final int getIntellectTotal(BattleUnit activeUnit) {
        return activeUnit.wisdom + getSpecialBonus(activeUnit);
    }


    /**
     * Halves endurance with a shift. Example: 11 gives 5, plus the terrain bonus.
     */
    public static final int getSpiritDefense(BattleUnit attacker) {
        return (attacker.endurance >> 1) + getTerrainBonus();
    }


    /**
     * Adds technique, weapon accuracy and the experience bonus. Any total of 100 or more becomes
     * 99. Player-owned units at 10 or below drop to 0. Example: technique 7, id 4 (accuracy 25)
     * and experience 30 give 35.
     */
    public static final int getAccuracy(BattleUnit attacker) {
        int hitRate = attacker.technique + BattleUnit.getItemAccuracy(attacker.currentAction) + getExperienceBonus(attacker) + getTerrainBonus();
        if (hitRate >= 100) {
            hitRate = 99;
        }
        if (attacker.ownerType == OWNER_TYPE_PLAYER && hitRate <= 10) {
            hitRate = 0;
        }
        return hitRate;
    }


    /**
     * Counts technique three times, capped at 220. Example: technique 7 with id 1 gives 21 + 75 =
     * 96. getHitChance uses this value, not getAccuracy.
     */
    public static final int getCriticalRate(BattleUnit attacker) {
        int critRate = attacker.technique * 3 + BattleUnit.getItemCritical(attacker.currentAction) + getExperienceBonus(attacker) + getTerrainBonus();
        if (critRate > 220) {
            critRate = 220;
        }
        return critRate;
    }


    /**
     * Can go negative. Example: agility 9 with id 1 (weight 4) gives 5.
     */
    public static final int getSpeedAfterWeight(BattleUnit unit) {
        return unit.agility - BattleUnit.getItemWeight(unit.currentAction);
    }


    /**
     * Clamped to 0..210. Example: speed 5 and luck 4 give 14 plus the terrain avoid value.
     */
    public static final int getDodgeRate(BattleUnit unit) {
        int dodgeRate = BattleUnit.getSpeedAfterWeight(unit) * 2 + unit.luck + Game.terrainAvoid(Game.terrainAt(unit.gridX, unit.gridY));
        if (dodgeRate > 210) {
            dodgeRate = 210;
        }
        if (dodgeRate <= 0) {
            dodgeRate = 0;
        }
        return dodgeRate;
    }


    /**
     * Needs a lead of at least 5. Example: speeds 10 and 5 give true, but 10 and 6 give false. A
     * null on either side gives false.
     */
    public static final boolean isFasterThan(BattleUnit unit1, BattleUnit unit2) {
        if (unit1 == null) {
            return false;
        }
        if (unit2 == null) {
            return false;
        }
        if (BattleUnit.getSpeedAfterWeight(unit1) - BattleUnit.getSpeedAfterWeight(unit2) >= 5) {
            return true;
        }
        return false;
    }


    /**
     * Critical rate minus dodge rate, clamped to 0..100. Example: 96 - 14 = 82. A null unit gives
     * -1.
     */
    public static final int getHitChance(BattleUnit attacker, BattleUnit defender) {
        if (attacker == null) {
            return -1;
        }
        if (defender == null) {
            return -1;
        }
        int hitChance = BattleUnit.getCriticalRate(attacker) - BattleUnit.getDodgeRate(defender);
        if (hitChance >= 100) {
            hitChance = 100;
        }
        if (hitChance <= 0) {
            hitChance = 0;
        }
        return hitChance;
    }


    /**
     * Physical power minus the defender's intellect total. Example: 13 against wisdom 5 deals 8. A
     * null unit gives -1.
     */
    public static final int getDamageDealt(BattleUnit attacker, BattleUnit defender, boolean boost) {
        if (attacker == null) {
            return -1;
        }
        if (defender == null) {
            return -1;
        }
        int dmg = BattleUnit.getPhysicalPower(attacker, boost) - BattleUnit.getIntellectTotal(defender);
        if (dmg <= 0) {
            // Minimum damage: a normal hit always deals at least 1 HP.
            dmg = 1;
        }
        return dmg;
    }


    /**
     * Magic power minus spirit defense, floored at 0. A defender with typeId 100 always takes 0.
     */
    public static final int getCounterDamage(BattleUnit attacker, BattleUnit defender, boolean boost) {
        if (attacker == null) {
            return -1;
        }
        if (defender == null) {
            return -1;
        }
        int dmg = BattleUnit.getMagicPower(attacker, boost) - BattleUnit.getSpiritDefense(defender);
        if (dmg <= 0) {
            dmg = 0;
        }
        if (defender.typeId == 100) {
            dmg = 0;
        }
        return dmg;
    }


    /**
     * A negative result is HP lost by the defender. Type 2 returns a positive amount of endurance
     * + 10, doubled on the first attack. TypeId 100 loses at most 10 per attack and typeId 98 at
     * most 20. isFirstAttack doubles the damage through the boost flag.
     */
    public static final int getRetaliation(BattleUnit attacker, BattleUnit defender, boolean isFirstAttack) {
        if (attacker == null) {
            return -1;
        }
        if (defender == null) {
            return -1;
        }
        int actionType = attacker.getActionType();
        int retaliation = 0;
        switch (actionType) {
            case 0:
            case 1:
                retaliation = -BattleUnit.getDamageDealt(attacker, defender, isFirstAttack);
                break;
            case 2:
                retaliation = attacker.endurance + 10;
                if (isFirstAttack) {
                    retaliation *= 2;
                }
                break;
            default:
                retaliation = -BattleUnit.getCounterDamage(attacker, defender, isFirstAttack);
                break;
        }
        if (defender.typeId == 100 && retaliation < -10) {
            retaliation = -10;
        }
        if (defender.typeId == 98 && retaliation < -20) {
            retaliation = -20;
        }
        return retaliation;
    }


    /**
     * Jobs 1 and 4 always get 15.
     */
    public static final int getEngagementRange(BattleUnit viewer, BattleUnit target, boolean compareLevels) {
        if (viewer.jobId == 1 || viewer.jobId == 4) {
            return 15;
        }
        int range = 0;
        int levelDiff = 0;
        if (!compareLevels) {
            // Range falls as level rises. Level 0 gives 15, levels 12..15 give 1 and levels 16..19
            // give 0. A negative level or level 20 and up takes the default of 1.
            switch (viewer.level + 1) {
                case 1:
                    range = 15;
                    break;
                case 2:
                    range = 13;
                    break;
                case 3:
                    range = 11;
                    break;
                case 4:
                    range = 10;
                    break;
                case 5:
                    range = 8;
                    break;
                case 6:
                    range = 8;
                    break;
                case 7:
                    range = 7;
                    break;
                case 8:
                    range = 7;
                    break;
                case 9:
                    range = 6;
                    break;
                case 10:
                    range = 5;
                    break;
                case 11:
                    range = 4;
                    break;
                case 12:
                    range = 3;
                    break;
                case 13:
                    range = 1;
                    break;
                case 14:
                    range = 1;
                    break;
                case 15:
                    range = 1;
                    break;
                case 16:
                    range = 1;
                    break;
                case 17:
                    range = 0;
                    break;
                case 18:
                    range = 0;
                    break;
                case 19:
                    range = 0;
                    break;
                case 20:
                    range = 0;
                    break;
                default:
                    range = 1;
                    break;
            }


        } else if (target.isSpecialType()) {
            // Against a special-type target, range is 50 plus 5 per level the target is above the
            // viewer, kept within 30..100. Example: target 3 levels higher gives 65.
            levelDiff = 50 + 5 * (target.level - viewer.level);
            range = Math.max(levelDiff, 30);
            if (range > 100) {
                range = 100;
            }
        } else {
            levelDiff = target.level - viewer.level;
            // Against a lower-level target, range drops 10 per level and is floored at 10.
            // Example: 2 levels lower gives 10, and 3 lower gives 0, floored to 10.
            if (levelDiff >= 0) {
                range = Math.max(30 + 5 * levelDiff, 10);
            } else {
                range = Math.max(30 + 10 * levelDiff, 10);
            }
            if (range > 100) {
                range = 100;
            }
        }
        // The doubling comes after the 100 cap, so action 7 can reach 200.
        if (viewer.isAction7()) {
            range *= 2;
        }
        return range;
    }


    public static final int getTerrainBonus() {


        return 0;
    }


    /**
     * One point per 10 experience, capped at 99. Example: 250 gives 25.
     */
    public static final int getExperienceBonus(BattleUnit attacker) {
        int bonus = attacker.experience / 10;
        if (bonus >= 99) {
            bonus = 99;
        }
        return bonus;
    }


    /**
     * Only weapon id 19 grants the 10-point bonus.
     */
    public static final int getSpecialBonus(BattleUnit unit) {
        int bonus = 0;

        if (unit.currentAction == 19) {
            bonus = 10;
        }
        return bonus;
    }

    // ---- Unit sort: heap sort of unitSnapshot by pixelY ----


    public static final void heapSortUnits() {
        // Sorts unitSnapshot by ascending pixelY in place, using a max-heap and repeated
        // extraction. Equal rows can swap places. unitSnapshot must be non-null; an empty array
        // leaves both loops idle.
        int n = BattleUnit.unitSnapshot.length;
        for (int i = n / 2 - 1; i >= 0; --i) {
            BattleUnit.siftDownUnit(i, n - 1);
        }
        for (int j = n - 1; j > 0; --j) {
            BattleUnit tmp = BattleUnit.unitSnapshot[0];
            BattleUnit.unitSnapshot[0] = BattleUnit.unitSnapshot[j];
            BattleUnit.unitSnapshot[j] = tmp;
            BattleUnit.siftDownUnit(0, j - 1);
        }
    }

    /**
     * The end index is inclusive. The root is held aside while the larger child moves up, and is
     * written once where the heap order holds.
     */
    public static final void siftDownUnit(int start, int end) {
        BattleUnit root = BattleUnit.unitSnapshot[start];
        int child = 2 * start + 1;
        while (child <= end) {
            if (child < end) {
                // Takes the larger of the two children so the parent ends up larger than both.
                if (BattleUnit.unitSnapshot[child].pixelY < BattleUnit.unitSnapshot[child + 1].pixelY) {
                    ++child;
                }
            }
            if (root.pixelY >= BattleUnit.unitSnapshot[child].pixelY) {
                break;
            }
            BattleUnit.unitSnapshot[start] = BattleUnit.unitSnapshot[child];
            start = child;
            child = 2 * start + 1;
        }
        BattleUnit.unitSnapshot[start] = root;
    }

    /**
     * Returns the list of {itemId, uses} entries for the given job, or the
     * fixed list when onlyLearnable is set; null for an unknown job.
     */
    public static final Vector getJobSkillList(byte jobId, boolean onlyLearnable) {
        // Each call builds a fresh Vector of {id, uses} pairs with full uses, and these lists mix
        // primary and secondary ids. Jobs 10..12 and unknown jobs get null unless onlyLearnable is
        // set.
        byte[] learnableItems = {6, 7, 8, 14, 19, 20, 27, 35, 38, 39, 40, 50, 54, 55, 56};
        byte[] job0Items = {41, 1, 10, 16, 22};
        byte[] job1Items = {41, 1, 2, 10, 13, 16, 17, 22, 23, 29, 36};
        byte[] job2Items = {41, 42, 1, 2, 3, 10, 11, 13, 16, 17, 18, 22, 23, 24, 29, 30, 36};
        byte[] job3Items = {41, 42, 1, 2, 3, 4, 5, 10, 11, 12, 13, 16, 17, 18, 22, 23, 24, 26, 29, 30, 31, 32, 36, 37};
        byte[] jobs4And5Items = {41, 42, 1, 2, 3, 4, 5, 9, 10, 11, 12, 13, 15, 16, 17, 18, 21, 22, 23, 24, 25, 26, 28, 29, 30, 31, 32, 36, 37};
        byte[] jobs6And7Items = {41, 42, 1, 2, 3, 4, 5, 9, 10, 11, 12, 13, 15, 16, 17, 18, 21, 22, 23, 24, 25, 26, 28, 29, 30, 31, 32, 33, 36, 37};
        byte[] jobs8And9Items = {42, 6, 1, 2, 3, 4, 5, 7, 8, 9, 12, 14, 15, 19, 20, 21, 26, 27, 28, 31, 33, 34, 35, 37, 38, 39, 40, 50, 54, 55, 56};

        byte[] source = null;
        if (onlyLearnable) {
            source = learnableItems;
        } else {
            switch (jobId) {
                case 0:
                    source = job0Items;
                    break;
                case 1:
                    source = job1Items;
                    break;
                case 2:
                    source = job2Items;
                    break;
                case 3:
                    source = job3Items;
                    break;
                case 4:
                case 5:
                    source = jobs4And5Items;
                    break;
                case 6:
                case 7:
                    source = jobs6And7Items;
                    break;
                case 8:
                case 9:
                    source = jobs8And9Items;
                    break;
            }
        }

        if (source == null) {
            return null;
        }
        Vector result = new Vector(source.length);
        for (int s = 0; s < source.length; s++) {
            byte[] skill = new byte[2];
            skill[0] = source[s];
            skill[1] = (byte) BattleUnit.getItemUses(source[s]);
            result.addElement(skill);
        }
        return result;
    }

    /**
     * Without clearAll, only the four unit references are cleared; the roster and sorted entries
     * stay. The full reset also sets bestScore to 3000.
     */
    public static final void clearAllUnits(boolean clearAll) {
        if (clearAll) {
            // Full reset: remove all units and reset sorted entries.
            BattleUnit.units.removeAllElements();
            BattleUnit.unitSnapshot = null;
            BattleUnit.sortedEntries.removeAllElements();
            BattleUnit.bestScore = 3000;
        }
        // Always clear unit references.
        BattleUnit.selectedUnit = null;
        BattleUnit.activeUnit = null;
        BattleUnit.focusUnit = null;
        BattleUnit.hoverUnit = null;
        // System.gc only requests a collection; it does not force one.
        System.gc();
    }


    /**
     * Looks at active normal units within Manhattan distance 5 of the cell. An allied unit adds
     * its value minus 2 per step, and any other unit subtracts its value but adds 2 per step.
     * Example: an ally worth 100 at distance 2 adds 96, and a foe worth 80 at distance 3 subtracts
     * 74.
     */
    public static final int evaluateArea(BattleUnit activeUnit, int x, int y) {
        if (activeUnit == null) {
            return 0;
        }
        int score = 0;
        int totalValue = 0;
        int count = BattleUnit.units.size();
        for (int i = 0; i < count; ++i) {
            BattleUnit unit = (BattleUnit) BattleUnit.units.elementAt(i);
            if (unit.kind != KIND_ALLY_NORMAL || !unit.active) {
                continue; // Filter: alive regular units only.
            }
            int dist = Math.abs(unit.gridX - x) + Math.abs(unit.gridY - y);
            if (dist > 5) {
                continue;
            }
            totalValue = BattleUnit.getTotalValue(unit);
            boolean allied = Game.isAllied(activeUnit, unit);
            if (allied) {
                score += totalValue;
                score -= dist * 2;
            } else {
                score -= totalValue;
                score += dist * 2;
            }
        }


        // terrain types 6 and 7 add a bonus
        if (Game.terrainAt(x, y) == 6) {
            score += 15;
        }
        if (Game.terrainAt(x, y) == 7) {
            score += 25;
        }
        return score;
    }


    /**
     * Sums maxHp, maxMp and the three derived scores, so weapon, speed and dodge all raise the
     * value. generateRandomUnit adds this to its gold reward.
     */
    public static final int getTotalValue(BattleUnit attacker) {
        return attacker.maxHp + BattleUnit.getOffenseScore(attacker) + BattleUnit.getMagicScore(attacker) + BattleUnit.getSpiritScore(attacker) + attacker.maxMp;
    }


    /**
     * Action type 2 scores 0. Otherwise damage times 3 is scaled in turn by critical rate, speed,
     * action type, special bonuses and accuracy, with integer division at each step. Example:
     * damage 13 and crit 96 give 39 * 98 / 100 = 38. Speed 5 then gives 39, and accuracy 35 gives
     * 52.
     */
    private static final int getOffenseScore(BattleUnit attacker) {
        int score = 0;
        int damage = BattleUnit.getDamage(attacker, false);
        int actionType = attacker.getActionType();
        if (actionType == 2) {
            return 0;
        }
        score = damage * 3 * (BattleUnit.getCriticalRate(attacker) / 2 + 50) / 100;
        score = score * (BattleUnit.getSpeedAfterWeight(attacker) + 100) / 100;
        // Action types 3..9 score 20% more than plain weapons.
        if (actionType >= 3 && actionType <= 9) {
            score = score * 12 / 10;
        }
        if (attacker.isSpecialSkill(attacker.currentAction)) {
            score = score * 15 / 10;
        }
        if (attacker.isSpecialAction()) {
            score = score * 13 / 10;
        }
        score = score * (BattleUnit.getAccuracy(attacker) + 100) / 100;
        return score;
    }


    /**
     * Intellect total times 3, scaled by half the dodge rate and by speed. Example: wisdom 5 gives
     * 15, dodge 14 gives 16, and speed 5 leaves 16.
     */
    private static final int getMagicScore(BattleUnit defender) {
        int score = 0;
        score = BattleUnit.getIntellectTotal(defender) * 3;
        score = score * (BattleUnit.getDodgeRate(defender) / 2 + 100) / 100;
        score = score * (BattleUnit.getSpeedAfterWeight(defender) + 100) / 100;
        return score;
    }


    /**
     * Follows the same scaling as getMagicScore, starting from spirit defense. Example: endurance
     * 11 gives 5 * 3 = 15 before scaling.
     */
    private static final int getSpiritScore(BattleUnit defender) {
        int score = 0;
        score = BattleUnit.getSpiritDefense(defender) * 3;
        score = score * (BattleUnit.getDodgeRate(defender) / 2 + 100) / 100;
        score = score * (BattleUnit.getSpeedAfterWeight(defender) + 100) / 100;
        return score;
    }

}
