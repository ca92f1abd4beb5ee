/*
 * Four states of a vault object; copyValues returns them in declaration order.
 */
package com.lanretro.vault.data.type;

/**
 * Status of a vault object
 */
public enum VaultObjectStatus {
    NORMAL, UPDATED, CREATE, DELETE;

    public static VaultObjectStatus[] copyValues() {
        return new VaultObjectStatus[]{ NORMAL, UPDATED, CREATE, DELETE };
    }
}
