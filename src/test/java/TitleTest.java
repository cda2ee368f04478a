/*
 * Checks the title screen (screen 0) at start: one pixel's colour, that a press changes at least
 * one painted pixel, and that a menu choice sets GameMIDlet.instance to null.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class TitleTest {
    @BeforeClass
    public static void start() {
        GameHost.start();
    }

    @Test
    public void titleIsPaintedTheArrowsMoveItsCursorAndExitCloses() {
        assertEquals(0, Clock.screenId);
        int[] first = GameHost.paintFrame();
        assertEquals(0x2B1608, first[10 * 240 + 10] & 0xFFFFFF);

        GameHost.press(-2);
        int[] moved = GameHost.paintFrame();
        boolean changed = false;
        // Any pixel differing between the two frames counts as the cursor having moved.
        for (int i = 0; i < first.length; i++) {
            changed |= first[i] != moved[i];
        }
        assertTrue("the cursor moved", changed);

        GameHost.press(-1);
        GameHost.press(-1);
        GameHost.press(-5);
        assertNull("exit destroys the MIDlet", GameMIDlet.instance);
    }
}
