package com.garvonia.androidpermissions;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.garvonia.androidpermissions.messaging.NotificationHelper;
import com.garvonia.androidpermissions.util.ForegroundChecker;
import com.garvonia.androidpermissions.util.Logger;

import java.util.HashSet;
import java.util.Set;

/**
 * Asks for the permissions that are not granted yet, through PermissionsActivity, and tells the
 * listener once the answer comes back as a broadcast.
 */
public class PermissionManager {
  private static final Logger log = Logger.getLogger(PermissionManager.class);
  private final Context context;

  public interface PermissionRequestListener {
    void onPermissionGranted();

    void onPermissionDenied();
  }

  public static PermissionManager getInstance(Context context) {
    return new PermissionManager(context.getApplicationContext());
  }

  private PermissionManager(Context context) {
    this.context = context;
  }

  public void checkPermissions(Set<String> permissions, final PermissionRequestListener listener) {
    Set<String> missing = new HashSet<>();
    for (String permission : permissions) {
      if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
        missing.add(permission);
      }
    }
    if (missing.isEmpty()) {
      log.debug("already granted: " + permissions);
      listener.onPermissionGranted();
      return;
    }

    // The answer comes once, from PermissionsActivity through PermissionBroadcaster.
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        String[] denied = intent.getStringArrayExtra(PermissionsActivity.DENIED);
        if (denied.length == 0) {
          log.debug("granted");
          listener.onPermissionGranted();
        } else {
          log.error("denied: " + denied.length);
          listener.onPermissionDenied();
        }
      }
    }, new IntentFilter(PermissionsActivity.REQUEST));

    Intent intent = new Intent(context, PermissionsActivity.class)
      .putExtra(PermissionsActivity.PERMISSIONS, missing.toArray(new String[missing.size()]))
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    if (new ForegroundChecker(context).isInForeground()) {
      log.debug("asking for " + missing);
      context.startActivity(intent);
    } else {
      // Not in the foreground: a notification opens the request when the user taps it.
      log.debug("posting a notification for " + missing);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
          new NotificationChannel("android-permissions", "Permissions", NotificationManager.IMPORTANCE_DEFAULT));
      }
      NotificationHelper notifier = new NotificationHelper(context);
      notifier.notify("android-permissions", missing.hashCode(),
        notifier.buildNotification("Permissions needed", "Tap to allow: " + missing, intent, null));
    }
  }
}
