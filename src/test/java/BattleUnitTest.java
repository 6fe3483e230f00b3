/*
 * Tests BattleUnit by loading units from the same byte records that Example.writeUnit builds, then
 * checking the results and the Game and Battle state they change. Units, the lookup array, the map
 * and Battle's queue are all static, so reset clears them before each test. The tests pin exact
 * numbers for loading, spawning, flags, tables, item use, class change, combat preview, area
 * scoring, draw order, camera and script attributes. A change to any formula or table therefore
 * shows up as a changed expectation.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class BattleUnitTest {

    @Before
    public void reset() {
        // Static state survives between tests, so every value a test sets is put back here;
        // clearAllUnits(true) also empties the typeId lookup, as job1 shows.
        BattleUnit.clearAllUnits(true);
        Game.map = null;
        Game.gameMode = 0;
        Game.turnNumber = 0;
        Game.selectedOption = 0;
        Battle.queue.removeAllElements();
        Battle.message = null;
    }

    // Loads one unit, owned by the player, level 3, with power 8, agility 9, wisdom 5, endurance 2,
    // maxHp 30, luck 4, maxMp 4 and technique 10.
    private static BattleUnit load(int typeId, int team, int jobId, int action, int extraA, int x, int y) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        Example.writeUnit(out, new int[]{typeId, team, jobId, 3, 2, 8, 9, 5, 2, 30, 4, 4, action, extraA, 0}, true,
                new int[]{x, y, 0, 10, 0, 0, 0, 0});
        BattleUnit.loadUnits(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return BattleUnit.findById(typeId);
    }

    @Test
    public void job1LoadsUnitsFromTheStream() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(2);
        Example.writeUnit(out, new int[]{0, 0, 5, 3, 2, 8, 9, 5, 2, 30, 4, 4, 1, 41, 16}, true, new int[]{1, 2, 0, 7, 0, 0, 0, 0});
        Example.writeUnit(out, new int[]{20, 1, 8, 2, 0, 9, 5, 6, 1, 28, 3, 6, 10, 0, 0}, true, new int[]{3, 1, 0, 5, 0, 0, 0, 0});
        BattleUnit.loadUnits(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

        // hero carries action 1, extraSkillA 41 and extraSkillB 16. The expectations show 16
        // joining the equipped 1 as a second primary skill, while 41 becomes the first secondary
        // skill.
        assertEquals(2, BattleUnit.units.size());
        BattleUnit hero = BattleUnit.findById(0);
        assertEquals("Aldo", hero.displayName);
        assertEquals("Fighter", hero.jobName);
        assertEquals(30, hero.hp);
        assertEquals(4, hero.mp);
        // Pixels are 24 per cell, so gridX 1 and gridY 2 give 24 and 48.
        assertEquals(24, hero.pixelX);
        assertEquals(48, hero.pixelY);
        assertEquals(2, hero.primarySkills.size());
        assertEquals(41, ((byte[]) hero.secondarySkills.elementAt(0))[0]);
        assertSame(Game.attackAnims[3], hero.attackAnim);
        assertSame(Game.defenseAnims[0], hero.defenseAnim);
        BattleUnit enemy = BattleUnit.findUnitAt(3, 1);
        assertEquals("Soldier", enemy.displayName);
        assertEquals("Lancer", enemy.jobName);
        assertEquals(6, enemy.mp);
        assertNull(BattleUnit.findUnitAt(2, 2));

        // findById reads a separate array, not the units Vector. The enemy stays findable until
        // refreshUnitArray rebuilds that array, so code that edits units directly has to call it.
        BattleUnit.units.removeElement(enemy);
        assertSame(enemy, BattleUnit.findById(20));
        BattleUnit.refreshUnitArray();
        assertNull(BattleUnit.findById(20));
        BattleUnit.clearAllUnits(true);
        assertNull(BattleUnit.findById(0));
    }

    @Test
    public void job2SpawnsClonesAndSpecialUnits() throws Exception {
        BattleUnit source = load(0, 0, 5, 1, 0, 1, 1);
        // The clone gets typeId 74, copies the source's stats, and starts inactive and absent from
        // findUnitAt. Battle.update runs its queued action 6, which activates it and empties the
        // queue.
        BattleUnit.spawnClone(source, 2, 2);
        BattleUnit clone = BattleUnit.findById(74);
        assertFalse(clone.active);
        assertEquals(source.power, clone.power);
        assertNull(BattleUnit.findUnitAt(2, 2));
        Battle.update();
        assertTrue(clone.active);
        assertSame(clone, BattleUnit.findUnitAt(2, 2));
        assertEquals(0, Battle.queue.size());

        // spawnSpecialUnit creates typeId 19, named ??. A second call of the same kind leaves it
        // at 4,4 and adds nothing, so units holds the source, the clone and this unit.
        BattleUnit.spawnSpecialUnit(4, 4, (byte) 1);
        BattleUnit special = BattleUnit.findById(19);
        assertEquals("??", special.displayName);
        BattleUnit.spawnSpecialUnit(5, 5, (byte) 1);
        assertEquals(4, special.gridX);
        assertEquals(3, BattleUnit.units.size());
    }

    @Test
    public void job3SetsTurnAndStatusFlags() throws Exception {
        BattleUnit unit = load(0, 0, 5, 1, 0, 1, 1);
        BattleUnit resting = load(1, 0, 5, 1, 0, 2, 1);
        resting.active = false;
        // Flag 8 is stored in the top bit, 0x80, which reads as -128 in a signed byte.
        unit.setFlag((byte) 8);
        assertTrue(unit.hasFlag((byte) 8));
        assertEquals(-128, unit.statusFlags);
        unit.clearFlag((byte) 8);
        assertFalse(unit.hasFlag((byte) 8));

        // false sets flag 7 only on active units, skipping the resting one; true clears it again.
        BattleUnit.updateReadyFlags(false);
        assertTrue(unit.hasFlag((byte) 7));
        assertFalse(resting.hasFlag((byte) 7));
        BattleUnit.updateReadyFlags(true);
        assertFalse(unit.hasFlag((byte) 7));

        Game.turnNumber = 6;
        assertTrue(BattleUnit.isEveryThirdTurn());
        Game.turnNumber = 7;
        assertFalse(BattleUnit.isEveryThirdTurn());
    }

    @Test
    public void job4ReadsItemAndJobTables() throws Exception {
        assertEquals(6, BattleUnit.getItemPower((byte) 1));
        assertEquals(75, BattleUnit.getItemCritical((byte) 1));
        assertEquals(25, BattleUnit.getItemAccuracy((byte) 4));
        assertEquals(2, BattleUnit.getItemStatD((byte) 22));
        assertEquals(5, BattleUnit.getItemStatE((byte) 6));
        assertEquals(6, BattleUnit.getItemWeight((byte) 2));
        assertEquals(70, BattleUnit.getItemUses((byte) 1));
        assertEquals(3, BattleUnit.getItemUses((byte) 41));
        assertEquals(0, BattleUnit.getItemUses((byte) 54));
        assertEquals(0, BattleUnit.getItemPower((byte) 0));
        assertEquals(30000, BattleUnit.getItemPrice((byte) 56));
        // Ids 0 and 57 have no category and give -1, while 9, 10, 40 and 56 give single bits 1, 2,
        // 32 and 64.
        assertEquals(-1, BattleUnit.getCategoryBit((byte) 0));
        assertEquals(1, BattleUnit.getCategoryBit((byte) 9));
        assertEquals(2, BattleUnit.getCategoryBit((byte) 10));
        assertEquals(32, BattleUnit.getCategoryBit((byte) 40));
        assertEquals(64, BattleUnit.getCategoryBit((byte) 56));
        assertEquals(-1, BattleUnit.getCategoryBit((byte) 57));
        assertEquals(5, BattleUnit.getJobActionMask((byte) 9));
        assertEquals(0, BattleUnit.getJobActionMask((byte) 13));

        BattleUnit unit = load(0, 0, 6, 31, 0, 1, 1);
        assertEquals(5, unit.getActionType());
        unit.currentAction = 22;
        assertEquals(1, unit.getActionType());
        unit.currentAction = 36;
        assertEquals(2, unit.getActionType());

        // Skill lists hold {id, uses} pairs. Job 0's first pair is id 41 with the 3 uses that
        // getItemUses reports, and job 10 has no list.
        Vector list = BattleUnit.getJobSkillList((byte) 0, false);
        assertEquals(5, list.size());
        assertArrayEquals(new byte[]{41, 3}, (byte[]) list.elementAt(0));
        assertEquals(15, BattleUnit.getJobSkillList((byte) 11, true).size());
        assertNull(BattleUnit.getJobSkillList((byte) 10, false));
        assertSame(BattleUnit.yearlyGrowthRates[2], BattleUnit.getGrowthRates(5));
        assertArrayEquals(new byte[]{5, 6, 7, 8}, BattleUnit.createStartStats(2));
        assertArrayEquals(new byte[]{9}, BattleUnit.createStartStats(5));
        assertNull(BattleUnit.createStartStats(3));
        // With no bonus item carried, getBaseStats returns the table row itself rather than a
        // copy, so a caller that writes to it writes to the table.
        assertSame(BattleUnit.unitSpecialtyBases[7], BattleUnit.getBaseStats(unit, 7, 2));
        assertSame(BattleUnit.unitSpecialtyBases[4], BattleUnit.getBaseStats(unit, 101, 11));
        // Setting typeId 100 changes the category from 3 to 6, so typeId can take precedence over
        // the job.
        assertEquals(3, BattleUnit.getJobCategory(unit));
        unit.typeId = 100;
        assertEquals(6, BattleUnit.getJobCategory(unit));
    }

    @Test
    public void job5CarriesWeaponsAndItems() throws Exception {
        BattleUnit unit = load(0, 0, 5, 1, 0, 1, 1);
        // The unit starts with action 1 as its only primary skill. Ids 16 and 10 are accepted,
        // while ids 0 and 2 are refused.
        assertFalse(unit.addPrimarySkill((byte) 0));
        assertTrue(unit.addPrimarySkill((byte) 16));
        assertTrue(unit.addPrimarySkill((byte) 10));
        assertFalse(unit.addPrimarySkill((byte) 2));
        assertTrue(unit.addSecondarySkill((byte) 41));
        assertFalse(unit.addSecondarySkill((byte) 0));

        byte[] axe = (byte[]) unit.primarySkills.elementAt(1);
        // Equipping moves the chosen entry to the front of primarySkills and sets currentAction;
        // the entry for id 10 is refused.
        assertTrue(BattleUnit.equipSkill(axe, unit));
        assertEquals(16, unit.currentAction);
        assertSame(axe, unit.primarySkills.elementAt(0));
        assertFalse(BattleUnit.equipSkill((byte[]) unit.primarySkills.elementAt(2), unit));

        // A counted use takes one from the front weapon and brings experience to 1. While item 56
        // is carried, the count stays at 89.
        unit.consumeWeaponUse(0);
        assertEquals(89, axe[1]);
        assertEquals(1, unit.experience);
        unit.addSecondarySkill((byte) 56);
        unit.consumeWeaponUse(0);
        assertEquals(89, axe[1]);

        BattleUnit.activeUnit = unit;
        // Removing the equipped weapon falls back to id 1, the entry now at the front.
        unit.removeItem(axe);
        assertEquals(1, unit.currentAction);
        assertEquals(2, unit.primarySkills.size());
        unit.removeItem((byte[]) unit.secondarySkills.elementAt(0));
        assertEquals(1, unit.secondarySkills.size());

        // With item 56 no longer carried and one use left, the next use ends the sword and leaves
        // currentAction 0.
        byte[] sword = (byte[]) unit.primarySkills.elementAt(0);
        sword[1] = 1;
        unit.secondarySkills.removeAllElements();
        unit.consumeWeaponUse(0);
        assertEquals(0, unit.currentAction);
    }

    @Test
    public void job6KeepsTheConvoySorted() {
        // Entries stay sorted by id, and added ids get their table uses: 41 gets 3, which is
        // checked at index 3. insertSortedEntry returns the index it used, 1 for id 10 and 4 for
        // id 42, and refuses id 0 and null with -1.
        assertTrue(BattleUnit.addSortedEntry(20));
        assertTrue(BattleUnit.addSortedEntry(5));
        assertTrue(BattleUnit.addSortedEntry(41));
        assertEquals(1, BattleUnit.insertSortedEntry(new byte[]{10, 50}));
        assertEquals(4, BattleUnit.insertSortedEntry(new byte[]{42, 3}));
        assertEquals(-1, BattleUnit.insertSortedEntry(new byte[]{0, 1}));
        assertEquals(-1, BattleUnit.insertSortedEntry(null));
        byte[] ids = new byte[5];
        for (int i = 0; i < 5; i++) {
            ids[i] = ((byte[]) BattleUnit.sortedEntries.elementAt(i))[0];
        }
        assertArrayEquals(new byte[]{5, 10, 20, 41, 42}, ids);
        assertEquals(3, ((byte[]) BattleUnit.sortedEntries.elementAt(3))[1]);
    }

    // The game readies a unit before it uses an item.
    private static void ready(BattleUnit unit) {
        BattleUnit.activeUnit = unit;
        Battle.attacker = unit;
        Battle.defender = unit;
    }

    @Test
    public void job7UsesItems() throws Exception {
        // Item 41 heals 10 with 3 uses: 15 becomes 25 with 2 uses left, and the next use stops at
        // maxHp 30.
        BattleUnit unit = load(0, 0, 5, 1, 41, 1, 1);
        ready(unit);
        byte[] potion = (byte[]) unit.secondarySkills.elementAt(0);
        assertTrue(unit.canUseItem((byte) 41));
        unit.hp = 15;
        assertTrue(unit.useItem(potion));
        assertEquals(25, unit.hp);
        assertEquals(2, potion[1]);

        unit.useItem(potion);
        assertEquals(30, unit.hp);
        // At full HP the use is refused with a message and the last use is kept. Spending it at HP
        // 10 removes the item from secondarySkills.
        assertFalse(unit.useItem(potion));
        assertEquals("HP is already full.", Battle.message);
        assertEquals(1, potion[1]);

        unit.hp = 10;
        unit.useItem(potion);
        assertEquals(0, unit.secondarySkills.size());

        // Item 43 is spent in one use, raising power from 8 to 11 and naming the unit in the
        // message.
        unit.addSecondarySkill((byte) 43);
        assertTrue(unit.useItem((byte[]) unit.secondarySkills.elementAt(0)));
        assertEquals(11, unit.power);
        assertEquals("Aldo\nPower rose.", Battle.message);
        assertEquals(0, unit.secondarySkills.size());
    }

    @Test
    public void job8ChangesClass() throws Exception {
        // With selectedOption 1, evolve(true) turns the level 1 job 2 unit into job 6. Its level
        // resets to 0, agility becomes 6, maxHp and HP become 20, action 29 and mask 16, and it
        // becomes Battle.attacker.
        BattleUnit recruit = load(0, 0, 2, 1, 0, 1, 1);
        recruit.level = 1;
        assertTrue(recruit.canEvolve(false));
        Game.selectedOption = 1;
        recruit.evolve(true);
        assertEquals(6, recruit.jobId);
        assertEquals("Mage", recruit.jobName);
        assertEquals(0, recruit.level);
        assertEquals(6, recruit.agility);
        assertEquals(20, recruit.maxHp);
        assertEquals(20, recruit.hp);
        assertEquals(29, recruit.currentAction);
        assertEquals(16, recruit.allowedMask);
        assertSame(recruit, Battle.attacker);

        // Carrying item 53 lets this job 6 unit evolve by item. evolve(false) makes it job 10,
        // keeps level 7, sets the promotion message and starts Battle action 2.
        BattleUnit mage = load(1, 0, 6, 29, 53, 2, 1);
        mage.level = 7;
        assertTrue(mage.isEvolutionItem(53));
        assertEquals(0, mage.findEvolutionIndex());
        assertTrue(mage.canEvolve(true));
        mage.evolve(false);
        assertEquals(10, mage.jobId);
        assertEquals("Sage", mage.jobName);
        assertEquals(7, mage.level);
        assertEquals("Bren has been promoted!", Battle.message);
        assertEquals(2, Battle.action);
    }

    @Test
    public void job9PreviewsCombat() throws Exception {
        // The defender's cell 3,1 is terrain type 1, whose avoid bonus in Game.terrainAvoids is
        // 10.
        Game.map = new byte[][]{{0, 0, 0, 0}, {0, 0, 0, 1}};
        BattleUnit attacker = load(0, 0, 5, 1, 0, 1, 1);
        BattleUnit defender = load(20, 1, 8, 10, 0, 3, 1);
        attacker.experience = 25;
        // Passing true doubles physical power, 14 to 28.
        assertEquals(14, BattleUnit.getPhysicalPower(attacker, false));
        assertEquals(28, BattleUnit.getPhysicalPower(attacker, true));
        assertEquals(8, BattleUnit.getMagicPower(attacker, false));
        assertEquals(14, BattleUnit.getDamage(attacker, false));
        assertEquals(5, BattleUnit.getIntellectTotal(defender));
        assertEquals(1, BattleUnit.getSpiritDefense(defender));
        // The attacker deals 9 and takes 7 back. getRetaliation is negative when it hurts, here
        // -9.
        assertEquals(9, BattleUnit.getDamageDealt(attacker, defender, false));
        assertEquals(7, BattleUnit.getCounterDamage(attacker, defender, false));
        assertEquals(-9, BattleUnit.getRetaliation(attacker, defender, false));
        // These preview values are pinned exactly; hit chance 87 stays under the 100 cap that the
        // caps test checks.
        assertEquals(13, BattleUnit.getAccuracy(attacker));
        assertEquals(107, BattleUnit.getCriticalRate(attacker));
        assertEquals(5, BattleUnit.getSpeedAfterWeight(attacker));
        assertEquals(20, BattleUnit.getDodgeRate(defender));
        assertEquals(87, BattleUnit.getHitChance(attacker, defender));
        assertEquals(2, BattleUnit.getExperienceBonus(attacker));
        assertEquals(10, BattleUnit.getEngagementRange(attacker, defender, false));
        // With the defender at its loaded agility 9 the attacker is not faster, and at agility 5
        // it is.
        assertFalse(BattleUnit.isFasterThan(attacker, defender));
        defender.agility = 5;
        assertTrue(BattleUnit.isFasterThan(attacker, defender));
        // Action 19 gives a special bonus of 10, which cuts damage dealt from 9 to 1, the lowest
        // damage dealt these tests reach.
        defender.currentAction = 19;
        assertEquals(10, BattleUnit.getSpecialBonus(defender));
        assertEquals(1, BattleUnit.getDamageDealt(attacker, defender, false));
    }

    @Test
    public void job10ScoresAreasForTheEnemy() throws Exception {
        // Cell 0,0 is terrain 7 and cell 1,1 is terrain 6. values adds the two team 0 totals and
        // subtracts the enemy at 2,2; the units at 6,6 and the inactive one at 1,1 enter no term.
        // The expected scores add constants that differ by cell, and a null unit scores 0.
        Game.map = new byte[][]{{7, 0, 0}, {0, 6, 0}};
        BattleUnit unit = load(0, 0, 5, 1, 0, 1, 0);
        assertEquals(101, BattleUnit.getTotalValue(unit));
        BattleUnit ally = load(1, 0, 5, 1, 0, 2, 0);
        BattleUnit enemy = load(20, 1, 8, 10, 0, 2, 2);
        load(21, 1, 8, 10, 0, 6, 6);
        load(22, 1, 8, 10, 0, 1, 1).active = false;
        int values = BattleUnit.getTotalValue(unit) + BattleUnit.getTotalValue(ally) - BattleUnit.getTotalValue(enemy);
        assertEquals(values - 2 - 4 + 8 + 25, BattleUnit.evaluateArea(unit, 0, 0));
        assertEquals(values - 2 - 4 + 4 + 15, BattleUnit.evaluateArea(unit, 1, 1));
        assertEquals(0, BattleUnit.evaluateArea(null, 0, 0));
    }

    @Test
    public void job11SetsLooksAndDrawOrder() throws Exception {
        // With ownerType 0, action 10 gives attackAnims[4] and defenseAnims[2], and action 1 gives
        // no attack animation.
        BattleUnit soldier = load(20, 1, 8, 10, 0, 1, 3);
        soldier.ownerType = 0;
        BattleUnit.updateAnimations(soldier);
        assertSame(Game.attackAnims[4], soldier.attackAnim);
        assertSame(Game.defenseAnims[2], soldier.defenseAnim);
        soldier.currentAction = 1;
        BattleUnit.updateAnimations(soldier);
        assertNull(soldier.attackAnim);

        // The displayed name depends on gameMode: mode 7 shows Short Sword and mode 1 shows
        // Raider.
        Game.gameMode = 7;
        soldier.updateDisplayName();
        assertEquals("Short Sword", soldier.displayName);
        Game.gameMode = 1;
        soldier.updateDisplayName();
        assertEquals("Raider", soldier.displayName);
        soldier.setJobName(12);
        assertEquals("Dragoon", soldier.jobName);

        BattleUnit boss = load(98, 1, 5, 16, 0, 2, 0);
        assertEquals("Golem", boss.displayName);
        assertEquals(3, boss.spriteIndex);
        assertEquals(5, boss.iconIndex);
        assertSame(Game.attackAnims[1], boss.attackAnim);
        assertSame(Game.defenseAnims[3], boss.defenseAnim);

        BattleUnit middle = load(1, 0, 5, 1, 0, 0, 1);
        // unitSnapshot ends up in gridY order, top row first: boss at 0, middle at 1, soldier at
        // 3.
        BattleUnit.heapSortUnits();
        assertSame(boss, BattleUnit.unitSnapshot[0]);
        assertSame(middle, BattleUnit.unitSnapshot[1]);
        assertSame(soldier, BattleUnit.unitSnapshot[2]);
    }

    @Test
    public void job12MovesCameraAndCursor() throws Exception {
        BattleUnit near = load(0, 0, 5, 1, 0, 1, 1);
        BattleUnit far = load(1, 0, 5, 1, 0, 4, 4);
        // Moving far to cursor cell 3,0 sets its pixels to 72,0, puts it first in unitSnapshot and
        // scrolls viewX to 72.
        BattleUnit.clearCursor();
        assertFalse(BattleUnit.hasCursor());
        BattleUnit.setCursor(3, 0);
        assertTrue(BattleUnit.hasCursor());
        BattleUnit.moveUnitToCursor(far);
        assertEquals(72, far.pixelX);
        assertEquals(0, far.pixelY);
        assertSame(far, BattleUnit.unitSnapshot[0]);
        assertEquals(72, Game.viewX);
        assertEquals(72, BattleUnit.getFocusPixelX());

        // focusOn makes near the playerUnit and scrolls viewY to its row, 24. setPlayerPosition(2,
        // 5) then moves the focus to pixels 48 and 120.
        BattleUnit.focusOn(near);
        assertEquals(1, BattleUnit.playerUnit.gridX);
        assertEquals(24, Game.viewY);
        BattleUnit.setPlayerPosition(2, 5);
        assertEquals(48, BattleUnit.getFocusPixelX());
        assertEquals(120, BattleUnit.getFocusPixelY());
        assertEquals(120, Game.viewY);

        // After a direct gridX change, updatePixelPosition recomputes pixelX as 6 times 24, which
        // is 144. setUnitPosition sets the cell and the pixels together, so row 2 gives 48.
        near.gridX = 6;
        BattleUnit.updatePixelPosition(near);
        assertEquals(144, near.pixelX);
        BattleUnit.setUnitPosition(near, 0, 2);
        assertEquals(48, near.pixelY);
    }

    @Test
    public void job13ReadsAndWritesScriptAttributes() throws Exception {
        BattleUnit unit = load(5, 0, 5, 1, 0, 1, 2);
        // Attributes are addressed by typeId. Attribute 1 reads HP 30, and writing -4 to it
        // subtracts 4, leaving 26.
        assertEquals(30, BattleUnit.getUnitAttribute(5, 1));
        BattleUnit.setUnitAttribute(5, 1, -4);
        assertEquals(26, unit.hp);
        BattleUnit.setUnitAttribute(5, 8, 1);
        assertEquals(1, BattleUnit.getUnitAttribute(5, 8));
        BattleUnit.setUnitAttribute(5, 8, 0);
        assertEquals(0, BattleUnit.getUnitAttribute(5, 8));
        // Attributes 13 and 14 are the grid cell, and writing them moves the pixels too: 4 and 3
        // give 96 and 72.
        BattleUnit.setUnitAttribute(5, 13, 4);
        BattleUnit.setUnitAttribute(5, 14, 3);
        assertEquals(4, BattleUnit.getUnitAttribute(5, 13));
        assertEquals(3, BattleUnit.getUnitAttribute(5, 14));
        assertEquals(96, unit.pixelX);
        assertEquals(72, unit.pixelY);
        // An unknown attribute or an unknown typeId reads as 999.
        assertEquals(999, BattleUnit.getUnitAttribute(5, 2));
        assertEquals(999, BattleUnit.getUnitAttribute(6, 1));
    }

    @Test
    public void combatFormulasKeepTheirCapsAndFloors() throws Exception {
        BattleUnit attacker = load(0, 0, 5, 1, 0, 1, 1);
        BattleUnit defender = load(20, 1, 8, 10, 0, 3, 1);
        // Technique 60 raises critical to 220 but hit chance stops at 100. Agility 127 gives dodge
        // 210. Technique 0 gives hit 0 and agility 0 gives dodge 0, and a null attacker gives -1.
        attacker.technique = 60;
        assertEquals(220, BattleUnit.getCriticalRate(attacker));
        assertEquals(100, BattleUnit.getHitChance(attacker, defender));
        defender.agility = 127;
        assertEquals(210, BattleUnit.getDodgeRate(defender));
        attacker.technique = 0;
        assertEquals(0, BattleUnit.getHitChance(attacker, defender));
        defender.agility = 0;
        assertEquals(0, BattleUnit.getDodgeRate(defender));
        assertEquals(-1, BattleUnit.getHitChance(null, defender));

        assertEquals(0, BattleUnit.getAccuracy(attacker));
        attacker.ownerType = 0;
        assertEquals(1, BattleUnit.getAccuracy(attacker));

        // Wisdom 50 cannot push damage dealt below 1, while endurance 100, or a typeId 100
        // defender, takes counter damage to 0.
        defender.wisdom = 50;
        assertEquals(1, BattleUnit.getDamageDealt(attacker, defender, false));
        defender.endurance = 100;
        assertEquals(0, BattleUnit.getCounterDamage(attacker, defender, false));
        defender.endurance = 0;
        defender.typeId = 100;
        assertEquals(0, BattleUnit.getCounterDamage(attacker, defender, true));

        // Action 36 gives magic power 12, or 24 with the flag; with action 0 both powers are 0.
        attacker.currentAction = 36;
        assertEquals(12, BattleUnit.getMagicPower(attacker, false));
        assertEquals(24, BattleUnit.getMagicPower(attacker, true));
        attacker.currentAction = 0;
        assertEquals(0, BattleUnit.getMagicPower(attacker, false));
        assertEquals(0, BattleUnit.getPhysicalPower(attacker, false));
    }

    @Test
    public void retaliationHealsWithStavesAndIsCappedForBosses() throws Exception {
        // Job 4 with action 36 retaliates with a positive 12 on its teammate, or 24 with the flag,
        // so a staff heals.
        BattleUnit healer = load(0, 0, 4, 36, 0, 1, 1);
        BattleUnit target = load(1, 0, 5, 1, 0, 2, 1);
        assertEquals(12, BattleUnit.getRetaliation(healer, target, false));
        assertEquals(24, BattleUnit.getRetaliation(healer, target, true));

        // For this job 6 mage, retaliation is exactly minus its counter damage.
        BattleUnit mage = load(2, 0, 6, 29, 0, 3, 1);
        assertEquals(-BattleUnit.getCounterDamage(mage, target, false), BattleUnit.getRetaliation(mage, target, false));
        assertTrue(BattleUnit.getRetaliation(mage, target, false) < 0);

        // With power 100, retaliation is held to -10 against typeId 100 and -20 against typeId 98,
        // but reaches -101 against the healer; a null target gives -1.
        target.power = 100;
        BattleUnit boss = load(100, 1, 5, 1, 0, 4, 1);
        assertEquals(-10, BattleUnit.getRetaliation(target, boss, false));
        BattleUnit captain = load(98, 1, 5, 1, 0, 5, 1);
        assertEquals(-20, BattleUnit.getRetaliation(target, captain, false));
        assertEquals(-101, BattleUnit.getRetaliation(target, healer, false));
        assertEquals(-1, BattleUnit.getRetaliation(target, null, false));
    }

    @Test
    public void engagementRangeFollowsItsBranches() throws Exception {
        BattleUnit viewer = load(0, 0, 5, 1, 0, 1, 1);
        BattleUnit target = load(20, 1, 8, 10, 0, 2, 1);
        BattleUnit boss = load(98, 1, 5, 1, 0, 3, 1);

        // With the flag false only the viewer's level varies: level 0 gives 15, level 16 gives 0
        // and level 25 gives 1.
        viewer.level = 0;
        assertEquals(15, BattleUnit.getEngagementRange(viewer, target, false));
        viewer.level = 16;
        assertEquals(0, BattleUnit.getEngagementRange(viewer, target, false));
        viewer.level = 25;
        assertEquals(1, BattleUnit.getEngagementRange(viewer, target, false));

        // With the flag true the target counts: level 5 gives 40, level 0 gives 10, and typeId 98
        // gives 50, or 35 at level 0.
        viewer.level = 3;
        target.level = 5;
        assertEquals(40, BattleUnit.getEngagementRange(viewer, target, true));
        target.level = 0;
        assertEquals(10, BattleUnit.getEngagementRange(viewer, target, true));
        assertEquals(50, BattleUnit.getEngagementRange(viewer, boss, true));
        boss.level = 0;
        assertEquals(35, BattleUnit.getEngagementRange(viewer, boss, true));

        // Action 7 lifts the range to 200 against a level 20 target, and switching jobId to 1
        // drops it to 15.
        viewer.level = 0;
        target.level = 20;
        viewer.currentAction = 7;
        assertEquals(200, BattleUnit.getEngagementRange(viewer, target, true));
        viewer.jobId = 1;
        assertEquals(15, BattleUnit.getEngagementRange(viewer, target, true));
    }

    @Test
    public void useItemRefusesWhatDoesNotHealOrHelp() throws Exception {
        BattleUnit unit = load(0, 0, 5, 1, 0, 1, 1);
        ready(unit);
        // Item 1 cannot be used, and a refused use leaves both HP and its 70 uses unchanged.
        byte[] sword = (byte[]) unit.primarySkills.elementAt(0);
        unit.hp = 5;
        assertFalse(unit.canUseItem((byte) 1));
        assertFalse(unit.useItem(sword));
        assertEquals(5, unit.hp);
        assertEquals(70, sword[1]);

        // Item 8 is a primary skill that can still be used. It heals 15, from 5 to 20, leaving 98
        // uses, and at full HP it is refused without spending one.
        unit.addPrimarySkill((byte) 8);
        byte[] lifeSword = (byte[]) unit.primarySkills.elementAt(1);
        assertTrue(unit.canUseItem((byte) 8));
        assertTrue(unit.useItem(lifeSword));
        assertEquals(20, unit.hp);
        assertEquals(98, lifeSword[1]);
        unit.hp = 30;
        assertFalse(unit.useItem(lifeSword));
        assertEquals("HP is already full.", Battle.message);
        assertEquals(98, lifeSword[1]);

        // useItem also accepts an array held in neither list: item 42 heals from 1 to 30. Items 54
        // and 58 cannot be used.
        unit.hp = 1;
        assertTrue(unit.useItem(new byte[]{42, 3}));
        assertEquals(30, unit.hp);
        assertFalse(unit.canUseItem((byte) 54));
        assertFalse(unit.canUseItem((byte) 58));
        assertFalse(unit.useItem(new byte[]{58, 1}));

        // Item 49 raises maxHp from 58 to 60, and item 50 raises maxMp from 4 to 6 and fills MP
        // from 0 to it.
        unit.maxHp = 58;
        unit.useItem(new byte[]{49, 1});
        assertEquals(60, unit.maxHp);
        unit.mp = 0;
        unit.useItem(new byte[]{50, 1});
        assertEquals(6, unit.maxMp);
        assertEquals(6, unit.mp);
        assertEquals("Aldo\nMax MP rose.", Battle.message);
    }

    @Test
    public void loadingAKnownTypeIdOnlyMovesAndRestoresIt() throws Exception {
        // Reloading typeId 0 returns the same object moved to 4,2, with HP, MP and active restored
        // and power back to 8, while team 0 and action 1 stay.
        BattleUnit unit = load(0, 0, 5, 1, 0, 1, 1);
        unit.hp = 3;
        unit.mp = 0;
        unit.active = false;
        unit.power = 11;
        unit.tempAttackBonus = 3;
        assertSame(unit, load(0, 1, 6, 29, 0, 4, 2));
        assertEquals(1, BattleUnit.units.size());
        assertEquals(96, unit.pixelX);
        assertEquals(48, unit.pixelY);
        assertEquals(30, unit.hp);
        assertEquals(4, unit.mp);
        assertTrue(unit.active);
        assertEquals(8, unit.power);
        assertEquals(0, unit.team);
        assertEquals(1, unit.currentAction);
    }

    @Test
    public void spawnCloneReusesADeadSlotAndRefusesAnOccupiedCell() throws Exception {
        // A clone onto the source's own cell and a clone with a null source are both refused.
        // Clone typeIds count up from 74.
        BattleUnit source = load(0, 0, 5, 1, 0, 1, 1);
        BattleUnit.spawnClone(source, 1, 1);
        BattleUnit.spawnClone(null, 2, 1);
        assertEquals(1, BattleUnit.units.size());

        BattleUnit.spawnClone(source, 2, 1);
        BattleUnit first = BattleUnit.findById(74);
        BattleUnit.spawnClone(source, 3, 1);
        assertEquals(3, BattleUnit.findById(75).gridX);

        // Once clone 74 is inactive at HP 0, the next clone reuses its typeId as a new object and
        // the dead one leaves units, so the count stays at 3.
        Battle.update();
        first.active = false;
        first.hp = 0;
        BattleUnit.spawnClone(source, 4, 1);
        BattleUnit reused = BattleUnit.findById(74);
        assertNotSame(first, reused);
        assertEquals(4, reused.gridX);
        assertEquals(3, BattleUnit.units.size());
        assertFalse(BattleUnit.units.contains(first));
    }

    @Test
    public void theConvoyHoldsFortyEntriesAtMost() {
        // Ids 40 down to 1 fill all 40 places, and a 41st is refused by both methods; sorting puts
        // id 1 first.
        for (int i = 0; i < 40; i++) {
            assertTrue(BattleUnit.addSortedEntry(40 - i));
        }
        assertFalse(BattleUnit.addSortedEntry(1));
        assertEquals(-1, BattleUnit.insertSortedEntry(new byte[]{1, 1}));
        assertEquals(40, BattleUnit.sortedEntries.size());
        assertEquals(1, ((byte[]) BattleUnit.sortedEntries.elementAt(0))[0]);
    }

    @Test
    public void selectNextSkillSkips34And35OnRequest() throws Exception {
        // With false, selectNextSkill settles on 34. With true it passes over 34 and 35 and
        // settles on 30, which moves to the front.
        BattleUnit mage = load(0, 0, 6, 34, 35, 1, 1);
        mage.addPrimarySkill((byte) 30);
        mage.addPrimarySkill((byte) 1);
        assertTrue(BattleUnit.selectNextSkill(mage, false));
        assertEquals(34, mage.currentAction);
        assertTrue(BattleUnit.selectNextSkill(mage, true));
        assertEquals(30, mage.currentAction);
        assertEquals(30, ((byte[]) mage.primarySkills.elementAt(0))[0]);

        // Once 30 is removed, true finds no choice, returns false and sets currentAction to 0. An
        // empty list returns false with false too.
        mage.primarySkills.removeElementAt(0);
        assertFalse(BattleUnit.selectNextSkill(mage, true));
        assertEquals(0, mage.currentAction);
        mage.primarySkills.removeAllElements();
        assertFalse(BattleUnit.selectNextSkill(mage, false));
    }

    @Test
    public void baseStatsAddItems54And55WithoutChangingTheTable() throws Exception {
        // Row 0 is 70 six times, then 90 and 50. Item 54 adds 10 to the first four places, and 55
        // adds 10 more to places 4, 5 and 6; both go into a returned copy that leaves the row
        // untouched.
        BattleUnit unit = load(0, 0, 3, 1, 54, 1, 1);
        assertArrayEquals(new byte[]{80, 80, 80, 80, 70, 70, 90, 50}, BattleUnit.getBaseStats(unit, 0, 3));
        unit.addSecondarySkill((byte) 55);
        assertArrayEquals(new byte[]{80, 80, 80, 80, 80, 80, 100, 50}, BattleUnit.getBaseStats(unit, 0, 3));
        assertArrayEquals(new byte[]{70, 70, 70, 70, 70, 70, 90, 50}, BattleUnit.unitSpecialtyBases[0]);
    }

    @Test
    public void onlyTheJobsOwnItemLetsItEvolve() throws Exception {
        // findEvolutionIndex gives the position in secondarySkills of an item the job accepts. For
        // job 0 that is 52 at position 1, not 53. Level 8 can then evolve without the item flag
        // but not with it, and level 6 cannot evolve.
        BattleUnit squire = load(0, 0, 0, 1, 53, 1, 1);
        squire.level = 8;
        assertEquals(-1, squire.findEvolutionIndex());
        assertFalse(squire.canEvolve(false));
        squire.addSecondarySkill((byte) 52);
        assertEquals(1, squire.findEvolutionIndex());
        assertTrue(squire.canEvolve(false));
        assertFalse(squire.canEvolve(true));
        squire.level = 6;
        assertFalse(squire.canEvolve(false));

        // Job 8 rejects 52 and accepts 51, found at position 1.
        BattleUnit lancer = load(1, 0, 8, 10, 52, 2, 1);
        assertEquals(-1, lancer.findEvolutionIndex());
        lancer.addSecondarySkill((byte) 51);
        assertEquals(1, lancer.findEvolutionIndex());
        assertFalse(lancer.isEvolutionItem(52));

        BattleUnit recruit = load(2, 0, 2, 1, 0, 3, 1);
        recruit.level = 2;
        assertFalse(recruit.canEvolve(false));
    }

    @Test
    public void generatedUnitsFollowTheTables() throws Exception {
        int[] jobs = {9, 10, 12, 11};
        int[] growthRows = {2, 3, 5, 4};
        BattleUnit player = load(0, 0, 5, 1, 0, 1, 1);
        player.level = 6;
        // Generation is random, so the checks repeat 40 times. At player level 6, units come at
        // levels 5 to 8. Technique and maxHp equal start plus growth times level over 100 in
        // integer division, so a growth of 70 at level 5 adds 3. Power may fall up to 3 below that
        // value.
        for (int i = 0; i < 40; i++) {
            BattleUnit unit = BattleUnit.generateRandomUnit(player);
            int type = unit.typeId - 101;
            assertTrue(type >= 0 && type <= 3);
            assertTrue(unit.level >= 5 && unit.level <= 8);
            assertEquals(jobs[type], unit.jobId);
            byte[] start = BattleUnit.jobBaseStats[jobs[type]];
            byte[] growth = BattleUnit.unitSpecialtyBases[growthRows[type]];
            assertEquals(start[1] + growth[1] * unit.level / 100, unit.technique);
            assertEquals(start[6] + growth[6] * unit.level / 100, unit.maxHp);
            int power = start[0] + growth[0] * unit.level / 100;
            assertTrue(unit.power <= power && unit.power >= power - 3);
            assertEquals(unit.maxHp, unit.hp);
            assertTrue(unit.hasAction(BattleUnit.getCategoryBit(unit.currentAction)));
            assertEquals(1700 + BattleUnit.getTotalValue(unit), BattleUnit.goldReward);
        }
        // At player level 0, units come at levels 0 to 2, and each job is 4 lower than at level 6.
        player.level = 0;
        for (int i = 0; i < 20; i++) {
            BattleUnit unit = BattleUnit.generateRandomUnit(player);
            assertTrue(unit.level >= 0 && unit.level <= 2);
            assertEquals(jobs[unit.typeId - 101] - 4, unit.jobId);
        }
    }
}
