/*
 * Shows a file's thumbnail (THUMB size) with a button that records a get-pro click and opens
 * ProLandingActivity. onAttach reads the file id and name from the arguments and keeps the host as
 * a FileActionsListener when it implements that interface. onResume then sets the toolbar title
 * from the name, and onViewCreated loads the thumbnail and wires the button.
 */
package com.brarilia.passwordmanager.notes.files.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.data.filemanager.FileResult
import com.brarilia.passwordmanager.data.filemanager.constants.PhotoSize
import com.brarilia.passwordmanager.data.filemanager.hasData
import com.brarilia.passwordmanager.licensing.LicensingTracking
import com.brarilia.passwordmanager.licensing.activities.ProLandingActivity
import com.brarilia.passwordmanager.notes.files.FileActionsListener
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import app.di.AppComponentHolder

class WithoutProLicenseFragment : Fragment() {

    /**
     * Set in onAttach from the arguments, so the fragment must be created through newInstance;
     * without arguments these stay unset and the first read throws.
     */
    private lateinit var fileId: String
    private lateinit var fileName: String

    private lateinit var ivPhoto: ImageView
    private lateinit var ivEmptyPhotoIcon: ImageView
    private lateinit var btnGetPro: Button
    /**
     * Null when the host does not implement FileActionsListener, and the title update is then
     * skipped.
     */
    private var callback: FileActionsListener? = null

    private var viewCache = mutableMapOf<Int, View>()

    fun clearViews() {
        viewCache.clear()
    }

    companion object {
        fun newInstance(fileId: String, fileName: String): Fragment {
            return WithoutProLicenseFragment().apply {
                arguments = Bundle().apply {
                    putString(WithoutProLicenseFragment.EXTRA_FILE_ID, fileId)
                    putString(WithoutProLicenseFragment.EXTRA_FILE_NAME, fileName)
                }
            }
        }

        /**
         * These keys carry the class name as a prefix, unlike the bare keys the other preview
         * fragments use.
         */
        private const val EXTRA_FILE_ID = "WithoutProLicenseFragment:EXTRA_FILE_ID"
        private const val EXTRA_FILE_NAME = "WithoutProLicenseFragment:EXTRA_FILE_NAME"
    }

    override fun onAttach(context: Context) {
        if (context is FileActionsListener) {
            callback = context
        }

        // Read before super.onAttach, so both fields are in place before onViewCreated and
        // onResume use them.
        arguments?.apply {
            fileId = getString(WithoutProLicenseFragment.EXTRA_FILE_ID, "")
            fileName = getString(WithoutProLicenseFragment.EXTRA_FILE_NAME, "")
        }
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_file_preview_without_pro, container, false)
        ivPhoto = rootView.findViewById(R.id.ivPhoto)
        ivEmptyPhotoIcon = rootView.findViewById(R.id.ivEmptyPhotoIcon)
        btnGetPro = rootView.findViewById(R.id.btnGetPro)
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the title is set again when the user comes back, for example
        // from the pro landing screen.
        callback?.setToolbarTitle(fileName)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The repository comes from the session component rather than from a base class field.
        AppComponentHolder.getSessionComponent().fileRepository.getFile(PManagerApplication.instance, fileId, PhotoSize.THUMB) {
            if (it.hasData() && activity != null) {
                Glide.with(this).load((it as FileResult.Success<ByteArray>).data).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(ivPhoto)
                // The placeholder icon is hidden only after a thumbnail loads; on failure it
                // stays, and no error is shown.
                ivEmptyPhotoIcon.visibility = View.GONE
            }
        }

        btnGetPro.setOnClickListener {
            openProLanding()
        }
    }

    fun openProLanding() {
        // Does nothing when detached from an activity, so neither the tracking event nor the
        // activity start happens then.
        activity?.run {
            LicensingTracking.trackGetProClicked("files & photos")
            ProLandingActivity.start(this)
        }
    }
}
