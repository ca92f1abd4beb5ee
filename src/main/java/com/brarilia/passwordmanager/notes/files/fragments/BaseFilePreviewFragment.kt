/*
 * Shared base for file preview pages: the file id, name, extension and analytic context come from
 * the fragment arguments on attach, and each resume sets the host's toolbar title and rotate
 * state. downloadFile fetches the file from the repository while showing progressBar, then either
 * passes the bytes on or toasts the error, so subclasses must assign progressBar first.
 * downloadAndShareFile schedules removal of any local copy named displayFileName, writes the fresh
 * bytes under that name in the downloads directory and opens a share chooser for it.
 */
package com.brarilia.passwordmanager.notes.files.fragments

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.data.filemanager.FileRepository
import com.brarilia.passwordmanager.data.filemanager.FileResult
import com.brarilia.passwordmanager.data.filemanager.hasData
import com.brarilia.passwordmanager.notes.files.FileActionsListener
import com.brarilia.passwordmanager.services.DeleteFileLocalWorker
import app.di.AppComponentHolder
import media.userDownloadsDir
import java.io.File
import java.util.Locale

abstract class BaseFilePreviewFragment : Fragment() {

    companion object {

        const val EXTRA_FILE_ID = "EXTRA_FILE_ID"

        const val EXTRA_FILE_NAME = "EXTRA_FILE_NAME"

        const val EXTRA_FILE_EXTENSION = "EXTRA_FILE_EXTENSION"

        const val EXTRA_ANALYTIC_CONTEXT = "EXTRA_ANALYTIC_CONTEXT"
    }

    protected abstract val isLicensed: Boolean

    /**
     * Assigned only in onAttach when arguments exist; reading them otherwise throws.
     */
    protected lateinit var fileId: String
    protected lateinit var fileName: String
    protected lateinit var fileExtension: String
    protected lateinit var analyticContext: String
    protected lateinit var progressBar: ProgressBar
    protected var host: FileActionsListener? = null

    protected val fileRepository: FileRepository = AppComponentHolder.getSessionComponent().fileRepository

    abstract fun onShareClicked()
    abstract fun onRotateClicked()

    /**
     * For name report and extension pdf this gives report.pdf; an empty extension leaves just
     * report.
     */
    protected val displayFileName: String
        get() = if (fileExtension.isNotEmpty()) "$fileName.$fileExtension" else fileName

    override fun onAttach(context: Context) {
        super.onAttach(context)
        (context as? FileActionsListener)?.let { host = it }
        arguments?.let {
            fileId = it.getString(EXTRA_FILE_ID, "")
            fileName = it.getString(EXTRA_FILE_NAME, "")
            // Lowercased with a fixed locale, so PDF becomes pdf whatever the device language.
            fileExtension = it.getString(EXTRA_FILE_EXTENSION, "").toLowerCase(Locale.US)
            analyticContext = it.getString(EXTRA_ANALYTIC_CONTEXT, "")
        }
    }

    override fun onResume() {
        super.onResume()
        host?.setToolbarTitle(displayFileName)
        host?.setRotateEnabled(isLicensed)
    }

    protected fun downloadFile(postActon: (ByteArray) -> Unit) {
        progressBar.visibility = View.VISIBLE
        fileRepository.getFile(PManagerApplication.instance, fileId, null) { result ->
            progressBar.visibility = View.GONE
            // hasData splits the result into Success and Failure, and the casts below rely on that
            // split.
            if (result.hasData()) {
                val data = (result as FileResult.Success).data
                postActon(data)
            } else {
                val error = (result as FileResult.Failure).error
                // Skipped when the fragment is no longer attached.
                context?.let { Toast.makeText(it, error, Toast.LENGTH_LONG).show() }
            }
        }
    }

    fun deleteLocalFile() {
        DeleteFileLocalWorker.scheduleDeletion(PManagerApplication.instance, displayFileName)
    }

    protected fun downloadAndShareFile() {
        deleteLocalFile()
        downloadFile { bytes ->
            val file = File(userDownloadsDir(PManagerApplication.instance), displayFileName)
            try {
                file.writeBytes(bytes)
                startShareIntent(file)
            } catch (e: Exception) {
                // write or share failures are shown as a toast
                context?.let { Toast.makeText(it, e.localizedMessage ?: e.toString(), Toast.LENGTH_LONG).show() }
            }
        }
    }

    protected fun startShareIntent(file: File) {
        val intent = Intent(Intent.ACTION_SEND)

        // The authority is the package name and must match the FileProvider declared for the app,
        // otherwise getUriForFile throws.
        val uri = FileProvider.getUriForFile(PManagerApplication.instance, PManagerApplication.instance.packageName, file)
        intent.putExtra(Intent.EXTRA_STREAM, uri)

        var type = PManagerApplication.instance.contentResolver.getType(uri)
        if (type == null) {
            type = "*/*"
        }

        intent.type = type
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        // Setting the type alone clears the data, so both are set together here.
        intent.setDataAndType(uri, type)

        startActivity(Intent.createChooser(intent, getString(R.string.action_share)))
    }
}
