/*
 * Home screen that opens other screens. Each button calls open, which finds the button's id in ids
 * and starts the activity at the same index in screens. The two arrays are the only link between a
 * button and its screen, so they must keep the same length and order.
 */
package cn.garnemex.lss.aty;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import cn.garnemex.lss.aty.login.LoginActivity;
import cn.garnemex.lss.aty.usr.CommonAddressActivity;
import cn.garnemex.lss.aty.usr.EditUserNameActivity;
import cn.garnemex.lss.aty.usr.ModifyAddressActivity;
import cn.garnemex.lss.aty.usr.ModifyPhoneActivity;
import cn.garnemex.lss.aty.usr.ServiceActivity;
import cn.garnemex.lss.custom.R;
import cn.garnemex.lss.record.RecordActivity;

/**
 * Home screen: one button per top-level screen.
 */
public class MapActivity extends AppCompatActivity {

    /**
     * Parallel to screens: the button id that opens each screen.
     */
    private int[] ids = {R.id.btn_task, R.id.btn_record, R.id.btn_task_pager, R.id.btn_huodong,
            R.id.btn_coupon, R.id.btn_message, R.id.btn_help, R.id.btn_service, R.id.btn_choose_city,
            R.id.btn_project, R.id.btn_login, R.id.btn_edit_name, R.id.btn_modify_phone,
            R.id.btn_modify_address, R.id.btn_common_address};
    /**
     * Entry i is started by button ids[i]. Adding a screen means adding to both arrays at the same
     * position.
     */
    private Class<?>[] screens = {TaskActivity.class, RecordActivity.class, TaskPagerActivity.class,
            HuodongActivity.class, CouponActivity.class, MessageActivity.class, HelpActivity.class,
            ServiceActivity.class, ChooseCityActivity.class, ProjectActivity.class, LoginActivity.class,
            EditUserNameActivity.class, ModifyPhoneActivity.class, ModifyAddressActivity.class,
            CommonAddressActivity.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_map);
    }

    /**
     * Linear search over the 15 ids; a view whose id is not listed does nothing. For example,
     * btn_huodong is at index 3, so HuodongActivity starts.
     */
    public void open(View v) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == v.getId()) {
                startActivity(new Intent(this, screens[i]));
                // Stops at the first match, so if an id were listed twice, only its first screen
                // would open.
                return;
            }
        }
    }
}
