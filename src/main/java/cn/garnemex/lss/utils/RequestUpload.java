/*
 * Posts a file as the multipart field "file" to the given URL with the asynchronous HTTP client,
 * and reports a success flag and a message through the UploadCallBack passed to the constructor.
 * The response body is read as JSON, where a statusCode of 1 means success and its message field
 * is handed on. HTTP failures and bodies that do not parse as JSON report false with one fixed
 * message.
 */
package cn.garnemex.lss.utils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.Header;
import org.json.JSONObject;

public class RequestUpload {
    UploadCallBack mCallback;
    public RequestUpload (UploadCallBack callback) {
        mCallback = callback;
    }
        public void upload (String url, File tmpFile){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();

        try {
            params.put("file", tmpFile);
            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onProgress(int bytesWritten, int totalSize) {
                    super.onProgress(bytesWritten, totalSize);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // Decodes with the platform default charset; a non-JSON body reports failure.
                    String body = new String(responseBody);
                    JSONObject obj;
                    try {
                        obj = new JSONObject(body);
                        // optInt gives 0 when statusCode is missing or not numeric, so such a
                        // response counts as failure.
                        boolean success = obj.optInt("statusCode") == 1;
                        mCallback.onResponse(success, obj.optString("message"));
                    } catch (Exception e) {
                        e.printStackTrace();
                        mCallback.onResponse(false, "网络开小差咯~再试一次吧");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    mCallback.onResponse(false,"网络开小差咯~再试一次吧");
                }
            });
        } catch (FileNotFoundException e1) {
            // If the file cannot be found, only the trace is printed, no request is sent and the
            // callback is never called.
            e1.printStackTrace();
        }

    }

    public interface UploadCallBack {

        void onResponse(boolean success, String message);
    }
}
