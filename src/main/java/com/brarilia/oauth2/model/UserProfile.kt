/*
 * Holds a user's profile fields parsed from a JSON:API-style response and can render a fallback
 * avatar from the user's initials. The constructor parses at once. picture() draws the text from
 * generatePictureText onto a colored square, encodes it as PNG bytes and keeps the result in
 * userPicture.
 */
package com.brarilia.oauth2.model

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.text.TextUtils
import androidx.annotation.FontRes
import androidx.core.content.res.ResourcesCompat
import com.brarilia.common.GSONModel
import com.brarilia.common.R
import java.io.ByteArrayOutputStream
import org.json.JSONException
import org.json.JSONObject

class UserProfile : GSONModel {
    var id = ""
    var firstName = ""
    var lastName = ""
    var email = ""
    var gdprConsentDate = ""
    var gdprConfirmDate = ""
    var optin = ""
    private lateinit var userPicture: ByteArray

    constructor(json: String) {
        parseJson(json)
    }

    /**
     * Generates a picture with the initials of the name and/or email

     * @return image in byte array
     */
    private fun generateGenericPicture(context: Context, @FontRes fontId: Int? = null): ByteArray {
        val pictureText = generatePictureText(firstName, lastName, email)
        val size = 196
        val textSize = 96f
        // RGB_565 has no alpha channel, which suits the fully opaque background fill.
        val bitmap = Bitmap.createBitmap(size, size,
                Bitmap.Config.RGB_565)
        val canvas = Canvas(bitmap)
        canvas.drawColor(context.resources.getColor(R.color.profile_pic_color))

        // initialize the canvas
        val paint = Paint()
        paint.isAntiAlias = true
        paint.color = Color.WHITE
        paint.textSize = textSize
        // Without a font resource the paint's default typeface is used and no bold style is
        // applied.
        if (fontId != null) {
            val typeface = ResourcesCompat.getFont(context, fontId)
            paint.typeface = Typeface.create(typeface, Typeface.BOLD)
        }

        // get the bounds of the text, it will help to center the initials
        val bounds = Rect()
        paint.getTextBounds(pictureText, 0, pictureText.length, bounds)
        // Text bounds are measured from the baseline origin, so subtracting their center from the
        // bitmap center centers the glyphs: with a bounds center of (40, -35), the text is drawn
        // at x = 98 - 40 = 58, y = 98 + 35 = 133.
        canvas.drawText(pictureText, size / 2f - bounds.exactCenterX(), size / 2f - bounds.exactCenterY(), paint)
        val byteArrayOutputStream = ByteArrayOutputStream()
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
        val byteArray = byteArrayOutputStream.toByteArray()
        byteArrayOutputStream.close()
        return byteArray
    }

    @Throws(JSONException::class)
    private fun parseJson(json: String) {
        // An empty string leaves every field at its empty default; any other input must contain
        // data.attributes with first_name, last_name and email, or a JSONException is thrown.
        if (json.isEmpty()) {
            return
        }
        val user = JSONObject(json)
        val data = user.getJSONObject("data")
        val attributes = data.getJSONObject("attributes")
        id = data.getString("id")
        // The GDPR and optin keys are optional: a missing key keeps the empty default, and a JSON
        // null, read back as the text "null", is stored as an empty string.
        if (attributes.has("gdpr_consent")) {
            val gdprConsent = attributes.getString("gdpr_consent")
            gdprConsentDate = if (gdprConsent == null || gdprConsent == "null") "" else gdprConsent
        }
        if (attributes.has("gdpr_confirm")) {
            val gdprConfirm = attributes.getString("gdpr_confirm")
            gdprConfirmDate = if (gdprConfirm == null || gdprConfirm == "null") "" else gdprConfirm

        }
        if (attributes.has("optin")) {
            val optin = attributes.getString("optin")
            this.optin = if (optin == null || optin == "null") "" else optin
        }
        var firstName = attributes.getString("first_name")
        if ("null" == firstName) firstName = ""

        var lastName = attributes.getString("last_name")
        if ("null" == lastName) lastName = ""

        this.firstName = firstName
        this.lastName = lastName
        email = attributes.getString("email").let { if ("null" == it) "" else it }
    }

    /**
     * Defines a method to get a generic picture ( one with the initials )
     * @param fontId font resource id
     */
    fun picture(context: Context, @FontRes fontId: Int? = null): ByteArray {
        // The picture is redrawn on every call, so a changed name or font takes effect each time.
        userPicture = generateGenericPicture(context, fontId)
        return userPicture
    }

    internal fun generatePictureText(firstName: String, lastName: String, email: String): String {
        var pictureText = ""
        if (!TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
            pictureText = firstName.substring(0, Math.min(2, firstName.length))
        } else if (TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName)) {
            pictureText = lastName.substring(0, Math.min(2, lastName.length))
        } else if (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName)) {
            pictureText = firstName.substring(0, 1) + lastName.substring(0, 1)
        } else if (!TextUtils.isEmpty(email)) {
            if (email.contains("@")) {
                pictureText = email.substring(0, Math.min(2, email.indexOf('@')))
            } else {
                pictureText = email.substring(0, Math.min(2, email.length))
            }
        }
        return pictureText.toUpperCase()
    }
}
