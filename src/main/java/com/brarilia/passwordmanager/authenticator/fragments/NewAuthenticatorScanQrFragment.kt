/*
 * Lets the user scan a QR code with the camera, turns it into an authenticator through
 * QrScanViewModel and reports the result to the hosting activity. The view model and views are
 * built in onCreateView, and onResume rebuilds the barcode detector, camera source and surface
 * callback each time. Creating the surface calls startCamera, which checks for a camera and for
 * permission before starting preview. A detected code is parsed off the UI thread, then passed
 * once to handleDuplicate on the UI thread. The ListenerCallback methods onNoDuplicate,
 * onDifferentKeyFound and onDuplicateFound each end in returnAuthenticatorId, which hands an id or
 * null to the activity.
 */
package com.brarilia.passwordmanager.authenticator.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import app.authenticator.model.Authenticator2
import app.authenticator.viewmodel.NewAuthenticatorViewModel
import app.authenticator.viewmodel.QrScanViewModel
import app.ftu.ui.FtuDialogFragment
import app.listener.ListenerCallback
import com.brarilia.passwordmanager.PermissionHelper
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.authenticator.dialogs.AuthFtuType
import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector

/**
 * Implements ListenerCallback and registers itself as the view model's view in initViewModel.
 */
class NewAuthenticatorScanQrFragment : Fragment(), ListenerCallback {

    companion object {
        val tag: String = NewAuthenticatorScanQrFragment::class.java.simpleName
    }

    private lateinit var barcodeDetector: BarcodeDetector
    private lateinit var cameraSource: CameraSource
    private lateinit var viewModel: QrScanViewModel

    private lateinit var surfaceView: SurfaceView
    private lateinit var grantPermissionsLayout: View
    private lateinit var tvEnableCameraAccess: View
    private lateinit var tvCameraDisabled: TextView
    private lateinit var barcodeProcessor: Detector.Processor<Barcode>
    private var surfaceCallback: SurfaceHolder.Callback? = null

    /**
     * The hosting activity must implement this to receive retry, manual-entry and linked-account
     * events; when it doesn't, those taps do nothing.
     */
    interface ScanResultListener : AuthenticatorLinkListener {
        fun onRetryScan()
        fun onManualEntryRequested()
    }

    /**
     * Gives the view model this fragment as its view, so the view model can refer back to it.
     */
    private fun initViewModel() {
        viewModel = ViewModelProviders.of(this).get(QrScanViewModel::class.java).also {
            it.view = this
        }
    }

    private fun initViews(view: View) {
        surfaceView = view.findViewById(R.id.surfaceView)
        view.findViewById<View>(R.id.btnRetryScan).setOnClickListener {
            activity.let { activity ->
                if (activity is ScanResultListener) {
                    activity.onRetryScan()
                }
            }
        }
        // Shown only when the "is_open_for_assignment_extra" argument is true and the view model
        // has unlinked authenticators; this reads viewModel, so initViewModel must run before
        // initViews.
        view.findViewById<View>(R.id.btnAddManually)
            .let { addManuallyButton ->
                addManuallyButton.visibility =
                    if (arguments?.getBoolean("is_open_for_assignment_extra") == true &&
                        viewModel.hasUnlinkedAuthenticators()
                    ) View.VISIBLE else View.GONE
                addManuallyButton.setOnClickListener {
                    activity.let { activity ->
                        if (activity is ScanResultListener) {
                            activity.onManualEntryRequested()
                        }
                    }
                }
            }
        grantPermissionsLayout = view.findViewById(R.id.grantPermissionsLayout)
        tvEnableCameraAccess = grantPermissionsLayout.findViewById(R.id.tvEnableCameraAccess)
        // Hands the permission flow to the view model, passing this fragment; the result comes
        // back through onRequestPermissionsResult.
        tvEnableCameraAccess.setOnClickListener {
            viewModel.openCamera(this)
        }
        tvCameraDisabled = grantPermissionsLayout.findViewById(R.id.tvCameraDisabled)
    }

    @SuppressLint("UnsupportedChromeOsCameraSystemFeature")
    fun startCamera() {
        // Compared with false, so a null context skips this check rather than showing the disabled
        // state.
        if (context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_CAMERA) == false) {
            showCameraDisabledState()
            return
        }
        // Any exception from the permission check or from starting the camera falls back to the
        // disabled state instead of crashing.
        try {
            val perm = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
            if (perm == PackageManager.PERMISSION_GRANTED) {
                grantPermissionsLayout.visibility = View.GONE
                // Needs the camera source built by initBarcodeScanner, which runs in onResume
                // before the surface callback can fire.
                cameraSource.start(surfaceView.holder)
            } else {
                // Without permission, the grant layout asks the user to enable camera access.
                grantPermissionsLayout.visibility = View.VISIBLE
            }
        } catch (e: Exception) {
            showCameraDisabledState()
        }
    }

    /**
     * Stores the authenticator, then reports its id to the activity through returnAuthenticatorId.
     */
    override fun onNoDuplicate(authenticator: Authenticator2) {
        viewModel.addAuthenticator(authenticator)
        returnAuthenticatorId(authenticator.id)
    }

    /**
     * A null recordId tells the activity that no account was linked.
     */
    override fun returnAuthenticatorId(recordId: String?) {
        (activity as? ScanResultListener)?.onAccountLinked(recordId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clears existing items first so the menu holds only this fragment's entries.
        menu.clear()
        inflater.inflate(R.menu.fragment_new_authenticator_scan_qr, menu)
        activity?.findViewById<Toolbar>(com.brarilia.passwordmanager.R.id.toolbar)?.run {
            setTitle(R.string.auth_add_scan_qr)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_new_authenticator_scan_qr, container, false)
        initViewModel()
        initViews(view)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Both items open an info dialog; the super result is still returned, so the selection
            // is not marked as consumed here.
            R.id.aboutTwoFactor -> showFtuDialog(AuthFtuType.WHAT_IS_2FA)
            R.id.howItWorks -> showFtuDialog(AuthFtuType.ADD_FTU_SCAN)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Stops preview while paused; onResume then releases this source and builds a new one.
        cameraSource.stop()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        // camera permission request code
        if (requestCode == NewAuthenticatorViewModel.REQ_CODE_EDIT_AUTHENTICATOR) {
            activity?.let { activity ->
                PermissionHelper.handleResult(
                    activity,
                    { startCamera() },
                    Manifest.permission.CAMERA,
                    permissions,
                    grantResults
                )
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        initBarcodeScanner()
    }

    private fun initBarcodeScanner() {
        // Releases the previous pair before rebuilding, so each pause and resume cycle leaves only
        // one live camera source and detector.
        if (::cameraSource.isInitialized) cameraSource.release()
        if (::barcodeDetector.isInitialized) barcodeDetector.release()
        barcodeDetector =
            BarcodeDetector.Builder(context).setBarcodeFormats(Barcode.QR_CODE).build()
        cameraSource =
            CameraSource.Builder(context, barcodeDetector).setAutoFocusEnabled(true).build()

        // Removes the old callback so a newly created surface triggers startCamera only once.
        surfaceCallback?.let { surfaceView.holder.removeCallback(it) }
        surfaceCallback = object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                startCamera()
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
            }
        }.also { surfaceView.holder.addCallback(it) }

        barcodeProcessor = object : Detector.Processor<Barcode> {
            // A new processor is built on each resume, so this flag starts over with each scanning
            // session.
            private var scanHandled = false

            override fun release() {
            }

            override fun receiveDetections(detections: Detector.Detections<Barcode>?) {
                // Null detections or an empty frame are ignored and scanning goes on.
                val qrCodes: SparseArray<Barcode> = detections?.detectedItems ?: return
                if (qrCodes.size() == 0) {
                    return
                }

                // When a frame holds several codes, only the first entry is used.
                val qrCode = qrCodes.valueAt(0)

                // If parseUri returns null, the code is skipped and the detector keeps scanning.
                viewModel.parseUri(qrCode.displayValue)?.also { scannedAuthenticator ->
                    activity?.runOnUiThread {
                        if (scanHandled) return@runOnUiThread
                        scanHandled = true
                        // Detaching the processor stops further detections from reaching this
                        // fragment.
                        barcodeDetector.setProcessor(null)
                        viewModel.handleDuplicate(scannedAuthenticator)
                    }
                }
            }
        }

        barcodeDetector.setProcessor(barcodeProcessor)
    }

    /**
     * Handled the same way as onNoDuplicate: the authenticator is stored and its id is reported.
     */
    override fun onDifferentKeyFound(authenticator: Authenticator2) {
        viewModel.addAuthenticator(authenticator)
        returnAuthenticatorId(authenticator.id)
    }

    /**
     * Hides the enable-access link and shows a message and dialog; choosing OK asks the activity
     * to retry the scan.
     */
    private fun showCameraDisabledState() {
        grantPermissionsLayout.visibility = View.VISIBLE
        tvEnableCameraAccess.visibility = View.GONE
        tvCameraDisabled.text = getString(R.string.camera_disabled)
        context?.let { context->
            AlertDialog.Builder(context)
                .setCancelable(true)
                .setMessage(getString(R.string.camera_disabled_message))
                .setNegativeButton(context.getString(R.string.cancel), null)
                .setPositiveButton(context.getString(R.string.ok)) { dialog, which ->
                    activity.let { activity ->
                        if (activity is ScanResultListener) {
                            activity.onRetryScan()
                        }
                    }
                }.show()
        }

    }

    /**
     * The dialog can't be cancelled, so the user has to press OK, which reports a null id to the
     * activity.
     */
    override fun onDuplicateFound() {
        activity?.let { activity ->

            AlertDialog.Builder(activity)
                .setTitle(R.string.add_account_error)
                .setCancelable(false)
                .setMessage(R.string.scan_not_supported)
                .setPositiveButton(getString(R.string.ok)) { dialog, which ->
                    returnAuthenticatorId(null)
                }
                .show()
        }
    }

    /**
     * Shown on the activity's fragment manager under the dialog class's simple name as its tag.
     */
    private fun showFtuDialog(type: AuthFtuType) {
        FtuDialogFragment.newInstance(type)
            .show(
                requireActivity().supportFragmentManager,
                FtuDialogFragment::class.java.simpleName
            )
    }
}
