/*
 * Holds the game's shared state: party, gold, experience, bag and storage items, equipment slots
 * and scene flags, mostly as static fields that other classes read and write directly. Each frame
 * update() moves the field mobs, which patrol, chase the hero and start a random battle on
 * contact, then moves the NPCs and camera; render() draws the map, NPCs, the scene name banner and
 * the mobs. A scene change is a staged load: setScene() requests it, then advanceStep() is called
 * repeatedly, running one stage per numbered step until step 40 reports completion. The loaders
 * read the binary resource tables for equipment, items, skills, talents and sprite data.
 * createPlayers() must run before resetState() or the loading stages, because both use players.
 * The remaining methods do combat arithmetic, inventory stacking capped at 99, description text,
 * and frame-counted screen effects driven by effectCounter.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Only one engine is built; the constructor publishes it in instance, and nearly all state is
 * static so other classes reach it without holding a reference.
 */
public final class GameEngine {
    // ── top-level managers ────────────────────────────────────────────────────
    Clock state; BattleScreen battle;
    /**
     * Set by the constructor; loadNpcs hands it to every Sprite it creates.
     */
    public static GameEngine instance;
    // ── data tables ───────────────────────────────────────────────────────────
    public static SpriteDef[] equipTable;
    /**
     * Filled by loadItemData; bag entries hold indices into it in their second byte.
     */
    public static SpriteInfo[] itemTable;
    /**
     * Filled by loadSkillData and indexed by the ids stored in Player2.skills and by talent
     * skillId values.
     */
    static SpriteInfo2[] skillTable;
    /**
     * Filled by loadTalentData; each record gives the skill it grants, its prerequisite talent
     * (100 meaning none), its required player level and its per-level effect list.
     */
    static ProfileRecord[] talentTable;
    // ── NPCs / TileMap ────────────────────────────────────────────────────────
    static Sprite[] npcs;
    /**
     * Built once in the constructor with a 240 by 320 view; it carries the current scene's id,
     * name, enemy list and mob level.
     */
    public static TileMap view;
    // ── Random ───────────────────────────────────────────────────────────────
    private static Random random = new Random();
    // ── game state ────────────────────────────────────────────────────────────
    public static byte currentNpc;
    /**
     * Scene id that loading step 20 loads when loadRequested is set; resetState sets it to
     * defaultScene.
     */
    static byte nextScene = 0;
    public static boolean paused = false;
    /**
     * Starts at 10000 after resetState and changes only through addGold in this class.
     */
    public static int gold;
    public static int skillPoints;
    public static short experience;
    /**
     * Each element is a byte[3] of {count, itemId, bagType 1}; addItem keeps every stack at 99 or
     * fewer.
     */
    public static Vector bagItems = new Vector();
    /**
     * Same byte[3] layout with bagType 0, but addItem never merges storage entries, so each
     * addition is its own entry.
     */
    public static Vector storageItems = new Vector();
    /**
     * Exactly three heroes, made by createPlayers; index 1 is the one whose skills and stats
     * change in the advanced form.
     */
    public static Player2[] players;
    /**
     * Which of players are in the party, in order; its length also decides how many enemies a
     * random encounter spawns.
     */
    public static byte[] partyIndices = { 0 };
    /**
     * One {enemy id, second byte} pair per enemy of the next battle, built either by a random
     * encounter in update or by startBattle from the pending queue.
     */
    private static byte[][] enemyDefs;
    public static String[] enemyNames;
    public static byte[] enemyLevels;
    public static byte mode = 0;
    static boolean dirty;
    static boolean visible = true;
    /**
     * Ten rows of four levels; updateSkillSet reads talent id t at row (t-16)/4, column (t-16)%4,
     * so talent 22 maps to row 1, column 2.
     */
    public static byte[][] eggTalentLevels = new byte[10][4];
    /**
     * Five accessory slots with -1 for empty; addNewEOB fills the first free one and ignores an id
     * already present.
     */
    public static byte[] accessorySlots = { -1, -1, -1, -1, -1 };
    /**
     * Five weapon slots, same rules as accessorySlots but without a matching storage item.
     */
    public static byte[] weaponSlots = { -1, -1, -1, -1, -1 };
    /**
     * When true, loading step 25 reapplies the advanced form's skill ids to hero 1.
     */
    public static boolean advanced;
    /**
     * Scene that a reset game starts in.
     */
    private static byte defaultScene = 40;
    /**
     * Target handed to view.moveCamera each update; it tracks the current NPC unless cameraLocked
     * is set.
     */
    public static int cameraX, cameraY;
    static boolean cameraLocked = false;
    /**
     * While true the field mobs are neither moved nor drawn.
     */
    static boolean blocked;
    boolean triggered;
    /**
     * A stored hero position and direction, -1 meaning unset; step 25 places the hero only when
     * all three are set.
     */
    static short spawnX = -1, spawnY = -1, spawnDir = -1;
    static boolean spawnFlag;
    static boolean loadRequested;
    static boolean refreshRequested;
    /**
     * Holds twice the flash duration; drawFlash decrements it and draws only on odd values so the
     * flash blinks.
     */
    private static byte flashTimer = 0;
    /**
     * shakeStep is the vertical camera offset, in pixels, applied on each shaking frame.
     */
    private static int flashColor = 0, shakeStep = 2;
    /**
     * Frames of camera shake left, counted down by updateShake and set by setEffectTimer.
     */
    static int shakeFrames;
    /**
     * Index into the 32-entry bounce table in render; wraps to 0 and clears nameBanner when it
     * reaches the end.
     */
    byte nameBannerFrame;
    boolean nameBanner;
    /**
     * Current stage of advanceStep; it grows by one per call except on step 40, which repeats
     * until loading finishes.
     */
    int stepIndex = 0;
    /**
     * Battle queue filled by addPendingEnemy with {id, chance, count} and the enemy's name at the
     * same index; startBattle copies both out and empties them.
     */
    private static Vector pendingEnemies = new Vector(), pendingEnemyNames = new Vector();
    // per mob: [0]x [1]y [2]direction [3]state [4]walk ticks [5]frame [6]approach divisor [7]type [8]respawn timer
    private short[][] mobs;
    /**
     * Counts 8 ticks after mobHit is set, then clears mobHit.
     */
    private short mobAnimTick = 0;
    private boolean mobHit = false;
    /**
     * Divides the already percent-scaled MP and SP skill costs in canCast and payCost; it starts
     * at 1.
     */
    private byte levelDivisor = 1;
    /**
     * Zero means updateParticles must build a fresh particle set on its next call; resetParticles
     * sets it back to 0.
     */
    int effectTick;
    /**
     * Per-particle {x, y} for the menu backdrop, with matching velocity rows in particleVel and
     * frame numbers in particleFrame.
     */
    private static short[][] particlePos;
    private static byte[][] particleVel;
    /**
     * Number of menu particles, 8.
     */
    private static byte particleCount = 8;
    private int[] particleFrame;
    private byte[][] particleSprites;
    /**
     * Frame length of the screen or battle effect in progress, written by the effect's case on
     * every call.
     */
    private byte effectLength;
    /**
     * Frame number within the current effect; drawIfRound and setEffectTimer act only when it
     * equals their round, and it returns to 0 when it reaches effectLength.
     */
    byte effectCounter;
    /**
     * Fifty {x, y, frame} particles used by screen effect 12.
     */
    private short[][] sprites = new short[50][3];
    private byte[][] spriteFrames = {};
    /**
     * When true, walking into a mob knocks it straight into state 4 instead of starting a battle.
     */
    static boolean autoBattleOn;

    static {
        new Hashtable();
    }

    /**
     * Registers this object as the single instance, then builds the map view, the battle screen
     * and the effect manager, each given this engine.
     */
    public GameEngine() {
        instance = this;
        state = Clock.instance;
        view = new TileMap(this, 240, 320);
        battle = new BattleScreen(this);
        new EffectManager(this);
    }

    /**
     * Puts every piece of game state back to new-game values and calls setup on each hero, so
     * players must already exist from createPlayers.
     */
    public static void resetState() {
        spawnX = -1; spawnY = -1; spawnDir = -1;
        nextScene = defaultScene;
        paused = false;
        blocked = false;
        bagItems = new Vector();
        storageItems = new Vector();
        accessorySlots = new byte[]{ -1, -1, -1, -1, -1 };
        weaponSlots = new byte[]{ -1, -1, -1, -1, -1 };
        eggTalentLevels = new byte[10][4];
        advanced = false;
        Clock.elapsed = 0;
        // All 300 scene flags start at 0; the loop below then raises the first 50 to 1.
        GameData.flags = new byte[300];
        gold = 10000;
        experience = 50;
        partyIndices = new byte[]{ 0 };
        currentNpc = partyIndices[0];
        BattleScreen.paused = false;
        // Three rows of eight values, one row per hero, replacing whatever the previous game left
        // in the table.
        DataTables.modifierTable = new short[][]{ { 650, 615, 28, 28, 19, 13, 200, 30 }, { 635, 650, 18, 19, 7, 15, 200, 30 }, { 660, 605, 14, 18, 23, 8, 200, 30 } };
        // Throws if createPlayers has not run yet.
        for (int i = 0; i < players.length; i++) players[i].setup((byte)i);
        // Flags 0 to 49 become 1 while 50 to 299 stay 0.
        for (int i = 0; i < 50; i++) GameData.flags[i] = 1;
        TileMap.musicTrack = 0;
    }

    /**
     * Draws the field frame: the map, then the NPCs, the scene name banner, the corner icons, the
     * mobs and the queued effects; when visible is false it only covers the screen with colour 0.
     */
    public final void render(Graphics g) {
        if (visible) {
            view.paint(g);
            // In battle the map's own paint is all that is drawn here, and returning skips
            // updateShake too.
            if (TileMap.inBattle) return;
            if (npcs != null) for (int i = 0; i < npcs.length; i++) npcs[i].draw();
            int camX = TileMap.camX, camY = TileMap.camY;
            if (nameBanner) {
                // Offsets over the banner's 32 frames: it slides down over the first four, holds
                // for 24 and rises over the last four.
                byte[] bounce = { -8, -6, -4, -2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -2, -4, -6, -8 };
                byte nameLen = (byte)view.name.length();
                // Panel width grows 20 px per character plus 16 px of padding; a four-character
                // name gives 96 px, and the text is centred at camX + 2 + 48.
                Clock.drawPanel((short)209, state.panelImage, camX + 2, camY + 2 + bounce[nameBannerFrame], nameLen * 20 + 16, 26, 16762219, 9000);
                GameGraphics.addText((byte)4, view.name, camX + 2 + (nameLen * 20 + 16) / 2, camY + 4 + 10 + bounce[nameBannerFrame], 33, 0, 9000);
                if (++nameBannerFrame >= bounce.length) { nameBannerFrame = 0; nameBanner = false; }
            }
            // On screen 7 with the field active a corner sprite is shown at the bottom left, and a
            // second one at the bottom right once flag 106 is 1.
            if (Clock.screenId == 7 && GameData.fieldActive) {
                GameGraphics.addSprite(237, camX + 2, camY + TileMap.screenHeight - 2, 0, 0, 29, 15, 36, (byte)0, 9000);
                if (GameData.flags[106] == 1) GameGraphics.addSprite(237, camX + TileMap.screenWidth - 31, camY + TileMap.screenHeight - 2, 29, 0, 29, 15, 36, (byte)0, 9000);
            }
            // Mobs are drawn only outside screens 13 to 15, with no overlay, and while the field
            // is active and not blocked.
            if (Clock.screenId != 13 && Clock.screenId != 14 && Clock.screenId != 15 && Clock.overlay == 0
                && mobs != null && !blocked && GameData.fieldActive)
                for (int j = 0; j < mobs.length; j++) {
                    // Hidden mobs (state 4) get neither shadow nor sprite.
                    if (mobs[j][3] != 4) {
                        drawEffect(mobs[j][0], mobs[j][1], 14, 6, 0, 30);
                        // Sheet 7 is used for type 0 mobs and sheet 8 for any other type; the
                        // source x steps 20 px per animation frame, and depth y + 30 sorts mobs by
                        // height on screen.
                        GameGraphics.addSprite(mobs[j][7] == 0 ? 7 : 8, mobs[j][0]-8, mobs[j][1]-4, 20*mobs[j][5], 0, 20, 41, 36, (byte)0, mobs[j][1]+30);
                    }
                }
            // A requested refresh repaints the overlay above the field.
            if (refreshRequested) { Clock.paintOverlay(); }
            EffectManager.update();
        } else drawBanner(0, 10);
        // Runs whether or not the field was drawn, so a shake still counts down behind a covered
        // screen.
        updateShake();
    }

    /**
     * One field tick: scripted game data first when nothing is busy, then the mobs, then the NPCs,
     * and last the camera, so the camera uses this tick's hero position.
     */
    public final void update() {
        if (Clock.busyState == 0) GameData.update();
        if (mobs != null && GameData.fieldActive && !blocked && !Codec.running) {
            // The hero's reference point used for every mob distance check, offset 8 px right and
            // 8 px up from its position.
            int hx = npcs[currentNpc].posX + 8, hy = npcs[currentNpc].posY - 8;
            // After an automatic knock-out, mobHit lasts 8 ticks.
            if (mobHit && ++mobAnimTick >= 8) { mobAnimTick = 0; mobHit = false; }
            for (int i = 0; i < mobs.length; i++)
                if (autoBattleOn && npcs != null && mobs[i][3] != 4 && GameGraphics.rectsOverlap(npcs[0].posX, npcs[0].posY-16, 16, 16, mobs[i][0]-8, mobs[i][1]-8, 16, 16)) { mobs[i][3] = 4; mobHit = true; }
            for (int i = 0; i < mobs.length; i++) {
                // A hidden mob spawns effect 17 at ticks 288 and 293 of its countdown and returns
                // to patrol at 300, so it stays away for 300 ticks.
                if (mobs[i][3] == 4) {
                    if (mobs[i][8] == 288) EffectManager.add(mobs[i][0], mobs[i][1], 17, 0, mobs[i][1]+30);
                    if (mobs[i][8] == 293) EffectManager.add(mobs[i][0], mobs[i][1], 17, 0, mobs[i][1]+30);
                    if (++mobs[i][8] >= 300) { mobs[i][3] = 1; mobs[i][8] = 0; }
                    continue;
                }
                switch (mobs[i][3]) {
                    case 0:
                        // Closeness is a square test: both axis distances under 31 px start a
                        // chase, with the approach divisor reset to 10.
                        if (Math.abs(mobs[i][0] - hx) < 31 && Math.abs(mobs[i][1] - hy) < 31)
                            { mobs[i][3] = 2; mobs[i][6] = 10; }
                        break;
                    case 1:
                        // Directions 0, 1, 2 and 3 mean right, left, down and up, at 4 px per
                        // tick.
                        int dx = 0, dy = 0;
                        if (mobs[i][2] == 0) dx = 1; else if (mobs[i][2] == 1) dx = -1;
                        if (mobs[i][2] == 2) dy = 1; else if (mobs[i][2] == 3) dy = -1;
                        mobs[i][0] += dx * 4; mobs[i][1] += dy * 4;
                        // The walk counter reaches 13 before the flip, so each patrol leg is 13
                        // steps or 52 px; XOR 1 swaps 0 with 1 and 2 with 3, reversing the
                        // direction.
                        if (++mobs[i][4] > 12) { mobs[i][4] = 0; mobs[i][2] ^= 1; }
                        if (Math.abs(mobs[i][0] - hx) < 31 && Math.abs(mobs[i][1] - hy) < 31)
                            { mobs[i][3] = 2; mobs[i][6] = 10; }
                        break;
                    case 2:
                        // Each chasing tick covers the remaining distance divided by the divisor,
                        // which shrinks from 10 toward 1, so the mob speeds up; with the hero 30
                        // px to the right it moves 3 px first (30/10), then 3 px again (27/9).
                        if (Math.abs(mobs[i][0] - hx) < 31 && Math.abs(mobs[i][1] - hy) < 31) {
                            short[] threatPos = { mobs[i][0], mobs[i][1] };
                            int divisor = mobs[i][6];
                            short[] delta = new short[2];
                            delta[0] = (short)((hx - threatPos[0]) / divisor);
                            delta[1] = (short)((hy - threatPos[1]) / divisor);
                            // When both steps round down to zero, the mob still moves one pixel
                            // right and one down.
                            if (delta[0] == 0 && delta[1] == 0) { delta[0] = 1; delta[1] = 1; }
                            short[] step = delta;
                            if (mobs[i][6] > 1) mobs[i][6]--;
                            mobs[i][0] += step[0]; mobs[i][1] += step[1];
                            // A catch needs the mob within 5 px on both axes, screen 7, and the
                            // hero standing exactly on its cell (posX equal to cellX and posY
                            // equal to cellY + 1), not mid-step.
                            if (Math.abs(mobs[i][0] - hx) < 5 && Math.abs(mobs[i][1] - hy) < 5 && Clock.screenId == 7
                                && npcs[currentNpc].posX == npcs[currentNpc].cellX && npcs[currentNpc].posY == npcs[currentNpc].cellY + 1) {
                                // The mob is marked caught even in auto mode; the next tick turns
                                // it into a hidden mob.
                                mobs[i][3] = 3;
                                boolean flag = mobs[i][7] == 1;
                                if (!autoBattleOn) {
                                    enemyDefs = null; enemyNames = null; enemyLevels = null; int count;
                                    // A solo hero meets one or two enemies; a larger party meets
                                    // two or three.
                                    switch (partyIndices.length) { case 1: count = randomRange(1, 2); break; default: count = randomRange(2, 3); }
                                    enemyDefs = new byte[count][2]; enemyNames = new String[count]; enemyLevels = new byte[count];
                                    // Each enemy draws an index from 0 to enemyIds.length - 1,
                                    // since random(n) includes n, takes the scene's mob level, and
                                    // gets 100 as its second byte.
                                    for (int k = 0; k < enemyDefs.length; k++) { byte idx = (byte)random(view.enemyIds.length - 1); enemyDefs[k][0] = (byte)view.enemyIds[idx]; enemyNames[k] = view.enemyNames[idx]; enemyLevels[k] = view.mobLevel; enemyDefs[k][1] = 100; }
                                    npcs[currentNpc].halt();
                                    // Random encounters run in fast mode with the battle's flag
                                    // and pause cleared.
                                    BattleScreen.fastMode = true; BattleScreen.flag = false; BattleScreen.paused = false;
                                    // Screen 20 is the same screen startBattle switches to.
                                    Clock.setScreen((byte)20);
                                    if (MusicPlayer.volume != 0) MusicPlayer.play(MusicPlayer.battleTrack, -1);
                                    // Records whether the mob that started the fight was type 1.
                                    triggered = flag;
                                }
                            }
                        } else mobs[i][3] = 1;
                        break;
                    case 3:
                        // Taking two ticks from catch to hidden lets the catch tick finish before
                        // the mob disappears.
                        mobs[i][3] = 4;
                        break;
                }
                // Animation frames run 0, 1, 2.
                if (++mobs[i][5] >= 3) mobs[i][5] = 0;
            }
        }
        updateNpcs();
        // Centres the camera on the hero's tile, half a tile right and half a tile up from its
        // draw position.
        if (!cameraLocked) { cameraX = npcs[currentNpc].drawX + TileMap.tileWidth / 2; cameraY = npcs[currentNpc].drawY - TileMap.tileWidth / 2; }
        view.moveCamera(cameraX, cameraY);
    }

    /**
     * Lets every NPC advance its own movement and animation, hero included.
     */
    public static void updateNpcs() {
        if (npcs != null) for (int i = 0; i < npcs.length; i++) npcs[i].update();
    }

    /**
     * Returns the index of an active NPC, other than the hero, standing on grid cell (mx, my);
     * flipped NPCs are skipped unless their sprite type is 33. Returns -1 when none matches, when
     * only the hero exists, or when the field is inactive.
     */
    public static int findNpcAt(int mx, int my) {
        if (npcs.length > 1 && GameData.fieldActive)
            for (int i = 0; i < npcs.length; i++) {
                if (i != currentNpc && npcs[i].active)
                    if (!npcs[i].flipped || npcs[i].spriteType == 33)
                        if (mx == npcs[i].cellX && my == npcs[i].cellY) return i;
            }
        return -1;
    }

    /**
     * Stops the hero's movement; does nothing before any NPCs are loaded.
     */
    public static void updateCurrentNpc() { if (npcs == null) return; npcs[currentNpc].halt(); }
    /**
     * Passes a key code to the hero's own handler.
     */
    public static void actCurrentNpc(int k) { npcs[currentNpc].onKey(k); }

    /**
     * Stores the position, direction and active flag that loading step 25 gives back to the hero.
     */
    public static void setSpawn(int x, int y, int dir, boolean flag) { spawnX = (short)x; spawnY = (short)y; spawnDir = (short)dir; spawnFlag = flag; }

    /**
     * Clears npcs first so a failed load leaves no NPCs behind; otherwise each data row configures
     * one Sprite, with the row index as its id.
     */
    public static void loadNpcs(short[][] data) {
        npcs = null;
        if (data == null) { System.out.println("Load npc Data Fail"); return; }
        npcs = new Sprite[data.length];
        for (int i = 0; i < npcs.length; i++) { npcs[i] = new Sprite(instance, i); npcs[i].init(data[i]); }
    }

    /**
     * Switches to screen 14 and flags a load, so the next pass through advanceStep step 20 loads
     * scene n; any running script is stopped.
     */
    public static void setScene(int n) { Clock.setScreen((byte)14); loadRequested = true; nextScene = (byte)n; Codec.running = false; }

    /**
     * The timer is decremented on each call and the rectangle drawn only when the result is odd; a
     * duration of 3 starts the timer at 6 and draws on 5, 3 and 1.
     */
    public static void drawFlash() {
        if (flashTimer != 0 && (--flashTimer % 2) != 0)
            GameGraphics.addRect((byte)1, TileMap.camX, TileMap.camY, TileMap.screenWidth, TileMap.screenHeight, true, 20, flashColor, 4999);
    }

    /**
     * The byte cast keeps durations only up to 63 intact.
     */
    static void startFlash(int duration, int col) { flashTimer = (byte)(duration << 1); flashColor = col; }

    /**
     * Alternates the camera between +shakeStep and -shakeStep, then clamps it between -2 and the
     * map height in pixels minus the screen height; from 4 frames with step 2 the offsets are -2,
     * +2, -2 and then 0.
     */
    public static void updateShake() {
        if (shakeFrames == 0) return;
        if (shakeFrames > 0) shakeFrames--;
        TileMap.camY += (shakeFrames > 0) ? ((shakeFrames % 2 == 0) ? shakeStep : -shakeStep) : 0;
        TileMap.camY = (short)Math.min((short)Math.max(TileMap.camY, -2), TileMap.mapDims[1] * TileMap.tileHeight - TileMap.screenHeight);
    }

    /**
     * Opens dialog screen 11 with the first option selected and margins of 10 and 2.
     */
    static void showDialog(String text, String[] options, boolean flag) {
        Clock.dialogText = text; Clock.dialogOptions = options; Clock.dialogSelection = 0;
        Clock.setScreen((byte)11); Clock.dialogFlag = flag; Clock.dialogClosed = false;
        if (false) { Clock.dialogMarginX = 10; Clock.dialogMarginY = 10; return; }
        Clock.dialogMarginX = 10; Clock.dialogMarginY = 2;
    }

    /**
     * Returns 0 to n inclusive, so random(12) yields one of 13 values.
     */
    public static int random(int n) { return Math.abs(random.nextInt()) % (n + 1); }

    /**
     * Inclusive at both ends, and the bounds are swapped when given in reverse, so randomRange(4,
     * 3) also yields 3 or 4.
     */
    public static int randomRange(int lo, int hi) {
        if (lo == hi) return lo;
        if (lo > hi) { int t = lo; lo = hi; hi = t; }
        return Math.abs(random.nextInt()) % (hi - lo + 1) + lo;
    }

    /**
     * Performs one loading stage per call: the numbered steps tear down, reset, load the scene,
     * restore the party, set up the map and music, place mobs and finish, and the calls between
     * them only advance stepIndex. Step 40 returns GameData.finishLoading() without advancing, so
     * the caller keeps calling until it returns true.
     */
    public final boolean advanceStep() {
        switch (stepIndex) {
            case 1:
                // Drops every NPC, image, sheet, battle state, map cache and queued effect before
                // the new scene is read.
                npcs = null;
                GameGraphics.releaseImagesExcept(new int[0]);
                GameGraphics.releaseSheetsExcept(new int[0]);
                enemyDefs = null;
                battle.reset();
                TileMap.clearCache();
                GameData.clear();
                EffectManager.entries.removeAllElements();
                System.gc();
                break;
            case 10:
                nameBannerFrame = 0; nameBanner = false; paused = false;
                // Field settings return to defaults: camera at the origin, scroll speed 10, hero
                // index 0 and the field shown.
                TileMap.resetCamera(0, 0);
                mode = 0;
                cameraLocked = false;
                BattleScreen.flag = false;
                TileMap.scrollSpeed = 10;
                BattleScreen.fastMode = true;
                Clock.frameCount = 0;
                currentNpc = 0; dirty = false; blocked = false; BattleScreen.paused = false;
                visible = true;
                TileMap.hidden = false;
                System.gc();
                break;
            case 15:
                System.gc();
                break;
            case 20:
                // the scene's name banner: on a new game or a continue (from the title) and on a change of scene
                nameBanner = Clock.previousState == 0 || nextScene != view.typeId;
                // A failing scene load is printed rather than thrown, and the request is cleared
                // either way so the load is not retried.
                if (loadRequested) { try { GameData.loadScene(nextScene); } catch (Exception ex) { ex.printStackTrace(); } loadRequested = false; }
                System.gc();
                break;
            case 25:
                // Stats are recalculated before each hero refreshes, and then each of the five
                // accessory slots is reapplied.
                resetPlayers();
                for (int i = 0; i < 3; i++) players[i].refresh();
                for (int i = 0; i < accessorySlots.length; i++) Player2.updateSlot(i);
                // Passing true only remaps hero 1's skill ids and returns before any stat change,
                // since recalculation already ran above.
                if (advanced) enterAdvancedForm(true);
                updateEquipNames();
                // Puts the hero back where setSpawn recorded it, for example where it stood before
                // a battle.
                if (npcs != null && spawnX != -1 && spawnY != -1 && spawnDir != -1) {
                    npcs[currentNpc].place(spawnX, spawnY, spawnDir);
                    npcs[currentNpc].active = spawnFlag;
                }
                System.gc();
                break;
            case 30:
                view.setupMap();
                if (MusicPlayer.volume != 0) MusicPlayer.play(TileMap.musicTrack, -1);
                System.gc();
                break;
            case 35:
                // back from a battle: the mobs keep their places, the one just fought respawns later
                if (Clock.previousState == 19 && mobs != null) { loadRequested = false; break; }
                // A fresh scene gets mobs only when flag 96 is set or the scene is not 53, 57 or
                // 58.
                mobs = null;
                if (GameData.flags[96] != 0 || (view.typeId != 53 && view.typeId != 57 && view.typeId != 58)) {
                    // The mob file is named by the scene id as text, so scene 12 reads "12".
                    short[][] raw = loadNpcFile(view.typeId + "");
                    if (raw != null) {
                        mobs = new short[raw.length][9];
                        for (int i = 0; i < mobs.length; i++) {
                            // Each raw row is {type, x, y, direction}, where direction -1 means a
                            // mob that waits in place.
                            mobs[i][7] = raw[i][0];
                            mobs[i][0] = raw[i][1];
                            mobs[i][1] = raw[i][2];
                            if (raw[i][3] == -1) { mobs[i][2] = 0; mobs[i][3] = 0; }
                            else {
                                mobs[i][2] = raw[i][3];
                                // File directions are remapped to the patrol codes: 0 becomes 3
                                // (up), 1 becomes 0 (right), 3 becomes 1 (left), and 2 stays 2
                                // (down).
                                switch (mobs[i][2]) {
                                    case 0: mobs[i][2] = 3; break;
                                    case 1: mobs[i][2] = 0; break;
                                    case 3: mobs[i][2] = 1; break;
                                }
                                mobs[i][3] = 1;
                                // A random start point in the 13-step leg: mobs moving right or
                                // down are pushed forward 4 px per step, so a start of 5 moves a
                                // right-walking mob 20 px along.
                                mobs[i][4] = (short)random(12);
                                switch (mobs[i][2]) {
                                    case 0: mobs[i][0] += mobs[i][4] << 2; break;
                                    case 2: mobs[i][1] += mobs[i][4] << 2; break;
                                }
                            }
                            // A random starting animation frame, 0 to 2.
                            mobs[i][5] = (short)random(2);
                        }
                    }
                }
                loadRequested = false;
                break;
            case 40:
                return GameData.finishLoading();
        }
        stepIndex++;
        return false;
    }

    /**
     * Queues a filled ellipse of size w by h centred on (x, y), the shadow under each mob.
     */
    public static void drawEffect(int x, int y, int w, int h, int color, int d) {
        GameGraphics.addShape((byte)2, x-w/2, y-h/2, w, h, 0, 360, true, 20, color, d);
    }

    /**
     * Rebuilds the derived stats of all three heroes.
     */
    static void resetPlayers() { for (int i = 0; i < 3; i++) players[i].recalculate(); }

    /**
     * Labels of role 1 equipment are cut to their first three characters, which must exist.
     */
    private static void updateEquipNames() {
        for (int i = 0; i < equipTable.length; i++)
            if (equipTable[i].role == 1)
                equipTable[i].label = equipTable[i].label.substring(0, 3) + (advanced ? "" : "");
    }

    /**
     * For every filled skill slot (entry 0 not -1), stores the level that state reports for that
     * skill id in entry 1.
     */
    final void loadPlayerSkills() {
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < players[i].skillSlots.length; j++)
                if (players[i].skillSlots[j][0] != -1) {
                    byte skillId = players[i].skillSlots[j][0];
                    players[i].skillSlots[j][1] = state.levelOf((int)skillId);
                }
    }
    /**
     * Saves the hero's spot as the spawn so the field returns there after battle, frees cached
     * images, and hands the party and the current enemyDefs to the battle screen.
     */
    public final void setUpBattle() {
        setSpawn(npcs[currentNpc].posX, npcs[currentNpc].posY, npcs[currentNpc].dir, npcs[currentNpc].active);
        GameGraphics.releaseImagesExcept(new int[0]);
        view.applyModeState();
        battle.setup(partyIndices, enemyDefs);
        BattleScreen.phase = 0; BattleScreen.idleTicks = 0;
        battle.setMode((byte)-1);
    }

    /**
     * Queues one enemy for the next startBattle; id, chance and count are stored as bytes, so
     * values outside -128 to 127 wrap.
     */
    public static void addPendingEnemy(int id, int chance, int count, String name) {
        pendingEnemies.addElement(new byte[]{ (byte)id, (byte)chance, (byte)count });
        pendingEnemyNames.addElement(new String(name));
    }

    /**
     * Turns the pending queue into the battle's enemy arrays, empties the queue and opens battle
     * screen 20; slow turns fast mode off.
     */
    public static void startBattle(boolean slow, boolean flag) {
        byte count = (byte)pendingEnemies.size();
        enemyDefs = new byte[count][2]; enemyLevels = new byte[count]; enemyNames = new String[count];
        for (int i = 0; i < count; i++) {
            byte[] entry = (byte[])pendingEnemies.elementAt(i);
            // The queued chance becomes the enemy's second byte and the queued count goes into
            // enemyLevels.
            enemyDefs[i][0] = entry[0]; enemyDefs[i][1] = entry[1]; enemyLevels[i] = entry[2];
            String name = (String)pendingEnemyNames.elementAt(i);
            enemyNames[i] = name;
        }
        pendingEnemies.removeAllElements();
        pendingEnemyNames.removeAllElements();
        BattleScreen.fastMode = !slow; BattleScreen.flag = flag;
        Clock.setScreen((byte)20);
    }

    /**
     * Builds the three heroes and gives each its index through setup; resetState needs these.
     */
    public final void createPlayers() {
        players = new Player2[3];
        for (int i = 0; i < 3; i++) { players[i] = new Player2(this); players[i].setup((byte)i); }
    }
    /**
     * Colour-fills the screen plus 20 px above and below, so it still covers the view when the
     * camera is offset vertically.
     */
    static void drawBanner(int c, int d) { GameGraphics.addRect((byte)1, TileMap.camX, TileMap.camY-20, TileMap.screenWidth, TileMap.screenHeight+40, true, 20, c, d); }

    /**
     * Advances the battle phase; both effect players call it when an effect ends.
     */
    static void bumpCounter() { BattleScreen.phase++; }

    /**
     * Linear search of the image names; -1 when the keyword is absent.
     */
    public static short findSpriteIndex(String keyword) {
        for (int i = 0; i < GameGraphics.imageNames.length; i++)
            if (keyword.equals(GameGraphics.imageNames[i])) return (short)i;
        return -1;
    }

    /**
     * Reads every binary sprite table by file-name pattern: s0 to s39 for sprites, r0 to r3 and
     * adjust0 to adjust3, f0 to f18 and adjust_f0 to adjust_f18, and e0 to e53 for effects, where
     * _c, _f and _m pick the module, frame and animation readers. A missing file leaves a null
     * slot.
     */
    public final void loadDataFiles() {
        DataTables.spriteModules = new byte[40][][];
        DataTables.spriteFrames = new byte[40][][];
        DataTables.spriteAnimations = new byte[40][][][];
        for (int i = 0; i < 40; i++) {
            DataTables.spriteModules[i] = loadModuleTable("/data/s"+i+"_c.bin");
            DataTables.spriteFrames[i] = loadFrameTable("/data/s"+i+"_f.bin");
            DataTables.spriteAnimations[i] = loadAnimationTable("/data/s"+i+"_m.bin");
        }
        DataTables.tierTable = new byte[4][][];
        DataTables.bonusTable = new byte[4][][];
        DataTables.growthTable = new byte[4][][];
        for (int i = 0; i < 4; i++) {
            DataTables.tierTable[i] = loadModuleTable("/data/r"+i+"_c.bin");
            DataTables.bonusTable[i] = loadFrameTable("/data/r"+i+"_f.bin");
        }
        // The adjust files use the four-byte module row format.
        for (int i = 0; i < DataTables.growthTable.length; i++) DataTables.growthTable[i] = loadModuleTable("/data/adjust"+i+".bin");
        DataTables.baseTable = new byte[19][][];
        DataTables.capTable = new byte[19][][];
        DataTables.limitTable = new byte[19][][];
        for (int i = 0; i < 19; i++) {
            DataTables.baseTable[i] = loadModuleTable("/data/f"+i+"_c.bin");
            DataTables.capTable[i] = loadFrameTable("/data/f"+i+"_f.bin");
        }
        for (int i = 0; i < DataTables.limitTable.length; i++) DataTables.limitTable[i] = loadModuleTable("/data/adjust_f"+i+".bin");
        DataTables.effectModules = new byte[54][][];
        DataTables.effectFrames = new byte[54][][];
        DataTables.effectAnimations = new byte[54][][][];
        for (int i = 0; i < 54; i++) {
            DataTables.effectModules[i] = loadModuleTable("/data/e"+i+"_c.bin");
            DataTables.effectFrames[i] = loadFrameTable("/data/e"+i+"_f.bin");
            DataTables.effectAnimations[i] = loadAnimationTable("/data/e"+i+"_m.bin");
        }
    }

    /**
     * Each equipment record holds a length-prefixed UTF-8 label, role and slot bytes, four shorts
     * for attack, defense, HP and MP, a length-prefixed comma list of points, and a short index.
     * Any read error stops the loop and prints a message, leaving later entries null.
     */
    public final void loadEquipData() {
        DataInputStream ds = new DataInputStream(getClass().getResourceAsStream("equip.dat"));
        try {
            short count = ds.readShort();
            equipTable = new SpriteDef[count];
            for (int i = 0; i < equipTable.length; i++) {
                equipTable[i] = new SpriteDef(this);
                byte[] buf = new byte[ds.readShort()];
                ds.read(buf); equipTable[i].label = new String(buf, "UTF-8");
                equipTable[i].role = ds.readByte(); equipTable[i].slot = ds.readByte();
                equipTable[i].attack = ds.readShort(); equipTable[i].defense = ds.readShort();
                equipTable[i].maxHp = ds.readShort(); equipTable[i].maxMp = ds.readShort();
                byte[] buf2 = new byte[ds.readShort()];
                ds.read(buf2); String s2 = new String(buf2, "UTF-8");
                // The text NULL, in any letter case, means no points array.
                if (s2.equalsIgnoreCase("NULL")) { equipTable[i].points = null; }
                else {
                    String[] parts = Codec.split(s2, ",");
                    equipTable[i].points = new short[parts.length];
                    for (int j = 0; j < parts.length; j++) equipTable[i].points[j] = (short)Codec.parseInt(parts[j]);
                }
                equipTable[i].index = ds.readShort();
            }
            ds.close();
        } catch (Exception ex) { System.out.println("equipment data error!"); }
    }

    /**
     * Each item record holds a length-prefixed UTF-8 name, kind, target and category bytes, width
     * and height shorts, an effect id byte and a price short; an error stops the loop with a
     * printed message.
     */
    public final void loadItemData() {
        DataInputStream ds = new DataInputStream(getClass().getResourceAsStream("item.dat"));
        try {
            itemTable = new SpriteInfo[ds.readShort()];
            for (int i = 0; i < itemTable.length; i++) {
                itemTable[i] = new SpriteInfo(this);
                byte[] b = new byte[ds.readShort()];
                ds.read(b); itemTable[i].name = new String(b, "UTF-8");
                itemTable[i].kind = ds.readByte();
                itemTable[i].targetType = ds.readByte();
                itemTable[i].category = ds.readByte();
                itemTable[i].width = ds.readShort(); itemTable[i].height = ds.readShort();
                itemTable[i].effectId = ds.readByte(); itemTable[i].price = ds.readShort();
            }
            ds.close();
        } catch (Exception ex) { System.out.println("item data error!"); }
    }

    /**
     * Each fighter row fills shortTable with ten values read as a mix of bytes and shorts in a
     * fixed order, plus an optional byte list in byteRowTable read from a comma-separated string.
     */
    public final void loadFighterData() {
        DataInputStream ds = new DataInputStream(getClass().getResourceAsStream("fighter.dat"));
        try {
            short count = ds.readShort();
            DataTables.byteRowTable = new byte[count][];
            DataTables.shortTable = new short[count][10];
            for (int i = 0; i < count; i++) {
                DataTables.shortTable[i][0] = (short)ds.readByte();
                byte[] b2 = new byte[ds.readShort()];
                ds.read(b2); String s = new String(b2, "UTF-8");
                // Only the exact upper-case text NULL means an empty row here.
                if (s.equals("NULL")) { DataTables.byteRowTable[i] = null; }
                else {
                    String[] arr2 = Codec.split(s, ",");
                    DataTables.byteRowTable[i] = new byte[arr2.length];
                    for (int j = 0; j < arr2.length; j++) DataTables.byteRowTable[i][j] = (byte)Codec.parseInt(arr2[j]);
                }
                DataTables.shortTable[i][1] = ds.readByte();
                DataTables.shortTable[i][2] = ds.readShort();
                DataTables.shortTable[i][3] = ds.readByte();
                DataTables.shortTable[i][4] = ds.readByte();
                DataTables.shortTable[i][5] = ds.readByte();
                DataTables.shortTable[i][6] = ds.readByte();
                DataTables.shortTable[i][7] = ds.readShort();
                DataTables.shortTable[i][8] = ds.readByte();
                DataTables.shortTable[i][9] = ds.readByte();
            }
            ds.close();
        } catch (Exception ex) { System.out.println("fighter data error!"); }
    }

    /**
     * Each line of task.txt is split on spaces and its second and third fields are kept; every
     * line needs at least three fields.
     */
    public static void loadTasks() {
        String[] lines = Codec.split(GameData.readText("/task.txt"), "\n");
        DataTables.taskTable = new String[lines.length][2];
        for (int i = 0; i < DataTables.taskTable.length; i++) { String[] col = Codec.split(lines[i], " "); DataTables.taskTable[i][0] = col[1]; DataTables.taskTable[i][1] = col[2]; }
    }

    /**
     * Each skill record holds a name, five bytes, two comma lists (status values and hit frames),
     * power as a short, flat damage as an int, an effect id, the MP cost as a short and the SP
     * cost as a byte.
     */
    public final void loadSkillData() {
        DataInputStream ds = new DataInputStream(getClass().getResourceAsStream("skill.dat"));
        try {
            skillTable = new SpriteInfo2[ds.readShort()];
            for (int i = 0; i < skillTable.length; i++) {
                skillTable[i] = new SpriteInfo2(this);
                byte[] b = new byte[ds.readShort()];
                ds.read(b); skillTable[i].name = new String(b, "UTF-8");
                skillTable[i].kind = ds.readByte(); skillTable[i].yOffset = ds.readByte();
                skillTable[i].targetType = ds.readByte(); skillTable[i].effectGfx = ds.readByte();
                skillTable[i].animType = ds.readByte();
                byte[] b2 = new byte[ds.readShort()];
                ds.read(b2); String b2s = new String(b2, "UTF-8");
                // Unlike the equipment file, the absent marker here is lower-case null, matched
                // exactly.
                if (b2s.equals("null")) { skillTable[i].statusEffect = null; }
                else {
                    String[] parts = Codec.split(b2s, ",");
                    skillTable[i].statusEffect = new short[parts.length];
                    for (int j = 0; j < parts.length; j++) skillTable[i].statusEffect[j] = (short)Codec.parseInt(parts[j]);
                }
                byte[] b3 = new byte[ds.readShort()];
                ds.read(b3); String b3s = new String(b3, "UTF-8");
                if (b3s.equals("null")) { skillTable[i].hitFrames = null; }
                else {
                    String[] parts = Codec.split(b3s, ",");
                    skillTable[i].hitFrames = new byte[parts.length];
                    for (int j = 0; j < parts.length; j++) skillTable[i].hitFrames[j] = (byte)Codec.parseInt(parts[j]);
                }
                skillTable[i].power = ds.readShort(); skillTable[i].flatDamage = ds.readInt();
                skillTable[i].effectId = ds.readByte(); skillTable[i].mpCost = ds.readShort(); skillTable[i].spCost = (short)ds.readByte();
            }
            ds.close();
        } catch (Exception ex) { System.out.println("skill data error!"); }
    }

    /**
     * Each talent record holds a name, five bytes (required level, prerequisite, max level, skill
     * id, passive flag) and two length-prefixed strings for the per-level effects and the
     * description.
     */
    public final void loadTalentData() {
        DataInputStream ds = new DataInputStream(getClass().getResourceAsStream("talent.dat"));
        try {
            talentTable = new ProfileRecord[ds.readShort()];
            for (int i = 0; i < talentTable.length; i++) {
                talentTable[i] = new ProfileRecord(this);
                byte[] b = new byte[ds.readShort()];
                ds.read(b); talentTable[i].name = new String(b, "UTF-8");
                talentTable[i].requiredLevel = ds.readByte(); talentTable[i].prerequisite = ds.readByte();
                talentTable[i].maxLevel = ds.readByte(); talentTable[i].skillId = ds.readByte();
                talentTable[i].passive = ds.readByte();
                byte[] b2 = new byte[ds.readShort()];
                ds.read(b2); talentTable[i].levelEffects = new String(b2, "UTF-8");
                byte[] b3 = new byte[ds.readShort()];
                ds.read(b3); talentTable[i].description = new String(b3, "UTF-8");
            }
            ds.close();
        } catch (Exception ex) { System.out.println("talent data error!"); }
    }

    /**
     * Reads a short row count, then for each row a byte length n followed by n shorts, giving rows
     * of varying width; returns null when the data is absent, and rows read before a failure are
     * kept.
     */
    public static short[][] loadNpcFile(String name) {
        byte[] raw = GameGraphics.getDeckData(name);
        if (raw == null) return null;
        DataInputStream ds = new DataInputStream(new ByteArrayInputStream(raw));
        short[][] result = null;
        try {
            short count = ds.readShort();
            result = new short[count][];
            for (int i = 0; i < count; i++) {
                byte n = ds.readByte();
                result[i] = new short[n];
                for (int j = 0; j < n; j++) result[i][j] = ds.readShort();
            }
            ds.close();
        } catch (Exception ex) { ex.printStackTrace(); }
        return result;
    }

    /**
     * Sixteen animation slots indexed by the ids in the file; each listed id gets count rows of 7
     * bytes, unlisted slots stay null, and ids must fall within 0 to 15.
     */
    private byte[][][] loadAnimationTable(String path) {
        InputStream in = getClass().getResourceAsStream(path);
        if (in == null) return null;
        DataInputStream ds = new DataInputStream(in);
        byte[][][] arr = null;
        try {
            byte stateCount = ds.readByte();
            arr = new byte[16][][];
            for (int i = 0; i < stateCount; i++) {
                byte idx = ds.readByte();
                byte count = ds.readByte();
                arr[idx] = new byte[count][7];
                for (int j = 0; j < count; j++)
                    for (int k = 0; k < 7; k++) arr[idx][j][k] = ds.readByte();
            }
            ds.close();
        } catch (Exception ex) { System.out.println("not find file:" + path); ex.printStackTrace(); }
        return arr;
    }

    /**
     * A short count followed by four bytes per module.
     */
    private byte[][] loadModuleTable(String path) {
        InputStream in = getClass().getResourceAsStream(path);
        if (in == null) return null;
        DataInputStream ds = new DataInputStream(in);
        byte[][] modules = null;
        try {
            short count = ds.readShort();
            modules = new byte[count][4];
            for (int i = 0; i < count; i++) {
                modules[i][0] = ds.readByte(); modules[i][1] = ds.readByte();
                modules[i][2] = ds.readByte(); modules[i][3] = ds.readByte();
            }
            ds.close();
        } catch (Exception ex) { System.out.println("not find file:" + path); ex.printStackTrace(); }
        return modules;
    }

    /**
     * A byte frame count; each frame's byte gives a number of parts that are 5 bytes each, so a
     * value of 3 reads 15 bytes.
     */
    private byte[][] loadFrameTable(String path) {
        InputStream in = getClass().getResourceAsStream(path);
        if (in == null) return null;
        DataInputStream ds = new DataInputStream(in);
        byte[][] arr = null;
        try {
            byte count = ds.readByte();
            arr = new byte[count][];
            for (int i = 0; i < count; i++) {
                int len = ds.readByte() * 5;
                arr[i] = new byte[len];
                for (int j = 0; j < len; j++) arr[i][j] = ds.readByte();
            }
            ds.close();
        } catch (Exception ex) { System.out.println("not find file:" + path); ex.printStackTrace(); }
        return arr;
    }

    /**
     * charIndex is a party position mapped through partyIndices. Kind 0 is refused at full HP,
     * kind 1 at full MP and kind 2 only when both are full, each with a message; every other kind
     * passes.
     */
    public final boolean canUseItem(byte charIndex, SpriteInfo item) {
        Player2 hero = players[partyIndices[charIndex]];
        switch (item.kind) {
            case 0: if (hero.hp == hero.maxHp) { Clock.showMessage(new String[]{"生命已满,无须再使用"}); return false; } break;
            case 1: if (hero.mp == hero.maxMp) { Clock.showMessage(new String[]{"魔法已满,无须再使用"}); return false; } break;
            case 2: if (hero.hp == hero.maxHp && hero.mp == hero.maxMp) { Clock.showMessage(new String[]{"状态已满,无须再使用"}); return false; } break;
        }
        return true;
    }

    /**
     * Succeeds at the first party member who can take the item and clears the selection; each full
     * member before it shows its own refusal, and the final message appears only when nobody
     * qualifies.
     */
    public final boolean useItemAny(SpriteInfo item) {
        for (int i = 0; i < partyIndices.length; i++)
            if (canUseItem((byte)i, item)) { Clock.selectedItem = null; Clock.selecting = false; return true; }
        Clock.showMessage(new String[]{"所有主角状态已满,无须再使用"});
        return false;
    }

    /**
     * Needs a nonzero yOffset and enough MP and SP for the reduced costs, and even then only
     * yOffset 2 or 3 gives true.
     */
    public final boolean canCast(Player2 p, SpriteInfo2 skill, boolean toEnemy) {
        if (skill.yOffset != 0
            && p.mp >= scaleByPercent(skill.mpCost, p.mpCostCut) / levelDivisor
            && p.sp >= scaleByPercent(skill.spCost, p.spCostCut) / levelDivisor) {
            if (skill.yOffset == 3) return true;
            if (skill.yOffset == 2) return true;
            return false;
        }
        return false;
    }

    /**
     * Cuts a cost by ratio percent with a floor of 1; a cost of 30 at a 25 percent cut becomes 22,
     * and any nonzero ratio yields at least 1, even for a zero cost.
     */
    private static short scaleByPercent(int extra, int ratio) { return ratio == 0 ? (short)extra : (short)Math.max(1, extra * (100 - ratio) / 100); }

    /**
     * Charges the same reduced amounts that canCast checked, then keeps HP at least 1 and MP and
     * SP at least 0.
     */
    final void payCost(Player2 p, SpriteInfo2 skill) {
        p.mp = (short)(p.mp - scaleByPercent(skill.mpCost, p.mpCostCut) / levelDivisor);
        p.sp = (short)(p.sp - scaleByPercent(skill.spCost, p.spCostCut) / levelDivisor);
        p.hp = Math.max(1, p.hp);
        p.mp = (short)Math.max(0, p.mp);
        p.sp = (short)Math.max(0, p.sp);
    }

    /**
     * Slot 1 resets the hero's state and clears statuses 2 to 6; slot 2 clears status 2, slot 3
     * clears status 3, and slot 7 clears 2 and 3 plus whichever of 4, 5 and 6 hold a negative
     * value. Other slots do nothing.
     */
    static void applyEffect(byte slot, Player2 player) {
        switch (slot) {
            case 1:
                player.setState((byte)0);
                player.statuses[2] = new short[2]; player.statuses[3] = new short[2];
                player.statuses[4] = new short[2]; player.statuses[5] = new short[2]; player.statuses[6] = new short[2];
                break;
            case 2:
                player.statuses[2] = new short[2];
                break;
            case 3:
                player.statuses[3] = new short[2];
                break;
            case 7:
                player.statuses[2] = new short[2]; player.statuses[3] = new short[2];
                if (player.statuses[4][1] < 0) player.statuses[4] = new short[2];
                if (player.statuses[5][1] < 0) player.statuses[5] = new short[2];
                if (player.statuses[6][1] < 0) player.statuses[6] = new short[2];
        }
    }

    /**
     * The base is 3(L+1) + 4(L-1)L, scaled by 7/4 from level 4, 9/4 from level 10 and 5/2 from
     * level 20 in integer arithmetic: level 3 gives 36, level 4 gives 110, level 10 gives 884 and
     * level 20 gives 3957.
     */
    public static int expForLevel(int level) {
        if (level >= 20) return (3*(level+1)+4*(level-1)*level)*5/2;
        if (level >= 10) return (3*(level+1)+4*(level-1)*level)*9/4;
        if (level >=  4) return (3*(level+1)+4*(level-1)*level)*7/4;
        return 3*(level+1)+4*(level-1)*level;
    }

    /**
     * Scales base by a percent, adds flat, then applies a percent bonus: base 200, scale 150, flat
     * 10 and bonus 20 give (300 + 10) * 120 / 100 = 372.
     */
    static int calcPower(int base, int scale, int flat, int bonusPercent) { return (base*scale/100+flat)*(100+bonusPercent)/100; }

    /**
     * Returns 0 for a fallen target. Skills whose first status value is 2 return a negative number
     * from attack minus half defense, times hit minus magic dodge over 100, times 80 percent, at
     * least 1: attack 100, defense 40, hit 100 and dodge 10 give -57. Other skills deal power
     * percent of max HP per hit frame plus flat damage, so hitFrames must not be null.
     */
    public static int calcDamage(Player2 attacker, Player2 target, SpriteInfo2 skill) {
        if (target.hp > 0) {
            if (skill.statusEffect != null && skill.statusEffect[0] == 2) {
                int attackerHit = 100 + attacker.statuses[4][1] + attacker.hitBonus;
                int targetDodge = target.magicDodge + target.statuses[5][1];
                return -1*Math.max((attacker.attack-target.defense/2)*(attackerHit-targetDodge)/100*80/100, 1); }
            return target.maxHp * skill.power / skill.hitFrames.length / 100 + skill.flatDamage;
        }
        return 0;
    }

    /**
     * Per-hit damage: attack minus half defense, times power per hit frame as a percent, plus
     * flat, scaled by hit minus dodge and by powerRate on a critical, with a floor of 1. Attack
     * 120, defense 60, power 150 over 3 frames and flat 5 give 50; with hit 100 and dodge 20 that
     * is 40, and 60 on a 150 percent critical. twoWeapon picks magic dodge, otherwise physical
     * dodge.
     */
    public static int calcDamageEx(Player2 att, Player2 tar, SpriteInfo2 skill, boolean twoWeapon) {
        if (tar.hp > 0) {
            short aATK=att.attack; int tDef=tar.defense/2;
            short aHit, tDodge;
            aHit = (short)(100+att.statuses[4][1]+att.hitBonus);
            tDodge = twoWeapon ? (short)(tar.magicDodge+tar.statuses[5][1]) : (short)(tar.physicalDodge+tar.statuses[5][1]);
            int pct=skill.power/skill.hitFrames.length; int flat=skill.flatDamage;
            int a=(aATK-tDef)*pct/100+flat;
            int b=a*(aHit-tDodge)/100;
            b=b*(att.critical?att.powerRate:(short)100)/100;
            return Math.max(b, 1);
        }
        return 0;
    }

    /**
     * Appends the skill to a fresh copy of the hero's list and announces it; a skill already known
     * is skipped without any message.
     */
    public static void learnSkill(Player2 player, int skillId) {
        boolean learn = true;
        if (player.skills != null) for (int i = 0; i < player.skills.length; i++)
            if (player.skills[i] == skillId) { learn = false; break; }
        if (learn) {
            byte[] next;
            if (player.skills == null) {
                next = new byte[1]; next[0] = (byte)skillId;
            } else {
                next = new byte[player.skills.length + 1];
                for (int i = 0; i < next.length; i++)
                    if (i < player.skills.length) next[i] = player.skills[i]; else next[i] = (byte)skillId;
            }
            player.skills = new byte[next.length];
            for (int i = 0; i < next.length; i++) player.skills[i] = next[i];
            Clock.showMessage(new String[]{ player.name + "" + skillTable[skillId].name });
        }
    }

    /**
     * Finds the first party member whose equipment slot 3 holds an item whose first point equals
     * skillId, then teaches that member the skill numbered equipId; nothing happens when no member
     * matches.
     */
    public static void assignEquipSkills(byte skillId, byte equipId) {
        byte idx = -1;
        for (int i = 0; i < partyIndices.length; i++) {
            Player2 p = players[partyIndices[i]];
            if (p.equipment[3][0] != -1 && (byte)equipTable[p.equipment[3][0]].points[0] == skillId) { idx = (byte)i; break; }
        }
        if (idx == -1) return;
        learnSkill(players[partyIndices[idx]], (int)equipId);
    }

    /**
     * Removes the skills granted by the old equipment's talents (points from index 1 on), then
     * teaches the new equipment's talents whose egg talent level is nonzero, and announces the
     * update in every case.
     */
    public static void updateSkillSet(Player2 player, int oldEquip, int newEquip) {
        if (oldEquip != -1)
            for (int i = 1; i < equipTable[oldEquip].points.length; i++) {
                byte skillId = talentTable[equipTable[oldEquip].points[i]].skillId;
                boolean has = false; if (player.skills != null) for (int j = 0; j < player.skills.length; j++) if (player.skills[j] == skillId) { has = true; break; }
                if (has) {
                    byte[] next;
                    // Removing the only skill leaves the list null rather than empty.
                    if (player.skills.length == 1) next = null;
                    else {
                        byte[] tmp = new byte[player.skills.length - 1]; int count = 0;
                        for (int j = 0; j < player.skills.length; j++)
                            if (player.skills[j] != skillId) { tmp[count] = player.skills[j]; count++; }
                        next = new byte[tmp.length];
                        for (int j = 0; j < tmp.length; j++) next[j] = tmp[j];
                    }
                    player.skills = next;
                }
            }
        if (newEquip != -1)
            for (int i = 1; i < equipTable[newEquip].points.length; i++) {
                byte equipId = (byte)equipTable[newEquip].points[i];
                // Talent ids must be at least 16 so the row and column stay inside the 10 by 4
                // table.
                if (eggTalentLevels[(equipId-16)/4][(equipId-16)%4] != 0) learnSkill(player, (int)talentTable[equipId].skillId);
            }
        Clock.showMessage(new String[]{player.name + " 更新了魔法蛋技能"});
    }

    /**
     * Bag 1 first looks for a stack of this item below 99; if there is one it is topped up and any
     * excess is added again recursively, otherwise new stacks are made. Bag 0 never merges and
     * also accepts zero or negative amounts. With a stack of 90 and 25 added, the stack becomes 99
     * and a new stack of 16 follows.
     */
    public static void addItem(int amount, byte itemId, byte bagType) {
        if (bagType != 0 && amount <= 0) return;
        boolean isNew = true;
        switch (bagType) {
            case 0: break;
            case 1:
                for (int i = 0; i < bagItems.size(); i++) {
                    byte[] it = (byte[])bagItems.elementAt(i);
                    if (it[1] == itemId && it[0] < 99) { isNew = false; break; }
                }
                break;
            default: System.out.println("GameEngine.isNew()  bagType  error!!"); break;
        }
        if (isNew == true) { addNewItemStack(amount, itemId, bagType); return; }
        switch (bagType) {
            case 0: break;
            case 1:
                for (int i = 0; i < bagItems.size(); i++) {
                    byte[] it = (byte[])bagItems.elementAt(i);
                    if (itemId == it[1] && it[0] != 99) {
                        int total = amount + it[0];
                        bagItems.setElementAt(new byte[]{ (byte)(total > 99 ? 99 : total), itemId, bagType }, i);
                        // A negative excess, such as -49 when the total was 50, stops at the guard
                        // at the top of the next call.
                        addItem(total - 99, itemId, bagType);
                        break;
                    }
                }
                break;
            default: System.out.println("GameEngine.addSameItem()  bagType  error!!"); break;
        }
    }

    /**
     * Splits an amount into full stacks of 99 and a remainder: 250 becomes 99, 99 and 52.
     */
    private static void addNewItemStack(int amount, byte itemId, byte bagType) {
        while (amount > 99) { storeItem(new byte[]{ 99, itemId, bagType }, bagType); amount -= 99; }
        storeItem(new byte[]{ (byte)amount, itemId, bagType }, bagType);
    }

    /**
     * Bag types other than 0 and 1 are dropped.
     */
    private static void storeItem(byte[] entry, byte bagType) {
        switch (bagType) {
            case 0: storageItems.addElement(entry); break;
            case 1: bagItems.addElement(entry); break;
        }
    }

    /**
     * Bag 1 takes from matching stacks in list order, shrinking the first stack larger than the
     * rest of the request or deleting whole stacks; removing 120 from stacks of 99 and 50 deletes
     * the first and leaves 29. Bag 0 deletes only the first matching entry, whatever the amount.
     */
    private static void removeItem(int amount, byte itemId, byte bagType) {
        if (bagType == 1) {
            for (int i = 0; i < bagItems.size(); i++) {
                byte[] it = (byte[])bagItems.elementAt(i);
                if (itemId != it[1]) continue;
                if (it[0] > amount) {
                    byte left = (byte)(it[0] - amount);
                    bagItems.setElementAt(new byte[]{ left, itemId, bagType }, i); return; }
                // i is stepped back because removing the element shifts the next stack into this
                // index.
                amount -= it[0]; bagItems.removeElementAt(i); i--;
                if (amount == 0) return;
            }
        } else if (bagType == 0) {
            for (int i = 0; i < storageItems.size(); i++) {
                byte[] it = (byte[])storageItems.elementAt(i);
                if (itemId == it[1]) { storageItems.removeElementAt(i); return; }
            }
        }
        if (amount != 0) System.out.println("removeItem() 不够删了  num = " + amount + "" + itemId);
    }

    /**
     * Lowers the stack at idx by amount without deleting it, even at zero or below; removeItemAt
     * handles deletion.
     */
    public static void reduceItem(int amount, byte bagType, short idx) {
        if (bagType == 1) {
            byte[] it = (byte[])bagItems.elementAt(idx);
            byte left = (byte)(it[0] - amount);
            bagItems.setElementAt(new byte[]{ left, it[1], bagType }, idx);
        }
    }

    public static void removeItemAt(int idx, byte bagType) {
        if (bagType == 1) { bagItems.removeElementAt(idx); return; }
        if (bagType == 0) storageItems.removeElementAt(idx);
    }

    /**
     * Marks every cell of the given row as empty (-1).
     */
    public static void clearRow(int row, byte[][] grid) { for (int i = 0; i < grid[row].length; i++) grid[row][i] = -1; }

    /**
     * Places an accessory (bag 3) or weapon (bag 4) id in the first free slot unless already held.
     * A new accessory also adds storage item eobId + equipTable.length - 5, so with 40 equipment
     * entries accessory 2 is item 37. With no free slot nothing is stored.
     */
    private static void addNewEOB(byte eobId, byte bagType) {
        boolean isNew;
        if (bagType == 3) {
            isNew = true;
            for (int i = 0; i < accessorySlots.length; i++)
                if (accessorySlots[i] == eobId) { isNew = false; break; }
        } else if (bagType == 4) {
            isNew = true;
            for (int i = 0; i < weaponSlots.length; i++)
                if (weaponSlots[i] == eobId) { isNew = false; break; }
        } else {
            isNew = true;
            System.out.println("GameEngine.isNewEOB()  bagType  error!!");
        }
        if (!isNew) return;
        switch (bagType) {
            case 3:
                for (int i = 0; i < accessorySlots.length; i++)
                    if (accessorySlots[i] == -1) { accessorySlots[i] = eobId;
                        addItem(1, (byte)(eobId + equipTable.length - 5), (byte)0); break; }
                break;
            case 4:
                for (int i = 0; i < weaponSlots.length; i++)
                    if (weaponSlots[i] == -1) { weaponSlots[i] = eobId; break; }
                break;
            default: System.out.println("GameEngine.addNewEOB()  bagType  error!!"); break;
        }
    }

    /**
     * Prerequisite 100 means none. Otherwise the talent list is chosen by the open tab: the hero's
     * role on tab 0, the accessory at the cursor on tab 1, or the weapon at the cursor on any
     * other tab. The prerequisite counts as met only when its current level equals its maximum,
     * and one not in the list counts as unmet.
     */
    public final boolean canLearnSkill(Player2 player, byte skillId) {
        boolean pre = true;
        if (talentTable[skillId].prerequisite != 100) {
            byte skill = talentTable[skillId].prerequisite;
            byte eob = 0;
            if (state.tab == 0) eob = player.role;
            else if (state.tab == 1) eob = accessorySlots[state.cursor];
            else eob = weaponSlots[state.cursor];
            pre = false;
            for (int i = 0; i < state.talentIds[eob].length; i++)
                if (state.talentIds[eob][i] == skill) { pre = state.talentLevels[i][0] == state.talentLevels[i][1]; break; }
            if (!pre) {
                int offset = 0;
                // Hero 1 in the advanced form names the prerequisite four talent entries further
                // on.
                if (player.role == 1 && advanced) offset = 4;
                Clock.showMessage(new String[]{ talentTable[talentTable[skillId].prerequisite + offset].name + "" });
                return false;
            }
            return checkLearnLevel(player, skillId);
        }
        return checkLearnLevel(player, skillId);
    }

    /**
     * Rejects a hero below the talent's required level, then rejects a talent whose current level
     * already equals its maximum; a talent absent from the list passes.
     */
    private boolean checkLearnLevel(Player2 player, byte skillId) {
        byte skill = talentTable[skillId].requiredLevel;
        boolean maxed = player.level >= skill;
        if (!maxed) {
            Clock.showMessage(new String[]{"主角等级不够!"});
            return false;
        }
        byte skill_2 = skillId;
        byte eob = 0;
        if (state.tab == 0) eob = player.role;
        else if (state.tab == 1) eob = accessorySlots[state.cursor];
        else eob = weaponSlots[state.cursor];
        maxed = false;
        for (int i = 0; i < state.talentIds[eob].length; i++)
            if (state.talentIds[eob][i] == skill_2) { maxed = state.talentLevels[i][0] == state.talentLevels[i][1]; break; }
        if (maxed) {
            Clock.showMessage(new String[]{"已达最高级别!"});
            return false;
        }
        return true;
    }

    /**
     * The slot first, then only the positive stats, comma-separated, with the final comma removed.
     */
    public static String equipDescription(int equipId) {
        String s = "" + equipTable[equipId].slot + ",";
        if (equipTable[equipId].attack > 0) s += "" + equipTable[equipId].attack + ",";
        if (equipTable[equipId].defense > 0) s += "" + equipTable[equipId].defense + ",";
        if (equipTable[equipId].maxHp > 0) s += "" + equipTable[equipId].maxHp + ",";
        if (equipTable[equipId].maxMp > 0) s += "" + equipTable[equipId].maxMp + ",";
        return s.substring(0, s.length()-1);
    }

    /**
     * Reads buffs as (type, value) pairs, adding one phrase and a comma per pair and removing the
     * last comma; null input gives null, and an odd trailing value is ignored.
     */
    public static String buffDescription(short[] buffs) {
        String s = "";
        if (buffs == null) return null;
        int count = buffs.length / 2;
        for (int i = 0; i < count; i++) {
            short a = buffs[i<<1];
            short b = buffs[(i<<1)+1];
            switch (a) {
                case 0: s += "生命上限增加" + b + ""; break;
                case 1: s += "魔法上限增加" + b + ""; break;
                case 2: s += "怒气上限增加" + b + ""; break;
                case 3: s += "" + b + "%"; break;
                case 4: s += "" + b + ""; break;
                case 5: s += "" + b + "%"; break;
                case 6: s += "" + b + "%"; break;
                case 7: s += "" + b + "%"; break;
                case 8: s += "" + b + "%"; break;
                case 9: s += "所受魔法伤害减少" + b + "%"; break;
                case 10: s += "所受物理伤害减少" + b + "%"; break;
                case 11: s += "免疫中毒几率增加" + b + "%"; break;
                case 12: s += "" + b + "%"; break;
                case 13: s += "" + b + "%"; break;
                case 14: s += "" + b + "%"; break;
                case 15: s += "每回合回生命" + b + "%"; break;
                case 16: s += "" + b + "%"; break;
                case 17: s += "" + b + ""; break;
                case 18: s += "" + b + "%"; break;
                case 19: s += "药品使用增效" + b + "%"; break;
                case 20: s += "" + b + "%"; break;
                case 21: s += "" + b + "%"; break;
                case 22: s += "" + b + "%"; break;
                default: s += ""; break; }
            s += ",";
        }
        return s.substring(0, s.length()-1);
    }

    /**
     * Builds the text from three switches on target type, kind and effect. In the third switch a
     * kind 0 to 2 item whose target type is neither 1 nor 3 falls through to the later cases,
     * ending at the kind 4 text.
     */
    public static String itemDescription(SpriteInfo item) {
        StringBuffer sb = new StringBuffer();
        switch (item.targetType) {
            case 1: sb.append(""); break;
            case 3: sb.append(""); break;
            default: sb.append(""); break; }
        switch (item.kind) {
            case 0:
            case 1:
            case 2: sb.append(""); break;
            case 3:
                switch (item.effectId) {
                    case 2: sb.append(""); break;
                    case 3: sb.append(""); break;
                    case 7: sb.append(""); break;
                    default: sb.append(""); break; }
                sb.append(""); break;
            case 4: sb.append(""); break;
            case 5: sb.append(""); break;
            default: sb.append(""); break; }
        switch (item.kind) {
            case 0:
                if (item.targetType == 1) { sb.append(item.width + "" + item.height + ""); break; }
                if (item.targetType == 3) { sb.append(item.width + ""); break; }
            case 1:
                if (item.targetType == 1) { sb.append(item.width + "" + item.height + ""); break; }
                if (item.targetType == 3) { sb.append(item.width + ""); break; }
            case 2:
                if (item.targetType == 1) { sb.append(item.width + "" + item.height + ""); break; }
                if (item.targetType == 3) { sb.append(item.width + "" + item.height + ""); break; }
            case 4: sb.append("" + item.width + ""); break;
            case 5:
                switch (item.width) {
                    case 0: sb.append(""); break;
                    case 1: sb.append(""); break;
                    case 2: sb.append(""); break;
                    case 3: sb.append(""); break;
                    case 4: sb.append(""); break;
                    default: sb.append(""); break; }
                sb.append("" + item.height + ""); break;
            default: sb.append(""); break; }
        return sb.toString();
    }

    /**
     * levelEffects holds maxLevel equal blocks of (type, value) pairs, and level picks the block
     * from 0: with 12 values and a max level of 3, each block has 4 values and level 1 reads
     * values 4 to 7. Active talents (passive 0) describe their skill, with commas between phrases;
     * passive ones describe stat bonuses without separators.
     */
    public static String talentDescription(ProfileRecord d, int level) {
        String[] parts = Codec.split(d.levelEffects, ",");
        int half = parts.length / d.maxLevel;
        int offset = half * level;
        String s = "";
        if (d.passive == 0) {
            Codec.split(d.levelEffects, ",");
            byte skillId = d.skillId;
            for (int i = offset; i < offset + half; i += 2) {
                byte type = (byte)Codec.parseInt(parts[i]);
                short value = (short)Codec.parseInt(parts[i + 1]);
                switch (type) {
                    case 1:
                        s += (skillTable[skillId].kind == 4)
                            ? statName(skillTable[skillId].targetType) + "" + value + "%"
                            : value + "%" + "";
                        break;
                    case 2: s += "" + value + ""; break;
                    case 3: s += "" + value + ""; break;
                    // Types 4, 5 and 6 replace one of the skill's status values 1, 2 or 3 with
                    // this level's value before the phrase is built.
                    case 4: s += skillDescPart(skillTable[skillId], value, skillTable[skillId].statusEffect[2], skillTable[skillId].statusEffect[3]); break;
                    case 5: s += skillDescPart(skillTable[skillId], skillTable[skillId].statusEffect[1], value, skillTable[skillId].statusEffect[3]); break;
                    case 6: s += skillDescPart(skillTable[skillId], skillTable[skillId].statusEffect[1], skillTable[skillId].statusEffect[2], value); break;
                    case 7:
                        s += statName((byte)value);
                        switch (skillTable[skillId].effectId) {
                            case 1: s += "复活,并恢复生命" + skillTable[skillId].power + "%"; break;
                            case 2: s += "解除中毒状态"; break;
                            case 7: s += "解除一切不良状态"; break;
                            default: s += ""; break; }
                        break;
                    default: s += ""; break; }
                s += ",";
            }
            return s.substring(0, s.length()-1);
        }
        for (int i = offset; i < offset + half; i += 2) {
            byte type = (byte)Codec.parseInt(parts[i]);
            byte value = (byte)Codec.parseInt(parts[i + 1]);
            switch (type) {
                case 0: s += "生命上限提高" + value + "%"; break;
                case 1: s += "魔法上限提高" + value + "%"; break;
                case 2: s += "怒气上限提高" + value + ""; break;
                case 3: s += "" + value + "%"; break;
                case 4: s += "" + value + ""; break;
                case 5: s += "" + value + "%"; break;
                case 6: s += "" + value + "%"; break;
                case 7: s += "" + value + "%"; break;
                case 8: s += "" + value + "%"; break;
                case 9: s += "所受魔法伤害减少" + value + "%"; break;
                case 10: s += "所受物理伤害减少" + value + "%"; break;
                case 11: s += "免疫中毒几率+" + value + "%"; break;
                case 12: s += "" + value + "%"; break;
                case 13: s += "" + value + "%"; break;
                case 14: s += "" + value + "%"; break;
                case 15: s += "每回合回生命" + value + "%"; break;
                case 16: s += "" + value + "%"; break;
                case 17: s += "" + value + ""; break;
                case 18: s += "" + value + "%"; break;
                case 19: s += "" + value + "%"; break;
                case 20: s += "" + value + ""; break;
                case 21: s += value + ""; break;
                case 22: s += "" + value + "%"; break;
                default: s += ""; break; }
        }
        return s;
    }

    /**
     * Chooses the phrase by the skill's first status value; for types 4 and 5 a target count of
     * 100 prints no count.
     */
    private static String skillDescPart(SpriteInfo2 skill, short targetCount, short rateNum, short duration) {
        switch (skill.statusEffect[0]) {
            case 2: return "敌人中毒每回合生命减少" + rateNum + "%" + "" + duration + "";
            case 3: return "" + targetCount + "" + "" + duration + "";
            case 4: return (targetCount == 100 ? "" : targetCount + "") + "" + (rateNum > 0 ? "" : "") + Math.abs(rateNum) + "%" + "" + duration + "";
            case 5: return (targetCount == 100 ? "" : targetCount + "") + "" + (rateNum > 0 ? "" : "") + Math.abs(rateNum) + "%" + "" + duration + "";
            case 6: return "" + (rateNum > 0 ? "" : "") + Math.abs(rateNum) + "%" + "" + duration + "";
            default: return ""; }
    }

    /**
     * Returns null for skills with effect graphic 0. A kind 4 skill whose effect id is not 0, 1, 2
     * or 7 falls through to the kind 0 branch, and the cost shown is MP when nonzero, otherwise
     * SP.
     */
    public static String skillDescription(SpriteInfo2 skill) {
        if (skill.effectGfx == 0) return null;
        String s = statName(skill.targetType);
        String part;
        switch (skill.kind) {
            case 4:
                if (skill.effectId == 1) { part = ""; break; }
                if (skill.effectId == 7) { part = "解除不良状态"; break; }
                if (skill.effectId == 2) { part = "解除中毒状态"; break; }
                if (skill.effectId == 0) {
                    if (skill.statusEffect == null) { part = "" + skill.power + "%"; break; }
                    switch (skill.statusEffect[0]) {
                        case 4: part = "" + (skill.statusEffect[2] > 0 ? "" : "") + Math.abs(skill.statusEffect[2]) + "%"; break;
                        case 5: part = "" + (skill.statusEffect[2] > 0 ? "" : "") + Math.abs(skill.statusEffect[2]) + "%"; break;
                        case 6: part = "" + (skill.statusEffect[2] > 0 ? "" : "") + Math.abs(skill.statusEffect[2]) + "%"; break;
                        default: part = ""; break; }
                    break;
                }
            case 0:
                switch (skill.statusEffect == null ? 0 : skill.statusEffect[0]) {
                    case 2: part = skill.statusEffect[1] + "" + skill.statusEffect[2] + ""; break;
                    default: part = ""; break; }
                break;
            case 2:
            case 3: part = skill.power + ""; break;
            default: part = ""; break; }
        s += part;
        s += ((skill.mpCost == 0 && skill.spCost == 0) ? "" : ("" + ((skill.mpCost != 0) ? (skill.mpCost + "") : (skill.spCost + ""))));
        return s;
    }

    private static String statName(byte attr) {
        switch (attr) {
            case 1: return "";
            case 2: return "";
            case 3: return "";
            case 4: return "";
            case 5: return "";
            case 6: return "";
            case 7: return "";
            default: return ""; }
    }

    /**
     * Fills the background, then draws the drifting particles and the button row on layer 2000.
     */
    public final void renderMenu(Graphics g, int cx, int cy, int layer) {
        Clock.fillScreen(g, 2585266);
        updateParticles(2000);
        drawButtonRow(cx, cy, 2000);
    }

    /**
     * frameCount % 28 / 4 picks one of the seven bounce offsets and frameCount % 6 / 2 one of
     * three animation frames.
     */
    private void drawButtonRow(int cx, int cy, int layer) {
        byte[] bounce = { 0, 0, 0, 0, 0, 0, 0 };
        GameGraphics.addImageShorts((short)192, new short[][]{  }, new short[][]{  }, cx+40, cy+210+bounce[Clock.frameCount%28/4], Clock.frameCount % 6 / 2, false, layer);
    }

    public final void renderOther(Graphics g, int cx, int cy, int layer) { Clock.fillScreen(g, 0); updateParticles(2000); drawButtonRow(cx, cy, 2000); }

    /**
     * The unsigned shift clears the sign bit, so the result runs from 0 to limit - 1; limit must
     * be positive.
     */
    private static int randomInt(int limit) { return (random.nextInt()>>>1)%limit; }

    /**
     * On the first call after a reset it scatters 8 particles across the screen's eighths at
     * random heights with leftward speeds of 3 or 4. Each call then moves and draws them, and a
     * particle more than 120 px past the left edge reappears one screen width to the right.
     */
    private void updateParticles(int depth) {
        if (effectTick == 0) {
            particlePos = new short[particleCount][2];
            particleVel = new byte[particleCount][2];
            particleFrame = new int[particleCount];
            for (int i = 0; i < particleCount; i++) {
                // With a 240 px screen the eighths are 30 px wide, so column k gives x = camX +
                // 30k plus 0 to 29.
                particlePos[i][0] = (short)(TileMap.camX + TileMap.screenWidth / 8 * randomInt(8) + randomInt(TileMap.screenWidth / 8));
                particlePos[i][1] = (short)(TileMap.camY + randomInt(TileMap.mapDims[1]*TileMap.tileHeight));
                particleVel[i][0] = (byte)randomRange(3, 4);
                particleVel[i][1] = 0;
                particleFrame[i] = randomInt(2);
            }
            particleSprites = new byte[][]{ { 0, 0, 0, 0 }, { 0, 0, 0, 0 } };
        }
        for (int i = 0; i < particleCount; i++) {
            particlePos[i][0] -= particleVel[i][0];
            GameGraphics.addImageData(238, particlePos[i][0], particlePos[i][1], particleSprites[particleFrame[i]], 20, (byte)0, depth);
            // respawn particles that drifted off the left edge
            if (particlePos[i][0] < TileMap.camX-120) {
                particlePos[i][0] = (short)(TileMap.camX + TileMap.screenWidth / 8 * randomInt(8) + randomInt(TileMap.screenWidth / 8) + TileMap.screenWidth);
                particlePos[i][1] = (short)(TileMap.camY + randomInt(TileMap.mapDims[1]*TileMap.tileHeight));
                particleVel[i][0] = (byte)randomRange(3, 4);
                particleFrame[i] = randomInt(2);
            }
        }
        effectTick++;
    }

    /**
     * Clearing effectTick makes the next updateParticles rebuild the whole set.
     */
    public final void resetParticles() { effectTick = 0; particlePos = null; particleVel = null; particleFrame = null; particleSprites = null; }

    /**
     * Plays one frame of screen-wide effect pid. effectCounter picks which effects start this
     * frame, dir 1 mirrors x positions from the right edge, and when the counter reaches
     * effectLength both reset and the battle phase advances. An unknown pid leaves the length at 0
     * and so ends on the first call.
     */
    public final void playScreenEffect(int pid, int dir) {
        switch (pid) {
            case 2:
                effectLength = 20;
                drawIfRound(1, dir==1 ? TileMap.screenWidth-65 : 65, 160, 13, 0, 191);
                drawIfRound(3, dir==1 ? TileMap.screenWidth-40 : 40, 190, 13, 0, 221);
                drawIfRound(5, dir==1 ? TileMap.screenWidth-65 : 65, 225, 13, 0, 256);
                drawIfRound(9, dir==1 ? TileMap.screenWidth-65 : 65, 160, 13, 0, 191);
                drawIfRound(11, dir==1 ? TileMap.screenWidth-40 : 40, 190, 13, 0, 221);
                drawIfRound(13, dir==1 ? TileMap.screenWidth-65 : 65, 225, 13, 0, 256);
                break;
            case 4:
                effectLength = 40;
                if (effectCounter == 1 || effectCounter == 2) drawSprite2(dir==1 ? TileMap.screenWidth-60 : 60, 190);
                drawIfRound(3, dir==1 ? TileMap.screenWidth-60 : 60, 190, 22, 0, 221);
                if (effectCounter == 7 || effectCounter == 8) drawSprite5(dir==1 ? TileMap.screenWidth-110 : 110, 150);
                if (effectCounter == 9 || effectCounter == 10) { drawSprite5(dir==1 ? TileMap.screenWidth-90 : 90, 190); drawSprite5(dir==1 ? TileMap.screenWidth-120 : 120, 130); }
                if (effectCounter == 11 || effectCounter == 12) { drawSprite5(dir==1 ? TileMap.screenWidth-70 : 70, 160); drawSprite5(dir==1 ? TileMap.screenWidth-110 : 110, 110); }
                if (effectCounter == 13 || effectCounter == 14) drawSprite5(dir==1 ? TileMap.screenWidth-90 : 90, 150);
                drawIfRound(15, dir==1 ? TileMap.screenWidth-65 : 65, 160, 13, 0, 191);
                drawIfRound(13, dir==1 ? TileMap.screenWidth-40 : 40, 190, 13, 0, 221);
                drawIfRound(11, dir==1 ? TileMap.screenWidth-65 : 65, 225, 13, 0, 256);
                drawIfRound(23, dir==1 ? TileMap.screenWidth-65-15 : 80, 160, 13, 0, 191);
                drawIfRound(21, dir==1 ? TileMap.screenWidth-40-15 : 55, 190, 13, 0, 221);
                drawIfRound(19, dir==1 ? TileMap.screenWidth-65-15 : 80, 225, 13, 0, 256);
                drawIfRound(31, dir==1 ? TileMap.screenWidth-65+15 : 50, 160, 13, 0, 191);
                drawIfRound(29, dir==1 ? TileMap.screenWidth-40+15 : 25, 190, 13, 0, 221);
                drawIfRound(27, dir==1 ? TileMap.screenWidth-65+15 : 50, 225, 13, 0, 256);
                break;
            case 6:
                effectLength = 36;
                drawBanner(effectCounter % 2 == 0 ? 0 : 0x00ff0000, 20);
                drawIfRound(1, dir==1 ? TileMap.screenWidth-65 : 65, 160, 11, 0, 191);
                drawIfRound(1, dir==1 ? TileMap.screenWidth-40 : 40, 190, 11, 0, 221);
                drawIfRound(1, dir==1 ? TileMap.screenWidth-65 : 65, 225, 11, 0, 256);
                drawIfRound(1, dir==1 ? TileMap.screenWidth-65 : 65, 160, 12, 0, 191);
                drawIfRound(1, dir==1 ? TileMap.screenWidth-40 : 40, 190, 12, 0, 221);
                drawIfRound(1, dir==1 ? TileMap.screenWidth-65 : 65, 225, 12, 0, 256);
                drawIfRound(9, dir==1 ? TileMap.screenWidth-65 : 65, 160, 12, 0, 191);
                drawIfRound(9, dir==1 ? TileMap.screenWidth-40 : 40, 190, 12, 0, 221);
                drawIfRound(9, dir==1 ? TileMap.screenWidth-65 : 65, 225, 12, 0, 256);
                break;
            case 8:
                effectLength = 36;
                drawBanner(effectCounter % 2 == 0 ? 0 : 0x00ff0000, 20);
                drawIfRound(1, dir==1 ? TileMap.screenWidth-120 : 120, 160, 19, 0, 256);
                drawIfRound(1, dir==1 ? TileMap.screenWidth-30 : 30, 190, 19, 0, 221);
                drawIfRound(1, dir==1 ? TileMap.screenWidth-75 : 75, 225, 19, 0, 256);
                break;
            case 10:
                effectLength = 40;
                drawBanner(0, 20);
                drawIfRound(1, 65, 160, 8, 0, 191);
                drawIfRound(3, 40, 190, 8, 0, 221);
                drawIfRound(5, 65, 225, 8, 0, 256);
                break;
            case 12:
                effectLength = 60;
                // Frame 0 scatters the 50 particles across the screen; later frames move each 18
                // px right and 6 px down and rescatter any that leave the right or bottom edge.
                if (effectCounter == 0) {
                    for (int i = 0; i < sprites.length; i++) spawnParticle(i);
                } else {
                    drawBanner(0, 20);
                    for (int i = 0; i < sprites.length; i++) {
                        sprites[i][0] += 18; sprites[i][1] += 6;
                        if (sprites[i][0] >= TileMap.camX+TileMap.screenWidth+10 || sprites[i][1] >= TileMap.camY+TileMap.screenHeight+20) spawnParticle(i);
                        GameGraphics.addImageData(68, sprites[i][0], sprites[i][1], spriteFrames[sprites[i][2]], 36, (byte)0, 600);
                    }
                }
                drawIfRound(10, dir==1 ? TileMap.screenWidth-80 : 80, 202, 10, dir, 233);
                drawIfRound(14, dir==1 ? TileMap.screenWidth-80 : 80, 102, 10, dir, 271);
                drawIfRound(12, dir==1 ? TileMap.screenWidth-60 : 60, 240, 10, dir, 271);
                drawIfRound(16, dir==1 ? TileMap.screenWidth-60 : 60, 140, 10, dir, 271);
                drawIfRound(12, dir==1 ? TileMap.screenWidth-110 : 110, 170, 10, dir, 201);
                drawIfRound(14, dir==1 ? TileMap.screenWidth-135 : 135, 210, 10, dir, 241);
                drawIfRound(18, dir==1 ? TileMap.screenWidth-135 : 135, 110, 10, dir, 241);
                drawIfRound(16, dir==1 ? TileMap.screenWidth-95 : 95, 210, 10, dir, 241);
                drawIfRound(20, dir==1 ? TileMap.screenWidth-95 : 95, 110, 10, dir, 241);
                drawIfRound(18, dir==1 ? TileMap.screenWidth-140 : 140, 178, 10, dir, 209);
                drawIfRound(20, dir==1 ? TileMap.screenWidth-70 : 70, 178, 10, dir, 209);
                drawIfRound(22, dir==1 ? TileMap.screenWidth-135 : 135, 228, 10, dir, 259);
                drawIfRound(26, dir==1 ? TileMap.screenWidth-135 : 135, 128, 10, dir, 259);
                drawIfRound(22, dir==1 ? TileMap.screenWidth-80 : 80, 202, 10, dir, 233);
                drawIfRound(26, dir==1 ? TileMap.screenWidth-80 : 80, 102, 10, dir, 233);
                drawIfRound(26, dir==1 ? TileMap.screenWidth-50 : 50, 190, 10, dir, 271);
                drawIfRound(26, dir==1 ? TileMap.screenWidth-110 : 110, 220, 10, dir, 251);
                drawIfRound(28, dir==1 ? TileMap.screenWidth-135 : 135, 210, 10, dir, 241);
                drawIfRound(32, dir==1 ? TileMap.screenWidth-135 : 135, 110, 10, dir, 241);
                drawIfRound(28, dir==1 ? TileMap.screenWidth-50 : 50, 185, 10, dir, 271);
                drawIfRound(30, dir==1 ? TileMap.screenWidth-115 : 115, 120, 10, dir, 151);
                drawIfRound(32, dir==1 ? TileMap.screenWidth-160 : 140, 178, 10, dir, 209);
                drawIfRound(34, dir==1 ? TileMap.screenWidth-80 : 80, 178, 10, dir, 271);
                drawIfRound(38, dir==1 ? TileMap.screenWidth-80 : 80, 78, 10, dir, 271);
                drawIfRound(36, dir==1 ? TileMap.screenWidth-155 : 135, 228, 10, dir, 259);
                drawIfRound(40, dir==1 ? TileMap.screenWidth-155 : 135, 128, 10, dir, 259);
                // A 12-frame camera shake starts at frame 13.
                setEffectTimer(13, 12);
                break;
            case 18:
                effectLength = 40;
                drawBanner(0, 20);
                drawIfRound(17, dir==1 ? TileMap.screenWidth-40 : 40, 170, 33, 0, 30);
                drawIfRound(21, dir==1 ? TileMap.screenWidth-70 : 70, 215, 33, 0, 30);
                drawIfRound(23, dir==1 ? TileMap.screenWidth-55 : 55, 195, 33, 0, 30);
                drawIfRound(24, dir==1 ? TileMap.screenWidth-20 : 20, 220, 33, 0, 30);
                drawIfRound(26, dir==1 ? TileMap.screenWidth-60 : 60, 230, 33, 0, 30);
                drawIfRound(30, dir==1 ? TileMap.screenWidth-35 : 35, 125, 33, 0, 30);
                drawIfRound(31, dir==1 ? TileMap.screenWidth-50 : 50, 150, 33, 0, 30);
                drawIfRound(32, dir==1 ? TileMap.screenWidth-65 : 65, 185, 33, 0, 30);
                drawIfRound(33, dir==1 ? TileMap.screenWidth-38 : 38, 195, 33, 0, 30);
                drawIfRound(34, dir==1 ? TileMap.screenWidth-55 : 55, 213, 33, 0, 30);
                drawIfRound(35, dir==1 ? TileMap.screenWidth-25 : 25, 220, 33, 0, 30);
                break;
            case 27:
                effectLength = 60;
                setEffectTimer(9, 50);
                drawBanner(0, 20);
                drawIfRound(2, ((dir==1 ? TileMap.screenWidth-20 : 20)+55), 155, 48, dir==1 ? 0 : 1, 201);
                drawIfRound(6, ((dir==1 ? TileMap.screenWidth-70 : 70)+55), 200, 48, dir==1 ? 0 : 1, 246);
                drawIfRound(10, ((dir==1 ? TileMap.screenWidth-55 : 55)+55), 180, 48, dir==1 ? 0 : 1, 226);
                drawIfRound(14, ((dir==1 ? TileMap.screenWidth-20 : 20)+55), 205, 48, dir==1 ? 0 : 1, 251);
                drawIfRound(18, ((dir==1 ? TileMap.screenWidth-60 : 60)+55), 215, 48, dir==1 ? 0 : 1, 261);
                drawIfRound(22, ((dir==1 ? TileMap.screenWidth-35 : 35)+55), 110, 48, dir==1 ? 0 : 1, 156);
                drawIfRound(26, ((dir==1 ? TileMap.screenWidth-80 : 80)+55), 135, 48, dir==1 ? 0 : 1, 181);
                drawIfRound(30, ((dir==1 ? TileMap.screenWidth-90 : 90)+55), 165, 48, dir==1 ? 0 : 1, 211);
                drawIfRound(34, ((dir==1 ? TileMap.screenWidth-38 : 38)+55), 180, 48, dir==1 ? 0 : 1, 226);
                drawIfRound(38, ((dir==1 ? TileMap.screenWidth-75 : 75)+55), 198, 48, dir==1 ? 0 : 1, 244);
                drawIfRound(42, ((dir==1 ? TileMap.screenWidth-25 : 25)+55), 205, 48, dir==1 ? 0 : 1, 251);
                break;
            case 28:
                effectLength = 120;
                if (effectCounter <= 39) drawBanner(0, 619);
                drawIfRound(1, TileMap.screenWidth/2, TileMap.screenHeight/2-33, 49, dir, 619);
                // At frame 39 a long 85-frame shake begins, and the flashing banner takes over
                // after it.
                if (effectCounter == 39) setEffectTimer(effectCounter, 85);
                if (effectCounter > 39) drawBanner(effectCounter % 2 == 0 ? 0 : 0x00ff0000, 20);
                drawIfRound(40, dir==1 ? TileMap.screenWidth-50 : 50, 170, 51, dir, 201);
                drawIfRound(48, dir==1 ? TileMap.screenWidth-80 : 80, 215, 51, dir, 246);
                drawIfRound(46, dir==1 ? TileMap.screenWidth-65 : 65, 195, 51, dir, 226);
                drawIfRound(64, dir==1 ? TileMap.screenWidth-30 : 30, 205, 51, dir, 251);
                drawIfRound(72, dir==1 ? TileMap.screenWidth-70 : 70, 230, 51, dir, 261);
                drawIfRound(80, dir==1 ? TileMap.screenWidth-45 : 45, 125, 51, dir, 156);
                drawIfRound(88, dir==1 ? TileMap.screenWidth-90 : 90, 150, 51, dir, 181);
                drawIfRound(96, dir==1 ? TileMap.screenWidth-100 : 100, 180, 51, dir, 211);
                drawIfRound(104, dir==1 ? TileMap.screenWidth-48 : 48, 195, 51, dir, 226);
                drawIfRound(112, dir==1 ? TileMap.screenWidth-85 : 85, 213, 51, dir, 244);
                break;
            case 30:
                effectLength = 35;
                drawBanner(0, 20);
                drawIfRound(1, dir==1 ? TileMap.screenWidth-95 : 95, 130, 50, 0, 191);
                drawIfRound(1, dir==1 ? TileMap.screenWidth-95 : 95, 160, 50, 0, 221);
                drawIfRound(1, dir==1 ? TileMap.screenWidth-95 : 95, 195, 50, 0, 256);
                drawIfRound(11, dir==1 ? TileMap.screenWidth-95 : 95, 130, 50, 0, 191);
                drawIfRound(11, dir==1 ? TileMap.screenWidth-95 : 95, 160, 50, 0, 221);
                drawIfRound(11, dir==1 ? TileMap.screenWidth-95 : 95, 195, 50, 0, 256);
                drawIfRound(21, dir==1 ? TileMap.screenWidth-95 : 95, 130, 50, 0, 191);
                drawIfRound(21, dir==1 ? TileMap.screenWidth-95 : 95, 160, 50, 0, 221);
                drawIfRound(21, dir==1 ? TileMap.screenWidth-95 : 95, 195, 50, 0, 256);
                break;
            case 33:
                effectLength = 20;
                if (effectCounter <= 6) drawBanner(0, 20);
                setEffectTimer(7, 10);
                drawIfRound(1, dir==1 ? TileMap.screenWidth-60 : 60, 105, 52, 0, 266);
                drawIfRound(5, dir==1 ? TileMap.screenWidth-60 : 60, 190, 53, 0, 266);
                break;
            case 34:
                effectLength = 20;
                if (effectCounter < 19) drawBanner(effectCounter % 2 == 0 ? 0 : 0x00ff0000, 20);
                break;
        }
        // The counter advances once per call, so an effect lasts effectLength calls.
        if (++effectCounter >= effectLength) { effectLength = 0; effectCounter = 0; bumpCounter(); }
    }

    /**
     * Plays one frame of effect pid on every target, positioned from each target's position or
     * home point. All targets share effectCounter, which advances once per call, so they stay in
     * step; an empty target list ends the effect at once. maxCount picks a 5 px shift in effect
     * 11.
     */
    public final void playEffect(int pid, Player2[] targets, int maxCount) {
        for (int i = 0; i < targets.length; i++)
            switch (pid) {
                case 1: effectLength=20;
                    drawIfRound(1,targets[i].posX,targets[i].posY,13,0,targets[i].posY+30+1);
                    drawIfRound(9,targets[i].posX,targets[i].posY,13,0,targets[i].posY+30+1); break;
                case 3: effectLength=20;
                    if(effectCounter==1||effectCounter==2){drawSprite2(targets[i].posX,targets[i].posY);}
                    drawIfRound(3,targets[i].posX,targets[i].posY,22,0,targets[i].posY+30+1);
                    if(effectCounter==7||effectCounter==8){drawSprite5(targets[i].posX+50,targets[i].posY-40);}
                    if(effectCounter==9||effectCounter==10){drawSprite5(targets[i].posX+25,targets[i].posY-15);}
                    drawIfRound(11,targets[i].posX,targets[i].posY,13,0,targets[i].posY+30+1); break;
                case 5: effectLength=36;
                    drawBanner(effectCounter%2==0?0:0x00ff0000,20);
                    drawIfRound(1,targets[i].posX,targets[i].posY,11,0,targets[i].homeY+30+1);
                    drawIfRound(1,targets[i].posX,targets[i].posY,12,0,targets[i].homeY+30+1);
                    drawIfRound(9,targets[i].posX,targets[i].posY,12,0,targets[i].homeY+30+1); break;
                case 7: effectLength=36;
                    drawBanner(effectCounter%2==0?0:0x00ff0000,20);
                    drawIfRound(1,targets[i].posX,targets[i].posY,19,0,targets[i].homeY+30+1); break;
                case 9: effectLength=30;
                    drawBanner(0,20);
                    drawIfRound(1,targets[i].posX,targets[i].posY,7,0,targets[i].posY+30+1); break;
                case 11: effectLength=29;
                    drawBanner(0,20);
                    if(effectCounter==1||effectCounter==2||effectCounter==6||effectCounter==7||effectCounter==11||effectCounter==12)drawSprite3(targets[i].posX+60,30,targets[i].posY);
                    if(effectCounter==3||effectCounter==4||effectCounter==8||effectCounter==9||effectCounter==13||effectCounter==14)drawSprite3(targets[i].posX+30,targets[i].posY/2,targets[i].posY);
                    drawIfRound(5,targets[i].posX+(maxCount==0?5:-5)+20,targets[i].posY-15,9,0,targets[i].posY+30+1);
                    drawIfRound(10,targets[i].posX+(maxCount==0?5:-5),targets[i].posY+10,9,0,targets[i].posY+30+1);
                    drawIfRound(15,targets[i].posX+(maxCount==0?5:-5)-20,targets[i].posY-5,9,0,targets[i].posY+30+1);
                    setEffectTimer(7,5);setEffectTimer(12,5);setEffectTimer(17,5); break;
                case 13: effectLength=15;drawIfRound(1,targets[i].homeX,targets[i].homeY,24,0,targets[i].homeY+30+1); break;
                case 14: effectLength=15;drawIfRound(1,targets[i].homeX,targets[i].homeY,25,0,targets[i].homeY+30+1); break;
                case 15: effectLength=15;
                    drawIfRound(1,targets[i].homeX,targets[i].homeY,26,0,targets[i].homeY+30+1); break;
                case 17: effectLength=26;
                    drawBanner(0,20);drawIfRound(1,targets[i].homeX,targets[i].homeY,33,0,targets[i].homeY+31); break;
                case 19: effectLength=32;
                    drawBanner(0,20);
                    drawIfRound(1,targets[i].posX-15,targets[i].posY-30,35,0,targets[i].homeY+30+1);
                    drawIfRound(12,targets[i].posX-50,targets[i].posY-25,2,0,targets[i].homeY+30+1);
                    if(effectCounter==12){drawBanner(0xffffff,20);}
                    if(effectCounter==22||effectCounter==23){drawBanner(0x00ff0000,20);}
                    int sx=targets[i].posX-10,sy=targets[i].posY-30;
                    if(effectCounter==22||effectCounter==23){GameGraphics.addImageShorts((short)91,new short[][]{},new short[][]{},sx-31,sy+24,0,false,256);}
                    if(effectCounter==24||effectCounter==25){GameGraphics.addImageShorts((short)91,new short[][]{},new short[][]{},sx-5,sy+25,0,false,256);}
                    if(effectCounter==26||effectCounter==27){GameGraphics.addImageShorts((short)91,new short[][]{{0,0,0,0,0}},new short[][]{},sx+3,sy+27,0,false,256);} break;
                case 20: effectLength=15;
                    drawIfRound(1,targets[i].homeX,targets[i].homeY,26,0,targets[i].homeY+30+1); break;
                case 21: effectLength=15;
                    drawIfRound(1,targets[i].homeX,targets[i].homeY-90,37,0,targets[i].homeY+30+1);
                    drawIfRound(5,targets[i].homeX,targets[i].homeY,38,0,targets[i].homeY+30+1);
                    drawIfRound(5,targets[i].homeX,targets[i].homeY,38,1,targets[i].homeY+30+1); break;
                case 22: effectLength=19;
                    drawIfRound(1,targets[i].homeX-5,targets[i].homeY-12,39,0,targets[i].homeY+31);
                    drawIfRound(2,targets[i].homeX,targets[i].homeY,39,0,targets[i].homeY+31);
                    drawIfRound(3,targets[i].homeX+5,targets[i].homeY+12,39,0,targets[i].homeY+31);
                    drawIfRound(3,targets[i].homeX,targets[i].homeY-15,40,1,targets[i].homeY+30+1);
                    drawIfRound(7,targets[i].homeX+5,targets[i].homeY-12,39,1,targets[i].homeY+31);
                    drawIfRound(8,targets[i].homeX,targets[i].homeY,39,1,targets[i].homeY+31);
                    drawIfRound(9,targets[i].homeX-5,targets[i].homeY+12,39,1,targets[i].homeY+31);
                    drawIfRound(9,targets[i].homeX,targets[i].homeY-15,40,1,targets[i].homeY+30+1);
                    drawIfRound(14,targets[i].homeX,targets[i].homeY-12,39,0,targets[i].homeY+31);
                    drawIfRound(14,targets[i].homeX,targets[i].homeY,39,0,targets[i].homeY+31);
                    drawIfRound(14,targets[i].homeX,targets[i].homeY+12,39,0,targets[i].homeY+31);
                    drawIfRound(14,targets[i].homeX,targets[i].homeY-12,39,1,targets[i].homeY+31);
                    drawIfRound(14,targets[i].homeX,targets[i].homeY,39,1,targets[i].homeY+31);
                    drawIfRound(14,targets[i].homeX,targets[i].homeY+12,39,1,targets[i].homeY+31);
                    drawIfRound(14,targets[i].homeX,targets[i].homeY-15,40,1,targets[i].homeY+30+1); break;
                case 24: effectLength=50;
                    drawIfRound(1,targets[i].homeX,targets[i].homeY-30,43,0,targets[i].homeY+31);
                    drawIfRound(36,targets[i].homeX,targets[i].homeY-30,44,0,targets[i].homeY+31); break;
                case 25: effectLength=40;
                    drawBanner(0,20);
                    int px=targets[i].posX,py=targets[i].posY;
                    if(effectCounter==1||effectCounter==2){drawSprite4(px-38,py-61,0,py+30+1);}
                    else if(effectCounter==3||effectCounter==4){drawSprite4(px-32,py-61+3,1,py+30+1);}
                    if(effectCounter>=1){GameGraphics.drawFrameMixed((short)116,new short[][]{},new byte[][]{},px-22,py+8+(effectCounter<3? -3:0),0,false,py+30+1);}
                    drawIfRound(1,targets[i].posX,targets[i].posY+10,46,0,targets[i].homeY+31);
                    drawIfRound(9,targets[i].posX,targets[i].posY+8,47,0,targets[i].homeY+31);
                    drawIfRound(17,targets[i].posX,targets[i].posY+8,47,1,targets[i].homeY+31);break;
                case 26: effectLength=40;
                    drawBanner(0,20);
                    drawIfRound(1,targets[i].homeX+55,targets[i].homeY-15,48,1,targets[i].homeY+31);
                    drawIfRound(5,targets[i].homeX+55,targets[i].homeY-15,48,1,targets[i].homeY+31);
                    drawIfRound(9,targets[i].homeX+55,targets[i].homeY-15,48,1,targets[i].homeY+31);
                    setEffectTimer(9,5);setEffectTimer(13,5);setEffectTimer(17,5); break;
                case 29: effectLength=26;drawBanner(0,20);drawIfRound(1,targets[i].homeX,targets[i].homeY,30,0,targets[i].homeY+31); break;
                case 31: effectLength=65;setEffectTimer(1,60);
                    drawIfRound(1,targets[i].posX+70,targets[i].posY,51,0,targets[i].homeY+30+1);
                    drawIfRound(15,targets[i].posX+40,targets[i].posY,51,0,targets[i].homeY+30+1);
                    drawIfRound(29,targets[i].posX+12,targets[i].posY-23,51,0,targets[i].homeY+30+1);
                    drawIfRound(29,targets[i].posX+12,targets[i].posY+17,51,0,targets[i].homeY+30+1);
                    drawIfRound(29,targets[i].posX-25,targets[i].posY-23,51,0,targets[i].homeY+30+1);
                    drawIfRound(29,targets[i].posX-25,targets[i].posY+17,51,0,targets[i].homeY+30+1); break;
                case 32: effectLength=90;setEffectTimer(1,85);
                    drawIfRound(0,targets[i].posX-20,targets[i].posY-10,23,0,targets[i].homeY+30+1);
                    drawIfRound(1,targets[i].posX-20,targets[i].posY-10,51,0,targets[i].homeY+30+1);
                    drawIfRound(14,targets[i].posX+10,targets[i].posY-5,23,0,targets[i].homeY+30+1);
                    drawIfRound(15,targets[i].posX+10,targets[i].posY-5,51,0,targets[i].homeY+30+1);
                    drawIfRound(28,targets[i].posX-3,targets[i].posY+2,23,0,targets[i].homeY+30+1);
                    drawIfRound(29,targets[i].posX-3,targets[i].posY+2,51,0,targets[i].homeY+30+1);
                    drawIfRound(42,targets[i].posX-20,targets[i].posY-10,23,0,targets[i].homeY+30+1);
                    drawIfRound(43,targets[i].posX-20,targets[i].posY-10,51,0,targets[i].homeY+30+1);
                    drawIfRound(56,targets[i].posX+10,targets[i].posY-5,23,0,targets[i].homeY+30+1);
                    drawIfRound(57,targets[i].posX+10,targets[i].posY-5,51,0,targets[i].homeY+30+1);
                    drawIfRound(70,targets[i].posX-3,targets[i].posY+2,23,0,targets[i].homeY+30+1);
                    drawIfRound(71,targets[i].posX-3,targets[i].posY+2,51,0,targets[i].homeY+30+1); break;
            }
        // Same ending as playScreenEffect: reset the counter and length and advance the battle
        // phase.
        if (++effectCounter >= effectLength) { effectLength = 0; effectCounter = 0; bumpCounter(); }
    }

    private static void drawSprite4(int x, int y, int frame, int depth) { GameGraphics.drawFrameMixed((short)115,new short[][]{},new byte[][]{},x,y,frame,false,depth); }
    private static void drawSprite3(int x, int y, int depth) { GameGraphics.addSprite(113,x,y,0,62,52,70,36,(byte)0,depth+30+1); }
    /**
     * Places particle i at a random point on screen with a random frame of 0 to 2.
     */
    private void spawnParticle(int i) { sprites[i][0]=(short)(TileMap.camX+random(TileMap.screenWidth)); sprites[i][1]=(short)(TileMap.camY+random(TileMap.screenHeight)); sprites[i][2]=(short)random(2); }
    private static void drawSprite2(int x, int y) { GameGraphics.drawFrameMixed((short)114,new short[][]{},new byte[][]{},x-43,y,0,false,9999); }
    private static void drawSprite5(int x, int y) { GameGraphics.addSprite(77,x,y,0,0,20,21,36,(byte)0,9999); }

    /**
     * Types 54 to 63 draw a pair of sprites or white circles whose size grows with the type, 35,
     * 65, 128 and then 240 px, and types 64 to 69 turn the whole screen white.
     */
    public final void drawEffectFrame(int type, int x, int y) {
        if(type==54||type==55){GameGraphics.addSprite(83,x-21,y+22,28,0,16,16,36,(byte)0,y+31);GameGraphics.addSprite(83,x+12,y+32,28,0,16,16,36,(byte)0,y+31);}
        if(type==56||type==57){drawSprite6(x-28,y+20,35);drawSprite6(x+7,y+13,35);}
        if(type==58||type==59){drawSprite6(x-45,y+43,65);drawSprite6(x-8,y+29,65);}
        if(type==60||type==61){drawSprite6(x-79,y+16,128);drawSprite6(x-34,y+2,128);}
        if(type==62||type==63){drawSprite6(x-15-180,y+80-240,240);drawSprite6(x-71-180,y+93-240,240);}
        if(type>=64 &&type<=69){drawBanner(0xffffff,619);}
    }

    private static void drawSprite6(int x, int y, int size) { GameGraphics.addShape((byte)2,x,y,size,size,0,360,true,20,0xffffff,619); }
    /**
     * Queues the effect only on the frame equal to round, so each call site fires once per
     * playthrough.
     */
    private void drawIfRound(int round, int x, int y, int type, int flip, int depth) { if(effectCounter==round){EffectManager.add(x,y,type,flip,depth);} }
    /**
     * Starts a shake of the given length on that frame; the byte cast keeps lengths only up to
     * 127.
     */
    private void setEffectTimer(int round, int frames){if(effectCounter==round){shakeFrames=(byte)frames;}}
    /**
     * A hero left in animation state -2 is moved on to state -1 with its frame counter restarted.
     */
    public static void checkPlayerState() { if(npcs[currentNpc].animState==-2){npcs[currentNpc].setNextState(-1);npcs[currentNpc].frameCounter=0;} }
    /**
     * Switches to the loading screen and sets paused.
     */
    public static void setLoadedFlag() { Clock.setScreen((byte)14);paused=true; }
    /**
     * Negative amounts subtract; the notice shows the absolute value.
     */
    public static void addGold(int amount) { gold+=amount; Clock.showNotice(new String[]{(amount>=0?"":"")+""+Math.abs(amount)+""}); }
    /**
     * Adds one storage entry for equipment id through bag 0, which skips the amount guard, and
     * announces it by its equipment label.
     */
    public static void addItemReward(int id, int count) { for(int i=0;i<1;i++){addItem(-1,(byte)id,(byte)0);} Clock.showNotice(new String[]{""+equipTable[id].label+""+1}); }
    /**
     * Deletes the first storage entry with this id, whatever its amount.
     */
    public static void removeItemReward(int id, int count) { for(int i=0;i<1;i++){removeItem(-1,(byte)id,(byte)0);} Clock.showNotice(new String[]{""+equipTable[id].label+""+1}); }
    /**
     * Adds count units to the stacking bag and announces the item name and count.
     */
    public static void addItemTyped(int id, int count) { addItem(count,(byte)id,(byte)1); Clock.showNotice(new String[]{""+itemTable[id].name+""+count}); }
    public static void removeItemTyped(int id, int count) { removeItem(count,(byte)id,(byte)1); Clock.showNotice(new String[]{""+itemTable[id].name+""+count}); }
    /**
     * Experience is a short and has no cap here.
     */
    public static void addExperience(int amount) { experience+=amount; Clock.showNotice(new String[]{""+amount+""}); }
    /**
     * Gives an accessory, and through addNewEOB its storage item, then announces it by name.
     */
    public static void addAccessoryItem(int eobId) { addNewEOB((byte)eobId,(byte)3); Clock.showNotice(new String[]{""+Clock.accessoryNames[eobId]}); }
    public static void addWeaponItem(int eobId) { addNewEOB((byte)eobId,(byte)4); Clock.showNotice(new String[]{""+Clock.weaponNames[eobId]}); }

    /**
     * Maps hero 1's skills 6 to 9 onto 11 to 14. With flag true (the loading call) it stops there;
     * otherwise it recalculates stats and keeps HP and MP at the same fraction, so 60 of 120 HP
     * with a new maximum of 150 becomes 75. Needs a non-null skill list and nonzero maxima.
     */
    public static void enterAdvancedForm(boolean flag) {
        for (int i = 0; i < players[1].skills.length; i++) {
            byte skill = players[1].skills[i];
            if (skill >= 6 && skill <= 9) players[1].skills[i] = (byte)(skill + 5);
        }
        players[1].name = "";
        if (flag) return;
        updateEquipNames();
        int a=players[1].hp, b=players[1].maxHp;
        short c=players[1].mp, d=players[1].maxMp;
        players[1].recalculate();
        players[1].hp=players[1].maxHp*a/b;
        players[1].mp=(short)(players[1].maxMp*c/d);
    }
    /**
     * The reverse mapping, 11 to 14 back to 6 to 9, followed every time by the same proportional
     * HP and MP rescale.
     */
    public static void leaveAdvancedForm() {
        for (int i = 0; i < players[1].skills.length; i++) {
            byte skill = players[1].skills[i];
            if (skill >= 11 && skill <= 14) players[1].skills[i] = (byte)(skill - 5);
        }
        updateEquipNames(); players[1].name = "";
        int a=players[1].hp, b=players[1].maxHp;
        short c=players[1].mp, d=players[1].maxMp;
        players[1].recalculate();
        players[1].hp=players[1].maxHp*a/b;
        players[1].mp=(short)(players[1].maxMp*c/d);
    }
    /**
     * Resets the effects of each hero named by index.
     */
    static void updateEquipGroup(byte[] indices){for(int i=0;i<indices.length;i++){players[indices[i]].resetEffects();}}
    /**
     * Restarts npcs[0]'s frame counter only in auto-battle mode.
     */
    public static void resetNpcFlag() { if(!autoBattleOn){return;}npcs[0].frameCounter=0; }
    public static void resetHero() { npcs[0].frameCounter=0; }
}
