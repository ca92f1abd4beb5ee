/*
 * Binds UpgradeActivity's buy button and price text by id, and routes clicks on the button through
 * a debouncing listener to buttonClick. unbind clears both fields and the listener, and throws if
 * it is called twice.
 */
package com.brarilia.passwordmanager.activities;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brarilia.passwordmanager.R;

public class UpgradeActivity_ViewBinding implements Unbinder {
  private UpgradeActivity target;

  /**
   * Kept so unbind can remove the button's listener after target.iabButton has been nulled.
   */
  private View buyButton;

  public UpgradeActivity_ViewBinding(final UpgradeActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.iab_but_buy_wallet, "field 'iabButton' and method 'buttonClick'");
    target.iabButton = Utils.castView(view, R.id.iab_but_buy_wallet, "field 'iabButton'", Button.class);
    buyButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.buttonClick(clicked);
      }
    });
    target.priceTv = Utils.findRequiredViewAsType(source, R.id.iab_price_tv, "field 'priceTv'", TextView.class);
  }

  @Override
  public void unbind() {
    UpgradeActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.iabButton = null;
    target.priceTv = null;

    buyButton.setOnClickListener(null);
    buyButton = null;
  }
}
