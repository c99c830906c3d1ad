package com.andexert.expandablelayout.library;

/**
* Expand animation listeners interface
*/
public interface MyExpandAnimationListener {
	/**
	 * Called when expand animation starts.
	 */
	void onAnimationStart();

	/**
	 * Called when expand animation ended.
	 */
	void onAnimationEnd();
}
