/*
 * Defines a spell attack: a Weapon that keeps the same name, HP and SP damage dice and type, plus
 * a magic-point cost and a difficulty that are only stored and read back.
 */
package ohm.lok.combathelper;

import ohm.util.Dice;

public class AttackArcane extends Weapon {

	/**
	 * Serial version
	 */
	private static final long serialVersionUID = 830359039086933485L;
	
	public final static int TYPE_BURN = 65536;
	public final static int TYPE_CONCUSSION = 65537;
	public final static int TYPE_ELECTRIC = 65538;
	public final static int TYPE_DISGREGATION = 65540;
	public final static int TYPE_ACID = 65539;
	
	private int mpCost;
	//The difficulty of the spell
	private int difficulty;
	
	public int getMpCost(){
		return mpCost;
	}
	
	public int getDifficulty(){
		return difficulty;
	}
	
	@Override
	public boolean causeStunDamage() {
		// Stuns whenever the base Weapon rule says so, and also for concussion and electric types;
		// burn, acid and disgregation rely on the base rule alone.
		return super.causeStunDamage() || type==TYPE_CONCUSSION || type==TYPE_ELECTRIC;
	};

	//constructor
	public AttackArcane(final String name, final Dice hpDamage, final Dice spDamage, final int type, final int mpCost, final int difficulty) {
		super(name, hpDamage, spDamage, type);
		this.mpCost = mpCost;
		this.difficulty = difficulty;
	}
	
}
