/**
 * One equipment record of equip.dat, filled field by field by GameEngine.loadEquipData.
 */
public final class SpriteDef {
    String label;
    byte kind;
    byte flag;
    short x;
    short y;
    short w;
    short h;
    short[] points;
    short index;

    public SpriteDef(GameEngine engine) {
    }
}
