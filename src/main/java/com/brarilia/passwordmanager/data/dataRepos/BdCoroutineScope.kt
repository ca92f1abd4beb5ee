/*
 * Holds a default-dispatcher coroutine scope with a supervisor job, so a failing child leaves its
 * siblings running, while cancel ends every child.
 */
package com.brarilia.passwordmanager.data.dataRepos

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

class BdCoroutineScope {
    val scope: CoroutineScope

    init {
        scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    }

    fun cancel() {
        scope.cancel()
    }
}
