/*
 * Runs the game's single screen. Each paint queues one frame of draw calls for the current state
 * into GameGraphics and flushes them, and each key press is routed by the same state, with a
 * queued message box taking every key first. The field menu's screens (items, status, talents,
 * magic eggs, tasks, pay shop, gear) read and change GameEngine's static party, bag, storage and
 * egg data, plus the talent levels and fruit bonuses kept here. Progress lives in one record-store
 * record; writeState writes its byte layout and readState must read it back field for field in the
 * same order. Most state changes go through setScreen, whose previousState is what dialogs and
 * state 59 return to.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game screen and its state machine: 0 title, 1 more games, 7 field, 11 dialog, 13 field menu,
 * 14 loading, 19 battle, 20 battle start, 59 back from the pay menu, 99 pay menu. GameMIDlet's thread repaints
 * it; each paint is one frame.
 */
public final class Clock extends Canvas {
    /**
     * Set by the constructor. The static helpers (setScreen, drawMenuTitle and the message
     * drawing) reach the engine and panel image through it, so a Clock must have been constructed
     * before they run.
     */
    static Clock instance;
    /**
     * Read each frame by paint and for each key by keyPressed to pick what runs. It changes
     * through setScreen, except on the title screens and in gameOver, which write it directly.
     */
    static byte screenId;
    /**
     * The state before the last setScreen. setScreen(59) and a closed dialog return to it, and
     * state 11 draws the battle behind the dialog when it is 19.
     */
    static byte previousState;
    /**
     * Frames painted since start; in state 7 every 25th frame adds one to elapsed.
     */
    static int frameCount;
    static int fontHeight;
    /**
     * Any non-zero value makes paintOverlay cover the view with black.
     */
    static int overlay;
    /**
     * Becomes 1 when showMessage queues a box and returns to 0 when keyPressed removes the last
     * one; gameOver also clears it.
     */
    static int busyState;
    /**
     * Play time. It advances only while the field (state 7) is painted, is saved with the game,
     * and timeText shows it as hours:minutes:seconds.
     */
    static int elapsed;
    static boolean guideActive;
    static int guideStep;
    /**
     * Shop price percentage. drawShop and drawQuantity scale item prices by it, and drawItemRow
     * shows a price instead of a count whenever it is not 100, which is why opening the items
     * screen sets it back to 100.
     */
    static int pricePercent = 100;
    /**
     * True while a chosen item waits for a target member on the items screen; selectedItem holds
     * that item and choice holds the member row.
     */
    static boolean selecting;
    static SpriteInfo selectedItem;
    /**
     * Text and options of the state 11 dialog; a null option array gives a box with text only.
     */
    static String dialogText;
    static String[] dialogOptions;
    /**
     * Index of the lit dialog option, wrapped by dialogKey within the option count.
     */
    static int dialogSelection;
    static boolean dialogFlag;
    /**
     * Set when the dialog is dismissed with a fire key, just before the state returns to
     * previousState.
     */
    static boolean dialogClosed;
    /**
     * Insets of the dialog box: dialogMarginX from the view's left and right edges, dialogMarginY
     * added to the gap above the bottom.
     */
    static int dialogMarginX, dialogMarginY;
    /**
     * Egg names indexed by egg id, the ids kept in GameEngine.accessorySlots (this array) and
     * weaponSlots (the next).
     */
    static String[] accessoryNames = { "火焰蛋", "寒冰蛋", "雷电蛋", "大地蛋", "疾风蛋" };
    static String[] weaponNames = { "战神蛋", "猎手蛋", "圣光蛋", "暗影蛋", "龙王蛋" };

    /**
     * Pay menu drawn in state 99 and given key presses there; the field pay shop calls its select
     * with a pay point row.
     */
    SmsPayMenu menu;
    Image panelImage;
    int tab;
    /**
     * Battle shop row under the cursor, read by drawShop and drawQuantity. On the talent screen,
     * showTalentPage reuses it for the page's egg slot index.
     */
    short cursor;
    /**
     * Position of the cursor inside the battle shop's five-row window, so the first shown row is
     * cursor - rowOffset.
     */
    byte rowOffset;
    byte skillCursor;
    int textScroll;
    short itemCount;
    /**
     * Battle shop rows as {buyable flag, item id}, filled by setShopItems; itemCount holds how
     * many there are.
     */
    byte[][] entries;
    /**
     * Amount that drawQuantity shows and buys.
     */
    byte quantity;
    /**
     * Set to make the next drawQuantity frame pay for and add the items; that frame clears it.
     */
    boolean purchaseConfirmed;
    boolean canCast;
    int subState;
    /**
     * Talent id table of the current page (roleTalents, accessoryTalents or weaponTalents),
     * indexed by talentRow; GameEngine.canLearnSkill reads it.
     */
    byte[][] talentIds;
    /**
     * One row per listed talent holding {current level, max level}, rebuilt by showTalentPage
     * after each change.
     */
    byte[][] talentLevels;

    private GameEngine engine;
    /**
     * Frames spent in the battle opening (state 20); it goes back to 0 once the battle starts.
     */
    private int openingFrames;
    /**
     * Queue of modal message boxes (a String[] each). Only the head is drawn, and it swallows
     * every key press until a fire key removes it.
     */
    private static Vector messages = new Vector();
    /**
     * Queue of timed notices drawn near the top of the view. Each head stays noticeTimer frames
     * and needs no key.
     */
    private static Vector notices = new Vector();
    private static int noticeTimer;
    /**
     * Row lit on the title list or on the more-games list; both lists share it.
     */
    private int titleCursor;
    private static final String[] titleItems = { "新游戏", "继续游戏", "音乐", "更多游戏", "退出" };
    private static final String[] moreGamesItems = { "精品下载一", "精品下载二", "精品下载三", "精品下载四", "游戏包月", "返回" };
    /**
     * Indices 0..3 are what drawSoftKeys takes for left and right; -1 leaves that side empty.
     */
    private static final String[] softKeyLabels = { "确定", "返回", "菜单", "商城" };
    /**
     * Titles that drawMenuTitle picks by index: fieldTitles for the field menu, 0 for the battle
     * item menu and 6 for the battle shop.
     */
    private static final String[] menuTitles = { "物品", "状态", "天赋", "魔法蛋", "技能", "任务", "商店", "装备" };

    // field menu (state 13): its main list; row r opens screen r + 1 (row 5 saves, row 6 the pay shop, screen 7,
    // row 7 the gear, screen 8)
    private static final String[] fieldItems = { "物品", "状态", "天赋", "魔法蛋", "任务", "保存", "商城", "装备" };
    /**
     * Title index per field screen, looked up as fieldTitles[menuScreen - 1]. Screen 6 (the save
     * row) has no screen of its own, hence -1.
     */
    private static final int[] fieldTitles = { 0, 1, 2, 3, 5, -1, 6, 7 };
    // gear slots 0..2 (equip.dat slot); slot 3 is the magic egg
    private static final String[] gearSlotNames = { "武器", "防具", "饰品" };
    /**
     * Pay point rows the field pay shop offers; payRows keeps only those SmsPayMenu.isAvailable
     * accepts at the moment.
     */
    private static final byte[] fieldPayRows = { 0, 1, 2, 3, 6 };
    // talent ids by tab (0 role, 1 accessory egg, 2 weapon egg); egg talent ids are 16 + 4 * row + k
    // with their levels in GameEngine.eggTalentLevels[row][k] (accessory eggs rows 0..4, weapon eggs 5..9)
    private static final byte[][] roleTalents = { { 0, 1, 2, 3 }, { 4, 5, 6, 7 }, { 12, 13, 14, 15 } };
    private static final byte[][] accessoryTalents = { { 16, 17, 18, 19 }, { 20, 21, 22, 23 }, { 24, 25, 26, 27 }, { 28, 29, 30, 31 }, { 32, 33, 34, 35 } };
    /**
     * Weapon eggs list two talents each, the first two ids of their four-id block: weapon egg 0 is
     * row 5, so 16 + 4 * 5 = 36.
     */
    private static final byte[][] weaponTalents = { { 36, 37 }, { 40, 41 }, { 44, 45 }, { 48, 49 }, { 52, 53 } };
    /** Levels of the role talents 0..15 (8..11 are role 1's advanced form of 4..7 and share their levels). */
    static byte[] roleTalentLevels = new byte[16];
    /** Fruit bonuses per player: attack, max hp, max mp, max sp, defence (item kind 5, width the stat). */
    static short[][] fruitBonus = new short[3][5];
    /**
     * Number of the open field menu screen (see openMenuScreen); 0 is the main list.
     */
    private int menuScreen;
    /**
     * Row lit on the main list. openMenuScreen leaves it alone, so closing a sub-screen returns to
     * the same row; only openFieldMenu resets it.
     */
    private int menuCursor;
    /**
     * Cursor shared by whichever list the screen shows; openMenuScreen zeroes it, and fixList
     * keeps it and listTop in range.
     */
    private int listCursor;
    private int listTop;
    /**
     * Party slot the status screen shows; openMenuScreen drops it to 0 when the party has shrunk
     * below it.
     */
    private int member;
    /**
     * Row lit in an overlay box: the target member, the egg choice, the gear slot or the gear
     * piece.
     */
    private int choice;
    /**
     * True while the egg box is open over the egg screen for the member at listCursor.
     */
    private boolean eggChoosing;
    // gear screen: 0 member list, 1 slot choice, 2 piece choice for gearSlot
    private int gearStep;
    /**
     * Gear slot chosen in step 1 and used by step 2.
     */
    private int gearSlot;
    /**
     * True when the menu was opened straight on the pay shop, so back leaves the menu instead of
     * going to the main list.
     */
    private boolean shopDirect;
    /**
     * Index into talentPages; side keys cycle it.
     */
    private int talentPage;
    /**
     * Rebuilt by buildTalentPages each time the talent screen opens; starts empty.
     */
    private int[][] talentPages = new int[0][];
    /**
     * Item names from payPoint.txt, read on first use and then cached.
     */
    private static String[] payNames;

    /**
     * Builds the engine and pay menu, loads every data table and creates the players before the
     * first paint, then starts on the title list.
     */
    public Clock() {
        instance = this;
        setFullScreenMode(true);
        // Font height is read once here; the row heights and line spacing in this class derive
        // from it.
        fontHeight = Font.getDefaultFont().getHeight();
        engine = new GameEngine();
        menu = new SmsPayMenu();
        engine.loadDataFiles();
        engine.loadEquipData();
        engine.loadItemData();
        engine.loadFighterData();
        engine.loadSkillData();
        engine.loadTalentData();
        GameEngine.loadTasks();
        engine.createPlayers();
        screenId = 0;
    }

    /**
     * The one state setter. 14 reloads GameEngine.nextScene step by step; leaving a battle whose
     * party is down in a battle that allows no defeat ends the game instead. 59 goes back to where
     * the pay menu was opened from.
     */
    static void setScreen(byte s) {
        // The current state becomes previousState below, so a back via 59 lands on the old state
        // and records the pay menu as previous. For example, 7 opens 99 (previous 7), and
        // setScreen(59) then gives state 7 with previous 99.
        if (s == 59) {
            s = previousState;
        }
        // inBattle is cleared before the defeat check, so a later 14 is not taken as leaving the
        // battle again.
        if (s == 14 && TileMap.inBattle) {
            TileMap.inBattle = false;
            if (!BattleScreen.flag && instance.engine.battle.isPartyDefeated()) {
                instance.gameOver();
                return;
            }
        }
        // Loading restarts at step 0 each time. advanceStep in paint works through the steps, and
        // the bar in drawLoading grows with stepIndex.
        if (s == 14) {
            instance.engine.stepIndex = 0;
            GameEngine.loadRequested = true;
        }
        // previousState is written even when the state does not change, so setScreen(7) from 7
        // leaves both equal.
        previousState = screenId;
        screenId = s;
    }

    /**
     * Drops straight back to the title: music stops, the scene's sprites and game data are cleared
     * and queued messages are discarded. Setting npcs to null also stops saveRecord from writing.
     */
    private void gameOver() {
        MusicPlayer.stop();
        GameEngine.npcs = null;
        GameData.clear();
        messages.removeAllElements();
        busyState = 0;
        TileMap.resetCamera(0, 0);
        previousState = screenId;
        // Written directly rather than through setScreen, so none of the state-14 handling runs.
        screenId = 0;
    }

    /**
     * Queues a modal box; busyState stays 1 until keyPressed empties the queue.
     */
    static void showMessage(String[] lines) {
        messages.addElement(lines);
        busyState = 1;
    }

    static void showNotice(String[] lines) {
        // The timer is armed only when the queue was empty, so a notice added behind others does
        // not cut short the one on screen.
        if (notices.isEmpty()) {
            noticeTimer = 40;
        }
        notices.addElement(lines);
    }

    /** Breaks text at '\n' and after charsPerLine characters. */
    static String[] wrapText(String text, int charsPerLine) {
        Vector lines = new Vector();
        if (text != null) {
            int start = 0;
            // The loop runs to i == length so the tail is emitted. "abcde" at 2 characters gives
            // "ab", "cd", "e"; "ab\ncd" gives "ab", "cd". An empty string still yields one empty
            // line, and null yields none.
            for (int i = 0; i <= text.length(); i++) {
                if (i == text.length() || text.charAt(i) == '\n' || i - start == charsPerLine) {
                    lines.addElement(text.substring(start, i));
                    // A '\n' is skipped by starting after it; a width break starts at i itself, so
                    // no character is lost.
                    start = (i < text.length() && text.charAt(i) == '\n') ? i + 1 : i;
                }
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    static void drawPanel(short image, Image panel, int x, int y, int w, int h, int color, int depth) {
        // The filled rectangle comes first, then an outline one pixel smaller so it sits inside
        // the fill's right and bottom edges.
        GameGraphics.addRect((byte) 1, x, y, w, h, true, 20, color, depth);
        GameGraphics.addRect((byte) 1, x, y, w - 1, h - 1, false, 20, 0x5A2D0C, depth);
    }

    /**
     * Same fill-then-outline pair as drawPanel, with the draw type and border colour chosen by the
     * caller.
     */
    static void drawBox(int type, int x, int y, int w, int h, int border, int color, int depth) {
        GameGraphics.addRect((byte) type, x, y, w, h, true, 20, color, depth);
        GameGraphics.addRect((byte) type, x, y, w - 1, h - 1, false, 20, border, depth);
    }

    static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, TileMap.screenWidth, TileMap.screenHeight);
    }

    static void beginMenu() {
        // Called at the top of the battle item menu and battle shop frames, before their draw
        // calls are added.
        EffectManager.entries.removeAllElements();
    }

    static void drawMenuBackground(int x, int y, int depth) {
        GameGraphics.addRect((byte) 1, x, y, TileMap.screenWidth, TileMap.screenHeight, true, 20, 0x2B1608, depth);
        // The outline is inset 3 pixels from the top-left; width screenWidth - 7 leaves 4 pixels
        // on the right, one more because of the outline's one-pixel-short size.
        GameGraphics.addRect((byte) 1, x + 3, y + 3, TileMap.screenWidth - 7, TileMap.screenHeight - 7, false, 20, 0xFB9819, depth);
    }

    static void drawMenuTitle(int x, int y, int title, int depth) {
        // Width screenWidth - 2x + 2camX is the view width less twice the inset from camX. With x
        // = camX + 4 the panel is screenWidth - 8 wide, and the title's x works out to camX +
        // screenWidth / 2.
        drawPanel((short) 209, instance.panelImage, x, y, TileMap.screenWidth - 2 * x + 2 * TileMap.camX, 40, 0xFFC56B, depth);
        GameGraphics.addText((byte) 4, menuTitles[title], x + (TileMap.screenWidth - 2 * (x - TileMap.camX)) / 2, y + 20 - fontHeight / 2, 17, 0x954B2F, depth);
    }

    /** One row of an item list: name, count and, in a shop, the price. */
    static void drawItemRow(int x, int y, int h, String name, short price, byte count, boolean selected, int depth) {
        GameGraphics.addRect((byte) 1, x + 6, y, 211, h, true, 20, selected ? 0xC4661F : 0x7A3E12, depth);
        GameGraphics.addText((byte) 4, name, x + 12, y + (h - fontHeight) / 2, 20, selected ? 0xFFFFFF : 0xFFE4B0, depth);
        // Shows the price when pricePercent differs from 100, otherwise the count. At 100 the
        // items screen shows "x3"; at 80 percent an item priced 15 shows "12金", because drawShop
        // scaled it before passing it in.
        String right = pricePercent != 100 ? price + "金" : "x" + count;
        GameGraphics.addText((byte) 4, right, x + 212, y + (h - fontHeight) / 2, 24, 0xFFFFFF, depth);
    }

    static void drawScrollBar(int x, int y, int pos, int count, int visible, int h, int depth) {
        GameGraphics.addRect((byte) 1, x, y, 4, h, true, 20, 0x5A2D0C, depth);
        if (count > visible) {
            // Thumb height is the visible share of the track, at least 8 pixels: a 120-pixel track
            // with 5 of 20 rows visible gives 30.
            int barH = Math.max(8, h * visible / count);
            // The thumb's top moves from y to y + h - barH as pos runs from 0 to count - 1; with
            // the numbers above, pos 19 puts it at y + 90. No thumb is drawn when every row fits.
            GameGraphics.addRect((byte) 1, x, y + (h - barH) * pos / (count - 1), 4, barH, true, 20, 0xFB9819, depth);
        }
    }

    static void drawSoftKeys(int left, int right, boolean flag) {
        // Labels sit 2 pixels above the bottom of the view at its left and right edges, drawn at
        // depth 9900.
        int y = TileMap.camY + TileMap.screenHeight - 2;
        if (left >= 0) {
            GameGraphics.addText((byte) 4, softKeyLabels[left], TileMap.camX + 4, y, 36, 0xFFFFFF, 9900);
        }
        if (right >= 0) {
            GameGraphics.addText((byte) 4, softKeyLabels[right], TileMap.camX + TileMap.screenWidth - 4, y, 40, 0xFFFFFF, 9900);
        }
    }

    static void paintOverlay() {
        if (overlay != 0) {
            // Drawn at depth 8000, lower than the field menu's 9100, the dialog's 9500 and the
            // message boxes' 9800 and 9900.
            GameGraphics.addRect((byte) 1, TileMap.camX, TileMap.camY, TileMap.screenWidth, TileMap.screenHeight, true, 20, 0, 8000);
        }
    }

    /** Writes the save record; does nothing unless a game is running (players and the scene's sprites exist). */
    static void saveRecord() {
        // The state-14 check skips saving while a scene is loading. The field menu's save row
        // calls writeRecord directly; that menu opens only when GameEngine.npcs exists
        // (canOpenFieldMenu).
        if (GameEngine.players != null && GameEngine.npcs != null && GameEngine.npcs.length > 0 && screenId != 14) {
            writeRecord();
        }
    }

    /**
     * Record store name; the game keeps a single record in it.
     */
    private static final String STORE = "rpgsave";

    /** What a new game starts without: learnt role talents, fruit bonuses, skill points. */
    private static void resetProgress() {
        roleTalentLevels = new byte[16];
        fruitBonus = new short[3][5];
        GameEngine.skillPoints = 0;
    }

    /**
     * Serialises into memory first, so the store is opened only after the whole state has been
     * written without error. Any exception prints its trace and gives false, which the field menu
     * reports.
     */
    private static boolean writeRecord() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            writeState(out);
            out.close();
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            // Record ids in a record store start at 1, so the first save adds record 1 and later
            // saves overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Reads the save record into a fresh game and loads its scene; false when there is none. */
    private boolean loadRecord() {
        byte[] data = null;
        try {
            // Opening with create set to false throws when no save exists. The catch turns that,
            // like any read error, into "no save".
            RecordStore store = RecordStore.openRecordStore(STORE, false);
            if (store.getNumRecords() > 0) {
                data = store.getRecord(1);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            data = null;
        }
        if (data == null) {
            return false;
        }
        // State is reset before reading, so anything the record does not set starts from a new
        // game's values.
        GameEngine.resetState();
        resetProgress();
        try {
            readState(new DataInputStream(new ByteArrayInputStream(data)));
        } catch (Exception e) {
            e.printStackTrace();
            // A record that fails part-way leaves a half-read game, so the game is reset again
            // before false is returned.
            GameEngine.resetState();
            return false;
        }
        // State 14 then loads GameEngine.nextScene, the last value readState set.
        setScreen((byte) 14);
        return true;
    }

    /**
     * The record: version, scene, hero x/y/dir, per player level/exp/hp/mp/sp/skills/skillSlots/equipment,
     * bag, storage, egg slots, eggTalentLevels, role talent levels, fruit bonuses, gold, experience, skill
     * points, flags, elapsed, advanced, party, pay points' remaining messages.
     */
    private static void writeState(DataOutputStream out) throws IOException {
        // The hero is npcs[0]. Writing needs a running scene, which saveRecord checks.
        Sprite hero = GameEngine.npcs[0];
        // Format version 1; readState refuses any other value.
        out.writeByte(1);
        out.writeByte(GameEngine.nextScene);
        // the cell the hero stands on or is stepping to (a save in mid-step would leave it off the grid)
        out.writeShort(hero.cellX);
        out.writeShort(hero.cellY + 1);
        out.writeByte(hero.dir);
        // Player count as a byte. readState fills GameEngine.players[0..count-1], so the running
        // game must have at least as many players.
        out.writeByte(GameEngine.players.length);
        for (int i = 0; i < GameEngine.players.length; i++) {
            Player2 p = GameEngine.players[i];
            out.writeByte(p.level);
            out.writeInt(p.exp);
            out.writeInt(p.hp);
            out.writeShort(p.mp);
            out.writeShort(p.sp);
            writeBytes(out, p.skills);
            writeGrid(out, p.skillSlots);
            writeGrid(out, p.equipment);
        }
        writeItems(out, GameEngine.bagItems);
        writeItems(out, GameEngine.storageItems);
        writeBytes(out, GameEngine.accessorySlots);
        writeBytes(out, GameEngine.weaponSlots);
        writeGrid(out, GameEngine.eggTalentLevels);
        writeBytes(out, roleTalentLevels);
        // Number of fruit bonus rows as a byte, then five shorts per row.
        out.writeByte(fruitBonus.length);
        for (int i = 0; i < fruitBonus.length; i++) {
            for (int j = 0; j < 5; j++) {
                out.writeShort(fruitBonus[i][j]);
            }
        }
        out.writeInt(GameEngine.gold);
        // experience is written as a short, so it reads back unchanged only within -32768..32767.
        out.writeShort(GameEngine.experience);
        out.writeInt(GameEngine.skillPoints);
        writeBytes(out, GameData.flags);
        out.writeInt(elapsed);
        out.writeBoolean(GameEngine.advanced);
        writeBytes(out, GameEngine.partyIndices);
        writeBytes(out, SmsPayMenu.remainingMessages);
    }

    private static void readState(DataInputStream in) throws IOException {
        // Fields are read in exactly writeState's order; a change to either method must be
        // mirrored in the other.
        if (in.readByte() != 1) {
            throw new IOException("save version");
        }
        byte scene = in.readByte();
        short x = in.readShort(), y = in.readShort();
        byte dir = in.readByte();
        // The count is read as a signed byte and used directly as an index limit into
        // GameEngine.players.
        int count = in.readByte();
        for (int i = 0; i < count; i++) {
            Player2 p = GameEngine.players[i];
            p.setLevel(in.readByte());
            p.exp = in.readInt();
            // hp, mp and sp are held in locals and assigned after setLevel and the skill and
            // equipment grids, making them the last values set on each player.
            int hp = in.readInt();
            short mp = in.readShort(), sp = in.readShort();
            p.skills = readBytes(in);
            p.skillSlots = readGrid(in);
            p.equipment = readGrid(in);
            p.hp = hp;
            p.mp = mp;
            p.sp = sp;
        }
        GameEngine.bagItems = readItems(in);
        GameEngine.storageItems = readItems(in);
        GameEngine.accessorySlots = readBytes(in);
        GameEngine.weaponSlots = readBytes(in);
        GameEngine.eggTalentLevels = readGrid(in);
        roleTalentLevels = readBytes(in);
        int rows = in.readByte();
        // Never fewer than three rows (the size resetProgress uses), whatever row count the record
        // holds.
        fruitBonus = new short[Math.max(rows, 3)][5];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < 5; j++) {
                fruitBonus[i][j] = in.readShort();
            }
        }
        GameEngine.gold = in.readInt();
        GameEngine.experience = in.readShort();
        GameEngine.skillPoints = in.readInt();
        byte[] flags = readBytes(in);
        // Copied into the existing flag array rather than replacing it. A longer saved array is
        // cut short, and a shorter one leaves the remaining flags as they were after the reset.
        System.arraycopy(flags, 0, GameData.flags, 0, Math.min(flags.length, GameData.flags.length));
        elapsed = in.readInt();
        GameEngine.advanced = in.readBoolean();
        GameEngine.partyIndices = readBytes(in);
        // currentNpc is not saved and always starts at 0.
        GameEngine.currentNpc = 0;
        byte[] remaining = readBytes(in);
        // Same copy rule as the flags: the pay menu's array keeps its own length.
        System.arraycopy(remaining, 0, SmsPayMenu.remainingMessages, 0, Math.min(remaining.length, SmsPayMenu.remainingMessages.length));
        // Stats are recalculated only after every saved field, fruit bonuses and talent levels
        // included, is in place.
        for (int i = 0; i < count; i++) {
            GameEngine.players[i].recalculate();
        }
        // The spawn point and the scene are set last; the setScreen(14) in loadRecord then loads
        // that scene.
        GameEngine.setSpawn(x, y, dir, true);
        GameEngine.nextScene = scene;
    }

    /**
     * The length prefix is a short, -1 for null, so readBytes gives back null rather than an empty
     * array; arrays longer than 32767 bytes would not read back.
     */
    private static void writeBytes(DataOutputStream out, byte[] a) throws IOException {
        out.writeShort(a == null ? -1 : a.length);
        if (a != null) {
            out.write(a);
        }
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        int n = in.readShort();
        if (n < 0) {
            return null;
        }
        byte[] a = new byte[n];
        in.readFully(a);
        return a;
    }

    private static void writeGrid(DataOutputStream out, byte[][] grid) throws IOException {
        out.writeShort(grid == null ? -1 : grid.length);
        // A null grid writes only -1. Each row keeps its own prefix, so rows of different lengths
        // and null rows survive the round trip.
        for (int i = 0; grid != null && i < grid.length; i++) {
            writeBytes(out, grid[i]);
        }
    }

    private static byte[][] readGrid(DataInputStream in) throws IOException {
        int n = in.readShort();
        if (n < 0) {
            return null;
        }
        byte[][] grid = new byte[n][];
        for (int i = 0; i < n; i++) {
            grid[i] = readBytes(in);
        }
        return grid;
    }

    /**
     * Writes the count, then each entry's bytes. Entries are the byte arrays the bag and storage
     * hold: the item screens read [0] as the count and [1] as the id.
     */
    private static void writeItems(DataOutputStream out, Vector items) throws IOException {
        out.writeShort(items.size());
        for (int i = 0; i < items.size(); i++) {
            writeBytes(out, (byte[]) items.elementAt(i));
        }
    }

    private static Vector readItems(DataInputStream in) throws IOException {
        Vector items = new Vector();
        // Reads as many entries as the count gives; a count of 0 yields an empty Vector, never
        // null.
        for (int n = in.readShort(); n > 0; n--) {
            items.addElement(readBytes(in));
        }
        return items;
    }

    /** The pay menu's page: light, as its text is black. */
    static void clearScreen() {
        GameGraphics.addRect((byte) 1, TileMap.camX, TileMap.camY, TileMap.screenWidth, TileMap.screenHeight, true, 20, 0xFFE4B0, 5);
    }

    /**
     * Outline 2 pixels in from x, y at depth 6; style 1 draws it orange and any other style draws
     * it white.
     */
    static void drawFrame(int x, int y, int style) {
        GameGraphics.addRect((byte) 1, x + 2, y + 2, TileMap.screenWidth - 5, TileMap.screenHeight - 5, false, 20, style == 1 ? 0xFB9819 : 0xFFFFFF, 6);
    }

    /**
     * Shows an item as a message box: the first line is its name and count, then its description
     * broken every 11 characters.
     */
    void openItemDetail(byte count, byte itemId, byte bagType) {
        String[] lines = wrapText(GameEngine.itemDescription(GameEngine.itemTable[itemId]), 11);
        String[] box = new String[lines.length + 1];
        box[0] = GameEngine.itemTable[itemId].name + " x" + count;
        System.arraycopy(lines, 0, box, 1, lines.length);
        showMessage(box);
    }

    /** The battle shop's stock: one row per item id, {buyable, item id}. */
    void setShopItems(byte[] items) {
        // Every row is marked buyable (1); the cursor, window offset and text scroll start over
        // for the new stock.
        entries = new byte[items.length][2];
        for (int i = 0; i < items.length; i++) {
            entries[i][0] = 1;
            entries[i][1] = items[i];
        }
        itemCount = (short) items.length;
        cursor = 0;
        rowOffset = 0;
        textScroll = 0;
    }

    /**
     * Battle item menu frame: the rows come from the battle's drawQueue at y + 56, beside a scroll
     * bar sized for five visible rows.
     */
    void drawItemMenu(int x, int y, int mode, int depth) {
        beginMenu();
        drawMenuBackground(x, y, depth);
        drawMenuTitle(x + 4, y + 6, 0, depth);
        engine.battle.drawQueue(x, y + 56, 22, 0, depth);
        drawScrollBar(x + 224, y + 56, cursor, itemCount, 5, 120, depth);
        if (itemCount == 0) {
            GameGraphics.addText((byte) 4, "没有物品", x + 120, y + 100, 17, 0xFFFFFF, depth);
        }
        drawSoftKeys(0, 1, false);
    }

    private void drawDescription(int x, int y, int depth) {
        String[] lines = wrapText(GameEngine.itemDescription(GameEngine.itemTable[entries[cursor][1]]), 11);
        for (int i = 0; i < lines.length; i++) {
            GameGraphics.addText((byte) 4, lines[i], x + 12, y + 220 + i * (fontHeight + 4), 20, 0xFFFFFF, depth);
        }
    }

    void drawShop(int x, int y, int mode, int depth) {
        beginMenu();
        drawMenuBackground(x, y, depth);
        drawMenuTitle(x + 4, y + 6, 6, depth);
        // Window of five rows starting at cursor - rowOffset: cursor 7 with rowOffset 4 draws rows
        // 3..7, with the cursor on the last.
        int first = cursor - rowOffset;
        for (int i = first; i < Math.min(first + 5, itemCount); i++) {
            SpriteInfo info = GameEngine.itemTable[entries[i][1]];
            // Prices are scaled here; the count argument is 0 because the shop lists stock, not
            // holdings.
            drawItemRow(x, y + 56 + (i - first) * 25, 22, info.name, (short) (info.price * pricePercent / 100), (byte) 0, i == cursor, depth);
        }
        drawScrollBar(x + 224, y + 56, cursor, itemCount, 5, 120, depth);
        drawDescription(x, y, depth);
        GameGraphics.addText((byte) 4, "金钱:" + GameEngine.gold, x + 12, y + 190, 20, 0xFFE4B0, depth);
        drawSoftKeys(0, 1, false);
    }

    /** The amount box of the battle shop; a confirmed purchase is paid here. */
    void drawQuantity(int x, int y, int depth) {
        SpriteInfo info = GameEngine.itemTable[entries[cursor][1]];
        // The percentage is applied per unit before multiplying: price 15 at 80 percent is 12
        // each, so 3 cost 36.
        int total = info.price * pricePercent / 100 * quantity;
        drawPanel((short) 209, panelImage, x + 40, y + 120, 160, 60, 0xFFC56B, depth);
        GameGraphics.addText((byte) 4, info.name + " x" + quantity, x + 120, y + 128, 17, 0x954B2F, depth);
        GameGraphics.addText((byte) 4, "共" + total + "金", x + 120, y + 152, 17, 0x954B2F, depth);
        // The purchase runs while drawing, charging the total just shown. The flag is cleared
        // first, so one confirm buys only once.
        if (purchaseConfirmed) {
            purchaseConfirmed = false;
            if (GameEngine.gold < total) {
                showMessage(new String[] { "金钱不足" });
            } else {
                GameEngine.gold -= total;
                GameEngine.addItem(quantity, entries[cursor][1], (byte) 1);
                showMessage(new String[] { "购买了" + info.name + " x" + quantity });
            }
            // Whether the purchase succeeded or failed, the battle leaves the amount box for mode
            // 11.
            engine.battle.setMode((byte) 11);
        }
    }

    void drawHeader(int x, int y, int depth) {
        // Reads the battle's current player unit, so currentIndex must be within playerUnits.
        Player2 unit = engine.battle.playerUnits[engine.battle.currentIndex];
        GameGraphics.addText((byte) 4, unit.name + "  MP " + unit.mp + "  SP " + unit.sp, x + 6, y, 36, 0xFFFFFF, depth);
    }

    void drawRow(int x, int y, int w, int h, int depth) {
        GameGraphics.addRect((byte) 1, x, y, w, h, true, 20, 0x7A3E12, depth);
    }

    void drawHighlight(int x, int y, int w, int h, int depth) {
        GameGraphics.addRect((byte) 1, x, y, w, h, false, 20, 0xFFFFFF, depth + 1);
    }

    // ---- field menu (state 13) ----

    private boolean canOpenFieldMenu() {
        // The field menu opens only while the field is active, input is enabled, Codec is not
        // running and a scene's sprites exist.
        return GameData.fieldActive && GameData.inputEnabled && !Codec.running && GameEngine.npcs != null;
    }

    /** Opens the field menu on its main list (screen 0) or, from the right soft key, on the pay shop (7). */
    private void openFieldMenu(int screen) {
        GameEngine.updateCurrentNpc();
        menuCursor = 0;
        member = 0;
        // Any screen other than the main list counts as a direct open, and closeMenuScreen then
        // goes straight back to the field.
        shopDirect = screen != 0;
        setScreen((byte) 13);
        openMenuScreen(screen);
    }

    /** Screens: 0 main, 1 items, 2 status, 3 talents, 4 eggs, 5 tasks, 7 pay shop, 8 gear (main row 5 saves). */
    private void openMenuScreen(int screen) {
        menuScreen = screen;
        listCursor = 0;
        listTop = 0;
        choice = 0;
        selecting = false;
        selectedItem = null;
        eggChoosing = false;
        gearStep = 0;
        // member is clamped in case the party shrank since the menu last showed it.
        if (member >= GameEngine.partyIndices.length) {
            member = 0;
        }
        if (screen == 1) {
            // The items screen shows counts, which drawItemRow does only at 100 percent.
            pricePercent = 100;
        } else if (screen == 3) {
            buildTalentPages();
        }
    }

    private void closeMenuScreen() {
        // Back from a sub-screen reached through the main list returns to the main list. From the
        // main list, or from a pay shop opened directly, it leaves for the field (state 7).
        if (shopDirect || menuScreen == 0) {
            selecting = false;
            selectedItem = null;
            setScreen((byte) 7);
        } else {
            openMenuScreen(0);
        }
    }

    private void moveList(int key, int count, int visible) {
        if (count <= 0) {
            return;
        }
        // Keys -1 and 50 step back, -2 and 56 step forward, both wrapping: with 5 rows, stepping
        // back from 0 gives (0 + 4) % 5 = 4.
        if (key == -1 || key == 50) {
            listCursor = (listCursor + count - 1) % count;
        } else if (key == -2 || key == 56) {
            listCursor = (listCursor + 1) % count;
        }
        fixList(count, visible);
    }

    /**
     * Clamps the cursor, then moves the window just enough to show it: 10 rows, 6 visible, cursor
     * 8 and top 0 give top 3 (rows 3..8). The last clamp keeps the window from running past the
     * end, or below 0 when there are fewer rows than visible slots.
     */
    private void fixList(int count, int visible) {
        listCursor = Math.max(0, Math.min(listCursor, count - 1));
        if (listCursor < listTop) {
            listTop = listCursor;
        }
        if (listCursor >= listTop + visible) {
            listTop = listCursor - visible + 1;
        }
        listTop = Math.max(0, Math.min(listTop, Math.max(0, count - visible)));
    }

    private static int moveChoice(int key, int choice, int count) {
        if (count <= 0) {
            return 0;
        }
        // The side keys (-3, 52, -4, 54) move a choice as well, so boxes and member pages answer
        // to either pair; an empty box always gives 0.
        if (key == -1 || key == 50 || key == -3 || key == 52) {
            return (choice + count - 1) % count;
        }
        if (key == -2 || key == 56 || key == -4 || key == 54) {
            return (choice + 1) % count;
        }
        return choice;
    }

    /**
     * Maps a party slot to its player through partyIndices.
     */
    private static Player2 partyMember(int slot) {
        return GameEngine.players[GameEngine.partyIndices[slot]];
    }

    private void fieldMenuKey(int key) {
        // Key -6 confirms like fire, and -7 is back.
        boolean fire = key == -5 || key == 53 || key == -6;
        boolean back = key == -7;
        boolean side = key == -3 || key == 52 || key == -4 || key == 54;
        // Keys -3 and 52 page left (-1); any other key gives +1, which is used only when side is
        // true.
        int step = (key == -3 || key == 52) ? -1 : 1;
        int party = GameEngine.partyIndices.length;
        switch (menuScreen) {
            case 0:
                if (back) {
                    closeMenuScreen();
                } else if (fire) {
                    // Row 5 is save: it writes at once and reports the outcome in a message box,
                    // opening no screen.
                    if (menuCursor == 5) {
                        showMessage(new String[] { writeRecord() ? "游戏已保存" : "保存失败" });
                    } else {
                        openMenuScreen(menuCursor + 1);
                    }
                } else {
                    menuCursor = moveChoice(key, menuCursor, fieldItems.length);
                }
                break;
            case 1:
                if (selecting) {
                    if (back) {
                        selecting = false;
                        selectedItem = null;
                    } else if (fire) {
                        useOnMember(choice);
                    } else {
                        choice = moveChoice(key, choice, party);
                    }
                } else if (back) {
                    closeMenuScreen();
                } else if (fire) {
                    chooseItem();
                } else {
                    moveList(key, GameEngine.bagItems.size(), 6);
                }
                break;
            case 2:
                if (back) {
                    closeMenuScreen();
                } else {
                    member = moveChoice(key, member, party);
                }
                break;
            case 3:
                if (back) {
                    closeMenuScreen();
                } else if (side) {
                    // Pages wrap both ways: with 4 pages, going left from page 0 gives (0 - 1 + 4)
                    // % 4 = 3. The list starts over on the new page.
                    talentPage = (talentPage + step + talentPages.length) % talentPages.length;
                    listCursor = 0;
                    listTop = 0;
                    showTalentPage();
                } else if (fire) {
                    learnTalent();
                } else {
                    moveList(key, talentIds[talentRow()].length, 4);
                }
                break;
            case 4:
                if (eggChoosing) {
                    int[] eggs = ownedEggs();
                    if (back) {
                        eggChoosing = false;
                    } else if (fire) {
                        // The extra last row (choice == eggs.length) means take the egg off,
                        // passed as -1.
                        wearEgg(listCursor, choice < eggs.length ? eggs[choice] : -1);
                        eggChoosing = false;
                    } else {
                        choice = moveChoice(key, choice, eggs.length + 1);
                    }
                } else if (back) {
                    closeMenuScreen();
                } else if (fire) {
                    eggChoosing = true;
                    choice = 0;
                } else {
                    moveList(key, party, 5);
                }
                break;
            case 5:
                if (back) {
                    closeMenuScreen();
                } else {
                    moveList(key, taskRows().length, 6);
                }
                break;
            case 7:
                int[] rows = payRows();
                if (back) {
                    closeMenuScreen();
                } else if (fire && rows.length > 0) {
                    // The cursor is clamped first because the rows may have shrunk since the last
                    // draw, for example when a pay point stops being available.
                    fixList(rows.length, 6);
                    menu.select(rows[listCursor]);
                } else {
                    moveList(key, rows.length, 6);
                }
                break;
            case 8:
                if (gearStep == 2) {
                    int[] pieces = fittingGear(partyMember(listCursor), gearSlot);
                    if (back || fire) {
                        if (fire) {
                            // The last row, after the fitting pieces, empties the slot (-1).
                            wearGear(partyMember(listCursor), gearSlot, choice < pieces.length ? pieces[choice] : -1);
                        }
                        // Fire and back both return to the slot box with the slot just handled
                        // lit.
                        gearStep = 1;
                        choice = gearSlot;
                    } else {
                        choice = moveChoice(key, choice, pieces.length + 1);
                    }
                } else if (gearStep == 1) {
                    if (back) {
                        gearStep = 0;
                    } else if (fire) {
                        gearSlot = choice;
                        gearStep = 2;
                        choice = 0;
                    } else {
                        choice = moveChoice(key, choice, gearSlotNames.length);
                    }
                } else if (back) {
                    closeMenuScreen();
                } else if (fire) {
                    gearStep = 1;
                    choice = 0;
                } else {
                    moveList(key, party, 5);
                }
                break;
        }
    }

    private void drawFieldMenu() {
        int x = TileMap.camX, y = TileMap.camY, depth = 9100;
        if (menuScreen == 0) {
            drawMainMenu(x, y, depth);
            return;
        }
        drawMenuBackground(x, y, depth);
        // Screens 1..8 map to titles through fieldTitles. Screen 6 is never opened (row 5 saves
        // instead), so its -1 is never looked up.
        drawMenuTitle(x + 4, y + 6, fieldTitles[menuScreen - 1], depth);
        switch (menuScreen) {
            case 1:
                drawItemsScreen(x, y, depth);
                break;
            case 2:
                drawStatusScreen(x, y, depth);
                break;
            case 3:
                drawTalentScreen(x, y, depth);
                break;
            case 4:
                drawEggScreen(x, y, depth);
                break;
            case 5:
                int[] tasks = taskRows();
                String[] names = new String[tasks.length];
                for (int i = 0; i < tasks.length; i++) {
                    names[i] = DataTables.taskTable[tasks[i]][0];
                }
                // Task names come from column 0 of DataTables.taskTable, and the description under
                // the list comes from column 1.
                drawList(x, y + 56, names, null, 6, depth);
                if (tasks.length == 0) {
                    GameGraphics.addText((byte) 4, "暂无任务", x + 120, y + 100, 17, 0xFFFFFF, depth);
                } else {
                    drawLines(x + 12, y + 214, wrapWidth(DataTables.taskTable[tasks[listCursor]][1], 212), 0xFFFFFF, depth);
                }
                break;
            case 7:
                int[] rows = payRows();
                String[] items = new String[rows.length];
                for (int i = 0; i < rows.length; i++) {
                    items[i] = payName(rows[i]);
                }
                drawList(x, y + 56, items, null, 6, depth);
                if (rows.length == 0) {
                    GameGraphics.addText((byte) 4, "暂无可购买的项目", x + 120, y + 100, 17, 0xFFFFFF, depth);
                }
                break;
            case 8:
                drawGearScreen(x, y, depth);
                break;
        }
        // The status and task screens take no confirm, so their left label is hidden.
        drawSoftKeys(menuScreen == 2 || menuScreen == 5 ? -1 : 0, 1, false);
    }

    private void drawMainMenu(int x, int y, int depth) {
        // Main list rows are fontHeight + 10 high, and the panel is sized to fit all eight.
        int rowH = fontHeight + 10;
        drawPanel((short) 209, panelImage, x + 8, y + 30, 96, fieldItems.length * rowH + 12, 0xFFC56B, depth);
        for (int i = 0; i < fieldItems.length; i++) {
            int ry = y + 36 + i * rowH;
            if (i == menuCursor) {
                GameGraphics.addRect((byte) 1, x + 12, ry, 88, rowH - 2, true, 20, 0xC4661F, depth);
            }
            GameGraphics.addText((byte) 4, fieldItems[i], x + 56, ry + 4, 17, i == menuCursor ? 0xFFFFFF : 0x954B2F, depth);
        }
        drawPanel((short) 209, panelImage, x + 116, y + 30, 116, 2 * fontHeight + 16, 0xFFC56B, depth);
        GameGraphics.addText((byte) 4, "金钱 " + GameEngine.gold, x + 124, y + 36, 20, 0x954B2F, depth);
        GameGraphics.addText((byte) 4, "时间 " + timeText(elapsed), x + 124, y + 40 + fontHeight, 20, 0x954B2F, depth);
        drawSoftKeys(0, 1, false);
    }

    /**
     * Hours are not wrapped: 3725 seconds gives m = 2, s = 5 and "1:02:05". Minutes and seconds
     * below 10 get a leading zero.
     */
    private static String timeText(int seconds) {
        int m = seconds / 60 % 60, s = seconds % 60;
        return seconds / 3600 + (m < 10 ? ":0" : ":") + m + (s < 10 ? ":0" : ":") + s;
    }

    private void drawList(int x, int y, String[] names, String[] rights, int visible, int depth) {
        // fixList runs first, so a list that shrank since the last key still draws with a valid
        // cursor.
        fixList(names.length, visible);
        for (int i = listTop; i < Math.min(listTop + visible, names.length); i++) {
            int ry = y + (i - listTop) * 25;
            boolean selected = i == listCursor;
            GameGraphics.addRect((byte) 1, x + 6, ry, 211, 22, true, 20, selected ? 0xC4661F : 0x7A3E12, depth);
            GameGraphics.addText((byte) 4, names[i], x + 12, ry + (22 - fontHeight) / 2, 20, selected ? 0xFFFFFF : 0xFFE4B0, depth);
            if (rights != null) {
                GameGraphics.addText((byte) 4, rights[i], x + 212, ry + (22 - fontHeight) / 2, 24, 0xFFFFFF, depth);
            }
        }
        // Track height visible * 25 - 3 matches the 25-pixel row pitch less the 3-pixel gap under
        // the last 22-pixel row.
        drawScrollBar(x + 224, y, listCursor, names.length, visible, visible * 25 - 3, depth);
    }

    /** Breaks text at '\n' and where a line would grow wider than width pixels. */
    private static String[] wrapWidth(String text, int width) {
        Font font = Font.getDefaultFont();
        Vector lines = new Vector();
        int start = 0;
        for (int i = 0; text != null && i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
            } else if (i > start && font.substringWidth(text, start, i + 1 - start) > width) {
                lines.addElement(text.substring(start, i));
                start = i;
            }
        }
        // Adds the tail after the last break. Text ending in '\n' adds no empty line, and null or
        // empty text gives no lines.
        if (text != null && start < text.length()) {
            lines.addElement(text.substring(start));
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static void drawLines(int x, int y, String[] lines, int color, int depth) {
        for (int i = 0; i < lines.length; i++) {
            GameGraphics.addText((byte) 4, lines[i], x, y + i * (fontHeight + 4), 20, color, depth);
        }
    }

    /** A member choice box over the screen: name, hp and mp of each party member. */
    private void drawMemberBox(int x, int y, int choice, int depth) {
        // Each member row holds two text lines; the box starts 100 pixels below y and grows with
        // the party.
        int n = GameEngine.partyIndices.length, rowH = 2 * fontHeight + 8;
        int by = y + 100;
        drawPanel((short) 209, panelImage, x + 30, by, 180, n * rowH + 12, 0xFFC56B, depth);
        for (int i = 0; i < n; i++) {
            Player2 p = partyMember(i);
            int ry = by + 6 + i * rowH;
            if (i == choice) {
                GameGraphics.addRect((byte) 1, x + 34, ry, 172, rowH - 2, true, 20, 0xC4661F, depth);
            }
            int color = i == choice ? 0xFFFFFF : 0x954B2F;
            GameGraphics.addText((byte) 4, p.name, x + 40, ry + 2, 20, color, depth);
            GameGraphics.addText((byte) 4, "生命 " + p.hp + "/" + p.maxHp, x + 200, ry + 2, 24, color, depth);
            GameGraphics.addText((byte) 4, "魔法 " + p.mp + "/" + p.maxMp, x + 200, ry + 4 + fontHeight, 24, color, depth);
        }
    }

    // ---- items ----

    private void drawItemsScreen(int x, int y, int depth) {
        Vector bag = GameEngine.bagItems;
        // Clamped before drawing, so using up the last item does not leave the cursor past the
        // end.
        fixList(bag.size(), 6);
        for (int i = listTop; i < Math.min(listTop + 6, bag.size()); i++) {
            byte[] it = (byte[]) bag.elementAt(i);
            SpriteInfo info = GameEngine.itemTable[it[1]];
            drawItemRow(x, y + 56 + (i - listTop) * 25, 22, info.name, info.price, it[0], i == listCursor, depth);
        }
        drawScrollBar(x + 224, y + 56, listCursor, bag.size(), 6, 147, depth);
        if (bag.isEmpty()) {
            GameGraphics.addText((byte) 4, "没有物品", x + 120, y + 100, 17, 0xFFFFFF, depth);
            return;
        }
        // Description of the item under the cursor; only reached when the bag has items.
        SpriteInfo info = GameEngine.itemTable[((byte[]) bag.elementAt(listCursor))[1]];
        drawLines(x + 12, y + 214, wrapWidth(GameEngine.itemDescription(info), 212), 0xFFFFFF, depth);
        if (selecting) {
            drawMemberBox(x, y, choice, depth + 10);
        }
    }

    private void chooseItem() {
        Vector bag = GameEngine.bagItems;
        if (bag.isEmpty()) {
            return;
        }
        fixList(bag.size(), 6);
        SpriteInfo info = GameEngine.itemTable[((byte[]) bag.elementAt(listCursor))[1]];
        // Kinds above 5 cannot be used from the menu; applyItem has effect cases for kinds 0, 1,
        // 2, 4 and 5.
        if (info.kind > 5) {
            showMessage(new String[] { "该物品无法使用" });
            return;
        }
        selectedItem = info;
        selecting = true;
        choice = 0;
        // Any target type other than 3 waits for a member choice on the items screen; type 3
        // applies to the whole party at once.
        if (info.targetType != 3) {
            return;
        }
        // all members: useItemAny clears selecting and selectedItem when one of them can take it
        if (engine.useItemAny(info)) {
            boolean used = false;
            for (int i = 0; i < GameEngine.partyIndices.length; i++) {
                used |= applyItem(partyMember(i), info);
            }
            // The item is used up once, however many members it reached, and only if at least one
            // took it.
            if (used) {
                consumeItem(listCursor, info);
            }
        }
        selecting = false;
        selectedItem = null;
    }

    private void useOnMember(int slot) {
        SpriteInfo info = selectedItem;
        Player2 p = partyMember(slot);
        // Revive items (kind 4) work only on a downed member and all others only on a living one.
        // After either refusal the member box stays open.
        if (info.kind == 4 && p.hp > 0) {
            showMessage(new String[] { p.name + "无须复活" });
            return;
        }
        if (info.kind != 4 && p.hp <= 0) {
            showMessage(new String[] { p.name + "已经倒下" });
            return;
        }
        // If the engine refuses, the member box also stays open.
        if (!engine.canUseItem((byte) slot, info)) {
            return;
        }
        applyItem(p, info);
        consumeItem(listCursor, info);
        selecting = false;
        selectedItem = null;
    }

    /** The item's effect on one member, as the battle applies it; false when it does not apply. */
    private static boolean applyItem(Player2 p, SpriteInfo info) {
        // Same living/downed rule as useOnMember; false lets chooseItem tell whether anyone took
        // the item.
        if (info.kind == 4 ? p.hp > 0 : p.hp <= 0) {
            return false;
        }
        switch (info.kind) {
            case 0:
                // Healing is capped at the maximum; calcPower takes the item's width and height,
                // the member's maximum and the member's heal bonus.
                p.hp = Math.min(p.hp + GameEngine.calcPower(info.width, p.maxHp, info.height, p.healBonus), p.maxHp);
                break;
            case 1:
                p.mp = (short) Math.min(p.mp + GameEngine.calcPower(info.width, p.maxMp, info.height, p.healBonus), p.maxMp);
                break;
            case 2:
                p.hp = Math.min(p.hp + GameEngine.calcPower(info.width, p.maxHp, 0, p.healBonus), p.maxHp);
                p.mp = (short) Math.min(p.mp + GameEngine.calcPower(info.height, p.maxMp, 0, p.healBonus), p.maxMp);
                break;
            case 4:
                // Revival leaves at least 1 hp and at most the maximum.
                p.hp = Math.max(1, Math.min(GameEngine.calcPower(info.width, p.maxHp, info.height, p.healBonus), p.maxHp));
                break;
            case 5:
                if (info.width >= 0 && info.width < 5 && p.role >= 0 && p.role < fruitBonus.length) {
                    // Player2.recalculate adds fruitBonus; a higher max hp or mp also fills by as much
                    fruitBonus[p.role][info.width] += info.height;
                    p.recalculate();
                    if (info.width == 1) {
                        p.hp = Math.min(p.hp + info.height, p.maxHp);
                    } else if (info.width == 2) {
                        p.mp = (short) Math.min(p.mp + info.height, p.maxMp);
                    }
                }
                break;
        }
        // The item's status effect applies only to members whose status list exists.
        if (p.statuses != null) {
            GameEngine.applyEffect(info.effectId, p);
        }
        return true;
    }

    private static void consumeItem(int index, SpriteInfo info) {
        byte[] it = (byte[]) GameEngine.bagItems.elementAt(index);
        // A stack of more than one loses one; the last one removes the entry, which shifts later
        // bag rows up.
        if (it[0] > 1) {
            GameEngine.reduceItem(1, (byte) 1, (short) index);
        } else {
            GameEngine.removeItemAt(index, (byte) 1);
        }
        showNotice(new String[] { "使用了" + info.name });
    }

    // ---- status ----

    private void drawStatusScreen(int x, int y, int depth) {
        Player2 p = partyMember(member);
        // Shows the accessory egg's name, or "无" when the member wears none.
        int egg = eggOf(p);
        String[] lines = {
            p.name + "   等级 " + p.level,
            "生命 " + p.hp + "/" + p.maxHp,
            "魔法 " + p.mp + "/" + p.maxMp,
            "怒气 " + p.sp + "/" + p.maxSp,
            "经验 " + p.exp + "/" + p.expToNext,
            "攻击 " + p.attack + "   防御 " + p.defense,
            "速度 " + p.speed,
            "魔法蛋 " + (egg < 0 ? "无" : accessoryNames[egg]),
            "金钱 " + GameEngine.gold,
            "技能点 " + GameEngine.skillPoints
        };
        drawLines(x + 20, y + 56, lines, 0xFFE4B0, depth);
        if (GameEngine.partyIndices.length > 1) {
            GameGraphics.addText((byte) 4, "< " + (member + 1) + "/" + GameEngine.partyIndices.length + " >", x + 120, y + 290 - fontHeight, 17, 0xFB9819, depth);
        }
    }

    // ---- talents ----

    /** Pages: {0, party slot} per member, {1, slot} per accessory egg, {2, slot} per weapon egg. */
    private void buildTalentPages() {
        Vector pages = new Vector();
        for (int i = 0; i < GameEngine.partyIndices.length; i++) {
            pages.addElement(new int[] { 0, i });
        }
        // Only occupied egg slots (id >= 0) get a page, after one page per party member.
        for (int i = 0; i < GameEngine.accessorySlots.length; i++) {
            if (GameEngine.accessorySlots[i] >= 0) {
                pages.addElement(new int[] { 1, i });
            }
        }
        for (int i = 0; i < GameEngine.weaponSlots.length; i++) {
            if (GameEngine.weaponSlots[i] >= 0) {
                pages.addElement(new int[] { 2, i });
            }
        }
        talentPages = new int[pages.size()][];
        pages.copyInto(talentPages);
        talentPage = 0;
        showTalentPage();
    }

    /** Sets tab, cursor, talentIds and talentLevels as GameEngine.canLearnSkill reads them. */
    private void showTalentPage() {
        int[] page = talentPages[talentPage];
        tab = page[0];
        // For egg pages, cursor becomes the egg slot index that talentRow and the draw code read.
        cursor = (short) page[1];
        talentIds = tab == 0 ? roleTalents : tab == 1 ? accessoryTalents : weaponTalents;
        byte[] ids = talentIds[talentRow()];
        // Levels are read through storedLevel, so role 1's ids 8..11 show the levels of 4..7.
        talentLevels = new byte[ids.length][2];
        for (int i = 0; i < ids.length; i++) {
            talentLevels[i][0] = storedLevel(ids[i]);
            talentLevels[i][1] = GameEngine.talentTable[ids[i]].maxLevel;
        }
    }

    /**
     * Row of talentIds for the page: the member's role on role pages, the egg id held in the
     * page's slot on egg pages.
     */
    private int talentRow() {
        if (tab == 0) {
            return talentPlayer().role;
        }
        return tab == 1 ? GameEngine.accessorySlots[cursor] : GameEngine.weaponSlots[cursor];
    }

    /** The member a talent page is for: the page's member, an accessory egg's wearer, or the leader. */
    private Player2 talentPlayer() {
        if (tab == 0) {
            return partyMember(talentPages[talentPage][1]);
        }
        if (tab == 1) {
            Player2 wearer = wearerOf(GameEngine.accessorySlots[cursor]);
            if (wearer != null) {
                return wearer;
            }
        }
        return partyMember(0);
    }

    /** The record shown for a talent: role 1's advanced form names its talents 4..7 by 8..11. */
    private static ProfileRecord talentRecord(Player2 p, int id) {
        if (p.role == 1 && GameEngine.advanced && id >= 4 && id < 8) {
            id += 4;
        }
        return GameEngine.talentTable[id];
    }

    private static byte storedLevel(int id) {
        if (id < 16) {
            // Ids 8..11 map to 4..7, so id 9 reads roleTalentLevels[5]. Egg ids split into egg row
            // and position, so id 25 reads eggTalentLevels[2][1].
            return roleTalentLevels[id >= 8 && id < 12 ? id - 4 : id];
        }
        return GameEngine.eggTalentLevels[(id - 16) / 4][(id - 16) % 4];
    }

    /**
     * Writes to the same place storedLevel reads, so the two stay in step.
     */
    private static void storeLevel(int id, int level) {
        if (id < 16) {
            roleTalentLevels[id >= 8 && id < 12 ? id - 4 : id] = (byte) level;
        } else {
            GameEngine.eggTalentLevels[(id - 16) / 4][(id - 16) % 4] = (byte) level;
        }
    }

    private void drawTalentScreen(int x, int y, int depth) {
        Player2 p = talentPlayer();
        String page = tab == 0 ? p.name : tab == 1 ? accessoryNames[GameEngine.accessorySlots[cursor]] : weaponNames[GameEngine.weaponSlots[cursor]];
        GameGraphics.addText((byte) 4, "< " + page + " >", x + 120, y + 52, 17, 0xFB9819, depth);
        byte[] ids = talentIds[talentRow()];
        String[] names = new String[ids.length];
        String[] levels = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            names[i] = talentRecord(p, ids[i]).name;
            levels[i] = talentLevels[i][0] + "/" + talentLevels[i][1];
        }
        // Four talents are visible below the page name; each row's right column reads "level/max".
        drawList(x, y + 56 + fontHeight + 4, names, levels, 4, depth);
        ProfileRecord rec = talentRecord(p, ids[listCursor]);
        int level = talentLevels[listCursor][0];
        Vector lines = new Vector();
        String[] text = wrapWidth(rec.description, 212);
        for (int i = 0; i < text.length; i++) {
            lines.addElement(text[i]);
        }
        lines.addElement("需要等级 " + rec.requiredLevel);
        // Next-level text comes from talentDescription only for passive talents or talents whose
        // skill id lies inside the skill table; otherwise only the next level number is shown.
        boolean known = rec.passive != 0 || (GameEngine.skillTable != null && rec.skillId < GameEngine.skillTable.length);
        if (level < rec.maxLevel && known) {
            lines.addElement("下一级: " + GameEngine.talentDescription(rec, level));
        } else if (level < rec.maxLevel) {
            lines.addElement("下一级: " + (level + 1) + "级");
        } else {
            lines.addElement("已达最高级别");
        }
        lines.addElement("技能点 " + GameEngine.skillPoints);
        String[] all = new String[lines.size()];
        lines.copyInto(all);
        drawLines(x + 12, y + 190, all, 0xFFFFFF, depth);
    }

    private void learnTalent() {
        Player2 p = talentPlayer();
        byte id = talentIds[talentRow()][listCursor];
        // A skill point is needed before the engine is asked. canLearnSkill then applies its own
        // checks, and this method shows nothing when it refuses.
        if (GameEngine.skillPoints <= 0) {
            showMessage(new String[] { "技能点不足" });
            return;
        }
        if (!engine.canLearnSkill(p, id)) {
            return;
        }
        // The stored level is raised and a point spent before any skill is learnt or players
        // refreshed.
        int level = storedLevel(id) + 1;
        storeLevel(id, level);
        GameEngine.skillPoints--;
        ProfileRecord rec = talentRecord(p, id);
        // The learner of a new active skill is the page's member, the wearer of an accessory egg,
        // or nobody for weapon eggs and unworn accessory eggs, which only get the level message.
        Player2 learner = tab == 0 ? p : tab == 1 ? wearerOf(GameEngine.accessorySlots[cursor]) : null;
        if (rec.passive == 0 && learner != null && !knows(learner, rec.skillId)) {
            GameEngine.learnSkill(learner, rec.skillId);
        } else {
            showMessage(new String[] { rec.name + " 提升到" + level + "级" });
        }
        // Skill levels and stats are brought up to date, then the page is rebuilt to show the new
        // level.
        refreshPlayers();
        showTalentPage();
    }

    /** Brings skill levels and stats up to date after a talent or an egg changed. */
    private void refreshPlayers() {
        boolean slots = true;
        for (int i = 0; i < GameEngine.players.length; i++) {
            slots &= GameEngine.players[i].skillSlots != null;
        }
        // Skill levels are reloaded only when every player has skill slots; stats are recalculated
        // either way.
        if (slots) {
            engine.loadPlayerSkills();
        }
        // recalculate keeps hp, mp and sp within the new maxima
        for (int i = 0; i < GameEngine.players.length; i++) {
            GameEngine.players[i].recalculate();
        }
    }

    /**
     * Linear search of the player's skill ids; a null list contains nothing.
     */
    private static boolean knows(Player2 p, int skillId) {
        for (int i = 0; p.skills != null && i < p.skills.length; i++) {
            if (p.skills[i] == skillId) {
                return true;
            }
        }
        return false;
    }

    /**
     * A skill's level from its talent: a role skill (known from the start at level 1) is 1 + its
     * talent's level, an egg skill its talent's level; a skill no talent names stays at 1.
     */
    byte levelOf(int skillId) {
        if (GameEngine.talentTable != null) {
            // Only talent ids 0..55 are searched, and the first active talent naming the skill
            // wins.
            for (int i = 0; i < GameEngine.talentTable.length && i < 56; i++) {
                ProfileRecord rec = GameEngine.talentTable[i];
                if (rec.passive == 0 && rec.skillId == skillId) {
                    // Role talents (ids below 16) add 1 for the starting level, so a stored level
                    // of 2 gives 3. Egg talents give the stored level, which is 0 until learnt.
                    return (byte) (storedLevel(i) + (i < 16 ? 1 : 0));
                }
            }
        }
        return 1;
    }

    // ---- eggs ----

    /** The accessory egg id a member wears (equipment[3][0] is its equipment id), or -1. */
    private static int eggOf(Player2 p) {
        if (p.equipment == null || p.equipment.length < 4 || p.equipment[3] == null || p.equipment[3].length == 0) {
            return -1;
        }
        // The last five equipment ids are the accessory eggs: with 40 equipment entries, id 37 is
        // egg 2. A negative id, or one below that range, counts as no egg.
        int egg = p.equipment[3][0] - (GameEngine.equipTable.length - 5);
        return p.equipment[3][0] < 0 || egg < 0 ? -1 : egg;
    }

    /**
     * Returns the first party member wearing that egg, or null.
     */
    private static Player2 wearerOf(int egg) {
        if (egg < 0) {
            return null;
        }
        for (int i = 0; i < GameEngine.partyIndices.length; i++) {
            if (eggOf(partyMember(i)) == egg) {
                return partyMember(i);
            }
        }
        return null;
    }

    private static int[] ownedEggs() {
        // Works in two passes: the first counts occupied slots, the second copies their egg ids in
        // slot order.
        int n = 0;
        for (int i = 0; i < GameEngine.accessorySlots.length; i++) {
            if (GameEngine.accessorySlots[i] >= 0) {
                n++;
            }
        }
        int[] eggs = new int[n];
        n = 0;
        for (int i = 0; i < GameEngine.accessorySlots.length; i++) {
            if (GameEngine.accessorySlots[i] >= 0) {
                eggs[n++] = GameEngine.accessorySlots[i];
            }
        }
        return eggs;
    }

    /** Puts accessory egg `egg` on a party member (-1 takes the member's egg off). */
    private void wearEgg(int slot, int egg) {
        Player2 p = partyMember(slot);
        if (p.equipment == null || p.equipment.length < 4) {
            return;
        }
        int old = eggOf(p), base = GameEngine.equipTable.length - 5;
        // Choosing the egg already worn changes nothing.
        if (old == egg) {
            return;
        }
        // An egg is worn by one member at a time: its current wearer first loses it and the skills
        // it gives.
        Player2 other = wearerOf(egg);
        if (other != null) {
            GameEngine.updateSkillSet(other, base + egg, -1);
            other.equipment[3][0] = -1;
        }
        // The member's skill set swaps the old egg's equipment id for the new one (-1 for none)
        // before the slot is written.
        GameEngine.updateSkillSet(p, old < 0 ? -1 : base + old, egg < 0 ? -1 : base + egg);
        p.equipment[3][0] = (byte) (egg < 0 ? -1 : base + egg);
        refreshPlayers();
    }

    private void drawEggScreen(int x, int y, int depth) {
        int n = GameEngine.partyIndices.length;
        String[] names = new String[n];
        String[] eggs = new String[n];
        for (int i = 0; i < n; i++) {
            Player2 p = partyMember(i);
            int egg = eggOf(p);
            names[i] = p.name;
            eggs[i] = egg < 0 ? "无" : accessoryNames[egg];
        }
        drawList(x, y + 56, names, eggs, 5, depth);
        Player2 p = partyMember(listCursor);
        if (p.skills != null && GameEngine.skillTable != null) {
            String s = "技能:";
            for (int i = 0; i < p.skills.length; i++) {
                if (p.skills[i] >= 0 && p.skills[i] < GameEngine.skillTable.length) {
                    s += (i == 0 ? "" : ",") + GameEngine.skillTable[p.skills[i]].name;
                }
            }
            drawLines(x + 12, y + 190, wrapWidth(s, 212), 0xFFFFFF, depth);
        }
        if (!eggChoosing) {
            return;
        }
        int[] owned = ownedEggs();
        String[] labels = new String[owned.length + 1];
        // Rows list the owned eggs, each with its wearer's name, plus a last "卸下" row that takes
        // the egg off.
        for (int i = 0; i <= owned.length; i++) {
            labels[i] = i == owned.length ? "卸下" : accessoryNames[owned[i]];
            Player2 wearer = i == owned.length ? null : wearerOf(owned[i]);
            if (wearer != null) {
                labels[i] += " (" + wearer.name + ")";
            }
        }
        drawChoiceBox(x, y + 90, labels, choice, depth + 10);
    }

    /** A choice box over the screen: a row a label, the chosen row lit. */
    private void drawChoiceBox(int x, int by, String[] labels, int choice, int depth) {
        // Rows are fontHeight + 8 high inside a 160-pixel panel at x + 40; the box grows downward
        // with the label count.
        int rowH = fontHeight + 8;
        drawPanel((short) 209, panelImage, x + 40, by, 160, labels.length * rowH + 12, 0xFFC56B, depth);
        for (int i = 0; i < labels.length; i++) {
            int ry = by + 6 + i * rowH;
            if (i == choice) {
                GameGraphics.addRect((byte) 1, x + 44, ry, 152, rowH - 2, true, 20, 0xC4661F, depth);
            }
            GameGraphics.addText((byte) 4, labels[i], x + 120, ry + 3, 17, i == choice ? 0xFFFFFF : 0x954B2F, depth);
        }
    }

    // ---- gear ----

    /** Storage indices of the pieces that fit a member's gear slot: equip.dat slot and role (role 3 fits anyone). */
    private static int[] fittingGear(Player2 p, int slot) {
        Vector storage = GameEngine.storageItems;
        int n = 0;
        // Sized for the whole storage, then trimmed to the matches.
        int[] found = new int[storage.size()];
        for (int i = 0; i < storage.size(); i++) {
            SpriteDef piece = GameEngine.equipTable[storedGear(i)];
            if (piece.slot == slot && (piece.role == p.role || piece.role == 3)) {
                found[n++] = i;
            }
        }
        int[] result = new int[n];
        System.arraycopy(found, 0, result, 0, n);
        return result;
    }

    /** The equip.dat id of storage entry `index`. */
    private static byte storedGear(int index) {
        return ((byte[]) GameEngine.storageItems.elementAt(index))[1];
    }

    /** Wears the storage piece at `index` in a gear slot (-1 takes it off); the piece it replaces goes back to storage. */
    private static void wearGear(Player2 p, int slot, int index) {
        // The old id is read first, and the new piece's id is taken before it leaves storage,
        // because removal shifts later storage rows.
        byte old = p.equipment[slot][0];
        if (index >= 0) {
            p.equipment[slot][0] = storedGear(index);
            GameEngine.removeItemAt(index, (byte) 0);
        } else {
            p.equipment[slot][0] = -1;
        }
        if (old >= 0) {
            // The replaced piece goes back to storage (bag type 0).
            GameEngine.addItem(-1, old, (byte) 0);
        }
        // recalculate keeps hp and mp within the new maxima
        p.recalculate();
    }

    private void drawGearScreen(int x, int y, int depth) {
        int n = GameEngine.partyIndices.length;
        String[] names = new String[n];
        for (int i = 0; i < n; i++) {
            names[i] = partyMember(i).name;
        }
        drawList(x, y + 56, names, null, 5, depth);
        Player2 p = partyMember(listCursor);
        String[] slots = new String[gearSlotNames.length];
        for (int s = 0; s < slots.length; s++) {
            // Each of the three slots shows its piece's label, or "无" when empty.
            int id = p.equipment[s][0];
            slots[s] = gearSlotNames[s] + " " + (id < 0 ? "无" : GameEngine.equipTable[id].label);
        }
        if (gearStep == 0) {
            drawLines(x + 12, y + 190, slots, 0xFFFFFF, depth);
        } else if (gearStep == 1) {
            drawChoiceBox(x, y + 90, slots, choice, depth + 10);
        } else {
            int[] pieces = fittingGear(p, gearSlot);
            String[] labels = new String[pieces.length + 1];
            for (int i = 0; i < pieces.length; i++) {
                labels[i] = GameEngine.equipTable[storedGear(pieces[i])].label;
            }
            labels[pieces.length] = "卸下";
            drawChoiceBox(x, y + 90, labels, choice, depth + 10);
            // The description follows the lit piece. The take-off row shows none, and an empty
            // match list says nothing fits.
            String about = pieces.length == 0 ? "没有合适的装备" : choice < pieces.length
                    ? GameEngine.equipDescription(storedGear(pieces[choice])) : "";
            drawLines(x + 12, y + 250, wrapWidth(about, 212), 0xFFFFFF, depth + 10);
        }
    }

    // ---- tasks and the pay shop ----

    /** Task i is shown while GameData.flags[100 + i] is set. */
    private static int[] taskRows() {
        String[][] grid = DataTables.taskTable;
        int n = 0;
        // A null task table gives no rows; the scan stops where the flag array ends.
        int[] rows = new int[grid == null ? 0 : grid.length];
        for (int i = 0; i < rows.length && 100 + i < GameData.flags.length; i++) {
            if (GameData.flags[100 + i] != 0) {
                rows[n++] = i;
            }
        }
        int[] result = new int[n];
        System.arraycopy(rows, 0, result, 0, n);
        return result;
    }

    private static int[] payRows() {
        int n = 0;
        int[] rows = new int[fieldPayRows.length];
        for (int i = 0; i < fieldPayRows.length; i++) {
            // A row must exist in SmsPayMenu.remainingMessages and be available right now, so the
            // list can shrink while open.
            if (fieldPayRows[i] < SmsPayMenu.remainingMessages.length && SmsPayMenu.isAvailable(fieldPayRows[i])) {
                rows[n++] = fieldPayRows[i];
            }
        }
        int[] result = new int[n];
        System.arraycopy(rows, 0, result, 0, n);
        return result;
    }

    /** A pay point's item name: field 6 of its row in payPoint.txt. */
    private static String payName(int row) {
        if (payNames == null) {
            // Lines are split at '\n' and fields at '#'. The first two lines are skipped, so pay
            // row r is line r + 2.
            String[] lines = Codec.split(GameData.readText("/payPoint.txt"), "\n");
            payNames = new String[Math.max(0, lines.length - 2)];
            for (int i = 0; i < payNames.length; i++) {
                String[] fields = Codec.split(lines[i + 2], "#");
                payNames[i] = fields.length > 6 ? fields[6] : "";
            }
        }
        return row < payNames.length ? payNames[row] : "";
    }

    protected void paint(Graphics g) {
        // Each frame adds draw calls for the state, then the notices and messages on top, and
        // flush draws everything to g.
        frameCount++;
        switch (screenId) {
            case 0:
            case 1:
                drawTitle();
                break;
            case 7:
                // Every 25 frames add one to elapsed, which timeText reads as seconds.
                if (frameCount % 25 == 0) {
                    elapsed++;
                }
                engine.update();
                engine.render(g);
                GameEngine.drawFlash();
                break;
            case 11:
                // A dialog opened from a battle keeps the battle drawn behind it; otherwise the
                // field is drawn.
                if (previousState == 19) {
                    engine.battle.draw();
                } else {
                    engine.render(g);
                }
                drawDialog();
                break;
            case 13:
                engine.render(g);
                drawFieldMenu();
                break;
            case 14:
                drawLoading();
                // advanceStep runs one load step per frame and returns true when loading is done,
                // and the game then enters the field.
                if (engine.advanceStep()) {
                    setScreen((byte) 7);
                }
                break;
            case 20:
                // the battle's opening: the field flashes, then the battle takes over
                if (openingFrames == 0) {
                    if (MusicPlayer.volume != 0) {
                        MusicPlayer.play(MusicPlayer.battleTrack, -1);
                    }
                    engine.render(g);
                } else if (openingFrames == 1) {
                    engine.setUpBattle();
                }
                // The banner alternates black and white each frame. openingFrames 0..8 gives nine
                // frames, with the battle set up on the second.
                GameEngine.drawBanner(openingFrames % 2 == 0 ? 0 : 0xFFFFFF, 9000);
                if (++openingFrames > 8) {
                    openingFrames = 0;
                    // After the ninth frame the battle starts in mode 0 and the state becomes 19.
                    engine.battle.setMode((byte) 0);
                    setScreen((byte) 19);
                }
                break;
            case 19:
                engine.battle.update();
                // update may leave the battle through setScreen, so the battle is drawn only if
                // the state is still 19.
                if (screenId == 19) {
                    engine.battle.draw();
                }
                break;
            case 99:
                menu.draw(TileMap.camX, TileMap.camY);
                break;
        }
        // Notices and message boxes are added in every state, after the state's own drawing.
        drawMessages();
        GameGraphics.flush(g);
    }

    private void drawTitle() {
        // The camera is reset so the title's fixed coordinates land on screen.
        TileMap.resetCamera(0, 0);
        GameGraphics.addRect((byte) 1, 0, 0, TileMap.screenWidth, TileMap.screenHeight, true, 20, 0x2B1608, 1);
        String[] items = screenId == 0 ? titleItems : moreGamesItems;
        for (int i = 0; i < items.length; i++) {
            String label = items[i];
            if (screenId == 0 && i == 2) {
                label += MusicPlayer.volume != 0 ? " 开" : " 关";
            }
            GameGraphics.addText((byte) 4, label, 120, 140 + i * 26, 17, i == titleCursor ? 0xFFFF00 : 0xFFE4B0, 10);
        }
        // Highlight box around the lit row: rows sit 26 pixels apart from y 140, and the box
        // starts 4 pixels above its row.
        GameGraphics.addRect((byte) 1, 60, 136 + titleCursor * 26, 120, fontHeight + 8, false, 20, 0xFB9819, 10);
    }

    private void drawLoading() {
        GameGraphics.addRect((byte) 1, TileMap.camX, TileMap.camY, TileMap.screenWidth, TileMap.screenHeight, true, 20, 0, 9990);
        GameGraphics.addText((byte) 4, "读取中...", TileMap.camX + 120, TileMap.camY + 150, 17, 0xFFFFFF, 9991);
        // The progress bar grows 4 pixels per completed step.
        GameGraphics.addRect((byte) 1, TileMap.camX + 40, TileMap.camY + 180, engine.stepIndex * 4, 6, true, 20, 0xFB9819, 9991);
    }

    private void drawDialog() {
        int x = TileMap.camX + dialogMarginX;
        int w = TileMap.screenWidth - 2 * dialogMarginX;
        // Text is wrapped to the box width less 16 pixels of padding.
        String[] lines = wrapWidth(dialogText, w - 16);
        int options = dialogOptions == null ? 0 : dialogOptions.length;
        int h = (lines.length + options) * (fontHeight + 4) + 16;
        // The box is anchored at the bottom and grows upward with text lines plus options; its
        // lower edge sits 20 + dialogMarginY pixels above the view's bottom.
        int y = TileMap.camY + TileMap.screenHeight - h - dialogMarginY - 20;
        drawPanel((short) 209, panelImage, x, y, w, h, 0xFFC56B, 9500);
        for (int i = 0; i < lines.length; i++) {
            GameGraphics.addText((byte) 4, lines[i], x + 8, y + 8 + i * (fontHeight + 4), 20, 0x000000, 9501);
        }
        for (int i = 0; i < options; i++) {
            int oy = y + 8 + (lines.length + i) * (fontHeight + 4);
            GameGraphics.addText((byte) 4, (i == dialogSelection ? "> " : "  ") + dialogOptions[i], x + 16, oy, 20, i == dialogSelection ? 0xC4661F : 0x954B2F, 9501);
        }
    }

    private void drawMessages() {
        // Only the head notice shows. It counts down one per frame, and after 40 frames the next
        // notice takes its place.
        if (!notices.isEmpty()) {
            String[] lines = (String[]) notices.elementAt(0);
            int h = lines.length * (fontHeight + 4) + 8;
            drawPanel((short) 209, panelImage, TileMap.camX + 20, TileMap.camY + 30, 200, h, 0xFFE4B0, 9800);
            for (int i = 0; i < lines.length; i++) {
                GameGraphics.addText((byte) 4, lines[i], TileMap.camX + 120, TileMap.camY + 34 + i * (fontHeight + 4), 17, 0x954B2F, 9801);
            }
            if (--noticeTimer <= 0) {
                notices.removeElementAt(0);
                noticeTimer = 40;
            }
        }
        // Only the head message shows, centred vertically, until keyPressed removes it.
        if (!messages.isEmpty()) {
            String[] lines = (String[]) messages.elementAt(0);
            int h = lines.length * (fontHeight + 4) + 16;
            int y = TileMap.camY + (TileMap.screenHeight - h) / 2;
            drawPanel((short) 209, panelImage, TileMap.camX + 20, y, 200, h, 0xFFC56B, 9900);
            for (int i = 0; i < lines.length; i++) {
                GameGraphics.addText((byte) 4, lines[i], TileMap.camX + 120, y + 8 + i * (fontHeight + 4), 17, 0x000000, 9901);
            }
        }
    }

    protected void keyPressed(int key) {
        // While a message is queued, only the fire keys (-5, 53, -6) act, each dismissing one box.
        // Every other key is dropped, so no state receives input.
        if (!messages.isEmpty()) {
            if (key == -5 || key == 53 || key == -6) {
                messages.removeElementAt(0);
                busyState = messages.isEmpty() ? 0 : 1;
            }
            return;
        }
        switch (screenId) {
            case 0:
            case 1:
                titleKey(key);
                break;
            case 7:
                // In the field, -5 or 53 asks to talk, -6 opens the field menu, and -7 opens the
                // pay shop once flag 106 is 1; any other key goes to actCurrentNpc.
                if (key == -5 || key == 53) {
                    GameData.talkRequested = true;
                } else if (key == -6 && canOpenFieldMenu()) {
                    openFieldMenu(0);
                } else if (key == -7 && GameData.flags[106] == 1 && canOpenFieldMenu()) {
                    openFieldMenu(7);
                } else {
                    GameEngine.actCurrentNpc(key);
                }
                break;
            case 11:
                dialogKey(key);
                break;
            case 13:
                fieldMenuKey(key);
                break;
            case 19:
                engine.battle.onKey(key);
                break;
            case 99:
                menu.keyPressed(key);
                break;
        }
    }

    protected void keyReleased(int key) {
        // Releasing any key in the field refreshes the current NPC through
        // GameEngine.updateCurrentNpc.
        if (screenId == 7) {
            GameEngine.updateCurrentNpc();
        }
    }

    private void titleKey(int key) {
        int count = screenId == 0 ? titleItems.length : moreGamesItems.length;
        if (key == -1 || key == 50) {
            titleCursor = (titleCursor + count - 1) % count;
        } else if (key == -2 || key == 56) {
            titleCursor = (titleCursor + 1) % count;
        } else if (key == -5 || key == 53 || key == -6) {
            if (screenId == 1) {
                moreGames();
            } else {
                titleChoice();
            }
        } else if (key == -7 && screenId == 1) {
            // Back on the more-games list returns to the title with the more-games row (3) lit.
            // screenId is set directly, leaving previousState as it was.
            titleCursor = 3;
            screenId = 0;
        }
    }

    private void titleChoice() {
        switch (titleCursor) {
            case 0:
                // A new game clears the engine state and the progress kept here, then loads
                // through state 14.
                GameEngine.resetState();
                resetProgress();
                setScreen((byte) 14);
                break;
            case 1:
                if (!loadRecord()) {
                    showMessage(new String[] { "没有存档" });
                }
                break;
            case 2:
                // Music toggles between volume 0 and 60.
                MusicPlayer.setVolume(MusicPlayer.volume != 0 ? 0 : 60);
                break;
            case 3:
                titleCursor = 0;
                // The more-games list opens on its first row.
                screenId = 1;
                break;
            case 4:
                GameMIDlet.shutdown();
                break;
        }
    }

    private void moreGames() {
        // Rows 0..3 request downloads, row 4 opens the subscription, and the last row returns to
        // the title.
        if (titleCursor < 4) {
            GameMIDlet.instance.requestDownload(titleCursor);
        } else if (titleCursor == 4) {
            GameMIDlet.instance.openSubscription();
        } else {
            titleCursor = 3;
            screenId = 0;
        }
    }

    private void dialogKey(int key) {
        int count = dialogOptions == null ? 0 : dialogOptions.length;
        if ((key == -1 || key == 50) && count > 0) {
            dialogSelection = (dialogSelection + count - 1) % count;
        } else if ((key == -2 || key == 56) && count > 0) {
            dialogSelection = (dialogSelection + 1) % count;
        } else if (key == -5 || key == 53 || key == -6) {
            // dialogClosed is set and the state goes back to where the dialog was opened; the
            // chosen option stays in dialogSelection.
            dialogClosed = true;
            setScreen(previousState);
        }
    }

    /**
     * The Canvas calls this when the screen is hidden, and music pauses; showNotify resumes it
     * when the screen is shown again.
     */
    protected void hideNotify() {
        MusicPlayer.pause();
    }

    protected void showNotify() {
        MusicPlayer.resume();
    }
}
