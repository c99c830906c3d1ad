// Stand-in for kankan.wheel.widget.OnWheelScrollListener (android-wheel library).
package kankan.wheel.widget;

public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
