/*
 * Exercises the record screen as a user reaches it: each test opens the home map activity, taps
 * its record button and builds RecordActivity from the intent that tap started. Button state is
 * read from view tags ("1" while recording or playing, "0" otherwise) and from the resource id
 * behind each drawable. Time is moved on by idling the shadow main looper for set durations. The
 * recorder leaves no audio behind, so recording() writes a small file at the AMR path and
 * registers its length with ShadowMediaPlayer before a test plays or uploads it.
 */
package cn.garnemex.lss.record;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import cn.garnemex.lss.AppTestBase;
import cn.garnemex.lss.aty.MapActivity;
import cn.garnemex.lss.custom.R;
import stub.server.AppServer;

/** The voice task, opened from home: record, play back, upload. */
public class RecordTest extends AppTestBase {

    private ActivityController<RecordActivity> screen;
    private RecordActivity record;
    private ImageButton imbRecord, imbPlay;

    @Before
    public void openFromHome() {
        // Each test starts with no saved recording; the no-recording test depends on this, and
        // recording() writes the file again when a test needs one.
        new File(AudioFileFunc.getAMRFilePath()).delete();
        MapActivity home = Robolectric.buildActivity(MapActivity.class).setup().get();
        home.findViewById(R.id.btn_record).performClick();
        // Uses the intent the home click actually started, so RecordActivity gets whatever extras
        // home puts on it.
        screen = Robolectric.buildActivity(RecordActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        record = screen.get();
        imbRecord = (ImageButton) record.findViewById(R.id.imb_record);
        imbPlay = (ImageButton) record.findViewById(R.id.imb_play);
    }

    /** Stands for a recording: Robolectric's MediaRecorder writes no file. */
    private static byte[] recording(int durationMs) throws Exception {
        // The nanoTime suffix makes each recording's bytes unique, so the upload test can find its
        // own bytes among everything the server has received.
        byte[] bytes = ("#!AMR\n" + System.nanoTime()).getBytes("UTF-8");
        try (FileOutputStream out = new FileOutputStream(AudioFileFunc.getAMRFilePath())) {
            out.write(bytes);
        }
        // Tells the shadow player the file's length, with no preparation delay; 65000 ms here
        // becomes the 01:05 the play test reads.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AudioFileFunc.getAMRFilePath()),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return bytes;
    }

    private static int icon(ImageButton b) {
        // Compares icons by the resource id the drawable was loaded from, so the asserts can name
        // R.drawable constants.
        return shadowOf(b.getDrawable()).getCreatedFromResId();
    }

    private void click(View v) {
        v.performClick();
        idle();
    }

    @Test
    public void recordStartsAndStopsByTapOrAfter120Seconds() {
        click(imbRecord);
        assertEquals("1", imbRecord.getTag());
        assertEquals(R.drawable.circle_stop, icon(imbRecord));
        // Right after the tap about 120 s remain, so the text shows 120 or 119; the pattern
        // accepts 110 to 129.
        assertTrue(ShadowToast.getTextOfLatestToast().matches("剩余1[12]\\ds"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // After 5 more seconds about 115 remain, which only the 11x pattern accepts.
        assertTrue(ShadowToast.getTextOfLatestToast().matches("剩余11\\ds"));
        click(imbRecord);
        assertEquals("0", imbRecord.getTag());
        assertEquals(R.drawable.circle_start, icon(imbRecord));
        assertEquals("录音停止", ShadowToast.getTextOfLatestToast());
        // the countdown was cancelled: no more ticks
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The stop toast is still the latest, so no tick was shown in those 5 seconds.
        assertEquals("录音停止", ShadowToast.getTextOfLatestToast());
        // left running, a recording stops by itself after 120 s
        click(imbRecord);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertEquals("录音停止 0", ShadowToast.getTextOfLatestToast() + " " + imbRecord.getTag());
        assertEquals(R.drawable.circle_start, icon(imbRecord));
        // leaving the screen while recording ends the countdown with it
        click(imbRecord);
        screen.pause().stop().destroy();
        String last = ShadowToast.getTextOfLatestToast();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // An unchanged latest toast after 5 s means no tick outlived the destroyed activity.
        assertEquals(last, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playAndReleaseWithoutRecordingSayThereIsNone() {
        click(imbPlay);
        assertEquals("您还没有录音呢，亲~", ShadowToast.getTextOfLatestToast());
        assertEquals("0", imbPlay.getTag());
        int uploads = AppServer.uploads().size();
        // Play and release show the same text, so the reset makes sure the toast checked next
        // comes from the release click.
        ShadowToast.reset();
        click(findText("发布语音任务"));
        assertEquals("您还没有录音呢，亲~", ShadowToast.getTextOfLatestToast());
        idle();
        assertEquals(uploads, AppServer.uploads().size());
    }

    @Test
    public void playWithRecordingPlaysAndShowsItsLength() throws Exception {
        recording(65000);
        click(imbPlay);
        assertEquals("1", imbPlay.getTag());
        assertEquals(R.drawable.ic_pause, icon(imbPlay));
        // 65000 ms is 65 s, which shows as one minute and five seconds.
        assertEquals("01:05", text(record, R.id.tv_total));
        assertFalse(imbRecord.isEnabled());
        assertEquals(R.drawable.circle_stop_disable, icon(imbRecord));
        // played to the end: the buttons come back
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(66));
        assertEquals("0", imbPlay.getTag());
        assertEquals(R.drawable.ic_play, icon(imbPlay));
        assertTrue(imbRecord.isEnabled());
        // left while playing, the player is released and plays on no more
        click(imbPlay);
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(66));
        // The tag keeps the "1" from this click, so no completion arrived after the destroy.
        assertEquals("1", imbPlay.getTag());
    }

    @Test
    public void releaseUploadsTheRecording() throws Exception {
        byte[] bytes = recording(3000);
        click(findText("发布语音任务"));
        // Matching the exact bytes keeps uploads from other tests from satisfying the wait.
        waitFor(() -> AppServer.uploads().stream().anyMatch(u -> Arrays.equals(u, bytes)));
        waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
        // an answer that is not JSON is told as a failure
        AppServer.garbleNext("upload_audio");
        click(findText("发布语音任务"));
        waitFor(() -> "网络开小差咯~再试一次吧".equals(ShadowToast.getTextOfLatestToast()));
    }

    private View findText(String text) {
        ArrayList<View> found = new ArrayList<>();
        record.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // get(0) throws when no view carries the text, so the test fails here.
        return found.get(0);
    }
}
