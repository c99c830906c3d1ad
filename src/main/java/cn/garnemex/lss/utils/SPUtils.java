/*
 * Wraps one private SharedPreferences file. A JSON object stored under the "data" key is parsed
 * into a static cache and read through typed getters, while other plain keys hold door, area,
 * token, open-id, help-shown flags and search history. getInstance must run before any instance
 * method, because it sets the static preferences and cache, and each call reloads both from
 * storage. The typed getters read only the cache, so putData and putVal update the cache and then
 * write the whole object back. clear wipes the file but leaves the cached object as it was.
 */
package cn.garnemex.lss.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SPUtils {

    private static final String SP_NAME = "garnemex_lss.pref";
    public static final String DATA = "data";
    private static SharedPreferences mSp;
    private static JSONObject mObj;
    private static SPUtils instance;

    private SPUtils () {

    }

    public synchronized static SPUtils getInstance(Context context) {
        // A new object is built on every call, but the fields are static, so all returned objects
        // share the most recently loaded state.
        instance = new SPUtils();
        mSp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        String data = mSp.getString(DATA, "");
        if (!TextUtils.isEmpty(data)) {
            try {
                mObj = new JSONObject(data);
            } catch (JSONException e) {
                // stored data that is not valid JSON reads as empty
                e.printStackTrace();
                mObj = new JSONObject();
            }
        } else {
            mObj = new JSONObject();
        }
        return instance;
    }

    public String getString (String key, String defVal) {
        String val = mObj.optString(key, defVal);
        // A JSON null can come back as the text "null"; that and an empty value both fall back to
        // defVal, so {"name":null} returns defVal.
        if (TextUtils.isEmpty(val) || val.equals("null")) {
            val = defVal;
        }
        return val;
    }

    public boolean isEmpty () {
        // Checks the stored text rather than the cache, so it reports empty until putData or
        // putVal has saved something, and again after clear.
        String data = mSp.getString(DATA, "");
        return data.isEmpty();
    }

    public int getInt (String key, int defVal) {
        return mObj.optInt(key, defVal);
    }

    public boolean getBoolean (String key, boolean defVal) {
        return mObj.optBoolean(key, defVal);
    }

    /**
     * The key is not used; value replaces the whole cached object and is stored as is. A value
     * that fails to parse changes neither.
     */
    public void putData (String key, String value) {
        try {
            mObj = new JSONObject(value);
            mSp.edit().putString(DATA, value).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void putVal (String key, String value) {
        try {
            // Adds or replaces one key in the cache and then saves the serialized whole object,
            // keeping the stored text and the cache in step.
            mObj.put(key, value);
            mSp.edit().putString(DATA, mObj.toString()).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getDoorArr () {
        return mSp.getString("doors", "");
    }

    public void putDoorArr (String json) {
        mSp.edit().putString("doors", json).commit();
    }

    public String getEditsDoors () {
        return mSp.getString("editDoors", "");
    }

    public void putEditDoors (String json) {
        mSp.edit().putString("editDoors", json).commit();
    }

    public String getAreaArr () {
        return mSp.getString("area", "");
    }

    public void putAreaArr (String json) {
        mSp.edit().putString("area", json).commit();
    }

    public String getAccessToken () {
        return mSp.getString("access_token", "");
    }

    public void putAccessToken (String token) {
        mSp.edit().putString("access_token", token).commit();
    }

    public String getWxOpenId () {
        return mSp.getString("open_id", "");
    }

    public void putWxOpenid(String openId) {
        mSp.edit().putString("open_id", openId).commit();
    }

    public boolean isHomePageHelped () {
        return mSp.getBoolean("home_page_help", false);
    }

    public void setHomePageHelped (boolean isHelped) {
        mSp.edit().putBoolean("home_page_help", isHelped).commit();
    }

    public boolean isUserCenterHelped () {
        return mSp.getBoolean("user_center_help", false);
    }

    public void setUserCenterHelped (boolean isHelped) {
        mSp.edit().putBoolean("user_center_help", isHelped).commit();
    }

    public void clear() {
        mSp.edit().clear().commit();
    }

    public String getSearchHistory () {
        return mSp.getString("search_history", "");
    }

    /**
     * Keeps at most three keywords joined by "!", newest first. For example, "a!b!c" plus "d"
     * becomes "d!a!b!c", and removing index 3 leaves "d!a!b".
     */
    public void putOneSearchHistory (String keyword) {
        String history = getSearchHistory();
        if (!TextUtils.isEmpty(history)) {
            String[] keywordArray = history.split("!");
            List<String> keywordList = new ArrayList<>();
            for (String key : keywordArray) {
                keywordList.add(key);
                // Returning here means a repeated keyword keeps its old position instead of moving
                // to the front.
                if (key.equals(keyword)) {
                    return;
                }
            }
            keywordList.add(0, keyword);
            // After the insert, index 3 holds the oldest entry, so removing it trims four entries
            // to three.
            if (keywordList.size() > 3) {
                keywordList.remove(3);
            }
            StringBuffer sb = new StringBuffer();
            for (String s : keywordList) {
                sb.append(s);
                sb.append("!");
            }
            if (sb.length() > 0) {
                // Removes the separator appended after the last keyword.
                sb.deleteCharAt(sb.length() - 1);
            }
            mSp.edit().putString("search_history", sb.toString()).commit();
        } else {
            // With no history, the keyword is stored on its own without a separator.
            mSp.edit().putString("search_history", keyword).commit();
        }
    }
}
