/*
 * Lets the user pick a place, either from a list shown on opening or by keyword search, and
 * returns it to the caller. initData builds the opening list from stored search history followed
 * by ten fixed places; a search sends an asynchronous POI query whose answer replaces the list
 * through fillData. Picking an item goes through onItemClick, which appends it to the history,
 * puts its name and coordinates into the result Intent and finishes with RESULT_OK, while either
 * back path finishes with RESULT_CANCELED.
 */
package cn.garnemex.lss.aty;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.garnemex.lss.custom.R;
import cn.garnemex.lss.utils.SPUtils;
import cn.garnemex.lss.utils.Utils;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;

import java.util.ArrayList;
import java.util.List;

public class InputOrChooseLocationActivity extends AppCompatActivity implements
        PoiSearch.OnPoiSearchListener, MyListAdapter.MyLocationAdapterCallback {

    /**
     * Passed with search results to the adapter as the second argument of fillData.
     */
    private PoiItem defaultPoi;

    private Context context;

    private ProgressBar pb;
    private ListView lvPostion;
    private EditText etInput;

    private List<PoiItem> poiItems;
    private PoiResult poiResult;
    /**
     * Kept so onPoiSearched can tell whether a result belongs to the latest search.
     */
    private PoiSearch.Query query;
    private PoiSearch poiSearch;

    private MyListAdapter adapter;

    private SPUtils spUtils;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_position_list);
        initViews();
        initData();
    }

    private void initViews() {
        etInput = (EditText) findViewById(R.id.et_input);
        lvPostion = (ListView) findViewById(R.id.lv_position);
        pb = (ProgressBar) findViewById(R.id.pb);
    }

    private void initData() {
        context = this;
        spUtils = SPUtils.getInstance(context);

        try {
            // A missing extras bundle throws here and the catch leaves the layout's own hint in
            // place.
            Bundle bundle = getIntent().getExtras();
            String hint = bundle.getString("hint");
            etInput.setHint(hint);
        } catch (Exception e) {

        }

        String data = spUtils.getSearchHistory();

        List<PoiItem> pois = new ArrayList<PoiItem>();
        if (!TextUtils.isEmpty(data)) {
            // Each history record is "id,lat,lon,title,snippet" and records are joined by "!". The
            // snippet, last, may be empty or hold commas; a title with a comma shifts its rest into
            // the snippet, and a "!" in either breaks the record, which throws here.
            String[] history = data.split("!");
            for (int i = 0; i < history.length; i++) {
                String[] params = history[i].split(",", 5);
                LatLonPoint point = new LatLonPoint(Double.parseDouble(params[1]),
                        Double.parseDouble(params[2]));
                PoiItem poi = new PoiItem(params[0], point, params[3], params[4]);
                poi.setParkingType("0");
                pois.add(poi);
            }
        }

        // The fixed places are added after the history entries, so the opening list holds the
        // history records first and then these ten, each marked with parking type "1" where
        // history entries get "0".
        LatLonPoint point = new LatLonPoint(25.058918, 102.765598);
        PoiItem poi01 = new PoiItem("B0FFG0SDDJ", point, "鑫赢建材市场", "东三环附近");
        poi01.setParkingType("1");



        LatLonPoint point02 = new LatLonPoint(25.048521, 102.747589);
        PoiItem poi02 = new PoiItem("B036709JCR", point02, "东二环建材", "昙华寺景泰街");
        poi02.setParkingType("1");



        LatLonPoint point03 = new LatLonPoint(24.979288, 102.705681);
        PoiItem poi03 = new PoiItem("BV10731081", point03, "大商汇(公交站)", "C143路");
        poi03.setParkingType("1");


        LatLonPoint point04 = new LatLonPoint(25.029605, 102.671270 );
        PoiItem poi04 = new PoiItem("B036705ZUB", point04, "昆明市西南建材市场", "街道明波");
        poi04.setParkingType("1");


        LatLonPoint point05 = new LatLonPoint(25.029923, 102.674851);
        PoiItem poi05 = new PoiItem("B0FFHD0YFR", point05, "大观建材市场", "新农巷附近");
        poi05.setParkingType("1");


        LatLonPoint point06 = new LatLonPoint(24.994080, 102.683145);
        PoiItem poi06 = new PoiItem("B0FFH0FA8D", point06, "红星美凯龙(昆明西山商场店)", "十里长街");
        poi06.setParkingType("1");


        LatLonPoint point07 = new LatLonPoint(24.986838, 102.753733);
        PoiItem poi07 = new PoiItem("B036706499", point07, "中林建材城", "昌宏路");
        poi07.setParkingType("1");


        LatLonPoint point08 = new LatLonPoint(25.002221, 102.758176);
        PoiItem poi08 = new PoiItem("B0367071LO", point08, "博美建材城", "雨龙路974号");
        poi08.setParkingType("1");


        LatLonPoint point09 = new LatLonPoint(24.989159, 102.755560);
        PoiItem poi09 = new PoiItem("B0FFFPRJKU", point09, "国雅建材城", "昌宏路东100米");
        poi09.setParkingType("1");


        LatLonPoint point10 = new LatLonPoint(24.992194, 102.752811);
        PoiItem poi10 = new PoiItem("B03670VPA2", point10, "东聚建材仓储城", "昌宏路");
        poi10.setParkingType("1");


        pois.add(poi01);
        pois.add(poi02);
        pois.add(poi03);
        pois.add(poi04);
        pois.add(poi05);
        pois.add(poi06);
        pois.add(poi07);
        pois.add(poi08);
        pois.add(poi09);
        pois.add(poi10);

        // No selected item is passed for the opening list.
        fillData(pois, null);

    }


    /**
     * 列表数据展示
     */
    private void fillData(List<PoiItem> pois, PoiItem poi) {
        // Also undoes the progress state set by onClick: hides the bar and shows the list again.
        setMyProgress(View.GONE, View.VISIBLE);
        if (adapter == null) {

            adapter = new MyListAdapter(this, pois, poi, this);
            lvPostion.setAdapter(adapter);

        } else {
            adapter.refresh(pois, poi);
        }

    }

    //开启搜索
    private void doMySearchQuery(String addr) {
        // The query has an empty category and a fixed city string, asks for 10 results and starts
        // at page 0; the field is replaced before the search starts, so a pending result from an
        // older query no longer matches it.
        query = new PoiSearch.Query(addr, "", "昆明");
        query.setPageSize(10);
        query.setPageNum(0);

        poiSearch = new PoiSearch(this, query);
        poiSearch.setOnPoiSearchListener(this);
        poiSearch.searchPOIAsyn();
    }




    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_operation:

                // An empty keyword does nothing; otherwise the keyboard is hidden and the progress
                // bar replaces the list until onPoiSearched runs.
                String keyword = etInput.getText().toString();
                if (!TextUtils.isEmpty(keyword)) {
                    Utils.hiddenSoftBorad(this);
                    setMyProgress(View.VISIBLE, View.GONE);
                    doMySearchQuery(keyword);
                }

                break;
        }
    }

    @Override
    public void onPoiItemSearched(PoiItem poiItem, int rCode) {

    }

    /**
     * The first value is for the progress bar, the second for the list.
     */
    private void setMyProgress(int visibility01, int visibility02) {
        pb.setVisibility(visibility01);
        lvPostion.setVisibility(visibility02);
    }

    @Override
    public void onPoiSearched(PoiResult result, int rCode) {
        // The list is shown again whatever the outcome, since every branch below either refills it
        // or only shows a toast.
        setMyProgress(View.GONE, View.VISIBLE);
        // Only rCode 1000 is handled as success. A result for an older query is dropped without
        // any message, and a null result or query shows the no-result toast.
        if (rCode == 1000) {
            if (result != null && result.getQuery() != null) {
                if (result.getQuery().equals(query)) {
                    poiResult = result;
                    if (poiItems != null) {
                        poiItems.clear();
                    }
                    poiItems = poiResult.getPois();

                    fillData(poiItems, defaultPoi);
                }
            } else {
                Utils.showToast(context, R.string.no_result, Toast.LENGTH_SHORT);
            }

        } else {
            // Among failure codes only 27 and 32 map to a message; any other failure is silent
            // because res stays 0.
            int res = 0;
            switch (rCode) {
                case 27:
                    res = R.string.error_network;
                    break;
                case 32:
                    res = R.string.error_key;
                    break;
                default:
                    break;
            }

            if (res != 0) {
                Utils.showToast(context, res, Toast.LENGTH_SHORT);
            }
        }
    }

    @Override
    public void onItemClick(int position, PoiItem item) {

        String id = item.getPoiId();
        double lat = item.getLatLonPoint().getLatitude();
        double lon = item.getLatLonPoint().getLongitude();
        String title = item.getTitle();
        String snippet = item.getSnippet();

        // Built in the same id,lat,lon,title,snippet order that initData parses back. With id P1,
        // latitude 25.0, longitude 102.7, title A and snippet B, the record is P1,25.0,102.7,A,B.
        String data = id + "," + lat + "," + lon + "," + title + "," + snippet;
        spUtils.putOneSearchHistory(data);

        Intent intent = new Intent();
        // The location extra joins snippet and title with no separator, so snippet B and title A
        // give BA.
        intent.putExtra("location", item.getSnippet() + item.getTitle());
        intent.putExtra("title", item.getTitle());
        intent.putExtra("snippet", item.getSnippet());
        intent.putExtra("lat", item.getLatLonPoint().getLatitude());
        intent.putExtra("lon", item.getLatLonPoint().getLongitude());

        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Routes the toolbar back button through onBackPressed so both exits set RESULT_CANCELED.
     */
    public void onBackButtonClick(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
