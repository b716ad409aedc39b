/*
 * Shows a dialog with three number wheels to change an NPC's current HP, SP and MP, and reports
 * the chosen values with a confirm flag to a ReadyListener. Each wheel shows values from a minimum
 * up to a total taken from the NPC, and wheel positions are converted to values by adding that
 * minimum back. HP and SP share the lower bound of -20 and are kept so SP never exceeds HP; MP
 * runs from 0 and is not checked.
 */
package ohm.lok.combathelper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import kankan.wheel.widget.NumericWheelAdapter;
import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

public class PickHPSPMP extends AlertDialog implements DialogInterface.OnClickListener {
	protected final int MIN_HP_VALUE = -20;
	protected final int MIN_MP_VALUE = 0;
	
	/**
	 * True while a wheel is being dragged, so the SP-HP check runs once when scrolling ends
	 * instead of at every step.
	 */
	private boolean wheelScrolled = false;
	
	protected SimpleNPC npc;
	protected ReadyListener readyListener;
	
	OnWheelScrollListener scrolledListener = new OnWheelScrollListener() {
		public void onScrollingStarted(WheelView wheel) {
			wheelScrolled = true;
		}
		
		public void onScrollingFinished(WheelView wheel) {
			wheelScrolled = false;
			checkValues(wheel);
		}
	};
	
	private OnWheelChangedListener changedListener = new OnWheelChangedListener() {
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			if (!wheelScrolled)
				checkValues(wheel);
		}
	};
	
	public interface ReadyListener {
		// confirm or cancel, with the picked values
		void ready(boolean confirmed, int hpValue, int spValue, int mpValue, SimpleNPC npc);
	}
	
    protected PickHPSPMP(Context context, SimpleNPC npc, ReadyListener readyListener) {
		super(context);
		this.npc = npc;
		this.readyListener = readyListener;
	}

	protected void onCreate(Bundle savedInstanceState) {
        View mView = getLayoutInflater().inflate(R.layout.pick_hp_sp_mp, null);
        setView(mView);
    	setTitle(R.string.changeValues);    	
    	
    	setButton(BUTTON_POSITIVE, getContext().getString(R.string.ok), this);
    	setButton(BUTTON_NEGATIVE, getContext().getString(R.string.cancel), this);
    	
    	// The view and buttons are set before super.onCreate so they exist when AlertDialog builds
    	// its content.
    	super.onCreate(savedInstanceState);
    	
    	int wheelItems;
    	if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        	wheelItems = 3;
        else
        	wheelItems = 5;
    	 
    	WheelView wheel = getWheel(R.id.pvHPValue);
        // Positions are offset by the minimum: current HP 5 on a wheel from -20 sits at item 25.
        wheel.setAdapter(new NumericWheelAdapter(MIN_HP_VALUE, npc.getTotalHP()));
        wheel.setVisibleItems(wheelItems);        
        wheel.setCurrentItem(npc.getCurrentHP() - MIN_HP_VALUE);
        wheel.setLabel(getContext().getString(R.string.HP));
        wheel.addChangingListener(changedListener);
        wheel.addScrollingListener(scrolledListener);
        
        wheel = getWheel(R.id.pvSPValue);
        // The SP wheel uses the HP bounds, so SP ranges from -20 up to the NPC's total HP.
        wheel.setAdapter(new NumericWheelAdapter(MIN_HP_VALUE, npc.getTotalHP()));
        wheel.setVisibleItems(wheelItems);
        wheel.setCurrentItem(npc.getCurrentSP() - MIN_HP_VALUE);
        wheel.setLabel(getContext().getString(R.string.SP));
        wheel.addChangingListener(changedListener);
        wheel.addScrollingListener(scrolledListener);
        
        wheel = getWheel(R.id.pvMPValue);
        wheel.setAdapter(new NumericWheelAdapter(MIN_MP_VALUE, npc.getTotalMP()));
        wheel.setVisibleItems(wheelItems);
        wheel.setCurrentItem(npc.getCurrentMP() - MIN_MP_VALUE);
        wheel.setLabel(getContext().getString(R.string.MP));
        
        getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    private WheelView getWheel(int id) {
        return (WheelView) findViewById(id);
    }
    
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Both buttons report the current wheel values; which button was pressed only sets the
		// confirmed flag.
		if (readyListener != null)
			readyListener.ready(which == BUTTON_POSITIVE, getWheel(R.id.pvHPValue).getCurrentItem()+MIN_HP_VALUE, getWheel(R.id.pvSPValue).getCurrentItem()+MIN_HP_VALUE, getWheel(R.id.pvMPValue).getCurrentItem()+MIN_MP_VALUE, npc);
		dismiss();		
	}
	
	// keeps SP from going above HP
	private void checkValues(WheelView wheel) {
		WheelView wheelHP = getWheel(R.id.pvHPValue);
		WheelView wheelSP = getWheel(R.id.pvSPValue);
		
		int hp = wheelHP.getCurrentItem() + MIN_HP_VALUE;
		int sp = wheelSP.getCurrentItem() + MIN_HP_VALUE;
		
		// The wheel the user moved wins: with HP and SP both at 10, scrolling HP to 8 pulls SP
		// down to 8, while scrolling SP to 12 pushes HP up to 12.
		if (sp > hp)
			if (wheel == wheelSP)
				wheelHP.setCurrentItem(sp - MIN_HP_VALUE);
			else
				wheelSP.setCurrentItem(hp - MIN_HP_VALUE);
	}	
}
