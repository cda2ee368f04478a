/**
 * One party member or one enemy in battle.
 *
 * Party stats (role i, level L): DataTables.modifierTable[i] holds the level-1 values
 * {maxHp, maxMp, attack, defense, speed, magicDodge, powerRate, fleeRate} and
 * DataTables.typeTable[i] the growth per level {hp, mp, attack, defense, critRate, speed, drainRate}
 * (critRate and drainRate are flat); equipment, passive talents and Clock.fruitBonus are added on top.
 * DataTables.indexTable[i][0][0] is the battle model (2 is role 1's advanced form). Equipment
 * (equipment[slot][0], -1 none; slot 3 the egg) adds its attack, defense, maxHp and maxMp, and for
 * slots 0..2 its points as (code, value) pairs. Enemy stats: a statsTable row is five
 * (base, growth per level) pairs for hp, attack, defense, exp and gold; fighter.dat picks the row.
 */
public final class Player2 {
    static byte maxLevel = 60;

    String name;
    byte role, modelId, level, aiPattern, unitType, state;
    byte[] skills;
    byte[][] skillSlots;
    byte[][] equipment;
    int hp, maxHp;
    short mp, maxMp, sp, maxSp, attack, speed;
    int exp, expToNext, gold;
    int defense, hitBonus, magicDodge, physicalDodge, critRate, powerRate, chaseRate, counterRate, fleeRate,
        drainRate, healBonus, hpRegen, mpRegen, spRegen, poisonResist, stunResist, statusPower, statusDefense,
        mpCostCut, spCostCut, damageTrail;
    short[][] statuses = new short[8][2];
    int[] damage;
    int frame;
    byte[] frames = FRAMES[0];
    int posX, posY, homeX, homeY;
    boolean isEnemy, acted, critical, hit;

    // where the unit is walking to
    private int destX, destY;
    // image index of the placeholder body, and the sprite type it was looked up for
    private int image = -1, imageType = -1;

    // castable skills each role starts with (skill.dat ids)
    private static final byte[][] ROLE_SKILLS = { { 1, 2, 3, 4 }, { 6, 7, 8, 9 }, { 16, 17, 18, 19 } };

    // frame count of each state: 0 idle, 1 cast, 2 hurt, 3 spare, 4 down, 5..9 attacks
    // (6 the way back, 7 dodge/flee), 10, 11 spare, 12 charge
    private static final byte[][] FRAMES = {
        frameList(8), frameList(10), frameList(6), frameList(8), frameList(1), frameList(10),
        frameList(6), frameList(14), frameList(12), frameList(12), frameList(8), frameList(8),
        frameList(8)
    };

    // dodge / flee hop, x offset per frame
    private static final byte[] HOP = { 0, 6, 12, 18, 22, 24, 24, 24, 24, 22, 18, 12, 6, 0 };

    public Player2(GameEngine game) {
        equipment = emptyEquipment();
    }

    /**
     * Each list is 0..n-1, so frame and picture index agree.
     */
    private static byte[] frameList(int n) {
        byte[] f = new byte[n];
        for (int i = 0; i < n; i++) f[i] = (byte) i;
        return f;
    }

    private static byte[][] emptyEquipment() {
        byte[][] e = new byte[4][2];
        for (int i = 0; i < 4; i++) e[i][0] = e[i][1] = -1;
        return e;
    }

    /** Accessory egg slot i: gives its wearer the egg skills whose talent is learnt (no message). */
    static void updateSlot(int i) {
        if (GameEngine.players == null || GameEngine.equipTable == null || GameEngine.talentTable == null
                || GameEngine.accessorySlots == null || GameEngine.eggTalentLevels == null
                || i < 0 || i >= GameEngine.accessorySlots.length || GameEngine.accessorySlots[i] < 0)
            return;
        // Eggs are the last five equip records: slot value k names record equipTable.length - 5 +
        // k, so with 40 records a slot holding 2 names record 37.
        int id = GameEngine.accessorySlots[i] + GameEngine.equipTable.length - 5;
        if (id < 0 || id >= GameEngine.equipTable.length || GameEngine.equipTable[id].points == null)
            return;
        short[] points = GameEngine.equipTable[id].points;
        // Only players whose slot 3 holds this very egg gain skills. Skills are only ever added
        // here, never taken away, and addSkill drops repeats.
        for (int k = 0; k < GameEngine.players.length; k++) {
            Player2 p = GameEngine.players[k];
            if (p == null || p.equipment == null || p.equipment.length < 4 || p.equipment[3] == null
                    || p.equipment[3].length == 0 || p.equipment[3][0] != id)
                continue;
            // Entry 0 of an egg's points is skipped; the entries from 1 on are read as talent ids.
            for (int j = 1; j < points.length; j++) {
                // Talent t sits at row (t - 16) / 4, column (t - 16) % 4 of eggTalentLevels:
                // talent 23 is row 1, column 3. Ids below 16 are skipped, and a talent counts only
                // once its entry is non-zero.
                int t = points[j], row = (t - 16) / 4;
                if (t < 16 || t >= GameEngine.talentTable.length || row >= GameEngine.eggTalentLevels.length
                        || GameEngine.eggTalentLevels[row] == null || GameEngine.eggTalentLevels[row].length <= (t - 16) % 4
                        || GameEngine.eggTalentLevels[row][(t - 16) % 4] == 0)
                    continue;
                p.addSkill(GameEngine.talentTable[t].skillId);
            }
        }
    }

    /**
     * Ids outside skillTable and ids already known are ignored; otherwise the array grows by one,
     * keeping the order learnt.
     */
    private void addSkill(byte id) {
        if (GameEngine.skillTable == null || id < 0 || id >= GameEngine.skillTable.length)
            return;
        int n = skills == null ? 0 : skills.length;
        for (int i = 0; i < n; i++)
            if (skills[i] == id) return;
        byte[] next = new byte[n + 1];
        for (int i = 0; i < n; i++) next[i] = skills[i];
        next[n] = id;
        skills = next;
    }

    /** A party member at level 1. */
    void setup(byte i) {
        role = i;
        name = DataTables.labels[i];
        isEnemy = false;
        unitType = 0;
        aiPattern = 0;
        level = 1;
        exp = 0;
        gold = 0;
        // Roles past the table wrap round; each starting skill also fills a slot at level 1.
        byte[] list = ROLE_SKILLS[i % ROLE_SKILLS.length];
        skills = new byte[list.length];
        skillSlots = new byte[list.length][2];
        for (int k = 0; k < list.length; k++) {
            skills[k] = list[k];
            skillSlots[k][0] = list[k];
            skillSlots[k][1] = 1;
        }
        equipment = emptyEquipment();
        statuses = new short[8][2];
        damage = null;
        damageTrail = 0;
        // Must come before the refill, so hp and mp take the level-1 maxima.
        recalculate();
        hp = maxHp;
        mp = maxMp;
        sp = 0;
        setState((byte) 0);
    }

    /**
     * Returns dflt when the table, the row or the column is absent.
     */
    private static int cell(short[][] t, int row, int col, int dflt) {
        if (t == null || row < 0 || row >= t.length || t[row] == null || col >= t[row].length) return dflt;
        return t[row][col];
    }

    /** Max stats and rates from level, growth, equipment, passive talents and fruit; hp, mp and sp stay within them. */
    void recalculate() {
        if (isEnemy) {
            clampPoints();
            return;
        }
        // The role is folded into typeTable's range, so a negative or large role still finds a
        // row; l is the levels gained, 0 at level 1.
        int r = role < 0 ? 0 : role % DataTables.typeTable.length;
        byte[] grow = DataTables.typeTable[r];
        int l = Math.max(1, level) - 1;
        // bonus codes 0..22 as GameEngine.buffDescription names them; 23, 24 are hp and mp percents
        int[] b = new int[25];
        // Level-1 base plus growth per level gained: base 600 with growth 30 at level 5 gives 600
        // + 30 * 4 = 720. A missing modifierTable cell gives the default shown.
        int hpMax = cell(DataTables.modifierTable, r, 0, 600) + grow[0] * l;
        int mpMax = cell(DataTables.modifierTable, r, 1, 600) + grow[1] * l;
        int atk = cell(DataTables.modifierTable, r, 2, 20) + grow[2] * l;
        int def = cell(DataTables.modifierTable, r, 3, 20) + grow[3] * l;
        int spd = cell(DataTables.modifierTable, r, 4, 10) + grow[5] * l;
        b[9] = cell(DataTables.modifierTable, r, 5, 10);
        b[7] = cell(DataTables.modifierTable, r, 6, 200);
        b[18] = cell(DataTables.modifierTable, r, 7, 30);
        // Crit and drain rates take the growth row's value as it stands, not scaled by level.
        b[6] = grow[4];
        b[8] = grow[6];
        modelId = DataTables.indexTable[r][0][0];
        if (role == 1 && GameEngine.advanced) {
            // the advanced form: its own model, a fifth more attack and mp
            modelId = 2;
            atk += atk / 5;
            mpMax += mpMax / 5;
        }
        if (equipment != null && GameEngine.equipTable != null) {
            for (int s = 0; s < equipment.length && s < 4; s++) {
                int e = equipment[s] == null ? -1 : equipment[s][0];
                if (e < 0 || e >= GameEngine.equipTable.length) continue;
                SpriteDef d = GameEngine.equipTable[e];
                atk += d.attack;
                def += d.defense;
                hpMax += d.maxHp;
                mpMax += d.maxMp;
                // an egg's points are its skills; other gear's points are bonus pairs (code, value)
                if (s == 3 || d.points == null) continue;
                for (int k = 0; k + 1 < d.points.length; k += 2)
                    if (d.points[k] >= 0 && d.points[k] <= 22) b[d.points[k]] += d.points[k + 1];
            }
        }
        // passive talents: the role's own (advanced form's records for role 1) and the owned weapon eggs'
        if (role >= 0 && role < 3) {
            // Talent records are 0..3 for role 0, 4..7 for role 1 (8..11 in its advanced form) and
            // 12..15 for role 2. The learnt level is always read at the base id, so both forms of
            // role 1 share levels.
            int first = role == 0 ? 0 : role == 1 ? 4 : 12;
            for (int k = 0; k < 4; k++) {
                int id = first + k;
                byte[] lv = Clock.roleTalentLevels;
                addTalent(b, role == 1 && GameEngine.advanced ? id + 4 : id, lv != null && id < lv.length ? lv[id] : 0);
            }
        }
        byte[] weapons = GameEngine.weaponSlots;
        byte[][] levels = GameEngine.eggTalentLevels;
        for (int i = 0; weapons != null && levels != null && i < weapons.length; i++) {
            for (int k = 0; weapons[i] >= 0 && k < 4; k++) {
                // Weapon egg w owns talents 36 + 4w to 39 + 4w; w = 0 reads eggTalentLevels row 5,
                // columns 0..3. A negative slot adds nothing.
                int id = 36 + weapons[i] * 4 + k, row = (id - 16) / 4;
                if (row < levels.length && levels[row] != null && levels[row].length > (id - 16) % 4)
                    addTalent(b, id, levels[row][(id - 16) % 4]);
            }
        }
        // The percent is taken on the value before the flat bonus: 1000 hp with +50 flat and +10%
        // gives 1000 + 50 + 100 = 1150.
        hpMax += b[0] + hpMax * b[23] / 100;
        mpMax += b[1] + mpMax * b[24] / 100;
        // The attack percent scales base, growth and gear attack, but not the fruit bonus added
        // below.
        atk += atk * b[3] / 100;
        def += b[4];
        spd += b[21];
        int spMax = 100 + b[2];
        // fruit bonuses (Clock): attack, maxHp, maxMp, maxSp, defense
        short[][] fruit = Clock.fruitBonus;
        // Fruit is added after every percent, so it is never scaled; a row with fewer than five
        // entries is skipped whole.
        if (fruit != null && role >= 0 && role < fruit.length && fruit[role] != null && fruit[role].length >= 5) {
            atk += fruit[role][0];
            hpMax += fruit[role][1];
            mpMax += fruit[role][2];
            spMax += fruit[role][3];
            def += fruit[role][4];
        }
        hitBonus = b[5];
        critRate = b[6];
        powerRate = b[7];
        drainRate = b[8];
        magicDodge = b[9];
        physicalDodge = b[10];
        poisonResist = b[11];
        stunResist = b[12];
        chaseRate = b[13];
        counterRate = b[14];
        hpRegen = b[15];
        mpRegen = b[16];
        spRegen = b[17];
        fleeRate = b[18];
        healBonus = b[19];
        mpCostCut = b[20];
        spCostCut = b[22];
        statusPower = statusDefense = 0;
        // The short fields are clamped to 1..32000 before the cast, so a large sum cannot wrap
        // negative; maxHp is an int and keeps only the floor of 1.
        maxHp = Math.max(1, hpMax);
        maxMp = (short) Math.min(32000, Math.max(1, mpMax));
        maxSp = (short) Math.min(32000, Math.max(1, spMax));
        attack = (short) Math.min(32000, Math.max(1, atk));
        defense = Math.max(0, def);
        speed = (short) Math.min(32000, Math.max(1, spd));
        expToNext = GameEngine.expForLevel(Math.max(1, level));
        // Current hp, mp and sp only shrink to fit the new maxima; a raised maximum does not
        // refill them.
        clampPoints();
    }

    /** Adds a learnt passive talent (talent.dat passive != 0): its levelEffects hold (code, value) pairs per level. */
    private static void addTalent(int[] b, int id, int level) {
        if (level <= 0 || GameEngine.talentTable == null || id < 0 || id >= GameEngine.talentTable.length) return;
        ProfileRecord rec = GameEngine.talentTable[id];
        if (rec == null || rec.passive == 0 || rec.levelEffects == null || rec.maxLevel <= 0) return;
        String[] parts = Codec.split(rec.levelEffects, ",");
        // Each level owns parts.length / maxLevel entries: 12 parts over maxLevel 3 give 4 per
        // level, so level 2 reads pairs (4, 5) and (6, 7). A level above maxLevel reads the last
        // block.
        int half = parts.length / rec.maxLevel;
        int offset = half * (Math.min(level, rec.maxLevel) - 1);
        for (int i = offset; i + 1 < offset + half && i + 1 < parts.length; i += 2) {
            int code = Codec.parseInt(parts[i]), value = Codec.parseInt(parts[i + 1]);
            // talents raise max hp and mp by a percent (codes 0, 1), the rest as gear does
            if (code == 0 || code == 1) b[23 + code] += value;
            else if (code > 1 && code <= 22) b[code] += value;
        }
    }

    /**
     * Lowers only; values already under their maximum, negatives included, are left as they are.
     */
    private void clampPoints() {
        hp = Math.min(hp, maxHp);
        mp = (short) Math.min(mp, maxMp);
        sp = (short) Math.min(sp, maxSp);
    }

    /** At every scene load: a member at 0 HP gets 1 HP back, statuses and sp are cleared. */
    void refresh() {
        if (hp <= 0) hp = 1;
        clampPoints();
        statuses = new short[8][2];
        sp = 0;
        damage = null;
        damageTrail = 0;
        acted = critical = hit = false;
        setState((byte) 0);
        // Position and walk target both snap home, so the unit does not walk in from where it last
        // stood.
        posX = destX = homeX;
        posY = destY = homeY;
    }

    void resetEffects() {
        statuses = new short[8][2];
    }

    void setLevel(byte l) {
        // Clamped to 1..maxLevel; hp and mp are refilled to the new maxima.
        level = (byte) Math.max(1, Math.min(l, maxLevel));
        expToNext = GameEngine.expForLevel(level);
        recalculate();
        hp = maxHp;
        mp = maxMp;
    }

    /**
     * An enemy from fighter.dat row id. strength is a percent for hp and attack (100 as
     * listed, 0 or less counts as 100); level scales the statsTable row the fighter names.
     */
    void init(byte id, byte strength, String name, byte level) {
        this.name = name;
        this.level = level;
        isEnemy = true;
        role = -1;
        // A missing fighter row falls back to model 0, pattern 0, 100 percent scaling, speed 10,
        // stats row 0, crit 5 and no flags.
        short[] f = DataTables.shortTable != null && id >= 0 && id < DataTables.shortTable.length
                ? DataTables.shortTable[id] : new short[] { 0, 0, 100, 100, 100, 10, 0, 100, 5, 0 };
        byte[] list = DataTables.byteRowTable != null && id >= 0 && id < DataTables.byteRowTable.length
                ? DataTables.byteRowTable[id] : null;
        if (list == null || list.length == 0) list = new byte[] { 20 };
        skills = new byte[list.length];
        for (int i = 0; i < list.length; i++) skills[i] = list[i];
        skillSlots = new byte[0][2];
        equipment = emptyEquipment();
        modelId = (byte) f[0];
        aiPattern = (byte) f[1];
        int row = Math.max(0, Math.min(f[6], DataTables.statsTable.length - 1));
        int[] t = DataTables.statsTable[row];
        int l = Math.max(1, level);
        int pct = strength <= 0 ? 100 : strength;
        // Each step truncates: row (50, 10) at level 3 with f[2] = 100 and strength 150 gives (50
        // + 30) * 100 / 100 * 150 / 100 = 120. Strength is a byte, so 127 is the largest boost.
        maxHp = Math.max(1, (t[0] + t[1] * l) * f[2] / 100 * pct / 100);
        attack = (short) Math.min(32000, Math.max(1, (t[2] + t[3] * l) * f[3] / 100 * pct / 100));
        // Defense, exp and gold take no strength; exp and gold share the f[7] percent.
        defense = Math.max(0, (t[4] + t[5] * l) * f[4] / 100);
        exp = Math.max(0, (t[6] + t[7] * l) * f[7] / 100);
        gold = Math.max(0, (t[8] + t[9] * l) * f[7] / 100);
        speed = (short) Math.min(32000, Math.max(1, f[5] + l));
        critRate = f[8];
        int flags = f[9];
        // Flag bits: 0 sets unit type 1, 1 counter 20, 2 chase 20, 3 poison resist 100, 4 stun
        // resist 100.
        unitType = (byte) (GameGraphics.isBitSet(flags, 0) ? 1 : 0);
        counterRate = GameGraphics.isBitSet(flags, 1) ? 20 : 0;
        chaseRate = GameGraphics.isBitSet(flags, 2) ? 20 : 0;
        poisonResist = GameGraphics.isBitSet(flags, 3) ? 100 : 0;
        stunResist = GameGraphics.isBitSet(flags, 4) ? 100 : 0;
        powerRate = 150;
        hitBonus = magicDodge = physicalDodge = fleeRate = drainRate = healBonus = 0;
        hpRegen = mpRegen = spRegen = statusPower = statusDefense = mpCostCut = spCostCut = 0;
        maxMp = 100;
        maxSp = 100;
        hp = maxHp;
        mp = maxMp;
        sp = 0;
        expToNext = 0;
        statuses = new short[8][2];
        damage = null;
        damageTrail = 0;
        setState((byte) 0);
    }

    /** An absolute target, or (|x|, |y| <= 30) a knock-back offset pushed away from the other side. */
    void moveTo(int x, int y) {
        // Any target within 30 on both axes is read as an offset, so an absolute spot that near
        // the origin is never reached. Enemies get x mirrored so the push points away from the
        // party.
        if (x >= -30 && x <= 30 && y >= -30 && y <= 30) {
            destX = posX + (isEnemy ? -x : x);
            destY = posY + y;
        } else {
            destX = x;
            destY = y;
        }
    }

    void setState(byte s) {
        // a revive (applyEffect 1 sets state 0 on a downed unit) brings back the skill's percent
        if (s == 0 && state == 4 && hp <= 0) {
            SpriteInfo2 skill = GameEngine.instance == null || GameEngine.instance.battle == null
                    ? null : GameEngine.instance.battle.currentSkill;
            int pct = skill != null && skill.effectId == 1 ? skill.power : 0;
            hp = Math.max(1, Math.min(maxHp, maxHp * pct / 100));
        }
        state = s;
        frame = 0;
        frames = s >= 0 && s < FRAMES.length ? FRAMES[s] : FRAMES[0];
        // The way back heads home; cast, hurt, hop and charge hold their spot.
        if (s == 6) {
            destX = homeX;
            destY = homeY;
        } else if (s == 1 || s == 2 || s == 7 || s == 12) {
            destX = posX;
            destY = posY;
        }
    }

    /** True while BattleScreen is playing this unit's action. */
    private boolean isActor() {
        BattleScreen b = GameEngine.instance == null ? null : GameEngine.instance.battle;
        if (b == null) return false;
        int i = b.currentIndex;
        // currentIndex 0..9 are party units; 10 and above are enemies at index - 10.
        Player2[] side = i < 10 ? b.playerUnits : b.enemyUnits;
        if (i >= 10) i -= 10;
        return side != null && i >= 0 && i < side.length && side[i] == this;
    }

    /** One battle frame: the animation, the walk, and the end of a state. */
    void update() {
        if (BattleScreen.paused || Codec.busy) return;
        // An idle unit's walk target is reset home every frame.
        if (state == 0) {
            destX = homeX;
            destY = homeY;
        }
        if (state == 7) {
            // The hop is set from home rather than walked. frame is capped at HOP's last entry,
            // and HOP is 14 long like state 7's frame list.
            int f = Math.min(frame, HOP.length - 1);
            posX = homeX + (isEnemy ? -HOP[f] : HOP[f]);
            posY = homeY;
        } else {
            posX = step(posX, destX);
            posY = step(posY, destY);
        }
        if (++frame < frames.length) return;
        switch (state) {
            case 1:
            case 4:
                // Cast and down hold their last frame until setState moves them on.
                frame = frames.length - 1;
                break;
            case 2:
                setState(hp > 0 ? (byte) 0 : (byte) 4);
                break;
            case 5:
            case 8:
            case 9:
            case 12:
                // the action goes on (BattleScreen waits at phase 0 for this)
                if (isActor() && BattleScreen.phase == 0) {
                    // Held on the last frame, so this branch runs again every frame, bumping the
                    // counter each time, until the phase moves on.
                    frame = frames.length - 1;
                    GameEngine.bumpCounter();
                } else
                    setState((byte) 0);
                break;
            case 6:
                posX = destX = homeX;
                posY = destY = homeY;
                setState((byte) 0);
                // The unit is snapped home first; the counter is bumped only for the acting unit
                // in phase 1.
                if (isActor() && BattleScreen.phase == 1) GameEngine.bumpCounter();
                break;
            case 7:
                setState((byte) 0);
                break;
            default:
                // Idle and the spare states loop.
                frame = 0;
                break;
        }
    }

    private static int step(int from, int to) {
        int d = to - from;
        // Halves the gap each frame and jumps the last 2 pixels: 0 to 100 goes 50, 75, 87, 93, 96,
        // 98, 100.
        if (d >= -2 && d <= 2) return to;
        return from + d / 2;
    }

    /** A placeholder body (party mirrored), depth posY + 30; a downed unit lies dim. */
    void draw() {
        // Enemy models map to sprite types 20..39. The lookup runs only when the type changes, and
        // falls back to image 240 when nothing is found.
        int type = isEnemy ? 20 + modelId % 20 : modelId;
        if (type != imageType) {
            imageType = type;
            image = GameEngine.findSpriteIndex("" + type);
            if (image < 0) image = 240;
        }
        int depth = posY + 30;
        byte flip = isEnemy ? (byte) 0 : (byte) 1;
        // The shadow sits one depth step below the body.
        GameEngine.drawEffect(posX, posY + 24, 32, 8, 0x202020, depth - 1);
        if (state == 4) {
            GameGraphics.addSprite(image, posX, posY + 26, 0, 0, 52, 16, 33, flip, depth);
            GameGraphics.addRect((byte) 1, posX - 26, posY + 10, 51, 15, false, 20, 0x303030, depth);
            return;
        }
        int dx = 0, dir = isEnemy ? 1 : -1;
        // Hurt shakes 3 pixels each way; attack states lunge 6 pixels toward the other side on
        // frames 3..7.
        if (state == 2) dx = frame % 2 == 0 ? 3 : -3;
        else if ((state == 5 || state == 8 || state == 9) && frame >= 3 && frame < 8) dx = 6 * dir;
        GameGraphics.addSprite(image, posX + dx, posY + 24, 0, 0, 28, 56, 33, flip, depth);
        if (state == 1 || state == 12)
            GameGraphics.addRect((byte) 1, posX - 17, posY - 35, 33, 61, false, 20,
                    frame % 2 == 0 ? 0xFFFF80 : 0xFFC040, depth);
        // status marks above the head: poison, stun, hit up, dodge up
        int[] colors = { 0x40C040, 0xFFFF40, 0xFF8040, 0x4080FF };
        int n = 0;
        // Only status entries 2..5 get a mark; shown marks pack to the left with no gaps.
        for (int i = 2; i <= 5; i++) {
            if (statuses != null && statuses[i][0] > 0) {
                GameGraphics.addRect((byte) 1, posX - 14 + n * 8, posY - 42, 6, 6, true, 20, colors[i - 2], depth);
                n++;
            }
        }
    }
}
