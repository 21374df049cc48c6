/*
 * Raises user-facing alerts for incoming cards and coupons: a status-bar notification that opens
 * the main ECardFlow activity, plus vibration and, for coupons, the default notification sound.
 * All notifications are posted under the single NOTIFICATION_ID, so a new one replaces whichever
 * is showing. For received cards, after a short delay, the app's foreground state decides between
 * a notification and an in-app event.
 */
package com.velrero.ecardflow.helper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.velrero.ecardflow.Application;
import com.velrero.ecardflow.ECardFlow;
import com.velrero.ecardflow.R;
import com.velrero.ecardflow.views.impl.ReceivedCardsFragment;

public class NotificationHelper {

    private static final String TAG = NotificationHelper.class.getName();

    /**
     * Shared id for every notification posted here; reusing it replaces the previous notification
     * instead of stacking a new one.
     */
    public static final int NOTIFICATION_ID = 1;

    /**
     * Waits 4 seconds in the background, then checks on the main thread whether ECardFlow is
     * active. If it is not, the card notification is posted; if it is, the new-card event is fired
     * with objectId instead. The phone vibrates for one second in both cases.
     */
    public static void notifyCardReceived(final String objectId) {
        Log.i(TAG, "Init->notifyCardReceived");
        Context context = Application.getInstance();
        AsyncTask asyncTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] none) {
                try {
                    // Wait a few seconds before notifying
                    Thread.sleep(4000);
                } catch (Exception ignore) {
                }
                // An interrupted sleep is ignored, so the notification or event still follows,
                // only sooner.
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                if (!ECardFlow.isActive()) {
                    Log.d(TAG, "Send notification");
                    sendNotification(context.getString(R.string.v2_notification_text));
                } else {
                    // Send event to update
                    Log.d(TAG, "AppEventHelper.triggerNewCardReceivedEvent");
                    AppEventHelper.triggerNewCardReceivedEvent(objectId);
                }
                // Vibrate the mobile for 1 second
                Vibrator vibrator = (Vibrator) Application.getInstance()
                        .getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(1000);
            }
        };
        asyncTask.execute();
    }

    /**
     * Posts a notification whose tap opens ECardFlow with activity as the init_page extra, then
     * plays the default notification sound and vibrates. Errors from the sound or vibration are
     * logged and swallowed, after the notification has already been posted.
     */
    public static void notifyCouponReceived(final String body, final String activity) {
        Log.i(TAG, "Init->notifyCouponReceived");
        Context context = Application.getInstance();

        sendNotification(body, activity);

        // Play notification sound
        try {
            Uri notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone ringtone = RingtoneManager.getRingtone(context, notificationUri);
            ringtone.play();
            // Vibrate the mobile for 1 second
            Vibrator vibrator = (Vibrator) Application.getInstance()
                    .getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(1000);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Builds and posts the notification, and puts activity into the launch intent as the
     * "init_page" extra.
     */
    public static void sendNotification(String body, String activity) {
        Context context = Application.getInstance();
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(context, ECardFlow.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("init_page", activity);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras, so a tap always carries the most recent init_page.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_ecardflow)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(body);
        mBuilder.setContentIntent(contentIntent);
        Notification notification = mBuilder.getNotification();
        // Auto-cancel removes the notification when it is tapped; only-alert-once keeps an update
        // to a notification that is already showing from alerting again.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Defaults the target page to ReceivedCardsFragment's class name.
     */
    public static void sendNotification(String body) {
        sendNotification(body, ReceivedCardsFragment.class.getName());
    }

    /**
     * Posts the same kind of notification as sendNotification, but with no init_page extra and
     * without FLAG_ONLY_ALERT_ONCE, so each call can alert again.
     */
    public static void notifyTest(String body) {
        Context context = Application.getInstance();
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(context, ECardFlow.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_ecardflow)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(body);
        mBuilder.setContentIntent(contentIntent);
        Notification notification = mBuilder.getNotification();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }

}
