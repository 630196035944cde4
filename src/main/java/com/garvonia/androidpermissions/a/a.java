package com.garvonia.androidpermissions.a;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Checks the running processes for this app's own process and reports whether it has foreground
 * importance.
 */
public class a {
  private Context a;

  public a(Context context) {
    this.a = context;
  }

  // Whether this app's own process currently runs in the foreground.
  public boolean a() {
    ActivityManager manager = (ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> appList = manager.getRunningAppProcesses();

    for (ActivityManager.RunningAppProcessInfo appInfo : appList) {
      // The first process whose name equals the app's own decides the answer; if none matches, the
      // method returns false.
      if (appInfo.processName.equals(a.getApplicationInfo().processName)) {
        return appInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
      }
    }
    return false;
  }
}
