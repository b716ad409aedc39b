/*
 * Gathers static lookups that turn game numbers into Android resource IDs and display text: rank
 * and archetype icons, life and stamina wording, hit locations, test results and their success
 * levels, skill level names and random NPC names. Most lookups come in pairs, where an ID method
 * holds the rule and a text method resolves that ID through the given Context. A name array is
 * shared state, cached on first use for the rest of the process.
 */
package ohm.lok.combathelper;

import android.content.Context;
import android.widget.TextView;

import ohm.util.Dice;

public final class Helper {
	//Private Constructor
	private Helper(){}
	
	
	public static final int SUCCESS_SUCCESS=0;//success
	public static final int SUCCESS_FAILED=1;//fail
	public static final int SUCCESS_CRITIC=2;
	public static final int SUCCESS_FUMBLE=3;
	
	//For test result, the level of success and difficulty
	final static int[] resultLevelStringID = {	R.string.resultLevel01, R.string.resultLevel02, R.string.resultLevel03,
												R.string.resultLevel04, R.string.resultLevel05, R.string.resultLevel06,
												R.string.resultLevel07};
	/**
	 * Paired index by index with resultLevelStringID, so both arrays must keep the same length;
	 * the values must stay ascending for the downward scan in getResultLevelStringID.
	 */
	final static int[] resultLevelValues = {10, 15, 20, 26, 32, 38, 45};
	
	final static int[] rankDrawableID = {R.drawable.ic_rank_1, R.drawable.ic_rank_2, R.drawable.ic_rank_3, R.drawable.ic_rank_4, R.drawable.ic_rank_5, R.drawable.ic_rank_6, R.drawable.ic_rank_7, R.drawable.ic_rank_8};
	
	public static int getRankDrawableID(final int rank){
		final int retVal;
		// Rank is 1-based, so rank 3 maps to index 2; zero, negative or values above 8 fall back
		// to the first icon.
		if(rank>0 && rank<=rankDrawableID.length){
			retVal = rankDrawableID[rank-1];
		}
		else{
			retVal = rankDrawableID[0];
		}
		return retVal;
	}
	public static int getArchetypeDrawableID(final SimpleNPC.Type type){
		final int retVal;
		
		// Only Mage gets the magician icon; Fighter and any other type fall through to the warrior
		// icon.
		switch(type){
		case Mage:
			retVal = R.drawable.ic_magician;
			break;
		case Fighter:
		default:
			retVal = R.drawable.ic_warrior;
		}
		return retVal;
	}
	
	final static int staminaStringID[] = {R.string.stamina1, R.string.stamina2, R.string.stamina3, R.string.stamina4, R.string.stamina5};
	final static int lifeStringID[] = {R.string.life1, R.string.life2, R.string.life3, R.string.life4, R.string.life5};
	public static CharSequence getStaminaString(final Context context, final int currentSP, final int totalSP){
		return context.getResources().getText(getStaminaStringID(currentSP, totalSP));
	}
	public static int getStaminaStringID(final int currentSP, final int totalSP){
		final int retVal;
		// Integer percentage, truncated; for example 3 of 4 gives 75, which is not above 75 and so
		// picks the second string. totalSP must not be zero, or the division throws
		// ArithmeticException; zero or negative current values pick the last string.
		final int status = currentSP*100/totalSP;
		
		if(status>75){
			retVal = staminaStringID[0];
		}
		else if (status>50){
			retVal = staminaStringID[1];
		}
		else if (status>25){
			retVal = staminaStringID[2];
		}
		else if (status>0){
			retVal = staminaStringID[3];
		}
		else{
			retVal = staminaStringID[4];
		}
		return retVal;
	}
	public static CharSequence getLifeString(final Context context, final int currentHP, final int totalHP){
		return context.getResources().getText(getLifeStringID(currentHP, totalHP));
	}
	public static int getLifeStringID(final int currentHP, final int totalHP){
		final int retVal;
		// Same bands as stamina: 1 of 10 gives 10 and picks the fourth string, while 0 picks the
		// fifth.
		final int status = currentHP*100/totalHP;
		
		if(status>75){
			retVal = lifeStringID[0];
		}
		else if (status>50){
			retVal = lifeStringID[1];
		}
		else if (status>25){
			retVal = lifeStringID[2];
		}
		else if (status>0){
			retVal = lifeStringID[3];
		}
		else{
			retVal = lifeStringID[4];
		}
		return retVal;
	}
	public static String getStatusString(final Context context, final SimpleNPC npc){
		final StringBuilder retVal = new StringBuilder();
		
		retVal.append(getLifeString(context, npc.getCurrentHP(), npc.getTotalHP()));
		retVal.append(", ").append(getStaminaString(context, npc.getCurrentSP(), npc.getTotalHP()));
		// Dead takes precedence over stunned, so at most one extra word is appended.
		if(npc.isDead()){
			retVal.append(", ").append(context.getResources().getText(R.string.lifex));	
		}
		else if (npc.isStun()){
			retVal.append(", ").append(context.getResources().getText(R.string.staminax));
		}
		return retVal.toString();
	}
	
	public static int getLocalizationStringID(final int diceValue){
		final int retVal;
		// Values 4 to 10, and anything outside 1 to 20, fall to loc2 through the default; for
		// example 7 gives loc2 and 15 gives loc4.
		switch(diceValue){
		case 1:
		case 2:
		case 3:
			retVal = R.string.loc1;
			break;
		case 11:
		case 12:
		case 13:
			retVal = R.string.loc3;
			break;
		case 14:
		case 15:
		case 16:
			retVal = R.string.loc4;
			break;
		case 17:
		case 18:
			retVal = R.string.loc5;
			break;
		case 19:
		case 20:
			retVal = R.string.loc6;
			break;
		default:
			retVal = R.string.loc2;
			break;
		}
		return retVal;
	}
	public static CharSequence getLocalizationString(final Context context, final int diceValue){
		return context.getResources().getText(getLocalizationStringID(diceValue));
	}
	
	public static String getTestResult(final int skill, final int test, final int modifier, final boolean returnResult) {
		final StringBuilder retVal = new StringBuilder();
		// A plus sign is added only for non-negative parts, because negatives already print their
		// minus; skill 12, test -3, modifier 2 gives "12-3+2", then "=11" when returnResult is
		// true.
		retVal.append(skill).append(test>=0?"+":"").append(test).append(modifier>=0?"+":"").append(modifier);
		if(returnResult){
			retVal.append("=").append(skill+test+modifier);
		}
		return retVal.toString();
	}
	
	public static CharSequence getText(final Context context, final int resourceStringId){
		return context.getResources().getText(resourceStringId);
	}

	protected static String[] names = null;
	public static String getRandomName(final Context context) {
		// The array is loaded once from the first Context passed in and reused for every later
		// call.
		if(names == null){
			names = context.getResources().getStringArray(R.array.npcNames);
		}
		// The roll minus one is used as the array index.
		return names[Dice.roll(names.length) - 1];
	}
	
	public static int getResultLevelStringID(final Context context, final int testResult){
		int retVal = resultLevelStringID[0];
		
		// Scans from the highest threshold down, and the first one met wins; 27 matches 26 at
		// index 3 and gives resultLevel04, while anything below 10 keeps the first string.
		for(int i = resultLevelValues.length-1; i>=0; i--){
			if(testResult>=resultLevelValues[i]){
				retVal = resultLevelStringID[i];
				break;
			}
		}
		return retVal;
	}
	public static CharSequence getResultLevel(final Context context, final int testResult){
		return context.getResources().getText(getResultLevelStringID(context, testResult));
	}
	public static int getSkillNameStringID(final Context context, final SimpleNPC.TraitLevel skill){
		// The top name is the default, so any level other than High, Med or Low yields it.
		int retVal = R.string.skillTopName;
		if(skill == SimpleNPC.TraitLevel.High){
			retVal = R.string.skillHighName;
		}
		else if (skill == SimpleNPC.TraitLevel.Med){
			retVal = R.string.skillMedName;
		}
		else if(skill == SimpleNPC.TraitLevel.Low){
			retVal = R.string.skillLowName;
		}
		
		
		return retVal;
	}
	public static CharSequence getSkillName(final Context context, final SimpleNPC.TraitLevel skill){
		return context.getResources().getText(getSkillNameStringID(context, skill));
	}
	/**
	 * Only critical and fumble results recolor the text; success and failure leave the TextView's
	 * current color unchanged.
	 */
	public static void setTextColorOnSuccessType(final Context context, final TextView text, final int successType){
		if(successType == SUCCESS_CRITIC){
			text.setTextColor(context.getResources().getColor(R.color.criticalHit));
		}
		else if (successType == SUCCESS_FUMBLE){
			text.setTextColor(context.getResources().getColor(R.color.criticalMiss));
		}
	}
}
