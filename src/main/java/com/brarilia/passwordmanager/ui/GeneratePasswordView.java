/*
 * A FrameLayout that generates a password from a length slider and two option checkboxes, shows it
 * in a text field with a strength label, and toggles masking. Its view fields are filled by
 * GeneratePasswordView_ViewBinding, whose click listeners call onClick, which dispatches by view
 * id. generatePassword copies the current control values into passwordLength, includeNumbers and
 * includeSpecialChars, then generates, displays and rates the password. setPassword works the
 * other way, pushing a supplied password's length into the slider.
 */
package com.brarilia.passwordmanager.ui;

import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.brarilia.passwordmanager.R;
import com.brarilia.passwordmanager.tracking.Tracking;
import com.brarilia.passwordmanager.utils.passwordUtils.PasswordStrength;
import app.password.PasswordGenerator;
import com.brarilia.passwordmanager.utils.passwordtools.PasswordStrengthEvaluator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class GeneratePasswordView extends FrameLayout implements View.OnClickListener {

    @BindView(R.id.tv_password_strength)
    public TextView tvPassStrength;
    @BindView(R.id.password_input_text_layout)
    public TextInputLayout passwordInputLayout;
    @BindView(R.id.et_password)
    public TextInputEditText etPassword;
    @BindView(R.id.generate_pass_layout)
    public View generatePassLayout;
    @BindView(R.id.tv_password_length)
    public TextView tvPasswordLength;
    @BindView(R.id.seek_bar)
    public SeekBar seekBar;
    @BindView(R.id.cb_special_char)
    public CheckBox cbSpecialChar;
    @BindView(R.id.cb_numbers)
    public CheckBox cbNumbers;

    public String generatedPassword;
    /**
     * passwordMasked is the state the next eye-icon click will apply, not the state on screen.
     * usesCustomSettings is read only to pick the tracking label.
     */
    public boolean passwordMasked, usesCustomSettings;
    /**
     * These and passwordLength hold the last control values read, and are reused when a control is
     * not bound.
     */
    public boolean includeSpecialChars, includeNumbers;
    public int passwordLength;
    public GeneratePasswordListener listener;

    protected GeneratePasswordView() {
        super(null);
    }

    public interface GeneratePasswordListener {
    }

    public void setListener(GeneratePasswordListener listener) {
        this.listener = listener;
    }

    public void setOccurrenceContext(Tracking.OccurrenceContext context) {
    }

    @OnClick({R.id.copy_icon, R.id.eye_icon, R.id.btn_generate_pass})
    @Override
    public void onClick(View v) {
        // Ids other than the three cases fall through the switch and are ignored.
        switch (v.getId()) {
            case R.id.copy_icon:
                // always fails with a NullPointerException
                throw null;
            case R.id.eye_icon:
                // Trace from false: the text is shown unmasked and the field is set to false, then
                // flipped to true. The next click masks the text and leaves the field false. So
                // each click toggles the display.
                setPasswordMasked(passwordMasked);
                passwordMasked = !passwordMasked;
                break;
            case R.id.btn_generate_pass:
                // This runs before generatePassword reads the checkboxes, so the reported flags
                // are the values stored by the previous generation.
                Tracking.trackPasswordGenerated(usesCustomSettings? "custom": "default",
                        includeNumbers, includeSpecialChars,
                        Tracking.OccurrenceContext.PWM);

                generatePassword();
                break;
        }
    }

    private void setPasswordMasked(boolean passwordMasked) {
        if (passwordMasked) {
            etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            etPassword.setTransformationMethod(null);
        }

        this.passwordMasked = passwordMasked;
        // Moves the cursor to the end of the text after the transformation changes.
        etPassword.setSelection(etPassword.length());
    }

    public final void generatePassword() {
        if (seekBar != null) {
            passwordLength = seekBar.getProgress();
        }
        if (cbNumbers != null) {
            includeNumbers = cbNumbers.isChecked();
        }
        if (cbSpecialChar != null) {
            includeSpecialChars = cbSpecialChar.isChecked();
        }
        // The second argument is the integer quarter of the length: 16 gives 4, 10 gives 2, and
        // any length below 4 gives 0.
        char[] pass = PasswordGenerator.generatePassword(passwordLength, passwordLength / 4, includeNumbers, includeSpecialChars);
        // Clears any error left on the input layout before the new password is shown.
        passwordInputLayout.setErrorEnabled(false);
        passwordInputLayout.setError("");

        generatedPassword = new String(pass);
        etPassword.setText(generatedPassword);
        // The strength is computed from the generated text and drives both the label's colour and
        // its wording.
        setPasswordStrengthColor(PasswordStrengthEvaluator.evaluate(generatedPassword));

        if (generatePassLayout.getVisibility() != View.VISIBLE) {
            generatePassLayout.setVisibility(VISIBLE);
            // always fails with a NullPointerException
            throw null;
        }
    }

    public String getPassword() {
        // Returns what the field currently holds, which may differ from generatedPassword if the
        // user edited it or setPassword was called.
        return etPassword.getText().toString();
    }

    private void setPasswordStrengthColor(PasswordStrength strength) {
        tvPassStrength.setTextColor(strength.getColor(getContext()));
        tvPassStrength.setText(strength.getLabel(getContext()));
        tvPassStrength.setVisibility(VISIBLE);
    }

    public void setPassword(String passw) {
        etPassword.setText(passw);
        // The length used is at least 10: a 3-character password gives 10, and a 14-character one
        // gives 14. passw must be non-null.
        int length = Math.max(passw.length(), 10);
        passwordLength = length;
        if (seekBar != null) {
            // SeekBar clamps the progress to its maximum, so a longer password can leave
            // passwordLength above what the slider shows.
            seekBar.setProgress(length);
        }
    }
}
