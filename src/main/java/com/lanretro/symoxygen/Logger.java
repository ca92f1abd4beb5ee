package com.lanretro.symoxygen;

import android.util.Log;

/**
 * Logger For The Datastore Requests And Responses
 */
public interface Logger {

  /**
   * Writes to the Android log under the tag "SymOxygen".
   */
  Logger DEFAULT = new Logger() {
    @Override
    public void v(String message) {
      Log.v("SymOxygen", message);
    }

    @Override
    public void d(String message) {
      Log.d("SymOxygen", message);
    }

    @Override
    public void i(String message) {
      Log.i("SymOxygen", message);
    }

    @Override
    public void e(String message) {
      Log.e("SymOxygen", message);
    }
  };

  void v(String message);

  void d(String message);

  void i(String message);

  void e(String message);
}
