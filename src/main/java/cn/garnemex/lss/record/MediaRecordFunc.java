/*
 * One shared recorder that writes the microphone to the AMR file. The recorder field is the only
 * state and also serves as the recording flag, so start and stop are meant to be called in pairs,
 * start first.
 */
package cn.garnemex.lss.record;

import android.media.MediaRecorder;

import java.io.IOException;

/**
 * Records the microphone into the AMR file at AudioFileFunc.getAMRFilePath().
 */
public class MediaRecordFunc {

    private static MediaRecordFunc instance;

    private MediaRecorder recorder;

    private MediaRecordFunc() {
    }

    /**
     * Creation is synchronized, so every caller gets the same instance.
     */
    public static synchronized MediaRecordFunc getInstance() {
        if (instance == null) {
            instance = new MediaRecordFunc();
        }
        return instance;
    }

    /**
     * Starts a new recording over the previous file; does nothing while one is running.
     */
    public void startRecordAndFile() {
        if (recorder != null) {
            return;
        }
        // The setters run in the order MediaRecorder requires: source, then format, then encoder
        // and file, then prepare and start.
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(AudioFileFunc.getAMRFilePath());
        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException e) {
            e.printStackTrace();
            // If prepare fails, the recorder is released and cleared, so a later start can try
            // again.
            recorder.release();
            recorder = null;
        }
    }

    public void stopRecordAndFile() {
        // A stop with no recording running does nothing.
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }
    }
}
