/*
 * Contract for vault data objects: each exposes a string guid.
 */
package com.lanretro.vault.data

interface VaultDataObjectEntity {
    val guid: String
}
