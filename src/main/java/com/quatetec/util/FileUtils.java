/*
 * Lets an activity pick any openable file through the system chooser, then turns the returned Uri
 * into a file-system path. File-scheme Uris give their path directly, and other Uris are looked up
 * in the content resolver's DATA column.
 */
package com.quatetec.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Choosing the firmware file, and the path of the one chosen.
 */
public class FileUtils {

    // the request code BtMcuActivity.onActivityResult handles
    public static final int REQUEST_CODE_FILE = 1000;

    public static void openFilePath(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The chosen Uri comes back through the activity's onActivityResult with
        // REQUEST_CODE_FILE, so that is the code the caller must match.
        activity.startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE_FILE);
    }

    public static String getRealPathFromURI(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        String[] projection = {MediaStore.MediaColumns.DATA};
        // The result is null when the query gives no cursor or an empty one. Try-with-resources
        // closes the cursor, and getColumnIndexOrThrow throws IllegalArgumentException if the
        // provider has no DATA column.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        }
        return path;
    }
}
