/*
 * Exception carrying an integer errorId and a ChangePasswordErrorType for catch blocks to inspect.
 */
package com.brarilia.passwordmanager.authentication.changePass.error

import com.brarilia.passwordmanager.authentication.changePass.ChangePasswordErrorType

class ChangePassError(
    val errorId: Int,
    val type: ChangePasswordErrorType
) : Exception()
