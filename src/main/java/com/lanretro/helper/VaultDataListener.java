/*
 * Receiver that VaultsLoader.notifyListeners calls with each run's entries and type.
 */
package com.lanretro.helper;

import java.util.List;

public interface VaultDataListener {
    void onVaultChanged (List<VaultEntry> entries, VaultsLoader.VaultDataType type);
}
