/*
 * Generic preview page for files: it shows an icon chosen by extension, swaps in the repository's
 * thumbnail if one loads, and offers a button to open the file. That button downloads the whole
 * file, writes it to the downloads directory and hands it to an external viewer chooser. The
 * written file is kept in openedFile so that onActivityResult can delete it when the chooser
 * returns under request code 913. Opening and sharing both go through the base class download path
 * and disable the open button only while starting it.
 */
package com.brarilia.passwordmanager.notes.files.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.data.filemanager.FileResult
import com.brarilia.passwordmanager.data.filemanager.constants.PhotoSize
import com.brarilia.passwordmanager.data.filemanager.hasData
import media.MediaTypes
import fileutils.FileTypeIcons
import media.userDownloadsDir
import com.bumptech.glide.load.engine.DiskCacheStrategy
import java.io.File

class FilePreviewFragment : BaseFilePreviewFragment() {

    companion object {
        /**
         * The argument keys match those the base class reads back in onAttach.
         */
        fun newInstance(
            fileId: String,
            fileName: String,
            fileExtension: String,
            analyticContext: String
        ): Fragment = FilePreviewFragment().apply {
            arguments = Bundle().apply {
                putString(EXTRA_FILE_ID, fileId)
                putString(EXTRA_FILE_NAME, fileName)
                putString(EXTRA_FILE_EXTENSION, fileExtension)
                putString(EXTRA_ANALYTIC_CONTEXT, analyticContext)
            }
        }
    }

    /**
     * Always true, so the base class enables rotation on every resume.
     */
    override val isLicensed: Boolean = true

    private lateinit var ivPhoto: ImageView
    private lateinit var buttonOpenFile: Button

    private var openedFile: File? = null

    private fun openFile() {
        // Any earlier local copy with the same name is scheduled for removal before the new one is
        // written.
        deleteLocalFile()
        buttonOpenFile.isEnabled = false
        downloadFile { bytes ->
            openedFile = File(userDownloadsDir(PManagerApplication.instance), displayFileName)
            try {

                openedFile?.let{
                    it.writeBytes(bytes)
                    launchViewer(it)
                }


            } catch (e: Exception) {
                // write or open failures are ignored
            }
        }

        // Runs as soon as downloadFile returns and does not wait for its callback.
        buttonOpenFile.isEnabled = true
    }

    private fun launchViewer(file: File) {
        val intent = Intent(Intent.ACTION_VIEW)
        val uri = FileProvider.getUriForFile(
            PManagerApplication.instance,
            PManagerApplication.instance.packageName,
            file
        )
        intent.setDataAndType(uri, PManagerApplication.instance.contentResolver.getType(uri))
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The request code must stay equal to the one checked in onActivityResult, or the copy is
        // never deleted.
        startActivityForResult(
            Intent.createChooser(
                intent,
                getString(R.string.filemanager_open_as)
            ), 913
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // the local copy is removed once the viewer returns
        if (requestCode == 913) {
            try {
                openedFile?.delete()
            } catch (e: Exception) {
                // delete failures are ignored
            }
        }
    }

    /**
     * progressBar is assigned here, and downloadFile needs it before it runs.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_file_preview, container, false).apply {
            ivPhoto = findViewById(R.id.ivPhoto)
            progressBar = findViewById(R.id.progressBar)
            buttonOpenFile = findViewById(R.id.btnOpenFile)
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //using placeholder for preview file
        val placeholderRes = FileTypeIcons[fileExtension]
        ivPhoto.setImageResource(placeholderRes)
        fileRepository.getFile(PManagerApplication.instance, fileId, PhotoSize.THUMB) { filesResult ->
            if (filesResult.hasData() && activity != null) {
                val imageBytes = (filesResult as FileResult.Success).data
                // Caching is turned off so the thumbnail bytes are not kept in Glide's disk or
                // memory cache.
                com.bumptech.glide.Glide.with(this)
                    .load(imageBytes)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(ivPhoto)
            }
        }
        buttonOpenFile.setOnClickListener {
            openFile()
        }
    }

    /**
     * Rotation has no effect for this page type.
     */
    override fun onRotateClicked() {
    }

    override fun onShareClicked() {
        buttonOpenFile.isEnabled = false
        downloadAndShareFile()
        buttonOpenFile.isEnabled = true
    }
}
