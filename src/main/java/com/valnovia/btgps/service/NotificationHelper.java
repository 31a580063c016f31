/*
 * Builds the service's status notification and keeps the manager handle used to cancel
 * notifications. On Android 8.0 and later, the constructor creates the "ncd" channel and
 * buildNotification tags each builder with the same id. The two strings must stay equal, or the
 * notification will not be shown on those versions. createNotification fills in a default builder
 * when given none, attaches an intent that reopens MainActivity, and keeps the result in the
 * public notification field.
 */
package com.valnovia.btgps.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;

import com.valnovia.btgps.MainActivity;
import com.valnovia.btgps.R;

import java.util.LinkedList;

public class NotificationHelper {

    public Notification notification;
    private ServiceMain service;
    private Context context;
    private NotificationManager notificationManager;
    /**
     * Tag/id pairs tracked for cancellation, guarded by locking on the list.
     */
    private LinkedList<NotificationEntry> pendingEntries = new LinkedList<>();

    NotificationHelper(final ServiceMain service) {
        this.service = service;
        this.context = service;
        service.getLogger();

        notificationManager
            = (NotificationManager) context.getSystemService(
            Context.NOTIFICATION_SERVICE);
        Resources res = context.getResources();
        res.getDimension(
            android.R.dimen.notification_large_icon_height);
        res.getDimension(
            android.R.dimen.notification_large_icon_width);

        // check OS
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // need to create a notificaton channel
            NotificationChannel channel = new NotificationChannel(
                "ncd",
                "channelName",
                NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("channelDesc");
            notificationManager.createNotificationChannel(channel);
        }
    }

    private Notification.Builder buildNotification() {

        // build notification
        Notification.Builder builder = new Notification.Builder(context)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(context.getString(R.string.notification_service_running));

        // set low priority pref
        if (service.getLocalStore().getBoolean(
            "pref_ui_notif_low_pri", false)) {
            builder.setPriority(Notification.PRIORITY_MIN);
        } else {
            builder.setPriority(Notification.PRIORITY_DEFAULT);
        }

        // set notification Channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("ncd");
        }

        return builder;
    }

    private PendingIntent buildContentIntent() {
        Intent contentIntent = new Intent(context, MainActivity.class);
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // REORDER_TO_FRONT brings an existing MainActivity instance forward instead of stacking a
        // new one. FLAG_CANCEL_CURRENT drops any earlier PendingIntent with request code 0 before
        // this one is created.
        return PendingIntent.getActivity(
            context, 0, contentIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Creates, stores and returns a new notification
     *
     * @param builder the Notification.Builder or null to build a default one
     * @return the new notification object
     */
    public Notification createNotification(Notification.Builder builder) {

        if (builder == null) {
            builder = buildNotification();
        }

        // set the content intent
        builder.setContentIntent(buildContentIntent());

        // build notification
        Notification notification = builder.build();
        this.notification = notification;
        return notification;
    }

    /**
     * Cancels everything this app posted through the manager, then cancels each tracked entry and
     * empties the list under its lock.
     */
    void clearAll() {
        notificationManager.cancelAll();
        synchronized (pendingEntries) {
            for (NotificationEntry pe : pendingEntries) {
                cancelNotification(pe.tag, pe.id);
            }
            pendingEntries.clear();
        }
    }

    /**
     * Cancels by tag and id through the manager, then drops the first tracked entry with the same
     * pair.
     */
    void cancelNotification(String tag, int id) {
        notificationManager.cancel(tag, id);
        removeEntry(id, tag);
    }

    private void removeEntry(int id, String tag) {
        synchronized (pendingEntries) {
            NotificationEntry remove = null;
            for (NotificationEntry pe : pendingEntries) {
                if (pe.id == id && pe.tag == tag) {
                    //match
                    remove = pe;
                    break;
                }
            }
            pendingEntries.remove(remove);
        }
    }

    class NotificationEntry {

        public int id;
        public String tag;
    }
}
