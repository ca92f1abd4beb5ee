/*
 * Congratulations screen whose button and back key both close it, marking the exit as in-app so
 * the screen underneath skips its lock check on resume.
 */
package com.brarilia.passwordmanager.activities;

import android.os.Bundle;
import android.view.View;

import com.brarilia.passwordmanager.R;

public class IABCongratulationsActivity extends LockAppCompatActivity {
  public static final String logTag = IABCongratulationsActivity.class.getSimpleName();
  public static String getLogTag() {
    return logTag;
  }

  @Override
  public void onBackPressed() {
    // Replaces the parent's back handling; the flag keeps the next resumed screen from locking.
    setLaunchingExternal(true);
    finish();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_iab_congrats);

    View btn = findViewById(R.id.btn_goto_manager);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onBackPressed();
      }
    });
  }
}
