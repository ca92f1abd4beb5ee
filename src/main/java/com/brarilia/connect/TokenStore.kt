package com.brarilia.connect

import api.model.OAuthToken

/**
 * Token persistence strategy used by the [ConnectClient].
 */
interface TokenStore : Store<OAuthToken>
