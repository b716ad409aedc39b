/*
 * Models a generated combat opponent whose level, from 1 to 8, selects base values from a fixed
 * table. From these it derives four stat and four skill values, total hit and magic points,
 * armour, and randomly picked weapon and arcane indices. During a combat it tracks current hit,
 * stun and magic points, initiative, an accumulating action modifier and stunned and dead flags.
 * applyDamage lowers HP and SP and may trigger a stun test, each action lowers the modifier, and
 * resetRound clears the modifier and rolls new initiative. Weapons and arcanes are stored as
 * indices and looked up through the application object.
 */
package ohm.lok.combathelper;

import java.io.Serializable;

import ohm.util.Dice;

public class SimpleNPC implements Cloneable, Serializable {
	public static final int STATUS_AWAKE = 1;
	public static final int STATUS_STUN = 2;
	public static final int STATUS_DEAD = 3;

	// Constants for Stun, Multiple Actions, Passive Actions
	protected static final int MOD_MULTIPLE_ACTION = -4;
	/**
	 * Passive actions and each hit reaching SP cost 2 on currentMod; active actions cost 4, and
	 * getStunMod uses multiples of that.
	 */
	protected static final int MOD_PASSIVE_ACTION = -2;
	protected static final int MOD_PARTIAL_STUN = -2;

	public enum TraitLevel {
		Top, High, Med, Low
	};

	public enum Type {
		Fighter, Mage
	}

	private static final long serialVersionUID = -7305594692053917285L;

	// Base values per level for Fighter and Mages

	// @formatter:off
	private static final int[][] baseValues = new int[][] { // Stat, Skill, Armor
			new int[] { 10, 11, 0 },	// 1st Level
			new int[] { 12, 12, 1 },	// 2nd Level
			new int[] { 14, 15, 1 },	// 3rd Level
			new int[] { 16, 18, 2 },	// 4th Level
			new int[] { 18, 21, 3 },	// 5th Level
			new int[] { 20, 25, 4 },	// 6th Level
			new int[] { 22, 30, 5 },	// 7th Level
			new int[] { 24, 35, 6 } };	// 8th Level
	// @formatter:on

	private final String[] names = new String[] { "J.D.", "Murphy", "Jones", "Pitt", "Rourke", "Bruce", "Swartz",
			"Hulk" };

	private int id;

	private int level;
	private String name;
	private Type type;

	/**
	 * Indexed by TraitLevel ordinal, Top at 0 through Low at 3.
	 */
	private final int[] stat = new int[4];
	private final int[] skill = new int[4];
	private int totalHP;
	private int totalMP;

	/**
	 * currentSP starts equal to currentHP, and getStunMod measures it against totalHP.
	 */
	private int currentHP;
	private int currentMP;
	private int currentIni;
	private int currentMod;
	private int actionDone;
	private int currentSP;
	private boolean isStunned;
	private boolean isDead;

	/**
	 * Zero-based indices into the application's arcane and weapon lists; arcaneID is -1 for
	 * fighters, which makes canCast false.
	 */
	private int arcaneID;
	private int weaponID;
	private int armorVP;

	/**
	 * Static, so it is not serialized; it is assigned when the class loads, so an NPC restored
	 * from a bundle before any other is constructed can still look up its weapon and arcane.
	 */
	private static MainApplication app = MainApplication.getInstance();

	public SimpleNPC(int id, String name, int level, Type type) {
		// Out-of-range levels are clamped, so 0 becomes 1 and 12 becomes 8; a null name picks the
		// level's default name.
		if (level <= 0) {
			level = 1;
		}
		if (level > SimpleNPC.baseValues.length) {
			level = SimpleNPC.baseValues.length;
		}

		this.id = id;
		this.level = level;
		int i = level - 1;
		if (name == null) {
			this.name = names[i];
		} else {
			this.name = name;
		}

		this.type = type;
		initStats(SimpleNPC.baseValues[i][0], SimpleNPC.baseValues[i][1], type);

		if (SimpleNPC.app == null) {
			SimpleNPC.app = MainApplication.getInstance();
		}
		// Mages roll a weapon two levels below their own and get lighter armour; fighters get no
		// arcane.
		if (this.type == Type.Mage) {
			this.arcaneID = getRandomEquipment(level, app.getArcaneCount());
			this.weaponID = getRandomEquipment(level - 2, app.getWeaponCount());
			// Armour is the table value plus Dice.roll(3) minus 2 for mages or minus 1 for
			// fighters, raised to 0 if negative.
			this.armorVP = SimpleNPC.baseValues[i][2] + (Dice.roll(3) - 2);
		} else {
			this.arcaneID = -1;
			this.weaponID = getRandomEquipment(level, app.getWeaponCount());
			this.armorVP = SimpleNPC.baseValues[i][2] + (Dice.roll(3) - 1);
		}

		if (this.armorVP < 0) {
			this.armorVP = 0;
		}
	}

	public SimpleNPC(int id, int level, Type type) {
		this(id, null, level, type);
	}

	private int getRandomEquipment(int level, int equipCount) {
		// Offsets the level by Dice.roll(5) - 3, clamps to 1..equipCount and returns it
		// zero-based: level 3 with a roll of 4 gives 4, index 3.
		int retVal = level + (Dice.roll(5) - 3);
		if (retVal <= 0) {
			retVal = 1;
		} else if (retVal > equipCount) {
			retVal = equipCount;
		}

		return retVal - 1;
	}

	// Init and Static functions
	private void initStats(int baseStat, int baseSkill, Type type) {
		// Level 3 (stat 14, skill 15) gives stats 14, 14, 12, 8 and base skills 15, 11, 8, 5 under
		// integer division.
		setStat(TraitLevel.Top, baseStat);
		setStat(TraitLevel.High, baseStat);
		setStat(TraitLevel.Med, baseStat * 7 / 8);
		setStat(TraitLevel.Low, baseStat * 5 / 8);

		setBaseSkill(TraitLevel.Top, baseSkill);
		setBaseSkill(TraitLevel.High, baseSkill * 7 / 9);
		setBaseSkill(TraitLevel.Med, baseSkill * 5 / 9);
		setBaseSkill(TraitLevel.Low, baseSkill * 3 / 9);

		switch (type) {
		case Fighter:
			// The main pool is 1.5 times the Top stat plus 0.4 times the squared modifier above 5;
			// the other is 1.3 times the stat. A level-3 fighter gets 21 + 1.6 = 22 HP and 18 MP.
			totalHP = (int) (getStat(TraitLevel.Top) * 1.5 + (getStatMod(TraitLevel.Top) - 5)
					* (getStatMod(TraitLevel.Top) - 5) * 0.4);
			totalMP = (int) (getStat(TraitLevel.Top) * 1.3);
			break;
		case Mage:
			totalMP = (int) (getStat(TraitLevel.Top) * 1.5 + (getStatMod(TraitLevel.Top) - 5)
					* (getStatMod(TraitLevel.Top) - 5) * 0.4);
			totalHP = (int) (getStat(TraitLevel.Top) * 1.3);
			break;
		default:
			totalHP = (int) (getStat(TraitLevel.Top) * 1.5 + (getStatMod(TraitLevel.Top) - 5)
					* (getStatMod(TraitLevel.Top) - 5) * 0.4);
			totalMP = (int) (getStat(TraitLevel.Top) * 1.3);
		}

		// Initiative is the Low skill plus an open roll; resetRound repeats this each round.
		currentIni = getSkill(TraitLevel.Low) + Dice.openRoll();
		currentHP = totalHP;
		currentSP = currentHP;
		currentMP = totalMP;
		currentMod = 0;
		actionDone = 0;
		isStunned = false;
		isDead = false;
	}

	public static int getLevels() {
		return SimpleNPC.baseValues.length;
	}

	// Overall functions (Name, ID,...)
	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}

	public int getLevel() {
		return level;
	}

	public String getName() {
		return name;
	}

	public Type getType() {
		return type;
	}

	// Combat-Stats functions (Total, Current,...)
	public int getTotalHP() {
		return totalHP;
	}

	public void setTotalHP(int totalHP) {
		this.totalHP = totalHP;
	}

	public int getTotalMP() {
		return totalMP;
	}

	public void setTotalMP(int totalMP) {
		this.totalMP = totalMP;
	}

	public int getCurrentHP() {
		return currentHP;
	}

	public void setCurrentHP(int currentHP) {
		this.currentHP = currentHP;
	}

	public int getCurrentSP() {
		return currentSP;
	}

	public void setCurrentSP(int currentSP) {
		this.currentSP = currentSP;
	}

	public int getCurrentMP() {
		return currentMP;
	}

	public void setCurrentMP(int currentMP) {
		this.currentMP = currentMP;
	}

	public int getCurrentIni() {
		return currentIni;
	}

	public void setCurrentIni(int currentIni) {
		this.currentIni = currentIni;
	}

	public int getCurrentMod() {
		return currentMod;
	}

	public void setCurrentMod(int currentMod) {
		this.currentMod = currentMod;
	}

	public int getActionsDone() {
		return actionDone;
	}

	// Combat status
	public int getModifier() {
		return currentMod + getStunMod();
	}

	public int getStunMod() {
		// Whole-number percentage of SP against total HP: 10 SP of 22 HP gives 45, so the modifier
		// is -4.
		int status = currentSP * 100 / totalHP;
		int retVal;
		if (status > 75) {
			// Sp above 75% > Everthings fine
			retVal = 0;
		} else if (status > 50) {
			// Wounded, Modifier -2
			retVal = MOD_PARTIAL_STUN;
		} else if (status > 25) {
			// Critical Wounds, Modifier -4
			retVal = MOD_MULTIPLE_ACTION;
		} else if (status > 0) {
			// Almost down, Modifier -8
			retVal = MOD_MULTIPLE_ACTION * 2;
		} else {
			// SP depleted, Modifier -16
			retVal = MOD_MULTIPLE_ACTION * 4;
		}
		return retVal;
	}

	public boolean isDead() {
		return isDead;
	}

	public boolean isStun() {
		return isStunned;
	}

	public boolean isActive() {
		return !isStunned && !isDead && (currentIni > 0);
	}

	// Stats functions (get are getted directly, get any also for skills calls!)
	public int getStat(TraitLevel traitLevel) {
		return stat[traitLevel.ordinal()];
	}

	protected void setStat(TraitLevel traitLevel, int stat) {
		this.stat[traitLevel.ordinal()] = stat;
	}

	/**
	 * Half the stat rounded down; getSkill adds it to the base skill, so level-3 Top skill is 15 +
	 * 7 = 22.
	 */
	public int getStatMod(TraitLevel traitLevel) {
		return stat[traitLevel.ordinal()] / 2;
	}

	// Skill functions (get any is for skill test (with Modifiers.. get are raw
	// values w/o modifiers))
	public int getBaseSkill(TraitLevel traitLevel) {
		return skill[traitLevel.ordinal()];
	}

	protected void setBaseSkill(TraitLevel traitLevel, int stat) {
		skill[traitLevel.ordinal()] = stat;
	}

	public int getSkill(TraitLevel traitLevel) {
		return getBaseSkill(traitLevel) + getStatMod(traitLevel);
	}

	public int getSkillFull(TraitLevel traitLevel) {
		// Adds the current modifier, wound penalty included, on top of getSkill; the stun test
		// uses this value.
		return getBaseSkill(traitLevel) + getStatMod(traitLevel) + getModifier();
	}

	// Damage functions
	public void applyDamage(int HP, int SP, boolean useProtection, boolean forceStunTest) {
		// Hit damage also counts as stun damage, and armour is subtracted from each: HP 5 and SP 3
		// against armour 2 cost 3 HP and 6 SP.
		int totHP = HP;
		int totSP = HP + SP;

		if (useProtection) {
			totHP = totHP - armorVP;
			totSP = totSP - armorVP;
		}
		if (totHP > 0) {
			// Residual Damage after Protection
			currentHP = currentHP - totHP;
			// If HP is depleted, not only stunned but dead
			if (currentHP <= 0) {
				// Death does not set isStunned; isActive checks both flags.
				isDead = true;
			}
		}
		if (totSP > 0) {
			// Residual Damage after Protection
			currentSP = currentSP - totSP;
			// Each hit that gets through to SP adds a -2 penalty that lasts until resetRound.
			currentMod = currentMod + MOD_PARTIAL_STUN;
		}
		// If Stun is forced, SP is depleted or the damage reaches half of the total HP
		if (forceStunTest || (currentSP <= 0) || (totSP >= totalHP / 2)) {
			// Stun Test, if failed, the stun will be performed
			if (getSkillFull(TraitLevel.High) + Dice.openRoll() < 26) {
				// Reached when the test is forced, SP is gone or this hit's SP damage is at least
				// half of total HP; a High skill check plus an open roll below 26 stuns.
				isStunned = true;
			}
		}
	}

	public void applyDamage(int HP, int SP) {
		applyDamage(HP, SP, true, false);
	}

	// Action Functions
	public void activeActionDone() {
		currentMod = currentMod + MOD_MULTIPLE_ACTION;
		// Halves initiative (17 becomes 8); isActive turns false once repeated actions bring it to
		// 0.
		currentIni = currentIni / 2;
		actionDone++;
	}

	public void passiveActionDone() {
		currentMod = currentMod + MOD_PASSIVE_ACTION;
	}

	public int getDamageHP() {
		return getDamageHP(getWeapon());
	}

	public int getDamageHP(Weapon weapon) {
		int retVal = weapon.getHpDamage().roll();
		// Stun weapons add the damage bonus to SP damage, all others to HP damage.
		if (!weapon.causeStunDamage()) {
			retVal += getDamageBonus();
		}
		return retVal;
	}

	public int getDamageSP() {
		return getDamageSP(getWeapon());
	}

	public int getDamageSP(Weapon weapon) {
		int retVal = weapon.getSpDamage().roll();
		if (weapon.causeStunDamage()) {
			retVal += getDamageBonus();
		}
		return retVal;
	}

	public void setWeapon(Weapon weapon) {
		weaponID = app.getWeaponIndex(weapon);
	}

	public Weapon getWeapon() {
		return app.getWeapon(weaponID);
	}

	// Spell Functions
	public boolean canCast() {
		// The check on arcaneID runs first, so getArcane is not called with -1 for fighters.
		return ((arcaneID >= 0) && (getArcane().getMpCost() <= currentMP));
	}

	public void setArcane(AttackArcane arcane) {
		arcaneID = app.getArcaneIndex(arcane);
	}

	public AttackArcane getArcane() {
		return app.getArcane(arcaneID);
	}

	// Other getter/setter
	public int getArmourVP() {
		return armorVP;
	}

	// Calculation functions (Damage, Effect,..)
	public int getDamageBonus() {
		return getEffectBonus(TraitLevel.Top, TraitLevel.High);
	}

	public int getEffectBonus(TraitLevel firstSkill, TraitLevel secondSkill) {
		// One tenth of the two skills: level 3 gives (22 + 18) / 10 = 4.
		return (getSkill(firstSkill) + getSkill(secondSkill)) / 10;
	}

	// Control Functions
	public void resetRound() {
		currentMod = 0;
		actionDone = 0;
		// Stunned or dead NPCs get initiative 0, so isActive stays false for the round.
		if (!isStun() && !isDead()) {
			currentIni = getSkill(TraitLevel.Low) + Dice.openRoll();
		} else {
			currentIni = 0;
		}
	}

	public void setStatus(int status) {
		// Dead also sets stunned; any other value leaves both flags unchanged.
		switch (status) {
		case STATUS_AWAKE:
			isStunned = false;
			isDead = false;
			break;
		case STATUS_STUN:
			isStunned = true;
			isDead = false;
			break;
		case STATUS_DEAD:
			isStunned = true;
			isDead = true;
			break;
		}
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		// Object.clone copies fields shallowly, so the clone shares the final stat and skill
		// arrays with the original.
		SimpleNPC retVal = (SimpleNPC) super.clone();
		return retVal;
	}
}
