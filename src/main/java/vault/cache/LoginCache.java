/*
 * Gives VaultCache the client's logins as its objects, so load, indexOf and remove use that list.
 */
package vault.cache;

import com.lanretro.idsc.IdscClient;
import com.lanretro.vault.data.Login;

import java.util.List;

public class LoginCache extends VaultCache {
    public LoginCache(IdscClient client) {
        super(client);
    }

    @Override
    public List<Login> objects() {
        return client.getLogins();
    }
}
