/*
 * Builds an ACTION_SEND chooser from a title, text and URL, and can attach a PNG that is first
 * copied into an app-specific "sharing" directory and exposed through a FileProvider content URI.
 * share stores the caller's listener in a static field and starts the chooser with a fixed request
 * code. The host activity must forward onActivityResult here, so the stored listener gets a "0:"
 * or "1:" prefixed result string on a new thread, after which the field is cleared. Only one share
 * can be pending, because a second call replaces the stored listener.
 */
package com.tortanix.core;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class NativeShare {
    private static final String TAG = "NativeShare";
    private static final String SHARED_DIRECTORY = "sharing";
    private static final String SHARED_IMAGE_FILE = "shared_img.png";
    /**
     * onActivityResult ignores any result whose request code differs from this value.
     */
    public static final int NATIVE_SHARE_INTENT_REQ_CODE = 0x76c3;
    /**
     * Listener of the pending share: set just before the chooser starts, and cleared once a result
     * or an error has been reported.
     */
    private static UtilsListener mShareListener = null;

    private static Activity getActivity() {
        return Utils.getActivity();
    }

    /**
     * File.delete removes a directory only when it is empty, and mkdirs recreates it when missing,
     * so the returned directory exists unless creation fails.
     */
    private static File initShareDirectory() {
        File imagePath = new File(getActivity().getExternalFilesDir(null), SHARED_DIRECTORY);
        if (imagePath.isDirectory()) {
            imagePath.delete();
        }
        imagePath.mkdirs();
        return imagePath;
    }

    /**
     * Copies an asset into the fixed shared_img.png, so each share overwrites the previous image,
     * and returns its content URI. Any failure returns null, and share then sends no stream.
     */
    private static Uri getAssetsUri(String assetsFilePath) {
        File dstPath = initShareDirectory();
        File dstFile = new File(dstPath, SHARED_IMAGE_FILE);
        Uri uri = null;

        // by this step, our path is something like: /Android/data/<package name>/files/sharing/shared_img.png
        try {
            final AssetFileDescriptor afd = getActivity().getAssets().openFd(assetsFilePath);
            InputStream in = afd.createInputStream();
            OutputStream out = new FileOutputStream(dstFile);

            copyFile(in, out);

            // Authority is the package name plus ".fileprovider", e.g. package a.b gives
            // a.b.fileprovider.
            String packageName = getActivity().getPackageName() + ".fileprovider";
            uri = FileProvider.getUriForFile(getActivity(), packageName, dstFile);
        } catch (Exception e) {
            Log.e(TAG, "Fail to write bitmap inside the temp file." + e);
        }
        return uri;
    }

    /**
     * Same as getAssetsUri, but the source is a path on the file system rather than an asset name.
     */
    private static Uri getExternalUri(String filePath) {
        File dstPath = initShareDirectory();
        File dstFile = new File(dstPath, SHARED_IMAGE_FILE);
        File srcFile = new File(filePath);
        Uri uri = null;

        // by this step, our path is something like: /Android/data/<package name>/files/sharing/shared_img.png
        try {
            InputStream in = new FileInputStream(srcFile);
            OutputStream out = new FileOutputStream(dstFile);

            copyFile(in, out);

            String packageName = getActivity().getPackageName() + ".fileprovider";
            uri = FileProvider.getUriForFile(getActivity(), packageName, dstFile);
        } catch (Exception e) {
            Log.e(TAG, "Fail to copy file.");
        }
        return uri;
    }

    /**
     * Returns true only when the loop reaches end of input without an exception; a missing source
     * or an unwritable destination logs and returns false.
     */
    private static boolean copyFile(File src, File dst) {
        boolean result = false;
        try {
            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(dst);

            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            result = true;
        } catch (Exception e) {
            Log.e(TAG, "Fail to copy file.");
        }
        return result;
    }

    /**
     * Closes both streams, whether the copy succeeds or read or write throws.
     */
    private static void copyFile(InputStream in, OutputStream out) throws Exception {
        try {
            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at end of stream, which ends the loop; with a non-empty buffer it
            // never returns 0.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Sends "0:msg" on success and "1:msg" on failure, e.g. "1:failed unknown", on a fresh thread
     * so the caller does not block on the listener. A null listener drops the result.
     */
    static private void onNativeShareDone(final UtilsListener listener, final boolean success, final String msg) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String str = success ? "0" : "1";
                if (listener != null)
                    listener.onShareResult(str + ":" + msg);
            }
        });
        t.start();
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == NATIVE_SHARE_INTENT_REQ_CODE && mShareListener != null) {
            boolean success = false;
            // Only RESULT_OK counts as success; every other result code is reported as failure.
            if (resultCode == Activity.RESULT_OK) {
                success = true;
            }
            NativeShare.onNativeShareDone(mShareListener, success, success ? "result is OK" : "failed unknown");
            mShareListener = null;
        }
    }

    /**
     * The three text arguments and assetFile must be non-null: isEmpty on null throws, and the
     * catch block reports that as "1:native error: ...".
     */
    public static void share(String textTitle, String textContent, String textURL, String assetFile, UtilsListener listener) {
        try {
            if (textTitle.isEmpty())
                textTitle = "";

            if (textContent.isEmpty())
                textContent = "";

            if (textURL.isEmpty())
                textURL = "";

            // Parts are joined with single spaces even when empty, e.g. title "Hi", content "" and
            // URL "x.com" give "Hi  x.com".
            String shareContent = textTitle + " " + textContent + " " + textURL;
            final Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, textTitle);
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
            // Plain-text MIME type by default; it is replaced with image/png below when an image
            // is attached.
            sendIntent.setType("text/html");

            if (!assetFile.isEmpty()) {
                sendIntent.setType("image/png");
                // A path containing the app's package name is read as a file-system path, e.g. one
                // under the app's files directory; any other value is read as an asset name.
                if (assetFile.contains(getActivity().getApplicationContext().getPackageName())) {
                    Uri uri = getExternalUri(assetFile);
                    if (uri != null)
                        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                } else {
                    Uri uri = getAssetsUri(assetFile);
                    if (uri != null)
                        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                }
            }

            // Stored before startActivityForResult so that onActivityResult can find the listener
            // when the chooser returns.
            mShareListener = listener;
            getActivity().startActivityForResult(Intent.createChooser(sendIntent, "send"), NATIVE_SHARE_INTENT_REQ_CODE);
        } catch (Exception e) {
            // On any exception the listener hears of the failure at once and no share stays
            // pending.
            onNativeShareDone(listener, false, "native error: " + e.toString());
            mShareListener = null;
            Log.e(TAG, "incorrect share info: " + e);
        }
    }
}
