/*
 * Serves files as FileProvider does, but intercepts one query shape before FileProvider's own
 * query runs and answers it with a fixed cursor.
 */
package com.tortanix.core;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

public class ShareAssetProvider extends FileProvider {
    // A query asking only for the orientation column is answered here with orientation 0.
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if(isMediaStoreOrientationProjection(projection)) {
            return queryMediaStoreOrientation();
        } else {
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }

    /**
     * True only for a non-null projection of exactly one column equal to the orientation column.
     * For example, {orientation, _size} or a null projection still goes to FileProvider.
     */
    private boolean isMediaStoreOrientationProjection(String[] projection) {
        return projection != null &&
                projection.length == 1 && MediaStore.Images.ImageColumns.ORIENTATION.equals(projection[0]);
    }

    private Cursor queryMediaStoreOrientation() {
        String[] cols = {MediaStore.Images.ImageColumns.ORIENTATION};
        Object[] values = {0};
        // One column and initial capacity for one row; the single value 0 reports the image as
        // unrotated.
        MatrixCursor cursor = new MatrixCursor(cols,1);
        cursor.addRow(values);
        return cursor;
    }
}
