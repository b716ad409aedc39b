/*
 * Runs a generic skill test for an NPC at the chosen trait level by adding the skill, an open roll
 * and the NPC's modifier. The result line is coloured for natural criticals and fumbles. The
 * description is chosen by outcome and formatted with the NPC's name, the skill name and a result
 * level. Only an OK button exists, and a click reports to the listener and dismisses.
 */
package ohm.lok.combathelper.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import ohm.lok.combathelper.Helper;
import ohm.lok.combathelper.R;
import ohm.lok.combathelper.SimpleNPC;
import ohm.util.Dice;

public class TestDialog extends AlertDialog implements DialogInterface.OnClickListener {
	SimpleNPC.TraitLevel skill;
	SimpleNPC npc;
	ReadyListener readyListener;
	
	public TestDialog(Context context, SimpleNPC.TraitLevel skill, SimpleNPC npc, ReadyListener readyListener) {
		super(context);
		this.skill = skill;
		this.npc = npc;
		this.readyListener = readyListener;
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		View mView = getLayoutInflater().inflate(R.layout.test, null);
		setView(mView);
		setTitle(R.string.genericAction);
		setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.ok), this);
		
		super.onCreate(savedInstanceState);
		
		int skillValue = npc.getSkill(skill);
		int diceValue = Dice.openRoll();
		int modValue = npc.getModifier();
		
		TextView tmpTxt = ((TextView)findViewById(R.id.teResult));
		
		// Colour marks a roll of 20 or more as critical and 1 or less as a fumble; other rolls
		// keep the default colour.
		if (diceValue >= 20) {
			tmpTxt.setTextColor(getContext().getResources().getColor(R.color.criticalHit));
		} else if (diceValue <= 1) {
			tmpTxt.setTextColor(getContext().getResources().getColor(R.color.criticalMiss));
		}
		tmpTxt.setText(Helper.getTestResult(skillValue, diceValue, modValue, true));
		
		String msg;
		
		// Criticals are decided by the roll before the total is checked; otherwise a total below
		// 10 fails. Example: skill 4, roll 3, mod 2 gives 9 and fails; roll 4 gives 10 and
		// succeeds.
		if (diceValue >= 20) {
			msg = (String)Helper.getText(getContext(), R.string.testCriticalSuccessDescription);
		} else if (diceValue <= 1) {
			msg = (String)Helper.getText(getContext(), R.string.testCriticalFailureDescription);
		} else if (skillValue + diceValue + modValue < 10) {
			msg = (String)Helper.getText(getContext(), R.string.testFailureDescription);
		} else {
			msg = (String)Helper.getText(getContext(), R.string.testSuccessDescription);
		}
		
		// The result level uses fresh getSkill and getModifier calls with the same dice value, so
		// it matches the total above when those return the same values.
		msg = String.format(msg,
				npc.getName(),
				Helper.getSkillName(getContext(), skill),
				Helper.getResultLevel(getContext(), npc.getSkill(skill) + diceValue + npc.getModifier()));
				
		((TextView)findViewById(R.id.teTestDescription)).setText(Html.fromHtml(msg));
	}

	public void onClick(DialogInterface dialog, int which) {
		// Only the positive button exists, so this reports true.
		if (readyListener != null)
			readyListener.ready(which == DialogInterface.BUTTON_NEUTRAL ? false : true);
		dismiss();
	}
	
	/**
	 * Interface definition for a listener to be invoked when a button of the dialog is pressed.
	 */
	public static interface ReadyListener {
		/**
		 * Invoked when a button of the dialog is pressed.
		 * @param accepted false if the action is aborted.
		 */
		public void ready(boolean accepted);
	}

}
