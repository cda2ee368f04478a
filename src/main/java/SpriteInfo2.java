public final class SpriteInfo2 {
    byte[] data;
    byte group;
    String name;
    short[] indices;
    short id;
    int tag;
    byte frameWidth;
    byte frameHeight;
    short x;
    short y;
    byte xOffset;
    byte yOffset;
    byte layer;

    public SpriteInfo2(final GameEngine game) {
    }
}
