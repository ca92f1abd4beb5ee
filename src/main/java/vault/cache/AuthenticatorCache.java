/*
 * Gives VaultCache the client's authenticators as its objects, so load, indexOf and remove work on
 * that list.
 */
package vault.cache;

import com.lanretro.idsc.IdscClient;
import com.lanretro.vault.data.Authenticator;

import java.util.List;

public class AuthenticatorCache extends VaultCache {
    public AuthenticatorCache(IdscClient client) {
        super(client);
    }

    @Override
    public List<Authenticator> objects() {
        return client.getAuthenticator();
    }
}
