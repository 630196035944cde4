/*
 * Tells whether the app's own process is at foreground importance by scanning the running
 * processes that ActivityManager reports.
 */
package com.garvonia.androidpermissions.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ForegroundChecker {
  private Context context;

  public ForegroundChecker(Context context) {
    this.context = context;
  }

  // Whether this app's own process currently runs in the foreground.
  public boolean isInForeground() {
    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> appList = manager.getRunningAppProcesses();

    // Entries are matched on the application's own process name. The first match decides the
    // result, and false is returned when no listed process matches.
    for (ActivityManager.RunningAppProcessInfo appInfo : appList) {
      if (appInfo.processName.equals(context.getApplicationInfo().processName)) {
        return appInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
      }
    }
    return false;
  }
}
