import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator's headless mode and drives it as the phone would. */
final class GameHost {
    interface Check {
        boolean holds();
    }

    private GameHost() {
    }

    /** The MIDlet, with the JAD's properties, and its title painted; each test class runs in a JVM of its own. */
    static void start() {
        Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "src/main/jad/rpg.jad", "--resizableDevice", "240", "320", "GameMIDlet" });
        waitFor(new Check() {
            public boolean holds() {
                return Clock.frameCount > 2;
            }
        }, 10000);
    }

    /** Runs the action on the event thread, between two paints, and waits for it. */
    static void run(final Runnable action) {
        final boolean[] done = new boolean[1];
        Display.getDisplay(GameMIDlet.instance).callSerially(new Runnable() {
            public void run() {
                action.run();
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 5000;
            while (!done[0] && System.currentTimeMillis() < end) {
                try {
                    done.wait(100);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    static void press(final int key) {
        run(new Runnable() {
            public void run() {
                Clock.instance.keyPressed(key);
                Clock.instance.keyReleased(key);
            }
        });
    }

    /** Holds a key down for the given number of frames. */
    static void hold(final int key, int frames) {
        run(new Runnable() {
            public void run() {
                Clock.instance.keyPressed(key);
            }
        });
        frames(frames);
        run(new Runnable() {
            public void run() {
                Clock.instance.keyReleased(key);
            }
        });
    }

    static void frames(int count) {
        final int until = Clock.frameCount + count;
        waitFor(new Check() {
            public boolean holds() {
                return Clock.frameCount >= until;
            }
        }, 20000);
    }

    static boolean waitFor(Check check, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return true;
    }

    static boolean waitForScreen(final int screen, long millis) {
        return waitFor(new Check() {
            public boolean holds() {
                return Clock.screenId == screen;
            }
        }, millis);
    }

    /** The title's new game, through loading, into the field of scene 40. */
    static void newGame() {
        press(-5);
        if (!waitForScreen(7, 20000)) {
            throw new AssertionError("no field after new game, screen " + Clock.screenId);
        }
    }
}
