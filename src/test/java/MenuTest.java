/*
 * Tests the field menu and the save and continue path on one running game; methods run in name
 * order, and each starts from the state the one before it left. Input goes in as key presses
 * through GameHost. Setup values such as items, HP and skill points are written on the event
 * thread with GameHost.run. Messages are read by reflection from Clock's private list, and only
 * the first line of the oldest box is compared. Test a tries continue before any save and then
 * starts the game. Test e saves, loses a battle back to the title, continues, and compares the
 * restored game with values taken just before the save.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The field menu (left soft key in the field) and the save the title's continue reads; one game, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Starts the MIDlet once for the whole class; the tests then drive that one game.
     */
    @BeforeClass
    public static void start() {
        GameHost.start();
    }

    /** The first line of the open message box, or null (Clock keeps the boxes private). */
    private static String message() throws Exception {
        // The field is static, hence get(null) below.
        Field f = Clock.class.getDeclaredField("messages");
        f.setAccessible(true);
        Vector boxes = (Vector) f.get(null);
        // Each box is a String[] of lines; an empty list gives null.
        return boxes.isEmpty() ? null : ((String[]) boxes.elementAt(0))[0];
    }

    /** Presses fire, expects that message and closes it. */
    private static void fireExpecting(String text) throws Exception {
        // The first fire brings up the message and the second closes it.
        GameHost.press(-5);
        assertEquals(text, message());
        GameHost.press(-5);
    }

    private static void closeMessages() throws Exception {
        // Each fire closes one box; loops until the list is empty.
        while (message() != null) {
            GameHost.press(-5);
        }
    }

    /** Opens the field menu and fires on main row `row` (物品 状态 天赋 魔法蛋 任务 保存 商城 装备). */
    private static void openRow(int row) {
        // The left soft key opens the menu, screen 13; each -2 then moves one row down.
        GameHost.press(-6);
        assertEquals(13, Clock.screenId);
        for (int i = 0; i < row; i++) {
            GameHost.press(-2);
        }
        GameHost.press(-5);
    }

    private static void points(final int n) {
        // Written between two paints rather than from the test thread mid-frame.
        GameHost.run(new Runnable() {
            public void run() {
                GameEngine.skillPoints = n;
            }
        });
    }

    private static boolean knows(Player2 p, int skill) {
        // A member with null skills knows none.
        for (int i = 0; p.skills != null && i < p.skills.length; i++) {
            if (p.skills[i] == skill) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void a_continueWithoutRecordSaysSo() throws Exception {
        // On the title, down to continue and fire: with no record it stays on screen 0 and shows
        // the message.
        GameHost.press(-2);
        GameHost.press(-5);
        assertEquals("没有存档", message());
        assertEquals(0, Clock.screenId);
        // Closes the message, moves back up to new game and starts it, so later tests have a
        // field.
        GameHost.press(-5);
        GameHost.press(-1);
        GameHost.newGame();
    }

    @Test
    public void b_potionHealsAHurtMemberAndNotAFullOne() throws Exception {
        final Player2 hero = GameEngine.players[0];
        GameHost.run(new Runnable() {
            public void run() {
                // Gives three of item 0; a bag entry holds its count at index 0 and its id at
                // index 1.
                GameEngine.addItemTyped(0, 3);
                // Half HP, so the potion's heal shows and is not simply capped.
                hero.hp = hero.maxHp / 2;
            }
        });
        int hurt = hero.hp;
        openRow(0);
        GameHost.press(-5);
        GameHost.press(-5);
        // With maxHp 200: hurt is 100 and the heal is 20 + 50, so HP becomes 170, capped at maxHp.
        assertEquals("10% of max + 50", Math.min(hurt + hero.maxHp / 10 + 50, hero.maxHp), hero.hp);
        assertEquals(2, ((byte[]) GameEngine.bagItems.elementAt(0))[0]);

        GameHost.run(new Runnable() {
            public void run() {
                hero.hp = hero.maxHp;
            }
        });
        // At full HP the same item is refused and its count stays at 2.
        GameHost.press(-5);
        fireExpecting("生命已满,无须再使用");
        assertEquals("nothing used", 2, ((byte[]) GameEngine.bagItems.elementAt(0))[0]);
        // Three backs lead out of the menu to the field, screen 7.
        GameHost.press(-7);
        GameHost.press(-7);
        GameHost.press(-7);
        assertEquals(7, Clock.screenId);
    }

    @Test
    public void c_talentsCostPointsAndKeepTheirRules() throws Exception {
        Player2 hero = GameEngine.players[0];
        // With 0 points the first talent is refused; with 4, one learn leaves 3.
        points(0);
        openRow(2);
        fireExpecting("技能点不足");
        points(4);
        GameHost.press(-5);
        closeMessages();
        assertEquals(3, GameEngine.skillPoints);
        assertEquals("skill 1 at 1 + its talent's level", 2, hero.skillSlots[0][1]);

        // The next row answers with talent 0's name from talentTable.
        GameHost.press(-2);
        fireExpecting(GameEngine.talentTable[0].name);
        // Back up, then two learns on the first talent spend 2 of the 3 points, leaving 1.
        GameHost.press(-1);
        GameHost.press(-5);
        closeMessages();
        GameHost.press(-5);
        closeMessages();
        assertEquals(1, GameEngine.skillPoints);
        // A third learn is refused at the top level, the row below for the hero's level; neither
        // costs a point.
        fireExpecting("已达最高级别!");
        GameHost.press(-2);
        fireExpecting("主角等级不够!");
        assertEquals("refusals cost nothing", 1, GameEngine.skillPoints);
        GameHost.press(-7);
        GameHost.press(-7);
    }

    @Test
    public void d_eggPutOnAddsItsLearntSkills() throws Exception {
        Player2 hero = GameEngine.players[0];
        int fireball = GameEngine.talentTable[16].skillId;
        GameHost.run(new Runnable() {
            public void run() {
                // One egg and one point, enough for a single learn on the egg's page.
                GameEngine.addAccessoryItem(0);
                GameEngine.skillPoints = 1;
            }
        });
        openRow(2);
        // Right switches to the egg's page; the learnt talent sits in eggTalentLevels, not yet in
        // the hero's skills.
        GameHost.press(-4);
        GameHost.press(-5);
        closeMessages();
        assertEquals("talent 16 learnt on the egg's page", 1, GameEngine.eggTalentLevels[0][0]);
        assertFalse(knows(hero, fireball));

        // Back, then down to the egg row; the fires put the egg on the hero.
        GameHost.press(-7);
        GameHost.press(-2);
        GameHost.press(-5);
        GameHost.press(-5);
        GameHost.press(-5);
        closeMessages();
        assertTrue("火焰蛋 on: 火焰弹 added", knows(hero, fireball));
        // Fire, down, fire takes the egg off, and its skill goes with it.
        GameHost.press(-5);
        GameHost.press(-2);
        GameHost.press(-5);
        closeMessages();
        assertFalse("taken off: removed", knows(hero, fireball));
        GameHost.press(-7);
        GameHost.press(-7);
        assertEquals(7, Clock.screenId);
    }

    /**
     * A storage entry holds its equipment id at index 1.
     */
    private static boolean inStorage(int equipId) {
        for (int i = 0; i < GameEngine.storageItems.size(); i++) {
            if (((byte[]) GameEngine.storageItems.elementAt(i))[1] == equipId) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void da_theMerchantsSwordIsWornAndTakenOff() throws Exception {
        // The hero stands below the merchant on 10,8, facing him; key code 53 is the 5 key.
        GameHost.moveHero(10, 9, 0);
        GameHost.press(53);
        assertTrue("the merchant speaks", GameHost.waitForScreen(11, 5000));
        GameHost.answerScript();
        assertTrue("the sword reaches storage", inStorage(0));
        Player2 hero = GameEngine.players[0];
        int attack = hero.attack;
        // Row 7 is the equipment screen.
        openRow(7);
        GameHost.press(-5); // the hero
        GameHost.press(-5); // slot 0
        GameHost.press(-5); // the first piece that fits: the sword
        assertEquals("worn", 0, hero.equipment[0][0]);
        assertEquals("attack + the sword's attack", attack + GameEngine.equipTable[0].attack, hero.attack);
        assertFalse("out of storage", inStorage(0));
        GameHost.press(-5); // slot 0 again: nothing fits, 卸下 is the first row
        GameHost.press(-5);
        assertEquals("taken off", -1, hero.equipment[0][0]);
        assertEquals(attack, hero.attack);
        assertTrue("back in storage", inStorage(0));
        // Worn again so the save below holds the sword.
        GameHost.press(-5);
        GameHost.press(-5); // worn again, for the save
        GameHost.press(-7);
        GameHost.press(-7);
        GameHost.press(-7);
        assertEquals(7, Clock.screenId);
    }

    @Test
    public void e_saveThenContinueRestoresTheGame() throws Exception {
        GameHost.run(new Runnable() {
            public void run() {
                // Moves to scene 41 so the restore check can tell the saved scene from the
                // starting one.
                GameEngine.setSpawn(6 * 16, 10 * 16 + 16, 1, true);
                GameEngine.setScene(41);
            }
        });
        assertTrue(GameHost.waitForScreen(7, 20000));
        GameHost.answerScript();
        GameHost.run(new Runnable() {
            public void run() {
                // Distinct party, gold, bag and HP values, each checked after continue.
                GameEngine.partyIndices = new byte[] { 0, 2 };
                GameEngine.gold = 1234;
                GameEngine.addItemTyped(7, 4);
                GameEngine.players[0].hp = 100;
            }
        });
        final Sprite hero = GameEngine.npcs[0];
        // Bag and attack are taken before the save to compare after the restore.
        String bag = bagText();
        int attack = GameEngine.players[0].attack;
        // Starts a step right; the check presses the soft key only while posX is between tiles, so
        // the menu opens mid-step.
        GameHost.press(-4);
        assertTrue("the menu opened in mid-step", GameHost.waitFor(new GameHost.Check() {
            public boolean holds() {
                GameHost.run(new Runnable() {
                    public void run() {
                        if (hero.posX % 16 != 0 && Clock.screenId == 7) {
                            Clock.instance.keyPressed(-6);
                        }
                    }
                });
                return Clock.screenId == 13;
            }
        }, 2000));
        // Five rows down is 保存, the save row.
        for (int i = 0; i < 5; i++) {
            GameHost.press(-2);
        }
        fireExpecting("游戏已保存");
        // The step finishes once the menu closes; continue is expected to restore this resting
        // position, not the mid-step one.
        GameHost.press(-7);
        GameHost.frames(8);
        int x = hero.posX, y = hero.posY;

        GameData.flags[106] = 0; // no revive offer: the lost battle ends the game
        GameHost.startBattle(new int[] { 0 }, false);
        GameHost.fellParty();
        // With no revive offer, the lost battle returns to the title, screen 0.
        assertTrue("a lost battle ends the game", GameHost.waitForScreen(0, 20000));
        // Down and fire choose continue; with a record there is no message this time.
        GameHost.press(-2);
        GameHost.press(-5);
        assertNull(message());
        assertTrue(GameHost.waitForScreen(7, 20000));
        assertEquals(41, GameEngine.nextScene);
        assertEquals(x, GameEngine.npcs[0].posX);
        assertEquals(y, GameEngine.npcs[0].posY);
        assertArrayEquals(new byte[] { 0, 2 }, GameEngine.partyIndices);
        assertEquals(100, GameEngine.players[0].hp);
        assertEquals(bag, bagText());
        assertEquals(1234, GameEngine.gold);
        assertEquals("the worn sword", 0, GameEngine.players[0].equipment[0][0]);
        assertEquals(attack, GameEngine.players[0].attack);
    }

    /**
     * Each entry as "idxcount", so both bag contents and order are compared.
     */
    private static String bagText() {
        String s = "";
        for (int i = 0; i < GameEngine.bagItems.size(); i++) {
            byte[] it = (byte[]) GameEngine.bagItems.elementAt(i);
            s += it[1] + "x" + it[0] + " ";
        }
        return s;
    }
}
