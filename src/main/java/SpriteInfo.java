/**
 * Holds sprite fields. The constructor ignores its engine argument.
 */
public final class SpriteInfo {
   String name;
   byte kind;
   byte targetType;
   byte category;
   short width;
   short height;
   byte effectId;
   short price;

   public SpriteInfo(GameEngine engine) {
   }
}
