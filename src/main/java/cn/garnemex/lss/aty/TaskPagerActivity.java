/*
 * Shows five task lists by order status as swipeable pages, with the tab strip bound to the pager.
 * Each page is a TaskFragment given the order-list URL for one status and the stored user id, and
 * MyPagerAdapter supplies the pages. An optional "page" extra chooses the starting page. A
 * successful return from payment switches to the second page.
 */
package cn.garnemex.lss.aty;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import cn.garnemex.lss.aty.fragment.TaskFragment;
import cn.garnemex.lss.custom.R;
import cn.garnemex.lss.utils.SPUtils;

import java.util.ArrayList;
import java.util.List;

public class TaskPagerActivity extends AppCompatActivity {

    /**
     * Public, so this value can be used as the request code when starting payment;
     * onActivityResult checks for it.
     */
    public static final int REQUEST_PAY = 10010;
    private TextView tvTitle;
    private TabLayout tabLayout;
    private ViewPager vp;
    /**
     * Parallel with status: page i lists orders whose status is status[i]; the pages are not in
     * numeric status order.
     */
    String[] titles = {"待支付", "待抢单", "待安装", "待确认", "已结算"};
    int[] status = {0, 1, 5, 2, 7};
    private List<Fragment> fragments;
    private SPUtils spUtils;
    private int page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_task_page);
        initViews();
        initData();
    }

    private void initViews() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        vp = (ViewPager) findViewById(R.id.container);

    }

    private void initData() {
        spUtils = SPUtils.getInstance(this);
        tvTitle.setText("我的任务");
        fragments = new ArrayList<>();
        String userId = spUtils.getString("UserId", "");
        for (int i = 0; i < titles.length; i++) {
            tabLayout.addTab(tabLayout.newTab().setText(titles[i]).setTag(i));
            String url = getString(R.string.order_list) + "?userid=" + userId + "&orderstatus=" + status[i];
            fragments.add(TaskFragment.newInstance(url, status[i]));
        }
        vp.setAdapter(new MyPagerAdapter(getSupportFragmentManager(), fragments));
        // Binds the tabs to the pager so tab taps and swipes stay in step.
        tabLayout.setupWithViewPager(vp);
        try {
            // With no extras bundle the exception is swallowed and the first page stays; a missing
            // "page" key reads 0.
            page = getIntent().getExtras().getInt("page");
            vp.setCurrentItem(page);
        } catch (Exception e) {
        }
    }

    public void onBackButtonClick(View v) {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PAY && resultCode == RESULT_OK) {
            // After a successful payment the pager moves to page 1, the status-1 list.
            vp.setCurrentItem(1);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
