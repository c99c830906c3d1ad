package cn.garnemex.lss.record;

import android.os.Environment;

import java.io.File;

/**
 * Where the voice task is kept: one AMR file on the external storage, replaced by each recording.
 */
public class AudioFileFunc {

    private static final String AMR_FILE_NAME = "lss_record.amr";

    public static String getAMRFilePath() {
        // The name is fixed, so each recording replaces the last one.
        return new File(Environment.getExternalStorageDirectory(), AMR_FILE_NAME).getAbsolutePath();
    }
}
