/*
 * Holds the app-wide tables of weapons and arcane attacks, built once from string resources in
 * onCreate. Callers reach them through getInstance and fetch entries either by array index or by
 * finding the index of an entry with a matching ID. The array order set in initData defines every
 * index these lookups return.
 */
package ohm.lok.combathelper;

import android.app.Application;
import android.content.Context;

import ohm.util.Dice;

public class MainApplication extends Application {

	private Weapon[] weapons;
	private AttackArcane[] arcanes;
	
	//Singleton
	static MainApplication instance;

	/**
	 * Lazily creates the shared instance on first call; onCreate fills the tables of whatever
	 * object this returns, so the data must be read through getInstance.
	 */
	public static MainApplication getInstance(){
		if(instance == null)
			instance = new MainApplication();
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The application context is used so the string lookups do not depend on any activity.
		MainApplication.getInstance().initData(getApplicationContext());
		
	};
	
	private void initData(Context ctx){
		// Entry order fixes the indexes used by getWeapon and getWeaponIndex, so reordering
		// changes what stored indexes refer to.
		weapons = new Weapon[]{			
				new Weapon(ctx.getString(R.string.knife), new Dice(1, 5, 0), new Dice(0, 0, 0), Weapon.TYPE_POINT),
				new Weapon(ctx.getString(R.string.shortSword), new Dice(1, 6, 1), new Dice(0, 0, 0), Weapon.TYPE_BLADE),
				new Weapon(ctx.getString(R.string.mace), new Dice(1, 6, 0), new Dice(1, 3, 0), Weapon.TYPE_BLUNT),
				new Weapon(ctx.getString(R.string.sword), new Dice(1, 10, 0), new Dice(0, 0, 0), Weapon.TYPE_BLADE),
				new Weapon(ctx.getString(R.string.saber), new Dice(1, 10, 1), new Dice(0, 0, 0), Weapon.TYPE_BLADE),
				new Weapon(ctx.getString(R.string.ax), new Dice(1, 10, 0), new Dice(1, 3, 0), Weapon.TYPE_BLADE),
				new Weapon(ctx.getString(R.string.katana), new Dice(1, 6, 4), new Dice(0, 0, 0), Weapon.TYPE_BLADE),
				new Weapon(ctx.getString(R.string.doubleAx), new Dice(1, 10, 2), new Dice(1, 3, 0), Weapon.TYPE_BLADE)
		};
		
		// The last two arguments are MP cost then difficulty; the first entry costs 4 MP at
		// difficulty 32.
		arcanes = new AttackArcane[]{			
				new AttackArcane(ctx.getString(R.string.kineticAttack), new Dice(1, 6, 0), new Dice(1, 3, 0), AttackArcane.TYPE_CONCUSSION, 4, 32),
				new AttackArcane(ctx.getString(R.string.electricPulse), new Dice(1, 3, 1), new Dice(1, 6, 0), AttackArcane.TYPE_ELECTRIC, 3, 30),
				new AttackArcane(ctx.getString(R.string.nagaHammer), new Dice(1, 6, 0), new Dice(1, 3, 0), AttackArcane.TYPE_BLUNT, 4, 28),	

				new AttackArcane(ctx.getString(R.string.kineticAssault), new Dice(1, 10, 0), new Dice(1, 6, 0), AttackArcane.TYPE_CONCUSSION, 6, 38),
				new AttackArcane(ctx.getString(R.string.electricShock), new Dice(1, 6, 0), new Dice(1, 10, 0), AttackArcane.TYPE_ELECTRIC, 6, 36),
				
				new AttackArcane(ctx.getString(R.string.nagaMaul), new Dice(2, 6, 0), new Dice(1, 6, 0), AttackArcane.TYPE_CONCUSSION, 7, 44),

				new AttackArcane(ctx.getString(R.string.pyroKinesis), new Dice(2, 6, 0), new Dice(0, 0, 0), AttackArcane.TYPE_BURN, 10, 42),
				new AttackArcane(ctx.getString(R.string.pyre), new Dice(2, 10, 0), new Dice(0, 0, 0), AttackArcane.TYPE_BURN, 12, 42)
		};

		
		
	}
	public Weapon[] getWeapons(){
		return weapons;
	}
	public Weapon getWeapon(final int index){
		final Weapon retVal;
		
		final Weapon[] weaps = getWeapons();
		// An out-of-range index returns null rather than throwing, so callers must check the
		// result.
		if(index<0 || index>=weaps.length){
			retVal = null;
		}
		else{
			retVal = weaps[index];
		}
		return retVal;
	}
	public int getWeaponIndex(final Weapon weapon){
		int retVal = -1;
		// getID is called directly, so the weapon must be non-null. Matching is by ID rather than
		// by reference, and the scan runs from the end, so with duplicate IDs the last index wins;
		// -1 means no match.
		final int weapID = weapon.getID();
		Weapon[] weaps = getWeapons();
		for(int i=weaps.length-1; i>=0; i--){
			if(weapID == weaps[i].getID()){
				retVal = i;
				break;
			}
		}
		return retVal;
	}

	public int getWeaponCount(){
		return getWeapons().length;
	}

	public AttackArcane[] getArcanes(){
		return arcanes;
	}
	public AttackArcane getArcane(final int index){
		final AttackArcane retVal;
		final AttackArcane[] arcs = getArcanes();
		if(index<0 || index>=arcs.length){
			retVal = null;
		}
		else{
			retVal = arcs[index];
		}
		return retVal;
	}
	public int getArcaneIndex(final AttackArcane arcane){
		int retVal = -1;
		// A null arcane returns -1 instead of being looked up.
		if(arcane != null){
			final int arcID = arcane.getID();
			final AttackArcane[] arcs = getArcanes();
			for(int i=arcs.length-1; i>=0; i--){
				if(arcID == arcs[i].getID()){
					retVal = i;
					break;
				}
			}
		}
		return retVal;
	}
	public int getArcaneCount(){
		return getArcanes().length;
	}
	
}
