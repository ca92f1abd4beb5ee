/*
 * Shows a bottom sheet that attaches a new camera photo, picked images or any file to a note,
 * account or card record. The record type comes in through the arguments bundle. It decides which
 * activity-scoped view model receives every upload through uploadFiles. The options get click
 * listeners only after a background storage query finishes and finds space left. Each click passes
 * through checkPermissionAndRun, and onRequestPermissionsResult re-runs the same action once
 * access is granted. The launched picker or camera reports to onActivityResult, which hands URIs
 * or the saved photo path to the view model and dismisses the sheet.
 */
package com.brarilia.passwordmanager.notes.files.fragments

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import com.brarilia.passwordmanager.BooleanConstants
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.PermissionHelper
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.data.models.RecordType
import com.brarilia.passwordmanager.notes.files.UploadFilesViewModel
import com.brarilia.passwordmanager.tracking.Tracking
import com.brarilia.passwordmanager.tracking.logEvent
import com.brarilia.passwordmanager.tracking.parentTypeToName
import com.brarilia.passwordmanager.userAccount.user.UserDataManager
import com.brarilia.passwordmanager.utils.error.showRationale
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.engine.impl.GlideEngine
import media.bytesToMb
import media.newImageFile
import app.notes.ui.NoteEditor
import accountviewmodel.AccountEditViewModel
import cards.CardViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException

class AddAttachmentFragment : BottomSheetDialogFragment() {
    /**
     * Read from the arguments in onAttach and limited there to NOTE, ACCOUNT or CARD;
     * onViewCreated uses it to choose the view model.
     */
    private lateinit var parentEntityType: RecordType
    /**
     * Fetched from the activity's ViewModelProvider, so it is the same instance the host screen
     * holds. Upload progress started here therefore stays visible after the sheet is dismissed.
     */
    private lateinit var sharedViewModel: UploadFilesViewModel
    /**
     * Absolute path of the file the camera writes into. It is set just before the camera launches
     * and read back in the REQUEST_CAMERA branch. It survives recreation through
     * onSaveInstanceState and onCreate.
     */
    lateinit var currentPhotoPath: String
    private val userDataManager = UserDataManager()

    companion object {
        // The sheet must be built through this method: onAttach expects the parent type in the
        // arguments bundle under EXTRA_PARENT_TYPE.
        fun newInstance(parentType: RecordType): AddAttachmentFragment {
            val args = Bundle()
            args.putSerializable(EXTRA_PARENT_TYPE, parentType)
            val fragment = AddAttachmentFragment()
            fragment.arguments = args
            return fragment
        }

        private const val EXTRA_PARENT_TYPE = "AddAttachmentFragment:EXTRA_PARENT_TYPE"
        private const val STATE_PHOTO_PATH = "AddAttachmentFragment:STATE_PHOTO_PATH"
        // The three activity request codes and the three permission codes are all distinct, so
        // onActivityResult and onRequestPermissionsResult can route each result to its own branch.
        private const val REQUEST_CAMERA = 11030
        private const val REQUEST_PHOTO = 11031
        private const val REQUEST_FILE = 11032
        private const val CAMERA_PERMISSION_REQUEST_CODE = 11040
        private const val PHOTO_PERMISSION_REQUEST_CODE = 11041
        private const val FILE_PERMISSION_REQUEST_CODE = 11042
    }

    private fun getParentTypeName(): String = parentTypeToName(parentEntityType)

    /**
     * Logs the chosen source before any permission check, so every tap is tracked even when no
     * picker opens. A null permission means the action needs no runtime permission and runs at
     * once. When PermissionHelper reports the do-not-ask-again state, the rationale text named by
     * permissionDieReason is shown instead of a new request.
     */
    private fun checkPermissionAndRun(
        source: String,
        permission: String?,
        permissionCode: Int,
        permissionDieReason: Int,
        action: () -> Unit
    ) {
        logEvent(Tracking.fileSourceSelected, mapOf(
            "source" to source,
            "context" to getParentTypeName()
        ))
        if (permission == null || ContextCompat.checkSelfPermission(PManagerApplication.instance, permission) == PackageManager.PERMISSION_GRANTED) {
            action()
        } else {
            if (PermissionHelper.isDoNotAskAgain(requireActivity(), permission)) {
                requireActivity().showRationale(permissionDieReason)
            } else {
                // Requested through the fragment rather than the activity, so the answer comes
                // back to this fragment's onRequestPermissionsResult under permissionCode.
                requestPermissions(arrayOf(permission), permissionCode)
            }
        }
    }

    /**
     * Both branches accept any MIME type and report to REQUEST_FILE. On older releases the
     * GET_CONTENT intent is started only if some activity resolves it; otherwise the tap does
     * nothing.
     */
    private fun openFilePicker() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = "*/*";
            startActivityForResult(intent, REQUEST_FILE)
        } else {
            val intent = Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            val isAvailable = intent.resolveActivity(PManagerApplication.instance.packageManager)
            if (isAvailable != null)
                startActivityForResult(intent, REQUEST_FILE);
        }
    }

    fun showAttachmentSheet(fm: FragmentManager) {
        show(fm, this.javaClass.simpleName)
    }

    /**
     * Nothing happens when no camera app resolves the intent or when newImageFile throws an
     * IOException. EXTRA_OUTPUT makes the camera write the full image into the prepared file, so
     * the result Intent is not read for this request.
     */
    private fun takePhoto() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Ensure that there's a camera activity to handle the intent
        takePictureIntent.resolveActivity(PManagerApplication.instance.packageManager)?.also {
            // Create the File where the photo should go
            val photoFile: File? = try {
                newImageFile()
            } catch (ex: IOException) {
                // Error occurred while creating the File
                null
            }
            // Continue only if the File was successfully created
            photoFile?.also {
                // Stored before launching, because the camera result carries no path and
                // onActivityResult needs this one.
                currentPhotoPath = it.absolutePath
                // The package name is passed as the FileProvider authority, so the provider
                // declared in the manifest must use that same authority string.
                val photoURI: Uri = FileProvider.getUriForFile(
                    requireContext(), PManagerApplication.instance.packageName, it
                )
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(takePictureIntent, REQUEST_CAMERA)
            }
        }
    }

    /**
     * A cancelled or failed result returns before dismiss(), so the sheet stays open and the user
     * can pick another source.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK)
            return
        when (requestCode) {
            REQUEST_PHOTO -> {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                    data?.let{
                        it.data?.let {
                            // The system photo picker returns a single image as the Intent's data
                            // URI.
                            sharedViewModel.uploadFiles(sharedViewModel.trackingSource,listOf(it))
                        }
                    }
                    return
                }else{
                    data?.let {
                        // Matisse packs every chosen image into the result Intent, up to the ten
                        // allowed by pickPhotos, and obtainResult unpacks them as a URI list.
                        sharedViewModel.uploadFiles(sharedViewModel.trackingSource, Matisse.obtainResult(data))
                    }
                }
            }
            // No URI list is passed; the view model gets the file path the camera wrote into.
            REQUEST_CAMERA -> sharedViewModel.uploadFiles(sharedViewModel.trackingSource, null, sharedDraftFilePath = currentPhotoPath)

            // One document URI is uploaded. If the Intent carries no data, nothing is uploaded but
            // the sheet is still dismissed.
            REQUEST_FILE -> {
                data?.let {
                    it.data?.let {
                        sharedViewModel.uploadFiles(sharedViewModel.trackingSource,listOf(it))
                    }

                }
            }
        }
        // Reached after any successful result, including request codes not matched above.
        dismiss()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Without arguments the field is never assigned, so the type check below fails on the
        // uninitialized lateinit.
        arguments?.let {
            parentEntityType = it.getSerializable(EXTRA_PARENT_TYPE) as RecordType
        }

        if (parentEntityType != RecordType.NOTE && parentEntityType != RecordType.ACCOUNT && parentEntityType != RecordType.CARD)
            throw RuntimeException("AddAttachmentFragment works only with NOTE,CARD and ACCOUNT")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_add_attachement, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the camera path so a result arriving after the activity was recreated can still
        // find the file.
        savedInstanceState?.getString(STATE_PHOTO_PATH)?.let { currentPhotoPath = it }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The lateinit path is set only after the camera launches, and reading it unset would
        // throw, so it is saved only when initialized.
        if (::currentPhotoPath.isInitialized)
            outState.putString(STATE_PHOTO_PATH, currentPhotoPath)
    }

    /**
     * Each code hands PermissionHelper the action that was blocked, so a grant resumes exactly
     * what the user tapped. The photo and file codes check WRITE_EXTERNAL_STORAGE, the permission
     * requested for them before TIRAMISU.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        when (requestCode) {
            CAMERA_PERMISSION_REQUEST_CODE -> activity?.let {
                PermissionHelper.handleResult(
                    it, { takePhoto() },
                    Manifest.permission.CAMERA, arrayOf(*permissions), grantResults
                )
            }
            PHOTO_PERMISSION_REQUEST_CODE -> activity?.let {
                PermissionHelper.handleResult(
                    it, { pickPhotos() },
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, arrayOf(*permissions), grantResults
                )
            }
            FILE_PERMISSION_REQUEST_CODE -> activity?.let {
                PermissionHelper.handleResult(
                    it, { openFilePicker() },
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, arrayOf(*permissions), grantResults
                )
            }
        }
        super.onRequestPermissionsResult(requestCode, arrayOf(*permissions), grantResults)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Each of the three classes is assigned to an UploadFilesViewModel field, so each must be
        // of that type. The activity scope gives the same instance the editing screen uses.
        sharedViewModel = when (parentEntityType) {
            RecordType.NOTE -> ViewModelProvider(requireActivity()).get(NoteEditor::class.java)
            RecordType.ACCOUNT -> ViewModelProvider(requireActivity()).get(
                AccountEditViewModel::class.java
            )
            RecordType.CARD -> ViewModelProvider(requireActivity()).get(
                CardViewModel::class.java
            )
            else -> throw RuntimeException("AddAttachmentFragment works only with NOTE,CARD and ACCOUNT")
        }

        // Each icon drawable is mutated before tinting so the tint does not spread to other views
        // sharing the same drawable state. enableFunctionality later clears this tint with
        // setTintList(null).
        val color = ContextCompat.getColor(requireContext(), R.color.img_attachment_tint)
        val takePhotoDrawable: Drawable =
            requireView().findViewById<ImageView>(R.id.ivTakePhoto).drawable.mutate()
        DrawableCompat.setTint(takePhotoDrawable, color)

        val selectPhotoDrawable: Drawable =
            requireView().findViewById<ImageView>(R.id.ivSelectPhoto).drawable.mutate()
        DrawableCompat.setTint(selectPhotoDrawable, color)

        val selectFileDrawable: Drawable =
            requireView().findViewById<ImageView>(R.id.ivSelectFile).drawable.mutate()
        DrawableCompat.setTint(selectFileDrawable, color)

        // When this flag is false the file option is removed from the sheet.
        if (!BooleanConstants.TRUE_ALIAS_COPY) {
            hideFileOption()
        }
        val screenName = sharedViewModel.screenName

        // The title names the record only when the view model supplies a non-empty screen name;
        // otherwise the layout's text stays.
        if (!screenName.isNullOrEmpty())
            requireView().findViewById<TextView>(R.id.tvAddAttachment).text =
                getString(R.string.add_attachment_to, screenName)


        initStorageIndicator()
    }

    /**
     * A one-gigabyte limit label shows at once while getStorageInfo runs on the IO dispatcher. Its
     * Triple holds a flag (false adds the over-limit label), the total bytes and the used bytes. A
     * null total or used value counts as zero.
     */
    private fun initStorageIndicator() {
        requireView().findViewById<TextView>(R.id.tvStorageLimit).text =
            getString(R.string.file_storage_size_limit_gb, 1)
        GlobalScope.launch(Dispatchers.IO) {
            val storageInfo = userDataManager.getStorageInfo()
            withContext(Dispatchers.Main) {
                // The query can finish after the sheet has closed; without this check requireView
                // would throw.
                if(isAdded) {
                    val totalStorage = storageInfo.second ?: 0L
                    val usedStorage = storageInfo.third ?: 0L
                        requireView().findViewById<ProgressBar>(R.id.progressBar).isIndeterminate =
                            false
                        // Used 950 of 1000 bytes gives 95, which takes the warning branch below.
                        // With a total of zero and nothing used, 0/0 is NaN and becomes 0; the
                        // remaining space is 0, so the full branch runs.
                        val percentage = ((usedStorage.toFloat() / totalStorage) * 100).toLong()
                        requireView().findViewById<TextView>(R.id.tvStorageLimit).text =
                            Formatter.formatShortFileSize(requireContext(), totalStorage)

                        val textStorageSize = if (!storageInfo.first) {
                            getString(R.string.mb, usedStorage.bytesToMb()) +
                                    " (${getString(R.string.storage_limit_exceed)})"
                        } else {
                            getString(R.string.mb, usedStorage.bytesToMb())
                        }

                        requireView().findViewById<TextView>(R.id.tvStorageSize).text =
                            textStorageSize

                        // Any usage under one percent still shows a sliver: 0.4 percent becomes 1.
                        requireView().findViewById<ProgressBar>(R.id.progressBar).progress =
                            if (percentage < 1) 1 else percentage.toInt()
                        // The 91 to 99 band is tested first and gets only a warning tint.
                        // Otherwise, when total minus used is zero or less, the bar turns full,
                        // shows the raw used size and fills to 100.
                        when {
                            percentage in 91..99 -> {
                                val progressColor = ContextCompat.getColor(
                                    requireContext(),
                                    R.color.warning_progress
                                )
                                requireView().findViewById<ProgressBar>(R.id.progressBar)
                                    .progressTintList = ColorStateList.valueOf(progressColor)
                            }
                            totalStorage - usedStorage <= 0 -> {
                                val progressColor = ContextCompat.getColor(
                                    requireContext(),
                                    R.color.full_progress
                                )
                                requireView().findViewById<ProgressBar>(R.id.progressBar).progressTintList =
                                    ColorStateList.valueOf(progressColor)
                                requireView().findViewById<TextView>(R.id.tvStorageSize).text =
                                    Formatter.formatShortFileSize(requireContext(), usedStorage)
                                requireView().findViewById<ProgressBar>(R.id.progressBar).progress =
                                    100
                                onStorageFull()
                                // Leaves before enableFunctionality, so when storage is full none
                                // of the three options gets a click listener.
                                return@withContext
                            }
                        }
                        enableFunctionality()
                    }

            }
        }
    }

    /**
     * Shows the full-storage message and enables the attachment list and size labels, while the
     * upload options stay without listeners.
     */
    private fun onStorageFull() {
        requireView().findViewById<TextView>(R.id.tvFullStorage).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvAllAttachments).isEnabled = true
        requireView().findViewById<TextView>(R.id.tvStorageSize).isEnabled = true
        requireView().findViewById<TextView>(R.id.tvStorageLimit).isEnabled = true
    }

    /**
     * Clears the disabled tint, enables the three labels and attaches their click handlers. It is
     * reached only when the storage check finds space left.
     */
    private fun enableFunctionality() {
        requireView().findViewById<ImageView>(R.id.ivTakePhoto).drawable.setTintList(null)
        requireView().findViewById<TextView>(R.id.tvTakePhoto).isEnabled = true
        requireView().findViewById<ImageView>(R.id.ivSelectPhoto).drawable.setTintList(null)
        requireView().findViewById<TextView>(R.id.tvSelectPhoto).isEnabled = true
        requireView().findViewById<ImageView>(R.id.ivSelectFile).drawable.setTintList(null)
        requireView().findViewById<TextView>(R.id.tvSelectFile).isEnabled = true

        requireView().findViewById<TextView>(R.id.tvTakePhoto).setOnClickListener {
            checkPermissionAndRun(
                "Take Photo",
                Manifest.permission.CAMERA,
                CAMERA_PERMISSION_REQUEST_CODE,
                R.string.no_camera_permission_text
            ) {
                takePhoto()
            }
        }
        requireView().findViewById<TextView>(R.id.tvSelectPhoto).setOnClickListener {
            // From TIRAMISU on, the system photo picker needs no storage permission, so null lets
            // the action run at once; older releases ask for WRITE_EXTERNAL_STORAGE first.
            checkPermissionAndRun(
                "Select Photo",
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) null else Manifest.permission.WRITE_EXTERNAL_STORAGE,
                PHOTO_PERMISSION_REQUEST_CODE,
                R.string.no_storage_permission_text
            ) {
                pickPhotos()
            }
        }

        requireView().findViewById<TextView>(R.id.tvSelectFile).setOnClickListener {
            checkPermissionAndRun(
                "Select File",
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) null else Manifest.permission.WRITE_EXTERNAL_STORAGE,
                FILE_PERMISSION_REQUEST_CODE,
                R.string.no_storage_permission_text
            ) {
                openFilePicker()
            }
        }
    }

    /**
     * From TIRAMISU on, the system picker returns one image; before that Matisse allows up to ten.
     * Both report to REQUEST_PHOTO, where onActivityResult unpacks them differently for each
     * release.
     */
    private fun pickPhotos() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val intent =
                Intent(MediaStore.ACTION_PICK_IMAGES)
            intent.type = "image/*"
            startActivityForResult(
                intent,
                REQUEST_PHOTO
            )
        } else {
            val spacing = resources.getDimensionPixelSize(R.dimen.spacing_small)
            // Matisse is configured for images only, with in-picker capture and preview turned off
            // and Glide loading the thumbnails.
            Matisse.from(this)
                .choose(MimeType.ofImage())
                .showSingleMediaType(true)
                .capture(false)
                .maxSelectable(10)
                .gridExpectedSize(spacing)
                .restrictOrientation(1)
                .thumbnailScale(0.85f)
                .imageEngine(GlideEngine())
                .theme(R.style.Matisse_Custom_Dracula)
                .showPreview(false)
                .forResult(REQUEST_PHOTO)
        }
    }

    /**
     * GONE removes both views from the layout, not just from sight. enableFunctionality still
     * attaches a listener to the hidden label.
     */
    private fun hideFileOption() {
        requireView().findViewById<TextView>(R.id.tvSelectFile).setVisibility(View.GONE)
        requireView().findViewById<ImageView>(R.id.ivSelectFile).setVisibility(View.GONE)
    }
}
