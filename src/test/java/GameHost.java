import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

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
        // The 240 by 320 device matches the image sizes the tests paint and the camera limits they
        // expect.
        Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "src/main/jad/rpg.jad", "--resizableDevice", "240", "320", "GameMIDlet" });
        // More than two frames means the title has been painted; the wait's result is ignored.
        waitFor(new Check() {
            public boolean holds() {
                return Clock.frameCount > 2;
            }
        }, 10000);
    }

    /** Runs the action on the event thread, between two paints, and waits for it. */
    static void run(final Runnable action) {
        final boolean[] done = new boolean[1];
        // callSerially runs the action between paints, so test code never changes game state while
        // a frame is being drawn.
        Display.getDisplay(GameMIDlet.instance).callSerially(new Runnable() {
            public void run() {
                action.run();
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        // The done flag ends the wait, not the wakeup alone, because the action may finish before
        // this lock is taken. After 5 seconds this returns even if the action has not run.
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
                // Pressed and released in one event, so the game sees a single tap.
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

    /** Waits for count painted frames; a scene load sets Clock.frameCount back to 0, so frames are counted, not compared. */
    static void frames(int count) {
        // seen[0] is the last frameCount seen and seen[1] the frames still to wait. Going from 10
        // to 13 counts 3; a drop, as after a scene load (50 to 2), counts 1.
        final int[] seen = { Clock.frameCount, count };
        waitFor(new Check() {
            public boolean holds() {
                int now = Clock.frameCount;
                if (now != seen[0]) {
                    seen[1] -= now > seen[0] ? now - seen[0] : 1;
                    seen[0] = now;
                }
                return seen[1] <= 0;
            }
        }, 20000);
    }

    static boolean waitFor(Check check, long millis) {
        long end = System.currentTimeMillis() + millis;
        // The check runs before the first sleep, so a condition that already holds returns at
        // once; the result is false once millis have passed.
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
        answerScript();
    }

    /** Answers the running script's dialogs and messages until it ends. */
    static void answerScript() {
        long end = System.currentTimeMillis() + 30000;
        // Screen 11 is a dialog and a non-zero busyState a message; fire answers them, and two
        // frames let the script go on. The loop gives up after 30 seconds even if the script still
        // runs.
        while ((Codec.running || Clock.screenId == 11 || Clock.busyState != 0) && System.currentTimeMillis() < end) {
            if (Clock.screenId == 11 || Clock.busyState != 0) {
                press(-5);
            }
            frames(2);
        }
    }

    /** Starts a battle against the given fighter.dat enemies, as a scene's script does. */
    static void startBattle(final int[] enemies, final boolean defeatAllowed) {
        run(new Runnable() {
            public void run() {
                for (int i = 0; i < enemies.length; i++) {
                    GameEngine.addPendingEnemy(enemies[i], 100, 1, "e" + i);
                }
                GameEngine.startBattle(false, defeatAllowed);
            }
        });
        if (!waitForScreen(19, 10000)) {
            throw new AssertionError("no battle, screen " + Clock.screenId);
        }
    }

    /** Fells every enemy and answers the victory messages until the field (or a script's dialog after it) is back. */
    static void winBattle() {
        fell(false);
        long end = System.currentTimeMillis() + 60000;
        // Screen 11 also ends the wait, because a script may open a dialog straight after the
        // battle.
        while (Clock.screenId != 7 && Clock.screenId != 11 && System.currentTimeMillis() < end) {
            if (Clock.screenId == 19) {
                press(-5);
            }
            frames(3);
        }
        if (Clock.screenId != 7 && Clock.screenId != 11) {
            throw new AssertionError("no field after the battle, screen " + Clock.screenId);
        }
    }

    /** Puts the hero on a cell of the current scene as a script's spawn + scene does, and waits for the field. */
    static void moveHero(final int col, final int row, final int dir) {
        run(new Runnable() {
            public void run() {
                // The y is one tile below the row: row 3 spawns at 3 * 16 + 16 = 64. Reloading the
                // current scene puts the hero there.
                GameEngine.setSpawn(col * 16, row * 16 + 16, dir, true);
                GameEngine.setScene(GameEngine.view.typeId);
            }
        });
        if (!waitForScreen(7, 20000)) {
            throw new AssertionError("no field after the move, screen " + Clock.screenId);
        }
    }

    static Sprite npc(String name) {
        return GameEngine.npcs[GameData.findNpc(name)];
    }

    /** A sprite's cell as "col,row". */
    static String cell(Sprite s) {
        // Integer division, so cellX 224 is column 14.
        return s.cellX / 16 + "," + s.cellY / 16;
    }

    /** Fells the whole party of the running battle. */
    static void fellParty() {
        fell(true);
    }

    /** Sets every unit of one side of the running battle to 0 HP. */
    private static void fell(final boolean party) {
        run(new Runnable() {
            public void run() {
                Player2[] units = party ? GameEngine.instance.battle.playerUnits : GameEngine.instance.battle.enemyUnits;
                for (int i = 0; i < units.length; i++) {
                    units[i].hp = 0;
                }
            }
        });
    }

    /** Paints one frame into an image and returns its pixels. */
    static int[] paintFrame() {
        final Image screen = Image.createImage(240, 320);
        run(new Runnable() {
            public void run() {
                // Painted on the event thread; the pixels are read only after run returns.
                Clock.instance.paint(screen.getGraphics());
            }
        });
        int[] pixels = new int[240 * 320];
        screen.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        return pixels;
    }
}
