/*
 * Reports the result of a permission request as a local broadcast inside this app's process. The
 * granted and denied permission names travel as string arrays under fixed extra keys.
 */
package com.garvonia.androidpermissions.messaging;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Set;

public class PermissionBroadcaster {
  private final Context context;

  public PermissionBroadcaster(Context context) {
    this.context = context;
  }

  // Broadcasts the granted and denied permissions.
  public void broadcastResult(Set<String> granted, Set<String> denied) {
    // An empty set becomes an empty array. Receivers have to register with LocalBroadcastManager
    // for this action, because local broadcasts don't reach other apps.
    Intent intent = new Intent("com.garvonia.androidpermissions.PERMISSIONS_REQUEST");
    intent.putExtra(
      "com.garvonia.androidpermissions.PERMISSIONS_GRANTED",
      granted.toArray(new String[granted.size()])
    );
    intent.putExtra(
      "com.garvonia.androidpermissions.PERMISSIONS_DENIED",
      denied.toArray(new String[denied.size()])
    );
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }
}
