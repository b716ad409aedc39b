/*
 * Describes a weapon by name, two damage dice (HP and SP) and a damage type, and renders it as
 * text in the form "name (hp/sp)". Blunt weapons count as stun weapons. So toString(int) shows a
 * modifier on the SP dice for blunt weapons and on the HP dice for every other type.
 */
package ohm.lok.combathelper;

import ohm.util.Dice;

public class Weapon {
	public final static int TYPE_BLUNT = 0, TYPE_BLADE = 1, TYPE_POINT = 2;
	
	/**
	 * Each new Weapon takes the current counter value as its id and then bumps it, so ids follow
	 * creation order from 0 within one process.
	 */
	private static int idCounter = 0;
	
	private int id = idCounter++;
	protected String name;
	protected Dice hpDamage, spDamage;
	protected int type;
	
	public int getID() {
		return id;
	}
	
	public Dice getHpDamage() {
		return hpDamage;
	}
	
	public Dice getSpDamage() {
		return spDamage;
	}
	
	public int getType() {
		return type;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Only TYPE_BLUNT returns true; blade, point or any other type value returns false.
	 */
	public boolean causeStunDamage() {
		return this.type == TYPE_BLUNT;
	}
	
	public Weapon(String name, Dice hpDamage, Dice spDamage, int type) {
		this.name = name;
		this.hpDamage = hpDamage;
		this.spDamage = spDamage;
		this.type = type;
	}
	
	public String toString() {
		StringBuilder retVal = new StringBuilder();
		retVal.append(name).append(" (").append(hpDamage.toString()).append("/").append(spDamage.toString()).append(")");
		return retVal.toString();
	}
	
	/**
	 * Positive modifiers get an explicit "+", negative ones carry their own minus sign, and zero
	 * adds nothing. For example, a blade "Sword" whose dice print as 1d6 and 1d4 gives "Sword
	 * (1d6-2/1d4)" with modifier -2.
	 */
	public String toString(int modifier) {
		StringBuilder retVal = new StringBuilder();
		retVal.append(name);
		
		retVal.append(" (").append(hpDamage.toString());
		if (!causeStunDamage()) {
			if (modifier > 0) {
				retVal.append("+").append(modifier);
			} else if (modifier < 0) {
				retVal.append(modifier);
			}
		}
		
		retVal.append("/").append(spDamage.toString());
		if (causeStunDamage()) {
			if (modifier > 0) {
				retVal.append("+").append(modifier);
			} else if (modifier < 0) {
				retVal.append(modifier);
			}
		}
		retVal.append(")");
		
		return retVal.toString();
	}
}
