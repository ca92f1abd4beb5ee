/*
 * Request body toggling breach checks, sent under the breach_check key.
 */
package com.brarilia.passwordmanager.backend.models

import com.brarilia.common.GSONModel

class UserUpdatesBreachChecks(val breach_check: Boolean) : GSONModel
