package com.brarilia.passwordmanager.activities

import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.TextView
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.licensing.LicensingHelper
import com.brarilia.passwordmanager.licensing.LicensingTracking
import util.HtmlUtils

class AboutActivity : LockAppCompatActivity() {

    companion object {
        private val TAG = AboutActivity::class.java.simpleName

        // Subtracted from the package version code before it is shown
        const val VERSION_CODE_BASE: Int = 7000000
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            findViewById<TextView>(R.id.versionName).text = getString(
                R.string.about_version_number, packageInfo.versionName,
                ((if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) packageInfo.versionCode else packageInfo.longVersionCode.toInt()) - VERSION_CODE_BASE).toString()
            )
        } catch (e: PackageManager.NameNotFoundException) {
            // the version text is left unset
        }

        // The disclaimer is added only when the release-channel check passes and the license type
        // is PAID. In every other case it is an empty string, so the legal text is left as it is.
        val disclaimer = if (!"production".equals("beta", ignoreCase = true)
            && LicensingHelper.licenseType === LicensingTracking.LicenseType.PAID
        ) {
            getString(R.string.pro)
        } else {
            ""
        }
        // The SPANNABLE buffer type keeps the spans produced by the HTML parse.
        findViewById<TextView>(R.id.legal).setText(
            HtmlUtils.fromHtml(getString(R.string.about_legal) + disclaimer),
            TextView.BufferType.SPANNABLE
        )

        findViewById<TextView>(R.id.copyright).text = getString(R.string.about_copyright, "2025")
    }
}
