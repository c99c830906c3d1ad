/*
 * Builds an editable door-order screen from a JSON array stored through SPUtils, and writes the
 * edited array back when the user commits. fillData turns each top-level door entry except "防火门"
 * into an expandable row of sub-doors. Each sub-door gets quantity and floor steppers plus radio
 * groups of options. The JSONObjects of the parsed array are attached to the widgets as tags, so
 * every listener edits arr in place. onClick handles the steppers and the one-open-at-a-time
 * attribute panels, the two onCheckedChanged overloads record checkbox and radio choices, and
 * commit saves arr as a string and returns RESULT_OK.
 */
package cn.garnemex.lss.aty;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.cloudist.acplibrary.ACProgressFlower;

import cn.garnemex.lss.custom.R;
import cn.garnemex.lss.utils.SPUtils;
import cn.garnemex.lss.utils.Utils;
import cn.garnemex.lss.view.FlowRadioGroup;

import com.andexert.expandablelayout.library.ExpandableLayoutItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the listener for header checkboxes, stepper and panel clicks, and option radio groups;
 * each handler finds its data and target views through the view tags set in fillData.
 */
public class AddDoorsActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private LinearLayout llCategories;
    private TextView tvTitle;
    private Context context;
    private ACProgressFlower dialog;
    /**
     * The parsed door tree; it stays null if the stored string fails to parse, which commit treats
     * as a cancel.
     */
    private JSONArray arr;
    /**
     * The attribute panel most recently opened through an rl_subtype click, so that opening
     * another panel can close this one first.
     */
    private View shownItem;
    private SPUtils spUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_add_doors);
        initViews();
        initData();
    }

    private void initViews() {
        llCategories = (LinearLayout) findViewById(R.id.categories);
        tvTitle = (TextView) findViewById(R.id.tv_title);
    }

    private void initData() {
        tvTitle.setText("添加门");
        context = this;
        spUtils = SPUtils.getInstance(this);
        // Loads the stored door JSON and builds the whole list synchronously while the activity is
        // being created.
        fillData(spUtils.getEditsDoors());
    }

    private void showMyDialog() {
        // A new dialog is built only when none is showing, so repeated calls don't stack dialogs.
        if (dialog == null || !dialog.isShowing()) {
            dialog = new ACProgressFlower.Builder(context).build();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    }

    private void dismissMyDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog.cancel();
            // Clearing the field lets the next showMyDialog call build a fresh dialog.
            dialog = null;
        }
    }

    private void fillData(String json) {
        // The dialog spans the whole build; a JSONException still reaches dismissMyDialog because
        // the catch block does not return.
        showMyDialog();
        try {
            arr = new JSONArray(json);
            LinearLayout.LayoutParams subItemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Category rows, and the special-doors entry added at the end, get a 10dp bottom
            // margin.
            itemParams.setMargins(0, 0, 0, Utils.dp2px(context, 10));

            LinearLayout.LayoutParams params01 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Option rows built in the final else branch below get a 20dp bottom margin.
            params01.setMargins(0, 0, 0, Utils.dp2px(context, 20));
            for (int i = 0; i < arr.length(); i++) {//防火门属性不做添加
                JSONObject parentDoor = arr.optJSONObject(i);
                // Entries whose TaskItem is exactly "防火门" get no row, but they stay in arr and are
                // saved unchanged by commit.
                if ("防火门".equals(parentDoor.optString("TaskItem")))
                    continue;
                View itemView = View.inflate(context, R.layout.door_row, null);
                ExpandableLayoutItem item = (ExpandableLayoutItem) itemView.findViewById(R.id.row);
                FrameLayout flHeader = item.getHeaderLayout();
                CheckBox tvHeader = (CheckBox) flHeader.findViewById(R.id.header_text);
                tvHeader.setText(parentDoor.optString("TaskItem"));
                // The checkbox carries its JSON entry as its plain tag for onCheckedChanged, and
                // its expandable item under the header_text key so the same handler can show or
                // hide it.
                tvHeader.setTag(parentDoor);
                tvHeader.setTag(R.id.header_text, item);
                // The listener is attached before setChecked, so restoring a saved is_checked of
                // true also expands the row through onCheckedChanged.
                tvHeader.setOnCheckedChangeListener(this);
                tvHeader.setChecked(parentDoor.optBoolean("is_checked", false));
                llCategories.addView(itemView, itemParams);
                FrameLayout flContent = item.getContentLayout();
                LinearLayout llSubDoors = (LinearLayout) flContent.findViewById(R.id.ll_subdoors);
                JSONArray subDoors = parentDoor.optJSONArray("List");
                for (int j = 0; j < subDoors.length(); j++) {
                    JSONObject subDoor = subDoors.optJSONObject(j);
                    View subItemView = View.inflate(context, R.layout.subdoor_row, null);
                    RelativeLayout rlSubType = (RelativeLayout) subItemView.findViewById(R.id.rl_subtype);
                    TextView tvSubType = (TextView) rlSubType.findViewById(R.id.tv_type);
                    LinearLayout llAttrs = (LinearLayout) subItemView.findViewById(R.id.ll_attrs);
                    rlSubType.setOnClickListener(this);
                    llSubDoors.addView(subItemView, subItemParams);
                    tvSubType.setText(subDoor.optString("TaskItem"));
                    // The sub-door header holds its JSON entry and, under the ll_attrs key, the
                    // panel that onClick toggles.
                    rlSubType.setTag(subDoor);
                    rlSubType.setTag(R.id.ll_attrs, llAttrs);
                    JSONArray attrArr = subDoor.optJSONArray("List");
                    TextView tvAdd = (TextView) llAttrs.findViewById(R.id.add_count);
                    TextView tvMinus = (TextView) llAttrs.findViewById(R.id.minus_count);
                    TextView tvMoney = (TextView) llAttrs.findViewById(R.id.tv_money);
                    EditText etCount = (EditText) llAttrs.findViewById(R.id.purchase_count);
                    TextView tvFloorAdd = (TextView) llAttrs.findViewById(R.id.add_floor);
                    TextView tvFloorMinus = (TextView) llAttrs.findViewById(R.id.minus_floor);
                    TextView tvFloorMoney = (TextView) llAttrs.findViewById(R.id.tv_floor_money);
                    EditText etFloorCount = (EditText) llAttrs.findViewById(R.id.floor_count);
                    // Saved quantity, default 0; it sets the shown count and picks the price tier
                    // below.
                    int newValue = subDoor.optInt("TaskNum", 0);
                    etCount.setText(String.valueOf(newValue));
                    String floorCount = "0";
                    // The floor field shows "0" unless more than one door is saved, and then the
                    // saved FloorNum (default "1"); a "搬运" attribute below overwrites it with the
                    // stored Floor.
                    if (newValue > 1)
                        floorCount = subDoor.optString("FloorNum", "1");
                    etFloorCount.setText(floorCount);

                    // Each stepper button carries its count field, its price label and the
                    // sub-door entry, so a single onClick branch serves all four buttons.
                    tvAdd.setTag(R.id.purchase_count, etCount);
                    tvAdd.setTag(R.id.tv_money, tvMoney);
                    tvAdd.setTag(subDoor);
                    tvMinus.setTag(R.id.purchase_count, etCount);
                    tvMinus.setTag(R.id.tv_money, tvMoney);
                    tvMinus.setTag(subDoor);
                    tvAdd.setOnClickListener(this);
                    tvMinus.setOnClickListener(this);

                    // Floor steppers reuse the purchase_count and tv_money tag keys, so onClick
                    // reads them exactly as it does for quantity.
                    tvFloorAdd.setTag(R.id.purchase_count, etFloorCount);
                    tvFloorAdd.setTag(R.id.tv_money, tvFloorMoney);
                    tvFloorAdd.setTag(subDoor);
                    tvFloorMinus.setTag(R.id.purchase_count, etFloorCount);
                    tvFloorMinus.setTag(R.id.tv_money, tvFloorMoney);
                    tvFloorMinus.setTag(subDoor);
                    tvFloorAdd.setOnClickListener(this);
                    tvFloorMinus.setOnClickListener(this);

                    // Attributes are sorted by a substring of their TaskItem: "常规安装费用" prices the
                    // quantity, "搬运" prices the floor, "运输" is kept on the category header, and
                    // any other becomes a radio group of options.
                    for (int k = 0; k < attrArr.length(); k++) {
                        JSONObject attrObj = attrArr.optJSONObject(k);
                        String value = attrObj.optString("TaskItem");
                        if (value.contains("常规安装费用")) {
                            JSONArray price = attrObj.optJSONArray("List");
                            JSONObject priceObj = price.optJSONObject(0);

                            int money = priceObj.optInt("TaskPrice");
                            // Price tiers by quantity: 0 costs nothing, 1 uses entry 0, 2 uses
                            // entry 1, and 3 or more use entry 2; for example, a TaskNum of 5
                            // shows entry 2's TaskPrice.
                            switch (newValue) {
                                case 0:
                                    money = 0;
                                    break;
                                case 1:
                                    money = price.optJSONObject(0).optInt("TaskPrice");
                                    break;
                                case 2:
                                    money = price.optJSONObject(1).optInt("TaskPrice");
                                    break;
                                default:
                                    money = price.optJSONObject(2).optInt("TaskPrice");
                                    break;

                            }
                            tvMoney.setText("￥" + money);
                            // onClick reads this tier list from the label to reprice; a label
                            // without it makes the quantity steppers do nothing.
                            tvMoney.setTag(price);//存储里一个JSONArray
                            // Writes the tier price back, so the saved entry matches the shown
                            // quantity.
                            subDoor.put("TaskPrice", money);
                        } else if (value.contains("搬运")) {
                            JSONArray price = attrObj.optJSONArray("List");
                            int floor = 1;
                            // The stored Floor is used only when at least one door is ordered;
                            // otherwise the field starts at floor 1.
                            if (newValue >= 1)
                                floor = subDoor.optInt("Floor", 1);
                            etFloorCount.setText(String.valueOf(floor));
                            // Floors 1 and 2 are free, and floor n from 3 up uses entry n-3; a
                            // floor past the end of the list uses the last entry, so floor 7 with
                            // three entries shows entry 2.
                            if (floor >= 3) {
                                JSONObject floorObj = price.optJSONObject(floor - 3);
                                int floorPrice;

                                if (floorObj == null)
                                    floorPrice = price.optJSONObject(price.length() - 1).optInt("TaskPrice");
                                else
                                    floorPrice = floorObj.optInt("TaskPrice");
                                tvFloorMoney.setText("￥" + floorPrice);
                            } else {
                                tvFloorMoney.setText("￥" + 0);
                            }

                            // The floor steppers act only once this list is on the label; the
                            // tv_money key holds the current floor price, which starts at 0 here
                            // and is updated by onClick.
                            tvFloorMoney.setTag(price);//存储里一个JSONArray
                            tvFloorMoney.setTag(R.id.tv_money, 0);
                        } else if (value.contains("运输")) {
                            // The transport price list is kept on the category header under the
                            // transport_item key.
                            tvHeader.setTag(R.id.transport_item, attrObj.optJSONArray("List"));
                        } else {
                            LinearLayout rlAttr = (LinearLayout) View.inflate(context, R.layout.item_attr2, null);
                            TextView tvAttr = (TextView) rlAttr.findViewById(R.id.tv_attr);
                            TextView tvItemMoney = (TextView) rlAttr.findViewById(R.id.tv_money);
                            FlowRadioGroup radioGroup = (FlowRadioGroup) rlAttr.findViewById(R.id.rg);
                            // The group keeps its price label under tv_money for the RadioGroup
                            // handler.
                            radioGroup.setTag(R.id.tv_money, tvItemMoney);
                            rlAttr.setLayoutParams(params01);
                            // Each option row is inserted before the panel's last child, so that
                            // child stays at the bottom as rows are added.
                            llAttrs.addView(rlAttr, llAttrs.getChildCount() - 1);
                            tvAttr.setText(attrObj.optString("TaskItem"));
                            radioGroup.setOnCheckedChangeListener(this);
                            JSONArray attrValues = attrObj.optJSONArray("List");
                            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
                            // One params object is shared by every button in this group and gives
                            // each a 10dp left margin.
                            params.setMargins(Utils.dp2px(context, 10), 0, 0, 0);
                            for (int l = 0; l < attrValues.length(); l++) {
                                JSONObject attrValue = attrValues.optJSONObject(l);
                                RadioButton rb = (RadioButton) View.inflate(context, R.layout.radiobutton_common, null);
                                rb.setText(attrValue.optString("TaskItem"));
                                rb.setLayoutParams(params);
                                radioGroup.addView(rb);
                                // An option whose text matches R.string.no is checked by default,
                                // unless a stored option listed before it is already checked. A
                                // stored is_checked option replaces it, but only when the
                                // quantity is at least 1.
                                if (rb.getText().equals(getString(R.string.no)) && radioGroup.getCheckedRadioButtonId() == -1) {
                                    rb.setChecked(true);
                                }
                                if (attrValue.optBoolean("is_checked", false) && newValue >= 1) {
                                    radioGroup.check(rb.getId());
                                    tvItemMoney.setText("￥" + attrValue.optInt("TaskPrice"));
                                }
                                // The option's JSON entry becomes the button tag; the RadioGroup
                                // handler sets its is_checked.
                                rb.setTag(attrValue);
                            }
                        }
                    }
                }
            }
            // After all categories comes a fixed entry that opens SpecialDoorsActivity; no result
            // is read back from it.
            View specialItem = View.inflate(context, R.layout.item_special, null);
            llCategories.addView(specialItem, itemParams);
            specialItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(context, SpecialDoorsActivity.class));
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dismissMyDialog();
    }

    public void onBackButtonClick(View v) {
        finish();
    }

    public void commit(View v) {
        // arr is null only when parsing failed; nothing is saved then, and the caller gets
        // RESULT_CANCELED.
        if (arr == null) {
            setResult(RESULT_CANCELED);
        } else {
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            // Saves the whole tree, including the "防火门" entries and every edit the listeners made
            // in place.
            spUtils.putEditDoors(arr.toString());
        }
        finish();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the header checkboxes register this listener, and each carries its JSON entry as
        // its tag; the check state is saved as is_checked.
        JSONObject tag = (JSONObject) buttonView.getTag();
        try {
            tag.put("is_checked", isChecked);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        switch (buttonView.getId()) {
            case R.id.header_text:
                ExpandableLayoutItem item = (ExpandableLayoutItem) buttonView.getTag(R.id.header_text);
                // Expansion follows the check state, so unchecked categories stay collapsed.
                if (isChecked)
                    item.show();
                else
                    item.hide();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.minus_count:
            case R.id.add_count:
            case R.id.minus_floor:
            case R.id.add_floor:
                try {
                    TextView tvMoney = (TextView) v.getTag(R.id.tv_money);
                    EditText etCount = (EditText) v.getTag(R.id.purchase_count);
                    JSONObject obj = (JSONObject) v.getTag();
                    // Labels with no price list attached are skipped, so their buttons do nothing.
                    if (tvMoney.getTag() != null) {
                        JSONArray arr = (JSONArray) tvMoney.getTag();
                        if (v.getId() == R.id.add_count || v.getId() == R.id.add_floor) {
                            // A count that doesn't parse as an integer throws, and the catch below
                            // absorbs it, leaving all state unchanged.
                            int count = Integer.parseInt(etCount.getText().toString());
                            int newValue = count + 1;
                            // Caps the floor at the list length plus 2, the last floor with its
                            // own entry: with three entries, a click from 4 goes to 5, and a click
                            // from 5 is ignored.
                            if (v.getId() == R.id.add_floor && newValue - 2 > arr.length()) {
                                break;
                            }

                            // The quantity price is only used on the count path; floor clicks take
                            // entry 0, as a floor price list may have fewer than three entries.
                            int price = arr.optJSONObject(0).optInt("TaskPrice");
                            switch (v.getId() == R.id.add_count ? newValue : 1) {
                                case 1:
                                    price = arr.optJSONObject(0).optInt("TaskPrice");
                                    break;
                                case 2:
                                    price = arr.optJSONObject(1).optInt("TaskPrice");
                                    break;
                                default:
                                    price = arr.optJSONObject(2).optInt("TaskPrice");
                                    break;
                            }

                            etCount.setText(String.valueOf(newValue));
                            if (v.getId() == R.id.add_floor) {//添加楼数
                                // Floor n maps to entry n-3, and floors 1 and 2 cost 0; going to
                                // floor 4 shows entry 1.
                                int floorCount = newValue - 3;
                                obj.put("Floor", newValue);
                                if (floorCount >= 0) {
                                    int floorPrice = arr.optJSONObject(floorCount).optInt("TaskPrice");
                                    tvMoney.setText("￥" + floorPrice);
                                    // The current floor price is also kept on the label under
                                    // tv_money.
                                    tvMoney.setTag(R.id.tv_money, floorPrice);
                                    obj.put("FloorPrice", floorPrice);
                                } else {
                                    tvMoney.setText("￥" + 0);
                                    tvMoney.setTag(R.id.tv_money, 0);
                                    obj.put("FloorPrice", 0);
                                }
                            } else {
                                tvMoney.setText("￥" + price);
                                obj.put("TaskPrice", price);
                            }

                            // Counts are stored as strings; fillData's optInt still reads
                            // "TaskNum" back as a number.
                            obj.put(v.getId() == R.id.add_count ? "TaskNum" : "FloorNum", String.valueOf(newValue));
                        } else {
                            int count = Integer.parseInt(etCount.getText().toString());
                            // Quantity stops at 0 and floor stops at 1.
                            if (count == 0 && v.getId() == R.id.minus_count)
                                break;
                            if (count == 1 && v.getId() == R.id.minus_floor)
                                break;
                            int newValue = count - 1;
                            int price = arr.optJSONObject(0).optInt("TaskPrice");
                            // Same tier mapping as in fillData, including 0 for zero doors; going
                            // from 3 down to 2 gives entry 1. Floor clicks don't use this price.
                            switch (newValue) {
                                case 0:
                                    price = 0;
                                    break;
                                case 1:
                                    price = arr.optJSONObject(0).optInt("TaskPrice");
                                    break;
                                case 2:
                                    price = arr.optJSONObject(1).optInt("TaskPrice");
                                    break;
                                default:
                                    price = arr.optJSONObject(2).optInt("TaskPrice");
                                    break;
                            }

                            etCount.setText(String.valueOf(newValue));
                            if (v.getId() == R.id.minus_floor) {//减楼数
                                int floorCount = newValue - 3;
                                // Floor pricing here matches the add path: floor n uses entry n-3,
                                // and lower floors cost 0.
                                obj.put("Floor", newValue);
                                if (floorCount >= 0) {
                                    int floorPrice = arr.optJSONObject(floorCount).optInt("TaskPrice");
                                    tvMoney.setText("￥" + floorPrice);
                                    tvMoney.setTag(R.id.tv_money, floorPrice);
                                    obj.put("FloorPrice", floorPrice);
                                } else {
                                    tvMoney.setText("￥" + 0);
                                    tvMoney.setTag(R.id.tv_money, 0);
                                    obj.put("FloorPrice", 0);
                                }
                            } else {
                                tvMoney.setText("￥" + price);
                                obj.put("TaskPrice", price);
                            }

                            // The minus button that was clicked decides whether TaskNum or
                            // FloorNum is updated.
                            obj.put(v.getId() == R.id.minus_count ? "TaskNum" : "FloorNum", String.valueOf(newValue));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case R.id.rl_subtype:
                ImageView ivArrow = (ImageView) v.findViewById(R.id.iv_arrow);
                View llAttrs = (View) v.getTag(R.id.ll_attrs);

                // Only one panel is open at a time. The first panel opened is just recorded, and
                // opening a different one first hides the recorded panel and turns its arrow back.
                // Clicking the same panel again skips this and just toggles it.
                if (shownItem == null) {
                    shownItem = llAttrs;
                } else if (llAttrs != shownItem) {
                    shownItem.setVisibility(View.GONE);
                    // The arrow is looked up in the hidden panel's parent, the sub-door row.
                    hideAnimation(((LinearLayout) shownItem.getParent()).findViewById(R.id.iv_arrow));
                    shownItem = llAttrs;
                }

                // isShown is false if the panel or any ancestor is not visible, and in that case
                // the click opens the panel.
                if (llAttrs.isShown()) {
                    llAttrs.setVisibility(View.GONE);
                    hideAnimation(ivArrow);
                } else {
                    llAttrs.setVisibility(View.VISIBLE);
                    showAnimation(ivArrow);
                }
                break;
        }
    }

    /**
     * Each rotation is built on first use and shared by all arrows.
     */
    private Animation showAnimation;
    private Animation hideAnimation;

    private void showAnimation(View v) {
        if (showAnimation == null) {
            // Rotates about the view's center from 0 to 180 degrees over 300 ms; fillAfter keeps
            // the arrow turned after the animation ends.
            showAnimation = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            showAnimation.setDuration(300);
            showAnimation.setFillAfter(true);
        }
        v.startAnimation(showAnimation);
    }

    private void hideAnimation(View v) {
        if (hideAnimation == null) {
            // The return turn goes from 180 to 360 degrees, which ends at the same angle as the
            // start.
            hideAnimation = new RotateAnimation(180, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            hideAnimation.setDuration(300);
            hideAnimation.setFillAfter(true);
        }
        v.startAnimation(hideAnimation);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Rewrites every option in the group, so only the checked one has is_checked true, and
        // shows that option's price.
        TextView tvItemMoney = (TextView) group.getTag(R.id.tv_money);
        for (int i = 0; i < group.getChildCount(); i++) {
            // The try sits inside the loop, so a failure on one child doesn't stop the rest from
            // being updated.
            try {
                View v = group.getChildAt(i);
                if (v instanceof RadioButton) {
                    RadioButton rb = (RadioButton) v;
                    JSONObject attrValue = (JSONObject) rb.getTag();
                    if (rb.getId() == checkedId) {
                        attrValue.put("is_checked", true);
                        tvItemMoney.setText("￥" + attrValue.optInt("TaskPrice"));
                    } else {
                        attrValue.put("is_checked", false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
