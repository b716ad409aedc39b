/*
 * Stand-in for the kankan wheel widget, a third-party Android library that no registry serves:
 * written for this project from its callers, it hands the wheel's work on to the platform's
 * NumberPicker. See README.md.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel over the items of a NumericWheelAdapter; the current item is an index from 0, shown with
 * the label after its value.
 */
public class WheelView extends NumberPicker implements NumberPicker.OnValueChangeListener, NumberPicker.OnScrollListener {
	private NumericWheelAdapter adapter;
	private String label;
	private int scrollState = SCROLL_STATE_IDLE;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	public WheelView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setWrapSelectorWheel(false);
		setOnValueChangedListener(this);
		setOnScrollListener(this);
	}

	public void setAdapter(final NumericWheelAdapter adapter) {
		this.adapter = adapter;
		setDisplayedValues(null);
		setMinValue(0);
		setMaxValue(adapter.getItemsCount() - 1);
		showItems();
	}

	/**
	 * The platform picker always shows three rows, whatever is asked for.
	 */
	public void setVisibleItems(final int count) {
	}

	public void setLabel(final String label) {
		this.label = label;
		showItems();
	}

	private void showItems() {
		if (adapter != null) {
			final String[] items = new String[adapter.getItemsCount()];
			for (int i = 0; i < items.length; i++) {
				items[i] = (label == null) ? adapter.getItem(i) : adapter.getItem(i) + " " + label;
			}
			setDisplayedValues(items);
		}
	}

	public int getCurrentItem() {
		return getValue();
	}

	public void setCurrentItem(final int index) {
		final int oldValue = getValue();
		setValue(index);
		if (getValue() != oldValue) {
			onValueChange(this, oldValue, getValue());
		}
	}

	public void addChangingListener(final OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(final OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	@Override
	public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {
		for (OnWheelChangedListener listener : changingListeners) {
			listener.onChanged(this, oldVal, newVal);
		}
	}

	@Override
	public void onScrollStateChange(final NumberPicker view, final int newState) {
		final boolean started = (scrollState == SCROLL_STATE_IDLE) && (newState != SCROLL_STATE_IDLE);
		final boolean finished = (scrollState != SCROLL_STATE_IDLE) && (newState == SCROLL_STATE_IDLE);
		scrollState = newState;
		for (OnWheelScrollListener listener : scrollingListeners) {
			if (started) {
				listener.onScrollingStarted(this);
			} else if (finished) {
				listener.onScrollingFinished(this);
			}
		}
	}
}
