/*
 * Moves a media file into public external storage: images go to a named DCIM subfolder and other
 * media to the Movies folder. After a successful copy the source is deleted, the media scanner is
 * notified and the listener is told the result on a new thread. When write permission is missing,
 * saveMedia requests it, stores the listener and returns without saving;
 * onRequestPermissionsResult then reports the grant or denial to that listener, and the caller
 * must call saveMedia again. The stored listener uses a single static slot, so a second request
 * made before the result arrives replaces the first listener.
 */
package com.tortanix.core;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class NativeGallery {
    private static final String TAG = "NativeGallery";
    /**
     * onRequestPermissionsResult matches on this code to recognise the answer to its own request.
     */
    private static final int REQUEST_CODE_FOR_WRITE_CHECK = 32541;
    /**
     * Copies src to dst byte for byte. Returns false on any exception. Both streams are closed.
     */
    private static boolean copyFile(File src, File dst) {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[1024];
            int len;
            while((len = in.read(buf)) > 0) {
                out.write(buf,0,len);
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Fail to copy file.");
        }
        return false;
    }

    /**
     * If the folder can't be created, the later copy into it fails and the save is reported as
     * failed.
     */
    private static File initFolder(String folderName) {
        File outputDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), folderName);
        if (!outputDirectory.isDirectory()) {
            outputDirectory.mkdirs();
        }

        return outputDirectory;
    }

    /**
     * Listener callbacks run on a newly started thread, not on the caller's or the UI thread.
     */
    private static void OnSaveDone(final boolean isImage, final boolean success, final UtilsListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    listener.onSucceedInSavingToGallery(isImage);
                } else {
                    listener.onFailedToSaveToGallery(isImage);
                }
            }
        }).start();
    }

    private static UtilsListener m_cachedListener=null;
    /**
     * Returns true only when permission is already granted; otherwise it starts the system request
     * and stores the listener for the result.
     */
    private static boolean permissionCheck(UtilsListener listener) {
        boolean permissionCheck = (ContextCompat.checkSelfPermission(Utils.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)  == PackageManager.PERMISSION_GRANTED);
        if (!permissionCheck) {
            m_cachedListener=listener;
            ActivityCompat.requestPermissions(Utils.getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_FOR_WRITE_CHECK);
            
        }
        return permissionCheck; 
    }
    
    public static final void saveMedia(String folderName, String path, boolean isImage, UtilsListener listener) {
        if (!permissionCheck(listener)) {
            return;
        }

        File outputDirectory;
        if (isImage) {
            outputDirectory = initFolder(folderName);
        } else {
            outputDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        }

        // Takes the text after the last '/', so "/cache/shot.png" gives "shot.png"; a path without
        // '/' gives lastIndexOf -1, and the whole string is kept.
        int start = path.lastIndexOf("/");
        String filename = path.substring(start + 1);

        File src = new File(path);
        File dst = new File(outputDirectory, filename);
        if (copyFile(src, dst)) {
            // The scan runs asynchronously and its completion is ignored, so the listener can be
            // told of success before the gallery lists the file.
            MediaScannerConnection.scanFile(Utils.getActivity(), new String[]{dst.getPath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                }
            });

            // The source is deleted only after a successful copy; a failed copy keeps it.
            src.delete();
            OnSaveDone(isImage, true, listener);

        } else {
            OnSaveDone(isImage, false, listener);
        }
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Without a stored listener there is no one to tell, so the result is dropped.
        if(m_cachedListener==null){
            return;
        }
        final UtilsListener listener = m_cachedListener;

        if(requestCode==REQUEST_CODE_FOR_WRITE_CHECK) {
            // Only the write-storage entry is reported; each matching entry starts its own
            // callback thread.
            for (int i=0; i < permissions.length; i++) {
                if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        // permission was granted
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSucceedInGrantingPermissionToGallery();
                            }
                        }).start();
                    } else {
                        // permission denied
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailedToGrantPermissionToGallery();
                            }
                        }).start();
                    }
                }
            }
        }

        // Cleared even for other request codes, so any permission result ends the wait for the
        // stored listener.
        m_cachedListener = null;
    }
}
