package com.brarilia.passwordmanager.backend.models

import com.brarilia.common.GSONModel

/** An Android package and the hash of its signing certificate. */
class PackageResponse(val name: String, val signature: String) : GSONModel
