/*
 * Gives VaultCache the client's password breaches as its objects, so load, indexOf and remove work
 * on that list.
 */
package vault.cache;

import com.lanretro.idsc.IdscClient;
import com.lanretro.vault.data.PasswordBreaches;

import java.util.List;

public class PasswordBreachCache extends VaultCache {
    public PasswordBreachCache(IdscClient client) {
        super(client);
    }

    @Override
    public List<PasswordBreaches> objects() {
        return client.getPasswordBreaches();
    }
}
