/*
 * Exposes two fixed files from the app cache directory, device_info.txt and logcat.txt, as
 * read-only attachments. openFile hands out read-only descriptors and query reports each file's
 * display name and size. Every write operation does nothing, so the provider's content can only be
 * read.
 */
package com.valnovia.btgps;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.valnovia.btgps.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * <p>
 * Provides the device info and logcat files from the cache directory as support attachments.
 * </p>
 */
public class SupportAttachmentProvider extends ContentProvider {
    static final String TAG = SupportAttachmentProvider.class.getName();
    Logger logger = new Logger(3);
    UriMatcher uriMatcher;

    /**
     * <p>
     * Sets up the URI matcher for the provided files.
     * </p>
     */
    @Override
    public boolean onCreate() {
        logger.log(TAG, 5, "begin");
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Match codes 1 and 2 select the file in openFile and query; any other URI matches
        // UriMatcher.NO_MATCH.
        uriMatcher.addURI("com.valnovia.btgps.provider", "device_info.txt", 1);
        uriMatcher.addURI("com.valnovia.btgps.provider", "logcat.txt", 2);
        logger.log(TAG, 5, "end");
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        logger.log(TAG, 5, "begin");
        ParcelFileDescriptor parcelFileDescriptor;
        String absoluteFilename;
        File file;
        switch (uriMatcher.match(uri)) {
            case 1:
                // If the file is not in the cache directory, ParcelFileDescriptor.open throws
                // FileNotFoundException to the caller.
                absoluteFilename = getContext().getCacheDir() + File.separator + "device_info.txt";
                file = new File(absoluteFilename);
                // The requested mode is ignored; descriptors are always read-only.
                parcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                logger.log(TAG, 5, "end device_info.txt");
                break;
            case 2:
                absoluteFilename = getContext().getCacheDir() + File.separator + "logcat.txt";
                file = new File(absoluteFilename);
                parcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                logger.log(TAG, 5, "end logcat.txt");
                break;
            default:
                logger.log(TAG, 2, "Unsupported uri " + uri.toString());
                logger.log(TAG, 5, "end");
                // Unmatched URIs go to the base ContentProvider.openFile, which by default throws
                // FileNotFoundException.
                parcelFileDescriptor = super.openFile(uri, mode);
        }


        return parcelFileDescriptor;
    }

    @Override
    public String[] getStreamTypes(Uri uri, String mimeTypeFilter) {
        // Every URI, matched or not, reports text/plain whatever the filter.
        return new String[] {"text/plain"};
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given per URI; getStreamTypes is the only type information.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] proj, String selection, String[] selectArgs, String sortOrder) {
        // The projection, selection and sort arguments are ignored; the cursor always has exactly
        // DISPLAY_NAME and SIZE.
        Cursor result = null;
        File file = null;
        MatrixCursor cursor;
        switch (uriMatcher.match(uri)) {
            case 1:
                file = new File(getContext().getCacheDir() + File.separator + "device_info.txt");
                if (file.exists()) {
                    cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
                    // Example: for the path logcat.txt the row is (logcat.txt, the file's length
                    // in bytes).
                    cursor.addRow(new Object[]{uri.getLastPathSegment(), file.length()});
                    result = cursor;
                }
                break;
            case 2:
                file = new File(getContext().getCacheDir() + File.separator + "logcat.txt");
                if (file.exists()) {
                    cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
                    cursor.addRow(new Object[]{uri.getLastPathSegment(), file.length()});
                    result = cursor;
                }
                break;
        }

        // null when the file does not exist yet or the URI does not match.
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Like delete and insert, update changes nothing and reports 0 rows.
        return 0;
    }

}
