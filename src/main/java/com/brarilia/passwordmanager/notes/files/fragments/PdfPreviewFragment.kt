/*
 * Shows a PDF attachment inside the file preview screen. newInstance stores the file id, name,
 * extension and analytic context as string arguments. onCreateView binds the PDF view and the
 * inherited progress bar, and onViewCreated hands the bytes that downloadFile delivers to the
 * viewer. The host context must implement AttachmentActionListener: the fragment registers with it
 * on each resume, calls onDismiss on each pause, and drops it in onDestroy.
 */
package com.brarilia.passwordmanager.notes.files.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.notes.files.interfaces.AttachmentActionListener
import com.brarilia.passwordmanager.notes.files.interfaces.BackPressHandler
import com.github.barteksc.pdfviewer.PDFView

class PdfPreviewFragment : BaseFilePreviewFragment(), BackPressHandler {
    companion object {
        /**
         * Arguments go into a Bundle rather than constructor fields, so the system can restore
         * them when it recreates the fragment.
         */
        fun newInstance(fileId: String, fileName: String, fileExtension: String, analyticContext: String): Fragment {
            return PdfPreviewFragment().apply {
                arguments = Bundle().apply {
                    putString("EXTRA_FILE_ID", fileId)
                    putString("EXTRA_FILE_NAME", fileName)
                    putString("EXTRA_FILE_EXTENSION", fileExtension)
                    putString("EXTRA_ANALYTIC_CONTEXT", analyticContext)
                }
            }
        }
    }

    private lateinit var pdfView: PDFView
    private var controller: AttachmentActionListener? = null
    override val isLicensed = true

    /**
     * Throws IllegalArgumentException when the host does not implement AttachmentActionListener,
     * so controller is set from attach until onDestroy.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        (context as? AttachmentActionListener)?.also {
            controller = it
        } ?: throw IllegalArgumentException("Activity must be a derived class of ActivityController")
    }

    /**
     * pdfView is lateinit and only assigned in onCreateView, so calling this before the view
     * exists throws UninitializedPropertyAccessException.
     */
    override fun isZooming(): Boolean {
        return pdfView.isZooming
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_pdf_preview, container, false)
        pdfView = view.findViewById(R.id.pdfView)
        progressBar = view.findViewById(R.id.progressBar)
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        controller = null
    }

    override fun onPause() {
        super.onPause()
        // Pairs with addCallback in onResume, so each resume and pause cycle gives the listener
        // one register call and one dismiss call.
        controller?.onDismiss()
    }

    override fun onResume() {
        super.onResume()
        controller?.addCallback(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The bytes are loaded from memory, opening at page 0 with 20 units of spacing between
        // pages.
        downloadFile {
            pdfView
                    .fromBytes(it)
                    .defaultPage(0)
                    .spacing(20)
                    .load()
        }
    }

    /**
     * Rotation is deliberately a no-op for PDFs.
     */
    override fun onRotateClicked() = Unit

    override fun onShareClicked() {
        downloadAndShareFile()
    }
}
