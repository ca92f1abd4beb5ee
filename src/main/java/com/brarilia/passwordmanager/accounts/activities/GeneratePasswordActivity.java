/*
 * Generates a random password from a length slider and symbol and number switches, colors it by
 * strength class, and shows a crack-time estimate from zxcvbn; the save menu item returns the
 * shown password to the caller. onCreate loads zxcvbn and the post-fix strings, binds views, wires
 * listeners, then generates a first password, and every control change generates again.
 * generatePassword calls updateStrengthViews, which calls evaluateStrength; evaluateStrength
 * writes primaryText, secondaryText and the two flags through setSecondaryInfo, and
 * updateStrengthViews reads them straight after, so those fields only carry state between the two
 * calls.
 */
package com.brarilia.passwordmanager.accounts.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.brarilia.passwordmanager.R;
import com.brarilia.passwordmanager.activities.LockAppCompatActivity;
import com.brarilia.passwordmanager.tracking.Tracking;
import com.brarilia.passwordmanager.utils.passwordUtils.PasswordStrength;
import com.brarilia.passwordmanager.utils.IconUtils;
import com.nulabinc.zxcvbn.Strength;
import com.nulabinc.zxcvbn.Zxcvbn;

import app.password.AppInitializer;
import app.password.PasswordGenerator;
import app.rateme.RateMeManager;

/**
 * Extends the lock-aware base, so its onPause and onResume lock handling applies to this screen.
 */
public class GeneratePasswordActivity extends LockAppCompatActivity {
  public TextView passwordView;

  public ImageView refreshButton;

  public SeekBar seekBar;

  public TextView secondaryLabel;

  public TextView scoreView;

  public TextView timeUnitLabel;

  public SwitchCompat symbolsSwitch;

  public SwitchCompat numbersSwitch;

  public TextView lengthLabel;

  /**
   * Localized texts loaded in onCreate; evaluateStrength uses them as secondary text for crack
   * times under one second or beyond every year band.
   */
  public String INSTANTLY;
  public String FOREVER;
  /**
   * Set by evaluateStrength through setSecondaryInfo and read by updateStrengthViews in the same
   * generatePassword pass: primaryText is the unit label, secondaryText the extra word shown
   * beside it.
   */
  public String primaryText;
  public String secondaryText;
  public boolean isSecondaryUppercase = false;
  public boolean secondaryLabelEnabled = false;

  /**
   * One measuring instance, created in onCreate before the first generatePassword call needs it.
   */
  public Zxcvbn zxcvbn;

  /**
   * The default 20 must agree with the text bindViews puts in lengthLabel; the seek bar listener
   * replaces it with progress plus 4.
   */
  public int passwordLength = 20;
  public boolean symbolsEnabled = true, numbersEnabled = true;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_generate_password);

    // zxcvbn and both strings must exist before generatePassword runs at the end of onCreate.
    zxcvbn = new Zxcvbn();
    INSTANTLY = getString(R.string.INSTANTLY_POST_FIX);
    FOREVER = getString(R.string.FOREVER_POST_FIX);
    setupToolbar();
    // bindViews must come before setupListeners and generatePassword, which both use the bound
    // views.
    bindViews();
    setupListeners();
    generatePassword();
  }

  /**
   * Toolbar ActionBar is set up
   */
  private void setupToolbar() {
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);
  }

  /**
   * Handle UI listeners
   */
  public final void setupListeners() {
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Seek bar progress 0 maps to the minimum length of 4
        passwordLength = seekBar.getProgress() + 4;
        // Progress 16, for example, gives length 20; each change shows the new length and
        // generates a fresh password at once.
        lengthLabel.setText(" " + passwordLength);
        generatePassword();
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {

      }
    });
    // Each handler updates its field, if any, and generates a new password.
    refreshButton.setOnClickListener(view -> onRefreshClick(view));
    symbolsSwitch.setOnCheckedChangeListener((button, checked) -> onSymbolsToggled(button, checked));
    numbersSwitch.setOnCheckedChangeListener((button, checked) -> onNumbersToggled(button, checked));
  }

  /**
   * Bind view to references
   */
  public final void bindViews() {
    passwordView = findViewById(R.id.password);
    seekBar = findViewById(R.id.seekBar);
    refreshButton = findViewById(R.id.refresh);
    symbolsSwitch = findViewById(R.id.symbols_switch);
    numbersSwitch = findViewById(R.id.numbers_switch);
    scoreView = findViewById(R.id.score);
    secondaryLabel = findViewById(R.id.secondary_label);
    timeUnitLabel = findViewById(R.id.time_unit_label);
    lengthLabel = findViewById(R.id.length_label);
    // Set default length
    lengthLabel.setText(" " + 20);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.menu_generate_password, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.btn_save:
        // Counts a save as a positive action for the rating prompt before returning the password.
        RateMeManager.INSTANCE.incrementDelightfulActions();
        returnGeneratedPassword();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  public final void onRefreshClick(View view) {
    generatePassword();
  }

  public final void onSymbolsToggled(CompoundButton checkbox, boolean checked) {
    symbolsEnabled = checked;
    generatePassword();
  }

  public final void onNumbersToggled(CompoundButton checkbox, boolean checked) {
    numbersEnabled = checked;
    generatePassword();
  }

  /**
   * Generates a new password and updates the strength views
   */
  public final void generatePassword() {
    // A quarter of the length (integer division) is capital letters: length 20 gives 5, 7 gives 1.
    int letterCount = passwordLength / 4;
    char[] passwordChars = PasswordGenerator
        .generatePassword(passwordLength, letterCount, numbersEnabled, symbolsEnabled);
    // The generator's char array becomes a String for display and for both strength checks.
    String password = new String(passwordChars);
    passwordView.setText(password);
    // Colors come from AppInitializer's strength class, while updateStrengthViews uses the
    // separate zxcvbn estimate.
    applyStrengthColors(AppInitializer.getStrength(password));
    updateStrengthViews(password);
  }

  /**
   * Converts zxcvbn's online no-throttling crack time (10 guesses per second) into a count in the
   * largest fitting unit and records the labels through setSecondaryInfo. Returns -1 for under one
   * second and -2 for the last branch; updateStrengthViews hides the number for both. Example:
   * 7,200 s lands in the hours band and returns 2; 63,072,000,000 s is 2,000 years, returned as 2
   * with the thousand post-fix.
   */
  public final long evaluateStrength(String password) {
    Strength strength = zxcvbn.measure(password);

    // Truncates toward zero, so 0.4 s becomes 0 and takes the instant branch; a double above
    // Long.MAX_VALUE converts to Long.MAX_VALUE.
    long crackTime = (long) strength.getCrackTimeSeconds().getOnlineNoThrottling10perSecond();
    if (crackTime < 1L) {
      // No unit label here; the instant text goes in secondary with the label flag on so
      // updateStrengthViews shows it.
      setSecondaryInfo(null, INSTANTLY, false, true);
      return -1L;
    } else if (crackTime >= 1L && crackTime < 60L) {
      // The plural form follows the truncated count, e.g. 45 s picks the seconds plural for 45.
      setSecondaryInfo(getResources().getQuantityString(R.plurals.SECONDS, (int) crackTime), null,
          false, false);
      return crackTime;
    } else if (crackTime >= 60L && crackTime < 3600L) {
      crackTime = crackTime / 60L;
      setSecondaryInfo(getResources().getQuantityString(R.plurals.MINUTES, (int) crackTime), null,
          false, false);
      return crackTime;
    } else if (crackTime >= 3600L && crackTime < 86400L) {
      crackTime = crackTime / 3600L;
      setSecondaryInfo(getResources().getQuantityString(R.plurals.HOURS, (int) crackTime), null,
          false, false);
      return crackTime;
    } else if (crackTime >= 86400L && crackTime < 31536000L) {
      crackTime = crackTime / 86400L;
      setSecondaryInfo(getResources().getQuantityString(R.plurals.DAYS, (int) crackTime), null,
          false, false);
      return crackTime;
    } else if (crackTime >= 31536000L && crackTime < 31536000000L) {
      crackTime = crackTime / 31536000L;
      setSecondaryInfo(getResources().getQuantityString(R.plurals.YEARS, (int) crackTime), null,
          false, false);
      return crackTime;
    } else if (crackTime >= 31536000000L && crackTime < 31536000000000L) {
      crackTime = crackTime / 31536000000L;
      setSecondaryInfo(getResources().getQuantityString(R.plurals.YEARS, (int) crackTime),
          getResources().getQuantityString(R.plurals.THOUSAND_POST_FIX, (int) crackTime), true,
          false);
      return crackTime;
    } else if (crackTime >= 31536000000000L && crackTime < 31536000000000000L) {
      crackTime = crackTime / 31536000000000L;
      setSecondaryInfo(getResources().getQuantityString(R.plurals.YEARS, (int) crackTime),
          getResources().getQuantityString(R.plurals.MILLION_POST_FIX, (int) crackTime), true,
          false);
      return crackTime;
    } else if (crackTime >= 31536000000000000L && crackTime < Long.MAX_VALUE) {
      crackTime = crackTime / 31536000000000000L;
      setSecondaryInfo(getResources().getQuantityString(R.plurals.YEARS, (int) crackTime),
          getResources().getQuantityString(R.plurals.BILLION_POST_FIX, (int) crackTime), true,
          false);
      return crackTime;
    } else {
      // Reached only when crackTime equals Long.MAX_VALUE, since every smaller value, negatives
      // included, matched a branch above.
      setSecondaryInfo(null, FOREVER, true, false);
      return -2L;
    }
  }

  /**
   * Background and score text take the strength color; weak passwords get a dedicated text color,
   * all others white.
   */
  public final void applyStrengthColors(PasswordStrength strength) {
    passwordView.setBackgroundColor(strength.getColor(this));
    if (PasswordStrength.WEAK.matches(strength)) {
      passwordView.setTextColor(IconUtils.getColorById(this, R.color.weakPasswordText));
    } else {
      passwordView.setTextColor(IconUtils.getColorById(this, R.color.whiteColor));
    }
    scoreView.setTextColor(strength.getColor(this));
  }

  public final void setSecondaryInfo(String primary, String secondary, boolean uppercase,
      boolean secondaryLabelEnabled) {
    // Only stores values; nothing on screen changes until updateStrengthViews reads them.
    primaryText = primary;
    secondaryText = secondary;
    setSecondaryUppercase(uppercase);
    setSecondaryLabelEnabled(secondaryLabelEnabled);
  }

  /**
   * Runs evaluateStrength first so the secondary fields are current. For the -1 and -2 sentinels
   * the score and unit label are hidden; primaryText is null then, so the label keeps its old text
   * while hidden.
   */
  public final void updateStrengthViews(String password) {
    long score = evaluateStrength(password);
    if (score == -1 || score == -2) {
      scoreView.setVisibility(View.GONE);
      timeUnitLabel.setVisibility(View.GONE);
    } else {
      if (scoreView.getVisibility() == View.GONE) {
        scoreView.setVisibility(View.VISIBLE);
      }

      if (timeUnitLabel.getVisibility() == View.GONE) {
        timeUnitLabel.setVisibility(View.VISIBLE);
      }

      scoreView.setText(String.valueOf(score));
    }

    if (primaryText != null && (!primaryText.equals(FOREVER) || !primaryText.equals(INSTANTLY))) {
      timeUnitLabel.setText(primaryText);
    }

    // Secondary text is shown uppercased when either flag is set; in the seconds-to-years bands it
    // is null, so the label is hidden.
    if (secondaryText != null && (isSecondaryUppercase() || isSecondaryLabelEnabled())) {
      secondaryLabel.setVisibility(View.VISIBLE);
      secondaryLabel.setText(secondaryText.toUpperCase());
    } else {
      secondaryLabel.setVisibility(View.GONE);
    }
  }

  /**
   * Will return generated and selected password to caller
   */
  public final void returnGeneratedPassword() {
    Tracking.trackPasswordGenerated("custom", symbolsEnabled, numbersEnabled,
        Tracking.OccurrenceContext.PWM);
    // Returns what the view shows, which is always the last generated password.
    String newPassword = passwordView.getText().toString();
    Intent result = new Intent();
    result.putExtra("new password", newPassword);
    setResult(RESULT_OK, result);
    // Marks the exit as in-app so the caller's resume skips the lock check, which isLockNeeded
    // bases on this flag.
    setLaunchingExternal(true);
    finish();
  }

  @Override
  public boolean onSupportNavigateUp() {
    // Back navigation from the toolbar's up arrow goes through onBackPressed, which the lock base
    // also overrides.
    onBackPressed();
    return super.onSupportNavigateUp();
  }

  public boolean isSecondaryLabelEnabled() {
    return this.secondaryLabelEnabled;
  }

  public void setSecondaryLabelEnabled(boolean secondaryLabelEnabled) {
    this.secondaryLabelEnabled = secondaryLabelEnabled;
  }

  public boolean isSecondaryUppercase() {
    return this.isSecondaryUppercase;
  }

  public void setSecondaryUppercase(boolean secondaryUppercase) {
    this.isSecondaryUppercase = secondaryUppercase;
  }
}
