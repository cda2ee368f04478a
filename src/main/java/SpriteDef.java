/**
 * One equipment record of equip.dat, filled field by field by GameEngine.loadEquipData.
 */
public final class SpriteDef {
    String label;
    byte role;
    byte slot;
    short attack;
    short defense;
    short maxHp;
    short maxMp;
    /**
     * Slots 0..2 read these as (code, value) pairs; eggs as talent ids.
     */
    short[] points;
    short index;

    public SpriteDef(GameEngine engine) {
    }
}
