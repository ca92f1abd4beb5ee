/*
 * Opens a saved website. It prefers an installed app that DomainMapper links to the address, and
 * otherwise uses a browser. When nothing can be started, it shows a toast instead of throwing.
 */
package com.brarilia.passwordmanager.utils

import app.account.VaultAccount
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.tracking.Tracking
import app.net.DomainMapper
import prefs.AppInstallChecker

object UrlLauncher {

    /**
     * Null or empty input returns before the visit is tracked.
     */
    fun openUrl(context: Context, url: String?) {
        if (url.isNullOrEmpty()) {
            return
        }
        Tracking.trackWebsiteVisit("list")

        var sanitizedWwwUrl = url

        if (url.startsWith("m.")) {
            sanitizedWwwUrl = url.substring(2, url.length)
        }

        if (url.startsWith("www.")) {
            sanitizedWwwUrl = url.substring(4, url.length)
        }

        val targetPackage = DomainMapper.getPackageForUrl(sanitizedWwwUrl)

        if (targetPackage.isNullOrEmpty() || !AppInstallChecker.isInstalled(targetPackage, context)) {
            // A scheme is added when missing, so Uri.parse yields a web address that ACTION_VIEW
            // can resolve.
            viewUrl(context, if (url.startsWith("http://") || url.startsWith("https://")) url else "http://$url")
            return
        }

        launchPackage(context, targetPackage)
    }

    fun getAccountUrl(account: VaultAccount): String {
        // Prefers loginUrl, and falls back to domain when loginUrl is empty.
        return if (account.loginUrl.isEmpty()) account.domain else account.loginUrl
    }

    fun websiteUrlFor(account: VaultAccount): String = getAccountUrl(account)

    fun viewUrl(context: Context, domain: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(domain)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, R.string.no_browser_installed, Toast.LENGTH_LONG).show()
        } catch (e: SecurityException) {
            Toast.makeText(context, R.string.no_browser_installed, Toast.LENGTH_LONG).show()
        }
    }

    fun launchPackage(context: Context, packageName: String) {
        val launchIntent = context.packageManager.getLaunchIntentForPackage(packageName)
        try {
            // getLaunchIntentForPackage returns null when the package has no launchable activity.
            // That case shows the same toast as a failed start.
            if (launchIntent == null) {
                Toast.makeText(context, context.getString(R.string.could_not_start_mobile_app), Toast.LENGTH_SHORT).show()
            } else {
                context.startActivity(launchIntent)
            }
        } catch (e: SecurityException) {
            Toast.makeText(context, context.getString(R.string.could_not_start_mobile_app), Toast.LENGTH_SHORT).show()
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, context.getString(R.string.could_not_start_mobile_app), Toast.LENGTH_SHORT).show()
        }
    }
}
