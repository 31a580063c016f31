/*
 * Serves a diagnostics archive through a content provider. Opening diagnostics_logs.zip zips
 * logs.db and data.db from internal files, plus a text dump of the shim_prefs preferences, into a
 * timestamped file in the cache directory. It then returns a read-only descriptor to that file.
 * Any other URI gets null. Insert, update and delete only log and change nothing, and query
 * returns null, so the archive is the only thing callers can obtain.
 */
package com.valnovia.btgps.service.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.valnovia.btgps.util.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SupportAttachmentProvider
        extends ContentProvider {
    private static final String TAG = SupportAttachmentProvider.class.getName();
    private static final Logger LOG = new Logger(5);
    private UriMatcher uriMatcher;

    /**
     * Writes one in-memory entry. An I/O error is printed and swallowed, so zipFiles can still
     * report success.
     */
    private void writeEntry(String name, byte[] data, ZipOutputStream zip) {
        try {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(data);
            zip.closeEntry();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        LOG.log(TAG, 5, "delete");
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // URIs with a matching code are typed application/zip; any other URI has no type.
        int what = uriMatcher.match(uri);
        if (what == 1 || what == 2) {
            return "application/zip";
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        LOG.log(TAG, 5, "insert");
        return null;
    }

    @Override
    public boolean onCreate() {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Registers the single path this provider serves under match code 1. Any other URI matches
        // as NO_MATCH, which is -1.
        uriMatcher.addURI("com.valnovia.btgps.exportProvider", "diagnostics_logs.zip", 1);
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException
    {
        LOG.log(TAG, 5, "begin");
        int what = uriMatcher.match(uri);

        if (what != 1) {
            LOG.log(TAG, 2, "Unsupported uri " + uri.toString());
            LOG.log(TAG, 5, "end");
            return null;
        }
        ArrayList<String> filenames = new ArrayList();

        String dir = getContext().getFilesDir().getPath() + "/";
        filenames.add(dir + "logs.db");
        filenames.add(dir + "data.db");

        dir = getContext().getCacheDir().getPath() + "/";

        // The millisecond timestamp gives each request its own file, named diagnostics_logs_ then
        // the millis then .db.zip. Earlier archives are not removed here.
        String outputName = dir + "diagnostics_logs_" + System.currentTimeMillis() + ".db" + ".zip";
        // On failure the caller gets null rather than an exception.
        if (!zipFiles(filenames, new File(outputName))) {
            LOG.log(TAG, 2, "Failed to export data for provider ");
            return null;
        }
        // The requested mode is ignored, so callers can only read.
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(new File(outputName), ParcelFileDescriptor.MODE_READ_ONLY);

        LOG.log(TAG, 5, "end " + outputName);

        return pfd;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        LOG.log(TAG, 5, "update");
        return 0;
    }

    /**
     * Adds each listed file as an entry named by its base name, then an entry named ShimActivity
     * holding the shim_prefs dump. Returns false on null arguments or on any I/O error. A database
     * not written yet (logs.db appears with the first logged entry) is left out.
     */
    private boolean zipFiles(ArrayList<String> filenames, File outputfile) {
        if ((filenames == null) || (outputfile == null)) {
            return false;
        }
        ZipOutputStream outStream = null;
        FileInputStream inputStream = null;
        // streams are only cleaned up here when the archive was not completed
        boolean zipped = false;

        try {
            outStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outputfile)));
            // BEST_COMPRESSION is level 9, which trades speed for a smaller archive.
            outStream.setLevel(Deflater.BEST_COMPRESSION);

            // Files are copied in 16 KiB chunks, so a large database is never held in memory
            // whole.
            byte[] buffer = new byte[16384];

            for (String spath : filenames) {
                File fpath = new File(spath);
                if (!fpath.exists()) continue;

                int c;

                // Kept in the outer variable so the finally block can close it if copying fails
                // partway.
                inputStream = new FileInputStream(fpath);

                // Entries use only the base name, so the archive has no folders.
                outStream.putNextEntry(new ZipEntry(fpath.getName()));

                while ((c = inputStream.read(buffer)) != -1) {
                    outStream.write(buffer, 0, c);
                }
                outStream.closeEntry();

                inputStream.close();
            }
            String fname = "ShimActivity";
            // getBytes encodes with the platform default charset.
            byte[] data = dumpPreferences("shim_prefs").getBytes();

            writeEntry(fname, data, outStream);

            // Closing writes the ZIP central directory; the archive cannot be read without it.
            outStream.close();

            zipped = true;
            return true;
        } catch (IOException e) {
            LOG.logException(TAG, 2, e);
            return false;
        } finally {
            if (!zipped) {
                if (outStream != null) {
                    try {
                        LOG.log(TAG, 5, "Size: " + outputfile.length());
                        outStream.close();
                    } catch (IOException e2) {
                        LOG.logException(TAG, 2, e2);
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e3) {
                        LOG.logException(TAG, 2, e3);
                    }
                }
            }
        }
    }

    /**
     * Renders each preference as [key][value] followed by CRLF, e.g. key units with value 1 gives
     * [units][1] and a line break, and ends with one more CRLF. An empty preference file yields
     * only that final CRLF.
     */
    private String dumpPreferences(String preferenceName) {
        StringBuilder prefsReport = new StringBuilder();
        SharedPreferences sharedPref = getContext().getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : sharedPref.getAll().entrySet()) {
            prefsReport.append('[').append(entry.getKey()).append("]");
            prefsReport.append('[').append(entry.getValue()).append("]\r\n");
        }
        prefsReport.append("\r\n");
        return prefsReport.toString();
    }
}
