package no.cyvaren.tools.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

public class SimpleNotification {

    /**
     * Method to add a simple notification
     *
     * @param context       app context used to get system notification service
     * @param drawableIcon  notification icon.
     * @param titleText     text for title
     * @param contentText   text for the body of the notification
     * @param activityClass activity started then the notification is clicked
     */
    public static void generateNotification(Context context, int drawableIcon, String titleText, String contentText, Class activityClass) {

        // Every rejected argument returns silently, so the caller gets no signal that nothing was
        // posted.
        if (context == null) {
            return;
        } else if (TextUtils.isEmpty(contentText)) {
            return;
        } else if (TextUtils.isEmpty(titleText)) {
            return;
        } else if (activityClass == null) {
            return;
        }
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(drawableIcon)
                        .setContentTitle(titleText)
                        .setContentText(contentText);

        // Creates an explicit Intent
        Intent resultIntent = new Intent(context, activityClass);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adds the manifest-declared parent activities beneath the target, so Back leads to them
        // rather than out of the app.
        stackBuilder.addParentStack(activityClass);
        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, updating its extras on
        // each call instead of creating another.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 makes each new notification replace the previous one.
        mNotificationManager.notify(0, mBuilder.build());
    }
}
