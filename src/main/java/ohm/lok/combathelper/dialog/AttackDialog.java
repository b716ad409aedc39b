/*
 * Shows the outcome of an NPC's melee, ranged or arcane attack. onCreate rolls an open die and
 * classifies the roll as critical, fumble or plain. For arcane attacks it also checks the total
 * against the spell difficulty, then fills in the result label, the coloured test line and an HTML
 * damage description. onClick reads the result that onCreate stored. Confirming deducts spell MP
 * (plus self-damage on a fumble) and marks the NPC's active action done. Either button then
 * notifies the listener and dismisses.
 */
package ohm.lok.combathelper.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import ohm.lok.combathelper.AttackArcane;
import ohm.lok.combathelper.Helper;
import ohm.lok.combathelper.R;
import ohm.lok.combathelper.SimpleNPC;
import ohm.util.Dice;

public class AttackDialog extends AlertDialog implements DialogInterface.OnClickListener {
	public static final int ATTACK_TYPE_MELEE = 1, ATTACK_TYPE_RANGED = 2, ATTACK_TYPE_ARCANE = 3;
	
	public static final int RESULT_DONE = 0, RESULT_FAILED = 1, RESULT_CRITIC = 2, RESULT_FUMBLE = 3;
	
	/**
	 * Holds one of the RESULT_ constants; onCreate sets it and onClick later reads it to decide
	 * fumble self-damage.
	 */
	int result;
	SimpleNPC npc;
	int attackType;
	ReadyListener readyListener;
	
	public AttackDialog(Context context, SimpleNPC npc, int attackType, ReadyListener readyListener) {
		super(context);
		this.npc = npc;
		this.attackType = attackType;
		this.readyListener = readyListener;
	}
	
	/**
	 * View, title and buttons are set before super.onCreate so AlertDialog includes them in its
	 * layout. The findViewById calls come after it, once the views exist.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		View mView = getLayoutInflater().inflate(R.layout.attack, null);
		setView(mView);
		setTitle(R.string.offenseAction);
		setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.attackOk), this);
		setButton(DialogInterface.BUTTON_NEUTRAL, getContext().getString(R.string.attackAbort), this);
		
		super.onCreate(savedInstanceState);
		
		int skill;
		// A mage uses its Med skill for melee and ranged attacks; any arcane attack, and every
		// non-mage attack, uses Top.
		if (attackType == ATTACK_TYPE_ARCANE || npc.getType() != SimpleNPC.Type.Mage) {
			skill = npc.getSkill(SimpleNPC.TraitLevel.Top);
		} else {
			skill = npc.getSkill(SimpleNPC.TraitLevel.Med);
		}
		int roll = Dice.openRoll();
		int mod = npc.getModifier();
		int test = skill + roll + mod;
		
		// Critical and fumble depend on the raw roll alone (20 or more, 1 or less), not on the
		// total.
		if (roll >= 20) {
			result = RESULT_CRITIC;
		} else if (roll <= 1) {
			result = RESULT_FUMBLE;
		} else {
			result = RESULT_DONE;
		}
		
		int attackLabelID;
		String attackDescription;
		
		switch (attackType) {
		case ATTACK_TYPE_ARCANE:
			AttackArcane arc = npc.getArcane();
			attackLabelID = R.string.arcaneTest;
			// A fumble stays a fumble, but a critical or plain roll turns into RESULT_FAILED when
			// the total is below the difficulty. Example: skill 5, roll 20, mod 0 against
			// difficulty 30 gives 25 < 30, so it fails.
			if (result != RESULT_FUMBLE)
				if (test < arc.getDifficulty()) {
					result = RESULT_FAILED;
				}
			
			int descID;
			if (result == RESULT_DONE || result == RESULT_CRITIC) {
				descID = R.string.arcaneDescription;
			} else if (result == RESULT_FUMBLE) {
				descID = R.string.arcaneDescriptionFumble;
			} else { 
				descID = R.string.arcaneDescriptionFail;
			}
			// The final argument comes from a separate d20 roll, independent of the attack roll,
			// passed through Helper.
			attackDescription = String.format(
					(String) Helper.getText(getContext(), descID),
					npc.getName(),
					arc.getMpCost(),
					arc.getName(),
					npc.getDamageHP(arc),
					npc.getDamageSP(arc),
					Helper.getLocalizationString(getContext(), Dice.roll(20)));
			break;
		// Melee, ranged and any other attackType value share this branch, which never produces
		// RESULT_FAILED.
		default:
			attackLabelID = R.string.attackTest;
			attackDescription = String.format(
					(String) Helper.getText(getContext(), R.string.attackDescription),
					npc.getName(), npc.getWeapon().getName(),
					npc.getDamageHP(), npc.getDamageSP(),
					Helper.getLocalizationString(getContext(), Dice.roll(20)));
		
			break;
		}
		((TextView)findViewById(R.id.atResultLabel)).setText(attackLabelID);
		TextView tmpTxt = (TextView)findViewById(R.id.atResult);
		
		Helper.setTextColorOnSuccessType(getContext(), tmpTxt, result);
		tmpTxt.setText(Helper.getTestResult(skill, roll, mod, true));
		
		((TextView)findViewById(R.id.atDamageDescription)).setText(Html.fromHtml(attackDescription));
	}
	
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			if (attackType == ATTACK_TYPE_ARCANE) {
				// The MP cost is deducted on every confirmed arcane attack, whatever the result.
				int mpCost = npc.getArcane().getMpCost();
				npc.setCurrentMP(npc.getCurrentMP() - mpCost);
				
				if (result == RESULT_FUMBLE) {
					// An odd cost is rounded up before halving. A cost of 5 becomes 6 and deals 3
					// HP and 3 SP; a cost of 4 deals 2 and 2.
					if (mpCost % 2 == 1)
						mpCost++;
					npc.applyDamage(mpCost / 2, mpCost / 2, false, true);
				}
			}
			npc.activeActionDone();
		}
		
		if (readyListener != null)
			readyListener.ready(which == DialogInterface.BUTTON_NEUTRAL ? false : true);
		
		dismiss();
	}

	public static interface ReadyListener {
		public void ready(boolean accepted);
	}
}
