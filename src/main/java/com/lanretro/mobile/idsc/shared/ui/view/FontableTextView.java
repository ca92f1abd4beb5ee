/*
 * A text view created from layout XML that applies the fonttype font from its attributes and then
 * adjusts its text direction. In a right-to-left layout, password fields are aligned to the end
 * edge. A field counts as a password only when its input type exactly equals one of two flag
 * combinations.
 */
package com.lanretro.mobile.idsc.shared.ui.view;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.lanretro.mobile.idsc.shared.util.UiUtil;
import com.lanretro.mobile.idsc.shared.util.Utils;
import com.lanretro.mobile.safebrowser.sharedUtils.R;

/**
 * Android text view that uses embedded custom font.
 */
public class FontableTextView extends TextView {
	public FontableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		UiUtil.setCustomFont(this, context, attrs, R.styleable.com_lanretro_mobile_idsc_shared_ui_view_FontableTextView,
				R.styleable.com_lanretro_mobile_idsc_shared_ui_view_FontableTextView_fonttype);
		
		// This runs after the font is set, so the view's input type from XML is already in place
		// when the password checks read it.
		applyDirection(context);
	}
	
	/**
	 * The check is an exact equality, so TYPE_CLASS_PHONE with any flag other than
	 * TYPE_TEXT_FLAG_NO_SUGGESTIONS added returns false.
	 */
	public final boolean isNumberPassword() {
		return (getInputType() == (InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS));
	}
	
	/**
	 * Like the number check, this needs exactly TYPE_CLASS_TEXT plus TYPE_TEXT_VARIATION_PASSWORD,
	 * with no other variation or flag.
	 */
	public final boolean isTextPassword() {
		return (getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
	}
	
	/*Apply number direction*/
	public final void applyDirection(Context context) {
		// Locale direction applies to every instance, whatever its layout direction.
		setTextDirection(View.TEXT_DIRECTION_LOCALE);
		
		if(Utils.isRTLLayout(context)) {
			// In a right-to-left layout, only the two exact password input types get end-aligned,
			// vertically centred gravity; other fields keep their gravity.
			if (isNumberPassword() || isTextPassword()) {
				setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
			}
		}
	}
}
