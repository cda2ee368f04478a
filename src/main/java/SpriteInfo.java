/**
 * Holds sprite fields. The constructor ignores its engine argument.
 */
public final class SpriteInfo {
   String name;
   byte kind;
   byte row;
   byte col;
   short width;
   short height;
   byte offset;
   short frames;

   public SpriteInfo(GameEngine engine) {
   }
}
