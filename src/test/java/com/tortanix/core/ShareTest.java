/*
 * Robolectric tests for native sharing. Utils.nativeShare and NativeShare.share must open a
 * chooser around a send intent whose stream is a content Uri, built from an asset or from a file
 * path, and NativeShare.onActivityResult reports the outcome to a listener. Further tests check
 * the provider's own answers to orientation and display-name queries, and that a null argument
 * becomes a reported native error with no activity started. The last test covers the Messenger
 * share result and the installation check. sharedIntent and read are shared helpers that unwrap
 * the chooser and read a Uri's bytes.
 */
package com.tortanix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;

import com.facebook.FacebookSdk;
import com.tortanix.GameHost;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Map;

public class ShareTest extends GameHost {
    /** FileProvider keeps its roots statically; each test's files live in a new folder. */
    @Before
    public void forgetProviderRoots() {
        // The cache maps an authority to its path roots, which are built once per process; without
        // clearing it, a test would keep the previous test's folders.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /**
     * Takes the next activity started for a result, checks that it is the chooser under
     * NATIVE_SHARE_INTENT_REQ_CODE and unwraps the send intent inside it. If nothing was started,
     * chooser is null and the test fails with a NullPointerException.
     */
    private Intent sharedIntent() {
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals(NativeShare.NATIVE_SHARE_INTENT_REQ_CODE, chooser.requestCode);
        return chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private byte[] read(Uri uri) throws Exception {
        // Reading through the content resolver makes the FileProvider serve the bytes, as a
        // receiving app would.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void sharesTextWithAnAssetOrAFileAndReportsTheResult() throws Exception {
        Recorder listener = new Recorder();
        Utils.nativeShare("Daily", "http://game", "share.png", "Share with", listener);
        Intent send = sharedIntent();
        assertEquals("Daily  http://game", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("image/png", send.getType());
        Uri asset = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.lorvetor.wordconnect2.fileprovider", asset.getAuthority());
        byte[] expected;
        try (InputStream in = activity.getAssets().open("share.png")) {
            expected = in.readAllBytes();
        }
        // Only the length is compared against the asset's bytes.
        assertEquals(expected.length, read(asset).length);

        // The first OK result reports code 0. A second result with the same request code must
        // leave the recorder empty, so the same share is not reported twice.
        NativeShare.onActivityResult(NativeShare.NATIVE_SHARE_INTENT_REQ_CODE, Activity.RESULT_OK, null);
        assertEquals("share:0:result is OK", listener.next());
        NativeShare.onActivityResult(NativeShare.NATIVE_SHARE_INTENT_REQ_CODE, Activity.RESULT_OK, null);
        assertNull(listener.poll());

        File file = new File(activity.getFilesDir(), "score.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }
        // The file lies in the app's own files folder, whose path holds the package name.
        assertTrue(file.getPath().contains(activity.getPackageName()));
        NativeShare.share("Score", "", "", file.getPath(), listener);
        // A plain file path is also served through a content Uri, and reading it gives back the 3
        // bytes written.
        Uri copy = sharedIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(3, read(copy).length);
        // A cancelled chooser reports code 1 with "failed unknown".
        NativeShare.onActivityResult(NativeShare.NATIVE_SHARE_INTENT_REQ_CODE, Activity.RESULT_CANCELED, null);
        assertEquals("share:1:failed unknown", listener.next());
    }

    @Test
    public void providerAnswersTheOrientationQueryItself() {
        // A null listener and an empty chooser title are accepted here.
        Utils.nativeShare("Daily", "http://game", "share.png", "", null);
        Uri uri = sharedIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        // The provider answers an orientation query with one row holding 0, and a display-name
        // query with "shared_img.png" rather than the asset's name.
        try (Cursor orientation = activity.getContentResolver().query(uri, new String[] {MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null)) {
            assertTrue(orientation.moveToFirst());
            assertEquals(0, orientation.getInt(0));
        }
        try (Cursor name = activity.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            assertTrue(name.moveToFirst());
            assertEquals("shared_img.png", name.getString(0));
        }
    }

    @Test
    public void shareWithANullArgumentReportsANativeError() throws Exception {
        Recorder listener = new Recorder();
        // A null title must be caught and reported as a native error naming the
        // NullPointerException, and no chooser is started.
        NativeShare.share(null, "", "", "", listener);
        assertTrue(listener.next().startsWith("share:1:native error: java.lang.NullPointerException"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void messengerShareReportsWhatTheFacebookSdkAnswers() throws Exception {
        // The Facebook SDK is initialized before the Messenger calls. With no Messenger package
        // installed, the share reports that the dialog could not be shown.
        FacebookSdk.sdkInitialize(activity.getApplicationContext());
        assertFalse(Utils.isFbMessengerInstalled());
        Recorder listener = new Recorder();
        Utils.shareToFbMessenger("Daily", "New puzzle", "https://game/img.png", "https://game", listener);
        assertEquals("fbm:failed:failed to show fb message dialog", listener.next());

        // Installing a package under Messenger's package name is enough to turn the check true.
        PackageInfo messenger = new PackageInfo();
        messenger.packageName = "com.facebook.orca";
        shadowOf(activity.getPackageManager()).installPackage(messenger);
        assertTrue(Utils.isFbMessengerInstalled());
    }
}
