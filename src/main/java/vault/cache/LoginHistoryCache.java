/*
 * Gives VaultCache the client's login history as its objects, so load, indexOf and remove work on
 * that list.
 */
package vault.cache;

import com.lanretro.idsc.IdscClient;
import com.lanretro.vault.data.LoginHistory;

import java.util.List;

public class LoginHistoryCache extends VaultCache {
    public LoginHistoryCache(IdscClient client) {
        super(client);
    }

    @Override
    public List<LoginHistory> objects() {
        return client.getLoginHistory();
    }
}
