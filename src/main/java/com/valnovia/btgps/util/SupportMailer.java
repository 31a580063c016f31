/*
 * Builds a support email and hands it to a system chooser. The subject is "btGPS " plus the id
 * from the remote service, with " PAID" added when its info bundle marks a premium or patron
 * state. The body comes from a string resource, and a diagnostics zip is attached by content URI
 * with read access granted.
 */
package com.valnovia.btgps.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.RemoteException;

import com.valnovia.btgps.ApplicationMain;
import com.valnovia.btgps.R;
import com.valnovia.btgps.RemoteService;

import java.util.ArrayList;

public class SupportMailer {

    static {
        // Runs once when the class loads, before any call to sendSupportEmail.
        ApplicationMain.initialize();
    }

    public static void sendSupportEmail(final Context packageContext, RemoteService remoteService) {
        String version;
        try {
            version = remoteService.getDeviceId();
        } catch (RemoteException e) {
            e.printStackTrace();
            // A failed remote call still yields a subject, e.g. "btGPS unknown".
            version = "unknown";
        }
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
        final StringBuilder sbSubject = new StringBuilder();
        sbSubject.append("btGPS ").append(version);
        try {
            android.os.Bundle licensingStateBundle = remoteService.getInfo();
            // A null bundle is routed into the same catch, so the subject just omits " PAID".
            if (licensingStateBundle == null) throw new RemoteException("licensingStateBundle NULL");
            boolean paid = false;
            // Either flag alone is enough: key_prem false with key_patron true still appends "
            // PAID".
            paid |= licensingStateBundle.getBoolean("key_prem", false);
            paid |= licensingStateBundle.getBoolean("key_patron", false);
            if (paid) sbSubject.append(" PAID");
        } catch (RemoteException e) {

        }
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, sbSubject.toString());
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, packageContext.getString(R.string.help_message_body));

        final ArrayList<Uri> uriArr = new ArrayList<>();

        uriArr.add(Uri.parse("content://com.valnovia.btgps.exportProvider/data_logs.zip"));
        // The next line's read-permission flag lets the chosen mail app open this provider URI.
        emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("content://com.valnovia.btgps.exportProvider/diagnostics_logs.zip"));
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        packageContext.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }
}
