/*
 * Runs a turn-based battle between the party and a group of enemies. setup places both sides and
 * resets their per-battle state. update advances a mode-driven state machine once per tick, draw
 * renders the field plus the overlay for the current mode, and onKey maps key codes to command,
 * target and menu choices. The next actor is the fastest living unit that has not acted; an action
 * flows through loadSkill, chooseTargets and calculateDamage, then mode 6 animates it while
 * applyHits applies the precomputed damage on the skill's hit frames. phase, idleTicks and counter
 * are shared counters whose meaning depends on the current mode, and every turn ends in
 * finishTurn, which returns to mode 1.
 */
import java.util.Vector;

public final class BattleScreen 
{	
	/**
	 * Static although the constructor assigns it, so every instance uses the engine passed to the
	 * most recently constructed one.
	 */
	private static GameEngine game;		
	/**
	 * Shared UI object that owns the panel image and the cursor, row offset and list state read by
	 * the item, skill and shop menus.
	 */
	private Clock display;
	
	/**
	 * Party slots reference GameEngine.players directly, so hp, exp and level changes made here
	 * persist after the battle; enemy units are created fresh by setup.
	 */
	Player2[] playerUnits, enemyUnits;
	/**
	 * Skill being executed; loadSkill copies its targetType into skillId, and calculateDamage and
	 * applyHits read its kind, hit frames and effect fields.
	 */
	public SpriteInfo2 currentSkill;
	/**
	 * Item chosen in the item menu (mode 7); animateItemUse reads its kind, width, height and
	 * effectId.
	 */
	private SpriteInfo currentItem;
	
	/**
	 * Reset to 0 by every setMode. It counts the intro delay in mode 0, is the target cursor in
	 * mode 4, and is the stage number of the result screen in mode 10.
	 */
	static int idleTicks = 0;
	/**
	 * Holds a targeting type (not a skill index): it comes either from loadSkill or from the
	 * selected item's targetType, and it selects the branch in chooseTargets, pickIndex, canSelect
	 * and drawSelection.
	 */
	byte skillId;
	/**
	 * Per-mode step counter, reset to 0 whenever a mode or stage starts; its thresholds (4, 15, 22
	 * in mode 5; 2, 8, 10, 15, 20, 30 in mode 6; 14, 18, 26 for items) sequence each animation.
	 */
	static int phase = 0;
	/**
	 * prevMode keeps the mode that was active before the last setMode, so target selection (mode
	 * 4) knows whether it came from commands, skills or items and where cancel returns.
	 */
	private byte mode = 0, prevMode = 0;
	/**
	 * Outcome written just before switching to screen 14: 0 or 2 from the defeated branch of
	 * updateTurn, 1 after the victory sequence.
	 */
	public static int battleResult;
	
	/**
	 * When true, enemy HP bars are drawn as one bar and the flee command is allowed; when false,
	 * bars are split into thirds and flee only shows a message.
	 */
	static boolean fastMode = true;	
	/**
	 * When set, a wiped-out party does not go to the defeat screen in mode 1 but falls through to
	 * the result mode 10.
	 */
	static boolean flag = false;
	/**
	 * When on, mode 2 skips the command menu and calls autoAttack each tick.
	 */
	private static boolean autoAttackOn;
	/**
	 * Counts full rounds and drives the scripted enemy AI patterns through modulo tests.
	 */
	private static int turnCounter;
	static boolean paused;		
	/**
	 * Rolled once, at frame 1 of the flee animation, and read from frame 9 onward.
	 */
	private static boolean fleeSucceeded = false;
	
	/**
	 * Units hit by the current action; calculateDamage stores a per-hit damage array inside each
	 * of them.
	 */
	private Player2[] targets;
	/**
	 * Counts applyHits calls for the current action and is compared against the skill's hitFrames;
	 * it is reset together with phase when a follow-up or counter attack restarts the animation.
	 */
	private int step;			
	/**
	 * True while the post-action regeneration stages (phases 10 to 30 of mode 6) are running.
	 */
	private boolean busy;
	/**
	 * Set when a follow-up attack starts, so the repeated action can neither chain a second
	 * follow-up nor be countered; it is cleared when regeneration begins.
	 */
	private boolean skipTurn;
	/**
	 * True while a counter attack is animating; finishTurn then restores the countering unit's
	 * acted flag, and regeneration goes to the original attacker held in targets[0].
	 */
	private boolean targetEnded;		
	/**
	 * Slot index within one side; during a counter attack it temporarily holds the original
	 * actor's encoded index.
	 */
	byte selectedIndex;		
	
	/**
	 * Indexed by GameEngine.view.battleBackground to pick the backdrop image.
	 */
	public static final short[] backdropImages = {0, 2, 4};	
	/**
	 * Per-frame offsets for floating numbers and markers: row 0 is x (all zero), row 1 is the rise
	 * in y. An effect is dropped after 12 frames; at frame 5, for example, it sits 15 pixels above
	 * its start.
	 */
	private byte[][] positions = { { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 0, -4, -8, -11, -13, -15, -16, -17, -18, -18, -18, -18 } };		
	/**
	 * Each element is an int[] {value, type, x, y, frame, depthY}; queueEffect adds elements and
	 * draw advances and removes them.
	 */
	private Vector effects = new Vector();
	/**
	 * Selected command in the command bar, kept between 0 and 4 by the key handler and reset by
	 * finishTurn.
	 */
	private static int counter;			
	
	/**
	 * Encodes the acting unit: 0 to 9 means playerUnits[currentIndex], 10 and above means
	 * enemyUnits[currentIndex - 10]; every "< 10" test in this class decides which side is acting.
	 */
	byte currentIndex = 0;
	
	/**
	 * Experience multiplier, recomputed at the start of each result screen: 2 when
	 * SmsPayMenu.isAvailable(1) is false, otherwise 1.
	 */
	private byte bonusMultiplier = 1;
	/**
	 * Multiplier applied to the gold reward when it is awarded and when it is displayed.
	 */
	private byte goldRate = 1;
	/**
	 * Set at the first level-up of a result screen, when the party's previous levels are copied
	 * into savedLevels; showLevelReport uses them and clears the flag.
	 */
	private boolean hasSaved;
	/**
	 * One slot per party position, filled by advanceLevelUp before the first level gain.
	 */
	private byte[] savedLevels = new byte[3];
	/**
	 * Lines shown by drawMessageBox; null means no box and tells the level-up stages to move on.
	 */
	private String[] messages;
	/**
	 * Reset by a key press in mode 10 and advanced by drawMessageBox, where it is capped at 3.
	 */
	private int scrollIndex;
	/**
	 * queue holds the battle-usable bag entries shown in the item menu; queueIndices holds, at the
	 * same position, each entry's index in GameEngine.bagItems, used when consuming the item.
	 */
	private Vector queue, queueIndices;

	/**
	 * Stores the engine in the static field and takes the shared UI object from Clock.instance.
	 */
	public BattleScreen(GameEngine game)
	{
		this.game = game;
		display = Clock.instance;
	}

	/**
	 * Drops both unit arrays and the current skill and item, so setup must run again before update
	 * or draw use this screen.
	 */
	public final void reset()
	{
		playerUnits = null;
		enemyUnits = null;
		currentSkill = null;
		currentItem = null;
	}

	/**
	 * ids index GameEngine.players; only values up to 3 are looked up. Each enemyDefs row passes
	 * its first two bytes to Player2.init, while name and level come from GameEngine tables at the
	 * same slot. Positions are laid out for one to three units per side, then home positions, side
	 * flags, animation state and statuses are reset for the new battle.
	 */
	public final void setup(byte[] ids, byte[][] enemyDefs)
	{
		playerUnits = new Player2[ids.length];
		for (int i = 0; i < ids.length; i++)
		{
			if (ids[i] <= 3)			
				playerUnits[i] = GameEngine.players[ids[i]];
		}

		enemyUnits = new Player2[enemyDefs.length];
		for (int i = 0; i < enemyDefs.length; i++)
		{
			enemyUnits[i] = new Player2(game);
			enemyUnits[i].init(enemyDefs[i][0], enemyDefs[i][1],
					GameEngine.enemyNames[i], GameEngine.enemyLevels[i]);
		}

		// Deactivates the field view for the duration of the battle.
		GameData.fieldActive = false;
		
		// The party stands on the right; with three units the middle one stands 25 pixels further
		// right, giving a wedge. Enemies mirror this on the left.
		switch (playerUnits.length)
		{
			case 1:
				playerUnits[0].posX = TileMap.screenWidth - 65;
				playerUnits[0].posY = 190;
				break;
			
			case 2:
				playerUnits[0].posX = TileMap.screenWidth - 65;
				playerUnits[0].posY = 160;
				playerUnits[1].posX = TileMap.screenWidth - 65;
				playerUnits[1].posY = 225;
				break;
			
			case 3:
				playerUnits[0].posX = TileMap.screenWidth - 65;
				playerUnits[0].posY = 160;
				playerUnits[1].posX = TileMap.screenWidth - 40;
				playerUnits[1].posY = 190;
				playerUnits[2].posX = TileMap.screenWidth - 65;
				playerUnits[2].posY = 225;
				break;
		}

		switch (enemyUnits.length)
		{
			case 1:
				enemyUnits[0].posX = 65;
				enemyUnits[0].posY = 190;
				break;
			
			case 2:
				enemyUnits[0].posX = 65;
				enemyUnits[0].posY = 160;
				enemyUnits[1].posX = 65;
				enemyUnits[1].posY = 225;
				break;
			
			case 3:
				enemyUnits[0].posX = 65;
				enemyUnits[0].posY = 160;
				enemyUnits[1].posX = 40;
				enemyUnits[1].posY = 190;
				enemyUnits[2].posX = 65;
				enemyUnits[2].posY = 225;
				break;
		}

		// The starting position is saved as home so that units can be returned there after moving,
		// as the flee animation does.
		for (int i = 0; i < playerUnits.length; i++)
		{
			playerUnits[i].homeX = playerUnits[i].posX;
			playerUnits[i].homeY = playerUnits[i].posY;
			playerUnits[i].isEnemy = false;
			playerUnits[i].setState((byte) 0);
			// Each party unit starts its idle animation at a random frame.
			playerUnits[i].frame = GameEngine.random(7);
			playerUnits[i].damageTrail = 0;
			playerUnits[i].acted = false;
			clearStatus(playerUnits[i]);
		}

		for (int i = 0; i < enemyUnits.length; i++)
		{
			enemyUnits[i].homeX = enemyUnits[i].posX;
			enemyUnits[i].homeY = enemyUnits[i].posY;
			enemyUnits[i].isEnemy = true;
			enemyUnits[i].setState((byte) 0);
			enemyUnits[i].acted = false;
			clearStatus(enemyUnits[i]);
		}

		// Clears hit, critical and damage on every unit so no stale target data carries into the
		// first action.
		clearTargetFlags();
		clearTargetFlags();
		autoAttackOn = false;
		fleeSucceeded = false;
		TileMap.inBattle = true;
		turnCounter = 0;
		step = 0;
		counter = 0;
	}

	/**
	 * Resets the per-action target data on both sides; finishTurn calls it so that a unit hit in
	 * the previous action is not treated as hit in the next one.
	 */
	private void clearTargetFlags()
	{
		for (int i = 0; i < playerUnits.length; i++)
		{
			playerUnits[i].critical = false;
			playerUnits[i].hit = false;
			playerUnits[i].damage = null;
		}
		for (int i = 0; i < enemyUnits.length; i++)
		{
			enemyUnits[i].critical = false;
			enemyUnits[i].hit = false;
			enemyUnits[i].damage = null;
		}
	}

	/**
	 * Also clears idleTicks, so callers that use idleTicks as a cursor (mode 4) set it after
	 * calling setMode.
	 */
	public final void setMode(byte m)
	{
		idleTicks = 0;
		prevMode = mode;
		mode = m;
	}

	/**
	 * Sets both the skill and its targeting type; chooseTargets and calculateDamage must run after
	 * this, because they read skillId and currentSkill.
	 */
	final void loadSkill(int id)
	{
		currentSkill = GameEngine.skillTable[id];
		skillId = currentSkill.targetType;
	}

	/**
	 * Basic attack skill index for a party unit by role; role 1 switches from skill 5 to 10 once
	 * GameEngine.advanced is set, and unknown roles use 0.
	 */
	private static byte basicAttackSkill(Player2 u)
	{
		switch (u.role)
		{
			case 0:			
				return 0;
			
			case 1:			
				return (byte) (!GameEngine.advanced ? 5 : 10);
			
			case 2:			
				return 15;
			
			case 3:			
				return 10;
			
			default:
				return 0;
		}
	}

	/**
	 * Fills targets from the targeting type and the actor's side. Types 0, 1 and 7 take one unit
	 * on the actor's own side at selectedIndex, 3 takes every living ally, 4 one opponent, 5 up to
	 * two opponents, 6 every living opponent, and 8 every unit on both sides, dead or alive. Other
	 * types leave targets null.
	 */
	final void chooseTargets(int skillId)
	{
		// Cleared first so an unhandled targeting type leaves no stale target list.
		targets = null;
		byte alive;		
		switch (skillId)
		{
			case 7:				
			case 1:				
			case 0:				
				targets = new Player2[1];
				targets[0] = currentIndex < 10 ? playerUnits[selectedIndex]
						: enemyUnits[selectedIndex];
				break;
			
			// Packs the living allies into the array in order. "skipped" counts dead units passed,
			// so each search resumes after the last one taken: with hp [0, 50, 30] the first pass
			// skips slot 0 and takes slot 1, and the second starts at 1 + 1 = 2 and takes slot 2.
			case 3:				
				targets = new Player2[countAlive(currentIndex < 10 ? playerUnits : enemyUnits)];
				byte skipped = 0;
				if (currentIndex < 10)
				{
					for (int i = 0; i < targets.length; i++)
						for (int j = i + skipped; j < playerUnits.length; j++)
							if (playerUnits[j].hp > 0)
							{
								targets[i] = playerUnits[j];
								break;
							}
							else
								skipped++;
				}
				else
				{
					skipped = 0;
					for (int i = 0; i < targets.length; i++)
						for (int j = i + skipped; j < enemyUnits.length; j++)
							if (enemyUnits[j].hp > 0)
							{
								targets[i] = enemyUnits[j];
								break;
							}
							else
								skipped++;
				}
				break;
			
			// Single opposing unit at selectedIndex, for example a party attack on
			// enemyUnits[selectedIndex].
			case 4:				
				targets = new Player2[1];
				targets[0] = currentIndex < 10 ? enemyUnits[selectedIndex]
						: playerUnits[selectedIndex];
				break;
			
			// Two-unit pattern. With one opponent alive, that unit is found by findAliveEnemy.
			// With two alive on a two-unit side both are taken. Otherwise selectedIndex picks the
			// pair: 0 gives slots 0 and 1, 1 gives 1 and 2, and 2 gives the outer slots 0 and 2.
			case 5:				
				alive = countAlive(currentIndex < 10 ? enemyUnits : playerUnits);
				targets = new Player2[alive > 1 ? 2 : 1];
				if (alive == 1)
				{
					selectedIndex = findAliveEnemy(currentIndex < 10, 0);
					targets[0] = currentIndex < 10 ? enemyUnits[selectedIndex]
							: playerUnits[selectedIndex];
				}
				
				else if (alive == 2 && (currentIndex < 10 ? enemyUnits.length == 2 : playerUnits.length == 2))
				{
					targets[0] = currentIndex < 10 ? enemyUnits[0] : playerUnits[0];
					targets[1] = currentIndex < 10 ? enemyUnits[1] : playerUnits[1];
				}
				else
				{
					if (selectedIndex == 0 || selectedIndex == 1)
					{
						targets[0] = currentIndex < 10 ? enemyUnits[selectedIndex]
								: playerUnits[selectedIndex];
						targets[1] = currentIndex < 10 ? enemyUnits[selectedIndex + 1]
								: playerUnits[selectedIndex + 1];
					}
					if (selectedIndex == 2)
					{
						targets[0] = currentIndex < 10 ? enemyUnits[0] : playerUnits[0];
						targets[1] = currentIndex < 10 ? enemyUnits[2] : playerUnits[2];
					}
				}
				break;
			
			// Same packing as the all-allies case, applied to the opposite side.
			case 6:				
				targets = new Player2[countAlive(currentIndex < 10 ? enemyUnits : playerUnits)];
				if (currentIndex < 10)
				{
					skipped = 0;
					for (int i = 0; i < targets.length; i++)
						for (int j = i + skipped; j < enemyUnits.length; j++)
							if (enemyUnits[j].hp > 0)
							{
								targets[i] = enemyUnits[j];
								break;
							}
							else
								skipped++;
				}
				else
				{
					skipped = 0;
					for (int i = 0; i < targets.length; i++)
						for (int j = i + skipped; j < playerUnits.length; j++)
							if (playerUnits[j].hp > 0)
							{
								targets[i] = playerUnits[j];
								break;
							}
							else
								skipped++;
				}
				break;
			
			// Party units fill the front of the array and enemies follow: with 2 party units and 3
			// enemies, targets[2] to targets[4] are enemyUnits[0] to enemyUnits[2].
			case 8:				
				targets = new Player2[playerUnits.length + enemyUnits.length];
				for (int i = 0; i < playerUnits.length; i++)
					targets[i] = playerUnits[i];
				for (int i = playerUnits.length; i < targets.length; i++)
					targets[i] = enemyUnits[i - playerUnits.length];
				break;
		}
	}
	
	/**
	 * Precomputes everything an action will do before its animation starts. Each target gets one
	 * damage value per hit frame plus its hit flag, and the attacker's critical flag is set.
	 * applyHits later consumes these values frame by frame.
	 */
	final void calculateDamage(Player2 attacker)
	{
		for (int i = 0; i < targets.length; i++)
		{
			// The array length equals the number of hit frames, so applyHits can read damage[i] at
			// hitFrames[i].
			targets[i].damage = new int[currentSkill.hitFrames.length];
			
			Player2 t = targets[i];
			// Non-physical kinds hit any living target, and targeting type 7 also hits units that
			// are down.
			if (currentSkill.kind != 1)
			{
				t.hit = t.hp > 0 || skillId == 7;
				attacker.critical = false;
			}
			else
			{
				// a physical hit may miss; the attacker may land a critical hit
				t.hit = (!GameGraphics.chance(5) || t.statuses[3][0] != 0) && t.hp > 0;
				// The critical roll is repeated for every target but stored on the attacker, so
				// with several targets the roll for the last one is what applyHits sees.
				attacker.critical = GameGraphics.chance(attacker.critRate) && t.hit;
			}
			
			SpriteInfo2 skill = currentSkill; 
			
			for (int i2 = 0; i2 < t.damage.length; i2++)
			{
				// Kind 0 deals at least 1 per hit; kinds 1 and 2 use calcDamageEx with true, kind
				// 3 with false; kind 4 keeps the raw calcDamage value, which applyHits adds to hp,
				// so its sign decides between healing and damage.
				switch (skill.kind)
				{
					case 0: 				
						t.damage[i2] = Math.max(GameEngine.calcDamage(attacker, t, skill), 1);
						break;
					case 1: 				
					case 2: 				
						t.damage[i2] = GameEngine.calcDamageEx(attacker, t, skill, true);
						break;  
					case 3: 				
						t.damage[i2] = GameEngine.calcDamageEx(attacker, t, skill, false);
						break;  
					case 4: 				
						t.damage[i2] = GameEngine.calcDamage(attacker, t, skill);                   
						break;
					default:
						t.damage[i2] = 0;
				}  				
			}
		}
	} 

	/**
	 * Skips setState when the unit is already in the requested state, so calling this every tick
	 * does not restart the animation.
	 */
	private static void setUnitState(Player2 unit, byte state)
	{
		if (unit.state != state)
			unit.setState(state);
	}

	/**
	 * Ends the current unit's turn: marks it as acted, returns to mode 1 so the next actor is
	 * chosen, and resets step, phase, counter and all target flags.
	 */
	private void finishTurn(Player2 p)
	{
		boolean prev = p.acted;
		p.acted = true;
		
		setMode((byte) 1);
		step = 0;
		clearTargetFlags();
		phase = 0;
		counter = 0;
		
		// During a counter attack the countering unit keeps its previous acted flag, so countering
		// does not use up its own turn.
		if (targetEnded)
			p.acted = prev;
		targetEnded = false;

		// Moves the guide on to step 10 once any turn has ended.
		if (Clock.guideActive && Clock.guideStep < 10)
			Clock.guideStep = 10;
	}

	private boolean hasNoLivingPlayers()
	{
		for (int i = 0; i < playerUnits.length; i++)
			if (playerUnits[i].hp > 0)
				return false;
		return true;
	}

	/**
	 * Chooses selectedIndex for an enemy action by targeting type. Type 1 picks a random living
	 * enemy slot, type 4 a random living party slot, and type 0 the acting enemy's own slot. The
	 * all-unit types 3, 6 and 8 and any other type use 0, which chooseTargets ignores or reads as
	 * a slot.
	 */
	private byte pickIndex(byte skillType)
	{
		byte index = 0;
		switch (skillType)
		{
			// Rerolls until it hits a living unit, so it depends on at least one living unit being
			// on that side.
			case 1:				
				index = (byte) GameEngine.random(enemyUnits.length - 1);
				while (enemyUnits[index].hp <= 0)
					index = (byte) GameEngine.random(enemyUnits.length - 1);
				break;
			
			case 4:				
				index = (byte) GameEngine.random(playerUnits.length - 1);
				while (playerUnits[index].hp <= 0)
					index = (byte) GameEngine.random(playerUnits.length - 1);
				break;
			
			// currentIndex - 10 converts the encoded actor index back to its enemy slot, for
			// example 11 to 1.
			case 0:				
				index = (byte) (currentIndex - 10);
				break;
			
			case 3:				
			case 6:				
			case 8:				
				index = 0;
				break;
		}
		return index;
	}

	private static byte countAlive(Player2[] units)
	{
		byte count = 0;
		for (int i = 0; i < units.length; i++)
			if (units[i].hp > 0)
				count++;
		return count;
	}

	/**
	 * Horizontal correction, by model id, applied to a melee attacker's destination when the
	 * target is a party unit; models not listed get 0.
	 */
	private static byte modelOffsetX(byte n)
	{
		int offset = 0;
		switch (n)
		{
			case 1:
			case 3:
			case 12:
			case 14:
			case 17:
				offset = -25;
				break;
			
			case 2:
				offset = -35;
				break;
			
			case 0:
				offset = 0;
				break;
			
			case 10:
			case 15:
				offset = -50;
				break;
			
			case 6:
				offset = -40;
				break;
			
			case 4:
			case 5:
			case 18:
				offset = -30;
				break;
			
			case 7:
			case 8:
			case 9:
			case 13:
			case 16:
				offset = -15;
				break;
			
			case 11:
				offset = -20;
				break;
		}
		return (byte) offset;
	}

	/**
	 * Called once per tick during the strike part of an animation; each call is one step. When
	 * step equals hitFrames[i], the i-th damage entry lands on every target; one step later the
	 * hit effect and number appear. step is incremented at the end of every call.
	 */
	private void applyHits(Player2 p)
	{
		for (int i = 0; i < currentSkill.hitFrames.length; i++)
		{
			if (step == currentSkill.hitFrames[i])
			{
				for (int j = 0; j < targets.length; j++)
				{
					// Kind 4 adds the value to hp, capped at maxHp: a positive value heals, and
					// only a negative one triggers the hurt or knock-out handling.
					if (currentSkill.kind == 4)	
					{
						Player2 t = targets[j];
						int dmg = targets[j].damage[i];
						boolean lastHit = i == currentSkill.hitFrames.length - 1;
						
						if (t.hit)
						{
							t.hp += dmg;
							t.hp = Math.min(t.hp, t.maxHp);
							GameEngine.applyEffect(currentSkill.effectId, t);
							if (dmg < 0)
							{
								// A unit is knocked out only on the last hit frame; an earlier hit
								// that drops hp to zero or below only plays the hurt state.
								// Knock-out clears all statuses, and an enemy is also moved a
								// random distance with moveTo.
								if (t.hp <= 0 && lastHit)
								{
									t.hp = 0;
									t.statuses = new short[8][2];
									if (t.state != 4)
									{
										if (t.isEnemy)
											t.moveTo(GameEngine.randomRange(10, 12), GameEngine.random(20)
													* (GameEngine.random(1) == 0 ? -1 : 1));
										t.setState((byte) 4);
									}
								}
								else
									t.setState((byte) 2);	
							}
						}
					}
					else						
					{
						Player2 t = targets [j];
						int dmg = targets[j].damage[i];
						boolean autoHit = p.critical;
						boolean lastHit = i == currentSkill.hitFrames.length - 1;
						
						// A missed target gets the type-6 marker; queueEffect drops zero values,
						// so 1 is passed as the value.
						if (!t.hit)
							queueEffect(1, 6, t.posX, t.posY, t.posY);
						else
						{
							// dealt is capped at the remaining hp, so the damage trail grows only
							// by what was actually lost, while hp itself may go below zero until
							// the checks below.
							int dealt = Math.min(t.hp, dmg);
							t.hp -= dmg;
	
							// The trail is measured in 64ths of the bar: 50 hp lost out of 200 max
							// adds (50 << 6) / 200 = 16 pixels. Units whose unitType is 1 get no
							// trail.
							if (t.unitType != 1)
								t.damageTrail += (dealt << 6) / t.maxHp;
	
							if (autoHit && currentSkill.kind == 1)
								GameEngine.drawBanner(0xff0000, 350);							
						
							if (t.hp <= 0 && lastHit)
							{
								t.hp = 0;
								t.statuses = new short[8][2];
								if (t.state != 4)
								{
									if (t.isEnemy)
										t.moveTo(GameEngine.randomRange(10, 12), GameEngine.random(20)
												* (GameEngine.random(1) == 0 ? -1 : 1));
									t.setState((byte) 4);
								}
							}
							else
								t.setState((byte) 2);
						}
	
						// life drain for the attacker
						if (targets[j].hit && currentSkill.kind == 1 && p.drainRate != 0)
						{
							// Uses the full damage value rather than the amount dealt: 120 damage
							// with a 25 percent drain rate restores 30 hp, capped at maxHp.
							int recover = targets[j].damage[i] * p.drainRate / 100;
							p.hp += recover;
							p.hp = Math.min(p.hp, p.maxHp);
							queueEffect(Math.abs(recover), 5, p.posX + 10, p.posY, p.posY);
						}
					}
	
					// Only on the first hit frame: a physical hit gives the attacker 5 sp and any
					// hit gives the target 3 sp (except for animType 4), both capped at their
					// maximum.
					if (i == 0)	
					{
						boolean offensive = targets[j].hit;
						
						if (currentSkill.kind == 1 && offensive)
						{
							p.sp += 5;
							p.sp = (short) Math.min(p.maxSp, p.sp);
						}
						if (targets[j].hit && currentSkill.animType != 4)
						{
							targets[j].sp += 3;
							targets[j].sp = (short) Math.min(targets[j].maxSp, targets[j].sp);
						}
					}
				}
			}
	
			// One step after each hit frame, the impact graphic and the number for that hit are
			// spawned.
			if (step == currentSkill.hitFrames[i] + 1)	
			{
				for (int j = 0; j < targets.length; j++)
				{
					if (!targets[j].hit)
						continue;
					if (currentSkill.kind != 4)
					{
						// Impact graphic 30 is used as is and placed at the unit's y; any other
						// nonzero effectGfx is shown as graphic 29, 30 pixels higher. Effects for
						// animTypes 1, 3, 5 and 6 are played elsewhere through the engine.
						if (currentSkill.effectGfx != 0
								&& currentSkill.animType != 5
								&& currentSkill.animType != 6
								&& currentSkill.animType != 1
								&& currentSkill.animType != 3)
						{
							EffectManager.add(targets[j].posX,
									targets[j].posY - (currentSkill.effectGfx == 30 ? 0 : 30),
									currentSkill.effectGfx == 30 ? currentSkill.effectGfx : 29, targets[j].isEnemy
											? 0 : 1, targets[j].posY + 30 + 1);
						}
					}
					// Number style: 5 for kind-4 skills without a status effect, 1 for a critical
					// physical hit, otherwise 0. animType 6 draws the numbers at depth 225 instead
					// of at the target's y.
					queueEffect(
										Math.abs(targets[j].damage[i]),
										currentSkill.kind == 4
									  && currentSkill.statusEffect == null ? 5
											: p.critical
									  && currentSkill.kind == 1 
											? 1 : 0, targets[j].posX,
								targets[j].posY,
								currentSkill.animType != 6 ? targets[j].posY : 225);
				}
			}
		}
	
		step++;
	}

	/**
	 * Same flow as a confirmed basic attack (skill, target, damage, mode 6) against a random
	 * living enemy, without going through target selection or payCost.
	 */
	private void autoAttack()
	{		
		loadSkill(basicAttackSkill(playerUnits[currentIndex]));
		
		// Rerolls until the chosen enemy is alive; callers reach this only while the battle has
		// living enemies.
		do 
		{
			selectedIndex = (byte) GameEngine.random(enemyUnits.length - 1);
		} 
		
		while (enemyUnits[selectedIndex].hp <= 0);

		chooseTargets(skillId);
		calculateDamage(playerUnits[currentIndex]);
		setMode((byte) 6);
		phase = 0;
	}

	/**
	 * Animates and applies an item on the targets chosen in mode 4; phase advances once per call.
	 * Phase 0 starts the cast pose, 9 spawns effect 26 on each target, 14 applies the first amount
	 * and 18 the second; the turn ends once phase reaches 26.
	 */
	private void animateItemUse(Player2 attacker)
	{
		if (phase == 0)
			setUnitState(attacker, (byte) 12);

		if (phase == 9)
		{
			setUnitState(attacker, (byte) 0);
			
			for (int i = 0; i < targets.length; i++)
				EffectManager.add(targets[i].posX, targets[i].posY, 26, 0,
						targets[i].posY + 31);
		}

		if (phase >= 14)
		{
			for (int i = 0; i < targets.length; i++)
			{
				if (phase == 14)
				{
					// Kind 0 restores hp and kind 1 mp, both scaled through calcPower with the
					// item's width and height. Kind 2 restores hp now and mp at phase 18. Kind 4
					// sets hp to the amount instead of adding it. Any other kind jumps to 17, so
					// the next call is at 18.
					switch (currentItem.kind)
					{
						case 0:		
						{
							short amt = (short) GameEngine.calcPower(currentItem.width, targets[i].maxHp,
									currentItem.height, targets[i].healBonus);
							queueEffect(amt, 5, targets[i].posX,
									targets[i].posY, targets[i].posY);
							targets[i].hp += amt;
							targets[i].hp = Math.min(targets[i].hp,
									targets[i].maxHp);
							break;
						}
						
						case 1:		
						{
							short amt = (short) GameEngine.calcPower(currentItem.width, targets[i].maxMp,
									currentItem.height, targets[i].healBonus);
							queueEffect(amt, 5, targets[i].posX,
									targets[i].posY, targets[i].posY);
							targets[i].mp += amt;
							targets[i].mp = (short) Math.min(targets[i].mp,
									targets[i].maxMp);
							break;
						}
						
						case 2:		
						{
							short amt = (short) GameEngine.calcPower(currentItem.width, targets[i].maxHp, 0,
									targets[i].healBonus);
							queueEffect(amt, 5, targets[i].posX,
									targets[i].posY, targets[i].posY);
							targets[i].hp += amt;
							targets[i].hp = Math.min(targets[i].hp,
									targets[i].maxHp);
							break;
						}
						
						case 4:		
						{
							short amt = (short) GameEngine.calcPower(currentItem.width, targets[i].maxHp,
									currentItem.height, targets[i].healBonus);
							queueEffect(amt, 5, targets[i].posX,
									targets[i].posY, targets[i].posY);
							targets[i].hp = amt;
							targets[i].hp = Math.min(targets[i].hp,
									targets[i].maxHp);
							break;
						}
						
						// Because phase is shared by the target loop, the jump only affects the
						// loop's later targets through the phase == 18 test, which is still false
						// in this call.
						default:
							phase = 17;
							break;
					}
				}
				
				if (phase == 18)
				{
					switch (currentItem.kind)
					{
						case 2:		
						{
							short amt = (short) GameEngine.calcPower(currentItem.height, targets[i].maxMp, 0,
									targets[i].healBonus);
							queueEffect(amt, 5, targets[i].posX,
									targets[i].posY, targets[i].posY);
							targets[i].mp += amt;
							targets[i].mp = (short) Math.min(targets[i].mp,
									targets[i].maxMp);
							break;
						}

						// Kinds with no second stage jump to 25; the increment below makes 26 and
						// ends the item turn in the same call.
						default:
							phase = 25;
							break;
					}
				}
			}
		}
		phase++;
		if (phase < 26)
			return;

		// The item's extra effect is applied to the first target only.
		GameEngine.applyEffect(currentItem.effectId, targets[0]);
		finishTurn(attacker);
	}

	/**
	 * Replaces every status whose remaining turns reached 0 with a fresh zero pair, so an expired
	 * status also loses its stored power.
	 */
	private static void resetStatuses(Player2 attacker)
	{
		for (int i = 0; i < attacker.statuses.length; i++)
			if (attacker.statuses[i][0] == 0)
				attacker.statuses[i] = new short[2];
	}

	/**
	 * Runs once per tick. Units always animate, but the state machine is frozen while paused or
	 * while Codec.busy is set. Modes handled here: 0 intro delay, 1 choose the next actor or end
	 * the battle, 2 wait for a party command, 3 enemy AI, 5 start-of-turn statuses, 6 action
	 * animation, 8 item animation. Menu modes only react to onKey and draw.
	 */
	public final void update()
	{
		GameEngine.updateShake();
		for (int i = 0; i < playerUnits.length; i++)
			playerUnits[i].update();
		for (int i = 0; i < enemyUnits.length; i++)
			enemyUnits[i].update();

		if (paused || Codec.busy)
			return;

		switch (mode)
		{
			// Waits 10 ticks before the first actor is chosen.
			case 0:			
			
				if (++idleTicks < 10)
					break;

				setMode((byte) 1);
				break;
			
			case 1:			
			{
				// Only when both sides still have a living unit is a next actor chosen; otherwise
				// the code below ends the battle.
				if (!hasNoLivingPlayers())
				{
					boolean enemiesDead = true;
					for (int i = 0; i < enemyUnits.length; i++)
					{
						if (enemyUnits[i].hp > 0)
						{
							enemiesDead = false;
							break;
						}
					}

					if (!enemiesDead)
					{
						// a new round starts once every living unit has acted
						boolean resetTurn = false;
						boolean partyDone = true;
						for (int i = 0; i < playerUnits.length; i++)
						{
							if (!playerUnits[i].acted && playerUnits[i].hp > 0)
							{
								partyDone = false;
								break;
							}
						}

						// The round ends only when no living unit on either side is still waiting
						// to act; then turnCounter advances and every acted flag is cleared.
						if (partyDone)
						{
							boolean foeDone = true;
							for (int i = 0; i < enemyUnits.length; i++)
							{
								if (!enemyUnits[i].acted && enemyUnits[i].hp > 0)
								{
									foeDone = false;
									break;
								}
							}
							if (foeDone)
							{
								turnCounter++;
								resetTurn = true;
							}
						}
						if (resetTurn)
						{
							for (int i = 0; i < playerUnits.length; i++)
								playerUnits[i].acted = false;
							
							for (int i = 0; i < enemyUnits.length; i++)
								enemyUnits[i].acted = false;
						}

						// the fastest unit that has not acted yet goes next
						short highest = -1;
						// Ties go to the earlier unit because the comparison is strict, and party
						// units are scanned before enemies. For example, a party unit and an enemy
						// both at speed 12 give the turn to the party unit.
						byte nextTurnIndex = 0;
						
						for (int i2 = 0; i2 < playerUnits.length; i2++)
						{
							Player2 lo = playerUnits[i2];
							if (!lo.acted && lo.hp > 0 && lo.speed > highest)
							{
								highest = lo.speed;
								nextTurnIndex = (byte) i2;
							}
						}
						
						for (int i2 = 0; i2 < enemyUnits.length; i2++)
						{
							Player2 lo = enemyUnits[i2];
							if (!lo.acted && lo.hp > 0 && lo.speed > highest)
							{
								highest = lo.speed;
								nextTurnIndex = (byte) (10 + i2);
							}
						}
						
						// The camera is recentred before each new turn.
						TileMap.resetCamera(0, 0);
						
						currentIndex = nextTurnIndex;
						setMode((byte) 5);
						phase = 0;
						phase = 0;
						break;
					}
				}

				// Party wiped out: when flag is clear, either menu entry 5 is selected (game flag
				// 106 equal to 1) or screen 14 is shown. Any other ending goes to the result mode
				// 10.
				if (hasNoLivingPlayers() && !flag)
				{
					if (GameData.flags[106] == 1)
					{
						Clock.instance.menu.select(5);
					}
					else
					{
						Clock.setScreen((byte) 14);
					}
				}
				else
				{
					setMode((byte) 10);
					phase = 0;
				}
				phase = 0;
				break;
			}
			
			// Waits for onKey unless auto attack is on.
			case 2:			
			
				if (autoAttackOn)
					autoAttack();
				break;
			
			// Chooses which entry of enemy.skills to use from its aiPattern and the round count.
			case 3:			
			{
				byte skillType;

				Player2 enemy = enemyUnits[currentIndex - 10]; 
				switch (enemy.aiPattern)
				{
					case 0:		
						// Pattern 0 picks a random entry of the skill list.
						skillType = (byte) GameEngine.random(enemy.skills.length - 1);
						break;
					
					// Pattern 1 uses skill 1 on rounds 1, 5, 9 and so on, otherwise skill 0.
					case 1:		
						skillType = (byte) (turnCounter % 4 != 1 ? 0 : 1);
						break;
					
					// Pattern 2 repeats every 5 rounds: skill 1 on round 0, skill 2 on round 4,
					// otherwise skill 0.
					case 2:		
						skillType = (byte) (turnCounter % 5 == 0 ? 1 : turnCounter % 5 == 4 ? 2 : 0);
						break;
					
					// Pattern 3 repeats every 6 rounds: skill 1 on round 0, skill 2 on round 3,
					// otherwise skill 0.
					case 3:		
						skillType = (byte) (turnCounter % 6 == 0 ? 1 : turnCounter % 6 == 3 ? 2 : 0);
						break;
					
					// Pattern 4 repeats every 17 rounds. Skill 1 on rounds 0 and 9, skill 2 on 4
					// and 12, skill 3 on 7 and 16, otherwise 0; round 26 gives 26 % 17 = 9, so
					// skill 1.
					case 4:		
						skillType = (byte) (turnCounter % 17 == 0 || turnCounter % 17 == 9
								? 1
								: turnCounter % 17 == 4 || turnCounter % 17 == 12
								? 2
								: turnCounter % 17 == 7 || turnCounter % 17 == 16 ? 3 : 0);
						break;

					default:
						skillType = 0;
						break;
				}

				// A pattern that asks for more skills than the enemy has falls back to its first
				// skill and prints a line.
				if (skillType > enemy.skills.length - 1)
				{
					System.out.println(enemy.name + " skillType: " + skillType + "");
					skillType = 0;
				}

				loadSkill(enemy.skills[skillType]);
				
				// For enemies the target slot comes from pickIndex instead of a cursor; the rest
				// follows the same path as a party action.
				selectedIndex = pickIndex(skillId);
				chooseTargets(skillId);
				calculateDamage(enemyUnits[currentIndex - 10]);
				phase = 0;
				setMode((byte) 6);
				break;
			}
			
			// Handles the acting unit's statuses before it may act. Phases 0 to 14 handle status 2
			// (damage over time), 15 to 21 show status 3, and from 22 the turn is either skipped
			// or continues to mode 3 (enemy) or mode 2 (party).
			case 5:				
			{
				Player2 player = currentIndex < 10 ? playerUnits[currentIndex]
						: enemyUnits[currentIndex - 10];

				if (phase < 15)			 
				{
					// Without status 2 the damage stage is skipped by jumping straight to 15.
					if (player.statuses[2][0] == 0)
						phase = 15;
					else
					{
						drawMessage(player.name + "");
						// The damage grows as the remaining count runs down: power 50 with 3 turns
						// left deals 50 * 1 * 80 / 100 / 4 = 10, and with 1 turn left deals 50 * 3
						// * 80 / 100 / 4 = 30.
						if (phase == 4)
						{
							Player2 u = player;
							
							// damage over time from status 2
							short damage = (short)(u.statuses[2][1] * (4 - u.statuses[2][0]) * 80 / 100 / 4);
							
							u.hp -= damage;
							
							queueEffect(damage, 0, u.posX, u.posY, u.posY);
							
							setUnitState(u, (byte) 2);
														
							u.statuses[2][0]--;
							
							// A unit killed by this damage is knocked out and its turn ends
							// immediately.
							if (u.hp <= 0)
							{								
								u.moveTo(GameEngine.randomRange(10, 12), GameEngine.random(20)
										* (GameEngine.random(1) == 0 ? -1 : 1));
								setUnitState(u, (byte) 4);
								u.hp = 0;
								finishTurn(u);
							}
							else
							{
								setUnitState(u, (byte) 2);
							}
						}
					}
				}
				
				// While status 3 is active its message stays up until phase 22; without it the
				// stage jumps straight to 22.
				if (phase >= 15)		
				{
					if (player.statuses[3][0] > 0)
					{
						drawMessage(player.name + "");
					}
					else
						phase = 22;
				}
				
				if (phase >= 22)		
				{
					// Status 3 makes the unit lose this turn: one turn is taken off the count and
					// the turn ends without an action.
					if (player.statuses[3][0] > 0)
					{
						player.statuses[3][0]--;
						
						resetStatuses(player);
						
						finishTurn(player); 
						break; 
					}
					
					// Statuses 4, 5 and 6 each lose one turn here, and expired ones are cleared by
					// resetStatuses.
					if (player.statuses[4][0] > 0)
						player.statuses[4][0]--;

					if (player.statuses[5][0] > 0)
						player.statuses[5][0]--;
					
					if (player.statuses[6][0] > 0)
						player.statuses[6][0]--;
					
					resetStatuses(player);
					
					setMode(player.isEnemy ? (byte) 3 : (byte) 2);
					phase = 0;
				}
				
				phase++;
				break;
			}
			
			// Plays currentSkill's animation for the actor and then handles what follows it.
			// animType chooses where the actor moves and when applyHits runs. From phase 2 the
			// status-effect roll happens, from phase 8 a follow-up or counter attack may start,
			// and then regeneration runs until phase 30 ends the turn.
			case 6:				
			{
				Player2 attacker = currentIndex < 10 ? playerUnits[currentIndex]
						: enemyUnits[currentIndex - 10];

				switch (currentSkill.animType) 
				{
					// Melee: the attacker moves 50 pixels to the right of an enemy target, or 20
					// pixels to the left of a party target plus its model offset. A role-1 party
					// attacker in advanced mode stands 70 pixels away instead.
					case 0:		
					
						if (phase == 0) 
						{																				  
							attacker.moveTo(targets[0].posX + (targets[0].isEnemy ? 50 
										  : -20 + modelOffsetX(attacker.modelId)),
									  targets[0].posY);
							
							if (!attacker.isEnemy && attacker.role == 1
									&& GameEngine.advanced)
							{
								attacker.moveTo(targets[0].posX + 70,
										targets[0].posY);
							}
							
							setUnitState(attacker, (byte) 5);
							
							// A missed physical target plays state 7 on its own.
							if (currentSkill.kind == 1
									&& !targets[0].hit)
								setUnitState(targets[0], (byte) 7);
							
							// Called on every tick while phase is 0, so step counts these ticks
							// until the skill's hit frames are reached.
							applyHits(attacker);
							
							drawMessage(currentSkill.name);
						}
						else if (phase == 1)
							setUnitState(attacker, (byte) 6);
						
						break;
					
					// Ranged strike from 60 pixels away; the checks below override that position
					// by role and model id, and a later check wins.
					case 1:		
					
						if (phase == 0)
						{
							attacker.moveTo(targets[0].posX + (targets[0].isEnemy ? 60 : -60), targets[0].posY);
							
							if ( (GameEngine.advanced)
								  &&  (attacker.role == 1) )
								attacker.moveTo(attacker.posX, 110);
							
							if ((attacker.role == 2))
								attacker.moveTo(targets[0].posX, targets[0].posY);
							
							if ( (attacker.isEnemy)
								  &&  (attacker.modelId == 0) )
								attacker.moveTo(targets[0].posX - 70, targets[0].posY);
							
							if ( (attacker.modelId == 5) )
								attacker.moveTo(targets[0].posX - 100, targets[0].posY);
							
							if( (attacker.modelId == 8)
								  || (attacker.modelId == 9)
								  || (attacker.modelId == 10)
								  || (attacker.modelId == 18)
							)
							attacker.moveTo(targets[0].posX - 80, targets[0].posY);
														
							setUnitState(attacker, (byte) 8);
							applyHits(attacker);
							drawMessage(currentSkill.name);
						}
						else if (phase == 1)
						{
							// Role 2 goes straight back to idle and skips one phase, reaching the
							// phase-2 handling below in the same tick.
							setUnitState(attacker, attacker.role == 2 
								                                ? (byte) 0
									                            : (byte) 6);
							
							if (attacker.role == 2)
								phase++;
						}
						break;
					
					// Centre-screen attack; models 6 and 16 stand beside the target instead.
					case 2:		
					
						if (phase == 0)
						{
							attacker.moveTo(TileMap.screenWidth / 2, 190);
							if (GameEngine.advanced && attacker.role == 1)
								attacker.moveTo(TileMap.screenWidth / 2, 100);
							if (attacker.role == 2)
								attacker.moveTo(TileMap.screenWidth / 2 + 20, 190);
							if (attacker.modelId == 6
									|| attacker.modelId == 16)
							{
								attacker.moveTo(targets[0].posX
										+ (targets[0].isEnemy ? 70
												: -20 + modelOffsetX(attacker.modelId)),
										targets[0].posY);
								if (attacker.modelId == 16)
									attacker.moveTo(targets[0].posX - 50,
											targets[0].posY);
							}
							setUnitState(attacker, (byte) 9);
							applyHits(attacker);
							drawMessage(currentSkill.name);
						}
						else if (phase == 1)
							setUnitState(attacker, (byte) 6);
						break;
					
					// The actor moves beside the target first; the impact effect and the hits
					// start at phase 1.
					case 3:		
					
						if (phase == 0)
						{
							attacker.moveTo(targets[0].posX + (targets[0].isEnemy ? 70 : -20 + modelOffsetX(attacker.modelId)), targets[0].posY);
							
							if (attacker.modelId == 16)
								attacker.moveTo(targets[0].posX - 50,
										targets[0].posY);
							
							setUnitState(attacker, (byte) 9);
							drawMessage(currentSkill.name);
						}
						else if (phase == 1)
						{						
							if (currentSkill.effectGfx != 0)
								game.playEffect(currentSkill.effectGfx,
										targets,
										attacker.isEnemy ? 1 : 0);
							applyHits(attacker);
						}
						if (phase == 2)
							setUnitState(attacker, (byte) 6);
						break;
					
					// Cast in place: pose at phase 0, then effect and hits at phase 1.
					case 4:		
					
						if (phase == 0)
						{
							setUnitState(attacker, (byte) 12);
							drawMessage(currentSkill.name);
						}
						else if (phase == 1)
						{
							setUnitState(attacker, (byte) 0);
							if (currentSkill.effectGfx != 0)
								game.playEffect(currentSkill.effectGfx,
										targets,
										attacker.isEnemy ? 1 : 0);
							applyHits(attacker);
							drawMessage(currentSkill.name);
						}
						else if (phase == 3);
						break;
					
					// Like type 4, but type 5 plays the effect on the targets while type 6 plays a
					// screen-wide effect. Enemies return to idle only at phase 3, party units as
					// soon as phase 2 is reached.
					case 6:		
					case 5:		
					
						if (phase == 0)
						{
							setUnitState(attacker, (byte) 12);
							drawMessage(currentSkill.name);
						}
						else if (phase == 1)
						{
							setUnitState(attacker, (byte) 1);
							if (currentSkill.effectGfx != 0)
							{
								if (currentSkill.animType == 5)
									game.playEffect(currentSkill.effectGfx,
											targets,
											attacker.isEnemy ? 1 : 0);
								else
									game.playScreenEffect(currentSkill.effectGfx,
											attacker.isEnemy ? 1 : 0);
							}
							applyHits(attacker);
							drawMessage(currentSkill.name);
						}
						else if (phase >= 2)
						{
							if (attacker.isEnemy)
							{
								if (phase == 3)
									setUnitState(attacker, (byte) 0);
							}
							else
								setUnitState(attacker, (byte) 0);
						}
						break;
					
					// Flee, driven by the actor's animation frame rather than by phase. At frame 1
					// the escape is rolled with fleeRate. From frame 9 a success leaves for screen
					// 14; a failure shows a message and, at the last frame, returns the unit home
					// and sets phase 3.
					case 7:		
						if (phase == 0)
						{
							setUnitState(attacker, (byte) 7);
							drawMessage(currentSkill.name);
							if (attacker.frame == 1)
								fleeSucceeded = GameGraphics.chance(attacker.fleeRate);
							if (attacker.frame >= 9)
							{
								if (fleeSucceeded)
								{
									attacker.setState((byte) 0);
									Clock.setScreen((byte) 14);
									break;
								}
								if (attacker.frame == 9)
									Clock.showMessage(new String[] {""});
								if (attacker.frame >= attacker.frames.length - 1)
								{
									attacker.setState((byte) 0);
									attacker.posX = attacker.homeX;
									attacker.posY = attacker.homeY;
									phase = 3;
								}
							}
						}
						break;
				}
				
				if (phase >= 2)
				{
					// Phase 2 rolls the skill's status effect on each target. Reading statusEffect
					// as [status id, chance, power, turns], the roll needs a hit, a living target,
					// and either no active status of that id or one whose power does not exceed
					// the new power.
					if (phase == 2)
					{
						SpriteInfo2 skill = currentSkill;
						
						for (int i = 0; i < targets.length; i++)
						{
							Player2 targ = targets[i]; 							
							
							boolean statusEffectTriggers = false;
							if (skill.statusEffect != null
									&& targ.hit
									&& (targ.statuses[skill.statusEffect[0]][0] == 0
									|| targ.statuses[skill.statusEffect[0]][1] <= skill.statusEffect[2])
									&& targ.hp > 0)
							{
								// Resistance lowers the chance only for status 2 (poisonResist)
								// and status 3 (stunResist).
								int chance = skill.statusEffect[1];
								switch (skill.statusEffect[0])
								{
									case 2:
										chance -= targ.poisonResist;
										break;
									case 3:
										chance -= targ.stunResist;
										break;
								}
								statusEffectTriggers = GameGraphics.chance(chance);
							}
							if (statusEffectTriggers)
							{
								targ.statuses[skill.statusEffect[0]][0] = skill.statusEffect[3];
								
								targ.statuses[skill.statusEffect[0]][1] = skill.statusEffect[2];
								
								// For status 2 the stored power is replaced by a value from the
								// attacker's attack and the target's defence. For example, attack
								// 80, defence 40, attackBuff 110 and defenseBuff 20 give (80 - 20)
								// * 90 / 100 = 54, with a minimum of 1.
								if (skill.statusEffect[0] == 2) 
								{									
									int attackBuff = 100 + attacker.statuses[4][1] + attacker.statusPower;
								
									int defenseBuff = targ.statusDefense + targ.statuses[5][1];
								
									targ.statuses[skill.statusEffect[0]][1] = 
										(short) Math.max((attacker.attack - targ.defense / 2)
												* (attackBuff - defenseBuff) / 100,
											1);
								}
							}
						}
						GameEngine.applyEffect(currentSkill.effectId, targets[0]);
					}					
					phase++;
				}
				
				// From phase 8 onward, and only before regeneration starts, the follow-up check
				// comes first, then the counter check, and if neither starts, regeneration begins.
				if (!busy && phase >= 8)
				{
					boolean triggered = false;
					
					// follow-up attack by the attacker
					if (!skipTurn
					     && !targetEnded 
						 && (currentSkill.kind == 1)
						 && (targets[0].hp > 0)
						 && (targets[0].hit)
						 && (attacker.chaseRate != 0)
						 && (GameGraphics.chance(attacker.chaseRate))
						 && (targets[0].counterRate <= 0)			   
					)
					{
						// The follow-up reuses the same targets with freshly computed damage and
						// restarts the animation from phase 0; skipTurn prevents it from chaining
						// into another follow-up or a counter.
						skipTurn = true;
						calculateDamage(attacker);
						phase = 0;
						step = 0;
						queueEffect(1, 2, attacker.posX, attacker.posY, attacker.posY);
						triggered = true;						
					}
					
					if (!triggered)
					{
						Player2[] oldTargets = targets;
						boolean triggered2 = false;
						// counter attack by the target
						if (oldTargets != null 
							&& !skipTurn
							&& !targetEnded
							&& currentSkill.kind == 1
							&& (oldTargets[0].hp > 0)
							&& (oldTargets[0].hit)
							&& (oldTargets[0].counterRate != 0)
							&& GameGraphics.chance(oldTargets[0].counterRate))
						{
							// finishTurn sets the attacker's acted flag and mode 1, and the mode
							// is then put straight back to 6 for the counter attack.
							finishTurn(attacker);
							setMode((byte) 6);
							targetEnded = true;
							// selectedIndex is encoded the same way as currentIndex before the
							// swap, so the target becomes the actor: a party attacker hitting
							// enemy slot 1 gives currentIndex 11 and selectedIndex holding the
							// party slot.
							if (currentIndex < 10)
								selectedIndex += 10;
								
							byte t = currentIndex;
							currentIndex = selectedIndex;
							selectedIndex = t;
							
							// The counter uses the unit's basic attack: the role-based skill for
							// party units, the first skill for enemies.
							loadSkill(currentIndex < 10
									? basicAttackSkill(playerUnits[currentIndex])
									: enemyUnits[currentIndex - 10].skills[0]);
							
							// The only target is the original attacker, and damage is computed
							// from the counterer's stats.
							targets = new Player2[1];
							targets[0] = attacker;
							calculateDamage(oldTargets[0]);
							phase = 0;
							step = 0;
							queueEffect(1, 3, oldTargets[0].posX, oldTargets[0].posY, oldTargets[0].posY);	
							triggered2 = true;
						}
						// With neither follow-up nor counter, regeneration starts at phase 10.
						if (!triggered2)
						{
							skipTurn = false;
							busy = true;
							phase = 10;						
						}
					}
				}
								
				// Each regeneration stage runs on the phase where it starts, and phase keeps
				// rising by 1 per tick from the phase-2 handling above. A stage with nothing to
				// restore jumps to the next stage in the same tick.
				if (busy)
				{				
					Player2 unit;
				  
					if (phase == 10)			  //hp regen
					{
						// During a counter, targets[0] is the original attacker, so it
						// regenerates, not the counterer.
						unit = targetEnded ? targets[0] : attacker;
					 
						int recovery = unit.hpRegen; 						         					
					   
						if (unit.hp > 0 && recovery != 0)
						{
							// hpRegen is a percentage of maxHp with a minimum of 1: 5 with 300 max
							// restores 15.
							short val = (short) Math.max(1, recovery * unit.maxHp / 100);
						   
							unit.hp += val;
							unit.hp = Math.min(unit.hp, unit.maxHp);
						   
							queueEffect(Math.abs(val), 5, unit.posX + 10, unit.posY, unit.posY);	
						}
						else
							phase = 15;
					}
				  
					// mpRegen is also a percentage of maxMp with a minimum of 1.
					if (phase == 15)		      //mp regen	 
					{
						unit = targetEnded ? targets[0] : attacker; 
					   
						int recovery = unit.mpRegen; 						         					
					   
						if (unit.hp > 0 && recovery != 0)
						{
							short val = (short) Math.max(1, recovery * unit.maxMp / 100);
						   
							unit.mp += val;
							unit.mp = (short) Math.min(unit.mp, unit.maxMp);
						  
							queueEffect(Math.abs(val), 5, unit.posX + 10, unit.posY, unit.posY);	
						}
						else					   
							phase = 20;					   
					}
				  
					if (phase == 20)			  //sp regen
					{
						unit = targetEnded ? targets[0] : attacker;
					   
						int recovery = unit.spRegen;							
					   
						if (unit.hp > 0 && recovery != 0)
						{
							// spRegen is a flat amount, not a percentage.
							short val = (short) recovery;
						   
							unit.sp += val;
							unit.sp = (short) Math.min(unit.sp, unit.maxSp);
						  					  					  
							queueEffect(Math.abs(val), 5, unit.posX + 10, unit.posY, unit.posY);	
						}
						else					   
							phase = 30;					   
					}
				  
					// After the last stage the turn ends through finishTurn; during a counter that
					// keeps the counterer's acted flag unchanged.
					if (phase == 30)	 
					{
						busy = false;
						finishTurn(attacker);
						break;
					}
				}
				break;
			}
			
			case 8:			
				animateItemUse(playerUnits[currentIndex]);
				break;
			
			// Menu and target modes do nothing here; onKey and draw handle them.
			case 4:			
			
			case 7:			
			case 9:			
			case 11:			
			case 12: break;			
		}
	}

	/**
	 * Adds a floating number or marker; draw moves it through the positions table and removes it
	 * after 12 frames.
	 */
	private void queueEffect(int val, int type, int baseX, int baseY, int offsetY)
	{
		// Zero values are not shown, which is why markers are queued with value 1.
		if (val == 0)
			return;
		effects.addElement(new int[] { val, type, baseX, baseY, 0, offsetY });
	}

	/**
	 * Draws the top caption panel relative to the camera; nothing is drawn while screen 21 is
	 * active.
	 */
	private void drawMessage(String text)
	{
		if (Clock.screenId == 21)
			return;

		Clock.drawPanel((short) 209, display.panelImage, TileMap.camX + 36, TileMap.camY
				+ 5, 168, 26, 0xFFC56B, 9999);

		GameGraphics.addText((byte) 4, text, TileMap.camX + 120, TileMap.camY
				+ 17, 33, 0x954B2F, 9999);
	}

	/**
	 * Draws the turn cursor above a unit, cycling through y offsets 44, 46, 48 and 46 pixels,
	 * changing every 2 frames.
	 */
	private void drawCursor(int x, int y)
	{
		int frame = Clock.frameCount % 8 / 2;
		byte[][] cursorPositions = { { 0, 0, 44 }, { 0, 0, 46 }, { 0, 0, 48 }, { 0, 0, 46 } };
		byte posIndex = cursorPositions[frame][0];
		byte offX = (byte) -cursorPositions[frame][1];
		byte offY = (byte) -cursorPositions[frame][2];

		GameGraphics.drawFrameBytes((short) 10,
				new byte[][]{},
				new byte[][]{},
				x + offX, y + offY, posIndex, false,
				31);
	}

	/**
	 * Width is proportional to hp and at least 1 while alive: 30 of 120 hp on a 64-pixel bar gives
	 * 16.
	 */
	private static void drawHpBar(int x, int y, Player2 unit, int w,
			int layer)
	{
		int width = unit.hp * w / unit.maxHp;
		// Below one third of maxHp the bar alternates every 2 frames between the sprite and a
		// plain rectangle.
		if (unit.hp > 0)
			width = Math.max(1, width);

		// a low bar blinks
		if (Clock.frameCount % 4 < 2 || unit.hp >= unit.maxHp / 3)
			GameGraphics.addSprite(12, x, y, 0, 36, width, 4, 20,
					(byte) 0, layer);
		else
			GameGraphics.addRect((byte) 1, x, y, width, 4, true, 20, 0xFFB58F, layer);
	}

	/**
	 * Highlights, for mode 4, the units the pending action would affect, using idleTicks as the
	 * cursor. Party boxes sit at x + 16 + 71 * slot in the bottom panel. The two-unit cases use
	 * the same pair codes as chooseTargets and getTargetIndex.
	 */
	private void drawSelection(int x, int y, int targetType)
	{
		// Top of the bottom panel row, 6 pixels below where the 66-pixel panel starts.
		int barY = TileMap.screenHeight - 66 + 6;
		drawCursor(playerUnits[currentIndex].posX, playerUnits[currentIndex].posY);
		switch (targetType)
		{
			case 0:
				drawMessage(playerUnits[currentIndex].name);
				drawUnitName(playerUnits[currentIndex].posX - 30, playerUnits[currentIndex].posY - 15, true);
				return;

			case 1:
			case 7:
				drawMessage(playerUnits[idleTicks].name);
				drawUnitName(playerUnits[idleTicks].posX - 30, playerUnits[idleTicks].posY - 15, true);
				GameGraphics.addRect((byte) 1, x + 16 + 71 * idleTicks, y + barY, 66, 32, false, 20, 0x25FFFE, 620);
				return;

			case 2:
				drawMessage("");
				if (countAlive(currentIndex < 10 ? playerUnits : enemyUnits) != 3)
				{
					for (int i = 0; i < playerUnits.length; i++)
					{
						if (playerUnits[i].hp > 0)
						{
							drawUnitName(playerUnits[i].posX + 30, playerUnits[i].posY - 15, false);
							GameGraphics.addRect((byte) 1, x + 16 + i * 71, y + barY, 66, 32, false, 20, 0x25FFFE, 620);
						}
					}
					return;
				}
				// Cursor 0 or 1 marks slots n and n + 1; cursor 2 marks the outer slots 0 and 2.
				if (idleTicks == 0 || idleTicks == 1)
				{
					drawUnitName(playerUnits[idleTicks + 1].posX - 30, playerUnits[idleTicks + 1].posY - 15, true);
					GameGraphics.addRect((byte) 1, x + 16 + 71 * (idleTicks + 1), y + barY, 66, 32, false, 20, 0x25FFFE, 620);
					drawUnitName(playerUnits[idleTicks].posX - 30, playerUnits[idleTicks].posY - 15, true);
					GameGraphics.addRect((byte) 1, x + 16 + 71 * idleTicks, y + barY, 66, 32, false, 20, 0x25FFFE, 620);
				}
				if (idleTicks == 2)
				{
					drawUnitName(playerUnits[0].posX - 30, playerUnits[0].posY - 15, true);
					GameGraphics.addRect((byte) 1, x + 16, y + barY, 66, 32, false, 20, 0x25FFFE, 620);
					drawUnitName(playerUnits[2].posX - 30, playerUnits[2].posY - 15, true);
					GameGraphics.addRect((byte) 1, x + 16 + 142, y + barY, 66, 32, false, 20, 0x25FFFE, 620);
					return;
				}
				break;

			case 3:
				drawMessage("");
				for (int i = 0; i < playerUnits.length; i++)
				{
					if (playerUnits[i].hp > 0)
					{
						drawUnitName(playerUnits[i].posX - 30, playerUnits[i].posY - 15, true);
						GameGraphics.addRect((byte) 1, x + 16 + i * 71, y + barY, 66, 32, false, 20, 0x25FFFE, 620);
					}
				}
				return;

			// The enemy level is shown as "??" when above 99.
			case 4:
				drawMessage(enemyUnits[idleTicks].name + " "
						+ (enemyUnits[idleTicks].level > 99 ? "??" : "" + enemyUnits[idleTicks].level) + "");
				drawEnemyInfo(enemyUnits[idleTicks]);
				drawUnitName(enemyUnits[idleTicks].posX + 30, enemyUnits[idleTicks].posY - 15, false);
				return;

			case 5:
				drawMessage("");
				if (countAlive(currentIndex < 10 ? enemyUnits : playerUnits) != 3)
				{
					for (int i = 0; i < enemyUnits.length; i++)
					{
						if (enemyUnits[i].hp > 0)
						{
							drawEnemyInfo(enemyUnits[i]);
							drawUnitName(enemyUnits[i].posX + 30, enemyUnits[i].posY - 15, false);
						}
					}
					return;
				}
				if (idleTicks == 0 || idleTicks == 1)
				{
					drawEnemyInfo(enemyUnits[idleTicks + 1]);
					drawEnemyInfo(enemyUnits[idleTicks]);
					drawUnitName(enemyUnits[idleTicks + 1].posX + 30, enemyUnits[idleTicks + 1].posY - 15, false);
					drawUnitName(enemyUnits[idleTicks].posX + 30, enemyUnits[idleTicks].posY - 15, false);
				}
				if (idleTicks == 2)
				{
					drawEnemyInfo(enemyUnits[0]);
					drawEnemyInfo(enemyUnits[2]);
					drawUnitName(enemyUnits[0].posX + 30, enemyUnits[0].posY - 15, false);
					drawUnitName(enemyUnits[2].posX + 30, enemyUnits[2].posY - 15, false);
					return;
				}
				break;

			case 6:
				drawMessage("");
				for (int i = 0; i < enemyUnits.length; i++)
				{
					if (enemyUnits[i].hp > 0)
					{
						drawEnemyInfo(enemyUnits[i]);
						drawUnitName(enemyUnits[i].posX + 30, enemyUnits[i].posY - 15, false);
					}
				}
				return;

			case 8:
				drawMessage("");
				for (int i = 0; i < enemyUnits.length; i++)
				{
					if (enemyUnits[i].hp > 0)
						drawUnitName(enemyUnits[i].posX + 30, enemyUnits[i].posY - 15, false);
				}
				for (int i = 0; i < playerUnits.length; i++)
				{
					if (playerUnits[i].hp > 0)
						drawUnitName(playerUnits[i].posX - 30, playerUnits[i].posY - 15, true);
				}
				break;
		}
	}

	/**
	 * Draws an enemy's name, hp bar and level badge above it; offset raises or lowers everything
	 * for certain model ids.
	 */
	private void drawEnemyInfo(Player2 unit)
	{
		int offset = unit.modelId != 7 && (unit.modelId < 11 || unit.modelId > 18 || unit.modelId == 14) ? 0 : -20;
		if (unit.modelId == 3)
			offset = -10;
		if (unit.modelId == 5)
			offset = 15;

		GameGraphics.addTextOutline((byte) 4, unit.name, unit.posX + 5,
				unit.posY - 60 - Clock.fontHeight / 2 + offset, 33, 0, 0xFFFFFF, unit.posY + 32);
		GameGraphics.addRect((byte) 1, unit.posX - 23, unit.posY - 59 + offset, 48, 4, true, 20, 0x970810,
				unit.posY + 32);

		// With fastMode one 48-pixel bar scales with hp, at least 1 pixel while alive.
		if (fastMode)
		{
			GameGraphics.addSprite(12, unit.posX - 24, unit.posY - 60 + offset, 0, 36,
					unit.hp == 0 ? 0 : Math.max(1, unit.hp * 48 / unit.maxHp), 4, 20, (byte) 0, unit.posY + 32);
		}
		else
		{
			// the bar is split into three coloured thirds
			if (unit.hp < unit.maxHp / 3)
			{
				// Below one third, the first sprite row is scaled to that third.
				GameGraphics.addSprite(12, unit.posX - 24, unit.posY - 60 + offset, 0, 36,
						unit.hp <= 0 ? 0 : Math.max(1, unit.hp * 48 / (unit.maxHp / 3)), 4, 20, (byte) 0,
						unit.posY + 32);
			}
			// In the middle third the base row is full and the next row shows progress through the
			// middle third: maxHp 90, hp 50 gives (50 - 30) * 48 / (60 - 30) = 32 pixels.
			if (unit.hp >= unit.maxHp / 3 && unit.hp < unit.maxHp / 3 << 1)
			{
				GameGraphics.addSprite(12, unit.posX - 24, unit.posY - 60 + offset, 0, 36, 48, 4, 20, (byte) 0,
						unit.posY + 32);
				GameGraphics.addSprite(12, unit.posX - 24, unit.posY - 60 + offset, 0, 44,
						(unit.hp - unit.maxHp / 3) * 48 / ((unit.maxHp / 3 << 1) - unit.maxHp / 3), 4, 20,
						(byte) 0, unit.posY + 32);
			}
			// In the top third the second row is full and a third row fills with the remainder.
			if (unit.hp >= unit.maxHp / 3 << 1)
			{
				GameGraphics.addSprite(12, unit.posX - 24, unit.posY - 60 + offset, 0, 44, 48, 4, 20, (byte) 0,
						unit.posY + 32);
				GameGraphics.addSprite(12, unit.posX - 24, unit.posY - 60 + offset, 0, 48,
						(unit.hp - (unit.maxHp / 3 << 1)) * 48 / (unit.maxHp - (unit.maxHp / 3 << 1)), 4, 20,
						(byte) 0, unit.posY + 32);
			}
		}
		GameGraphics.addSprite(220, unit.posX - 2, unit.posY - 48 + offset, 66, 0, 14, 7, 36, (byte) 0,
				unit.posY + 32);
		GameGraphics.drawNumber(unit.level, 220, 0, unit.posX + 12, unit.posY - 48 + offset, 6, 7, 0, 3,
				unit.posY + 32);
	}

	/**
	 * Draws image 9 near the given point, shifting it right by 0, 0, 1, 2, 2, 1 pixels over a
	 * 6-frame cycle and mirroring it when facingLeft is set.
	 */
	private void drawUnitName(int x, int y, boolean facingLeft)
	{
		byte[] nameOffsets = { 0, 0, 1, 2, 2, 1 };
		int offsetIdx = nameOffsets[Clock.frameCount % nameOffsets.length];
		GameGraphics.addImage(9, x - 12 + offsetIdx, y + 6, 36,
				facingLeft ? (byte) 1 : (byte) 0, y + 30 + 16);
	}
	
	/**
	 * Draws up to 5 rows of the item queue, starting with the row that puts the cursor at
	 * display.rowOffset.
	 */
	public final void drawQueue(int startX, int startY, int rowH, int backdrop, int layer)
	{
		if (queue == null)
			return;

		int start = display.cursor - display.rowOffset;
		int end;
		end = Math.min(start + 5, queue.size());

		for (int i = start; i < end; i++)
		{
			byte[] entry = (byte[]) queue.elementAt(i);	
			
			byte type = entry[0];
			
			SpriteInfo info = GameEngine.itemTable[entry[1]];
			
			int w = info.price;
			
			// Prices are scaled by Clock.pricePercent, which the item command sets to 100 and the
			// shop command to 150.
			w = w * Clock.pricePercent / 100;			

			Clock.drawItemRow(startX, startY + (i - start) * 25, rowH,
					info.name, (short) w, type, i == display.cursor, layer);
		}
	}

	/**
	 * Opens the detail view for the entry under the cursor and sets the display's sub-state to 3;
	 * an empty queue is ignored.
	 */
	public final void chooseQueueItem(int unused1, int unused2, int unused3)
	{
		if (queue.isEmpty())
			return;

		byte[] selected = (byte[]) queue.elementAt(display.cursor);
		display.openItemDetail(selected[0], selected[1], selected[2]);
		display.subState = 3;
	}	

	/**
	 * Result sequence, run from draw while in mode 10; idleTicks is the stage and phase counts
	 * frames within it. Stage 0 awards gold and experience, stages 1 to 49 show level-ups one at a
	 * time, stage 51 reports skill points, and 52 or more ends with battleResult 1.
	 */
	private void updateTurn()
	{
		// Statuses are cleared on both sides as soon as the battle is over.
		for (int i = 0; i < enemyUnits.length; i++)
			clearStatus(enemyUnits[i]);
		for (int i = 0; i < playerUnits.length; i++)
			clearStatus(playerUnits[i]);

		if (hasNoLivingPlayers())
		{
			drawMessage("");
			// With no living party unit the screen waits 10 frames and then leaves with result 0
			// or 2.
			if (++idleTicks >= 10)
			{
				idleTicks = 0;
				if (isPartyDefeated())
					battleResult = 0;
				else
					battleResult = 2;
				Clock.setScreen((byte) 14);
			}
		}
		else
		{
			drawMessage("");

			if (idleTicks == 0)
			{
				// Experience is doubled when SmsPayMenu.isAvailable(1) returns false.
				bonusMultiplier = (byte) (!SmsPayMenu.isAvailable(1) ? 2 : 1);

				// Rewards are given only on the first frame of stage 0; later frames of the stage
				// only draw the summary box.
				if (phase == 0)
				{
					GameEngine.gold += totalGold()
							* goldRate;
					// Units that are down or already at maxLevel get no experience; every other
					// unit gets the full total, not a share.
					for (int i = 0; i < playerUnits.length; i++)
					{
						if (playerUnits[i].hp <= 0
								|| playerUnits[i].level >= Player2.maxLevel)
							continue;
						playerUnits[i].exp += countEarnedExp()
								* bonusMultiplier;
					}
					messages = new String[] {
							"",
							"" + countEarnedExp()
									* bonusMultiplier + "",
							"" + totalGold() * goldRate
									+ "" };
				}
				else
					drawMessageBox();
				phase++;
			}
			else if (idleTicks >= 1 && idleTicks < 50)
				advanceLevelUp();
			else if (idleTicks == 51)
				showLevelReport();
		}
		// Stage numbers 52 and above, set either by the level-up stages or reached earlier, end
		// the battle as a victory.
		if (idleTicks >= 52)
		{
			phase = 0;
			battleResult = 1;
			Clock.setScreen((byte) 14);
		}
	}	
	
	private static void clearStatus(Player2 unit)
	{
		unit.statuses = new short[8][2];
	}	

	/**
	 * Same test as hasNoLivingPlayers: true when no party unit has hp above 0.
	 */
	final boolean isPartyDefeated()
	{
		for (int i = 0; i < playerUnits.length; i++)
			if (playerUnits[i].hp > 0)
				return false;
		return true;
	}
	
	/**
	 * Sum of enemy experience, or 0 when every party unit is at maxLevel: enemies worth 30 and 45
	 * give 75, and with the doubled multiplier each eligible unit gains 150.
	 */
	private int countEarnedExp()
	{
		int count = 0;
		for (int i = 0; i < playerUnits.length; i++)
			if (playerUnits[i].level == Player2.maxLevel)
				count++;
		if (playerUnits.length == count)
			return 0;

		int total = 0;
		for (int i = 0; i < enemyUnits.length; i++)
			total += enemyUnits[i].exp;
		return total;
	}

	/**
	 * Sum of the gold carried by all enemies.
	 */
	private int totalGold()
	{
		int total = 0;
		for (int i = 0; i < enemyUnits.length; i++)
			total += enemyUnits[i].gold;
		return total;
	}
	
	/**
	 * One level-up per stage. At phase 0 the first party unit with enough experience and below
	 * maxLevel gains one level, and the extra experience carries over. Later frames show the
	 * message. A key press increments idleTicks and resets phase, so the next stage checks again,
	 * which allows several levels in a row.
	 */
	private void advanceLevelUp()
	{
		if (phase == 0)
		{
			messages = null;
			for (int i = 0; i < playerUnits.length; i++)
			{
				// A unit with exactly expToNext experience levels up, leaving 0.
				if (playerUnits[i].exp < playerUnits[i].expToNext || playerUnits[i].level >= Player2.maxLevel)
					continue;
        
				// remember the levels before the first level-up
				if (!hasSaved)
				{
					hasSaved = true;
					for (int index = 0; index < playerUnits.length; index++)
						savedLevels[index] = playerUnits[index].level;
				}
        
				playerUnits[i].exp -= playerUnits[i].expToNext;
				// The level is incremented before setLevel receives it, so setLevel gets the new
				// value.
				playerUnits[i].setLevel(++playerUnits[i].level);
				messages = new String[] {
					playerUnits[i].name + "" + playerUnits[i].level + ""
				};
				if (playerUnits[i].level == Player2.maxLevel)
					messages = new String[] {
						playerUnits[i].name + "" + playerUnits[i].level + ""
					};
				break;
			}
		}
		else
		{
			// When no unit leveled up, stage 51 (skill-point report) follows if any level was
			// gained in this result screen, and stage 52 (exit) otherwise.
			if (messages == null)
			{
				idleTicks = 52;
				if (hasSaved)
					idleTicks = 51;
				phase = 0;
				return;
			}
			drawMessageBox();
		}
		phase++;
	}

	/**
	 * At phase 0 counts one skill point for every even level passed since the saved levels: going
	 * from 3 to 6 passes 4, 5 and 6 and gives 2. The points are added to GameEngine.skillPoints;
	 * with none the next frame exits.
	 */
	private void showLevelReport()
	{
		int levelups = 0;
		if (phase == 0)
		{
			messages = null;
			// one point for every even level reached
			for (int i = 0; i < playerUnits.length; i++)
			{
				if (playerUnits[i].level == savedLevels[i])
					continue;
				for (int index = savedLevels[i] + 1; index <= playerUnits[i].level; index++)
					if (index % 2 == 0)
						levelups++;
			}

			if (levelups > 0)
			{
				messages = new String[] {
					"" + levelups + ""
				};
				GameEngine.skillPoints += levelups;
			}
			hasSaved = false;
		}
		else
		{
			if (messages == null)
			{
				idleTicks = 52;
				phase = 0;
				return;
			}
			drawMessageBox();
		}
		phase++;
	}	

	/**
	 * Draws messages in a 168-pixel-wide panel centred on screen, 7 + 20 pixels per line tall,
	 * sliding in from the right over the first frames of a stage.
	 */
	private void drawMessageBox()
	{
		if (messages == null)
			return;

		int lines = messages.length;
		int boxH = 7 + lines * 20;
		
		// Despite its name this holds the panel's left offset: (240 - 168) / 2 = 36 on a 240-pixel
		// screen.
		short boxW = (short) ((TileMap.screenWidth - 168) / 2);
		short boxY = (short) ((TileMap.screenHeight - boxH) / 2);
		
		// Slide offsets for phases 0, 1, 2 and 3 or later; with a 240-pixel screen and offset 36
		// they are 102, 51, 25 and 0.
		int[] slideOffsets = { (TileMap.screenWidth - boxW) / 2,
				(TileMap.screenWidth - boxW) / 4, (TileMap.screenWidth - boxW) / 8, 0 };

		Clock.drawPanel((short) 209, display.panelImage, TileMap.camX + boxW
				+ slideOffsets[Math.min(phase, 3)], TileMap.camY + boxY, 168, boxH,
				0xFFC56B, 9999);

		for (int i = 0; i < lines; i++)
			GameGraphics
					.addText((byte) 4, messages[i], TileMap.camX + boxW
							+ 84 + slideOffsets[Math.min(phase, 3)], TileMap.camY
							+ boxY + 13 + i * 20, 33, 0x000000, 9999);
		scrollIndex++;
		if (scrollIndex >= slideOffsets.length)
			scrollIndex = slideOffsets.length - 1;
	}	
	
	/**
	 * Renders the battle each frame. Menu modes 7, 9, 11 and 12 hide the field and draw only their
	 * menu; otherwise the backdrop, the bottom panel, floating effects and units are drawn. The
	 * mode overlay at the end also runs logic: auto attack in mode 2 and the result sequence in
	 * mode 10.
	 */
	public final void draw()
	{
		boolean isHidden = mode == 7 || mode == 9 || mode == 11
				|| mode == 12;

		if (!isHidden)
		{
			GameEngine.drawBanner(0, 10);

			GameGraphics.addImage(backdropImages[GameEngine.view.battleBackground], TileMap.camX, TileMap.camY, 20, (byte) 0, 10);
			int bgX = TileMap.camX; int bgY = TileMap.camY;
		
			// Each backdrop has small animations that toggle every 2 frames; backdrop 2 also plays
			// orb frames during the first 8 frames of every 32.
			switch (GameEngine.view.battleBackground)
			{
				case 0:
					if (Clock.frameCount % 4 < 2)
					{
						GameGraphics.addSprite(1, bgX + 148, bgY + 53, 0, 0, 38, 35, 20, (byte) 0, 10);
						GameGraphics.addSprite(1, bgX + 19, bgY + 84, 38, 0, 23, 39, 20, (byte) 0, 10);
						GameGraphics.addSprite(1, bgX + 212, bgY + 79, 61, 0, 23, 37, 20, (byte) 0, 10);
						GameGraphics.addSprite(1, bgX + 51, bgY + 69, 84, 0, 16, 29, 20, (byte) 0, 10);
					}
					break;
    	
				case 1:
					if (Clock.frameCount % 4 < 2)
						GameGraphics.addImage(3, bgX + 56, bgY, 20, (byte) 0, 10);
					break;
    	
				case 2:
					if (Clock.frameCount % 4 < 2)
					{
						GameGraphics.addSprite(5, bgX + 18, bgY + 67, 0, 0, 26, 39, 20, (byte) 0, 10);
					}
					else
					{
						GameGraphics.addSprite(5, bgX + 27, bgY + 78, 26, 11, 15, 28, 20, (byte) 0, 10);
					}
					byte orbFrame;
					if (Clock.frameCount % 32 < 8)
					{
						orbFrame = (byte) (Clock.frameCount % 8 / 2);
					}
					else
					{
						orbFrame = 0;
					}
					GameGraphics.addSprite(6, bgX + 143, bgY + 99, orbFrame * 20, 0, 20, 32, 36, (byte) 0, 10);
					break;
			} 

			GameGraphics.addImage(13, TileMap.camX, TileMap.camY + TileMap.screenHeight,
					36, (byte) 0, 620);
			// While paused the bottom panel and the auto-attack indicator are not drawn.
			if (!paused)
			{
				if (autoAttackOn && Clock.frameCount % 6 < 3)
					GameGraphics.addTextOutline((byte) 4,
							"", TileMap.camX + 120,
							TileMap.camY + 50, 33, 0,
							0xFF0000, 9999);

				int queueX = TileMap.camX;
				int queueY = TileMap.camY + TileMap.screenHeight - 66;

				if (Clock.screenId != 21)
				{
					// In mode 2 the panel shows the five command icons, the active unit's hp, mp
					// and sp rows and its portrait; in other modes it shows one box per party
					// unit.
					if (mode == 2)
					{
						Player2 attacker = playerUnits[currentIndex];

						int x = queueX, y = queueY;

						// command icons
						for (int i = 0; i < 5; i++)
						{
							// In non-fast mode the flee icon is taken 48 pixels further along the
							// sprite sheet.
							GameGraphics.addSprite(
									14,
									x + 87 + i * 25,
									y - 5,
									i * 24
											+ ((!fastMode && i == 4)
											|| (GameData.flags[106] == 0 && i == 5) ? 48
											: 0), 0, 24, 24, 20, (byte) 0,
									620);

							boolean selected = i == counter;
							byte[] flash = { 0, 0, 1, 1, 2, 2 };
							
							byte fr = flash[Clock.frameCount % flash.length];
							
							// While game.battle is in mode 4, the highlight frame stays at 0
							// instead of cycling.
							if (game.battle.mode == 4)
								fr = 0;
							if (selected)
								GameGraphics.addSprite(15, x + 87
										+ i * 25 + 1, y - 5 + 1, fr * 21, 0,
										21, 21, 20, (byte) 0, 620);
						}

						int hpY = y + 21;
						int infoX = x + 101;
						
						for (int i = 0; i < 3; i++)
						{
							GameGraphics.addSprite(12, infoX, hpY + i * 14,
									0, i * 12, 122, 12, 20, (byte) 0, 620);
							GameGraphics.addSprite(220, infoX + 61 - 3, hpY
									- 1 + i * 14, 60, 0, 6, 7, 20, (byte) 0,
									621);
						}

						drawHpBar(infoX + 4, hpY + 4, attacker, 114, 620);

						GameGraphics.addSprite(12, infoX + 4, hpY + 4
								+ 14, 0, 40,
								attacker.mp == 0 ? 0 : Math.max(1,
										attacker.mp * 114 / attacker.maxMp),
								4, 20, (byte) 0, 620);

						GameGraphics.addSprite(12, infoX + 4, hpY + 4
								+ 28, 0, 44,
								attacker.sp == 0 ? 0 : Math.max(1,
										attacker.sp * 114 / attacker.maxSp), 4,
								20, (byte) 0, 620);

						GameGraphics.drawNumber(attacker.hp, 220, 0,
								infoX + 53, hpY - 1 + 7, 6, 7, -1, 1,
								620);
						
						GameGraphics.drawNumber(attacker.maxHp, 220, 0,
								infoX + 63, hpY - 1 + 7, 6, 7, -1, 3,
								620);
						
						GameGraphics.drawNumber(attacker.mp, 220, 0,
								infoX + 53, hpY - 1 + 21, 6, 7, -1, 1,
								620);
						
						GameGraphics.drawNumber(attacker.maxMp, 220, 0,
								infoX + 63, hpY - 1 + 21, 6, 7, -1, 3,
								620);
						
						GameGraphics.drawNumber(attacker.sp, 220, 0,
								infoX + 53, hpY - 1 + 35, 6, 7, -1, 1,
								620);
						
						GameGraphics.drawNumber(attacker.maxSp, 220, 0,
								infoX + 63, hpY - 1 + 35, 6, 7, -1, 3,
								620);

						// The portrait is hidden while auto attack is on; role 1 in advanced mode
						// uses the class-3 portrait, drawn as a mirrored sprite region.
						if (!autoAttackOn)
						{
							int sx = TileMap.camX;
							int sy = TileMap.camY - 3;							
							
							byte classType = attacker.role;
							
							if (GameEngine.advanced && classType == 1)
								classType = 3;
							
							int offX = 0, spriteId = 142;
							
							if (classType == 0) 
							{
								offX = -7;
								spriteId = 140;
							}
							else if (classType == 1)
							{
								offX = 5;
								spriteId = 141;
							}
							else if (classType == 2)
							{
								offX = 25;
								spriteId = 143;							
							}							
							if (classType == 3)
								GameGraphics.addSprite(spriteId, sx + offX, sy
										+ TileMap.screenHeight, 9, 0, 86, 144, 36,
										(byte) 1, 620);
							else
								GameGraphics.addImage(spriteId, sx + offX - 25,
										sy + TileMap.screenHeight, 36,
										classType == 2 ? (byte) 0 : (byte) 1,
										620);
						}
					}
					
					else
					{
						// Each party box is 66 pixels wide and 71 pixels apart, matching the boxes
						// highlighted by drawSelection.
						for (int i = 0; i < playerUnits.length; i++)
						{
							byte classType = playerUnits[i].role;													
							
							int iconY = queueY + 6;
							int x = queueX + 16 + i * 71;							
				       
							Clock.drawBox(1, x, iconY, 66, 32, 0, 0xFB9819, 620);
				       
							if (GameEngine.advanced && classType == 1)
								classType = 3;

							int iconSpriteId = 142, tileY = 57, tileX = 40;
							
							switch (classType)
							{
								case 0:
									iconSpriteId = 140;
									tileX = 25;
									tileY = 56;
									GameGraphics.addSprite(iconSpriteId, x + 1, iconY + 1, tileX, tileY, 64,
											30, 20, (byte) 0, 620);
									break;
							
								case 1:
									iconSpriteId = 141;
									tileX = 27;
									tileY = 55;
									GameGraphics.addSprite(iconSpriteId, x + 1, iconY + 1, tileX, tileY, 64,
											30, 20, (byte) 0, 620);
									break;
							
								case 2:
									iconSpriteId = 143;
									tileX = 13;
									tileY = 45;
									GameGraphics.addSprite(iconSpriteId, x + 1, iconY + 1, tileX, tileY, 64,
											30, 20, (byte) 0, 620);
									break;
							
								case 3:
									iconSpriteId = 142;
									tileX = 40;
									tileY = 57;
									GameGraphics.addSprite(iconSpriteId, x + 1, iconY + 1, tileX, tileY, 64,
											30, 20, (byte) 0, 620);
									break;
							
								default:
									System.out.println("");
									break;
							}

							Player2 lo = playerUnits[i];
							
							int barY = queueY + 6 + 2 + 33; 
							int barX = queueX + 16 + i * 71 + 1;
							
							//Draw HP bar
							GameGraphics.addRect((byte) 1, barX - 1, barY - 1, 66, 6,
											true, 20, 0x662215, 620);
							GameGraphics.addRect((byte) 1, barX, barY, 64, 4, true, 20,
							 0x970810, 620);

							//Draw MP bar
							GameGraphics.addRect((byte) 1, barX - 1, barY - 1 + 7, 66, 6,
									true, 20, 0x662215, 620);
							GameGraphics.addRect((byte) 1, barX, barY + 7, 64, 4, true, 20,
							 0x17707F, 620);							

							//Draw SP bar
							GameGraphics.addRect((byte) 1, barX - 1, barY - 1 + 14, 66, 6,
									true, 20, 0x662215, 620);
							GameGraphics.addRect((byte) 1, barX, barY + 14, 64, 4, true, 20,
							 0xAF790A, 620);

							// Bars are 64 pixels wide, so (value << 6) / max gives their length
							// directly.
							drawHpBar(barX, barY, lo, 64, 620);													

							// recently lost hp shrinks away behind the bar
							GameGraphics.addRect((byte) 1,
									barX + (lo.hp << 6) / lo.maxHp, barY, 
									lo.damageTrail, 4, true, 20, 0xff0000, 620);
							
							// The red trail starts where the current hp ends and shrinks by 1
							// pixel every 3 frames.
							if ((Clock.frameCount % 3) == 0 && lo.damageTrail > 0)
								lo.damageTrail--;

							GameGraphics.addSprite(12, barX, barY + 7, 0, 40,
									(lo.mp == 0 ? 0 : Math.max(1, (lo.mp << 6) / lo.maxMp)),
									4, 20, (byte) 0, 620);

							GameGraphics.addSprite(12, barX, barY + 14, 0, 44,
									(lo.sp == 0 ? 0 : Math.max(1, (lo.sp << 6) / lo.maxSp)),
									4, 20, (byte) 0, 620);
						}
					}
				}
			}

			// Each effect is drawn and then moved one frame along the positions table; the index
			// is stepped back after a removal so the next element is not skipped.
			for (int i = 0; i < effects.size(); i++)
			{
				int[] eff = (int[]) effects.elementAt(i);
				switch (eff[1])
				{
					case 1:		
					{
						eff[0] = Math.min(99999, eff[0]);
						byte digits = (byte) GameGraphics.digitCount(eff[0]);
						// Numbers are centred on x: 3 digits of style 1 take 3 * 20 + 2 = 62
						// pixels, so drawing starts 31 pixels to the left.
						int x = eff[2]
								- (digits * 20 + (digits - 1)) / 2;
						GameGraphics.drawNumber(eff[0], 17, 0,
								x + positions[0][eff[4]],
								eff[3] + positions[1][eff[4]], 20, 27,
								1, 3, eff[5] + 32);
						break;
					}
					
					case 0:		
					case 5:		 
					{
						eff[0] = Math.min(99999, eff[0]);
						byte digits = (byte) GameGraphics.digitCount(eff[0]);
						int x = eff[2]
								- (digits * 16 + (digits - 1)) / 2;
						GameGraphics.drawNumber(eff[0], 16, eff[1] == 5 ? 1
								: 0, x + positions[0][eff[4]], eff[3]
								+ positions[1][eff[4]], 16, 21, 1, 3,
								eff[5] + 32);
						break;
					}
					
					// Types 6, 2 and 3 are 44x23 marker sprites from different rows of sprite 11;
					// they rise but do not shift sideways.
					case 6:		
						GameGraphics.addSprite(11, eff[2] - 22, eff[3]
								+ positions[1][eff[4]], 0, 46, 44, 23, 36,
								(byte) 0, eff[5] + 32);
						break;
					
					case 2:		
						GameGraphics.addSprite(11, eff[2] - 22, eff[3]
								+ positions[1][eff[4]], 0, 0, 44, 23, 36,
								(byte) 0, eff[5] + 32);
						break;
					
					case 3:		
						GameGraphics.addSprite(11, eff[2] - 22, eff[3]
								+ positions[1][eff[4]], 0, 23, 44, 23, 36,
								(byte) 0, eff[5] + 32);
						break;
				}
				if (++eff[4] >= positions[0].length)
				{
					effects.removeElementAt(i);
					i--;
				}
			}
			// Enemies are drawn before party units.
			for (int i = 0; i < enemyUnits.length; i++)
				enemyUnits[i].draw();
			for (int i = 0; i < playerUnits.length; i++)
				playerUnits[i].draw();
		}
		if (paused)
			GameEngine.drawBanner(0, 1);
		EffectManager.update();

		// Per-mode overlay, drawn even for the hidden menu modes.
		switch (mode)		
		{
			case 2:			
				// Auto attack is also started from draw, so mode 2 can leave for mode 6 either
				// from update or from here.
				if (autoAttackOn)
				{
					autoAttack();
				}
				else
				{
					drawCursor(playerUnits[currentIndex].posX,
									playerUnits[currentIndex].posY);
					drawMessage(playerUnits[currentIndex].name
									+ "");
				}
				break; 
			
			case 0:
				if (!paused)
					drawMessage("\u6218\u6597\u5373\u5c06\u5f00\u59cb\uff01");
				break;
			
			// The result sequence advances here, once per drawn frame.
			case 10:
				updateTurn();
				break;
			
			// Target selection draws highlights only when entered from the command bar, the item
			// menu or the skill list.
			case 4:
				switch (prevMode)
				{
					case 2:
					case 7:
					case 9:
						drawSelection(TileMap.camX, TileMap.camY, skillId);						
						break;
				}
				break;
			
			case 7:			
				display.drawItemMenu(TileMap.camX, TileMap.camY, 1, 800);				
				break;
			
			// Skill list: six visible rows with the highlight at rowOffset, then the description
			// of the skill under the cursor below the list.
			case 9:			
			{
				Player2 attacker = playerUnits[currentIndex];
				int bx = TileMap.camX;
				int by = TileMap.camY;
				
				Clock.beginMenu();
				Clock.drawMenuBackground(bx, by, 800);
				Clock.drawMenuTitle(bx + 4, by + 6, 4, 800);
				display.drawHeader(bx + 3, by + 52, 800);
				
				int panelX = bx + 6;
				int panelY = by + 56;
				
				for (int i = 0; i < 6; i++)
					display.drawRow(panelX, panelY + i * 25, 211, 22, 800);
				
				if (attacker.skills != null)
					display.drawHighlight(panelX, panelY + display.rowOffset * 25, 211, 24, 800);

				byte selectedRow = display.rowOffset;
				if (attacker.skills != null)
				{
					// The first visible row is skillCursor - rowOffset, so moving the cursor
					// scrolls the list only when rowOffset is at its limit.
					int firstVisible = display.skillCursor - display.rowOffset;

					int end = Math.min(firstVisible + 6,
							attacker.skills.length);

					for (int i = firstVisible; i < end; i++)
					{
						int nameX = panelX + 23
								+ (211 - 23 - 4 * Clock.fontHeight) / 2;
						int nameY = panelY + 2 + (20 - Clock.fontHeight)
								/ 2 + 25
								* (i - firstVisible);
						boolean selected = i - firstVisible == selectedRow;
						GameGraphics.addText((byte) 4,
								GameEngine.skillTable[attacker.skills[i]].name, nameX,
								nameY, 20, selected ? 0xffffff : 0x954B2F,
								800);
					}
				}
				Clock.drawScrollBar(panelX + 211 + 7, panelY, display.skillCursor,
						attacker.skills == null ? 0 : attacker.skills.length, 6,
						149, 800);
				
				int infoY = panelY + 162;
				int skillNameX = panelX + 7;
				
				if (attacker.skills != null)
				{
					byte skillIdx = attacker.skills[display.skillCursor];
					String[] desc = Clock.wrapText(GameEngine.skillDescription(GameEngine.skillTable[skillIdx]),
							11);
					for (int j = 0; j < desc.length; j++)
						GameGraphics.addText((byte) 4, desc[j],
								skillNameX, infoY + 12 + Clock.fontHeight / 2 + j * 24, 36,
								0xffffff, 800);
				}
				Clock.drawSoftKeys(0, 1, false);				
				break;
			}
			
			// Shop list in mode 11; mode 12 adds the quantity picker on top.
			case 11:			
				display.drawShop(TileMap.camX, TileMap.camY, 0, 800);
				break;
			
			case 12:			
				display.drawShop(TileMap.camX, TileMap.camY, 0, 800);
				display.drawQuantity(TileMap.camX, TileMap.camY, 810);
				break; 
		}
	}

	/**
	 * Initial cursor for mode 4 from the targeting type. Own-side and all-unit types start at
	 * currentIndex, single-opponent and all-opponent types at the first living enemy, and the
	 * two-unit types at a pair code.
	 */
	private int getTargetIndex()
	{
		switch (skillId)
		{
			case 0:			
			case 3:			
			case 7:			
			case 1:			
			case 8:			
				return currentIndex;
			
			case 4:			
			case 6:			
				return findAliveEnemy(true, 0);
			
			// Pair codes: 0 for slots 0 and 1, 1 for 1 and 2, 2 for 0 and 2, otherwise 3. Enemy hp
			// [0, 10, 10] gives t1 = 1 and t2 = 2, so code 1.
			case 5:			
			case 2:			
				byte t1 = findAliveEnemy(true, 0);
				byte t2 = findAliveEnemy(true, findAliveEnemy(true, 0) + 1);

				if (t1 == 0 && t2 == 1)
					return 0;
				if (t1 == 1 && t2 == 2)
					return 1;
				if (t1 == 0 && t2 == 2)
					return 2;

				return 3;
		}
		return 0;
	}

	/**
	 * Returns the first living unit at or after startIdx on the chosen side, restarting from 0
	 * when none is found there; it keeps scanning until one is found.
	 */
	private byte findAliveEnemy(boolean enemyFlag, int startIdx)
	{
		for (;;)
		{
			Player2[] units = enemyFlag ? enemyUnits : playerUnits;
			for (int i = startIdx; i < units.length; i++)
				if (units[i].hp > 0)
					return (byte) i;
			startIdx = 0;
		}
	}

	/**
	 * Decides where the up and down keys may move the mode-4 cursor: onto living party slots for
	 * types 1 and 2, living enemy slots for 4 and 5, and any party slot for type 7. The remaining
	 * types keep the cursor fixed.
	 */
	private boolean canTarget(byte skillId, int targetIdx)
	{
		switch (skillId)
		{
			case 0:			
			case 3:			
			case 6:			
			case 8:			
				return false;
			
			case 1:			
			case 2:			
				if (targetIdx < 0 || targetIdx > playerUnits.length - 1)
					return false;
				if (playerUnits[targetIdx].hp > 0)
					return true;
				return false;
				
			case 4:			
			case 5:			
				if (targetIdx < 0 || targetIdx > enemyUnits.length - 1)
					return false;
				if (enemyUnits[targetIdx].hp > 0)
					return true;
				return false;
				
			case 7:			
				if (targetIdx < 0 || targetIdx > playerUnits.length - 1)
					return false;
				return true;
		}
		return false;
	}

	/**
	 * Decides whether confirm is accepted at the cursor. Area types always pass, while
	 * single-target types need a living unit on the right side, except type 7, which needs a party
	 * unit that is down.
	 */
	private boolean canSelect(byte skillId, int targetIdx)
	{
		switch (skillId)
		{
			case 0:			
			case 3:			
				return true;
			
			case 2:			
			case 5:			
			case 6:			
			case 8:			
				return true;
			
			case 1:			
				if (targetIdx < 0 || targetIdx > playerUnits.length - 1)
					return false;
				if (playerUnits[targetIdx].hp > 0)
					return true;
				return false;
			
			case 4:			
				if (targetIdx < 0 || targetIdx > enemyUnits.length - 1)
					return false;
				if (enemyUnits[targetIdx].hp > 0)
					return true;
				return false;
				
			case 7:			
				if (targetIdx < 0 || targetIdx > playerUnits.length - 1)
					return false;
				if (playerUnits[targetIdx].hp <= 0)
					return true;
				return false;
		}
		return false;
	}

	/**
	 * Reduces a cost by a percentage with a floor of 1: cost 40 with a 25 percent cut becomes 30,
	 * and a zero cut returns the base unchanged.
	 */
	private static short scaleValue(int base, int reduction)
	{
		if (reduction == 0)
			return (short) base;
		
		return (short) Math.max(1, (base * (100 - reduction)) / 100);
	}

	/**
	 * Handles a key code for the current mode. Codes -6, -5 and 53 confirm, -7 and -11 cancel, and
	 * the other codes move cursors or change values.
	 */
	public final void onKey(int key)
	{
		// Key 48 clears auto attack in every mode; in mode 2 the toggle below then turns it back
		// on, so 48 switches it on there.
		if (key == 48)
			autoAttackOn = false;

		switch (mode)
		{
			case 10:			
			
				// A key press moves the result screen to its next stage only after the message box
				// has finished sliding in (phase 3).
				if (phase < 3)
					break;
				
				idleTicks++;
				phase = 0;
				scrollIndex = 0;
				break;
				
			// Command bar: counter selects command 0 to 4 and confirm runs it.
			case 2:			
				switch (key)
				{
					case -7:
						counter = 0;
						break;

					case -6:
					case -5:
					case 53:
						switch (counter)
						{
							// Flee runs skill 63 through the normal action flow, allowed only in
							// fastMode.
							case 4:			
								if (fastMode)
								{
									loadSkill(63);
									setMode((byte) 6);
									phase = 0;
									fleeSucceeded = false;
								}
								else
								{
									Clock.showMessage(new String[] { "" });
								}
								break;
							
							// Builds the item menu from bag entries whose item category is 2 or 3,
							// keeping each entry's bag index alongside it for consumption later.
							case 2:			
								queue = new Vector();
								queueIndices = new Vector();
															
								if (GameEngine.bagItems == null
									 || GameEngine.bagItems.isEmpty())
								{
									System.out.println("");
								}
								else
								{	
									for (int i = 0; i < GameEngine.bagItems.size(); i++)
									{
										byte[] data = (byte[]) GameEngine.bagItems.elementAt(i);
										
										// only items usable in battle
										if (GameEngine.itemTable[data[1]].category == 0x02
											 ||
											GameEngine.itemTable[data[1]].category == 0x03
										)
										{
											queue.addElement(data);
											
											queueIndices.addElement(new Integer(i));
										}										
									}
								} 
								
								display.itemCount = (short) queue.size();
								display.cursor = 0;
								display.rowOffset = 0;											
								display.textScroll = 0;
								
								// Bag items are listed at 100 percent price, unlike the shop's
								// 150.
								Clock.pricePercent = 100;
								setMode((byte) 7);
								break;
							
							// Attack opens target selection with the role's basic skill and impact
							// graphic 30; idleTicks is set after setMode because setMode clears
							// it.
							case 0:			
								loadSkill(basicAttackSkill(playerUnits[currentIndex]));
								currentSkill.effectGfx = 30;
								setMode((byte) 4);
								
								idleTicks = getTargetIndex();
								break;
							
							// The shop opens with items 0 to 13 at 150 percent price.
							case 3:			
								display.setShopItems(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13});
																
								Clock.pricePercent = 150;								
								setMode((byte) 11);
								break;
							
							// Skill list opens at its first row.
							case 1:
								display.skillCursor = 0;
								display.rowOffset = 0;
								display.textScroll = 0;								 
								setMode((byte) 9);
								break;
						}
						break;
					
					// Moves the command selection by one, clamped to 0..4.
					case -4:
					case 54:
						counter = counter == 4 ? 4 : counter + 1;
						break;
					
					case -3:
					case 52:
						counter = counter == 0 ? 0 : counter - 1;
						break;
					
					case 48:
						autoAttackOn = !autoAttackOn;
						break;
				}
				break;
			
			// Target selection: confirm acts on the cursor slot, cancel returns to prevMode, and
			// movement keys step by 1 or jump by 2 over slots canTarget rejects.
			case 4:			
				switch (key)
				{
					case -6:
					case -5:
					case 53:
						switch (prevMode)
						{
							case 9:			
							case 2:			
								if (canSelect(skillId, idleTicks))
								{
									selectedIndex = (byte) idleTicks;
									chooseTargets(skillId);
									calculateDamage(playerUnits[currentIndex]);
									setMode((byte) 6);
									phase = 0;
									// The skill's cost is paid only after the action has been set
									// up.
									game.payCost(playerUnits[currentIndex], currentSkill);
								}
								else
								{
									Clock.showMessage(new String[] { "" });
								}
								break;
							
							// Item use first checks with the engine whether the item can be used
							// (on the cursor unit for type 1, or on the whole party for type 3)
							// and then validates the slot.
							case 7:			
							{
								byte[] item = (byte[]) queue.elementAt(display.cursor);
								SpriteInfo itemInfo = GameEngine.itemTable[item[1]];

								boolean usable;
								if (skillId == 1)
									usable = game.canUseItem((byte) idleTicks, itemInfo);
								else
									usable = skillId != 3 || game.useItemAny(itemInfo);

								if (!usable)
									return;
								if (canSelect(skillId, idleTicks))							
								{
									selectedIndex = (byte) idleTicks;
									chooseTargets(skillId);
									phase = 0;							  
									
									byte[] itemData = (byte[]) queue.elementAt(display.cursor);								

									short inventoryIndex = ((Integer) queueIndices.elementAt(display.cursor)).shortValue();

									// One unit is consumed: a stack is reduced by one, and a
									// single item is removed from the bag at its recorded index.
									if (itemData[0] > 1)
										GameEngine.reduceItem(1, (byte) 1, inventoryIndex);
									else if (itemData[0] == 1)									  
										GameEngine.removeItemAt(inventoryIndex, (byte) 1);
									
									setMode((byte) 8);
									break;
								}								
								Clock.showMessage(new String[] { "" });
								return;
							}
						}
						break;
					
					case -11:
					case -7:
						setMode(prevMode);
						break;
					
					case -2:
					case 56:
						if (canTarget(skillId, idleTicks + 1))
							idleTicks++;
						else if (canTarget(skillId, idleTicks + 2))
							idleTicks += 2;
						break;
					
					case -1:
					case 50:
						if (canTarget(skillId, idleTicks - 1))
							idleTicks--;
						else if (canTarget(skillId, idleTicks - 2))
							idleTicks -= 2;
						break;
				}
				break;
			
			// Shop and item lists share navigation: moving past either end wraps around, and
			// rowOffset stays within the 5 visible rows.
			case 11:				
			
			case 7:					
				switch (key)
				{
					case -11:
					case -7:
						// Leaving the shop discards its entry list.
						if (mode == 11)
							display.entries = null;
						setMode((byte) 2);
						break;
					
					case -6:
					case -5:
					case 53:
						if (display.itemCount == 0)
							break;
						
						// Choosing an item takes its targeting type and opens target selection.
						if (mode == 7)
						{
							byte itemId = ((byte[]) (queue.elementAt(display.cursor)))[1];
							currentItem = GameEngine.itemTable[itemId];
							skillId = currentItem.targetType;
							setMode((byte) 4);
							break;
						}
						
						// Only shop entries whose first byte is nonzero open the quantity picker,
						// starting at 1.
						if (mode == 11 && display.entries[display.cursor][0] != 0)
						{
							display.quantity = 1;
							setMode((byte) 12);
						}
						break;
					
					case -1:
					case 50:
						if (display.itemCount == 0)
							break;
						if (display.cursor == 0)
						{
							display.cursor = (short) (display.itemCount - 1);
							display.rowOffset = (byte) Math.min(display.itemCount - 1, 4);
						}
						else
						{
							display.cursor = (short) (display.cursor == 0 ? 0 : display.cursor - 1);
							display.rowOffset = (byte) Math.max(display.rowOffset - 1, 0);
						}
						break;
					
					case -2:
					case 56:
						if (display.itemCount == 0)
							break;
						if (display.cursor == display.itemCount - 1)
						{
							display.cursor = 0;
							display.rowOffset = 0;
						}
						else
						{
							display.cursor = (short) Math.min(display.itemCount - 1, display.cursor + 1);
							display.rowOffset = (byte) Math.min(display.rowOffset + 1,
									Math.min(display.itemCount - 1, 4));
						}
						break;
				}
				break;
			
			// Skill list navigation; confirm casts only when the engine's canCast allows it.
			case 9:			
				switch (key)
				{
					case -11:
					case -7:
						setMode((byte) 2);
						break;
					
					case -6:
					case -5:
					case 53:
						if (playerUnits[currentIndex].skills != null)				  		
						{
							Player2 attacker = playerUnits[currentIndex];
							int skillIdx = attacker.skills[display.skillCursor];
							SpriteInfo2 skill = GameEngine.skillTable[skillIdx];
							
							display.canCast = game.canCast(attacker, skill, true);
							
							if (display.canCast)
							{
								loadSkill(playerUnits[currentIndex].skills[display.skillCursor]);
								setMode((byte) 4);
								idleTicks = getTargetIndex();
								break;
							}
							
							// When the cast is refused, the sp shortage message takes precedence
							// over the mp one, and both compare against costs reduced by the
							// unit's cost cuts.
							if (playerUnits[currentIndex].sp < scaleValue(
									skill.spCost, playerUnits[currentIndex].spCostCut))
							{
								Clock.showMessage(new String[] { "" });
								break;
							}
							if (playerUnits[currentIndex].mp < scaleValue(
									skill.mpCost, playerUnits[currentIndex].mpCostCut))
								Clock.showMessage(new String[] { "" });
						}
						break;
					
					case -1:
					case 50:
						if (playerUnits[currentIndex].skills == null)
							break;
						display.skillCursor = (byte) (display.skillCursor == 0 ? 0 : display.skillCursor - 1);
						display.rowOffset = (byte) (display.rowOffset == 0 ? 0 : display.rowOffset - 1);
						break;
					
					case -2:
					case 56:
						if (playerUnits[currentIndex].skills == null)
							break;
						// rowOffset stays within 0..5, matching the six visible rows.
						display.skillCursor = (byte) Math.min(
								playerUnits[currentIndex].skills.length - 1,
								display.skillCursor + 1);
						display.rowOffset = (byte) Math.min(display.rowOffset + 1, Math.min(
								playerUnits[currentIndex].skills.length - 1, 5));
						break;
				}
				break;

			// Quantity picker: the value stays within 1..99. -4/54 and -3/52 change it by 1, -1/50
			// and -2/56 by 10, confirm sets purchaseConfirmed and -7 returns to the shop.
			case 12:				
				switch (key)
				{
					case -7:
						setMode((byte) 11);
						break;
					
					case -6:
					case -5:
					case 53:
						display.purchaseConfirmed = true;
						break;
					
					case -4:
					case 54:
						display.quantity = (byte) Math.min(99,
								display.quantity + 1);
						break;
					
					case -3:
					case 52:
						display.quantity = (byte) Math.max(1,
								display.quantity - 1);
						break;
					
					case -2:
					case 56:
						display.quantity = (byte) Math.max(1,
								display.quantity - 10);
						break;
					
					case -1:
					case 50:
						display.quantity = (byte) Math.min(99,
								display.quantity + 10);
						break;
				}
				break;
		}
	}

}
