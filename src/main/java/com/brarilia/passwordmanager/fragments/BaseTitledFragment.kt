/*
 * Base for fragments that act through a host implementing ResultCallbacks: onAttach casts the
 * context, sets action bar visibility and stores it, onCreate sets the screen title from titleRes,
 * and onDetach clears it, so activityCallback is null outside attach.
 */
package com.brarilia.passwordmanager.fragments

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import app.callbacks.ResultCallbacks
import com.brarilia.passwordmanager.data.models.RecordType

abstract class BaseTitledFragment : Fragment() {
    abstract val shouldShowBackButton: Boolean
    abstract val titleRes: Int

    var activityCallback: ResultCallbacks? = null
        private set

    /**
     * Maps a record type to a raw string resource ID; any unlisted type falls back to the same ID
     * as NOTE.
     */
    fun getTitleResForType(recordType: RecordType): Int {
        return when (recordType) {
            RecordType.CARD -> 2131887399
            RecordType.NOTE -> 2131887402
            RecordType.ACCOUNT -> 2131887397
            else -> 2131887402
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host context does not implement ResultCallbacks.
        val callback = context as ResultCallbacks
        callback.setActionBarShown(shouldShowBackButton)
        activityCallback = callback
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activityCallback?.apply {
            setScreenTitle(getString(titleRes))
        }
    }

    override fun onDetach() {
        super.onDetach()
        activityCallback = null
    }
}
