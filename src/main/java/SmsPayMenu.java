/*
 * Loads pay points from a text resource into parallel static arrays, then runs a paged
 * confirmation screen that sends one SMS per confirmation and grants a reward when a point's
 * message count reaches zero. The constructor builds every payload and prompt; select sets the
 * current point, and draw, called each frame, wraps and pages the prompt text. When keyPressed has
 * set sending, draw counts ticks, starts a worker thread at tick 5, holds at tick 6 until run sets
 * sendFinished, and at tick 40 applies the result. State passes between threads only through
 * static fields such as current, sendSucceeded and sendFinished.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsPayMenu implements Runnable {

    private static String gameId = "83";

    private static String channelId = "141";

    private static String modelId = "Z600";

    private static String feeCode;

    private static String pointCode;

    /**
     * Starts true; draw sets it false just before starting the worker thread, and run sets it true
     * after sendMessage returns, so draw's tick count stalls at 6 while a send is in progress.
     */
    private static boolean sendFinished = true;

    private Thread sendThread = null;

    /**
     * Per pay point, this value selects the fee code in load, the reward in grantReward, the
     * return screen in cancel and the confirm sprite in draw.
     */
    private static byte[] rewardTypes;

    // messages still to be sent for each pay point
    static byte[] remainingMessages;

    private static String[] itemNames;

    private static String[] prompts;

    /**
     * The message count is totalPrices / unitPrices, e.g. total 6 and unit 2 give 3 messages; a
     * unit price of 0 makes load throw ArithmeticException.
     */
    private static byte[] totalPrices;

    private static byte[] unitPrices;

    private static String[] payloads;

    private static String[] addresses;

    /**
     * Nonzero means grantReward refills the point's message count, so the same purchase can be
     * made again.
     */
    private static byte[] repeatable;

    /**
     * When true, the confirm key works and the confirm sprite appears only on the last page of the
     * prompt.
     */
    private static boolean confirmOnLastPage;

    private static boolean altPrompt;

    /**
     * Frame counter for the sending animation; it runs from 0 up to 40, when the result is
     * applied.
     */
    private int tick;

    private static int current;

    private boolean sending;

    private int pageCount;

    private int page;

    /**
     * Written by sendMessage on the worker thread and read by draw once tick reaches 20.
     */
    private static boolean sendSucceeded = true;

    private int linesPerPage = 10;

    private int lineWidth = 11;

    public SmsPayMenu() {
        load();
    }

    private void load() {
        // The first two lines are key=value flags; each later line is one pay point with
        // '#'-separated fields: unit price, payload, address, reward type, total price, repeatable
        // flag, item name and prompt prefix. Numeric fields are parsed with Byte.parseByte, so
        // they must lie in -128..127 or load throws NumberFormatException.
        String[] lines = Codec.split(GameData.readText("/payPoint.txt"), "\n");
        confirmOnLastPage = Codec.split(lines[0], "=")[1].equals("true");
        altPrompt = Codec.split(lines[1], "=")[1].equals("true");
        int count = lines.length - 2;
        remainingMessages = new byte[count];
        unitPrices = new byte[count];
        payloads = new String[count];
        addresses = new String[count];
        rewardTypes = new byte[count];
        totalPrices = new byte[count];
        repeatable = new byte[count];
        itemNames = new String[count];
        prompts = new String[count];
        for (int i2 = 0; i2 < count; i2++) {
            String[] fields = Codec.split(lines[i2 + 2], "#");
            unitPrices[i2] = Byte.parseByte(fields[0]);
            payloads[i2] = fields[1];
            addresses[i2] = fields[2];
            rewardTypes[i2] = Byte.parseByte(fields[3]);
            totalPrices[i2] = Byte.parseByte(fields[4]);
            repeatable[i2] = Byte.parseByte(fields[5]);
            itemNames[i2] = fields[6];
            // Starts each point at its full message count; the byte cast keeps the count in the
            // same range as the prices.
            remainingMessages[i2] = (byte) (totalPrices[i2] / unitPrices[i2]);
            // The fee code is chosen by reward type; several types share a code and unlisted types
            // fall to the default. feeCode and pointCode are static scratch values, overwritten on
            // each iteration and used only to build this point's payload.
            switch (rewardTypes[i2]) {
                case 0:
                    feeCode = "13";
                    break;
                case 1:
                    feeCode = "14";
                    break;
                case 2:
                    feeCode = "02";
                    break;
                case 3:
                    feeCode = "09";
                    break;
                case 4:
                    feeCode = "10";
                    break;
                case 5:
                    feeCode = "15";
                    break;
                case 6:
                    feeCode = "06";
                    break;
                case 8:
                    feeCode = "10";
                    break;
                case 10:
                case 11:
                    feeCode = "01";
                    break;
                case 20:
                    feeCode = "11";
                    break;
                case 30:
                    feeCode = "04";
                    break;
                case 40:
                    feeCode = "03";
                    break;
                case 80:
                    feeCode = "10";
                    break;
                case 82:
                    feeCode = "10";
                    break;
                default:
                    feeCode = "17";
                    break;
            }
            // Zero-pads the point index to two digits: index 3 gives "03", index 12 gives "12".
            if (i2 < 10) {
                pointCode = "0".concat(Integer.toString(i2));
            } else {
                pointCode = Integer.toString(i2);
            }
            // The address and payload read from the file are replaced here; the payload becomes a
            // space-separated string of the fixed ids, the fee code and the point code.
            addresses[i2] = null;
            payloads[i2] = new StringBuffer().append((String) null).append(" ").append(gameId).append(" ").append(channelId).append(" ")
                    .append(modelId).append(" ").append((String) null).append(" ").append((String) null).append(" ")
                    .append((String) null).append(" ").append((String) null).append(" ").append((String) null)
                    .append(" ").append(feeCode).append(" ").append(pointCode).append(" ").append(modelId).toString();
            // The price notice appends the total price, the message count (still the full count at
            // load time) and the unit price, and ends by asking whether to send.
            String priceInfo = new StringBuffer().append("需支付信息费").append(totalPrices[i2])
                    .append("元，需发送").append(remainingMessages[i2]).append("条短信，")
                    .append(unitPrices[i2])
                    .append("元/条（不含通信费），是否发送？")
                    .toString();
            // Each prompt is the file's prefix field followed by the price notice.
            if (altPrompt) {
                prompts[i2] = new StringBuffer().append(fields[7]).append(priceInfo).toString();
            } else {
                prompts[i2] = new StringBuffer().append(fields[7]).append(priceInfo).toString();
            }
        }
    }

    public final void select(int index) {
        // -1 keeps the current pay point and only resets the menu
        if (index != -1) {
            Clock.setScreen((byte) 99);
            current = index;
        }
        reset();
    }

    /**
     * Clears the sending flag and paging state; pageCount is recomputed by the next draw.
     */
    private void reset() {
        sending = false;
        pageCount = 0;
        page = 0;
        tick = 0;
    }

    public final void draw(int i2, int i3) {
        Clock.clearScreen();
        Clock.drawFrame(i2, i3, 1);
        String str = prompts[current];
        // Once some messages are sent, the stored prompt is replaced by progress text. Example:
        // total 6, unit 2 gives 3 messages; with 2 remaining it reports 1 sent and asks about
        // message 2.
        if (remainingMessages[current] != totalPrices[current] / unitPrices[current]) {
            int total = totalPrices[current] / unitPrices[current];
            str = new StringBuffer().append("您选择了[").append(itemNames[current])
                    .append("]功能，需要花费").append(totalPrices[current])
                    .append("元，发送").append(total).append("条短信, ").append(unitPrices[current])
                    .append("元/条（不含通讯费）。您已经发送了")
                    .append(total - remainingMessages[current]).append("条短信，是否继续发送第")
                    .append(total - remainingMessages[current] + 1).append("条？").toString();
        }
        String[] textLines = Clock.wrapText(str, this.lineWidth);
        // Rounds up: 23 lines at 10 per page give 22 / 10 + 1 = 3 pages, and an empty wrap gives
        // -1 / 10 + 1 = 1 page, so pageCount is never 0.
        this.pageCount = (textLines.length - 1) / this.linesPerPage + 1;
        // Wraps an out-of-range page, e.g. page -1 with 3 pages becomes 2; this also covers a page
        // left too high when the text shrinks after a message is sent.
        if (this.page >= this.pageCount || this.page < 0) {
            this.page = (this.page + this.pageCount) % this.pageCount;
        }
        int first = this.page * this.linesPerPage;
        for (int i5 = 0; i5 < this.linesPerPage && first + i5 < textLines.length; i5++) {
            GameGraphics.addText((byte) 4, textLines[first + i5], i2 + 120, i3 + 10 + i5 * 19, 17, 0, 10);
        }
        if (this.page != 0) {
            // The paging arrows switch colour every third frame, so they blink.
            GameGraphics.addText((byte) 4, "<<", (i2 + 120) - 1, (i3 + 320) - 1, 40, Clock.frameCount % 3 == 0 ? 16777215 : 16711680, 10);
        }
        if (this.page != this.pageCount - 1) {
            GameGraphics.addText((byte) 4, ">>", i2 + 120 + 1, (i3 + 320) - 1, 36, Clock.frameCount % 3 == 0 ? 16777215 : 16711680, 10);
        }
        if (this.sending) {
            // Three stacked filled rectangles, each inset by one pixel, form a bordered status
            // box.
            GameGraphics.addRect((byte) 1, (i2 + 120) - 60, (i3 + 160) - 10, 124, 28, true, 20, 0, 1150);
            GameGraphics.addRect((byte) 1, ((i2 + 120) - 60) + 1, ((i3 + 160) - 10) + 1, 122, 26, true, 20, 7254271, 1150);
            GameGraphics.addRect((byte) 1, ((i2 + 120) - 60) + 2, ((i3 + 160) - 10) + 2, 120, 24, true, 20, 0, 1150);
            // The thread starts exactly once, at tick 5; tick then holds at 6 until sendFinished
            // is true, so the result text shown from tick 20 is always the finished send's
            // outcome.
            if (this.tick == 5) {
                sendFinished = false;
                this.sendThread = new Thread(this);
                this.sendThread.start();
                this.tick++;
            } else if (this.tick != 6 || sendFinished) {
                // wait at tick 6 until the sending thread is done
                this.tick++;
            }
            String status = this.tick < 20 ? "请稍候" : sendSucceeded ? "发送成功" : "发送失败";
            GameGraphics.addText((byte) 4, status, i2 + 120, (i3 + 160) - 10 + 2, 17, 16777215, 1200);
            // At tick 40 a success uses up one message: the last one grants the reward, otherwise
            // select(-1) resets the menu for the next message. A failure calls cancel. reset then
            // ends the sending state either way.
            if (this.tick >= 40) {
                if (sendSucceeded) {
                    remainingMessages[current]--;
                    if (remainingMessages[current] == 0) {
                        grantReward();
                    } else {
                        select(-1);
                        this.tick = 0;
                    }
                    // Progress is saved after every successful message, not only when the reward
                    // is granted.
                    Clock.saveRecord();
                } else {
                    cancel();
                }
                reset();
            }
        }
        // The confirm sprite depends on the reward type (207 for type 2, 65 otherwise); the sprite
        // at the right edge is always drawn.
        if (!confirmOnLastPage || this.page == this.pageCount - 1) {
            if (rewardTypes[current] == 2) {
                GameGraphics.addSprite(207, TileMap.camX + 3, TileMap.camY + 320 - 2, 0, 0, 50, 20, 36, (byte) 0, 500);
            } else {
                GameGraphics.addSprite(65, TileMap.camX + 3, TileMap.camY + 320 - 2, 0, 0, 50, 20, 36, (byte) 0, 500);
            }
        }
        GameGraphics.addSprite(65, TileMap.camX + 240 - 3 - 50, TileMap.camY + 320 - 2, 50, 0, 50, 20, 36, (byte) 0, 500);
    }

    /**
     * Input is ignored while sending, so the tick sequence and worker thread cannot be
     * interrupted. Key -7 cancels, -6 confirms, and the other handled keys page through the
     * prompt.
     */
    public final void keyPressed(int key) {
        if (this.sending) {
            return;
        }
        switch (key) {
            case -7:
                cancel();
                break;
            case -6:
                // With confirmOnLastPage set, confirm does nothing until the last page, matching
                // when draw shows the confirm sprite.
                if (confirmOnLastPage && this.page != this.pageCount - 1) {
                    break;
                }
                this.sending = true;
                return;
            case -4:
            case 54:
                if (this.page < this.pageCount - 1) {
                    this.page++;
                    return;
                }
                break;
            case -3:
            case 52:
                if (this.page > 0) {
                    this.page--;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * A non-repeatable point stays unavailable once its count reaches 0; repeatable points are
     * refilled by grantReward.
     */
    static boolean isAvailable(int index) {
        return remainingMessages[index] > 0;
    }

    /**
     * Runs on sendThread; sendFinished is set only after sendMessage returns, which releases draw
     * from tick 6.
     */
    public final void run() {
        sendMessage();
        sendFinished = true;
    }

    /**
     * A missing or empty address counts as a failed send without opening a connection. Any exception from
     * opening or sending also counts as a failure.
     */
    private static boolean sendMessage() {
        // Reset first, so a failure from an earlier send does not carry into this one.
        sendSucceeded = true;
        try {
            if (addresses[current].trim().equals("")) {
                sendSucceeded = false;
                return false;
            }
            String url = new StringBuffer().append("sms://").append(addresses[current]).toString();
            String text = payloads[current];
            MessageConnection connection = (MessageConnection) Connector.open(url);
            TextMessage message = (TextMessage) connection.newMessage("text");
            message.setAddress(url);
            message.setPayloadText(text);
            connection.send(message);
        } catch (Exception e2) {
            sendSucceeded = false;
            e2.printStackTrace();
            System.out.println("message null");
        }
        return sendSucceeded;
    }

    /**
     * Applies the reward for the current point's type and picks the next screen. Type 2 raises
     * every battle unit's player one level up to Player2.maxLevel, refills HP and MP, leaves every
     * living enemy at 1 HP and adds 8000 gold.
     */
    private void grantReward() {
        switch (rewardTypes[current]) {
            case 0:
                Clock.showMessage(new String[]{"两倍经验状态开启"});
                Clock.setScreen((byte) 59);
                break;
            case 2:
                for (int i2 = 0; i2 < GameEngine.instance.battle.playerUnits.length; i2++) {
                    byte playerIndex = GameEngine.instance.battle.playerUnits[i2].role;
                    // A skill point is granted only when the level before the increase is below
                    // the maximum and odd: level 3 earns a point and becomes 4, level 4 earns
                    // none.
                    if (GameEngine.players[playerIndex].level < Player2.maxLevel && GameEngine.players[playerIndex].level % 2 == 1) {
                        GameEngine.skillPoints++;
                    }
                    GameEngine.players[playerIndex].level++;
                    GameEngine.players[playerIndex].level = (byte) Math.min(GameEngine.players[playerIndex].level, Player2.maxLevel);
                    GameEngine.players[playerIndex].recalculate();
                    GameEngine.players[playerIndex].hp = GameEngine.players[playerIndex].maxHp;
                    GameEngine.players[playerIndex].mp = GameEngine.players[playerIndex].maxMp;
                    GameEngine.instance.battle.playerUnits[i2].setState((byte) 0);
                }
                for (int i6 = 0; i6 < GameEngine.instance.battle.enemyUnits.length; i6++) {
                    if (GameEngine.instance.battle.enemyUnits[i6].hp > 0) {
                        GameEngine.instance.battle.enemyUnits[i6].hp = 1;
                    }
                }
                GameEngine.gold += 8000;
                Clock.setScreen((byte) 19);
                break;
            case 4:
                Clock.showMessage(new String[]{"您获得一个新功能", "[所向披靡]", "0号键开启/取消"});
                Clock.setScreen((byte) 59);
                break;
            case 6:
                GameEngine.gold += 20000;
                GameEngine.addItem(4, (byte) 14, (byte) 1);
                GameEngine.addItem(4, (byte) 15, (byte) 1);
                GameEngine.addItem(4, (byte) 16, (byte) 1);
                GameEngine.addItem(4, (byte) 17, (byte) 1);
                Clock.showMessage(new String[]{"获得20000金", "获得力量果实X4", "获得生命果实X4", "获得智慧果实X4", "获得愤怒果实X4", "请尽快保存游戏"});
                // Returns to the previous screen, except when it was screen 24, which is set again
                // explicitly.
                if (Clock.previousState != 24) {
                    Clock.setScreen(Clock.previousState);
                    break;
                }
                Clock.setScreen((byte) 24);
                break;
            case 8:
                GameEngine.gold += 8000;
                // Loads skill 62, picks its targets and computes its damage for the current player
                // unit before the battle mode is switched.
                GameEngine.instance.battle.loadSkill(62);
                GameEngine.instance.battle.chooseTargets(GameEngine.instance.battle.skillId);
                GameEngine.instance.battle.calculateDamage(GameEngine.instance.battle.playerUnits[GameEngine.instance.battle.currentIndex]);
                GameEngine.instance.battle.setMode((byte) 6);
                Clock.setScreen((byte) 19);
                BattleScreen.phase = 0;
                break;
            case 10:
                Clock.setScreen((byte) 7);
                break;
            case 40:
                GameEngine.skillPoints += 20;
                Clock.showMessage(new String[]{"获得20点技能点", "请尽快保存游戏"});
                Clock.setScreen((byte) 59);
                break;
            default:
                break;
        }
        // repeatable pay points can be bought again
        if (repeatable[current] != 0) {
            // Refills the count, e.g. total 6 and unit 2 give 3 messages again.
            remainingMessages[current] = (byte) (totalPrices[current] / unitPrices[current]);
        }
        Clock.saveRecord();
    }

    /**
     * Only picks the next screen by reward type and leaves remainingMessages unchanged, so partial
     * progress is kept and the progress prompt appears on the next visit.
     */
    private static void cancel() {
        switch (rewardTypes[current]) {
            case 2:
                Clock.setScreen((byte) 14);
                return;
            case 6:
                if (Clock.previousState == 24) {
                    Clock.setScreen((byte) 14);
                    return;
                }
                Clock.setScreen(Clock.previousState);
                return;
            case 8:
                GameEngine.instance.battle.setMode((byte) 2);
                Clock.setScreen((byte) 19);
                return;
            case 10:
                Clock.setScreen((byte) 7);
                return;
            default:
                Clock.setScreen((byte) 59);
                return;
        }
    }
}
