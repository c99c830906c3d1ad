/*
 * Pages through a fixed array of image views. A view is added to the pager when its page is
 * created and removed when the page is destroyed.
 */
package cn.garnemex.lss.aty;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * The guide pages: one image per page.
 */
public class MyLaunchPagerAdapter extends PagerAdapter {

    private ImageView[] imgs;

    public MyLaunchPagerAdapter(ImageView[] imgs) {
        this.imgs = imgs;
    }

    @Override
    public int getCount() {
        return imgs.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the page key, so an identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Each page is a single view object, so it must be removed in destroyItem before it can be
        // added again. Android throws if a view that still has a parent is added.
        container.addView(imgs[position]);
        return imgs[position];
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(imgs[position]);
    }
}
