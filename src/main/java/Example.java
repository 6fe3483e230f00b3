/*
 * Writes three unit records into a byte stream with writeUnit and loads them with
 * BattleUnit.loadUnits. It then prints the units, previews the fighter against the enemy, uses the
 * fighter's potion twice and spawns a clone. main sets the map and clears the units before
 * loading. It points activeUnit and Battle's attacker and defender at the fighter before useItem,
 * and calls Battle.update after spawnClone.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Does the game's part around BattleUnit: loads three units, previews a fight, heals with an
 * item and spawns a clone.
 */
public final class Example {

    // One record in the order loadUnits reads it: typeId, team, jobId, level, ownerType, power,
    // agility, wisdom, endurance, maxHp, luck, maxMp, currentAction, extraSkillA, extraSkillB,
    // the int allowedMask, statusFlags, active, then gridX, gridY, buffFlag, technique,
    // tempAttackBonus, tempDefenseBonus, counterA, counterB.
    public static final void writeUnit(DataOutputStream out, int[] head, boolean active, int[] tail) throws Exception {
        // Each record is 29 bytes: 15 single bytes, the 4-byte mask, a zero statusFlags byte, the
        // active byte and 8 tail bytes. head needs at least 15 entries and tail at least 8, and
        // writeByte keeps only the low 8 bits of each int.
        for (int i = 0; i < 15; i++) {
            out.writeByte(head[i]);
        }
        // The mask is derived from the job in head[2], so the allowedMask that is read back always
        // matches the unit's job.
        out.writeInt(BattleUnit.getJobActionMask((byte) head[2]));
        out.writeByte(0);
        out.writeBoolean(active);
        for (int i = 0; i < 8; i++) {
            out.writeByte(tail[i]);
        }
    }

    public static final void printUnit(BattleUnit unit) {
        // If Text.get finds no entry at 166 plus the item id, StringBuffer appends the word null
        // instead.
        System.out.println(new StringBuffer().append(unit.displayName).append(" the ").append(unit.jobName)
                .append(": HP ").append(unit.hp).append("/").append(unit.maxHp)
                .append(", item ").append(Text.get(166 + unit.currentAction))
                .append(", cell ").append(unit.gridX).append(",").append(unit.gridY).toString());
    }

    public static void main(String[] args) throws Exception {
        Game.map = new byte[][]{{0, 0, 1, 1, 0}, {0, 0, 0, 6, 0}, {2, 0, 0, 7, 0}, {0, 0, 3, 0, 0}};
        BattleUnit.clearAllUnits(true);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The leading byte is the record count, matching the three records written below.
        out.writeByte(3);
        // A fighter with a short sword and a potion, and a mage with fire: team 0, the player's.
        writeUnit(out, new int[]{0, 0, 5, 3, 2, 8, 9, 5, 2, 30, 4, 4, 1, 41, 0}, true, new int[]{1, 1, 0, 7, 0, 0, 0, 0});
        writeUnit(out, new int[]{1, 0, 6, 2, 2, 3, 6, 4, 9, 22, 5, 6, 29, 0, 0}, true, new int[]{0, 2, 0, 6, 0, 0, 0, 0});
        // An enemy lancer with a pike: team 1.
        writeUnit(out, new int[]{20, 1, 8, 3, 0, 9, 5, 6, 1, 28, 3, 4, 10, 0, 0}, true, new int[]{3, 1, 0, 5, 0, 0, 0, 0});
        BattleUnit.loadUnits(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

        for (int i = 0; i < BattleUnit.units.size(); i++) {
            printUnit((BattleUnit) BattleUnit.units.elementAt(i));
        }

        BattleUnit fighter = BattleUnit.findById(0);
        // The enemy's tail puts it at cell 3,1, which is terrain type 6 in this map (map[1][3]).
        BattleUnit enemy = BattleUnit.findUnitAt(3, 1);
        System.out.println(new StringBuffer().append("\n").append(fighter.displayName).append(" against ").append(enemy.displayName)
                .append(": hit chance ").append(BattleUnit.getHitChance(fighter, enemy))
                .append(", damage dealt ").append(BattleUnit.getDamageDealt(fighter, enemy, false))
                .append(", retaliation ").append(BattleUnit.getRetaliation(enemy, fighter, false))
                .append(", faster: ").append(BattleUnit.isFasterThan(fighter, enemy)).toString());

        // With maxHp 30 the potion takes HP from 25 to 30 and leaves 2 uses. The second use is
        // refused at full HP, and Battle.message then reads HP is already full., as job7UsesItems
        // expects.
        fighter.hp = 25;
        BattleUnit.activeUnit = fighter;
        Battle.attacker = fighter;
        Battle.defender = fighter;
        byte[] potion = (byte[]) fighter.secondarySkills.elementAt(0);
        System.out.println(new StringBuffer().append("\n").append(fighter.displayName).append(" uses a ").append(Text.get(166 + potion[0]))
                .append(": HP ").append(fighter.hp).toString());
        fighter.useItem(potion);
        System.out.println(new StringBuffer().append("after: HP ").append(fighter.hp).append(", uses left ").append(potion[1]).toString());
        fighter.useItem(potion);
        System.out.println(new StringBuffer().append("used again: ").append(Battle.message).toString());

        BattleUnit.spawnClone(fighter, 2, 1);
        BattleUnit clone = BattleUnit.findUnitAt(2, 1);
        // spawnClone only queues the clone's arrival, so findUnitAt cannot see it yet and this
        // prints false.
        System.out.println(new StringBuffer().append("\nclone spawned at 2,1, on the field: ").append(clone != null).toString());
        // update starts the queued action 6, which activates the clone, so the next check prints
        // true.
        Battle.update();
        clone = BattleUnit.findUnitAt(2, 1);
        System.out.println(new StringBuffer().append("after Battle.update(), on the field: ").append(clone != null).toString());
        printUnit(clone);
    }
}
