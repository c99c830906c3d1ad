/*
 * Records a voice clip of at most two minutes, plays it back with a seek bar and an elapsed-time
 * label, and uploads it. The record and play buttons keep their state as view tags: "0" means idle
 * and "1" means active, and each click reads the tag back with parseInt. Recording goes through
 * the MediaRecordFunc singleton. Playback and upload both read the file at
 * AudioFileFunc.getAMRFilePath(). During playback a Timer thread moves the seek bar and posts
 * whole seconds to the handler, which updates the label on the main thread. onDestroy stops the
 * recorder, the countdown and the timer, and releases the player.
 */
package cn.garnemex.lss.record;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.garnemex.lss.custom.R;
import cn.garnemex.lss.utils.Utils;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class RecordActivity extends AppCompatActivity {

    /**
     * Message.what codes that the handler below switches on.
     */
    private static final int SET_PROGRESS = 1;
    private static final int SET_RECORD_STATUS = 2;
    private static final int SET_PLAY_STATUS = 3;

    /**
     * A single toast reused by showTopToast, so quick messages replace its text instead of
     * queueing separate toasts.
     */
    Toast mToast;

    private MediaRecordFunc mediaRecorder;
    private Timer timer;
    private TimerTask timerTask;
    private CountDownTimer countDownTimer;
    private Context context;

    private ImageButton imbPlay, imbRecord;
    private TextView tvDuration, tvTotal, tvTitle;
    private SeekBar seekBar;


    /**
     * Created on the first play and released and set to null in onDestroy.
     */
    private MediaPlayer player ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_task);

        initViews();
        initData();
    }

    private void initViews() {
        tvDuration = (TextView) findViewById(R.id.tv_duration);
        tvTotal = (TextView) findViewById(R.id.tv_total);
        tvTitle = (TextView) findViewById(R.id.tv_title);

        seekBar = (SeekBar) findViewById(R.id.pb);

        imbPlay = (ImageButton) findViewById(R.id.imb_play);
        imbRecord = (ImageButton) findViewById(R.id.imb_record);
    }

    private void initData() {
        context = this;
        tvTitle.setText("发布任务");

        mediaRecorder = MediaRecordFunc.getInstance();

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek the player, so the timer task's own setProgress calls do
                // not loop back into seekTo. Progress is in milliseconds, because the max is set
                // from getDuration().
                if(fromUser && player!=null && player.isPlaying()){
                    player.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }


    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SET_PROGRESS:
                    // arg1 holds whole seconds, the position divided by 1000. For example, 65300
                    // ms becomes 65, which secToTime formats.
                    int progress = msg.arg1;
                    tvDuration.setText(Utils.secToTime(progress));
                    break;
                case SET_RECORD_STATUS:
                    boolean status = (Boolean) msg.obj;
                    setRecordStatus(status);
                    break;
                case SET_PLAY_STATUS:
                    boolean statusPlay = (Boolean) msg.obj;
                    imbPlay.setEnabled(statusPlay);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 开始录音
     */
    public void startRecord(View v) {
        // The view's tag must be the string "0" or "1". Any non-numeric tag makes parseInt throw,
        // and any other number does nothing.
        int tag = Integer.parseInt((String) v.getTag());
        if (tag == 0) {
            v.setTag("1");
            imbRecord.setImageResource(R.drawable.circle_stop);
            mediaRecorder.startRecordAndFile();

            // The countdown is built once and reused. start() runs it from 120 s again for each
            // recording.
            if (countDownTimer == null) {
                // 120000 ms ticking every 1000 ms, so the toasts count down the remaining seconds,
                // such as "剩余119s".
                countDownTimer = new CountDownTimer(1000 * 120, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        showTopToast(context, "剩余" + millisUntilFinished / 1000 + "s", Toast.LENGTH_SHORT);
                    }

                    @Override
                    public void onFinish() {
                        // When time runs out, the record button's tag goes back to "0", so the
                        // next click starts a new recording.
                        imbRecord.setTag("0");
                        showTopToast(context, "录音停止", Toast.LENGTH_SHORT);
                        imbRecord.setImageResource(R.drawable.circle_start);
                        mediaRecorder.stopRecordAndFile();
                    }
                };
            }
            countDownTimer.start();
        } else if (tag == 1) {

            v.setTag("0");
            showTopToast(context, "录音停止",Toast.LENGTH_SHORT);
            imbRecord.setImageResource(R.drawable.circle_start);
            mediaRecorder.stopRecordAndFile();

            // Cancelling keeps onFinish from firing later and stopping the recorder a second time.
            countDownTimer.cancel();

        }
    }

    /**
     * 开始播放音频
     */
    public void startPlay(final View v) throws Exception {
        // If the file is absent, only a toast is shown.
        File file = new File(AudioFileFunc.getAMRFilePath());
        if(!file.exists()){
            showTopToast(context, "您还没有录音呢，亲~",Toast.LENGTH_SHORT);
        }
        else{
            // The player and its completion listener are made once. The listener keeps the v from
            // that first call and resets that view's tag.
            if (player == null) {
                player = new MediaPlayer();
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        v.setTag("0");
                        imbPlay.setImageResource(R.drawable.ic_play);

                        tvDuration.setText("00:00");
                        seekBar.setProgress(0);

                        imbRecord.setImageResource(R.drawable.circle_start);
                        imbRecord.setEnabled(true);

                        if(timer!=null){
                            timer.cancel();
                            timer = null;

                            timerTask.cancel();
                            timerTask = null;
                        }
                    }
                });
            }

            int tag = Integer.parseInt((String) v.getTag());
            if (tag==0) {
                imbPlay.setImageResource(R.drawable.ic_pause);
                v.setTag("1");
                // reset returns the player to idle, so setDataSource can be called again after an
                // earlier stop or completion.
                player.reset();
                player.setDataSource(AudioFileFunc.getAMRFilePath());
                player.prepare();

                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        tvTotal.setText(Utils.secToTime(player.getDuration() / 1000));
                        seekBar.setMax(player.getDuration());

                        player.start();
                        // Seeking to the bar's position after start resumes where the bar was
                        // left. Completion resets the bar to 0, so a finished clip plays from the
                        // start.
                        player.seekTo(seekBar.getProgress());
                        // Recording is disabled while playback runs.
                        setRecordStatus(false);

                        // The timer and its task are created and cleared together, so checking
                        // timerTask alone tells whether both exist.
                        if (timerTask == null) {
                            timerTask = new TimerTask() {
                                @Override
                                public void run() {
                                    // Runs on the Timer's thread. The label update goes through
                                    // the handler, while the seek bar is set directly.
                                    seekBar.setProgress(player.getCurrentPosition());

                                    Message msg = new Message();
                                    msg.what = SET_PROGRESS;
                                    msg.arg1 = player.getCurrentPosition() / 1000;
                                    handler.sendMessage(msg);
                                }
                            };
                            timer = new Timer();
                        }

                        // The first run happens immediately, then one runs every 1000 ms.
                        timer.schedule(timerTask, 0, 1000);
                    }
                });
            } else {
                v.setTag("0");
                imbPlay.setImageResource(R.drawable.ic_play);
                // stop() ends playback. The next play click resets and prepares the player again,
                // resuming from the seek bar's position.
                player.stop();
                setRecordStatus(true);
                // A cancelled Timer cannot be scheduled again, so both are dropped and rebuilt on
                // the next play.
                if(timer!=null){
                    timer.cancel();
                    timer = null;

                    timerTask.cancel();
                    timerTask = null;
                }

            }
        }
    }

    @Override
    protected void onDestroy() {
        // Leaving the screen ends the recording, the countdown, the progress timer and the player.
        mediaRecorder.stopRecordAndFile();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (timer != null) {
            timer.cancel();
            timer = null;

            timerTask.cancel();
            timerTask = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    private void setRecordStatus(boolean status) {
        imbRecord.setEnabled(status);
        // true enables the button with the start icon. false disables it and shows the
        // disabled-stop icon.
        imbRecord.setImageResource(status ? R.drawable.circle_start : R.drawable.circle_stop_disable);
    }

    /**
     * 上传录音文件
     */
    public void release(View v) {
        // Upload uses the same file path as playback. A missing file only produces a toast.
        File file = new File(AudioFileFunc.getAMRFilePath());
        if(!file.exists()){
            showTopToast(context, "您还没有录音呢，亲~",Toast.LENGTH_SHORT);
        }else{
            new UploadAudio(this,new UploadAudio.AudioCallback() {
                @Override
                public void onResponse() {
                }

                @Override
                public void onProgress(int progress) {

                }
            }).upload(file);

        }
    }

    /**
     * context is cast to Activity, so it must be one; here it is always this activity. The first
     * call fixes the toast at the top, 100 dp down. Later calls only change its text and duration,
     * and runOnUiThread lets callers on any thread use it.
     */
    private void showTopToast(final Context context, final String msg, final int time) {
        final Activity aty = (Activity) context;
        aty.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mToast == null) {
                    mToast = Toast.makeText(context, msg, time);
                    mToast.setGravity(Gravity.TOP, 0, Utils.dp2px(context, 100));
                } else {
                    mToast.setText(msg);
                    mToast.setDuration(time);
                }
                mToast.show();
            }
        });
    }
}
