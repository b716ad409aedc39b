/*
 * Lets the player resolve an NPC's defence. The dialog shows an open defence roll against the Low
 * skill for mages and the High skill for others, plus two 0–99 wheels for the HP and SP damage
 * taken. OK records the passive action, and KO records it and applies the wheel values as damage.
 * Abort leaves the NPC untouched. Each button reports to the listener and dismisses.
 */
package ohm.lok.combathelper.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import kankan.wheel.widget.NumericWheelAdapter;
import kankan.wheel.widget.WheelView;

import ohm.lok.combathelper.Helper;
import ohm.lok.combathelper.R;
import ohm.lok.combathelper.SimpleNPC;
import ohm.util.Dice;

public class DefenseDialog extends AlertDialog implements DialogInterface.OnClickListener {
	ReadyListener readyListener;
	SimpleNPC npc;
	
	public DefenseDialog(Context context, SimpleNPC npc, ReadyListener readyListener) {
		super(context);
		this.readyListener = readyListener;
		this.npc = npc;
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		View mView = getLayoutInflater().inflate(R.layout.defense, null);
		setView(mView);
		setTitle(R.string.defenseAction);
		setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.defenseOk), this);
		setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.defenseKo), this);
		setButton(DialogInterface.BUTTON_NEUTRAL, getContext().getString(R.string.defenseAbort), this);
		
		super.onCreate(savedInstanceState);
		
		TextView tmpTxt = (TextView)findViewById(R.id.deResult);
		// If the layout has no result view, no defence roll is made at all.
		if (tmpTxt != null) {
			int tmpTest = Dice.openRoll();
			// Only natural criticals and fumbles change the colour; other rolls keep the layout's
			// default.
			if (tmpTest >= 20) {
				tmpTxt.setTextColor(getContext().getResources().getColor(R.color.criticalHit));
			} else if (tmpTest <= 1) {
				tmpTxt.setTextColor(getContext().getResources().getColor(R.color.criticalMiss));
			}
			if (npc.getType() == SimpleNPC.Type.Mage)
				tmpTxt.setText(Helper.getTestResult(npc.getSkill(SimpleNPC.TraitLevel.Low), tmpTest, npc.getModifier(), true));
			else
				tmpTxt.setText(Helper.getTestResult(npc.getSkill(SimpleNPC.TraitLevel.High), tmpTest, npc.getModifier(), true));
		}
		
		initWheel(R.id.deHPdmg, R.string.HP);
		initWheel(R.id.deSPdmg, R.string.SP);
		
		// Resizing comes after super.onCreate so the window wraps the built content.
		getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}
	
	private void initWheel(int id, int label) {
		WheelView wheel = getWheel(id);
		wheel.setAdapter(new NumericWheelAdapter(0, 99));
		// Landscape shows 3 rows per wheel, portrait 5.
		if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			wheel.setVisibleItems(3);
		else
			wheel.setVisibleItems(5);
		wheel.setLabel(getContext().getString(label));
		// Starting at 0 means pressing KO without turning the wheels applies no damage.
		wheel.setCurrentItem(0);
	}
	
	private WheelView getWheel(int id) {
		return (WheelView)(findViewById(id));
	}

	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_NEGATIVE) {
			npc.passiveActionDone();
			// The adapter starts at 0, so the current index equals the damage value; index 7 means
			// 7 points.
			npc.applyDamage(getWheel(R.id.deHPdmg).getCurrentItem(), getWheel(R.id.deSPdmg).getCurrentItem());
		} else if (which == DialogInterface.BUTTON_POSITIVE) {
			npc.passiveActionDone();
		}
		if (readyListener != null)
			readyListener.ready(which == DialogInterface.BUTTON_NEUTRAL ? false : true);
		dismiss();
	}
	
	/**
	 * Interface definition for a listener to be invoked when ok, ko or abort is pressed.
	 */
	public static interface ReadyListener {
		/**
		 * Invoked when ok, ko or abort is pressed.
		 * @param accepted false if the action is aborted.
		 */
		public void ready(boolean accepted);
	}

}
