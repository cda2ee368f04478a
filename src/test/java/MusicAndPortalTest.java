/*
 * Drives the running game by key presses and checks three things: screen 1's four tiered entries
 * and a fifth entry each produce one message holding an http address, a menu entry switches
 * MusicPlayer.volume between 0 and 60, and the music track follows the scene into and out of
 * battle. The Message listener is registered before GameHost.start and copies into requests every
 * title or text containing "http", in arrival order. The single test's presses are a fixed
 * sequence, each starting on the screen the previous one left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class MusicAndPortalTest {
    /**
     * Filled only by the listener; request indexes it by arrival order, so each expected message
     * must raise the count passed to request by one.
     */
    private static final Vector requests = new Vector();

    @BeforeClass
    public static void start() {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                if (title != null && title.indexOf("http") >= 0) {
                    requests.addElement(title);
                }
                if (text != null && text.indexOf("http") >= 0) {
                    requests.addElement(text);
                }
            }
        });
        GameHost.start();
    }

    private static int track() throws Exception {
        // getInt(null) works here only because currentTrack is static; setAccessible lets the
        // private field be read.
        Field f = MusicPlayer.class.getDeclaredField("currentTrack");
        f.setAccessible(true);
        return f.getInt(null);
    }

    private static String request(int count) {
        // Advances one frame at a time, for at most 200 frames, until count messages have arrived;
        // the assertion fails if fewer or more arrived.
        for (int i = 0; i < 200 && requests.size() < count; i++) {
            GameHost.frames(1);
        }
        assertEquals(count, requests.size());
        return (String) requests.elementAt(count - 1);
    }

    @Test
    public void moreGamesMusicSwitchAndTracks() throws Exception {
        GameHost.press(-2);
        GameHost.press(-2);
        GameHost.press(-2);
        GameHost.press(-5);
        assertEquals(1, Clock.screenId);
        for (int tier = 0; tier < 4; tier++) {
            GameHost.press(-5);
            // Tier n's message is the (n+1)-th collected, so tier 0 expects resId=YOUR_RES_ID_1
            // followed by an ampersand, and tier 3 expects YOUR_RES_ID_4.
            String url = request(tier + 1);
            assertTrue(url, url.indexOf("resId=YOUR_RES_ID_" + (tier + 1) + "&") >= 0);
            assertTrue(url, url.endsWith("series=S0001"));
            GameHost.press(-2);
        }
        GameHost.press(-5);
        assertTrue(request(5).indexOf("spchannel.do") >= 0);
        GameHost.press(-2);
        GameHost.press(-5);
        assertEquals(0, Clock.screenId);

        GameHost.press(-1);
        GameHost.press(-5);
        assertEquals("music off", 0, MusicPlayer.volume);
        GameHost.press(-5);
        assertEquals("music on", 60, MusicPlayer.volume);

        GameHost.press(-1);
        GameHost.press(-1);
        GameHost.newGame();
        assertEquals("scene 40's track", 1, track());
        GameHost.startBattle(new int[] { 0 }, false);
        assertEquals("the battle track", MusicPlayer.battleTrack, track());
        GameHost.winBattle();
        assertEquals("the field's track again", 1, track());
    }
}
