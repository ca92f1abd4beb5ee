/*
 * Extends ChangeListener with a callback that receives the domain string of a clicked list item.
 */
package com.brarilia.passwordmanager.autofill.adapter

import listener.ChangeListener

interface DomainClickListener : ChangeListener {
    fun onDomainClick(domain: String)
}
