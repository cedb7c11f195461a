/*
 * Copies every asset whose name contains "pem" from the app's top-level assets into an SSL folder
 * under the internal files directory, and reports whether enough of them are present. initialize
 * builds the single shared instance once, and its constructor performs the copy, so the files are
 * in place before sharedInstance callers query them; sharedInstance throws if initialize was never
 * called. A failed copy is logged for that file and the remaining files are still copied.
 */
package com.cydenia.vuesdk.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class P2PSslCertificateUtil {
    private static final String TAG = P2PSslCertificateUtil.class.getSimpleName();

    private Context mContext;

    // Shared Instance
    private static P2PSslCertificateUtil sP2PSslCertificateUtil;

    public static void initialize(Context context) {
        // Later calls are ignored, so a second Context neither replaces the first nor repeats the
        // copy.
        if (sP2PSslCertificateUtil == null) {
            sP2PSslCertificateUtil = new P2PSslCertificateUtil(context);
        }
    }

    private P2PSslCertificateUtil(Context context) {
        mContext = context;

        Log.i(TAG, "Copy SSL assets into data folder");
        copySslAssetsToDataFolder();
    }

    public static P2PSslCertificateUtil sharedInstance() {
        if (sP2PSslCertificateUtil == null) {
            throw new RuntimeException("P2PSslCertificateUtil must be initialized before it can be accessed");
        }
        return sP2PSslCertificateUtil;
    }

    /**
     * Checks that the SSL Cert "pem" files are in the data folder
     *
     * @return true if at least 4 pem files are in the data folder, otherwise false
     */
    public boolean isSslCertsInDataFolder() {
        boolean doCertsExist = false;
        File dataFolder = mContext.getFilesDir();
        if (dataFolder != null) {
            File sslFolder = new File(dataFolder.getAbsolutePath() + "/SSL");
            if (sslFolder.exists() && sslFolder.isDirectory() && sslFolder.listFiles() != null) {
                int certCount = 0;
                for (File eachFile : sslFolder.listFiles()) {
                    // Counts files whose path contains "pem" anywhere, not only as the extension.
                    if (eachFile.getAbsolutePath().contains("pem")) {
                        certCount++;
                    }
                }
                // The threshold is fixed at four, so three matching files give false.
                if (certCount >= 4) {
                    doCertsExist = true;
                }
            }
        }
        return doCertsExist;
    }

    /**
     * @return Path to the SSL certificates
     */
    public String getPathToSslCertFolder() {
        // Returns the folder the copy writes to without checking that it or its files exist.
        return mContext.getFilesDir().getAbsolutePath() + "/SSL";
    }

    private void copySslAssetsToDataFolder() {
        AssetManager assetManager = mContext.getAssets();
        String[] files = null;
        try {
            // Lists only the top level of the assets, so files in asset subfolders are not copied;
            // on failure files stays null and nothing is copied.
            files = assetManager.list("");
        } catch (IOException e) {
            Log.e(TAG, "Failed to get asset file list.", e);
        }
        if (files != null) {
            File dataFolder = mContext.getFilesDir();
            if (dataFolder != null) {
                File sslFolder = new File(dataFolder.getAbsolutePath() + "/SSL");
                if (!sslFolder.exists() || !sslFolder.isDirectory()) {
                    // Creates only the SSL folder itself, directly under the files directory.
                    sslFolder.mkdir();
                }
                for (String eachFileName : files) {
                    if (eachFileName.contains("pem")) {
                        try {
                            InputStream in = assetManager.open(eachFileName);
                            File outFile = new File(sslFolder, eachFileName);
                            // An existing file of the same name is overwritten with the asset's
                            // contents.
                            OutputStream out = new FileOutputStream(outFile);
                            copyInputStreamToOutputStream(in, out);
                            Log.i(TAG, "Copied " + eachFileName + " to folder " + sslFolder.getAbsolutePath());
                            in.close();
                            out.flush();
                            out.close();
                        } catch(IOException e) {
                            Log.e(TAG, "Failed to copy asset file: " + eachFileName, e);
                        }
                    }
                }
            }
        }
    }

    private void copyInputStreamToOutputStream(InputStream in, OutputStream out) throws IOException {
        // Copies in 1 KB chunks until read returns -1, writing only the bytes actually read, so a
        // final chunk of 300 bytes writes just those 300.
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }
}
