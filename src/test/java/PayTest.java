/*
 * Checks that the pay screen (screen 99), opened from the shop menu and again from a lost battle,
 * grants nothing: gold, bag size and remainingMessages[0] stay as they were, the shop screen
 * returns after the failed send, and the failed revive returns to screen 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class PayTest {
    @BeforeClass
    public static void start() {
        GameHost.start();
        GameHost.newGame();
    }

    /** Pages to the confirm key, confirms, and waits until the pay screen is left. */
    private static void confirmAndWait() {
        // Two frames let the pay screen draw before five presses page to the confirm key; waitFor
        // then allows up to 20000 ms for the screen to leave 99.
        GameHost.frames(2);
        for (int i = 0; i < 5; i++) {
            GameHost.press(-4);
        }
        GameHost.press(-6);
        assertTrue("please wait, then the answer", GameHost.waitFor(new GameHost.Check() {
            public boolean holds() {
                return Clock.screenId != 99;
            }
        }, 20000));
    }

    @Test
    public void everySendFailsAndGrantsNothing() {
        GameData.flags[106] = 1;
        // Captured before any press so the asserts can show that neither cancelling nor the failed
        // send changed gold or the bag.
        int gold = GameEngine.gold;
        int bag = GameEngine.bagItems.size();

        GameHost.press(-7);
        int shop = Clock.screenId;
        GameHost.press(-5);
        assertEquals(99, Clock.screenId);
        GameHost.press(-7);
        assertEquals("the right soft key cancels", shop, Clock.screenId);
        GameHost.press(-5);
        confirmAndWait();
        assertEquals("back where the menu was opened", shop, Clock.screenId);
        assertEquals(gold, GameEngine.gold);
        assertEquals(bag, GameEngine.bagItems.size());
        assertTrue("nothing sent counts", SmsPayMenu.remainingMessages[0] == 2);

        GameHost.press(-7);
        GameHost.startBattle(new int[] { 0 }, false);
        GameHost.fellParty();
        assertTrue("a lost battle offers the revive", GameHost.waitForScreen(99, 20000));
        confirmAndWait();
        assertEquals("its failure ends the game", 0, Clock.screenId);
    }
}
