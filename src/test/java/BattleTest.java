/*
 * Runs battle rules against one game started once, then a mob battle on the field. Tests run in
 * name order, so each inherits the party, gold, levels, bag and flags the earlier ones leave.
 * member reaches BattleScreen's private fields by reflection. awaitCommand and shown poll through
 * GameHost.waitFor. fight starts a battle that cannot end the game, first finishing any battle a
 * failed test left open. win drops every foe to 0 hp and hands the end of the battle to
 * GameHost.winBattle. Battle state is changed only inside GameHost.run callbacks, while key
 * presses and waits happen outside them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Battles: the rules with certain rolls on one started game, then a mob battle fought through the keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    /**
     * Runs once before every test; the single new game it starts is shared by all of them.
     */
    @BeforeClass
    public static void start() {
        GameHost.start();
        GameHost.newGame();
    }

    private static BattleScreen battle() {
        return GameEngine.instance.battle;
    }

    /** A private member of the battle (mode, effects, turnCounter); a value, when given, is written first. */
    private static Object member(String name, Object value) {
        // getDeclaredField finds only fields declared on BattleScreen itself. A null value means
        // read only, so null can never be written this way. Reflection failures become
        // AssertionError so the calling test fails.
        try {
            Field f = BattleScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            if (value != null) {
                f.set(battle(), value);
            }
            return f.get(battle());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static int mode() {
        // Field.get boxes the byte field as a Byte, so this cast depends on mode staying a byte.
        return ((Byte) member("mode", null)).intValue();
    }

    /** Waits for the command menu of party member `who`. */
    private static void awaitCommand(final int who) {
        // Screen 19 is the battle screen, the one the mob test waits for. waitFor returns false at
        // its limit, and the assert then names the member it waited for.
        assertTrue("the command menu of " + who, GameHost.waitFor(() -> Clock.screenId == 19 && mode() == 2
                && battle().currentIndex == who, 20000));
    }

    /** A battle that cannot end the game, up to the hero's first command. */
    private static void fight(int fighter) {
        // A failed test can leave a battle open; ending it first keeps the next battle from
        // starting on top of it.
        if (Clock.screenId == 19) {
            win(); // what a failed test left
        }
        // true gives a battle that cannot end the game; the mob test passes false to get one that
        // can.
        GameHost.startBattle(new int[] { fighter }, true);
        awaitCommand(0);
    }

    /** Waits for a battle number of one of the types (0 damage, 1 critical) and returns its value. */
    private static int shown(final int... types) {
        // A one-element array carries the value out because the lambda can only capture
        // effectively final locals.
        final int[] n = { -1 };
        assertTrue("a number shown", GameHost.waitFor(() -> {
            Vector v = (Vector) member("effects", null);
            // Holding the vector's lock across the whole scan keeps size and elementAt consistent
            // while the game adds or removes effects.
            synchronized (v) {
                for (int i = 0; i < v.size(); i++) {
                    // Each effect is an int[] with the number in [0] and its type in [1]; the
                    // first match in vector order is returned.
                    int[] e = (int[]) v.elementAt(i);
                    for (int t : types) {
                        if (e[1] == t) {
                            n[0] = e[0];
                            return true;
                        }
                    }
                }
            }
            return false;
        }, 10000));
        return n[0];
    }

    /** Wins: the foes fall and the turn at hand ends (fire at a command menu would seek a living foe for ever). */
    private static void win() {
        GameHost.run(() -> {
            // When mode is already 10 the foes are left alone; otherwise every foe is set to 0 hp
            // and mode 1 closes the turn.
            if (mode() != 10) {
                for (Player2 e : battle().enemyUnits) {
                    e.hp = 0;
                }
                battle().setMode((byte) 1);
            }
        });
        GameHost.winBattle();
    }

    private static void keys(int... keys) {
        for (int k : keys) {
            GameHost.press(k);
        }
    }

    @Test
    public void b_missCriticalPoisonAndStun() {
        // Sets a party of members 0 and 2. The finally block restores the lone hero so a failure
        // cannot leak the bigger party into later tests.
        GameHost.run(() -> GameEngine.partyIndices = new byte[] { 0, 2 });
        try {
            rogueAndHeroAgainstABat();
        } finally {
            GameHost.run(() -> GameEngine.partyIndices = new byte[] { 0 });
        }
    }

    private static void rogueAndHeroAgainstABat() {
        GameHost.startBattle(new int[] { 1 }, true);
        // Index 1 is the rogue, playerUnits[1], so this waits for the rogue's menu.
        awaitCommand(1);
        final BattleScreen b = battle();
        final Player2 hero = b.playerUnits[0], rogue = b.playerUnits[1], foe = b.enemyUnits[0];
        final int[] misses = new int[2];
        GameHost.run(() -> {
            b.loadSkill(0);
            b.selectedIndex = 0;
            b.chooseTargets(4);
            // The first 400 rolls have no stun (i / 400 is 0) and the last 400 a one-turn stun.
            // misses[0] near 20 fits a 5% rate, and the bound of 60 leaves room for chance.
            for (int i = 0; i < 800; i++) {
                foe.statuses[3][0] = (short) (i / 400);
                b.calculateDamage(hero);
                misses[i / 400] += foe.hit ? 0 : 1;
            }
            // poison power (attack - defense / 2) = 100, and a chance of 80 + 20
            rogue.attack = (short) (100 + foe.defense / 2);
            foe.poisonResist = -20;
        });
        assertTrue("about 5% of basic hits miss: " + misses[0], misses[0] > 0 && misses[0] < 60);
        assertEquals("a stunned target never dodges", 0, misses[1]);

        keys(-4, -5, -5, -5); // command 1, skill 16 (poison blade), the foe
        assertTrue("poisoned", GameHost.waitFor(() -> foe.statuses[2][1] == 100, 10000));
        assertEquals("for 3 turns", 3, foe.statuses[2][0]);

        awaitCommand(0);
        final int[] was = new int[2];
        GameHost.run(() -> {
            hero.critical = false;
            // The plain damage of skill 0 is taken with critical cleared before critRate goes to
            // 100. A powerRate of 200 would then turn 40 into a critical of 80.
            was[0] = GameEngine.calcDamageEx(hero, foe, GameEngine.skillTable[0], true);
            was[1] = foe.hp;
            hero.critRate = 100;
        });
        keys(-5, -5);
        int critical = shown(1);
        assertEquals("a critical hit deals powerRate percent", was[0] * hero.powerRate / 100, critical);
        assertEquals(was[1] - critical, foe.hp);

        int heroHp = hero.hp, rogueHp = rogue.hp, foeHp = foe.hp;
        awaitCommand(1);
        // The expected tick is 100 * 80 / 100 / 4 = 20 hp, and the poison counter drops from 3 to
        // 2.
        assertEquals("the poison ticks as the foe's turn starts", foeHp - 100 * 80 / 100 / 4, foe.hp);
        assertEquals(2, foe.statuses[2][0]);
        assertEquals("the stun is spent", 0, foe.statuses[3][0]);
        assertEquals("and so is the foe's turn", heroHp, hero.hp);
        assertEquals(rogueHp, rogue.hp);
        win();
    }

    @Test
    public void c_enemyPatternPicksItsSkillByTurnCounter() {
        fight(4);
        final BattleScreen b = battle();
        final Player2 boss = b.enemyUnits[0];
        assertEquals(4, boss.aiPattern);
        // picked[t] is the index in boss.skills of the skill chosen at turn counter t; it stays 0
        // when nothing matches.
        final int[] picked = new int[17];
        GameHost.run(() -> {
            for (int t = 0; t < 17; t++) {
                member("turnCounter", Integer.valueOf(t));
                // Index 10 is the first enemy, since indices of 10 and up address enemyUnits. One
                // update step then makes the pattern's choice.
                b.currentIndex = 10;
                b.setMode((byte) 3);
                b.update();
                for (int k = 0; k < boss.skills.length; k++) {
                    // Compared by reference against the skillTable entry the boss's skill id
                    // names.
                    if (b.currentSkill == GameEngine.skillTable[boss.skills[k]]) {
                        picked[t] = k;
                    }
                }
            }
        });
        // pattern 4: skill 1 on turns 0 and 9, 2 on 4 and 12, 3 on 7 and 16 (of 17), else skill 0
        assertEquals("[1, 0, 0, 0, 2, 0, 0, 3, 0, 1, 0, 0, 2, 0, 0, 0, 3]", Arrays.toString(picked));
        win();
    }

    @Test
    public void d_keyZeroTogglesAutomaticAttacks() {
        fight(1);
        final Player2 hero = battle().playerUnits[0], foe = battle().enemyUnits[0];
        final int[] hit = new int[2];
        GameHost.run(() -> {
            hero.critRate = 0;
            hero.critical = false;
            foe.statuses[3][0] = 9; // stunned: every hit lands, its turns pass
            foe.hp = foe.maxHp = 5000;
            hit[0] = GameEngine.calcDamageEx(hero, foe, GameEngine.skillTable[0], true);
            // With no criticals and every hit landing, two attacks cost exactly 2 * hit[0]. A 5000
            // hp foe survives them.
            hit[1] = foe.hp - 2 * hit[0];
        });
        // Key code 48 is the character '0'; a second press turns the automatic attacks off again.
        GameHost.press(48);
        assertTrue("two attacks with no key", GameHost.waitFor(() -> foe.hp == hit[1], 20000));
        GameHost.press(48);
        awaitCommand(0);
        // Thirty idle frames with mode still 2 and hp unchanged show that no attack runs on its
        // own.
        GameHost.frames(30);
        assertEquals("off: the menu waits for a command", 2, mode());
        assertEquals(hit[1], foe.hp);
        win();
    }

    @Test
    public void e_shopPurchaseAndItemUse() {
        fight(1);
        final Player2 hero = battle().playerUnits[0];
        GameHost.run(() -> {
            // An empty bag makes the herb element 0 and lets the test check the bag is empty after
            // use.
            GameEngine.bagItems.removeAllElements();
            battle().enemyUnits[0].statuses[3][0] = 9;
            hero.hp = 100;
        });
        int gold = GameEngine.gold;
        keys(-4, -4, -4, -5, -5, -5); // command 3, the shop's first item, one, buy
        assertTrue("bought", GameHost.waitFor(() -> Clock.busyState != 0, 5000));
        SpriteInfo herb = GameEngine.itemTable[0];
        // The shop charges 150% with integer division, so a price of 40 costs 60 gold.
        assertEquals("at 150%", gold - herb.price * 150 / 100, GameEngine.gold);
        assertEquals("one in the bag", "[1, 0, 1]", Arrays.toString((byte[]) GameEngine.bagItems.elementAt(0)));

        keys(-5, -7, -3, -5, -5, -5); // close, leave the shop, command 2, the herb, on the hero
        assertTrue("healed", GameHost.waitFor(() -> hero.hp > 100, 10000));
        // The herb's width and height are the calcPower arguments, together with the hero's maxHp
        // and healBonus.
        assertEquals(100 + GameEngine.calcPower(herb.width, hero.maxHp, herb.height, hero.healBonus), hero.hp);
        assertTrue("used up", GameEngine.bagItems.isEmpty());
        win();
    }

    @Test
    public void f_certainFleeReturnsToTheField() {
        final Sprite before = GameEngine.npcs[GameEngine.currentNpc];
        int x = before.posX, y = before.posY;
        fight(0);
        GameHost.run(() -> battle().playerUnits[0].fleeRate = 100);
        keys(-4, -4, -4, -4, -5); // command 4
        // Screen 7 is the field, the same one the mob test checks after its win.
        assertTrue("fled", GameHost.waitForScreen(7, 20000));
        assertFalse("no name banner back from a battle", GameEngine.instance.nameBanner);
        Sprite hero = GameEngine.npcs[GameEngine.currentNpc];
        assertEquals(x, hero.posX);
        assertEquals(y, hero.posY);
    }

    @Test
    public void g_levelUpsPayASkillPointPerEvenLevel() {
        fight(0);
        final Player2 hero = battle().playerUnits[0];
        final int[] was = new int[2];
        GameHost.run(() -> {
            // Experience counts double unless SmsPayMenu.isAvailable(1) is true.
            int earned = battle().enemyUnits[0].exp * (SmsPayMenu.isAvailable(1) ? 1 : 2);
            was[0] = hero.level;
            was[1] = GameEngine.skillPoints;
            // Sets exp so the win crosses exactly three levels. With needs of 100, 120 and 140 and
            // 30 earned, exp becomes 330, and 360 after the win leaves 0.
            hero.exp = GameEngine.expForLevel(was[0]) + GameEngine.expForLevel(was[0] + 1)
                    + GameEngine.expForLevel(was[0] + 2) - earned;
        });
        win();
        assertEquals("three levels", was[0] + 3, hero.level);
        assertEquals(0, hero.exp);
        assertEquals(GameEngine.expForLevel(was[0] + 3), hero.expToNext);
        assertEquals("healed", hero.maxHp, hero.hp);
        int even = 0;
        // Counts the even levels gained. From level 5 that is 6, 7 and 8, so two skill points.
        for (int l = was[0] + 1; l <= was[0] + 3; l++) {
            even += l % 2 == 0 ? 1 : 0;
        }
        assertEquals(was[1] + even, GameEngine.skillPoints);
    }

    @Test
    public void h_anEnemysTwoTargetSkillFindsTheLoneLivingMember() {
        GameHost.run(() -> GameEngine.partyIndices = new byte[] { 0, 2 });
        try {
            GameHost.startBattle(new int[] { 1 }, true);
            assertTrue(GameHost.waitFor(() -> mode() == 2, 20000));
            final Player2[] aimed = new Player2[1];
            GameHost.run(() -> {
                Player2 hero = battle().playerUnits[0];
                int hp = hero.hp;
                // The actor and the hero's hp are restored afterwards so the running battle goes
                // on unchanged.
                byte actor = battle().currentIndex;
                hero.hp = 0;
                battle().currentIndex = 10;
                battle().chooseTargets(5);
                aimed[0] = ((Player2[]) member("targets", null))[0];
                hero.hp = hp;
                battle().currentIndex = actor;
            });
            assertTrue("the rogue, not the fallen hero", aimed[0] == battle().playerUnits[1]);
            win();
        } finally {
            GameHost.run(() -> GameEngine.partyIndices = new byte[] { 0 });
        }
        // A standalone skill record with effectGfx 1 and no status list must describe as an empty
        // string.
        SpriteInfo2 plain = new SpriteInfo2(GameEngine.instance);
        plain.effectGfx = 1; // kind 0 with no status list, as skill.dat's "null" loads it
        assertEquals("", GameEngine.skillDescription(plain));
    }

    @Test
    public void z_mobBattleAttackWinAndDefeat() {
        GameHost.moveHero(4, 35, 2); // two cells above scene 40's standing mob; stand still
        assertTrue("the mob closes in and a battle opens", GameHost.waitForScreen(19, 10000));
        int x = GameEngine.npcs[GameEngine.currentNpc].posX, y = GameEngine.npcs[GameEngine.currentNpc].posY;
        final BattleScreen b = battle();
        // A mob battle opens with the flag false, unlike fight's true.
        assertFalse("a mob battle may end the game", BattleScreen.flag);
        List<String> names = Arrays.asList("史莱姆", "蝙蝠", "野猪"); // scene 40: fighters 0, 1, 2
        assertTrue(b.enemyUnits.length >= 1 && b.enemyUnits.length <= 2);
        for (Player2 e : b.enemyUnits) {
            assertTrue(e.name, names.contains(e.name));
            // For scene 40's three fighters, aiPattern equals the fighter index.
            assertEquals(e.name + " is fighter " + names.indexOf(e.name), names.indexOf(e.name), e.aiPattern);
            assertEquals("the scene's mob level", 1, e.level);
        }

        awaitCommand(0);
        final Player2 hero = b.playerUnits[0], foe = b.enemyUnits[0];
        GameHost.run(() -> foe.statuses[3][0] = 1); // stunned: the hit is certain
        int hp = foe.hp;
        keys(-5, -5); // command 0, the first foe
        // critRate is left as it is here, so the hit may show as type 0 or a type 1 critical.
        int dealt = shown(0, 1);
        assertTrue(dealt > 0);
        assertEquals("the number is the hp lost", Math.max(0, hp - dealt), foe.hp);

        int gold = GameEngine.gold, level = hero.level, exp = hero.exp, pay = 0, earned = 0;
        for (Player2 e : b.enemyUnits) {
            pay += e.gold;
            earned += e.exp * (SmsPayMenu.isAvailable(1) ? 1 : 2);
        }
        win();
        assertEquals("gold paid", gold + pay, GameEngine.gold);
        int got = hero.exp - exp;
        // Adds back the exp spent on each level gained, so it compares with the total earned.
        for (int l = level; l < hero.level; l++) {
            got += GameEngine.expForLevel(l);
        }
        assertEquals("experience paid", earned, got);
        assertEquals("the same spot", x, GameEngine.npcs[GameEngine.currentNpc].posX);
        assertEquals(y, GameEngine.npcs[GameEngine.currentNpc].posY);
        GameHost.frames(40);
        assertEquals("the beaten mob rests: no battle at once", 7, Clock.screenId);

        GameData.flags[106] = 0; // no revive on sale
        GameHost.startBattle(new int[] { 0 }, false); // as a mob battle: flag false
        // At 0 hp the hero falls, and screen 0 shows the lost mob battle ended the game.
        GameHost.run(() -> battle().playerUnits[0].hp = 0);
        assertTrue("a lost mob battle ends the game", GameHost.waitForScreen(0, 10000));
    }
}
