package com.garvonia.androidpermissions.a;

import android.util.Log;

public class b {
  private String a;

  public static b a(Class clazz) {
    return new b(clazz);
  }

  private b(Class clazz) {
    // The log tag is the simple name of the given class.
    this.a = clazz.getSimpleName();
  }

  // Debug output is disabled.
  public void a(String s) {
  }

  public void b(String s) {
    Log.e(a, s);
  }
}
