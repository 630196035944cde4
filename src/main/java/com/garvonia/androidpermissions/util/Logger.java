package com.garvonia.androidpermissions.util;

import android.util.Log;

public class Logger {
  private String tag;

  public static Logger getLogger(Class clazz) {
    return new Logger(clazz);
  }

  private Logger(Class clazz) {
    // The log tag is the simple name of the given class.
    this.tag = clazz.getSimpleName();
  }

  // Debug output is disabled.
  public void debug(String s) {
  }

  public void error(String s) {
    Log.e(tag, s);
  }
}
