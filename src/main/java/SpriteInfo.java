/**
 * One item record of item.dat, filled field by field by GameEngine.loadItemData. The constructor ignores its engine argument.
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
