/*
 * Reads a scene's text lines. Header, music, hero and NPC rows go through Codec's value pool to
 * TileMap and GameEngine, while script blocks, trigger cells, talk script names and the enter
 * script stay in static tables. finishLoading either resumes a script still waiting on the battle
 * it started in this scene or starts the enter script. update, run each field frame, steps the
 * current Codec runner; with none it starts a trigger script when the hero reaches a new cell,
 * else the talk script of the NPC the hero faces. inputEnabled is false while a script runs and is
 * set true again when it ends with Codec.running still set.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The scene and its events: reads a plain text scene (/scene/n.txt), hands its header and NPC
 * rows to the TileMap and GameEngine, and runs its triggers and scripts on the field.
 */
public final class GameData {
    /**
     * Story flags read and written by scene lines and scripts; indexes must stay below 300.
     */
    static byte[] flags = new byte[300];
    static boolean inputEnabled = true;
    static boolean fieldActive;
    // set by the Clock on fire/5 in the field; consumed by update (the talk trigger)
    static boolean talkRequested;

    private static int sceneId = -1;
    /**
     * Same order as the NPC rows, so a name's index is its sprite index.
     */
    private static String[] npcNames;
    /**
     * Per NPC row; "-" means the NPC has no talk script.
     */
    private static String[] talkScripts;
    /**
     * Script name to its lines.
     */
    private static Hashtable scripts = new Hashtable();
    // per trigger: col, row, flag (-1 none), value
    private static int[][] triggers;
    private static String[] triggerScripts;
    private static String enterScript;
    /**
     * enterFlag -1 runs the enter script unconditionally.
     */
    private static int enterFlag = -1, enterValue;
    private static Codec script;
    private static int scriptScene = -1;
    /**
     * The hero's last cell, so a trigger fires on entering a cell, not on every frame spent on it.
     */
    private static int lastCol = -1, lastRow = -1;

    /** The whole resource as a UTF-8 string, "\r" removed, no trailing newlines; "" if missing. */
    static String readText(String name) {
        InputStream in = null;
        try {
            in = GameData.class.getResourceAsStream(name);
            if (in == null) return "";
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            String s = new String(out.toByteArray(), "UTF-8");
            StringBuffer sb = new StringBuffer(s.length());
            for (int i = 0; i < s.length(); i++) {
                char ch = s.charAt(i);
                // A byte order mark is dropped only as the first character.
                if (ch != '\r' && !(i == 0 && ch == '\uFEFF')) sb.append(ch);
            }
            int end = sb.length();
            while (end > 0 && sb.charAt(end - 1) == '\n') end--;
            return sb.toString().substring(0, end);
        } catch (Exception e) {
            System.out.println("read error: " + name);
            return "";
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception e) {
            }
        }
    }

    static void loadScene(int n) {
        // Handles are per scene, so the pool is cleared before any new value is stored.
        Codec.clearPool();
        sceneId = n;
        scripts = new Hashtable();
        enterScript = null;
        enterFlag = -1;
        String[] lines = Codec.split(readText("/scene/" + n + ".txt"), "\n");
        Vector npcs = new Vector(), names = new Vector(), talks = new Vector(), paths = new Vector();
        Vector trig = new Vector(), trigScripts = new Vector();
        short[] header = null;
        String scriptName = null;
        Vector body = null;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.length() == 0 || line.startsWith("#")) continue;
            String[] w = Codec.words(line);
            if (w[0].equals("script")) {
                if (scriptName != null) scripts.put(scriptName, toArray(body));
                scriptName = w[1];
                body = new Vector();
            } else if (scriptName != null) {
                body.addElement(line);
            } else if (w[0].equals("scene")) {
                // The scene line needs eight values after its keyword, each pooled as a string.
                header = new short[8];
                for (int k = 0; k < 8; k++) header[k] = Codec.put(w[k + 1]);
            } else if (w[0].equals("music")) {
                TileMap.musicTrack = Codec.parseInt(w[1]);
            } else if (w[0].equals("hero")) {
                // the hero is row 0
                names.insertElementAt("hero", 0);
                talks.insertElementAt("-", 0);
                // The hero gets mode "0", active and shadow set.
                npcs.insertElementAt(npcRow("hero", w[1], w[2], w[3], w[4], "0", true, true), 0);
            } else if (w[0].equals("npc")) {
                boolean active = true, shadow = true;
                // Options start at word 8: "when=flag:value" makes the NPC active only if the flag
                // holds that value at load time.
                for (int k = 8; k < w.length; k++) {
                    if (w[k].startsWith("when=")) {
                        String[] fv = Codec.split(w[k].substring(5), ":");
                        active = flags[Codec.parseInt(fv[0])] == Codec.parseInt(fv[1]);
                    } else if (w[k].equals("noshadow")) {
                        shadow = false;
                    }
                }
                names.addElement(w[1]);
                // Word 7 names the NPC's talk script, or "-" for none.
                talks.addElement(w[7]);
                npcs.addElement(npcRow(w[1], w[2], w[3], w[4], w[5], w[6], active, shadow));
            } else if (w[0].equals("path")) {
                paths.addElement(w);
            } else if (w[0].equals("trigger")) {
                trig.addElement(new int[] { Codec.parseInt(w[1]), Codec.parseInt(w[2]),
                        w.length > 5 ? Codec.parseInt(w[4]) : -1, w.length > 5 ? Codec.parseInt(w[5]) : 0 });
                trigScripts.addElement(w[3]);
            } else if (w[0].equals("enter")) {
                enterScript = w[1];
                // The condition is read only when both flag and value are present.
                if (w.length > 3) {
                    enterFlag = Codec.parseInt(w[2]);
                    enterValue = Codec.parseInt(w[3]);
                }
            } else {
                System.out.println("scene " + n + ": unknown line: " + line);
            }
        }
        // The last script block has no following "script" line to store it.
        if (scriptName != null) scripts.put(scriptName, toArray(body));
        npcNames = toArray(names);
        talkScripts = toArray(talks);
        triggerScripts = toArray(trigScripts);
        triggers = new int[trig.size()][];
        trig.copyInto(triggers);
        if (header != null) GameEngine.view.readHeader(header);
        else System.out.println("scene " + n + ": no scene line");
        short[][] rows = new short[npcs.size()][];
        npcs.copyInto(rows);
        GameEngine.loadNpcs(rows);
        // Paths need the sprites, so they are set after loadNpcs, and only on active NPCs.
        for (int i = 0; i < paths.size(); i++) {
            String[] w = (String[]) paths.elementAt(i);
            int k = findNpc(w[1]);
            if (k >= 0 && GameEngine.npcs[k].active) GameEngine.npcs[k].setPath(pathPoints(w, 2));
        }
    }

    /** One NPC row for Sprite.init: handles of name, active, mode, flipped, shadow, position. */
    private static short[] npcRow(String name, String type, String col, String row, String dir, String mode,
            boolean active, boolean shadow) {
        // Position row: type, x = col * 16, y = row * 16 + 16, then 0, 16, dir; column 2, row 3
        // gives x 32, y 64.
        short[] pos = { (short) Codec.parseInt(type), (short) (Codec.parseInt(col) * 16),
                (short) (Codec.parseInt(row) * 16 + 16), 0, 16, (short) Codec.parseInt(dir) };
        return new short[] { Codec.put(name), Codec.put(active ? "true" : "false"), Codec.put(mode),
                Codec.put("false"), Codec.put(shadow ? "true" : "false"), Codec.put(pos) };
    }

    /** Pixel points (x, y of the sprite's feet) of words "col,row" from index from on. */
    static short[] pathPoints(String[] w, int from) {
        // Each word gives two shorts: words "1,2" and "3,2" give {16, 48, 48, 48}.
        short[] points = new short[(w.length - from) * 2];
        for (int i = from; i < w.length; i++) {
            String[] cr = Codec.split(w[i], ",");
            points[(i - from) * 2] = (short) (Codec.parseInt(cr[0]) * 16);
            points[(i - from) * 2 + 1] = (short) (Codec.parseInt(cr[1]) * 16 + 16);
        }
        return points;
    }

    private static String[] toArray(Vector v) {
        String[] out = new String[v.size()];
        v.copyInto(out);
        return out;
    }

    /** NPC index by its scene name ("hero" is the hero), -1 if none. */
    static int findNpc(String name) {
        // "hero" resolves to GameEngine.currentNpc rather than to row 0.
        if (name.equals("hero")) return GameEngine.currentNpc;
        if (npcNames != null)
            for (int i = 0; i < npcNames.length; i++)
                if (npcNames[i].equals(name)) return i;
        return -1;
    }

    /** Drops the scene's data; keeps a script that waits for the battle it started. */
    static void clear() {
        fieldActive = false;
        // The script survives only if it is running, waiting on its battle, and
        // Clock.previousState is 19.
        if (script != null && !(Codec.running && script.waitingBattle() && Clock.previousState == 19)) {
            script = null;
            Codec.running = false;
        }
        scripts = new Hashtable();
        npcNames = null;
        talkScripts = null;
        triggers = null;
        triggerScripts = null;
        enterScript = null;
    }

    static boolean finishLoading() {
        fieldActive = true;
        if (GameEngine.npcs != null) {
            Sprite hero = GameEngine.npcs[GameEngine.currentNpc];
            // Recording the hero's cell keeps a trigger under the arrival cell from firing at
            // once.
            lastCol = hero.cellX / 16;
            lastRow = hero.cellY / 16;
        }
        // The waiting script resumes only in the scene it started in; otherwise it is dropped
        // below.
        if (script != null && Codec.running && script.waitingBattle() && scriptScene == sceneId) {
            script.resumeAfterBattle();
            inputEnabled = false;
            return true;
        }
        script = null;
        Codec.running = false;
        inputEnabled = true;
        // Not stepped now; its first lines run on the next update.
        if (enterScript != null && (enterFlag < 0 || flags[enterFlag] == enterValue)) start(enterScript, false);
        return true;
    }

    /** Starts a script of the scene; the hero is held until it ends. */
    private static void start(String name, boolean stepNow) {
        String[] body = (String[]) scripts.get(name);
        if (body == null) {
            System.out.println("no script: " + name);
            return;
        }
        script = new Codec(body);
        scriptScene = sceneId;
        Codec.running = true;
        inputEnabled = false;
        // The hero is stopped before the first line runs.
        GameEngine.checkPlayerState();
        if (stepNow) step();
    }

    private static void step() {
        script.step();
        if (script != null && script.finished()) {
            script = null;
            // When the script cleared running itself, as reload does, inputEnabled stays false.
            if (Codec.running) {
                Codec.running = false;
                inputEnabled = true;
            }
        }
    }

    /** Each field frame: the running script, else the trigger cells, else a talk. */
    static void update() {
        // The talk request is consumed every frame, so a press during a script or off-cell is not
        // kept for later.
        boolean talk = talkRequested;
        talkRequested = false;
        // Drops a runner whose running flag has been cleared elsewhere.
        if (script != null && !Codec.running) script = null;
        if (!fieldActive || GameEngine.npcs == null) return;
        if (script != null) {
            step();
            return;
        }
        Sprite hero = GameEngine.npcs[GameEngine.currentNpc];
        // Triggers and talk apply only while the hero stands exactly on a cell.
        if (hero.posX != hero.cellX || hero.posY != hero.cellY + 1) return;
        int col = hero.cellX / 16, row = hero.cellY / 16;
        if (col != lastCol || row != lastRow) {
            lastCol = col;
            lastRow = row;
            // The first matching trigger in file order wins.
            for (int i = 0; triggers != null && i < triggers.length; i++) {
                int[] t = triggers[i];
                if (t[0] == col && t[1] == row && (t[2] < 0 || flags[t[2]] == t[3])) {
                    start(triggerScripts[i], true);
                    return;
                }
            }
        }
        if (talk) {
            int d = hero.dir;
            // Directions from these offsets: 0 up, 1 right, 2 down, 3 left, so the faced cell is
            // one 16-pixel step that way.
            int x = hero.cellX + (d == 1 ? 16 : d == 3 ? -16 : 0);
            int y = hero.cellY + (d == 2 ? 16 : d == 0 ? -16 : 0);
            int i = GameEngine.findNpcAt(x, y);
            if (i >= 0 && talkScripts != null && i < talkScripts.length && !talkScripts[i].equals("-")) {
                // Only mode-0 NPCs turn to face the hero, (d + 2) % 4 being the opposite
                // direction.
                if (GameEngine.npcs[i].mode == 0) GameEngine.npcs[i].setDirection((d + 2) % 4);
                start(talkScripts[i], true);
            }
        }
    }
}
