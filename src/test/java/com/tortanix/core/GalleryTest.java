/*
 * Tests saving images and videos to the shared gallery through Utils, and the permission flow in
 * NativeGallery, reporting to a Recorder. With write permission granted, an image is moved into a
 * folder under DCIM and a video into Movies, each reported with whether it was an image. A missing
 * source file reports a failure. Without permission, the save first asks for it and waits; the
 * answer passed to NativeGallery.onRequestPermissionsResult is reported once, as granted or
 * denied.
 */
package com.tortanix.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.tortanix.GameHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

public class GalleryTest extends GameHost {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Writes three known bytes into the cache so that the saved copy can be compared by content.
     */
    private File capture(String name) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {7, 8, 9});
        }
        return file;
    }

    @Test
    public void savesMoveTheFileIntoThePublicFolderAndTellTheKind() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(WRITE);
        Recorder listener = new Recorder();
        File image = capture("board.png");
        Utils.saveImageToGallery("WordConnect", image.getPath(), listener);
        assertEquals("saved:true", listener.next());
        // Images land in DCIM, under the folder name passed in.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "WordConnect/board.png");
        assertArrayEquals(new byte[] {7, 8, 9}, Files.readAllBytes(saved.toPath()));
        // The source is gone afterwards, so the file was moved rather than copied.
        assertFalse(image.exists());

        File video = capture("replay.mp4");
        Utils.saveVideoToGallery("WordConnect", video.getPath(), listener);
        assertEquals("saved:false", listener.next());
        // The video is expected directly in Movies, not under the folder name.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "replay.mp4").exists());

        // A path with no file behind it reports notSaved, with false for the video kind.
        Utils.saveVideoToGallery("WordConnect", new File(activity.getCacheDir(), "gone.mp4").getPath(), listener);
        assertEquals("notSaved:false", listener.next());
    }

    @Test
    public void withoutPermissionItAsksAndTellsTheListenerTheAnswer() throws Exception {
        Recorder listener = new Recorder();
        File image = capture("board.png");
        Utils.saveImageToGallery("WordConnect", image.getPath(), listener);
        // Robolectric records the request instead of showing a prompt; its request code is fed
        // back in the answers below.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {WRITE}, request.requestedPermissions);
        // Until the answer comes, nothing is reported and the capture stays where it was.
        assertNull(listener.poll());
        assertTrue(image.exists());

        // Granting reports only granted; no saved callback follows for the pending image.
        NativeGallery.onRequestPermissionsResult(request.requestCode, new String[] {WRITE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("granted", listener.next());

        Utils.saveImageToGallery("WordConnect", image.getPath(), listener);
        NativeGallery.onRequestPermissionsResult(request.requestCode, new String[] {WRITE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("denied", listener.next());
        // A second answer to the same request after the denial brings no callback, so the listener
        // hears about a request only once.
        NativeGallery.onRequestPermissionsResult(request.requestCode, new String[] {WRITE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertNull(listener.poll());
    }
}
