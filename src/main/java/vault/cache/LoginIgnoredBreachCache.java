/*
 * Gives VaultCache the client's ignored login breaches as its objects, so load, indexOf and remove
 * work on that list.
 */
package vault.cache;

import com.lanretro.idsc.IdscClient;
import com.lanretro.vault.data.LoginIgnoredBreaches;

import java.util.List;

public class LoginIgnoredBreachCache extends VaultCache {
    public LoginIgnoredBreachCache(IdscClient client) {
        super(client);
    }

    @Override
    public List<LoginIgnoredBreaches> objects() {
        return client.getLoginIgnoredBreaches();
    }
}
