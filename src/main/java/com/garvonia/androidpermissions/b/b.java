package com.garvonia.androidpermissions.b;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

public class b {

  private final Context a;
  private final NotificationManager b;

  public b(Context context) {
    this(context, (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
  }

  private b(Context context, NotificationManager notificationManager) {
    this.a = context;
    this.b = notificationManager;

  }

  // Builds a notification for the given title, text and intents.
  public Notification a(String title, String content, Intent intentOnClick, PendingIntent notificationIntent) {
    // The content text's hash is the request code, so different texts get separate pending intents
    // and equal texts share one. FLAG_ONE_SHOT lets it fire only once.
    PendingIntent intent =
      PendingIntent.getActivity(a, content.hashCode(), intentOnClick, PendingIntent.FLAG_ONE_SHOT);

    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(a, "android-permissions")
      .setContentTitle(title)
      .setContentText(content)
      .setAutoCancel(true)
      .setSmallIcon(android.R.mipmap.sym_def_app_icon)
      .setContentIntent(intent);

    notificationBuilder.setDeleteIntent(notificationIntent);

    Notification notification =
      new NotificationCompat.BigTextStyle(notificationBuilder).bigText(content).setBigContentTitle(title).build();

    return notification;
  }

  // Posts the notification under the given tag and id.
  public void a(String notificationTag, int notificationId, Notification notification) {
    // Tag and id together identify the notification. Posting again with the same pair replaces the
    // one already shown.
    b.notify(notificationTag, notificationId, notification);
  }
}
