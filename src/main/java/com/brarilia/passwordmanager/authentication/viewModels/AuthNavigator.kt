/*
 * Callbacks SsoAuthViewModel uses to show or hide loading and to change screens.
 */
package com.brarilia.passwordmanager.authentication.viewModels

interface AuthNavigator {

    fun showLoading()

    fun hideLoading()

    fun navigateHome(distinctId: String?)

    fun navigateToSignUp()

    fun navigateToLogin()

}
