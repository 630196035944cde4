package com.garvonia.androidpermissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.garvonia.androidpermissions.messaging.PermissionBroadcaster;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Asks for the permissions in its intent and broadcasts the answer; a request that is interrupted
 * counts as denied.
 */
public class PermissionsActivity extends Activity {
  static final String PERMISSIONS = "com.garvonia.androidpermissions.PERMISSIONS";
  static final String REQUEST = "com.garvonia.androidpermissions.PERMISSIONS_REQUEST";
  static final String DENIED = "com.garvonia.androidpermissions.PERMISSIONS_DENIED";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ActivityCompat.requestPermissions(this, getIntent().getStringArrayExtra(PERMISSIONS), 1);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    Set<String> granted = new HashSet<>();
    Set<String> denied = new HashSet<>(Arrays.asList(getIntent().getStringArrayExtra(PERMISSIONS)));
    for (int i = 0; i < permissions.length; i++) {
      if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
        granted.add(permissions[i]);
        denied.remove(permissions[i]);
      }
    }
    new PermissionBroadcaster(this).broadcastResult(granted, denied);
    finish();
  }
}
