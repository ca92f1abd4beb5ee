/*
 * A button created from layout XML that passes its attributes to UiUtil.setCustomFont, along with
 * its own styleable array and the index of its fonttype attribute.
 */
package com.lanretro.mobile.idsc.shared.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.lanretro.mobile.idsc.shared.util.UiUtil;
import com.lanretro.mobile.safebrowser.sharedUtils.R;

/**
 * Android button that uses custom font.
 */
public class FontableButton extends Button {
	public FontableButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The styleable array and the index must both name FontableButton's declaration, so that
		// fonttype is read from this view's own attribute set.
		UiUtil.setCustomFont(this, context, attrs, R.styleable.com_lanretro_mobile_idsc_shared_ui_view_FontableButton, 
				R.styleable.com_lanretro_mobile_idsc_shared_ui_view_FontableButton_fonttype);
	}
}
