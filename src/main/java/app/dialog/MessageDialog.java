/*
 * Shows a dialog with an icon, an optional title and description, optional custom content and up
 * to three buttons, all read from public fields that are set before the fragment is shown, often
 * through the nested Builder. onCreate applies the cancelable flag, the no-title style and
 * instance retention. onCreateView inflates dialog_layout, makes the window background
 * transparent, optionally stops dimming, and then calls populateView, which in turn calls
 * setupButtons to put the button views into their slots. Button slots route clicks to onClick,
 * which picks a listener by view id and dismisses unless the id is registered in
 * itemClickListeners or is cb_dialog.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.brarilia.common.R;

/**
 * Default dialog class
 */
public class MessageDialog extends DialogFragment implements View.OnClickListener,
		ExpandableListView.OnGroupExpandListener {

    /**
     * Shared by every instance and used by populateView only when the instance field icon is null.
     */
    @DrawableRes
    public static int defaultIcon = R.drawable.icon;
    /**
     * Color resource id, where 0 means unset; setupButtons applies it only to the positive
     * button's text.
     */
    @ColorRes
    public int textColor;
    public CharSequence description;
    public CharSequence title;
    public Drawable icon;
    public View.OnClickListener positiveListener;
    public View.OnClickListener negativeListener;
    public View.OnClickListener middleListener;
    public View negativeButton, positiveButton, middleButton;
    public ExpandableListView expandableList;
    public LinearLayout customContent;
    // custom listeners that can be registered for each of the dialog's items, e.g. cb_dialog
    public SparseArray<View.OnClickListener> itemClickListeners;
    /**
     * Passed to setGravity on the description; it stays 0 unless setDescription is called, and
     * Builder.setDescription passes Gravity.CENTER.
     */
    public int gravity;
    public boolean dimBehind = true;
    public boolean cancelable = true;
    /**
     * When true, setupButtons is skipped entirely, so the negative and middle buttons are never
     * attached either.
     */
    public boolean hidePositive = false;
    public boolean showDivider;
    public DialogInterface.OnDismissListener dismissListener;

    /**
     * Sets the icon that is displayed in all dialogs.
     *
     * @param icon The icon
     */
    public static void setDefaultIcon(@DrawableRes int icon) {
        // Static, so it changes the fallback icon for every dialog populated after this call.
        MessageDialog.defaultIcon = icon;
    }

    /**
     * With text, a nonzero icon is drawn left of the text; without text and with a nonzero icon,
     * only btn_icon shows and btn_text is hidden; with neither, the inflated layout is returned
     * unchanged.
     */
    public final View createButton(Context context, CharSequence text, int icon) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View btn = inflater.inflate(R.layout.dialog_btn, null, false);
        if (!TextUtils.isEmpty(text)) {
            TextView btnText = btn.findViewById(R.id.btn_text);
            btnText.setText(text);
            if (icon != 0) {
                btnText.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
            }
        } else {
            if (icon != 0) {
                ImageView i = btn.findViewById(R.id.btn_icon);
                i.setImageResource(icon);
                i.setVisibility(View.VISIBLE);

                btn.findViewById(R.id.btn_text).setVisibility(View.GONE);
            }
        }

        return btn;
    }

    public final void populateView(View root) {
        ImageView dialogIcon = root.findViewById(R.id.icon);
        TextView dialogTitle = root.findViewById(R.id.title);
        TextView dialogDescription = root.findViewById(R.id.desc);

        // Title and description below are made visible only when non-empty; otherwise their views
        // keep whatever visibility the layout gives them.
        if (icon != null) {
            dialogIcon.setImageDrawable(icon);
        } else {
            dialogIcon.setImageResource(defaultIcon);
        }

        if (!TextUtils.isEmpty(title)) {
            dialogTitle.setText(title);
            dialogTitle.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(description)) {
            dialogDescription.setText(description);
            dialogDescription.setGravity(gravity);
            dialogDescription.setVisibility(View.VISIBLE);
        }

        if (showDivider)
            root.findViewById(R.id.content_divider).setVisibility(View.VISIBLE);

        if (customContent != null) {
            ViewGroup layout = root.findViewById(R.id.ll_custom_content);

            layout.setVisibility(View.VISIBLE);
            // addView fails if the child already has a parent, and retained views may still sit in
            // a layout from an earlier onCreateView, so the old parent must release them first.
            detachFromParent(customContent);
            layout.addView(customContent);
        }

        if (!hidePositive) {
            setupButtons(root);
        } else {
            root.findViewById(R.id.btn_positive).setVisibility(View.GONE);
        }
    }

    /**
     * Each slot is cast to ViewGroup, so btn_positive, btn_negative and btn_middle must be
     * ViewGroups in the layout; button views are nested inside them.
     */
    public final void setupButtons(View root) {

        View btn = root.findViewById(R.id.btn_positive);

        // The created default is stored in the field, so later populateView calls reuse the same
        // view instead of creating another one.
        if (positiveButton == null) {//default button
            positiveButton = createButton(getActivity(), getString(R.string.ok), 0);
        }
        detachFromParent(positiveButton);
        ((ViewGroup) btn).addView(positiveButton);

        // The listener goes on the slot, not the inner button, so onClick sees the slot's id and
        // not the inflated button's id.
        btn.setOnClickListener(this);

        // Searches the slot and its descendants, which now include the added button view, so it
        // can find that button's btn_text.
        TextView txtV = btn.findViewById(R.id.btn_text);
        // if a color was set
        if (textColor != 0) {
            txtV.setTextColor(getResources().getColor(textColor));
        } else {
            // more than one button and no color was set
            if (negativeButton != null || middleButton != null) {
                txtV.setTextColor(getResources().getColor(R.color.dialog_btn_text_green));
            }
        }

        if (negativeButton != null) {
            btn = root.findViewById(R.id.btn_negative);
            detachFromParent(negativeButton);
            ((ViewGroup) btn).addView(negativeButton);
            btn.setOnClickListener(this);
            btn.setVisibility(View.VISIBLE);
            root.findViewById(R.id.btn_divider1).setVisibility(View.VISIBLE);
        }

        if (middleButton != null) {
            btn = root.findViewById(R.id.btn_middle);
            detachFromParent(middleButton);
            ((ViewGroup) btn).addView(middleButton);
            btn.setOnClickListener(this);
            btn.setVisibility(View.VISIBLE);
            root.findViewById(R.id.btn_divider2).setVisibility(View.VISIBLE);
        }
    }

    private static void detachFromParent(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public void setDescription(CharSequence description, int gravity) {
        this.description = description;
        this.gravity = gravity;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    /**
     * Positive, negative and middle slots call their listener and then dismiss; cb_dialog never
     * dismisses; any other id dismisses unless it is a key in itemClickListeners.
     */
    @Override
    public void onClick(View v) {
        boolean dismiss = true;
        int id = v.getId();

        if (id == R.id.btn_positive) {
            if (positiveListener != null) {
                positiveListener.onClick(v);
            }
        } else if (id == R.id.btn_negative) {
            if (negativeListener != null) {
                negativeListener.onClick(v);
            }
        } else if (id == R.id.btn_middle) {
            if (middleListener != null) {
                middleListener.onClick(v);
            }
        } else if (id == R.id.cb_dialog) {
            dismiss = false;
            if (itemClickListeners != null) {
                View.OnClickListener listener = itemClickListeners.get(v.getId(), null);
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        }

        //Dialog's item with click events
        if (itemClickListeners != null && id != R.id.cb_dialog) {
            // This also covers the three slot ids: if btn_positive is a key here, positiveListener
            // runs, then the item listener runs, and the dialog stays open. A key mapped to null
            // still blocks the dismiss.
            if (itemClickListeners.indexOfKey(v.getId()) >= 0) {
                dismiss = false;
                View.OnClickListener listener = itemClickListeners.get(v.getId(), null);
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        }

        if (dismiss)
            dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // cancelable is read only here, so changing it after onCreate has no effect on the current
        // dialog.
        super.setCancelable(cancelable);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogNoTitle);
        // Retention keeps the fields, listeners and button views across configuration changes,
        // which is why populateView detaches views before adding them.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_layout, container, false);

        Window w = getDialog().getWindow();
        // The transparent window lets the layout's own background and shape show without the
        // default frame.
        w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        if (!dimBehind) {
            w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        populateView(root);

        return root;
    }

    @Override
    public void onDestroyView() {
        // With a null dismiss message, the dialog closing during super.onDestroyView does not
        // deliver its dismiss callback, so recreating a retained fragment is not treated as the
        // user closing it.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);

        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Runs after the fragment's own dismissal handling in super.onDismiss.
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        // Keeps at most one group open: expanding group 2 of 4 collapses groups 0, 1 and 3.
        // Collapsing a group that is already closed does nothing.
        if (expandableList != null) {
            for (int i = 0; i < expandableList.getExpandableListAdapter().getGroupCount(); i++) {
                if (i != groupPosition) {
                    expandableList.collapseGroup(i);
                }
            }
        }
    }

    @Override
    public void setCancelable(boolean cancelable) {
        // Does not call super; the value only takes effect when onCreate passes it to
        // super.setCancelable.
        this.cancelable = cancelable;
    }

    /**
     * One MessageDialog is created with the Builder, each setter changes that same object, and
     * build returns it, so repeated build calls return the same instance.
     */
    public static class Builder {

        public final MessageDialog dialog = new MessageDialog();
        public Context context;

        public Builder(FragmentActivity ctx) {
            this.context = ctx;
        }

        public MessageDialog build() {
            return dialog;
        }

        public Builder setDescription(CharSequence description) {
            // Uses centered gravity by default; call setDescriptionWithGravity to choose another.
            return setDescriptionWithGravity(description, Gravity.CENTER);
        }

        public Builder setDescriptionWithGravity(CharSequence description, int gravity) {
            dialog.setDescription(description, gravity);

            return this;
        }

        /**
         * Set dialog title
         */
        public Builder setTitle(CharSequence title) {
            dialog.setTitle(title);

            return this;
        }
    }


}
