package com.andexert.expandablelayout.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.garnemex.lss.custom.R;

/**
 * A header over a content part that can be shown or hidden, each filled from the layout named by
 * app:el_headerLayout and app:el_contentLayout. It starts closed. Opening and closing is left to
 * the callers (their header check box or text), so the header itself does not toggle.
 */
public class ExpandableLayoutItem extends LinearLayout {

    private final FrameLayout headerLayout;
    private final FrameLayout contentLayout;
    private boolean opened;

    public ExpandableLayoutItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        headerLayout = new FrameLayout(context);
        contentLayout = new FrameLayout(context);
        // A resource id of 0 means the attribute is absent, and that part stays an empty frame.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandableLayout);
        int headerId = a.getResourceId(R.styleable.ExpandableLayout_el_headerLayout, 0);
        int contentId = a.getResourceId(R.styleable.ExpandableLayout_el_contentLayout, 0);
        a.recycle();
        if (headerId != 0) {
            View.inflate(context, headerId, headerLayout);
        }
        if (contentId != 0) {
            View.inflate(context, contentId, contentLayout);
        }
        // The content starts GONE, which matches opened starting false.
        contentLayout.setVisibility(GONE);
        addView(headerLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(contentLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public FrameLayout getHeaderLayout() {
        return headerLayout;
    }

    public FrameLayout getContentLayout() {
        return contentLayout;
    }

    /**
     * Only show and hide keep opened in step with the content's visibility. Setting the visibility
     * on getContentLayout directly leaves isOpened stale.
     */
    public void show() {
        opened = true;
        contentLayout.setVisibility(VISIBLE);
    }

    public void hide() {
        opened = false;
        contentLayout.setVisibility(GONE);
    }

    public boolean isOpened() {
        return opened;
    }
}
