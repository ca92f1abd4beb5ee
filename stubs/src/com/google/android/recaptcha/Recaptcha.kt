// Stand-in for reCAPTCHA for Android (com.google.android.recaptcha), an anti-abuse sign-in service
// that can't be had here: a plain stand-in that lets the code run. A client is given for any site
// key, and every execute answers with a fresh random token.
package com.google.android.recaptcha

import android.app.Application
import java.util.UUID

object Recaptcha {
    suspend fun getClient(application: Application, siteKey: String): Result<RecaptchaClient> =
        Result.success(SiteClient(siteKey))
}

interface RecaptchaClient {
    suspend fun execute(action: RecaptchaAction): Result<String>
}

class RecaptchaAction private constructor(val action: String) {
    companion object {
        @JvmField
        val LOGIN = RecaptchaAction("login")
    }
}

private class SiteClient(private val siteKey: String) : RecaptchaClient {
    override suspend fun execute(action: RecaptchaAction): Result<String> =
        Result.success("$siteKey.${action.action}.${UUID.randomUUID()}")
}
