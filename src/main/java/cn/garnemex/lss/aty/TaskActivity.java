/*
 * Builds and submits an installation task order. The door catalog is fetched from the server, the
 * user edits door choices in AddDoorsActivity, and fillData rebuilds the door list, the price
 * total and the order payload from that catalog. An optional transport fee is looked up from
 * distance tiers using the AMap driving distance between two chosen points. commit validates the
 * form, then getCoupon applies the server discount, commitData posts the order and PayActivity
 * opens. The shared state is arr (the catalog), commitObj (the payload, rebuilt by every
 * fillData), transportFees (the chosen tier list) and the "￥"-prefixed total text, which several
 * methods parse back.
 */
package cn.garnemex.lss.aty;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import cc.cloudist.acplibrary.ACProgressFlower;

import cn.garnemex.lss.custom.R;
import cn.garnemex.lss.utils.LogUtils;
import cn.garnemex.lss.utils.RangeTimePickerDialog;
import cn.garnemex.lss.utils.SPUtils;
import cn.garnemex.lss.utils.Utils;
import cn.garnemex.lss.view.FlowRadioGroup;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.andexert.expandablelayout.library.ExpandableLayoutItem;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskActivity extends AppCompatActivity implements RouteSearch.OnRouteSearchListener {
	private static final String TAG = "TaskActivity";
	/**
	 * Request codes for startActivityForResult. onActivityResult handles REQUEST_PAY for any
	 * result code; the other codes are handled only on RESULT_OK.
	 */
	private static final int REQUEST_AREA = 1;
	private static final int REQUEST_ADD_DOORS = 2;
	private static final int REQUEST_START_AREA = 3; // 获取运输起点
	private static final int REQUEST_PAY = 4;
	/**
	 * tvTransportFee holds the fee as bare integer text, which other methods parse back.
	 * tvDistance's tag holds the last driving distance in whole kilometres.
	 */
	private TextView tvEnd, tvDate, tvTime, tvTransportFee, tvDestination, tvStart, tvDistance;
	private CheckBox cbTransport;
	private Calendar calendar;
	private DatePickerDialog mDatePicker;
	private RangeTimePickerDialog mTimePicker;
	private Context context;
	private ACProgressFlower dialog;
	/**
	 * The route search runs only once both points are set. commit requires both only when the
	 * transport box is checked.
	 */
	private LatLonPoint mStartPoint, mEndPoint;
	/**
	 * Door catalog: each element is a door type whose "List" holds subtypes with TaskNum, prices
	 * and attribute lists. It stays null until requestDoors succeeds.
	 */
	private JSONArray arr;
	private LinearLayout llAddedDoors; // 已填写的门店信息
	private TextView tvAddDoor, tvTitle, tvMoneyAll, tvMoneyDiscount;
	private EditText etAddr, etName, etRemark, etMobile;
	// 运输item
	private RelativeLayout rlTransportItem;
	// 优惠券item
	private RelativeLayout rlCoupon;
	private ExpandableLayoutItem transportExpandableItem, couponExpandableItem;
	// 运输路线查询
	private RouteSearch mRouteSearch;
	private final int ROUTE_TYPE_DRIVE = 2;
	private SPUtils spUtils;
	/**
	 * Order payload, created fresh by each fillData and null before the first one; commit and
	 * getCoupon add the remaining fields.
	 */
	private JSONObject commitObj;
	/**
	 * Value list of the transport attribute whose last tier has the highest price among the listed
	 * doors; reset to null by every fillData.
	 */
	private JSONArray transportFees;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aty_task_new);
		// initViews must run first, because initData reads the expandable items it looks up.
		initViews();
		initData();
	}

	private void initViews() {
		tvEnd = (TextView) findViewById(R.id.tv_end);
		tvAddDoor = (TextView) findViewById(R.id.tv_add_door);
		etAddr = (EditText) findViewById(R.id.et_addr);
		etName = (EditText) findViewById(R.id.et_name);
		etRemark = (EditText) findViewById(R.id.et_remark);
		etMobile = (EditText) findViewById(R.id.et_mobile);
		tvDate = (TextView) findViewById(R.id.tv_date);
		tvTime = (TextView) findViewById(R.id.tv_time);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvMoneyAll = (TextView) findViewById(R.id.tv_money_all);
		tvMoneyDiscount = (TextView) findViewById(R.id.tv_money_discount);
		llAddedDoors = (LinearLayout) findViewById(R.id.ll_added_doors);
		rlTransportItem = (RelativeLayout) findViewById(R.id.transport_item);
		// Both expandable items use the id R.id.row, so each lookup is scoped to its own
		// container.
		transportExpandableItem = (ExpandableLayoutItem) rlTransportItem.findViewById(R.id.row);
		rlCoupon = (RelativeLayout) findViewById(R.id.rl_coupon);
		couponExpandableItem = (ExpandableLayoutItem) rlCoupon.findViewById(R.id.row);
	}

	private void initData() {
		calendar = Calendar.getInstance();
		tvTitle.setText("发布任务");
		context = this;
		spUtils = SPUtils.getInstance(this);
		// 初始化运输
		FrameLayout flHeader = transportExpandableItem.getHeaderLayout();
		FrameLayout flContent = transportExpandableItem.getContentLayout();
		tvDestination = (TextView) flContent.findViewById(R.id.tv_destination);
		tvStart = (TextView) flContent.findViewById(R.id.tv_start);
		tvDistance = (TextView) flContent.findViewById(R.id.tv_distance);
		tvTransportFee = (TextView) flContent.findViewById(R.id.tv_fee);
		tvStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, InputOrChooseLocationActivity.class);
				intent.putExtra("hint", "请输入运输起点");
				startActivityForResult(intent, REQUEST_START_AREA);
			}
		});
		cbTransport = (CheckBox) flHeader.findViewById(R.id.header_text);
		cbTransport.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking requires an installation area first; otherwise the fee is added to the
				// total. For example, "￥1200" with fee "80" becomes "￥1280", because substring(1)
				// strips the currency sign before parsing.
				if (isChecked) {
					if (TextUtils.isEmpty(tvEnd.getText().toString())) {
						Utils.showSnack(tvTitle, "请先去选择安装区域", 0);
					} else {
						// If the fee text is still empty, parseInt throws, the total stays
						// unchanged, and the item is shown anyway.
						try {
							int price = Integer.parseInt(tvTransportFee.getText().toString());
							int installPrice = Integer.parseInt(tvMoneyAll.getText().toString().substring(1));
							tvMoneyAll.setText("￥" + (installPrice + price));
							tvMoneyDiscount.setText("￥" + (installPrice + price));
							commitObj.put("InstallPrice", installPrice + price);
						} catch (Exception e) {
							e.printStackTrace();
						}
						transportExpandableItem.show();
					}
				} else {
					try {
						// Unchecking subtracts the fee that checking added; while checked, the
						// total follows every change of the fee.
						int price = Integer.parseInt(tvTransportFee.getText().toString());
						int installPrice = Integer.parseInt(tvMoneyAll.getText().toString().substring(1));
						tvMoneyAll.setText("￥" + (installPrice - price));
						tvMoneyDiscount.setText("￥" + (installPrice - price));
						commitObj.put("InstallPrice", installPrice - price);
					} catch (Exception e) {
						e.printStackTrace();
					}
					transportExpandableItem.hide();
				}
			}
		});
		// 初始化优惠券
		FrameLayout couponHeader = couponExpandableItem.getHeaderLayout();
		// The coupon section gets four radio buttons, all with the same fixed label, laid out by
		// FlowRadioGroup.
		LinearLayout llContent = (LinearLayout) couponExpandableItem.getContentLayout().findViewById(R.id.ll_content);
		FlowRadioGroup flowRadioGroup = new FlowRadioGroup(this);
		for (int i = 0; i < 4; i++) {
			RadioButton rb = (RadioButton) View.inflate(context, R.layout.radiobutton_common, null);
			rb.setText("满1000减50");
			flowRadioGroup.addView(rb);
		}
		llContent.addView(flowRadioGroup);
		// Tapping the coupon header toggles its content open or closed.
		couponHeader.findViewById(R.id.header_text).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (couponExpandableItem.isOpened()) {
					couponExpandableItem.hide();
				} else {
					couponExpandableItem.show();
				}

			}
		});
		requestDoors();
	}

	public void onBackButtonClick(View v) {
		finish();
	}

	public void addDoors(View v) {
		// Does nothing until requestDoors has loaded the catalog. The result of AddDoorsActivity
		// is read back from SPUtils, not from the Intent.
		if (arr != null) {
			Intent intent = new Intent(context, AddDoorsActivity.class);
			startActivityForResult(intent, REQUEST_ADD_DOORS);
		}
	}

	/**
	 * 获取门店信息
	 */
	private void requestDoors() {
		// Both callbacks dismiss this dialog.
		showMyDialog();
		String url = getString(R.string.get_task);
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(url, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				dismissMyDialog();
				String str = new String(responseBody);
				try {
					JSONObject obj = new JSONObject(str);
					// The success flag is read from the key "statusCode" with the value 1.
					boolean status = obj.optInt("statusCode") == 1;
					if (status) {
						String json = obj.optString("data");
						// The catalog is kept in arr and written to two SPUtils slots. The edit
						// copy is what the REQUEST_ADD_DOORS handler reads back and what delItem
						// rewrites.
						arr = new JSONArray(json);
						spUtils.putDoorArr(json);
						spUtils.putEditDoors(json);
					} else {
						Utils.showToast(context, obj.optString("message"), Toast.LENGTH_SHORT);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				dismissMyDialog();
				Utils.showToast(context, "网络开小差了，再试一次吧~", Toast.LENGTH_SHORT);
			}
		});
	}

	public void transport(View v) {
		startActivity(new Intent(this, TransportActivity.class));
	}

	public void showMap(View v) {

	}

	public void delItem(View v) {
		// The tag is "typeIndex,subIndex", set in fillData. For example, "1,3" addresses
		// arr[1].List[3].
		try {
			String tag = (String) v.getTag();
			String[] pos = tag.split(",");
			int typePosition = Integer.parseInt(pos[0]);
			int subtypePosition = Integer.parseInt(pos[1]);
			// 找到数据
			JSONObject typeObj = arr.optJSONObject(typePosition);
			JSONArray subdoorsArr = typeObj.optJSONArray("List");
			JSONObject subDoorObj = subdoorsArr.optJSONObject(subtypePosition);
			// fillData skips subtypes with TaskNum below 1, so this removes the row. Saving the
			// edit copy keeps the removal for the next edit.
			subDoorObj.put("TaskNum", 0);
			spUtils.putEditDoors(arr.toString());

			fillData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 填充已添加的门及价格数据
	 */
	private void fillData() {
		// Rebuilds the door views, prices and payload from arr on every edit. Clearing
		// transportFees means only the doors listed now can supply transport tiers.
		transportFees = null;
		llAddedDoors.removeAllViews();
		// A fresh payload drops the fields commit added earlier; commit puts them back on the next
		// submission.
		commitObj = new JSONObject();
		try {
			int installPrice = 0;
			JSONArray doors = new JSONArray();
			commitObj.put("doors", doors);
			LinearLayout.LayoutParams subDoorParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			subDoorParams.setMargins(0, 0, 0, Utils.dp2px(context, 10));
			for (int l = 0; l < arr.length(); l++) {
				int totalMoney = 0;
				JSONObject parentObj = arr.optJSONObject(l);
				// Only types with is_checked true count. Their entry goes into "doors" even if no
				// subtype is valid, but the view is added only when it has rows.
				if (parentObj.optBoolean("is_checked", false)) {
					JSONObject parentDoor = new JSONObject();
					JSONArray subDoors = new JSONArray();
					parentDoor.put("TaskItem", parentObj.optString("TaskItem"));
					parentDoor.put("List", subDoors);
					doors.put(parentDoor);
					// 门类型
					View typeView = View.inflate(context, R.layout.item_doors, null);
					TextView tvType = (TextView) typeView.findViewById(R.id.tv_type);
					TextView tvSubDoorMoney = (TextView) typeView.findViewById(R.id.tv_subdoor_money);
					ImageButton imbEdit = (ImageButton) typeView.findViewById(R.id.imb_edit);
					tvType.setText(parentObj.optString("TaskItem"));
					imbEdit.setTag(l);
					JSONArray subTypeArr = parentObj.optJSONArray("List");
					LinearLayout llDoors = (LinearLayout) typeView.findViewById(R.id.ll_doors);
					// 每个门类型的费用
					for (int i = 0; i < subTypeArr.length(); i++) {
						int itemMoney = 0;
						JSONObject subTypeObj = subTypeArr.optJSONObject(i);
						// 有效门
						if (subTypeObj.optInt("TaskNum") >= 1) {
							JSONObject subDoor = new JSONObject();
							subDoor.put("TaskItem", subTypeObj.optString("TaskItem"));
							subDoor.put("TaskNum", subTypeObj.optString("TaskNum"));
							subDoors.put(subDoor);
							// 填充具体门数据
							View doorView = View.inflate(context, R.layout.item_subdoors, null);
							TextView tvSubType = (TextView) doorView.findViewById(R.id.tv_subtype);
							TextView tvAttr = (TextView) doorView.findViewById(R.id.tv_attr);
							TextView tvMoney = (TextView) doorView.findViewById(R.id.tv_money);
							ImageButton imbDel = (ImageButton) doorView.findViewById(R.id.imb_del);
							// This tag format is the one delItem parses.
							imbDel.setTag(l + "," + i);
							tvSubType.setText(subTypeObj.optString("TaskItem"));
							// The unit price is TaskPrice plus FloorPrice plus each checked
							// non-zero option price. For example, 300 + 20 + 50 = 370; with
							// TaskNum 2 the row shows "（￥370 x 2）" and 740 is added to the type
							// total.
							itemMoney += subTypeObj.optInt("TaskPrice");// 门数量费用
							JSONArray attrArr = subTypeObj.optJSONArray("List");
							StringBuffer sb = new StringBuffer("数量" + subTypeObj.optString("TaskNum", "1") + "樘￥" + subTypeObj.optInt("TaskPrice") + "/樘;"); // 门数量费用
							subDoor.put("DoorPrice", subTypeObj.optInt("TaskPrice"));
							sb.append("搬运" + subTypeObj.optInt("FloorNum", 1) + "层");
							if (subTypeObj.optInt("FloorPrice") > 0) {
								sb.append("￥" + subTypeObj.optInt("FloorPrice") + "/樘;");
							} else {
								sb.append(";");
							}
							// 楼层信息提交
							subDoor.put("floor", subTypeObj.optInt("FloorNum", 1));
							subDoor.put("floorPrice", subTypeObj.optInt("FloorPrice"));
							itemMoney += subTypeObj.optInt("FloorPrice");
							for (int j = 0; j < attrArr.length(); j++) {
								JSONObject attrObj = attrArr.optJSONObject(j);
								JSONArray valueArr = attrObj.optJSONArray("List");
								String value = attrObj.optString("TaskItem");
								// This first pass writes default values for each labelled
								// attribute, so the keys exist even when no value is checked.
								if (value.contains("灌浆")) {
									subDoor.put("Fill", "");
									subDoor.put("FillPrice", 0);
								} else if (value.contains("拆旧")) {
									subDoor.put("ChaiJiu", false);
									subDoor.put("ChaiJiuPrice", 0);
								} else if (value.contains("运输")) {
									// The last tier's price is taken as the maximum. Among doors,
									// the list with the larger last price wins: tiers ending at
									// 100 lose to tiers ending at 150.
									int price = valueArr.optJSONObject(valueArr.length() - 1).optInt("TaskPrice");// 最大值
									if (transportFees == null) {
										transportFees = valueArr;
									} else {
										int fee = transportFees.optJSONObject(transportFees.length() - 1).optInt("TaskPrice");// 最大值
										if (price > fee) {
											transportFees = valueArr;
										}
									}
									// If a route was already measured, the fee is re-derived from
									// the stored distance. This only sets the fee text; the total
									// picks it up after the loop if the box is checked.
									if (tvDistance.getTag() != null) {
										int driveRoute = (int) tvDistance.getTag();
										setTransportFee(driveRoute);
									}
								} else if (value.contains("打门洞")) {
									subDoor.put("ChaiQiang", false);
									subDoor.put("ChaiQiangPrice", 0);
									subDoor.put("ChaiQiangLength", 0);
								}
								// This second pass finds the checked value of each labelled
								// attribute.
								for (int k = 0; k < valueArr.length(); k++) {
									JSONObject valueObj = valueArr.optJSONObject(k);
									if (value.contains("灌浆")) {
										// Fill holds the option's name, so a price already taken tells
										// that a checked value came first.
										if (subDoor.optInt("FillPrice", 0) == 0) {
											subDoor.put("Fill", valueObj.optBoolean("is_checked", false) ? attrObj.optString("TaskItem") : "");
											subDoor.put("FillPrice", valueObj.optBoolean("is_checked", false) ? valueObj.optInt("TaskPrice", 0) : 0);
										}
										if (subDoor.optInt("FillPrice", 0) == 0) {
											subDoor.put("Fill", false);
										}
									} else if (value.contains("拆旧")) {
										// Once ChaiJiu is true it is not overwritten by later
										// values; a zero price forces it back to false.
										if (!subDoor.optBoolean("ChaiJiu", false)) {
											subDoor.put("ChaiJiu", valueObj.optBoolean("is_checked", false));
											subDoor.put("ChaiJiuPrice", valueObj.optBoolean("is_checked", false) ? valueObj.optInt("TaskPrice", 0) : 0);
										}
										if (subDoor.optInt("ChaiJiuPrice", 0) == 0) {
											subDoor.put("ChaiJiu", false);
										}
									} else if (value.contains("打门洞")) {
										// Same rule as above, with TaskRemark stored as the
										// length.
										if (!subDoor.optBoolean("ChaiQiang", false)) {
											subDoor.put("ChaiQiang", valueObj.optBoolean("is_checked", false));
											subDoor.put("ChaiQiangPrice", valueObj.optBoolean("is_checked", false) ? valueObj.optInt("TaskPrice", 0) : 0);
											subDoor.put("ChaiQiangLength", valueObj.optString("TaskRemark"));
										}
										if (subDoor.optInt("ChaiQiangPrice", 0) == 0) {
											subDoor.put("ChaiQiang", false);
											subDoor.put("ChaiQiangLength", 0);
										}
									}
									// Any attribute's checked value with a non-zero price,
									// transport included, is added to the summary text and the
									// unit price.
									if (valueObj.optBoolean("is_checked", false)
											&& valueObj.optInt("TaskPrice") != 0) {
										String taskItem = attrObj.optString("TaskItem");
										// Only this label shows its TaskRemark in parentheses.
										if (taskItem.equals("打门洞")) {
											String taskRemark = valueObj.optString("TaskRemark");
											sb.append(taskItem + "(" + taskRemark + ")￥"
													+ valueObj.optInt("TaskPrice") + "/樘;");
										} else {
											sb.append(taskItem + "￥" + valueObj.optInt("TaskPrice") + "/樘;");
										}
										itemMoney += valueObj.optInt("TaskPrice");
									}
								}
							}
							tvAttr.setText(sb.toString());
							// 单扇门价格计算
							tvMoney.setText("（￥" + itemMoney + " x " + subTypeObj.optString("TaskNum") + "）");
							itemMoney *= subTypeObj.optInt("TaskNum");
							llDoors.addView(doorView, subDoorParams);
						}
						// itemMoney stays 0 for skipped subtypes, so they add nothing.
						totalMoney += itemMoney;
					}
					// 每个门类型
					if (llDoors.getChildCount() > 0) {
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						params.setMargins(0, 0, 0, Utils.dp2px(context, 1));
						llAddedDoors.addView(typeView, params);
					}
					tvSubDoorMoney.setText("（￥" + totalMoney + "）");
					parentDoor.put("DoorPrice", totalMoney);
					installPrice += totalMoney;
				}
			}
			// The fee is added to the total only while the transport box is checked.
			if (cbTransport.isChecked() && !TextUtils.isEmpty(tvTransportFee.getText().toString())) {
				int price = Integer.parseInt(tvTransportFee.getText().toString());
				installPrice += price;// 运输价格
			}
			commitObj.put("InstallPrice", installPrice);
			tvMoneyAll.setText("￥" + installPrice);
			tvMoneyDiscount.setText("￥" + installPrice);
		} catch (Exception e) {
			e.printStackTrace();
		}
		LogUtils.i(TAG, commitObj.toString());
	}

	private void setTransportFee(int driveRoute) {
		// Tier lookup. Each TaskItem is "start-end" followed by two characters, which are cut off
		// before splitting on "-". For example, with tiers 0-10 at 50 and 11-30 at 80: 25 km gives
		// 80, 40 km matches nothing and takes the last price (80). If the first tier starts at 5,
		// 3 km gives 0.
		if (transportFees != null) {
			LogUtils.i(TAG, transportFees.toString());
			int price = 0;
			boolean flag = true;
			for (int i = 0; i < transportFees.length(); i++) {
				JSONObject obj = transportFees.optJSONObject(i);
				String str = obj.optString("TaskItem");
				String[] miles = str.substring(0, str.length() - 2).split("-");
				int start = Integer.parseInt(miles[0]);
				int end = Integer.parseInt(miles[1]);
				// Only the first tier is tested for a distance below its start. A distance falling
				// in a gap between later tiers gets the last tier's price.
				if (driveRoute < start && i == 0) {// 比第一项小
					flag = false;
					price = 0;
					break;
				} else if (driveRoute >= start && driveRoute <= end) { // 在这一项中
					flag = false;
					price = obj.optInt("TaskPrice");
					break;
				}
			}
			if (flag) {
				price = transportFees.optJSONObject(transportFees.length() - 1).optInt("TaskPrice");
			}
			tvTransportFee.setText(String.valueOf(price));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Payment returns here for any result code. RESULT_OK opens page 1 of TaskPagerActivity,
		// anything else page 0, and this screen closes.
		if (requestCode == REQUEST_PAY) {
			Intent intent = new Intent(this, TaskPagerActivity.class);
			intent.putExtra("page", resultCode == RESULT_OK ? 1 : 0);
			startActivity(intent);
			finish();
		} else if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_AREA: // 安装地点
				// Location results carry "location", "lat" and "lon" extras.
				String location = data.getExtras().getString("location");
				tvEnd.setText(location);
				tvDestination.setText(location);
				mEndPoint = new LatLonPoint(data.getExtras().getDouble("lat"), data.getExtras().getDouble("lon"));
				// Returns early until the transport start point has also been chosen.
				searchRouteResult(ROUTE_TYPE_DRIVE, 0);
				break;
			case REQUEST_ADD_DOORS:
				// The edited catalog comes from SPUtils rather than from data.
				String json = spUtils.getEditsDoors();
				try {
					arr = new JSONArray(json);
					// 重新绘制布局
					fillData();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case REQUEST_START_AREA:
				tvStart.setText(data.getExtras().getString("location"));
				mStartPoint = new LatLonPoint(data.getExtras().getDouble("lat"), data.getExtras().getDouble("lon"));
				searchRouteResult(ROUTE_TYPE_DRIVE, 0);
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 提交所有信息
	 * 
	 * @param v
	 */
	public void commit(View v) {
		// Checks run in order; the first failing field gets a toast and a shake, and nothing is
		// sent.
		try {
			// Having no door rows also means no door has been added yet.
			if (llAddedDoors.getChildCount() <= 0) {
				warn(tvAddDoor, "请先添加需要安装的门");
			} else {
				String end = tvEnd.getText().toString();
				if (TextUtils.isEmpty(end)) {
					warn(etAddr, "请选择安装区域");
				} else {
					commitObj.put("end", end);
					String addr = etAddr.getText().toString();
					if (TextUtils.isEmpty(addr)) {
						warn(etAddr, "请填写安装详细地址");
					} else {
						commitObj.put("addr", addr);
						if (etMobile.getText().toString().isEmpty()) {
							warn(etMobile, "请输入联系电话");
						} else if (etMobile.getText().toString().length() != 11) {
							warn(etMobile, "请输入正确的手机号码");
						} else {
							commitObj.put("mobile", etMobile.getText().toString());
							String InstallName = etName.getText().toString();
							if (TextUtils.isEmpty(InstallName)) {
								warn(etName, "请输入客户姓名");
							} else {
								commitObj.put("InstallName", InstallName);
								// These checks pass once each picker has been created, which
								// happens the first time its dialog opens.
								if (mDatePicker == null) {
									warn(tvDate, "请选择安装日期");
								} else if (mTimePicker == null) {
									warn(tvTime, "请选择安装时间");
								} else {
									// Sends the date and time text joined by a space, for example
									// "2020-05-06 15:30" as formatted by the pickers.
									commitObj.put("time", tvDate.getText().toString() + " "
											+ tvTime.getText().toString());
									String remark = etRemark.getText().toString();
									commitObj.put("remark", remark);
									commitObj.put("coupon_id", 9);
									// When transport is checked, both points are needed. When it
									// is unchecked, zero coordinates, an empty start and the "0"
									// flag are sent.
									if (cbTransport.isChecked()) {
										if (mStartPoint == null || mEndPoint == null) {
											warn(transportExpandableItem, "请将运输信息填写完整");
											return;
										} else {
											commitObj.put("trasport_fee", tvTransportFee.getText().toString());// 运输费用
											commitObj.put("start_lat", String.valueOf(mStartPoint.getLatitude()));// 运输起点纬度
											commitObj.put("start_lon", String.valueOf(mStartPoint.getLongitude()));// 运输起点经度
											commitObj.put("start", tvStart.getText().toString());
											commitObj.put("transport", "1");
										}
									} else {
										commitObj.put("trasport_fee", 0);// 运输费用
										commitObj.put("start", "");
										commitObj.put("start_lat", "0");// 运输起点纬度
										commitObj.put("start_lon", "0");// 运输起点经度
										commitObj.put("transport", "0");
									}
									// mEndPoint is set together with tvEnd's text by the
									// REQUEST_AREA result.
									commitObj.put("end_lat", String.valueOf(mEndPoint.getLatitude()));// 安装地点纬度
									commitObj.put("end_lon", String.valueOf(mEndPoint.getLongitude()));// 安装地点经度
									// Continues the chain: getCoupon then commitData.
									getCoupon();
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void warn(View v, String msg) {
		Utils.showToast(context, msg, Toast.LENGTH_SHORT);
		Animation shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
		v.startAnimation(shakeAnimation);
	}

	private void showMyDialog() {
		// Builds a new dialog only when none is showing, so the overlapping calls in getCoupon and
		// commitData share one dialog.
		if (dialog == null || !dialog.isShowing()) {
			dialog = new ACProgressFlower.Builder(this).build();
			dialog.setCancelable(false);
			dialog.show();
		}
	}

	private void dismissMyDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog.cancel();
			// Clearing the reference makes the next showMyDialog build a fresh dialog.
			dialog = null;
		}

	}

	private void commitData(String json, final String discount) {
		showMyDialog();
		String url = getString(R.string.save_task);
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("json", json);
		LogUtils.i(TAG, json);
		// The user id is read from SPUtils under "UserId", defaulting to empty.
		params.put("userid", spUtils.getString("UserId", ""));
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				dismissMyDialog();
				String str = new String(responseBody);
				try {
					JSONObject obj = new JSONObject(str);
					String status = obj.optString("statusCode");
					Utils.showToast(context, obj.optString("message"), Toast.LENGTH_SHORT);
					// Any statusCode other than "0" is treated as the order number and passed to
					// PayActivity as "osn".
					if (!"0".equals(status)) {
						Intent intent = new Intent(context, PayActivity.class);
						intent.putExtra("osn", status);
						// InstallPrice already had the discount subtracted in getCoupon, so adding
						// it back gives the full amount. For example, 1230 + 50 = 1280, with
						// discount "50".
						int installPrice = Integer.parseInt(commitObj.optString("InstallPrice")) + Integer.parseInt(discount);
						LogUtils.i(TAG, "installPrice = " + installPrice);
						intent.putExtra("amount", String.valueOf(installPrice));
						intent.putExtra("discount", discount);
						startActivityForResult(intent, REQUEST_PAY);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				dismissMyDialog();
				Utils.showToast(context, "网络开小差了，再试一次吧~", Toast.LENGTH_SHORT);
			}
		});
	}

	// 运输路线规划
	private void searchRouteResult(int routeType, int mode) {
		// The RouteSearch is created once, with this activity as its listener.
		if (mRouteSearch == null) {
			mRouteSearch = new RouteSearch(this);
			mRouteSearch.setRouteSearchListener(this);
		}
		// Nothing happens until both points are chosen.
		if (mStartPoint == null || mEndPoint == null)
			return;
		showMyDialog();
		final RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(mStartPoint, mEndPoint);
		RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(fromAndTo, mode, null,
				null, "");// 第一个参数表示路径规划的起点和终点，第二个参数表示驾车模式，第三个参数表示途经点，第四个参数表示避让区域，第五个参数表示避让道路
		mRouteSearch.calculateDriveRouteAsyn(query);// 异步路径规划驾车模式查询
	}

	@Override
	public void onBusRouteSearched(BusRouteResult result, int rCode) {

	}

	@Override
	public void onDriveRouteSearched(DriveRouteResult result, int rCode) {
		// The dialog is dismissed even when the result has no paths.
		dismissMyDialog();
		if (result == null || result.getPaths() == null || result.getPaths().isEmpty()) {
			return;
		}
		// Metres are truncated to whole km: 25,900 m gives 25. The tag lets fillData reuse the
		// distance.
		int driveRoute = (int) (result.getPaths().get(0).getDistance() / 1000);
		tvDistance.setTag(driveRoute);
		tvDistance.setText("(" + driveRoute + "km)");
		if (transportFees != null) {
			LogUtils.i(TAG, transportFees.toString());
			// 若运输里程数比设定的运输费用最高公里数要大的
			int price = 0;
			boolean flag = true;
			for (int i = 0; i < transportFees.length(); i++) {
				JSONObject obj = transportFees.optJSONObject(i);
				String str = obj.optString("TaskItem");
				String[] miles = str.substring(0, str.length() - 2).split("-");
				int start = Integer.parseInt(miles[0]);
				int end = Integer.parseInt(miles[1]);
				if (driveRoute < start && i == 0) {// 比第一项小
					flag = false;
					price = 0;
					break;
				} else if (driveRoute >= start && driveRoute <= end) { // 在这一项中
					flag = false;
					price = obj.optInt("TaskPrice");
					break;
				}
			}
			if (flag) {// 没有找到,给予最高的运输费用
				price = transportFees.optJSONObject(transportFees.length() - 1).optInt("TaskPrice");
			}
			// 重新设置运输费用
			if (commitObj != null && cbTransport.isChecked()) {
				String originFee = tvTransportFee.getText().toString();
				int originPrice = TextUtils.isEmpty(originFee) ? 0 : Integer.parseInt(originFee);
				int installPrice = commitObj.optInt("InstallPrice") - originPrice;
				installPrice += price;// 运输价格
				tvMoneyAll.setText("￥" + installPrice);
				tvMoneyDiscount.setText("￥" + installPrice);
				try {
					commitObj.put("InstallPrice", installPrice);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// This is set after the adjustment, so originFee above still read the previous fee.
			tvTransportFee.setText(String.valueOf(price));
		}

	}

	@Override
	public void onWalkRouteSearched(WalkRouteResult result, int rCode) {

	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_end:
		case R.id.tv_start:
			// The hint comes from the tapped view's tag, and the request code is chosen by the
			// view id.
			Intent intent = new Intent(this, InputOrChooseLocationActivity.class);
			intent.putExtra("hint", (String) v.getTag());
			startActivityForResult(intent, v.getId() == R.id.tv_start ? REQUEST_START_AREA : REQUEST_AREA);
			break;
		default:
			break;
		}
	}

	/*
	 * 	显示日期选择dialog
	 */
	public void showDate(View v) {
		// calendar is captured once in initData, so the minimum date and the initial date are that
		// moment.
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		// The picker is created once and reused; its listener also sets the activity title.
		if (mDatePicker == null) {
			mDatePicker = new DatePickerDialog(this,
					DatePickerDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear,
								int dayOfMonth) {
							setTitle(String.format("%d-%02d-%02d",
									year, monthOfYear + 1, dayOfMonth));
							tvDate.setText(String.format("%d-%02d-%02d",
									year, monthOfYear + 1, dayOfMonth));
						}
					}, year, month, day);
		}
		DatePicker datePicker = mDatePicker.getDatePicker();
		datePicker.setMinDate(calendar.getTimeInMillis());
		mDatePicker.show();
	}

	@SuppressLint("SimpleDateFormat")
	public void showTime(View v) {
		String datePick = tvDate.getText().toString();
		// A time needs a date first, so the date picker opens instead.
		if (TextUtils.isEmpty(datePick)) {
			Utils.showSnack(v, "请先选择日期", -1);
			showDate(tvDate);
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String dateNow = sdf.format(new Date());
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			// The picked text and dateNow share the same year-month-day format. For today, if
			// calendar reads 14:35, the default is 15:35 and the minimum is 15:00. Other days
			// allow from 00:00. A new dialog is built on each call.
			if (datePick.equals(dateNow)) {
				mTimePicker = new RangeTimePickerDialog(this, TimePickerDialog.THEME_HOLO_LIGHT,
						new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
								tvTime.setText(String.format("%02d:%02d", hourOfDay, minute));
							}
						}, hour + 1, minute, true);
				mTimePicker.setMin(hour + 1, 0);
			} else {
				mTimePicker = new RangeTimePickerDialog(this, TimePickerDialog.THEME_HOLO_LIGHT,
						new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
								tvTime.setText(String.format("%02d:%02d", hourOfDay, minute));
							}
						}, hour, minute, true);
				mTimePicker.setMin(0, 0);
			}
			mTimePicker.show();
		}
	}

	/**
	 * 获取优惠卷
	 */
	private void getCoupon() {
		showMyDialog();
		String url = getString(R.string.get_coupon);
		RequestParams params = new RequestParams();
		// Sends the total without its currency sign.
		params.put("installPrice", tvMoneyAll.getText().toString().substring(1));
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String str = new String(responseBody);
				try {
					JSONObject obj = new JSONObject(str);
					// The discount comes from "coupon". InstallPrice is lowered by it and
					// commitData is called with the dialog still showing.
					int discount = obj.optInt("coupon");
					int installPrice = Integer.parseInt(tvMoneyAll.getText().toString().substring(1));
					commitObj.put("InstallPrice", installPrice - discount);
					commitObj.put("couponPrice", discount);
					commitData(commitObj.toString(), String.valueOf(discount));
				} catch (JSONException e) {
					e.printStackTrace();
					// A malformed response dismisses the dialog here, because commitData was never
					// reached.
					dismissMyDialog();
					Utils.showCenterToast(context, "请检查您的网络", Toast.LENGTH_SHORT);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				dismissMyDialog();
				Utils.showCenterToast(context, "请检查您的网络", Toast.LENGTH_SHORT);
			}
		});
	}
}
