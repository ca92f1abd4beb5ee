/*
 * Binds a GeneratePasswordView's fields to the views found under a source view. Clicks on the eye
 * icon, the generate button and the copy icon go to the view's onClick through debounced
 * listeners. unbind nulls the fields, removes those three listeners and throws if called a second
 * time.
 */
package com.brarilia.passwordmanager.ui;

import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brarilia.passwordmanager.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class GeneratePasswordView_ViewBinding implements Unbinder {
  /**
   * Non-null until unbind, which sets it to null; that null is how a repeated unbind is detected.
   */
  public GeneratePasswordView target;

  /**
   * GeneratePasswordView has no fields for these three clickable views, so they are kept here only
   * for unbind to detach.
   */
  public View eyeIconView;

  public View generateButtonView;

  public View copyIconView;

  @UiThread
  public GeneratePasswordView_ViewBinding(final GeneratePasswordView target, View source) {
    this.target = target;

    View view;
    target.tvPassStrength = Utils.findRequiredViewAsType(source, R.id.tv_password_strength, "field 'tvPassStrength'", TextView.class);
    target.passwordInputLayout = Utils.findRequiredViewAsType(source, R.id.password_input_text_layout, "field 'passwordInputLayout'", TextInputLayout.class);
    target.etPassword = Utils.findRequiredViewAsType(source, R.id.et_password, "field 'etPassword'", TextInputEditText.class);
    // Each of the three clickable views forwards to the same onClick, which tells them apart by
    // id.
    view = Utils.findRequiredView(source, R.id.eye_icon, "field 'eyeIcon' and method 'onClick'");
    eyeIconView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_generate_pass, "field 'btnGeneratePass' and method 'onClick'");
    // The cast result is not stored; the call only checks that the generate button is a TextView
    // and throws if it is not.
    Utils.castView(view, R.id.btn_generate_pass, "field 'btnGeneratePass'", TextView.class);
    generateButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.copy_icon, "field 'copyIcon' and method 'onClick'");
    copyIconView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    // Bound as a plain View, so no type check is made.
    target.generatePassLayout = Utils.findRequiredView(source, R.id.generate_pass_layout, "field 'generatePassLayout'");
    target.tvPasswordLength = Utils.findRequiredViewAsType(source, R.id.tv_password_length, "field 'tvPasswordLength'", TextView.class);
    // Because these are required, a bound view always has them non-null; the null checks in
    // generatePassword matter only when it runs without this binding.
    target.seekBar = Utils.findRequiredViewAsType(source, R.id.seek_bar, "field 'seekBar'", SeekBar.class);
    target.cbSpecialChar = Utils.findRequiredViewAsType(source, R.id.cb_special_char, "field 'cbSpecialChar'", CheckBox.class);
    target.cbNumbers = Utils.findRequiredViewAsType(source, R.id.cb_numbers, "field 'cbNumbers'", CheckBox.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GeneratePasswordView target = this.target;
    // The first unbind has already set target to null, so a second call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvPassStrength = null;
    target.passwordInputLayout = null;
    target.etPassword = null;
    target.generatePassLayout = null;
    target.tvPasswordLength = null;
    target.seekBar = null;
    target.cbSpecialChar = null;
    target.cbNumbers = null;

    // Detaching the listeners stops the three views from keeping the GeneratePasswordView
    // reachable through the captured target.
    eyeIconView.setOnClickListener(null);
    eyeIconView = null;
    generateButtonView.setOnClickListener(null);
    generateButtonView = null;
    copyIconView.setOnClickListener(null);
    copyIconView = null;
  }
}
