/*
 * Plays scenes 40 and 41 of the running game by key presses and checks what the scripts do: dialog
 * text and options, NPC cells, camera position, gold, experience, slots, bag items, banners and
 * scene changes. Methods run in name order on one shared game, so each starts where the previous
 * one left the hero, flags and items. The helpers poll with GameHost.waitFor: waitDialog for
 * screen 11 with a text prefix, waitScriptEnd for Codec.running false on screen 7, and notice for
 * one painted pixel. The last two tests call Codec.split and GameData.readText directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;


import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Scene 40/41 scripts on the real game (methods share one game, in order), and the rules under them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SceneScriptTest {
    @BeforeClass
    public static void start() {
        GameHost.start();
    }

    private static void waitDialog(final String text) {
        // startsWith lets callers pass only the opening of a long line; an empty prefix, as in c_,
        // matches any dialog on screen 11.
        assertTrue("dialog: " + text + ", shown: " + Clock.dialogText, GameHost.waitFor(new GameHost.Check() {
            public boolean holds() {
                return Clock.screenId == 11 && Clock.dialogText.startsWith(text);
            }
        }, 10000));
    }

    /** Waits for the dialog that begins with text, moves down to the option and closes it. */
    private static void answer(String text, int option) {
        waitDialog(text);
        // Each press moves one option down from the first, so option 0 confirms the first choice
        // and option 1 the second.
        for (int i = 0; i < option; i++) {
            GameHost.press(-2);
        }
        GameHost.press(-5);
    }

    private static void waitScriptEnd() {
        assertTrue("the script ends", GameHost.waitFor(new GameHost.Check() {
            public boolean holds() {
                // Both conditions are needed, so a dialog closing while the script still runs does
                // not count as its end.
                return !Codec.running && Clock.screenId == 7;
            }
        }, 10000));
    }

    /** The notice box (top of the screen) is up. */
    private static boolean notice() {
        // Index 35*240+25 is x=25, y=35 in the 240-pixel-wide frame; the mask drops the alpha byte
        // before the colour compare.
        return (GameHost.paintFrame()[35 * 240 + 25] & 0xFFFFFF) == 0xFFE4B0;
    }

    /** Waits for the guard to step onto 19,8 (the hero on 19,9 faces it) and talks to it. */
    private static void talkToGuard() {
        final Sprite guard = GameHost.npc("Guard");
        // Up to four tries: the guard walks, so each try waits up to 5000 ms for it to reach 19,8,
        // presses key 53 and allows two frames; the loop stops once screen 11 shows.
        for (int i = 0; i < 4 && Clock.screenId != 11; i++) {
            GameHost.waitFor(new GameHost.Check() {
                public boolean holds() {
                    return GameHost.cell(guard).equals("19,8");
                }
            }, 5000);
            GameHost.press(53);
            GameHost.frames(2);
        }
    }

    @Test
    public void a_theIntroShakesThenSpeaks() {
        GameHost.press(-5);
        assertTrue(GameHost.waitForScreen(7, 20000));
        boolean flash = false;
        // Samples up to 20 frames; the AND of three pixels and the RGB mask equals 0xFFFFFF only
        // when all three are fully white in the same frame.
        for (int i = 0; i < 20 && !flash; i++) {
            int[] px = GameHost.paintFrame();
            flash = (px[5 * 240 + 235] & px[300 * 240 + 120] & px[160 * 240 + 120] & 0xFFFFFF) == 0xFFFFFF;
        }
        assertTrue("the shake flashes the screen", flash);
        answer("欢迎来到柳村。", 0);
        waitScriptEnd();
        assertEquals("task 0 opened", 1, GameData.flags[100]);
    }

    @Test
    public void b_theElderAsksAndTheAnswerDecidesWhatFollows() {
        GameHost.hold(-1, 40);
        GameHost.press(53);
        answer("狼群越来越猖狂", 0);
        waitDialog("你愿意帮助我们村子吗?");
        assertEquals(2, Clock.dialogOptions.length);
        // "Not now": the elder steps back, no reward
        int gold = GameEngine.gold;
        answer("你愿意帮助", 1);
        waitDialog("准备好了再来找我吧。");
        // The elder's cell after the refusal shows the script moved it.
        assertEquals("the elder stepped back", "14,15", GameHost.cell(GameHost.npc("Elder")));
        GameHost.press(-5);
        waitScriptEnd();
        assertEquals(gold, GameEngine.gold);

        GameHost.hold(-1, 10);
        GameHost.press(53);
        answer("狼群越来越猖狂", 0);
        answer("你愿意帮助", 0);
        answer("谢谢你!", 0);
        final Sprite boy = GameHost.npc("Boy");
        // The camera must stop at 240,308 while the boy is still at 24,30, before he starts
        // walking.
        assertTrue("the camera pans to the boy and waits there", GameHost.waitFor(new GameHost.Check() {
            public boolean holds() {
                return TileMap.camX == 240 && TileMap.camY == 308;
            }
        }, 5000));
        assertEquals("24,30", GameHost.cell(boy));
        assertTrue("the boy walks home", GameHost.waitFor(new GameHost.Check() {
            public boolean holds() {
                return GameHost.cell(boy).equals("17,27");
            }
        }, 5000));
        assertTrue("it hides only once home", boy.active);
        int exp = GameEngine.experience;
        waitDialog("他平安到家了。");
        assertFalse("then hides", boy.active);
        // Expected camX = 14*16+8-120 = 112, the centre of column 14 with 16-pixel cells placed in
        // the middle of the 240-pixel screen.
        assertEquals("the camera came back to the hero", 14 * 16 + 8 - 120, TileMap.camX);
        GameHost.press(-5);
        waitDialog("池塘边的卫兵");
        assertEquals(gold + 100, GameEngine.gold);
        assertEquals(exp + 30, GameEngine.experience);
        assertEquals("egg 0", 0, GameEngine.accessorySlots[0]);
        assertTrue("a notice shows the reward", notice());
        GameHost.press(-5);
        waitScriptEnd();
    }

    @Test
    public void c_aSecondTalkTakesTheFlagBranch() {
        int gold = GameEngine.gold;
        GameHost.press(53);
        // An empty prefix accepts any dialog, so the next line checks the whole text exactly.
        waitDialog("");
        assertEquals("池塘边的卫兵正在找人切磋。", Clock.dialogText);
        GameHost.press(-5);
        waitScriptEnd();
        assertEquals(gold, GameEngine.gold);
    }

    @Test
    public void d_aScriptedBattleGoesOnByItsResult() {
        GameHost.moveHero(19, 9, 0);
        talkToGuard();
        answer("来切磋一下吗?", 0);
        assertTrue(GameHost.waitForScreen(19, 10000));
        GameHost.fellParty();
        answer("你还需要多加修炼", 0);
        waitScriptEnd();
        // View type 40 after the loss shows the game stayed in the village scene.
        assertEquals("a lost sparring match ends no game", 40, GameEngine.view.typeId);

        talkToGuard();
        answer("来切磋一下吗?", 0);
        assertTrue(GameHost.waitForScreen(19, 10000));
        GameHost.winBattle();
        waitDialog("打得好!这颗旧蛋送给你。");
        int gold = GameEngine.gold;
        GameHost.press(-5);
        waitScriptEnd();
        // The win grants the egg into weaponSlots[0] as well as 200 gold, and deactivates the
        // guard.
        assertEquals("egg 1", 1, GameEngine.weaponSlots[0]);
        assertEquals(gold + 200, GameEngine.gold);
        assertFalse("the guard leaves", GameHost.npc("Guard").active);
    }

    @Test
    public void e_triggerCellsLeadToTheCaveAndBack() {
        GameHost.moveHero(25, 35, 2);
        GameHost.hold(-2, 3);
        // Pressing from 25,35 steps onto a trigger cell; the scene counts as loaded only when
        // screen 7 shows view type 41.
        assertTrue("the cave", GameHost.waitFor(new GameHost.Check() {
            public boolean holds() {
                return Clock.screenId == 7 && GameEngine.view.typeId == 41;
            }
        }, 10000));
        assertEquals("its spawn point", "10,3", GameHost.cell(GameHost.npc("hero")));
        assertTrue("the cave's name banner", GameEngine.instance.nameBanner);
        // The banner is up on arrival and must be cleared after exactly 32 frames.
        GameHost.frames(32);
        assertFalse("gone after its 32 frames", GameEngine.instance.nameBanner);
        answer("空气冰冷", 0);
        waitScriptEnd();
        GameHost.hold(-2, 45);
        assertTrue(GameHost.waitFor(new GameHost.Check() {
            public boolean holds() {
                // Requires the notice from the earlier dialog to be gone, so the later notice()
                // check sees only the hermit's reward.
                return GameHost.cell(GameHost.npc("hero")).equals("10,11") && !notice();
            }
        }, 10000));
        int bag = GameEngine.bagItems.size();
        GameHost.press(53);
        GameHost.frames(2);
        assertTrue("the hermit's message box", Clock.busyState != 0);
        GameHost.press(-5);
        waitScriptEnd();
        assertEquals("items 2 and 3", bag + 2, GameEngine.bagItems.size());
        // Bag entries are byte arrays; the newest must have 2 in element 0 and 3 in element 1.
        byte[] last = (byte[]) GameEngine.bagItems.lastElement();
        assertEquals(3, last[1]);
        assertEquals(2, last[0]);
        assertTrue(notice());
        GameHost.press(53);
        answer("往北走就能离开山洞。", 0);
        waitScriptEnd();
        // A second talk to the hermit shows only dialog, so the bag size stays bag + 2.
        assertEquals("nothing twice", bag + 2, GameEngine.bagItems.size());

        GameHost.hold(-1, 48);
        assertTrue("the village", GameHost.waitFor(new GameHost.Check() {
            public boolean holds() {
                return Clock.screenId == 7 && GameEngine.view.typeId == 40;
            }
        }, 10000));
        // Returning puts the hero back on the cell it left from.
        assertEquals("25,35", GameHost.cell(GameHost.npc("hero")));
    }

    @Test
    public void f_splitKeepsEmptyFields() {
        // Empty fields are kept between and after separators, and an empty input gives one empty
        // field rather than none.
        assertArrayEquals(new String[] { "a", "", "b", "" }, Codec.split("a,,b,", ","));
        assertArrayEquals(new String[] { "", "x" }, Codec.split("|x", "|"));
        assertArrayEquals(new String[] { "" }, Codec.split("", "\n"));
    }

    @Test
    public void g_readTextStripsCarriageReturnsAndTrailingNewlines() throws Exception {
        // The file goes into the directory holding this class file, which for a default-package
        // class is the classpath root, so readText can find it as /crlf.txt.
        File dir = new File(SceneScriptTest.class.getResource("SceneScriptTest.class").toURI()).getParentFile();
        File file = new File(dir, "crlf.txt");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        out.write("scene 1\r\n\r\nsay hi\r\n\n\r\n".getBytes("UTF-8"));
        out.close();
        // Every \r is removed and the trailing newlines are dropped, while the empty line in the
        // middle stays.
        assertEquals("scene 1\n\nsay hi", GameData.readText("/crlf.txt"));
        assertEquals("a missing file", "", GameData.readText("/none.txt"));
    }
}
