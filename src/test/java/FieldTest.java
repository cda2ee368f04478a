/*
 * Drives one headless game through scene 40's field: a new game, key walks, walls and map edges,
 * moving NPCs, a patrolling mob and painting. Each test starts from the state the one before it
 * left, so b walks from where a spawned the hero and c walks east along the row where b stopped. A
 * walk holds a direction key for some frames, then waits until the hero rests on a cell. Camera
 * checks wait for the clamped centring formula to hold, then compare with the expected numbers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game loads scene 40 and the hero walks its field (methods share one game, in order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldTest {
    /**
     * Starts the MIDlet once; every test below shares that running game.
     */
    @BeforeClass
    public static void start() {
        GameHost.start();
    }

    /** Holds the key for some frames, releases it and waits until the hero stands on its cell. */
    private static void walk(int key, int frames) {
        GameHost.hold(key, frames);
        final Sprite h = GameHost.npc("hero");
        assertTrue("the hero stops", GameHost.waitFor(new GameHost.Check() {
            public boolean holds() {
                // The sprite's foot sits one pixel below its cell, as moveHero's spawn at
                // row*16+16 shows: on row 17, posY is 288, cellY is 287 and 287/16 gives row 17.
                return h.animState == -1 && h.posX == h.cellX && h.posY == h.cellY + 1;
            }
        }, 5000));
        // Steps move whole tiles, so a resting hero's pixel position is a multiple of 16.
        assertEquals("on a cell boundary", 0, h.posX % 16);
        assertEquals("on a cell boundary", 0, h.posY % 16);
    }

    /** Waits until the camera shows the hero in its middle, held inside the map. */
    private static void assertCameraOnHero(final int camX, final int camY) {
        final Sprite h = GameHost.npc("hero");
        // Map size in pixels, from its size in 16-pixel tiles.
        final int mapW = TileMap.mapDims[0] * 16, mapH = TileMap.mapDims[1] * 16;
        GameHost.waitFor(new GameHost.Check() {
            public boolean holds() {
                // The hero sits 120 pixels from the left edge and about 180 from the top, clamped
                // to [0, map size minus screen size]; the wait's result is ignored so the asserts
                // below report the real mismatch.
                return TileMap.camX == Math.max(0, Math.min(h.posX + 8 - 120, mapW - 240))
                        && TileMap.camY == Math.max(0, Math.min(h.posY - 8 - 180, mapH - 320));
            }
        }, 5000);
        assertEquals("camera x", camX, TileMap.camX);
        assertEquals("camera y", camY, TileMap.camY);
    }

    @Test
    public void a_newGameShowsLoadingThenScene40WithHeroAndNpcs() {
        // Fire on the title starts a new game; screen 14 is the loading screen, then screen 7 is
        // the field.
        GameHost.press(-5);
        assertEquals("the loading screen", 14, Clock.screenId);
        assertTrue(GameHost.waitForScreen(7, 20000));
        assertEquals(40, GameEngine.view.typeId);
        assertTrue("the scene's name banner", GameEngine.instance.nameBanner);
        // The opening script's dialogs must be answered before the scene's NPCs are checked.
        GameHost.answerScript();
        assertEquals("the hero and six NPCs", 7, GameEngine.npcs.length);
        // Pairs of name and "col,row"; the loop steps by two.
        String[] standing = { "hero", "14,20", "Elder", "14,16", "Merchant", "10,8", "Boy", "24,30", "Shrine", "6,33" };
        for (int i = 0; i < standing.length; i += 2) {
            assertTrue(standing[i], GameHost.npc(standing[i]).active);
            assertEquals(standing[i], standing[i + 1], GameHost.cell(GameHost.npc(standing[i])));
        }
        // The girl and the guard move about, so only whether they are active is checked.
        assertTrue(GameHost.npc("Girl").active && GameHost.npc("Guard").active);
        assertEquals("the hero faces down", 2, GameHost.npc("hero").dir);
    }

    @Test
    public void b_keysStepWholeTilesTheCameraFollowsAnNpcStops() {
        Sprite h = GameHost.npc("hero");
        // Forty frames would take the hero several tiles up, but the elder on 14,16 blocks it one
        // tile short.
        walk(-1, 40);
        assertEquals("the elder on 14,16 stops the walk up", "14,17", GameHost.cell(h));
        assertEquals(0, h.dir);
        // For cell 14,17: x = 224 + 8 - 120 = 112 and y = 272 + 8 - 180 = 100, both inside the
        // map, so no clamping.
        assertCameraOnHero(14 * 16 + 8 - 120, 17 * 16 + 8 - 180);
        // Three-frame holds assert only a lower bound on the distance, and that the other axis is
        // unchanged.
        walk(-4, 3);
        assertEquals(17, h.cellY / 16);
        int col = h.cellX / 16;
        assertTrue("one tile or more right", col >= 15);
        assertCameraOnHero(col * 16 + 8 - 120, 17 * 16 + 8 - 180);
        walk(-2, 3);
        int row = h.cellY / 16;
        assertTrue("one tile or more down", row >= 18);
        assertEquals(col, h.cellX / 16);
        walk(-3, 3);
        assertTrue("one tile or more left", h.cellX / 16 < col);
        assertEquals(row, h.cellY / 16);
        assertCameraOnHero((h.cellX / 16) * 16 + 8 - 120, row * 16 + 8 - 180);
    }

    @Test
    public void c_wallsStopTheHeroAndTheCameraStopsAtTheMapEdges() {
        // east along the row and north along column 28: away from the wandering girl
        Sprite h = GameHost.npc("hero");
        // Keeps the row b left the hero on.
        int row = h.cellY / 16;
        walk(-4, 70);
        assertEquals("the east wall", "28," + row, GameHost.cell(h));
        walk(-1, 80);
        assertEquals("the north wall", "28,1", GameHost.cell(h));
        // Column 28 gives 336 for x, clamped to 480 - 240; row 1 gives a negative y, clamped to 0.
        assertCameraOnHero(480 - 240, 0);
        GameHost.moveHero(1, 38, 3);
        // On cell 1,38, x = 16 + 8 - 120 < 0 becomes 0 and y = 624 - 8 - 180 = 436 becomes 640 -
        // 320.
        assertCameraOnHero(0, 640 - 320);
        // Pushing left then down against the walls leaves the hero where it was put.
        walk(-3, 8);
        walk(-2, 8);
        assertEquals("the west and south walls", "1,38", GameHost.cell(GameHost.npc("hero")));
        assertCameraOnHero(0, 640 - 320);
    }

    @Test
    public void d_theWandererMovesAndThePatrollerFollowsItsPath() {
        final Sprite girl = GameHost.npc("Girl"), guard = GameHost.npc("Guard");
        final String girlStart = GameHost.cell(girl);
        // Used as a set of the cells the guard has stood on.
        final Hashtable guardCells = new Hashtable();
        // A one-element array lets the anonymous check update the flag.
        final boolean[] girlMoved = new boolean[1];
        assertTrue("the guard walks 18,8 21,8 21,12 18,12 and the girl wanders", GameHost.waitFor(new GameHost.Check() {
            public boolean holds() {
                int c = guard.cellX / 16, r = guard.cellY / 16;
                // Checked on every poll: the guard must stay on the edges of the rectangle from
                // 18,8 to 21,12.
                assertTrue("the guard keeps to its path: " + c + "," + r,
                        (c == 18 || c == 21) && r >= 8 && r <= 12 || (r == 8 || r == 12) && c >= 18 && c <= 21);
                guardCells.put(c + "," + r, "");
                // Once set, the flag stays set even if the girl returns to her start.
                girlMoved[0] |= !GameHost.cell(girl).equals(girlStart);
                assertTrue("the girl keeps off walls", GameEngine.view.isWalkable(girl.cellX, girl.cellY));
                // Done once the girl has moved and the guard has reached all four corners.
                return girlMoved[0] && guardCells.containsKey("18,8") && guardCells.containsKey("21,8")
                        && guardCells.containsKey("21,12") && guardCells.containsKey("18,12");
            }
        }, 20000));
    }

    @Test
    public void e_aPatrollingMobClosesInOnTheStillHero() {
        // deck/40 mob 1 patrols x 360..412 on row 3; the hero stands out of its first reach
        GameHost.moveHero(27, 3, 3);
        assertTrue("a battle starts", GameHost.waitFor(new GameHost.Check() {
            public boolean holds() {
                // Either of screens 19 and 20 counts as a battle.
                return Clock.screenId == 20 || Clock.screenId == 19;
            }
        }, 15000));
        // The hero never moved, so the mob came to it.
        assertEquals("the hero stood still", "27,3", GameHost.cell(GameHost.npc("hero")));
        // Commas around each name make indexOf match whole names only.
        String names = ",史莱姆,蝙蝠,野猪,";
        assertTrue("scene 40's enemies", names.indexOf("," + GameEngine.enemyNames[0] + ",") >= 0);
    }

    @Test
    public void f_theMapsPanelsAndItsBattleBackdropDraw() {
        final Graphics g = Image.createImage(240, 320).getGraphics();
        // Carries any error out of the runnable on the event thread.
        final Throwable[] thrown = new Throwable[1];
        GameHost.run(() -> {
            // Saved so the finally block can put the battle flag back.
            boolean battle = TileMap.inBattle;
            try {
                TileMap.inBattle = false;
                // Both panels share one position array.
                TileMap.panelAPos = TileMap.panelBPos = new short[] { 100, 100 };
                TileMap.panelAType = TileMap.panelBType = 1;
                TileMap.showPanelA = TileMap.showPanelB = true;
                GameEngine.view.paint(g);
                TileMap.inBattle = true;
                GameEngine.view.paint(g);
                TileMap.battleMode = 1;
                GameEngine.view.paint(g);
            } catch (Throwable t) {
                thrown[0] = t;
            } finally {
                // Restores the flags even when a paint throws.
                TileMap.showPanelA = TileMap.showPanelB = false;
                TileMap.inBattle = battle;
                TileMap.battleMode = 0;
            }
        });
        assertNull("panels A and B of type 1, then the battle's two backdrops", thrown[0]);
    }
}
