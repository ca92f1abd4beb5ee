/*
 * Maps three strength levels to iteration counts, from 10 to 10000.
 */
package com.brarilia.passwordmanager.data.filemanager.constants

enum class DerivationStrength(val iterations: Int) {
    WEAK(10), MEDIUM(1000), STRONG(10000)
}
