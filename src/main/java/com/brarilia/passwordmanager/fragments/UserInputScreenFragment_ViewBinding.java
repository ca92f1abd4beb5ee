/*
 * Wires a UserInputScreenFragment to the views of its layout. The constructor looks up each
 * required view by id under the source view and stores it in the fragment's fields. It also gives
 * four views a debounced click listener that forwards to the fragment's buttonClick. unbind undoes
 * this: it nulls the fragment's view fields, detaches the listeners and drops the held views. It
 * works once per binding, and a second call throws.
 */
package com.brarilia.passwordmanager.fragments;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brarilia.passwordmanager.R;
import com.brarilia.passwordmanager.ui.PasswordStrengthIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class UserInputScreenFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; unbind sets it to null, and that null is how a second
   * unbind is detected.
   */
  public UserInputScreenFragment target;

  /**
   * This view and the three below are kept only so unbind can remove their click listeners.
   */
  public View continueBtnView;

  public View logoutBtnView;

  public View cancelBtnView;

  public View tutorialView;

  @UiThread
  public UserInputScreenFragment_ViewBinding(final UserInputScreenFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if no view with this id exists under source or if the view is
    // not a TextView. The quoted description names the field in that error.
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    target.mDescription = Utils.findRequiredViewAsType(source, R.id.description, "field 'mDescription'", TextView.class);
    target.mEditText = Utils.findRequiredViewAsType(source, R.id.edit_text, "field 'mEditText'", TextInputEditText.class);
    target.userInfoLayout = Utils.findRequiredViewAsType(source, R.id.user_info_layout, "field 'userInfoLayout'", LinearLayout.class);
    target.loggedinAsTextView = Utils.findRequiredViewAsType(source, R.id.logged_in_as_beginning_text_view, "field 'loggedinAsTextView'", TextView.class);
    // The view is looked up once and reused, so the same instance becomes the fragment field and
    // carries the click listener.
    view = Utils.findRequiredView(source, R.id.continueBtn, "field 'continueBtn' and method 'buttonClick'");
    target.continueBtn = Utils.castView(view, R.id.continueBtn, "field 'continueBtn'", TextView.class);
    continueBtnView = view;
    // All four listeners call the same buttonClick with the clicked view, so the fragment must
    // tell the buttons apart by that view. The debouncing listener drops a rapid repeat click.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.buttonClick(clicked);
      }
    });
    target.secondaryPasswordLayout = Utils.findRequiredViewAsType(source, R.id.secondaryPasswordLayout, "field 'secondaryPasswordLayout'", TextInputLayout.class);
    view = Utils.findRequiredView(source, R.id.logoutBtn, "field 'logoutBtn' and method 'buttonClick'");
    target.logoutBtn = Utils.castView(view, R.id.logoutBtn, "field 'logoutBtn'", TextView.class);
    logoutBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.buttonClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.cancel_btn, "field 'cancelBtn' and method 'buttonClick'");
    target.cancelBtn = Utils.castView(view, R.id.cancel_btn, "field 'cancelBtn'", TextView.class);
    cancelBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.buttonClick(clicked);
      }
    });
    target.passwordStrengthIndicator = Utils.findRequiredViewAsType(source, R.id.password_strength_indicator, "field 'passwordStrengthIndicator'", PasswordStrengthIndicator.class);
    // rootView and header are bound as plain View, so no type check is made for them.
    target.rootView = Utils.findRequiredView(source, R.id.rootView, "field 'rootView'");
    target.header = Utils.findRequiredView(source, R.id.header, "field 'header'");
    target.forgotMPContainer = Utils.findRequiredViewAsType(source, R.id.forgot_mp_container, "field 'forgotMPContainer'", LinearLayout.class);
    // The tutorial view is bound only for its click; the fragment gets no field for it, and
    // tutorialView is the only reference to it.
    view = Utils.findRequiredView(source, R.id.tutorialTv, "method 'buttonClick'");
    tutorialView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.buttonClick(clicked);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    UserInputScreenFragment target = this.target;
    // Guards against a double unbind: the first call has already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before the fields are nulled, so the binding stops pointing at the
    // fragment even if a later step throws.
    this.target = null;

    target.mTitle = null;
    target.mDescription = null;
    target.mEditText = null;
    target.userInfoLayout = null;
    target.loggedinAsTextView = null;
    target.continueBtn = null;
    target.secondaryPasswordLayout = null;
    target.logoutBtn = null;
    target.cancelBtn = null;
    target.passwordStrengthIndicator = null;
    target.rootView = null;
    target.header = null;
    target.forgotMPContainer = null;

    // Removing the listeners stops each view from keeping the fragment reachable through the
    // anonymous listener that captured target.
    continueBtnView.setOnClickListener(null);
    continueBtnView = null;
    logoutBtnView.setOnClickListener(null);
    logoutBtnView = null;
    cancelBtnView.setOnClickListener(null);
    cancelBtnView = null;
    tutorialView.setOnClickListener(null);
    tutorialView = null;
  }
}
