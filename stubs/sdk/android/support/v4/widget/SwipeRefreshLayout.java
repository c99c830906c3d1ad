// Stand-in for android.support.v4.widget.SwipeRefreshLayout (Android support library v4).
package android.support.v4.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Wraps one child. Pulling down while the child is at its top, further than 64dp, starts a
 * refresh: the spinner shows and the listener is called.
 */
public class SwipeRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private final ProgressBar spinner;
    private OnRefreshListener listener;
    private boolean refreshing;
    private boolean pulling;
    private float downX, downY;
    private final int touchSlop;
    private final int triggerDistance;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        float density = getResources().getDisplayMetrics().density;
        triggerDistance = (int) (64 * density);
        spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        spinner.setVisibility(GONE);
        LayoutParams lp = new LayoutParams((int) (40 * density), (int) (40 * density),
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        lp.topMargin = (int) (16 * density);
        addView(spinner, lp);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setColorSchemeColors(int... colors) {
        if (colors.length > 0) {
            // Only the first color tints the spinner here, whereas the support class cycles
            // through every color it is given.
            spinner.setIndeterminateTintList(ColorStateList.valueOf(colors[0]));
        }
    }

    /**
     * Shows or hides the spinner; the listener is not called.
     */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        spinner.setVisibility(refreshing ? VISIBLE : GONE);
        if (refreshing) {
            spinner.bringToFront();
        }
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    private View getTarget() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != spinner) {
                return getChildAt(i);
            }
        }
        return null;
    }

    private boolean canChildScrollUp() {
        View target = getTarget();
        return target != null && target.getVisibility() == VISIBLE && target.canScrollVertically(-1);
    }

    /**
     * Notes where a touch starts and, as it moves, whether it has become a pull.
     */
    private void track(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            pulling = false;
            return;
        }
        if (ev.getActionMasked() != MotionEvent.ACTION_MOVE) {
            return;
        }
        float dy = ev.getY() - downY;
        if (!pulling && !refreshing && !canChildScrollUp() && dy > touchSlop
                && dy > Math.abs(ev.getX() - downX)) {
            pulling = true;
            // The spinner appears at once at a fixed spot, whereas the support class drags its
            // circle down with the finger.
            spinner.setVisibility(VISIBLE);
            spinner.bringToFront();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        track(ev);
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        track(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling) {
                    pulling = false;
                    // A short pull just hides the spinner here, whereas the support class animates
                    // the circle back up.
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && ev.getY() - downY > triggerDistance) {
                        setRefreshing(true);
                        if (listener != null) {
                            listener.onRefresh();
                        }
                    } else {
                        setRefreshing(false);
                    }
                }
                break;
        }
        return true;
    }
}
