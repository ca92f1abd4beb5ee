/*
 * Declares the callback a host activity implements to react to embargo screens.
 */
package com.brarilia.passwordmanager.fragments

interface EmbargoActionListener {
    fun onEmbargoAction()
}
