/*
 * Builds expanded-text notifications that open a given activity when tapped, and posts them
 * through the system NotificationManager. Callers first build a notification from a title, text,
 * tap intent and delete intent, then pass it to notify with a tag and id. The helper keeps only
 * the context and the manager, so it holds no state for any one notification.
 */
package com.garvonia.androidpermissions.messaging;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

public class NotificationHelper {

  private final Context context;
  private final NotificationManager notificationManager;

  /**
   * Gets the notification service from the context and passes it on to the private constructor.
   */
  public NotificationHelper(Context context) {
    this(context, (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
  }

  private NotificationHelper(Context context, NotificationManager notificationManager) {
    this.context = context;
    this.notificationManager = notificationManager;

  }

  // Builds a notification for the given title, text and intents.
  public Notification buildNotification(String title, String content, Intent intentOnClick, PendingIntent deleteIntent) {
    // The hash of the content text is the request code, so notifications with different text get
    // separate PendingIntents. Equal text gives the same code. A null content throws here.
    PendingIntent intent =
      PendingIntent.getActivity(context, content.hashCode(), intentOnClick, PendingIntent.FLAG_ONE_SHOT);

    // Auto-cancel removes the notification once it is tapped. The channel id is a fixed string.
    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "android-permissions")
      .setContentTitle(title)
      .setContentText(content)
      .setAutoCancel(true)
      .setSmallIcon(android.R.mipmap.sym_def_app_icon)
      .setContentIntent(intent);

    notificationBuilder.setDeleteIntent(deleteIntent);

    // BigTextStyle wraps the builder so the full text and title show when the notification is
    // expanded; calling build on the style returns the finished notification.
    Notification notification =
      new NotificationCompat.BigTextStyle(notificationBuilder).bigText(content).setBigContentTitle(title).build();

    return notification;
  }

  // Posts the notification under the given tag and id.
  public void notify(String notificationTag, int notificationId, Notification notification) {
    notificationManager.notify(notificationTag, notificationId, notification);
  }
}
