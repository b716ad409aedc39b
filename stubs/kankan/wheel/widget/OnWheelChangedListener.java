/*
 * Stand-in for the kankan wheel widget, a third-party Android library that no registry serves:
 * written for this project from its callers. See README.md.
 */
package kankan.wheel.widget;

/**
 * Told of every change of a wheel's current item, a user's or setCurrentItem's.
 */
public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
