/*
 * Three-level cascading wheel picker built from a JSON array passed in the Intent extra "json".
 * Each level's items carry areas_name and areas_id, plus an optional "child" array for the next
 * level down. When a wheel stops scrolling, the levels below it reload from the current selection
 * and reset to index 0. commit returns the chosen names joined by spaces as "texts" and the ids
 * joined by commas as "ids", with RESULT_OK.
 */
package cn.garnemex.lss.aty.usr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.garnemex.lss.custom.R;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

import org.json.JSONArray;
import org.json.JSONException;

public class ChooseAddressActivity extends Activity {

	private WheelView wvProvince;
	private WheelView wvCity;
	private WheelView wvArea;
	private TextView tvCommit;

	private JSONArray dataArray;
	private CityAdapter provinceAdapter;
	private CityAdapter cityAdapter;
	private CityAdapter areaAdapter;

	public void commit() {
		int provincePosition = wvProvince.getCurrentItem();
		int cityPosition = wvCity.getCurrentItem();
		int areaPosition = wvArea.getCurrentItem();

		StringBuilder areaText = new StringBuilder();
		StringBuilder areaIds = new StringBuilder();

		// Indexes the same tree the scroll listeners used, so each position matches what the wheel
		// currently shows.
		JSONArray cityArray = dataArray.optJSONObject(provincePosition).optJSONArray("child");
		JSONArray areaArray = cityArray.optJSONObject(cityPosition).optJSONArray("child");

		areaText.append(dataArray.optJSONObject(provincePosition).optString("areas_name"));
		areaIds.append(dataArray.optJSONObject(provincePosition).optString("areas_id"));

		areaText.append(" " + cityArray.optJSONObject(cityPosition).optString("areas_name"));
		areaIds.append("," + cityArray.optJSONObject(cityPosition).optString("areas_id"));

		// The third level is optional: if the chosen city has no child array, the result has only
		// two parts. For example, names A, B, C with ids 1, 2, 3 give "A B C" and "1,2,3", while a
		// city without children gives "A B" and "1,2".
		if (areaArray != null) {
			areaText.append(" " + areaArray.optJSONObject(areaPosition).optString("areas_name"));
			areaIds.append("," + areaArray.optJSONObject(areaPosition).optString("areas_id"));
		}

		Intent intent = new Intent();
		intent.putExtra("texts", areaText.toString());
		intent.putExtra("ids", areaIds.toString());
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aty_area);

		tvCommit = (TextView) findViewById(R.id.commit);
		wvProvince = (WheelView) findViewById(R.id.province);
		wvCity = (WheelView) findViewById(R.id.city);
		wvArea = (WheelView) findViewById(R.id.area);

		tvCommit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commit();
			}
		});
		// All three wheels get the same styling before any data is attached.
		initWheelView(wvArea);
		initWheelView(wvProvince);
		initWheelView(wvCity);
		try {
			String json = getIntent().getExtras().getString("json");
			dataArray = new JSONArray(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JSONArray provinceArray = dataArray;
		// Opens on the first province and its first city, matching the index-0 positions set
		// below.
		JSONArray cityArray = provinceArray.optJSONObject(0).optJSONArray("child");
		JSONArray areaArray = cityArray.optJSONObject(0).optJSONArray("child");

		provinceAdapter = new CityAdapter(this, provinceArray);
		cityAdapter = new CityAdapter(this, cityArray);
		areaAdapter = new CityAdapter(this, areaArray);

		wvProvince.setCurrentItem(0);
		wvCity.setCurrentItem(0);
		wvArea.setCurrentItem(0);
		wvProvince.setViewAdapter(provinceAdapter);
		wvCity.setViewAdapter(cityAdapter);
		wvArea.setViewAdapter(areaAdapter);

		wvProvince.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {

			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				int provincePosition = wheel.getCurrentItem();
				JSONArray cityArray = dataArray.optJSONObject(provincePosition).optJSONArray("child");
				// The city wheel is reset to 0 just below, so the areas are taken from the first
				// city of the newly chosen province.
				JSONArray areaArray = cityArray.optJSONObject(0).optJSONArray("child");

				cityAdapter.refresh(cityArray);
				areaAdapter.refresh(areaArray);

				wvCity.setCurrentItem(0);
				wvArea.setCurrentItem(0);
			}
		});

		wvCity.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {

			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				int cityPosition = wheel.getCurrentItem();
				int provincePosition = wvProvince.getCurrentItem();
				JSONArray cityArray = dataArray.optJSONObject(provincePosition).optJSONArray("child");
				// Reads the province from its wheel, because only the city changed here.
				JSONArray areaArray = cityArray.optJSONObject(cityPosition).optJSONArray("child");
				areaAdapter.refresh(areaArray);

				wvArea.setCurrentItem(0);
			}
		});
	}

	private void initWheelView(WheelView wv) {
		wv.setVisibleItems(5);
		wv.setWheelBackground(R.drawable.wheel_bg_holo);
		wv.setWheelForeground(R.drawable.wheel_val_holo);
		// Shadow gradient runs from opaque black through half-transparent black to fully
		// transparent.
		wv.setShadowColor(0xFF000000,0x88000000, 0x000000);
	}

	/**
	 * Wheel text adapter backed by one level of the JSON tree; it shows each item's areas_name in
	 * the city_name view.
	 */
	class CityAdapter extends AbstractWheelTextAdapter {

		JSONArray array;

		/**
		 * Swaps the backing array and tells the wheel to redraw; a null array shows as an empty
		 * wheel.
		 */
		public void refresh(JSONArray array) {
			this.array = array;
			notifyDataInvalidatedEvent();
		}

		protected CityAdapter(Context context, JSONArray array) {
			super(context, R.layout.city_holo_layout, NO_RESOURCE);
			this.array = array;
			setItemTextResource(R.id.city_name);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			View view = super.getItem(index, cachedView, parent);
			return view;
		}


		@Override
		public int getItemsCount() {
			return array == null ? 0 : array.length();
		}

		@Override
		protected CharSequence getItemText(int index) {
			return array.optJSONObject(index).optString("areas_name");
		}

	}

}
