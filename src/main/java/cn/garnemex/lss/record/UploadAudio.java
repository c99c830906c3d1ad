package cn.garnemex.lss.record;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import cn.garnemex.lss.custom.R;
import cn.garnemex.lss.utils.RequestUpload;
import cn.garnemex.lss.utils.Utils;

import java.io.File;

/**
 * Uploads the recorded voice task to the server and shows the server's message. RequestUpload
 * reports only the end of the upload, so progress is told once, as 100, when it succeeded.
 */
public class UploadAudio {

    private Context context;
    private AudioCallback callback;
    private Handler handler = new Handler(Looper.getMainLooper());

    public UploadAudio(Context context, AudioCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void upload(File file) {
        RequestUpload request = new RequestUpload(new RequestUpload.UploadCallBack() {
            @Override
            public void onResponse(final boolean success, final String message) {
                // The upload answer may come on another thread, so the toast and callbacks are
                // posted to the main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Utils.showToast(context, message, Toast.LENGTH_SHORT);
                        if (success) {
                            callback.onProgress(100);
                        }
                        // onResponse follows in both outcomes, after the 100 of a success, so
                        // callers can leave their waiting state either way.
                        callback.onResponse();
                    }
                });
            }
        });
        request.upload(context.getString(R.string.upload_audio), file);
    }

    public interface AudioCallback {
        void onResponse();

        void onProgress(int progress);
    }
}
