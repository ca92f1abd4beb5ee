/*
 * Shows a screen explaining why geo ping is blocked, with the text chosen from an EmbargoStatus
 * passed in the fragment arguments. newInstance stores the status under a bundle key. onAttach
 * reads it back and maps it to a string resource. onCreateView then puts that string into the
 * inflated layout. Tapping the close view forwards to the hosting activity only when that activity
 * implements EmbargoActionListener.
 */
package com.brarilia.passwordmanager.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import com.brarilia.passwordmanager.main.BaseMainFragment
import com.brarilia.passwordmanager.userAccount.user.EmbargoStatus
import com.lanretro.idsc.api.R

class GeoPingEmbargoFragment : BaseMainFragment() {

    /**
     * Defaults to the restricted-country text, so the screen still shows a message when no
     * arguments were set.
     */
    @StringRes
    private var descriptionResId: Int = R.string.geo_ping_restricted_country_message

    companion object {
        fun newInstance(status: EmbargoStatus): GeoPingEmbargoFragment {
            return GeoPingEmbargoFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("KEY_GEO_PING_STATUS", status)
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // onAttach runs before onCreateView, so descriptionResId is already resolved when the
        // layout is filled; without arguments the default stays.
        val arguments = arguments ?: return
        val status = arguments.getSerializable("KEY_GEO_PING_STATUS") as EmbargoStatus
        descriptionResId = getEmbargoMessageRes(status)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_geo_ping_embargo, container, false)
            .apply {
                findViewById<TextView>(R.id.tv_description).setText(descriptionResId)
                findViewById<TextView>(R.id.tv_close).setOnClickListener(::onActionButtonClick)
            }
    }

    /**
     * Does nothing when the host activity does not implement EmbargoActionListener.
     */
    private fun onActionButtonClick(view: View) {
        (activity as? EmbargoActionListener)?.onEmbargoAction()
    }

    /**
     * Maps each known status to its message resource; any other status throws.
     */
    @StringRes
    fun getEmbargoMessageRes(status: EmbargoStatus): Int {
        return when (status) {
            EmbargoStatus.RESTRICTED_COUNTRY ->
                R.string.geo_ping_restricted_country_message
            EmbargoStatus.UNAVAILABLE_FOR_LEGAL_REASON ->
                R.string.gep_ping_product_unavailable_message
            else ->
                throw IllegalArgumentException("Unknown Geo Ping status")
        }
    }
}
