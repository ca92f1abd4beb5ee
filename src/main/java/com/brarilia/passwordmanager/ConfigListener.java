/*
 * ConfigListener is the callback RemoteConfigManager runs after a successful remote config fetch.
 */
package com.brarilia.passwordmanager;

public interface ConfigListener {
    void onConfigChanged();
}
