/*
 * Serves fragments from a caller-supplied list, one page each, in list order.
 */
package cn.garnemex.lss.aty;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * One page per fragment, in list order.
 */
public class MyPagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragments;

    public MyPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter keeps the fragments it has created in the manager, so later changes
        // to the list may not replace pages already built.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
