/*
 * Draws short sprite animations ("effects") and retires them when they finish. Each effect is an
 * int array kept in the shared static `entries` list. `add` appends a new effect. Each call to
 * `update` draws every effect at its current animation frame through GameGraphics, runs down its
 * frame timer and removes effects that have finished or whose sprite is not loaded. Effects of
 * types 8, 9, 12, 16 and 18 reuse the sprite and tables of a base type but keep their own timing
 * rows.
 */
import java.util.Vector;

public final class EffectManager {
   /**
    * Static, so each new EffectManager replaces the engine stored by the one before it.
    */
   private static GameEngine source;
   /**
    * Each element is an int[7] laid out as described at add; the list is shared by every caller.
    */
   public static Vector entries = new Vector();

   public EffectManager(GameEngine engine) {
      source = engine;
   }

   /**
    * Walks `entries` by index. After each removal `i` is decremented, so the element that shifted
    * into slot `i` is still visited this pass.
    */
   public static void update() {
      for(int i = 0; i < entries.size(); ++i) {
         int[] effect = (int[])entries.elementAt(i);
         byte spriteType = (byte)effect[3];
         byte effectType = spriteType;
         // Types 8 and 9, 12, 16 and 18 share the images and module and frame tables of 7, 11, 15 and 17.
         // effectType keeps the original type for effectAnimations lookups.
         switch(spriteType) {
         case 8:
         case 9:
            spriteType = 7;
            break;
         case 12:
            spriteType = 11;
            break;
         case 16:
            spriteType = 15;
            break;
         case 18:
            spriteType = 17;
         }

         short spriteIndex;
         // The sprite name comes from the base type, so type 9 looks up "eft7". If that sprite is
         // not found (-1), the effect is dropped without being drawn.
         if ((spriteIndex = GameEngine.findSpriteIndex("eft" + spriteType)) == -1) {
            entries.removeElementAt(i);
            --i;
         } else {
            byte type = effectType;
            int depth = effect[5];
            // Types 4 and 14 always draw at depth 9000, whatever depth was passed to add.
            if (type == 4 || type == 14) {
               depth = 9000;
            }

            // An effectAnimations row gives the image frame, a flip bit and the frame duration in updates.
            // It then gives the x offset when facing is 0, the x offset otherwise, and the y
            // offset; all offsets are negated here.
            byte frame = DataTables.effectAnimations[type][0][effect[2]][0];
            // Facing 1 inverts the table's flip bit with XOR 1, so a table bit of 0 becomes 1; any
            // other facing uses the bit unchanged.
            byte flip = (byte)(effect[4] == 1 ? DataTables.effectAnimations[type][0][effect[2]][1] ^ 1 : DataTables.effectAnimations[type][0][effect[2]][1]);
            // The timer reloads only once it has reached zero or below, and new entries start at
            // 0. With a duration of 3, the timer is loaded as 3, then reads 2, 1 and 0 across
            // three updates, and the frame advances on the third. A duration of 0 or less still
            // shows the frame for one update.
            if (effect[6] <= 0) {
               effect[6] = DataTables.effectAnimations[type][0][effect[2]][2];
            }

            byte offsetX = (byte)(-DataTables.effectAnimations[type][0][effect[2]][3]);
            byte mirroredOffsetX = (byte)(-DataTables.effectAnimations[type][0][effect[2]][4]);
            byte offsetY = (byte)(-DataTables.effectAnimations[type][0][effect[2]][5]);
            // Tables are indexed by the base type, so aliased types draw with their base type's
            // modules and frames.
            byte tableIndex = spriteType;
            // With no module table the whole image is drawn. With a module table but no frame table, one
            // rectangle per frame is used. Otherwise types 22, 19, 49 and 50 use inline layouts,
            // and all other types use their frame table.
            if (DataTables.effectModules[tableIndex] == null) {
               // Whole-image path: the x offset comes from the facing-0 column when facing is 0
               // and from the other column otherwise, as in every branch below.
               GameGraphics.addImage(spriteIndex, effect[0] + (effect[4] == 0 ? offsetX : mirroredOffsetX), effect[1] + offsetY, 36, flip, depth);
            } else if (DataTables.effectFrames[tableIndex] == null) {
               // Type 23 takes its source rectangles from the four-entry inline table, so its
               // frames must lie in 0–3.
               if (tableIndex == 23) {
                  short[][] frameRects = new short[][]{{0, 0, 37, 143}, {37, 0, 35, 144}, {72, 0, 35, 144}, {107, 0, 32, 146}};
                  // the same frame is drawn twice, stacked 130 pixels apart
                  GameGraphics.addImageShorts(spriteIndex, effect[0] + (effect[4] == 0 ? offsetX : mirroredOffsetX), effect[1] + offsetY, frameRects[frame], 36, flip, depth);
                  GameGraphics.addImageShorts(spriteIndex, effect[0] + (effect[4] == 0 ? offsetX : mirroredOffsetX), effect[1] + offsetY - 130, frameRects[frame], 36, flip, depth);
               } else {
                  // The frame's row of the module table is passed as the source data for a single
                  // rectangle.
                  GameGraphics.addImageData(spriteIndex, effect[0] + (effect[4] == 0 ? offsetX : mirroredOffsetX), effect[1] + offsetY, DataTables.effectModules[tableIndex][frame], 36, flip, depth);
               }
            } else if (tableIndex == 22) {
               byte[][] frameData = DataTables.effectModules[tableIndex];
               int xOffset = effect[4] == 0 ? offsetX : mirroredOffsetX;
               // Type 22 pairs an inline table of five frame layouts, chosen by `frame`, with its
               // own module table, so its frames must lie in 0–4.
               GameGraphics.drawFrameMixed(spriteIndex, new short[][]{{10, 19, -41, 38, 0, 11, 68, -41, 22, 0, 14, 19, 0, 19, 0, 13, 0, 0, 87, 0, 13, 87, 0, 0, 1}, {2, 1, 0, 128, 0, 1, 0, -29, 131, 0, 5, 51, -47, 86, 0, 6, 63, -46, 73, 0, 3, 46, -49, 93, 0, 4, 69, -49, 69, 0, 7, 130, -23, 0, 0, 8, 114, -32, 1, 0, 9, 118, -2, 6, 0, 16, 68, -45, 18, 0, 15, 87, -75, 22, 0, 17, 88, -33, 21, 0, 18, 90, -28, 41, 0, 12, 125, -49, 1, 0}, {16, 0, -17, 17, 0, 15, 19, -47, 21, 0, 17, 20, -5, 20, 0, 18, 22, 0, 40, 0, 12, 57, -21, 0, 0}, {16, 17, -17, 0, 1, 12, 0, -21, 57, 1, 15, 21, -47, 19, 1, 17, 20, -5, 20, 1, 18, 40, 0, 22, 1}, {0, 0, 0, 0, 0}}, frameData, effect[0] + xOffset, effect[1] + offsetY, frame, flip != 0, depth);
            } else if (tableIndex == 19) {
               // Type 19's six layouts live in drawAnimation; only the module table is passed from
               // here.
               drawAnimation(spriteIndex, DataTables.effectModules[tableIndex], effect[0] + (effect[4] == 0 ? offsetX : mirroredOffsetX), effect[1] + offsetY, frame, flip != 0, depth);
            } else if (tableIndex == 49) {
               // Type 49 supplies both the five layouts and the six source rectangles inline, so
               // its module table is only checked for null and never read here.
               GameGraphics.drawFrameShorts(spriteIndex, new short[][]{{0, 0, 0, 0, 0}, {1, 0, 0, 0, 0}, {2, 80, 0, 0, 0, 3, 0, 0, 80, 0}, {4, 0, 0, 0, 0}, {5, 0, 0, 0, 0}}, new short[][]{{0, 0, 160, 161}, {161, 2, 160, 159}, {322, 162, 80, 161}, {322, 0, 80, 161}, {0, 162, 160, 161}, {161, 162, 160, 161}}, effect[0] + (effect[4] == 0 ? offsetX : mirroredOffsetX), effect[1] + offsetY, frame, flip != 0, depth);
            } else if (tableIndex == 50) {
               byte[][] frameData = DataTables.effectModules[tableIndex];
               int xOffset = effect[4] == 0 ? offsetX : mirroredOffsetX;
               // Type 50 works like type 22, with five inline layouts paired with its own module
               // table.
               GameGraphics.drawFrameMixed(spriteIndex, new short[][]{{1, 0, -5, 186, 0, 0, 4, -1, 124, 0, 0, 66, 0, 62, 0, 0, 128, 0, 0, 0}, {2, 0, -2, 189, 0, 3, 3, 0, 128, 0, 3, 64, 0, 67, 0, 3, 125, 0, 6, 0, 2, 186, -2, 3, 1, 2, 187, -2, 2, 1, 2, 189, -2, 0, 3}, {5, 0, 0, 130, 0, 5, 61, 0, 69, 0, 5, 122, 0, 8, 0, 1, 183, -2, 4, 0, 1, 187, -2, 0, 1}, {4, 0, -1, 125, 0, 4, 64, 0, 61, 0, 4, 125, 0, 0, 0}, {6, 0, -2, 159, 0, 7, 36, 0, 119, 0, 6, 78, -2, 81, 0, 7, 116, 0, 39, 0, 6, 159, -1, 0, 0}}, frameData, effect[0] + xOffset, effect[1] + offsetY, frame, flip != 0, depth);
            } else {
               // General path: the frame table gives the layout for `frame`, built from the module
               // table's parts.
               GameGraphics.drawFrameBytes(spriteIndex, DataTables.effectFrames[tableIndex], DataTables.effectModules[tableIndex], effect[0] + (effect[4] == 0 ? offsetX : mirroredOffsetX), effect[1] + offsetY, frame, flip != 0, depth);
            }

            // The decrement runs after drawing, so the current frame is shown on the update that
            // runs its timer out.
            --effect[6];
            if (effect[6] <= 0) {
               effect[2]++;
            }

            // The end test uses the effect's own type, not the base type, so an aliased effect can
            // have a different length from its base. The entry is removed right after its last
            // frame has been drawn.
            if (effect[2] >= DataTables.effectAnimations[effectType][0].length) {
               entries.removeElementAt(i);
               --i;
            }
         }
      }

   }

   // entry layout: x, y, frame, type, facing, depth, frame timer
   public static void add(int x, int y, int type, int facing, int depth) {
      // Frame index and timer both start at 0, so the first update loads frame 0's duration from
      // effectAnimations.
      int[] effect = new int[]{x, y, 0, type, facing, depth, 0};
      entries.addElement(effect);
   }

   /**
    * Holds the six inline frame layouts for type 19, selected by `frame` (0–5) and drawn with the
    * module data passed in.
    */
   private static void drawAnimation(short spriteIndex, byte[][] frameData, int x, int y, int frame, boolean flip, int depth) {
      GameGraphics.drawFrameMixed(spriteIndex, new short[][]{{14, 67, -3, 25, 1, 14, 39, -3, 53, 0, 15, 39, -23, 53, 0, 15, 39, -33, 53, 0, 15, 39, -43, 53, 0, 15, 39, -53, 53, 0, 15, 39, -63, 53, 0, 15, 39, -73, 53, 0, 15, 39, -83, 53, 0, 15, 39, -93, 53, 0, 15, 39, -103, 53, 0, 15, 39, -113, 53, 0, 15, 39, -123, 53, 0, 15, 39, -133, 53, 0, 15, 67, -133, 25, 1, 15, 67, -123, 25, 1, 15, 67, -113, 25, 1, 15, 67, -103, 25, 1, 15, 67, -93, 25, 1, 15, 67, -83, 25, 1, 15, 67, -73, 25, 1, 15, 67, -63, 25, 1, 15, 67, -53, 25, 1, 15, 67, -43, 25, 1, 15, 67, -33, 25, 1, 15, 67, -23, 25, 1, 0, 19, -2, 82, 0, 1, 39, 0, 52, 0, 2, 71, 0, 21, 0, 3, 99, -4, 6, 0, 22, 32, -140, 24, 0, 23, 26, -117, 18, 0, 23, 26, -94, 18, 0, 23, 26, -71, 18, 0, 23, 26, -48, 18, 0, 24, 29, -4, 20, 0, 10, 28, -135, 86, 1, 11, 0, -118, 117, 1, 12, 21, -110, 89, 1, 13, 106, -38, 10, 2, 10, 114, -84, 0, 0, 13, 17, -40, 99, 1, 13, 102, -56, 14, 0, 10, 73, -125, 41, 0, 10, 50, -114, 64, 0, 13, 37, -91, 79, 2, 11, 76, -84, 41, 1, 10, 90, -103, 24, 0, 10, 53, -56, 61, 0, 12, 71, -44, 39, 0, 12, 54, -31, 56, 0, 10, 43, -13, 71, 0, 10, 80, -13, 34, 1}, {14, 27, -3, 51, 0, 14, 55, -3, 23, 1, 15, 27, -23, 51, 0, 15, 27, -33, 51, 0, 15, 27, -43, 51, 0, 15, 27, -53, 51, 0, 15, 27, -63, 51, 0, 15, 27, -73, 51, 0, 15, 27, -83, 51, 0, 15, 27, -93, 51, 0, 15, 27, -103, 51, 0, 15, 27, -113, 51, 0, 15, 27, -123, 51, 0, 15, 27, -133, 51, 0, 15, 55, -133, 23, 1, 15, 55, -123, 23, 1, 15, 55, -113, 23, 1, 15, 55, -103, 23, 1, 15, 55, -93, 23, 1, 15, 55, -83, 23, 1, 15, 55, -73, 23, 1, 15, 55, -63, 23, 1, 15, 55, -53, 23, 1, 15, 55, -43, 23, 1, 15, 55, -33, 23, 1, 15, 55, -23, 23, 1, 16, 18, -132, 18, 0, 17, 17, -121, 17, 0, 18, 16, -107, 18, 0, 17, 17, -96, 17, 0, 18, 16, -82, 18, 0, 17, 17, -71, 17, 0, 18, 16, -57, 18, 0, 17, 17, -46, 17, 0, 21, 16, -14, 20, 0, 19, 22, -4, 26, 0, 4, 8, 0, 59, 0, 5, 56, 0, 14, 0, 6, 92, -4, 2, 0, 10, 57, -12, 43, 0, 10, 28, -16, 72, 1, 13, 6, -45, 96, 0, 10, 7, -73, 93, 1, 10, 89, -79, 11, 1, 13, 102, -58, 0, 0, 11, 96, -21, 7, 0, 12, 43, -37, 53, 0, 10, 45, -63, 55, 0, 11, 0, -87, 103, 1, 12, 11, -116, 85, 1, 13, 36, -100, 66, 0, 12, 66, -123, 30, 0, 11, 63, -92, 40, 1, 10, 42, -134, 58, 1}, {14, 29, -9, 58, 0, 14, 57, -9, 30, 1, 15, 29, -29, 58, 0, 15, 29, -39, 58, 0, 15, 29, -49, 58, 0, 15, 29, -59, 58, 0, 15, 29, -69, 58, 0, 15, 29, -79, 58, 0, 15, 29, -89, 58, 0, 15, 29, -99, 58, 0, 15, 29, -109, 58, 0, 15, 29, -119, 58, 0, 15, 29, -129, 58, 0, 15, 29, -139, 58, 0, 15, 57, -139, 30, 1, 15, 57, -129, 30, 1, 15, 57, -119, 30, 1, 15, 57, -109, 30, 1, 15, 57, -99, 30, 1, 15, 57, -89, 30, 1, 15, 57, -79, 30, 1, 15, 57, -69, 30, 1, 15, 57, -59, 30, 1, 15, 57, -49, 30, 1, 15, 57, -39, 30, 1, 15, 57, -29, 30, 1, 20, 23, -149, 24, 0, 17, 22, -138, 21, 0, 18, 21, -124, 22, 0, 17, 22, -113, 21, 0, 18, 21, -99, 22, 0, 17, 22, -88, 21, 0, 18, 21, -74, 22, 0, 17, 22, -63, 21, 0, 24, 21, -25, 23, 0, 7, 14, -7, 70, 0, 8, 51, -6, 28, 0, 9, 87, -8, 7, 0, 10, 4, -83, 105, 1, 12, 18, -103, 87, 1, 10, 109, -55, 0, 0, 13, 111, -33, 0, 0, 13, 0, -23, 111, 1, 10, 32, 0, 77, 1, 11, 104, -8, 8, 0, 10, 64, -4, 45, 0, 11, 46, -92, 66, 1, 11, 57, -64, 55, 1, 10, 72, -80, 37, 1, 12, 41, -39, 64, 0, 10, 62, -22, 47, 0, 10, 76, -109, 33, 0}, {14, 21, -17, 60, 0, 14, 49, -17, 32, 1, 15, 21, -37, 60, 0, 15, 21, -47, 60, 0, 15, 21, -57, 60, 0, 15, 21, -67, 60, 0, 15, 21, -77, 60, 0, 15, 21, -87, 60, 0, 15, 21, -97, 60, 0, 15, 21, -107, 60, 0, 15, 21, -117, 60, 0, 15, 21, -127, 60, 0, 15, 21, -137, 60, 0, 15, 21, -147, 60, 0, 15, 49, -147, 32, 1, 15, 49, -137, 32, 1, 15, 49, -127, 32, 1, 15, 49, -117, 32, 1, 15, 49, -107, 32, 1, 15, 49, -97, 32, 1, 15, 49, -87, 32, 1, 15, 49, -77, 32, 1, 15, 49, -67, 32, 1, 15, 49, -57, 32, 1, 15, 49, -47, 32, 1, 15, 49, -37, 32, 1, 0, 5, -16, 85, 0, 1, 25, -14, 55, 0, 2, 57, -14, 24, 0, 3, 85, -18, 9, 0, 16, 15, -167, 24, 0, 17, 14, -156, 23, 0, 18, 13, -142, 24, 0, 17, 14, -131, 23, 0, 17, 14, -106, 23, 0, 18, 13, -117, 24, 0, 21, 13, -74, 26, 0, 19, 19, -64, 32, 0, 10, 10, -75, 93, 0, 10, 5, -52, 98, 1, 10, 77, -54, 26, 1, 11, 45, -43, 61, 0, 12, 18, -42, 81, 0, 10, 62, -30, 41, 1, 13, 0, -23, 105, 3, 10, 21, -7, 82, 1, 12, 35, 0, 64, 0, 12, 76, -10, 23, 1, 13, 105, -12, 0, 0}, {14, 25, -17, 54, 0, 14, 46, -17, 33, 1, 15, 25, -37, 54, 0, 15, 25, -47, 54, 0, 15, 25, -57, 54, 0, 15, 25, -67, 54, 0, 15, 25, -77, 54, 0, 15, 25, -87, 54, 0, 15, 25, -97, 54, 0, 15, 25, -107, 54, 0, 15, 25, -117, 54, 0, 15, 25, -127, 54, 0, 15, 25, -137, 54, 0, 15, 25, -147, 54, 0, 15, 46, -147, 33, 1, 15, 46, -37, 33, 1, 15, 46, -47, 33, 1, 15, 46, -57, 33, 1, 15, 46, -67, 33, 1, 15, 46, -77, 33, 1, 15, 46, -87, 33, 1, 15, 46, -97, 33, 1, 15, 46, -107, 33, 1, 15, 46, -117, 33, 1, 15, 46, -127, 33, 1, 15, 46, -137, 33, 1, 4, 5, -14, 63, 0, 5, 53, -14, 18, 0, 6, 89, -18, 6, 0, 20, 15, -189, 24, 0, 17, 14, -178, 21, 0, 21, 13, -146, 24, 0, 19, 19, -136, 30, 0, 13, 0, -22, 103, 0, 12, 37, 0, 60, 0, 10, 19, -8, 82, 0, 10, 15, -22, 86, 0, 10, 8, -34, 93, 1, 12, 22, -29, 75, 0, 11, 43, -29, 61, 0, 11, 48, -12, 56, 0, 10, 60, -21, 41, 1, 10, 72, -32, 29, 1, 12, 77, -10, 20, 1, 13, 103, -12, 0, 0}, {25, 40, -4, 44, 0, 25, 40, -14, 44, 0, 25, 40, -24, 44, 0, 25, 40, -34, 44, 0, 25, 40, -44, 44, 0, 25, 40, -54, 44, 0, 25, 40, -64, 44, 0, 25, 40, -74, 44, 0, 25, 40, -84, 44, 0, 25, 40, -94, 44, 0, 25, 40, -104, 44, 0, 25, 40, -114, 44, 0, 25, 40, -124, 44, 0, 25, 40, -134, 44, 0, 25, 40, -144, 44, 0, 25, 40, -154, 44, 0, 25, 40, -164, 44, 0, 25, 40, -174, 44, 0, 25, 40, -184, 44, 0, 20, 12, -189, 17, 0, 17, 11, -178, 14, 0, 24, 10, -141, 16, 0, 7, 3, -1, 63, 0, 8, 40, 0, 21, 0, 9, 76, -2, 0, 0, 10, 65, -16, 26, 1, 13, 90, -10, 3, 0, 12, 35, -3, 52, 0, 10, 20, -10, 71, 1, 10, 0, -15, 91, 3}}, frameData, x, y, frame, flip, depth);
   }
}
