/*
 * Stand-in for the kankan wheel widget, a third-party Android library that no registry serves:
 * written for this project from its callers. See README.md.
 */
package kankan.wheel.widget;

/**
 * The numbers from minValue to maxValue, item i being minValue + i.
 */
public class NumericWheelAdapter {
	private final int minValue;
	private final int maxValue;

	public NumericWheelAdapter(final int minValue, final int maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	public String getItem(final int index) {
		return Integer.toString(minValue + index);
	}
}
