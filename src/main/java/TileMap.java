/*
 * Loads a layered tile map from a packed resource, queues its tiles, entities, margins, cursor and
 * two overlay panels on GameGraphics' depth-sorted draw list, and scrolls a camera over it.
 * readHeader fills the per-map fields from Codec handles, and setupMap must run after it to parse
 * the layers, load one tile sheet per layer and fetch the active entity list. paint, moveCamera,
 * isWalkable and findEntityAt then read the static layer arrays, mapDims and camera position,
 * which all instances share. While inBattle is set, paint hands drawing to GameEngine according to
 * battleMode instead of drawing the map.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    /**
     * halfViewW and halfViewH are the offset from the camera corner to the point a followed target
     * sits at; the vertical one is 20 pixels below screen centre.
     */
    private int mapPixelH, mapPixelW, halfViewH, halfViewW;
    static int screenWidth;
    static int screenHeight;
    /**
     * Set to 16 by setupMap, then overwritten by each layer header in loadLayers, so the last
     * layer read decides the tile size.
     */
    static byte tileWidth, tileHeight;
    /**
     * Map size in tiles: [0] is the column count, [1] the row count, taken from the last layer
     * read.
     */
    static int[] mapDims = new int[2];
    /**
     * Top-left of the view in map pixels; it goes negative when the map is smaller than the
     * screen, which centres the map.
     */
    static int camX, camY;
    private static GameEngine owner;
    byte typeId;
    String name;
    private String mapData;
    private String tableKey;
    static int musicTrack;
    short[] enemyIds;
    String[] enemyNames;
    byte mobLevel;
    short battleBackground;
    /**
     * Indexed by layer: one byte per cell, stored column by column, whose low six bits pick a tile
     * and top two bits its transform.
     */
    private static byte[][] layers;
    private static short[][] layerFlags;
    private static String[][] layerNames;
    private static int layerCount;
    static boolean hidden;
    static boolean followingTarget;
    static int cursorX, cursorY;
    /**
     * -1 shows no cursor; otherwise the cursor is drawn only on the map whose typeId equals it.
     */
    static int selectedId = -1;
    /**
     * Each row holds [0] id, [1] image, [2] and [3] draw offsets, [4] and [5] hit width and
     * height, [6] depth mode.
     */
    private short[][] entities = {};
    /**
     * Each row holds [0] entity id, [1] x, [2] y and [3] draw transform.
     */
    private static short[][] activeEntities;
    /**
     * Notified once, with listenerArg, when a followed camera reaches its goal, then dropped.
     */
    private Codec listener;
    private short listenerArg;
    public static boolean inBattle = false;
    public static byte battleMode;
    static boolean showPanelA;
    static short[] panelAPos = null;
    static byte panelAType;
    static boolean showPanelB;
    static short[] panelBPos = null;
    static byte panelBType;
    /**
     * Pixels the camera moves per moveCamera call on each axis.
     */
    public static byte scrollSpeed = 10;

    /**
     * owner is stored in a static field, so the engine passed to the most recent constructor is
     * the one every instance uses.
     */
    public TileMap(GameEngine owner, int screenW, int screenH) {
        screenWidth = 240;
        screenHeight = 320;
        resetCamera(0, 0);
        this.owner = owner;
    }

    /**
     * While layers is null, paint queues nothing at all.
     */
    public static void clearCache() {
        layers = null;
        layerFlags = null;
        layerNames = null;
        System.gc();
    }

    /**
     * Slots 0 to 7 are Codec handles; slot 7 holding the text "null" means no enemy names,
     * otherwise it is a comma-separated list.
     */
    public final void readHeader(short[] header) {
        typeId = (byte) Codec.getInt(header[0]);
        name = Codec.getString(header[1]);
        mapData = Codec.getString(header[2]);
        tableKey = Codec.getString(header[3]);
        battleBackground = (short) Codec.getInt(header[4]);
        mobLevel = (byte) Codec.getInt(header[5]);
        enemyIds = Codec.getShortArray(header[6]);
        if (Codec.getString(header[7]).equals("null")) {
            enemyNames = null;
        } else {
            enemyNames = Codec.split(Codec.getString(header[7]), ",");
        }

    }

    /**
     * The order matters: layerCount and layerNames only exist after loadLayers, and the sheet for
     * layer i is loaded as sheet i + 1.
     */
    public final void setupMap() {
        clearCache();
        tileWidth = 16;
        tileHeight = 16;
        // With a 240-pixel width and 16-pixel tiles this gives 240 - 0 + 32 = 272, one spare tile
        // on each side; the height gives 352.
        mapPixelW = screenWidth - screenWidth % tileWidth + (tileWidth << 1);
        mapPixelH = screenHeight - screenHeight % tileHeight + (tileHeight << 1);
        Image.createImage(mapPixelW, mapPixelH);
        activeEntities = null;
        halfViewW = screenWidth / 2;
        halfViewH = screenHeight / 2 + 20;
        loadLayers(mapData);
        for (int i = 0; i < layerCount; i++) {
            GameGraphics.loadSheet(layerNames[i], i + 1);
        }
        activeEntities = null;
        activeEntities = GameEngine.loadNpcFile(tableKey);
    }

    /**
     * Format: an unsigned layer count, then per layer unsigned column and row counts, tile width
     * and height bytes, columns times rows cell bytes, a short tile count, and per tile a
     * length-prefixed name and a short flag word. On an IOException the message is printed and the
     * arrays stay partly filled.
     */
    private static void loadLayers(String resourceName) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameGraphics.getMapData(resourceName)));
        try {
            layers = new byte[layerCount = toUnsigned(in.readByte())][];
            layerFlags = new short[layerCount][];
            layerNames = new String[layerCount][];
            for (int layer = 0; layer < layerCount; ++layer) {
                mapDims[0] = toUnsigned(in.readByte());
                mapDims[1] = toUnsigned(in.readByte());
                tileWidth = in.readByte();
                tileHeight = in.readByte();
                int cellCount = mapDims[0] * mapDims[1];
                layers[layer] = new byte[cellCount];
                in.read(layers[layer]);
                short tileCount = in.readShort();
                layerNames[layer] = new String[tileCount];
                layerFlags[layer] = new short[tileCount];

                for (int tile = 0; tile < tileCount; tile++) {
                    byte[] nameBytes = new byte[in.readByte()];
                    in.read(nameBytes);
                    layerNames[layer][tile] = new String(nameBytes);
                    layerFlags[layer][tile] = in.readShort();
                }
            }
            in.close();
        } catch (IOException e) {
            System.out.println("************* Read Map Error !!! ******************");
        }
    }

    public final void paint(Graphics graphics) {
        if (layers != null) {
            if (inBattle) {
                switch (battleMode) {
                    case 0:
                        owner.renderMenu(graphics, camX, camY, 2000);
                        break;
                    case 1:
                        owner.renderOther(graphics, camX, camY, 2000);
                        break;
                    case 2:
                        GameEngine.drawBanner(0, 2000);
                        GameGraphics.addImage(64, camX, camY, 20, (byte) 0, 2000);
                }
            } else {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (!hidden) {
                    // Example: camX 40, camY 100 and 20 rows give column 2, row 6 and first cell 2
                    // * 20 + 6 = 46.
                    int startCol = camX / tileWidth;
                    int startRow = camY / tileHeight;
                    // cells are stored column by column
                    int startCell = startCol * mapDims[1] + startRow;
                    // 240 / 16 + 2 = 17 columns and 320 / 16 + 2 = 22 rows, so tiles cut by both
                    // screen edges are covered.
                    int colsVisible = screenWidth / tileWidth + 2;
                    int rowsVisible = screenHeight / tileHeight + 2;

                    for (int col = 0; col < colsVisible; ++col) {
                        int colStart;
                        for (int cell = colStart = startCell + col * mapDims[1]; cell < colStart + rowsVisible; ++cell) {
                            // Cells past either end of the layer array are skipped rather than
                            // read.
                            if (cell < layers[0].length && cell >= 0) {
                                int tileX = cell / mapDims[1] * tileHeight;
                                int tileY = cell % mapDims[1] * tileWidth;

                                for (int layer = 0; layer < layerCount; ++layer) {
                                    // Six index bits allow up to 64 tiles per layer table.
                                    int tileIndex = layers[layer][cell] & 0x3f;
                                    int kind;
                                    // A cell byte of -1 yields kind -1 and is treated as empty, so
                                    // nothing is drawn for it.
                                    if ((kind = layerFlagKind(layers[layer][cell], layer)) != -1) {
                                        // Layer 0 and unflagged tiles get depth 0, behind
                                        // everything; an upper-layer tile with flag bit 14 sorts
                                        // by its y like an entity, e.g. tileY 64 gives 126 when
                                        // the tile below is also flagged and 110 otherwise.
                                        int depth = 0;
                                        if (layer != 0) {
                                            switch (kind) {
                                                case 1:
                                                    if (cell + 1 < layers[0].length && cell + 1 >= 0 && layerFlagKind(layers[layer][cell + 1], layer) == 1) {
                                                        depth = tileY + 30 + 48;
                                                    } else {
                                                        depth = tileY + 30 + 32;
                                                    }
                                            }
                                        }

                                        // the top two bits of a cell hold the tile's transform
                                        GameGraphics.addSprite(tileIndex + 300 * (layer + 1), tileX, tileY, 0, 0, tileWidth, tileHeight, 20, (byte) (layers[layer][cell] >> 6 & 3), depth);
                                    }
                                }
                            }
                        }
                    }
                }

                if (!hidden && activeEntities != null) {
                    for (int i = 0; i < activeEntities.length; i++) {
                        // Entries whose id has no row in entities are skipped.
                        short entityId = activeEntities[i][0];
                        short posX = activeEntities[i][1];
                        short posY = activeEntities[i][2];
                        byte transform = (byte) activeEntities[i][3];
                        int entityIndex;
                        if ((entityIndex = this.findEntityIndex(entityId)) != -1) {
                            int offsetX = entities[entityIndex][2];
                            int offsetY = entities[entityIndex][3];
                            short imageId = entities[entityIndex][1];
                            short depthMode = entities[entityIndex][6];
                            // Depth mode -2 gives 21, -1 gives 22, 0 gives y + 30, 1 gives 2000 so
                            // it draws over everything, 2 gives y + 78, and any other mode keeps
                            // plain y.
                            short depth = posY;
                            switch (depthMode) {
                                case -2:
                                    depth = 21;
                                    break;
                                case -1:
                                    depth = 22;
                                    break;
                                case 0:
                                    depth = (short) (posY + 30);
                                    break;
                                case 1:
                                    depth = 2000;
                                    break;
                                case 2:
                                    depth = (short) (posY + 30 + 48);
                            }

                            // This switch is on the row's position in entities, not its id: row 5
                            // is drawn twice, the second copy 40 pixels right with transform 1,
                            // and rows 8 and 10 always use transform 1.
                            switch (entityIndex) {
                                case 5:
                                    GameGraphics.addImage(imageId, posX + offsetX, posY + offsetY, 36, transform, depth);
                                    GameGraphics.addImage(imageId, posX + offsetX + 40, posY + offsetY, 36, (byte) 1, depth);
                                    break;
                                case 8:
                                case 10:
                                    GameGraphics.addImage(imageId, posX + offsetX, posY + offsetY, 36, (byte) 1, depth);
                                    break;
                                default:
                                    GameGraphics.addImage(imageId, posX + offsetX, posY + offsetY, 36, transform, depth);
                            }
                        }
                    }
                }

                // black out the area around a map smaller than the screen
                int mapW = mapDims[0] * tileWidth;
                int mapH = mapDims[1] * tileHeight;
                // Example: a 10-column map is 160 pixels wide, so marginX is 40 and moveCamera
                // leaves camX at -40; the bars then sit at -40 and 160 in map pixels, covering
                // screen columns 0 to 40 and 200 to 240.
                int marginX = (screenWidth - mapW) / 2;
                int marginY = (screenHeight - mapH) / 2;
                if (marginX > 0) {
                    GameGraphics.addRect((byte) 1, camX, camY, marginX, screenHeight, true, 20, 0, 1111);
                    GameGraphics.addRect((byte) 1, camX + mapW + marginX, camY, marginX, screenHeight, true, 20, 0, 1111);
                }

                if (marginY > 0) {
                    GameGraphics.addRect((byte) 1, camX, camY, screenWidth, marginY, true, 20, 0, 1111);
                    GameGraphics.addRect((byte) 1, camX, camY + mapH + marginY, screenWidth, marginY, true, 20, 0, 1111);
                }

                if (selectedId != -1 && typeId == selectedId) {
                    // The source x steps 0, 17, 34 and repeats, each frame held for two ticks;
                    // depth cursorY + 31 sorts it by its feet.
                    GameGraphics.addSprite(158, cursorX + 1, cursorY, (Clock.frameCount % 6 / 2) * 17, 0, 17, 32, 36, (byte) 0, cursorY + 31);
                }
            }

            // This runs in both map and battle drawing, after the map part.
            if (hidden) {
                GameEngine.drawBanner(0, 20);
            }

            if (showPanelA) {
                if (panelAPos != null) {
                    if (panelAType == 0) {
                        // Clock.frameCount % 4 / 2 alternates frames 0 and 1, each for two ticks.
                        GameGraphics.drawFrameBytes((short) 150, new byte[][]{}, new byte[][]{}, panelAPos[0] - 34, panelAPos[1] + 34, Clock.frameCount % 4 / 2, false, 20);
                    } else {
                        byte[][] clipRects = { { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 } };
                        int frame = Clock.frameCount % 4;
                        byte[][] frameOffsets = { { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } };
                        GameGraphics.addImageData(152, panelAPos[0] - frameOffsets[frame][0], panelAPos[1] - frameOffsets[frame][1], clipRects[frame], 36, (byte) 0, 20);
                    }
                }
            }

            if (showPanelB) {
                if (panelBPos != null) {
                    if (panelBType == 0) {
                        GameGraphics.drawFrameBytes((short) 149, new byte[][]{}, new byte[][]{}, panelBPos[0] - 44, panelBPos[1] + 29, Clock.frameCount % 4 / 2, false, 20);
                    } else {
                        byte[] frameTable = { 0, 0, 0, 0 };
                        byte frame = frameTable[Clock.frameCount % 8 / 2];
                        byte[][] frameOffsets = { { 0, 0 } };
                        GameGraphics.drawFrameBytes((short) 151, new byte[][]{}, new byte[][]{}, panelBPos[0] - frameOffsets[frame][0], panelBPos[1] - frameOffsets[frame][1], frame, false, 20);
                    }
                }
            }
        }

    }

    /**
     * Puts the camera at the map origin.
     */
    public static void resetCamera(int x, int y) {
        camX = 0;
        camY = 0;
    }

    /**
     * Returns the camera x that keeps targetX at halfViewW, limited to 0 through map width minus
     * screen width, or the negative centring offset if the map is narrower than the screen.
     * Example: map 480 wide, targetX 400 gives 400 - 120 = 280, limited to 240.
     */
    public final int clampX(int targetX) {
        short offset = (short) Math.max((short) (targetX - halfViewW), 0);
        int mapW = mapDims[0] * tileWidth;
        targetX = mapW >= screenWidth ? (short) Math.min(offset, mapDims[0] * tileWidth - screenWidth) : (short) ((mapW - screenWidth) / 2);
        return targetX;
    }

    /**
     * Same as clampX for the vertical axis, using halfViewH, so a target sits 20 pixels below
     * screen centre.
     */
    public final int clampY(int targetY) {
        short offset = (short) Math.max((short) (targetY - halfViewH), 0);
        int mapH = mapDims[1] * tileHeight;
        targetY = mapH >= screenHeight ? (short) Math.min(offset, mapDims[1] * tileHeight - screenHeight) : (short) ((mapH - screenHeight) / 2);
        return targetY;
    }

    /**
     * Each axis moves independently, then gets the same limits as clampX and clampY. Example: camX
     * 0, halfViewW 120, targetX 300 gives a gap of 180, so camX becomes 10; once the gap is at
     * most 10 it snaps exactly.
     */
    public final void moveCamera(int targetX, int targetY) {
        // step toward the target by at most scrollSpeed pixels per call
        if (Math.abs(targetX - camX - halfViewW) > scrollSpeed) {
            if (targetX - camX - halfViewW >= scrollSpeed) {
                camX += scrollSpeed;
            } else {
                camX -= scrollSpeed;
            }
        } else {
            camX = (short) (targetX - halfViewW);
        }

        camX = (short) Math.max(camX, 0);
        int mapW = mapDims[0] * tileWidth;
        if (mapW >= screenWidth) {
            camX = (short) Math.min(camX, mapW - screenWidth);
        } else {
            camX = (mapW - screenWidth) / 2;
        }

        if (Math.abs(targetY - camY - halfViewH) > scrollSpeed) {
            if (targetY - camY - halfViewH >= scrollSpeed) {
                camY += scrollSpeed;
            } else {
                camY -= scrollSpeed;
            }
        } else {
            camY = (short) (targetY - halfViewH);
        }

        camY = (short) Math.max(camY, 0);
        int mapH = mapDims[1] * tileHeight;
        if (mapH >= screenHeight) {
            camY = (short) Math.min(camY, mapH - screenHeight);
        } else {
            camY = (mapH - screenHeight) / 2;
        }

        // Arrival is tested against the clamped goal, so a target near a map edge still counts as
        // reached even though the camera cannot centre it.
        if (followingTarget) {
            int goalX = clampX(targetX);
            int goalY = clampY(targetY);
            if (camX == goalX && camY == goalY) {
                followingTarget = false;
                if (listener != null) {
                    // The listener is dropped after this call, so each setListener yields at most
                    // one notification, and only while followingTarget is set.
                    listener.onCameraArrived(listenerArg);
                    listener = null;
                }
            }
        }

    }

    public final void setListener(Codec callback, short arg) {
        listener = callback;
        listenerArg = arg;
    }

    /**
     * Valid x runs from 0 to the left pixel of the last column and valid y from tileHeight - 1 to
     * the map height, exclusive; anything outside is not walkable.
     */
    public final boolean isWalkable(int x, int y) {
        if (x >= 0 && x <= mapDims[0] * tileHeight - tileHeight && y >= tileHeight - 1 && y < mapDims[1] * tileHeight) {
            // the topmost layer with a tile at this point decides
            int layer = layerCount - 1;
            while (layer >= 0) {
                if (tileAt(x, y, layer) == -1) {
                    if (layer == 0) {
                        return false;
                    }

                    layer--;
                    continue;
                }

                if (tileAt(x, y, layer) == -1) {
                    return false;
                }

                return GameGraphics.isBitSet(layerFlags[layer][tileAt(x, y, layer) & 0x3f], (byte) 15);
            }

            return true;
        }

        return false;
    }

    /**
     * Returns -1 for an empty cell, 1 when the tile's flag bit 14 is set and 0 otherwise; masking
     * with 0x3f strips the transform bits before the lookup.
     */
    private static int layerFlagKind(int tile, int layer) {
        if (tile == -1) {
            return -1;
        }
        short[] tileFlags = layerFlags[layer];
        if (GameGraphics.isBitSet(tileFlags[tile & 0x3f], (byte) 14)) {
            return 1;
        }
        return 0;
    }

    /**
     * Cells are column-major: x 40, y 100 with 16-pixel tiles and 20 rows gives cell 2 * 20 + 6 =
     * 46. Out-of-range cells return -1, the same value as an empty cell.
     */
    private static byte tileAt(int x, int y, int layer) {
        int cell = x / tileWidth * mapDims[1] + y / tileHeight;
        return cell >= 0 && cell < layers[layer].length ? layers[layer][cell] : -1;
    }

    /**
     * Example: the byte -1 becomes 255, so counts up to 255 can be stored in one byte.
     */
    private static int toUnsigned(byte value) {
        int result = value;
        if (value < 0) {
            result += 256;
        }

        return result;
    }

    /**
     * Requests GameGraphics image 0, 2 or 4 when the backdrop entry for battleBackground equals
     * that number; any other entry does nothing.
     */
    public final void applyModeState() {
        switch (BattleScreen.backdropImages[battleBackground]) {
            case 0:
                GameGraphics.getImage(0);
                return;
            case 2:
                GameGraphics.getImage(2);
                return;
            case 4:
                GameGraphics.getImage(4);
                break;
            default:
                break;
        }

    }

    /**
     * Linear scan on column 0; the first match wins and -1 means the id is unknown.
     */
    private int findEntityIndex(int entityId) {
        for (int i = 0; i < entities.length; i++) {
            if (this.entities[i][0] == entityId) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns a position in activeEntities, not in entities. The hit box runs from x to x + width
     * - 1 and strictly between y - height and y, rising from the anchor; e.g. anchor (100, 200),
     * width 16, height 32 covers x 100 to 115 and y 169 to 199. Zero width or height is never hit,
     * and the first match in list order wins.
     */
    public final int findEntityAt(int x, int y) {
        if (activeEntities == null) {
            return -1;
        }

        for (int i = 0; i < activeEntities.length; i++) {
            int entityIndex;
            if ((entityIndex = this.findEntityIndex(activeEntities[i][0])) != -1) {
                short width = entities[entityIndex][4];
                short height = entities[entityIndex][5];
                if (width != 0 && height != 0 && x >= activeEntities[i][1] && x < activeEntities[i][1] + width && y < activeEntities[i][2] && y > activeEntities[i][2] - height) {
                    return i;
                }
            }
        }

        return -1;
    }
}
