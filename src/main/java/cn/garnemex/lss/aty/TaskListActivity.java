/*
 * Shows three task lists as tabs over one shared container. Each tab is a TaskFragment that loads
 * the order-list URL for one status and the stored user id. On a fresh start the fragments are
 * created and added under their titles as tags. After recreation they are looked up again by those
 * tags. Selecting a tab hides every fragment and then shows the chosen one.
 */
package cn.garnemex.lss.aty;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import cn.garnemex.lss.aty.fragment.TaskFragment;
import cn.garnemex.lss.custom.R;
import cn.garnemex.lss.utils.SPUtils;

import java.util.ArrayList;
import java.util.List;

public class TaskListActivity extends AppCompatActivity implements TabLayout.OnTabSelectedListener {

    private TabLayout tabLayout;
    private TextView tvTitle;

    /**
     * titles and status are parallel: tab i lists orders with status[i], and titles[i] is also
     * that fragment's tag.
     */
    String[] titles = {"待抢单", "待确认", "已结算"};
    int[] status = {1, 2, 3};
    private List<Fragment> fragments;
    private SPUtils spUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_task_list);
        initViews();
        initData(savedInstanceState);
    }


    private void initViews() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
    }

    private void initData(Bundle savedInstanceState) {
        spUtils = SPUtils.getInstance(this);
        tvTitle.setText("我的任务");
        fragments = new ArrayList<>();
        // An empty id is used when no user id is stored.
        String userId = spUtils.getString("UserId", "");
        // Fragments are built only on a fresh start; after recreation the fragment manager has
        // put back the ones added before, found again by their titles.
        for (int i = 0; i < titles.length; i++) {
            tabLayout.addTab(tabLayout.newTab().setText(titles[i]).setTag(i));
            // For the third tab, for example, the URL ends in "?userid=<id>&orderstatus=3".
            String url = getString(R.string.order_list) + "?userid=" + userId + "&orderstatus=" + status[i];
            fragments.add(savedInstanceState == null ? TaskFragment.newInstance(url, status[i])
                    : getSupportFragmentManager().findFragmentByTag(titles[i]));
        }
        if (savedInstanceState == null) {
            for (int i = 0; i < fragments.size(); i++) {
                getSupportFragmentManager().beginTransaction().add(R.id.container, fragments.get(i), titles[i]).commit();
            }
        }
        // The first tab's fragment starts visible, and the listener is attached only afterwards.
        showFragmentAt(0);
        tabLayout.setOnTabSelectedListener(this);
    }

    private void showFragmentAt(int position) {
        // Each fragment is hidden in its own transaction before the chosen one is shown, so
        // exactly one stays visible.
        for (Fragment fragment : fragments) {
            getSupportFragmentManager().beginTransaction().hide(fragment).commit();
        }
        getSupportFragmentManager().beginTransaction().show(fragments.get(position)).commit();
    }

    public void onBackButtonClick(View v) {
        finish();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        int position = tab.getPosition();
        showFragmentAt(position);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }
}
