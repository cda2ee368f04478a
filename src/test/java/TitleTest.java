import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TitleTest {
    @BeforeClass
    public static void start() {
        GameHost.start();
    }

    private static int[] paintTitle() {
        final Image screen = Image.createImage(240, 320);
        GameHost.run(new Runnable() {
            public void run() {
                Clock.instance.paint(screen.getGraphics());
            }
        });
        int[] pixels = new int[240 * 320];
        screen.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        return pixels;
    }

    @Test
    public void titleIsPaintedTheArrowsMoveItsCursorAndExitCloses() {
        assertEquals(0, Clock.screenId);
        int[] first = paintTitle();
        assertEquals(0x2B1608, first[10 * 240 + 10] & 0xFFFFFF);

        GameHost.press(-2);
        int[] moved = paintTitle();
        boolean changed = false;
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
