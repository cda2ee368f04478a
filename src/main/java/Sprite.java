/**
 * Moves one map character by holding a target cell (cellX, cellY + 1) and a pixel position that
 * update() walks toward that cell, and picks animation frames from DataTables for the current
 * state and facing. Movement can come from keys for the controlled sprite (onKey, halt), from
 * scripts (moveTo, setMove, setNextState), from random wandering in mode 1, or from a looping path
 * in mode 2. Requested state, direction and speed are held and applied only when the position sits
 * exactly on its cell, so changes happen on tile boundaries. Scripted moves, hops and effects
 * report their end once through the Codec given to setCallback. draw renders the frame and offsets
 * that update last loaded.
 */
public final class Sprite {
    private short imageIndex;
    boolean active;
    /**
     * Id passed to Codec.getShortArray in init; the entry it returns gives type, position and
     * facing.
     */
    private short placement;
    /**
     * Mirror flag for the current frame, read from animation column 1 and toggled when loadFrame
     * mirrors.
     */
    private byte flip;
    /**
     * Direction used for movement offsets in the walk state; copied from moveDir only on a cell.
     */
    int dir;
    /**
     * Y of the cell being walked to, one less than posY when the sprite stands on it.
     */
    int cellY;
    /**
     * Current animation state: -1 has no movement, -2 walks, 14 hops, and any other value plays
     * that row of the animation table.
     */
    byte animState;
    /**
     * Requested state; it becomes animState only on an on-cell update.
     */
    byte nextState;
    private static byte[] speedTable;
    /**
     * Direction of the last accepted key, read only by the sprite that GameEngine.currentNpc
     * names.
     */
    private byte turnDir;
    /**
     * Mode 1 countdown of animation loops before the next wander decision.
     */
    private byte idleTimer;
    /**
     * Remaining hold count of the current frame; frameCounter advances only once this reaches
     * zero.
     */
    byte pending;
    /**
     * Index of the mode 2 waypoint being walked to.
     */
    private byte pathIndex;
    int spriteType;
    private byte drawOffsetY;
    private static byte[] hopOffsets;
    /**
     * 0 for none, 1 for random wander, 2 for a path loop; handled at the end of update.
     */
    byte mode;
    /**
     * Used to center effect animations over the sprite.
     */
    private short width;
    /**
     * Number of walk frames after which frameCounter wraps.
     */
    private byte frameLimit;
    /**
     * Compared with GameEngine.currentNpc to decide whether key steering applies to this sprite.
     */
    private int npcIndex;
    /**
     * Receives notifyDone(callbackArg) when a scripted move, wait, hop or effect ends, then is
     * cleared.
     */
    private Codec callback;
    private short callbackArg;
    boolean flipped;
    /**
     * Requested facing; becomes prevDir on the next on-cell update.
     */
    int nextDir;
    /**
     * Hop progress; indexes hopOffsets.
     */
    private byte animTick;
    /**
     * Counts updates up to frameDelay in the walk state; pixels move only when it is 0.
     */
    private int frameTick;
    private static byte[] stepTable;
    /**
     * Facing used to pick idle and walk frames; it can differ from dir, as in a reversed setMove.
     */
    int prevDir;
    /**
     * Tiles left for setMove; decremented each time the walk state starts a step from a cell,
     * blocked or not.
     */
    private int delay;
    int posX;
    int posY;
    private boolean done;
    private static byte idleDuration;
    /**
     * Unit step of -1, 0 or 1 along the current walk direction.
     */
    private int offsetX;
    private int offsetY;
    private byte frameIndex;
    private boolean paused;
    /**
     * Waypoints as {x, y} pairs; mode 2 indexes this without a null check, so setPath must run
     * before mode 2 updates.
     */
    private short[][] path;
    /**
     * Updates per walk tick, set by setStep and reset to 1 by init and mode 1.
     */
    private int frameDelay;
    /**
     * True during moveTo until both coordinates match the target.
     */
    private boolean moving;
    private int targetX;
    private int targetY;
    /**
     * Whether posX == cellX and posY == cellY + 1, recomputed each update; it gates state,
     * direction and speed changes.
     */
    boolean onCell;
    /**
     * Steps per tile in effect; takes stepHeight's value on each on-cell update.
     */
    private int stepWidth;
    int frameCounter;
    private byte drawOffsetX;
    /**
     * Requested movement direction; copied to dir on a cell.
     */
    int moveDir;
    /**
     * Requested steps per tile, from setWait or mode 1.
     */
    private int stepHeight;
    private int stepSize;
    /**
     * -1 when no effect plays, otherwise the row of effect animation 20 drawn above the sprite.
     */
    private int effectIndex;
    private int effectFrame;
    int drawX;
    /**
     * Whether the last step attempt from a cell was allowed; pixels move only while it is true.
     */
    private boolean canStep;
    private boolean showShadow;
    /**
     * Hold count of the current effect frame, counted in draw calls.
     */
    private byte effectTimer;
    int drawY;
    /**
     * True during setMove until delay reaches 0 on a cell.
     */
    private boolean waiting;
    private GameEngine game;
    int cellX;

    static {
        // Indexed by setWait and setStep; a level at or past a table's length is ignored.
        speedTable = new byte[0];
        stepTable = new byte[0];
        // The length of hopOffsets sets how many updates a hop lasts, and each entry is added to
        // the drawn y offset.
        hopOffsets = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
        // Loops a mode 1 sprite stands before deciding again.
        idleDuration = 3;
        final String[] dirNames = new String[] { "", "right", "down", "left" };
    }

    /**
     * Starts active with no effect; position, facing and animation stay unset until init or place.
     */
    public Sprite(final GameEngine game, final int npcIndex) {
        this.width = 16;
        this.active = true;
        this.pending = 0;
        this.effectIndex = -1;
        this.npcIndex = (byte)npcIndex;
        this.game = game;
    }

    /**
     * Reads a record whose data[1] to data[4] give active, mode, flipped and shadow, and whose
     * data[5] is the placement id; the entry's [0] is the type, [1] x, [2] and [4] the y, and [5]
     * the facing. Animation, path and speed state are reset to defaults.
     */
    public final void init(final short[] data) {
        Codec.getString(data[0]);
        this.active = Codec.decodeBoolean(data[1]);
        this.mode = (byte)Codec.getInt(data[2]);
        this.flipped = Codec.decodeBoolean(data[3]);
        this.showShadow = Codec.decodeBoolean(data[4]);
        this.placement = data[5];
        // Both states start equal, so the first on-cell update does not restart frames.
        this.animState = (this.nextState = -1);
        this.frameCounter = 0;
        this.frameLimit = 8;
        this.pending = 0;
        this.frameTick = 0;
        this.pathIndex = 0;
        this.path = null;
        this.stepWidth = 4;
        this.stepHeight = 4;
        this.frameDelay = 1;
        final short[] entry = Codec.getShortArray(this.placement);
        // These types draw with another type's image, while spriteType keeps its own number for
        // the animation tables.
        int spriteType = this.spriteType = (byte)entry[0];
        if (this.spriteType == 35) {
            spriteType = 28;
        }
        if (this.spriteType == 32) {
            spriteType = 31;
        }
        if (this.spriteType == 10) {
            spriteType = 4;
        }
        if (this.spriteType == 9) {
            spriteType = 8;
        }
        // The type is looked up as decimal text; for example type 35 looks up "28".
        this.imageIndex = GameEngine.findSpriteIndex(new StringBuffer("").append(spriteType).toString());
        // draw skips the sprite while imageIndex stays -1.
        if (this.imageIndex == -1) {
            System.out.println("not find the Sprite`s imageIndex!!");
        }
        this.posX = entry[1];
        // For example, y 100 with entry[4] 24 gives posY 100 - 24 + 16 = 92.
        this.posY = entry[2] - entry[4] + 16;
        this.dir = (this.moveDir = entry[5]);
        this.prevDir = this.dir;
        this.nextDir = this.prevDir;
        // Puts the target cell under the position so the sprite starts on its cell.
        this.resetPosition();
        // A flipped type 33 starts in animation row 7 through update's default case.
        if (this.spriteType == 33 && this.flipped) {
            this.nextState = 7;
        }
    }

    /**
     * Makes onCell true by placing the cell one above posY; posX and posY must be set first.
     */
    public final void resetPosition() {
        this.cellX = this.posX;
        this.cellY = this.posY - 1;
    }

    /**
     * Ignored during scripted moveTo or setMove and while input is disabled; each accepted key
     * requests walking with a direction code (0 is dy -1, 1 is dx +1, 2 is dy +1, 3 is dx -1) that
     * update applies on a cell.
     */
    public final void onKey(final int key) {
        if (this.moving || this.waiting) {
            return;
        }
        if (!GameData.inputEnabled) {
            return;
        }
        // Arrow keys and the 2/4/6/8 number keys
        switch (key) {
            case -4:
            case 54: {
                this.nextState = -2;
                this.turnDir = 1;
                this.clearPending();
                return;
            }
            case -3:
            case 52: {
                this.nextState = -2;
                this.turnDir = 3;
                this.clearPending();
                return;
            }
            case -2:
            case 56: {
                this.nextState = -2;
                this.turnDir = 2;
                this.clearPending();
                return;
            }
            case -1:
            case 50: {
                this.nextState = -2;
                this.turnDir = 0;
                this.clearPending();
                return;
            }
        }
    }

    /**
     * Cancels a pending halt; when idle, also restarts the frame count.
     */
    private void clearPending() {
        this.paused = false;
        if (this.animState == -1) {
            this.frameCounter = 0;
        }
    }

    /**
     * Only marks the walk to stop; update switches to idle at the next cell, so the sprite never
     * stops between tiles.
     */
    public final void halt() {
        if (!GameData.inputEnabled) {
            return;
        }
        this.paused = true;
    }

    /**
     * Reads one column of frame frameCounter in a state row. A missing row falls back to row 0
     * with frameCounter wrapped by its length, and a type without animations yields 0; for a
     * present row, frameCounter must lie inside it.
     */
    private byte frameValue(final byte state, final byte attr) {
        if (DataTables.spriteAnimations[this.spriteType] == null) {
            return 0;
        }
        if (DataTables.spriteAnimations[this.spriteType][state] == null) {
            return DataTables.spriteAnimations[this.spriteType][0][this.frameCounter % DataTables.spriteAnimations[this.spriteType][0].length][attr];
        }
        return DataTables.spriteAnimations[this.spriteType][state][this.frameCounter][attr];
    }

    /**
     * Columns are 0 frame index, 1 flip, 2 hold count, 3 x offset, 4 mirrored x offset and 5 y
     * offset; offsets are negated for drawing.
     */
    private void loadFrame(final byte state, final boolean mirrored) {
        this.frameIndex = this.frameValue(state, (byte)0);
        // Types 31 and 32 keep their previous flip while facing 0 or 2.
        if (this.spriteType != 31 && this.spriteType != 32 || (this.prevDir != 0 && this.prevDir != 2)) {
            this.flip = (byte)(mirrored ? (this.frameValue(state, (byte)1) ^ 0x1) : this.frameValue(state, (byte)1));
        }
        this.drawOffsetX = (byte)(-this.frameValue(state, mirrored ? (byte)4 : (byte)3));
        this.drawOffsetY = (byte)(-this.frameValue(state, (byte)5));
        // The hold count is refilled only once spent, so each frame stays for its listed number of
        // ticks.
        if (this.pending <= 0) {
            this.pending = this.frameValue(state, (byte)2);
        }
    }

    /**
     * Runs one tick: it ends scripted moves, applies requests on a cell, advances the state's
     * frames and pixel position, and then lets mode 1 or 2 make requests. Because mode logic runs
     * last, its choices wait for a later on-cell tick.
     */
    public final void update() {
        if (this.waiting) {
            // The on-cell test keeps a wait from ending in the middle of a tile.
            if (this.delay == 0 && this.posX == this.cellX && this.posY == this.cellY + 1) {
                this.nextState = -1;
                this.waiting = false;
                // Restores the movement direction to the facing after a reversed setMove.
                this.moveDir = this.prevDir;
                this.fireCallback();
            }
        }
        else if (this.moving) {
            // Steers along x first and then y, so moveTo paths are L-shaped.
            if (this.posX < this.targetX) {
                this.setDirection(1);
            }
            else if (this.posX > this.targetX) {
                this.setDirection(3);
            }
            else if (this.posY < this.targetY) {
                this.setDirection(2);
            }
            else if (this.posY > this.targetY) {
                this.setDirection(0);
            }
            else {
                this.nextState = -1;
                this.moving = false;
                this.fireCallback();
            }
        }
        this.drawX = 0;
        this.drawY = 0;
        this.onCell = (this.posX == this.cellX && this.posY == this.cellY + 1);
        if (this.onCell) {
            // A halted walk turns idle only here on a cell, and only while no script drives the
            // sprite.
            if (this.animState == -2 && this.paused && !this.moving && !this.waiting) {
                this.nextState = -1;
                this.paused = false;
                this.frameCounter = 0;
            }
            // Entering a new state restarts its frames.
            if (this.animState != this.nextState) {
                this.animState = this.nextState;
                this.pending = 0;
                this.frameCounter = 0;
            }
            // Only the sprite that GameEngine.currentNpc names steers from keys.
            if (GameData.inputEnabled && this.animState == -2 && this.npcIndex == GameEngine.currentNpc) {
                final byte turnDir = this.turnDir;
                final int dx = (turnDir == 1) ? 1 : ((turnDir == 3) ? -1 : 0);
                final int dy = (turnDir == 2) ? 1 : ((turnDir == 0) ? -1 : 0);
                final int nextX = this.cellX + dx * TileMap.tileWidth;
                final int nextY = this.cellY + dy * TileMap.tileHeight;
                byte newDir;
                // Blocked by something other than an NPC: try to slide sideways around it
                if (!this.canMove(nextX, nextY) && GameEngine.findNpcAt(nextX, nextY) == -1) {
                    switch (turnDir) {
                        case 0:
                        case 2: {
                            // probe returns 1 when the cell beside the blocked one is free and
                            // Integer.MAX_VALUE otherwise, and canMoveSteps then checks the cell
                            // beside the sprite on that side. If only the left is open, left is 1
                            // and right is MAX_VALUE, so the sprite turns left; if both or neither
                            // are open the values tie and it keeps pushing the original way.
                            final int left = this.probe(nextX, nextY, -TileMap.tileWidth, 0);
                            final int right = this.probe(nextX, nextY, TileMap.tileWidth, 0);
                            if ((left < right && this.canMoveSteps(-TileMap.tileWidth, 0, left)) || (left > right && left <= 1 && this.canMoveSteps(-TileMap.tileWidth, 0, left) && !this.canMoveSteps(TileMap.tileWidth, 0, right))) {
                                newDir = 3;
                                break;
                            }
                            if ((right < left && this.canMoveSteps(TileMap.tileWidth, 0, right)) || (left < right && right <= 1 && this.canMoveSteps(TileMap.tileWidth, 0, right) && !this.canMoveSteps(-TileMap.tileWidth, 0, left))) {
                                newDir = 1;
                                break;
                            }
                            newDir = turnDir;
                            break;
                        }
                        case 1:
                        case 3: {
                            // Same choice for horizontal moves, comparing the cells above and
                            // below the blocked one.
                            final int up = this.probe(nextX, nextY, 0, -TileMap.tileWidth);
                            final int down = this.probe(nextX, nextY, 0, TileMap.tileWidth);
                            if ((up < down && this.canMoveSteps(0, -TileMap.tileWidth, up)) || (up > down && up <= 1 && this.canMoveSteps(0, -TileMap.tileWidth, up) && !this.canMoveSteps(0, TileMap.tileWidth, down))) {
                                newDir = 0;
                                break;
                            }
                            if ((down < up && this.canMoveSteps(0, TileMap.tileWidth, down)) || (up < down && down <= 1 && this.canMoveSteps(0, TileMap.tileWidth, down) && !this.canMoveSteps(0, -TileMap.tileWidth, up))) {
                                newDir = 2;
                                break;
                            }
                            newDir = turnDir;
                            break;
                        }
                        default: {
                            newDir = turnDir;
                            break;
                        }
                    }
                }
                else {
                    newDir = turnDir;
                }
                this.setDirection(newDir);
            }
            // Direction, facing and speed are applied only here on a cell, so each tile is crossed
            // with one set of them.
            this.dir = this.moveDir;
            this.prevDir = this.nextDir;
            this.stepWidth = this.stepHeight;
        }
        // For example, a tile width of 16 with stepWidth 4 moves 4 pixels per step, so four steps
        // cross a tile.
        this.stepSize = TileMap.tileWidth / this.stepWidth;
        switch (this.animState) {
            case -2: {
                // Walk frames come from rows 3 to 5 by facing, and facing 1 mirrors the row 5 used
                // for facing 3.
                switch (this.prevDir) {
                    case 0: {
                        this.loadFrame((byte)4, false);
                        break;
                    }
                    case 1: {
                        this.loadFrame((byte)5, true);
                        break;
                    }
                    case 2: {
                        this.loadFrame((byte)3, false);
                        break;
                    }
                    case 3: {
                        this.loadFrame((byte)5, false);
                        break;
                    }
                }
                this.offsetX = ((this.dir == 1) ? 1 : ((this.dir == 3) ? -1 : 0));
                this.offsetY = ((this.dir == 2) ? 1 : ((this.dir == 0) ? -1 : 0));
                // A step is claimed from a cell by moving the target cell; if that cell is
                // blocked, the sprite animates in place.
                if (this.onCell) {
                    final int stepX = this.offsetX * TileMap.tileWidth;
                    final int stepY = this.offsetY * TileMap.tileWidth;
                    if (this.canMove(this.cellX + stepX, this.cellY + stepY)) {
                        this.cellX += stepX;
                        this.cellY += stepY;
                        this.canStep = true;
                    }
                    else {
                        this.canStep = false;
                    }
                    if (this.delay > 0) {
                        --this.delay;
                    }
                }
                // Pixels advance once per frameDelay updates; for example frameDelay 2 halves the
                // speed.
                if (this.canStep && this.frameTick == 0) {
                    this.posX += this.offsetX * this.stepSize;
                    this.posY += this.offsetY * this.stepSize;
                }
                ++this.frameTick;
                if (this.frameTick >= this.frameDelay) {
                    this.frameTick = 0;
                    --this.pending;
                    if (this.pending <= 0) {
                        ++this.frameCounter;
                    }
                    if (this.frameCounter == this.frameLimit) {
                        this.frameCounter = 0;
                        this.pending = 0;
                        break;
                    }
                    break;
                }
                break;
            }
            case -1: {
                // Idle frames come from rows 0 to 2, and facing 1 mirrors row 2.
                switch (this.prevDir) {
                    case 0: {
                        this.loadFrame((byte)1, false);
                        break;
                    }
                    case 1: {
                        this.loadFrame((byte)2, true);
                        break;
                    }
                    case 2: {
                        this.loadFrame((byte)0, false);
                        break;
                    }
                    case 3: {
                        this.loadFrame((byte)2, false);
                        break;
                    }
                }
                this.paused = false;
                --this.pending;
                if (this.pending <= 0) {
                    ++this.frameCounter;
                }
                // Idle frames wrap at the length of row 0.
                if (this.frameCounter == ((DataTables.spriteAnimations[this.spriteType] == null) ? 0 : DataTables.spriteAnimations[this.spriteType][0].length)) {
                    this.frameCounter = 0;
                    this.pending = 0;
                    break;
                }
                break;
            }
            // A hop shows the first idle frame while animTick runs through hopOffsets, then
            // returns to idle and reports completion.
            case 14: {
                this.frameCounter = 0;
                switch (this.prevDir) {
                    case 0: {
                        this.loadFrame((byte)1, false);
                        break;
                    }
                    case 1: {
                        this.loadFrame((byte)2, true);
                        break;
                    }
                    case 2: {
                        this.loadFrame((byte)0, false);
                        break;
                    }
                    case 3: {
                        this.loadFrame((byte)2, false);
                        break;
                    }
                }
                ++this.animTick;
                if (this.animTick >= Sprite.hopOffsets.length) {
                    this.animTick = 0;
                    this.nextState = -1;
                    this.fireCallback();
                    this.done = false;
                    break;
                }
                break;
            }
            default: {
                // Other states play their own row, mirrored when facing 1, one frame per update,
                // wrapping at the row's length without using pending.
                this.loadFrame(this.animState, this.prevDir == 1);
                ++this.frameCounter;
                if (this.frameCounter >= ((DataTables.spriteAnimations[this.spriteType] == null) ? 0 : DataTables.spriteAnimations[this.spriteType][this.animState].length)) {
                    this.frameCounter = 0;
                    break;
                }
                break;
            }
        }
        // drawX and drawY were just zeroed, so they end equal to the pixel position.
        this.drawX += this.posX;
        this.drawY += this.posY;
        if (this.mode != 0) {
            switch (this.mode) {
                case 1: {
                    // Mode 1 decides only when the animation has wrapped, and forces 8 steps per
                    // tile.
                    if (this.frameCounter == 0) {
                        this.stepWidth = 8;
                        this.stepHeight = 8;
                        this.frameDelay = 1;
                        switch (this.animState) {
                            case -2: {
                                // While walking, idleTimer counts down the remaining loops; after
                                // that the sprite stands for idleDuration loops.
                                if (this.idleTimer > 0) {
                                    --this.idleTimer;
                                    this.nextState = -2;
                                    return;
                                }
                                this.nextState = -1;
                                this.idleTimer = Sprite.idleDuration;
                                return;
                            }
                            case -1: {
                                if (this.idleTimer > 0) {
                                    --this.idleTimer;
                                    return;
                                }
                                // Picks a random direction and a random state, turns a walk into a
                                // blocked cell into standing, and gives a walk a timer of 1
                                // against idleDuration for standing.
                                final byte[] directions = new byte[] { 0, 1, 2, 3 };
                                final byte[] states = new byte[] { -2, -1 };
                                this.setDirection(directions[GameEngine.random(directions.length - 1)]);
                                final int dx = (this.moveDir == 1) ? 1 : ((this.moveDir == 3) ? -1 : 0);
                                final int dy = (this.moveDir == 2) ? 1 : ((this.moveDir == 0) ? -1 : 0);
                                final int nextX = this.cellX + dx * TileMap.tileWidth;
                                final int nextY = this.cellY + dy * TileMap.tileHeight;
                                this.nextState = states[GameEngine.random(states.length - 1)];
                                if (this.nextState == -2 && !this.canMove(nextX, nextY)) {
                                    this.nextState = -1;
                                }
                                this.idleTimer = ((this.nextState == -2) ? 1 : Sprite.idleDuration);
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    break;
                }
                case 2: {
                    // Heads for the current waypoint, x before y; on arrival the index moves to
                    // the next point, wrapping so that with three points index 2 goes to 0.
                    this.targetX = this.path[this.pathIndex][0];
                    this.targetY = this.path[this.pathIndex][1];
                    if (this.posX < this.targetX) {
                        this.setDirection(1);
                    }
                    else if (this.posX > this.targetX) {
                        this.setDirection(3);
                    }
                    else if (this.posY < this.targetY) {
                        this.setDirection(2);
                    }
                    else if (this.posY > this.targetY) {
                        this.setDirection(0);
                    }
                    else {
                        this.nextState = -1;
                        this.pathIndex = (byte)((this.pathIndex + 1) % this.path.length);
                    }
                    // Any state but walking requests walking again, so the patrol resumes after
                    // stopping at a waypoint.
                    if (this.animState != -2) {
                        this.nextState = -2;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Queues the shadow, the sprite frame and any running effect with layer depth posY + 30; it
     * also advances the effect, so effect timing counts draw calls.
     */
    public final void draw() {
        if (!this.active || this.imageIndex == -1) {
            return;
        }
        if (this.showShadow) {
            GameEngine.drawEffect(this.posX + 8, this.posY - 4 - 4 + 4, 16, 8, 0, this.posY + 30);
        }
        // loadFrame rewrites drawOffsetY on each update, and the hop offset is added on top of
        // that value.
        if (this.animState == 14) {
            this.drawOffsetY += Sprite.hopOffsets[this.animTick];
        }
        // Uses the richest data the type has: the whole image when there are no animations, the
        // whole image shifted by frame offsets, one module chosen by frameIndex, or a composite
        // frame from spriteFrames.
        if (this.spriteType != 31 && this.spriteType != 32) {
            if (DataTables.spriteModules[this.spriteType] == null) {
                if (DataTables.spriteAnimations[this.spriteType] == null) {
                    // Centers the image within the 16-pixel width.
                    GameGraphics.addImage(this.imageIndex, this.posX + (16 - GameGraphics.getImage(this.imageIndex).getWidth()) / 2, this.posY - 4 + 4, 36, (byte)0, this.posY + 30);
                }
                else {
                    GameGraphics.addImage(this.imageIndex, this.posX + this.drawOffsetX + 8, this.posY - 4 + this.drawOffsetY - 4 + 4, 36, (byte)0, this.posY + 30);
                }
            }
            else if (DataTables.spriteFrames[this.spriteType] == null) {
                GameGraphics.addImageData(this.imageIndex, this.posX + this.drawOffsetX + 8, this.posY - 4 + this.drawOffsetY - 4 + 4, DataTables.spriteModules[this.spriteType][this.frameIndex], 36, (this.flip == 0) ? (byte)0 : (byte)1, this.posY + 30);
            }
            else {
                int layerDepth = this.posY + 30;
                // Type 33 draws one depth lower than other sprites at the same y.
                if (this.spriteType == 33) {
                    --layerDepth;
                }
                GameGraphics.drawFrameBytes(this.imageIndex, DataTables.spriteFrames[this.spriteType], DataTables.spriteModules[this.spriteType], this.posX + this.drawOffsetX + 8, this.posY - 4 + this.drawOffsetY - 4 + 4, this.frameIndex, this.flip != 0, layerDepth);
            }
        }
        else if (this.spriteType == 31) {
            GameGraphics.drawFrameShorts(this.imageIndex, new short[][] {}, new short[][] {}, this.posX + this.drawOffsetX + 8, this.posY - 4 + this.drawOffsetY - 4 + 4, this.frameIndex, this.flip != 1, this.posY + 30);
        }
        else {
            GameGraphics.drawFrameShorts(this.imageIndex, new short[][] { new short[0], {}, {}, {} }, new short[][] {}, this.posX + this.drawOffsetX + 8, this.posY - 4 + this.drawOffsetY - 4 + 4, this.frameIndex, this.flip != 1, this.posY + 30);
        }
        final int baseX = this.posX;
        final int baseY = this.posY - 40;
        final int depth = this.posY + 30;
        // Effect frames use the same column layout as sprite frames, and each is held for column
        // 2's count; the last one clears the effect and reports completion.
        if (this.effectIndex != -1) {
            final int effectOffsetX = -DataTables.effectAnimations[20][this.effectIndex][this.effectFrame][3];
            final int effectOffsetY = -DataTables.effectAnimations[20][this.effectIndex][this.effectFrame][5];
            final byte frame = DataTables.effectAnimations[20][this.effectIndex][this.effectFrame][0];
            if (this.effectTimer <= 0) {
                this.effectTimer = DataTables.effectAnimations[20][this.effectIndex][this.effectFrame][2];
            }
            // Centered on the sprite's width, above its position.
            GameGraphics.drawFrameBytes((short)76, DataTables.effectFrames[20], DataTables.effectModules[20], baseX + this.width / 2 + effectOffsetX + 2, baseY + effectOffsetY - 3, frame, false, depth);
            --this.effectTimer;
            if (this.effectTimer <= 0) {
                ++this.effectFrame;
            }
            if (this.effectFrame >= DataTables.effectAnimations[20][this.effectIndex].length) {
                this.effectFrame = 0;
                this.effectIndex = -1;
                this.fireCallback();
            }
        }
        if (GameEngine.autoBattleOn && this.npcIndex == GameEngine.currentNpc && GameData.inputEnabled) {
            final int markerStep = Clock.frameCount % 12 / 2;
            final byte[][] markerData = new byte[][] {};
            final byte markerFrame = markerData[markerStep][0];
            final byte markerOffsetX = (byte)-markerData[markerStep][3];
            final byte markerOffsetY = (byte)-markerData[markerStep][5];
            GameGraphics.drawFrameBytes((short)112, new byte[][] {}, new byte[][] {}, this.posX + 8 + markerOffsetX, this.posY - 4 + markerOffsetY, markerFrame, false, this.posY + 30 + 1);
        }
    }

    public final int getCellX() {
        return this.cellX;
    }

    /**
     * Equals posY while the sprite is on its cell.
     */
    public final int getBottom() {
        return this.cellY + 1;
    }

    /**
     * Types 31 and 32 pass anywhere; others need a walkable tile with no NPC and no map entity on
     * it.
     */
    private boolean canMove(final int x, final int y) {
        final TileMap view = GameEngine.view;
        return this.spriteType == 31 || this.spriteType == 32 || (view.isWalkable(x, y) && GameEngine.findNpcAt(x, y) == -1 && view.findEntityAt(x, y) == -1);
    }

    /**
     * Checks only the one cell offset by (dx, dy), so a smaller result marks the open side.
     */
    private int probe(final int x, final int y, final int dx, final int dy) {
        for (int i = 1; i <= 1; ++i) {
            if (this.canMove(x + dx, y + dy)) {
                return 1;
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Checks at most one cell from the sprite's own cell because steps is capped at 1, and a steps
     * value of 0 or less returns true.
     */
    private boolean canMoveSteps(final int dx, final int dy, final int steps) {
        for (int i = 1; i <= Math.min(steps, 1); ++i) {
            if (!this.canMove(this.cellX + dx * i, this.cellY + dy * i)) {
                return false;
            }
        }
        return true;
    }

    public final void setCallback(final Codec callback, final short callbackArg) {
        this.callback = callback;
        this.callbackArg = callbackArg;
    }

    /**
     * Notifies and clears, so each completion is reported once; setCallback must come first, since
     * a null callback throws NullPointerException.
     */
    private void fireCallback() {
        this.callback.notifyDone((int)this.callbackArg);
        this.callback = null;
    }

    /**
     * Starts a scripted walk to a pixel target; update steers toward it, and keys are ignored
     * until it ends.
     */
    public final void moveTo(final int targetX, final int targetY) {
        this.targetX = targetX;
        this.targetY = targetY;
        this.nextState = -2;
        this.moving = true;
    }

    /**
     * Walks delay tiles along dir, or opposite when reverse is set while keeping the facing,
     * because only moveDir changes; for example, dir 1 reversed gives moveDir 3.
     */
    public final void setMove(final boolean reverse, final int delay) {
        if (reverse) {
            this.moveDir = (this.dir + 2) % 4;
        }
        this.delay = delay;
        this.nextState = -2;
        this.waiting = true;
    }

    /**
     * Sets the requested steps per tile, which the next on-cell update applies.
     */
    public final void setWait(final int level) {
        if (level >= Sprite.speedTable.length) {
            return;
        }
        this.stepHeight = Sprite.speedTable[level];
    }

    /**
     * Sets the number of updates per walk tick.
     */
    public final void setStep(final int level) {
        if (level >= Sprite.stepTable.length) {
            return;
        }
        this.frameDelay = Sprite.stepTable[level];
    }

    /**
     * Unlike init, looks up the image under the type's own number, with no aliasing.
     */
    final void setImage(final int type) {
        this.spriteType = (byte)type;
        this.imageIndex = GameEngine.findSpriteIndex(new StringBuffer().append("").append(this.spriteType).toString());
    }

    /**
     * Sets all four direction fields so no older turn request survives, and puts the sprite on its
     * cell.
     */
    public final void place(final int posX, final int posY, final int dir) {
        this.active = true;
        this.posX = posX;
        this.posY = posY;
        this.dir = dir;
        this.nextDir = dir;
        this.moveDir = dir;
        this.prevDir = dir;
        this.resetPosition();
    }

    /**
     * draw does nothing while inactive; place sets active again but keeps the same imageIndex.
     */
    public final void hide() {
        this.active = false;
        GameGraphics.releaseImage(this.imageIndex);
    }

    /**
     * Reads flat x, y pairs and drops an odd trailing value, so 5 values give 2 points; it also
     * switches to mode 2.
     */
    final void setPath(final short[] points) {
        this.mode = 2;
        this.path = new short[points.length / 2][2];
        for (int i = 0; i < this.path.length; ++i) {
            this.path[i][0] = points[i << 1];
            this.path[i][1] = points[1 + (i << 1)];
        }
    }

    /**
     * Takes effect at the next on-cell update.
     */
    public final void setDirection(final int direction) {
        this.moveDir = direction;
        this.nextDir = direction;
    }

    /**
     * Applied when the sprite next stands on its cell.
     */
    public final void setNextState(final int state) {
        this.nextState = (byte)state;
    }

    /**
     * Plays a row of effect animation 20 from its first frame; draw advances it and reports
     * completion.
     */
    public final void startEffect(final int effectIndex) {
        this.effectIndex = effectIndex;
        this.effectFrame = 0;
    }
}
