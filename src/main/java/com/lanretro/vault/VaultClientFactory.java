package com.lanretro.vault;

import android.content.Context;

import com.lanretro.idsc.IdscClient;

public class VaultClientFactory {
    public enum VaultClientType {
        /**
         * Online vault client.
         */
        ONLINE_VAULT,

        /**
         * Local vault client.
         */
        LOCAL_VAULT;
        
        public static VaultClientType[] getAllTypes(){
            // Returns a new array on each call.
            return new VaultClientType[] {ONLINE_VAULT,
                                    LOCAL_VAULT};
        }
    };
    
    /**
     * One shared client for the whole process.
     */
    public static VaultClient vaultClient = null;
    
    /**
     * Returns the shared vault client, creating an online one when needed.
     *
     * @param context Context of the vault.
     * @param idscClient Client used by the vault.
     * @param vaultClientType Type of VaultClient to return.
     * @return The shared VaultClient.
     */
    public static VaultClient getVaultClient(Context context,
            IdscClient idscClient, VaultClientType vaultClientType){
        // A null type throws NullPointerException at the switch.
        switch (vaultClientType) {
            // Creates nothing and returns the current shared client, which may be null.
            case LOCAL_VAULT:
                break;
            default:
                // An existing online client is kept, and later context and idscClient arguments
                // are ignored.
                if (!(vaultClient instanceof OnlineVaultClient)) {
                    vaultClient = new OnlineVaultClient(context, idscClient);
                }
                break;
        }
        
        return vaultClient;
    }
}
