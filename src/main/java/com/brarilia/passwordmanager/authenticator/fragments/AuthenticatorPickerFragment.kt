/*
 * Shows the authenticator list from AuthenticatorsListFragment in autofill mode and passes the
 * tapped row on to a listener. newInstance stores the service, displayed username and record id in
 * the fragment's arguments Bundle. The caller assigns listener after creating the fragment.
 */
package com.brarilia.passwordmanager.authenticator.fragments

import android.os.Bundle
import authenticators.AuthenticatorActionListener
import app.authenticator.model.Authenticator2

class AuthenticatorPickerFragment: AuthenticatorsListFragment(), AuthenticatorActionListener {
    /**
     * Nothing in this class sets this field, and with no listener assigned the safe call below
     * drops the tap without reporting it.
     */
    var listener: AuthenticatorPickListener? = null

    /**
     * A row tapped in the autofill list is reported to the listener as a pick.
     */
    override fun onAutofillAuthenticatorClick(authenticator: Authenticator2) {
        listener?.onAuthenticatorPicked(authenticator)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private val TAG2 = AuthenticatorPickerFragment::class.java.simpleName
        fun newInstance(
                service: String = "",
                displayedUsername: String = "",
                associatedRecordId: String = ""): AuthenticatorPickerFragment {
            val extras = Bundle()
            val fragment = AuthenticatorPickerFragment()
            extras.putString("extra_id", "") // explicitly defaults to an empty string
            extras.putString("service_extra", service)
            extras.putString("displayed_username_extra", displayedUsername)
            extras.putString("associated_record_id_extra", associatedRecordId)
            // This factory always sets the flag, so every instance it creates is marked as shown
            // for autofill.
            extras.putBoolean("shown_for_autofill", true)
            fragment.arguments = extras
            return fragment
        }
    }

    interface AuthenticatorPickListener {
        fun onAuthenticatorPicked(authenticator: Authenticator2)
    }
}
