/*
 * Enumerates four states under which the security status can be reported.
 */
package com.brarilia.passwordmanager.securityStatus.util

enum class SSStatusTypeEnum {
    CALCULATING_SS,
    EMPTY_ACCOUNT_LIST,
    IGNORED_SS,
    FINISHED_SS
}
