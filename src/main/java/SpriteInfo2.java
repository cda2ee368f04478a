/**
 * Plain field holder for a named entry's costs, power and offsets; the constructor sets nothing.
 */
public final class SpriteInfo2 {
    byte[] hitFrames;
    byte effectId;
    String name;
    short[] statusEffect;
    short power;
    int flatDamage;
    byte targetType;
    byte effectGfx;
    short mpCost;
    short spCost;
    byte kind;
    byte yOffset;
    byte animType;

    public SpriteInfo2(final GameEngine game) {
    }
}
