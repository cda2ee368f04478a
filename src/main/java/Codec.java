/*
 * Keeps a static pool of scene values, Strings or short arrays addressed by short handles, with
 * getters that turn a pooled value into an int, string, short array or boolean and fall back to 0,
 * "", an empty array or false when the handle or value does not fit. An instance runs one script
 * held as an array of lines. The constructor records each ":label" line, and step, called each
 * field frame, runs lines through exec until a command sets a wait kind, the script ends, or 200
 * lines have run. Sprite and camera waits end when notifyDone or onCameraArrived arrives with the
 * matching token, dialog and frame waits are polled inside step, and a battle wait ends through
 * resumeAfterBattle. The static running flag is shared with the caller, and once it is false step
 * marks the script done.
 */
import java.util.Hashtable;
import java.util.Vector;

/**
 * Scene values and the scene's script runner. The static part holds the loaded scene's value
 * pool (plain strings and short arrays, addressed by short handles). An instance runs one
 * script: one command a line, labels ":name", see the scene format notes.
 */
public final class Codec {
    /**
     * True while a script owns the field; the reload command clears it.
     */
    static boolean running;
    // holds BattleScreen.update while true; no script holds a battle, so it stays false
    static boolean busy;

    /**
     * A handle is an index here: put returns size - 1, so handles count up from 0 in insertion
     * order until clearPool. Past 32767 entries the short cast turns negative and value() returns
     * null for it.
     */
    private static Vector pool = new Vector();

    /**
     * NONE lets step run the next line; each other kind parks the script until its own release
     * condition holds.
     */
    private static final byte NONE = 0, SPRITE = 1, CAMERA = 2, DIALOG = 3, BATTLE = 4, FRAMES = 5;
    /**
     * Shared by all runners, so a late callback from an older wait carries an older token and
     * cannot release a newer wait.
     */
    private static short nextToken = 1;

    private final String[] lines;
    /**
     * Label name to an Integer index of the line after the label.
     */
    private final Hashtable labels = new Hashtable();
    /**
     * Index of the next line to run.
     */
    private int pc;
    private byte waitKind = NONE;
    private short waitToken;
    private int waitFrames;
    /**
     * Last dialog selection; -1 while none has been made since the last ask.
     */
    private int choice = -1;
    private boolean done;

    // ---- values ----

    static String[] split(String s, String sep) {
        // A null string gives no parts; an empty separator gives the whole string as one part.
        if (s == null) return new String[0];
        if (sep == null || sep.length() == 0) return new String[] { s };
        Vector parts = new Vector();
        int from = 0, at;
        // Empty fields are kept: split("a,,b,", ",") gives "a", "", "b", "", and "" gives one
        // empty part.
        while ((at = s.indexOf(sep, from)) != -1) {
            parts.addElement(s.substring(from, at));
            from = at + sep.length();
        }
        parts.addElement(s.substring(from));
        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }

    static int parseInt(String s) {
        // Trims, then drops one leading '+', so " +5" reads as 5; blank or non-numeric text throws
        // NumberFormatException.
        s = s.trim();
        if (s.startsWith("+")) s = s.substring(1);
        return Integer.parseInt(s);
    }

    /** Adds a value (String or short[]) to the pool and returns its handle. */
    static short put(Object value) {
        pool.addElement(value);
        return (short) (pool.size() - 1);
    }

    static void clearPool() {
        pool = new Vector();
    }

    private static Object value(short h) {
        // Negative or too-large handles read as null, which sends every getter to its default.
        return h >= 0 && h < pool.size() ? pool.elementAt(h) : null;
    }

    static int getInt(short h) {
        Object v = value(h);
        if (!(v instanceof String)) return 0;
        // Only pooled strings give numbers; a short[], a missing value or unparsable text gives 0
        // instead of throwing.
        try {
            return parseInt((String) v);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static String getString(short h) {
        Object v = value(h);
        return v instanceof String ? (String) v : "";
    }

    static short[] getShortArray(short h) {
        Object v = value(h);
        if (v instanceof short[]) return (short[]) v;
        // Empty text or the literal "null" gives an empty array; other text is read as
        // comma-separated numbers, "3, -2,+7" giving {3, -2, 7}, each cast to short, and a
        // non-numeric part throws here, unlike getInt.
        if (!(v instanceof String) || ((String) v).length() == 0 || v.equals("null")) return new short[0];
        String[] parts = split((String) v, ",");
        short[] out = new short[parts.length];
        for (int i = 0; i < parts.length; i++) out[i] = (short) parseInt(parts[i]);
        return out;
    }

    static boolean decodeBoolean(short h) {
        Object v = value(h);
        // Only the exact strings "true" and "1" count; "TRUE", a short[] or a missing handle give
        // false.
        return "true".equals(v) || "1".equals(v);
    }

    /** Words of a line, split on spaces and tabs. */
    static String[] words(String s) {
        // Runs of spaces and tabs count as one gap: "  move\tbob  3 4" gives move, bob, 3, 4, and
        // a blank line gives no words.
        Vector parts = new Vector();
        int i = 0, n = s.length();
        while (i < n) {
            while (i < n && (s.charAt(i) == ' ' || s.charAt(i) == '\t')) i++;
            int start = i;
            while (i < n && s.charAt(i) != ' ' && s.charAt(i) != '\t') i++;
            if (i > start) parts.addElement(s.substring(start, i));
        }
        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }

    // ---- the script runner ----

    Codec(String[] lines) {
        this.lines = lines;
        // Storing i + 1 makes jump resume after the label line; a repeated label keeps its last
        // position, since put overwrites.
        for (int i = 0; i < lines.length; i++)
            if (lines[i].startsWith(":")) labels.put(lines[i].substring(1).trim(), new Integer(i + 1));
    }

    boolean finished() {
        return done;
    }

    boolean waitingBattle() {
        return waitKind == BATTLE;
    }

    /** Called by GameData.finishLoading when the battle this script started is over. */
    void resumeAfterBattle() {
        // Releases only a battle wait, leaving any other wait in place.
        if (waitKind == BATTLE) waitKind = NONE;
    }

    void notifyDone(int arg) {
        // The token check ignores callbacks from sprites this script stopped waiting on.
        if (waitKind == SPRITE && arg == waitToken) waitKind = NONE;
    }

    void onCameraArrived(short arg) {
        if (waitKind == CAMERA && arg == waitToken) waitKind = NONE;
    }

    /** Runs commands until one waits or the script ends; once each field frame. */
    void step() {
        if (done) return;
        // DIALOG resumes once the dialog is closed and Clock.screenId is not 11, copying the
        // selection for later choice lines; FRAMES counts down; SPRITE, CAMERA and BATTLE return
        // until a callback clears them.
        switch (waitKind) {
            case DIALOG:
                if (!Clock.dialogClosed || Clock.screenId == 11) return;
                choice = Clock.dialogSelection;
                waitKind = NONE;
                break;
            case FRAMES:
                // With "wait 3" the count is 3 when set; the next two steps leave 2 and 1 and
                // return, and the third reaches 0 and runs on.
                if (--waitFrames > 0) return;
                waitKind = NONE;
                break;
            case NONE:
                break;
            default:
                return;
        }
        // Caps one frame at 200 lines so a label loop without waits cannot hold the frame; the
        // rest runs on the next step.
        int budget = 200;
        while (waitKind == NONE && running && !done && budget-- > 0) {
            // Running past the last line finishes the script as "end" does.
            if (pc >= lines.length) {
                done = true;
                break;
            }
            String line = lines[pc++];
            if (line.startsWith(":")) continue;
            // A failing command, such as a missing argument or an unknown NPC, is logged and the
            // script goes on with the next line.
            try {
                exec(line);
            } catch (RuntimeException e) {
                System.out.println("script error at: " + line);
                e.printStackTrace();
            }
        }
        if (!running) done = true;
    }

    private short token() {
        // Increments before use, so the first token is 2; when the short wraps negative it
        // restarts at 1, keeping tokens positive and never 0.
        if (++nextToken <= 0) nextToken = 1;
        waitToken = nextToken;
        return waitToken;
    }

    private void waitSprite(Sprite s) {
        // Registers this runner on the sprite with a fresh token; callers start the move or effect
        // after this call.
        s.setCallback(this, token());
        waitKind = SPRITE;
    }

    private void jump(String label) {
        Integer at = (Integer) labels.get(label);
        // An unknown label logs and ends the script.
        if (at == null) {
            System.out.println("no label: " + label);
            done = true;
            return;
        }
        pc = at.intValue();
    }

    /**
     * Skips whole words but keeps inner spacing: rest("say  Hi  there", 1) gives "Hi  there".
     */
    private static String rest(String line, int skipWords) {
        int i = 0, n = line.length();
        for (int w = 0; w < skipWords; w++) {
            while (i < n && (line.charAt(i) == ' ' || line.charAt(i) == '\t')) i++;
            while (i < n && line.charAt(i) != ' ' && line.charAt(i) != '\t') i++;
        }
        return line.substring(i).trim();
    }

    private static String[] options(String s) {
        // "Go? | Yes | No" gives "Go?", "Yes", "No".
        String[] parts = split(s, "|");
        for (int i = 0; i < parts.length; i++) parts[i] = parts[i].trim();
        return parts;
    }

    private static Sprite sprite(String name) {
        int i = GameData.findNpc(name);
        // Throws on an unknown name or before NPCs exist, so step logs the line and moves on.
        if (i < 0 || GameEngine.npcs == null) throw new IllegalArgumentException("no npc " + name);
        return GameEngine.npcs[i];
    }

    private static int px(String col) {
        return parseInt(col) * 16;
    }

    private static int py(String row) {
        // Rows map to the bottom of a 16-pixel cell, where a sprite's feet stand: row 2 gives y
        // 48, while column 2 gives x 32.
        return parseInt(row) * 16 + 16;
    }

    private void exec(String line) {
        // Dispatches on the first word; a missing argument throws ArrayIndexOutOfBoundsException,
        // which step catches.
        String[] w = words(line);
        if (w.length == 0) return;
        String c = w[0];
        // flow
        if (c.equals("end")) {
            done = true;
        } else if (c.equals("goto")) {
            jump(w[1]);
        } else if (c.equals("set")) {
            // The flag index must fall inside GameData.flags; the value is cast to a byte.
            GameData.flags[parseInt(w[1])] = (byte) parseInt(w[2]);
        } else if (c.equals("if")) {
            if (GameData.flags[parseInt(w[1])] == parseInt(w[2])) jump(w[3]);
        } else if (c.equals("choice")) {
            // Compares with the last dialog selection, so it belongs after an ask whose dialog has
            // closed.
            if (choice == parseInt(w[1])) jump(w[2]);
        } else if (c.equals("ifwon")) {
            if (BattleScreen.battleResult == 1) jump(w[1]);
        } else if (c.equals("iflost")) {
            // Results 0 and 2 both count as lost; a battle that leaves the -1 set by "battle"
            // reads as fled.
            if (BattleScreen.battleResult == 0 || BattleScreen.battleResult == 2) jump(w[1]);
        } else if (c.equals("iffled")) {
            if (BattleScreen.battleResult == -1) jump(w[1]);
        } else if (c.equals("wait")) {
            waitFrames = parseInt(w[1]);
            waitKind = FRAMES;
        // text
        } else if (c.equals("say")) {
            GameEngine.showDialog(rest(line, 1), null, false);
            waitKind = DIALOG;
        } else if (c.equals("ask")) {
            String[] parts = options(rest(line, 1));
            // The first part is the question, the rest the options; "ask" with no '|' shows no
            // options.
            String[] opts = new String[parts.length - 1];
            for (int i = 0; i < opts.length; i++) opts[i] = parts[i + 1];
            choice = -1;
            GameEngine.showDialog(parts[0], opts, false);
            waitKind = DIALOG;
        } else if (c.equals("msg")) {
            Clock.showMessage(options(rest(line, 1)));
            // A one-frame wait lets the message show before the next line runs.
            waitFrames = 1;
            waitKind = FRAMES;
        // rewards
        } else if (c.equals("gold")) {
            GameEngine.addGold(parseInt(w[1]));
        } else if (c.equals("giveequip")) {
            GameEngine.addItemReward(parseInt(w[1]), 1);
        } else if (c.equals("takeequip")) {
            GameEngine.removeItemReward(parseInt(w[1]), 1);
        } else if (c.equals("giveitem")) {
            GameEngine.addItemTyped(parseInt(w[1]), parseInt(w[2]));
        } else if (c.equals("takeitem")) {
            GameEngine.removeItemTyped(parseInt(w[1]), parseInt(w[2]));
        } else if (c.equals("exp")) {
            GameEngine.addExperience(parseInt(w[1]));
        } else if (c.equals("accessory")) {
            GameEngine.addAccessoryItem(parseInt(w[1]));
        } else if (c.equals("weapon")) {
            GameEngine.addWeaponItem(parseInt(w[1]));
        } else if (c.equals("eggskill")) {
            GameEngine.assignEquipSkills((byte) parseInt(w[1]), (byte) parseInt(w[2]));
        } else if (c.equals("refresh")) {
            String[] ids = split(w[1], ",");
            byte[] indices = new byte[ids.length];
            for (int i = 0; i < ids.length; i++) indices[i] = (byte) parseInt(ids[i]);
            GameEngine.updateEquipGroup(indices);
        } else if (c.equals("advform")) {
            // With no skills on players[1] the line is skipped and the advanced flag stays as it
            // was.
            if (GameEngine.players[1].skills == null) return;
            if (w[1].equals("on")) {
                GameEngine.advanced = true;
                GameEngine.enterAdvancedForm(false);
            } else {
                GameEngine.advanced = false;
                GameEngine.leaveAdvancedForm();
            }
        // battle
        } else if (c.equals("enemy")) {
            GameEngine.addPendingEnemy(parseInt(w[1]), 100, parseInt(w[2]), rest(line, 3));
        } else if (c.equals("battle")) {
            // Reset and wait are set before startBattle so a result written during the call is
            // neither overwritten nor missed.
            BattleScreen.battleResult = -1;
            waitKind = BATTLE;
            GameEngine.startBattle(false, true);
        // scene and hero
        } else if (c.equals("spawn")) {
            GameEngine.setSpawn(px(w[1]), py(w[2]), parseInt(w[3]), true);
        } else if (c.equals("scene")) {
            GameEngine.setScene(parseInt(w[1]));
            // Ends the script at once; lines after "scene" never run.
            done = true;
        } else if (c.equals("reload")) {
            GameEngine.setLoadedFlag();
            // Clearing running also makes GameData.step leave inputEnabled false.
            running = false;
            done = true;
        } else if (c.equals("shake")) {
            GameEngine.startFlash(parseInt(w[1]), parseInt(w[2]));
        } else if (c.equals("stophero")) {
            GameEngine.checkPlayerState();
        } else if (c.equals("resethero")) {
            GameEngine.resetHero();
        } else if (c.equals("resetnpc")) {
            GameEngine.resetNpcFlag();
        // camera
        } else if (c.equals("camera")) {
            // "camera hero" unlocks the camera; otherwise it locks on the cell centre, column 3
            // row 2 giving (56, 40), not using py. Both forms wait for the view's callback with
            // the new token.
            if (w[1].equals("hero")) {
                GameEngine.cameraLocked = false;
            } else {
                GameEngine.cameraLocked = true;
                GameEngine.cameraX = px(w[1]) + 8;
                GameEngine.cameraY = parseInt(w[2]) * 16 + 8;
            }
            GameEngine.view.setListener(this, token());
            TileMap.followingTarget = true;
            waitKind = CAMERA;
        // sprites
        } else if (c.equals("move")) {
            Sprite s = sprite(w[1]);
            waitSprite(s);
            s.moveTo(px(w[2]), py(w[3]));
        } else if (c.equals("walk")) {
            Sprite s = sprite(w[1]);
            waitSprite(s);
            // An optional fourth word "back" is passed as the first argument.
            s.setMove(w.length > 3 && w[3].equals("back"), parseInt(w[2]));
        } else if (c.equals("speed")) {
            sprite(w[1]).setWait(parseInt(w[2]));
        } else if (c.equals("pace")) {
            sprite(w[1]).setStep(parseInt(w[2]));
        } else if (c.equals("image")) {
            sprite(w[1]).setImage(parseInt(w[2]));
        } else if (c.equals("hide")) {
            sprite(w[1]).hide();
        } else if (c.equals("path")) {
            sprite(w[1]).setPath(GameData.pathPoints(w, 2));
        } else if (c.equals("face")) {
            sprite(w[1]).setDirection(parseInt(w[2]));
        } else if (c.equals("state")) {
            Sprite s = sprite(w[1]);
            int state = parseInt(w[2]);
            // A sprite stands on its cell when posX equals cellX and posY equals cellY + 1.
            if (s.posX != s.cellX || s.posY != s.cellY + 1) {
                // between cells: try again next frame, once the sprite stands on its cell
                pc--;
                waitFrames = 1;
                waitKind = FRAMES;
                return;
            }
            // Only state 14 waits for the sprite's callback; other states continue at once.
            if (state == 14) waitSprite(s);
            s.setNextState(state);
        } else if (c.equals("effect")) {
            Sprite s = sprite(w[1]);
            int i = parseInt(w[2]);
            byte[][][] table = DataTables.effectAnimations == null ? null : DataTables.effectAnimations[20];
            // Skipped with no wait when the sprite is inactive or the index has no entry in effect
            // table 20.
            if (!s.active || table == null || i < 0 || i >= table.length || table[i] == null) return;
            waitSprite(s);
            s.startEffect(i);
        } else {
            System.out.println("unknown script command: " + line);
        }
    }
}
