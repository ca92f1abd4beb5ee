package com.brarilia.oauth2.model.listener;


/** Callbacks for a reCAPTCHA check: the token, or the HTTP response code of the failure. */
public interface ReCaptchaListener {
    void onCaptchaSuccess(String reCaptchaToken);
    void onCaptchaError(int responseCode);
}
