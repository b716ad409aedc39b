/*
 * Shows a dialog with one number wheel, lets the user pick a value between a minimum and a
 * maximum, and hands it back to a ReadyListener together with a caller-supplied refData object.
 * The constructor widens the range so the starting value always fits, onCreate builds the wheel
 * with the wheel's position set to value minus minimum, and onClick turns the position back into a
 * value.
 */
package ohm.lok.combathelper;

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

public class PickNumber extends AlertDialog implements DialogInterface.OnClickListener {	
	private String title, message, label;
	private ReadyListener readyListener;
	/**
	 * Passed back unchanged to the listener, so the caller can tell which item the chosen number
	 * belongs to.
	 */
	private Object refData;
	private int minValue, maxValue, curValue;
	
	public interface ReadyListener {
		// confirm or cancel, with the picked value
		void ready(boolean confirmed, int value, Object refData);
	}
	
    public PickNumber(Context context, int titleResId, int messageResId, int labelResId, int minValue, int maxValue, int curValue, Object refData, ReadyListener readyListener) {
		// A resource id of 0 or less means no text, passed on as null.
		this(context, (titleResId > 0)?context.getString(titleResId):null, (messageResId > 0)?context.getString(messageResId):null, (labelResId > 0)?context.getString(labelResId):null, minValue, maxValue, curValue, refData, readyListener);
	}
    
    public PickNumber(Context context, String title, String message, String label, int minValue, int maxValue, int curValue, Object refData, ReadyListener readyListener) {
		super(context);
		
		this.title = title;
		this.message = message;
		this.label = label;
		this.curValue = curValue;
		
		// widen the range so that it always contains the current value
		if (minValue <= curValue)
			this.minValue = minValue;
		else
			this.minValue = curValue; 
		
		// Example: min 0, max 10 and current 12 give a range from 0 to 12 with 12 selected.
		if (maxValue >= curValue)
			this.maxValue = maxValue;
		else
			this.maxValue = curValue;
		
		this.refData = refData;
		this.readyListener = readyListener;
	}

	protected void onCreate(Bundle savedInstanceState) {
        View mView = getLayoutInflater().inflate(R.layout.pick_number, null);
        setView(mView);
    	setTitle(title);    	
    	
    	setButton(BUTTON_POSITIVE, getContext().getString(R.string.ok), this);
    	setButton(BUTTON_NEGATIVE, getContext().getString(R.string.cancel), this);
    	
    	// Title, view and buttons are set before super.onCreate so they are in place when
    	// AlertDialog builds its content.
    	super.onCreate(savedInstanceState);
    	
    	((TextView) findViewById(R.id.pnLabel)).setText(message);
        	
    	int wheelItems;
    	if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        	wheelItems = 3;
        else
        	wheelItems = 5;
    	 
    	WheelView wheel = getWheel(R.id.pnNpcNumber);
        wheel.setAdapter(new NumericWheelAdapter(minValue, maxValue));
        wheel.setVisibleItems(wheelItems);
        // Without a label the wheel keeps its default label.
        if (label != null)
        	wheel.setLabel(label);
        wheel.setCurrentItem(curValue - minValue);
        
        getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    private WheelView getWheel(int id) {
        return (WheelView) findViewById(id);
    }
    
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (readyListener != null)
			readyListener.ready(which == BUTTON_POSITIVE, getWheel(R.id.pnNpcNumber).getCurrentItem() + minValue, refData);
		dismiss();		
	}	
}
