// Stand-in for the maker's A/V library (tekniqueav): joins downloaded video parts by writing them, in order, into one file.
package com.cydenia.tekniqueav;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VideoUtil {

    private static final String TAG = VideoUtil.class.getSimpleName();

    public static boolean concatinateFiles(String directory, String[] fileNames, String destinationPath) {
        byte[] buffer = new byte[64 * 1024];
        try (OutputStream out = new FileOutputStream(destinationPath)) {
            for (String fileName : fileNames) {
                try (InputStream in = new FileInputStream(new File(directory, fileName))) {
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "concatinateFiles: " + e.getMessage());
            return false;
        }
    }
}
