// Stand-in for kankan.wheel.widget.WheelView (android-wheel library).
package kankan.wheel.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

/**
 * A vertical wheel drawing its visible items from the adapter, the current one in the middle.
 * Dragging up or down moves the current item by one for each item height dragged; the scrolling
 * listeners hear when a drag starts and when it ends.
 */
public class WheelView extends View {

    private WheelViewAdapter viewAdapter;
    private int currentItem;
    private int visibleItems = 5;
    private int itemHeight;
    private Drawable centerDrawable;
    private GradientDrawable topShadow, bottomShadow;
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();
    /**
     * Parent handed to the adapter when it inflates items; never attached.
     */
    private final LinearLayout itemsParent;
    private final List<View> itemViews = new ArrayList<>();
    private final int touchSlop;
    private float downY, lastY;
    private int scrollOffset;
    private boolean scrolling;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            invalidateWheel();
        }

        @Override
        public void onInvalidated() {
            invalidateWheel();
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        itemsParent = new LinearLayout(context);
        itemsParent.setOrientation(LinearLayout.VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setViewAdapter(WheelViewAdapter adapter) {
        if (viewAdapter != null) {
            viewAdapter.unregisterDataSetObserver(dataObserver);
        }
        viewAdapter = adapter;
        if (viewAdapter != null) {
            viewAdapter.registerDataSetObserver(dataObserver);
        }
        invalidateWheel();
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
        invalidate();
    }

    public void setWheelBackground(int resource) {
        setBackgroundResource(resource);
    }

    public void setWheelForeground(int resource) {
        centerDrawable = getResources().getDrawable(resource);
        invalidate();
    }

    /**
     * Shadows over the top and bottom edges, running from start at the edge to end inwards.
     */
    public void setShadowColor(int start, int middle, int end) {
        int[] colors = new int[]{start, middle, end};
        topShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        bottomShadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
        invalidate();
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Out-of-range indexes are clamped to the nearest end here, and an empty adapter gives 0. The
     * android-wheel library instead ignores an out-of-range index on a wheel that is not cyclic,
     * and this stub has no cyclic mode.
     */
    public void setCurrentItem(int index) {
        int count = getItemsCount();
        index = Math.max(0, Math.min(index, count - 1));
        if (index != currentItem) {
            currentItem = index;
            scrollOffset = 0;
            invalidate();
        }
    }

    private int getItemsCount() {
        return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
    }

    /**
     * Redraws after the adapter's items changed, keeping the current item inside the new range.
     */
    private void invalidateWheel() {
        currentItem = Math.max(0, Math.min(currentItem, getItemsCount() - 1));
        scrollOffset = 0;
        requestLayout();
        invalidate();
    }

    private int getItemHeight() {
        if (itemHeight == 0 && getItemsCount() > 0) {
            View item = viewAdapter.getItem(0, null, itemsParent);
            ViewGroup.LayoutParams lp = item.getLayoutParams();
            if (lp != null && lp.height > 0) {
                itemHeight = lp.height;
            } else {
                item.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                itemHeight = item.getMeasuredHeight();
            }
        }
        return itemHeight > 0 ? itemHeight : (int) (40 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = getItemHeight() * visibleItems + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int h = getItemHeight();
        int centerTop = (getHeight() - h) / 2;
        int half = visibleItems / 2 + 1;
        int slot = 0;
        for (int index = currentItem - half; index <= currentItem + half; index++) {
            if (index < 0 || index >= getItemsCount()) {
                continue;
            }
            View cached = slot < itemViews.size() ? itemViews.get(slot) : null;
            View item = viewAdapter.getItem(index, cached, itemsParent);
            if (cached == null) {
                itemViews.add(item);
            }
            slot++;
            item.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            item.layout(0, 0, width, h);
            canvas.save();
            canvas.translate(0, centerTop + (index - currentItem) * h + scrollOffset);
            item.draw(canvas);
            canvas.restore();
        }
        if (centerDrawable != null) {
            centerDrawable.setBounds(0, centerTop, width, centerTop + h);
            centerDrawable.draw(canvas);
        }
        if (topShadow != null) {
            int shadowHeight = (int) (1.5 * h);
            topShadow.setBounds(0, 0, width, shadowHeight);
            topShadow.draw(canvas);
            bottomShadow.setBounds(0, getHeight() - shadowHeight, width, getHeight());
            bottomShadow.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getItemsCount() == 0) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = event.getY();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scrolling && Math.abs(event.getY() - downY) > touchSlop) {
                    scrolling = true;
                    for (OnWheelScrollListener l : new ArrayList<>(scrollingListeners)) {
                        l.onScrollingStarted(this);
                    }
                }
                if (scrolling) {
                    scrollBy((int) (event.getY() - lastY));
                }
                lastY = event.getY();
                break;
            // On release the offset snaps straight to zero and the end of scrolling is reported at
            // once. The library would fling and then ease the wheel onto the nearest item before
            // reporting that scrolling has finished.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                scrollOffset = 0;
                invalidate();
                if (scrolling) {
                    scrolling = false;
                    for (OnWheelScrollListener l : new ArrayList<>(scrollingListeners)) {
                        l.onScrollingFinished(this);
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Moves the items by dy pixels (down is positive); each half item passed changes the current
     * item, which stays within the adapter's range.
     */
    private void scrollBy(int dy) {
        int h = getItemHeight();
        int last = getItemsCount() - 1;
        scrollOffset += dy;
        while (scrollOffset > h / 2 && currentItem > 0) {
            // A change of current item reaches no listener in this stub, whereas the library
            // reports each change to its changing listeners.
            currentItem--;
            scrollOffset -= h;
        }
        while (scrollOffset < -h / 2 && currentItem < last) {
            currentItem++;
            scrollOffset += h;
        }
        scrollOffset = Math.max(-h / 2, Math.min(scrollOffset, h / 2));
        invalidate();
    }
}
