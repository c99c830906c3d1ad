// Stand-in for android.support.design.widget.TabLayout (Android design support library).
package android.support.design.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of equally wide text tabs; the selected one is coloured and underlined.
 */
public class TabLayout extends LinearLayout {

    private static final int COLOR_SELECTED = 0xFFFDB82C;
    private static final int COLOR_NORMAL = 0xFF666666;

    public interface OnTabSelectedListener {
        void onTabSelected(Tab tab);

        void onTabUnselected(Tab tab);

        void onTabReselected(Tab tab);
    }

    public static final class Tab {
        private final TabLayout parent;
        private final TextView view;
        private Object tag;
        private int position = -1;

        private Tab(TabLayout parent) {
            this.parent = parent;
            view = new TextView(parent.getContext());
            view.setGravity(Gravity.CENTER);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            view.setTextColor(COLOR_NORMAL);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select();
                }
            });
        }

        public Tab setText(CharSequence text) {
            view.setText(text);
            return this;
        }

        public CharSequence getText() {
            return view.getText();
        }

        public Tab setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public Object getTag() {
            return tag;
        }

        public int getPosition() {
            return position;
        }

        public void select() {
            parent.selectTab(this);
        }
    }

    private final List<Tab> tabs = new ArrayList<>();
    private Tab selected;
    private OnTabSelectedListener listener;
    private ViewPager viewPager;
    private final Paint indicatorPaint = new Paint();

    public TabLayout(Context context) {
        this(context, null);
    }

    /**
     * The attribute set goes only to LinearLayout: tab text colours, text size and indicator
     * colour are fixed, whereas the design library's TabLayout reads them from its tab attributes.
     */
    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
        indicatorPaint.setColor(COLOR_SELECTED);
    }

    public Tab newTab() {
        return new Tab(this);
    }

    /**
     * Appends the tab; the first tab added becomes the selected one.
     */
    public void addTab(Tab tab) {
        tab.position = tabs.size();
        tabs.add(tab);
        addView(tab.view, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        if (selected == null) {
            selectTab(tab);
        }
    }

    public Tab getTabAt(int index) {
        return index >= 0 && index < tabs.size() ? tabs.get(index) : null;
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Links both ways: a selected tab turns the pager to its position and a turned page selects
     * its tab. The tabs already added stay as they are.
     */
    public void setupWithViewPager(ViewPager pager) {
        // The design library's setupWithViewPager instead removes all tabs and adds one for each
        // adapter page, titled from getPageTitle.
        viewPager = pager;
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                Tab tab = getTabAt(position);
                if (tab != null && tab != selected) {
                    selectTab(tab);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        Tab tab = getTabAt(pager.getCurrentItem());
        if (tab != null && tab != selected) {
            selectTab(tab);
        }
    }

    void selectTab(Tab tab) {
        if (tab == selected) {
            if (listener != null) {
                listener.onTabReselected(tab);
            }
            return;
        }
        Tab old = selected;
        selected = tab;
        if (old != null) {
            old.view.setTextColor(COLOR_NORMAL);
            old.view.setSelected(false);
        }
        tab.view.setTextColor(COLOR_SELECTED);
        tab.view.setSelected(true);
        invalidate();
        if (viewPager != null) {
            viewPager.setCurrentItem(tab.position);
        }
        if (listener != null) {
            if (old != null) {
                listener.onTabUnselected(old);
            }
            listener.onTabSelected(tab);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (selected != null) {
            float h = 2 * getResources().getDisplayMetrics().density;
            canvas.drawRect(selected.view.getLeft(), getHeight() - h, selected.view.getRight(), getHeight(), indicatorPaint);
        }
    }
}
