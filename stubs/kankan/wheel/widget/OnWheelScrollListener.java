/*
 * Stand-in for the kankan wheel widget, a third-party Android library that no registry serves:
 * written for this project from its callers. See README.md.
 */
package kankan.wheel.widget;

/**
 * Told when a drag of a wheel begins and when it has come to rest.
 */
public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
