/*
 * Gives VaultCache the client's associated URLs as its objects, so load, indexOf and remove work
 * on that list.
 */
package vault.cache;

import com.lanretro.idsc.IdscClient;
import com.lanretro.vault.data.AssociatedUrl;

import java.util.List;

public class AssociatedUrlCache extends VaultCache {
    public AssociatedUrlCache(IdscClient client) {
        super(client);
    }

    @Override
    public List<AssociatedUrl> objects() {
        return client.getAssociatedUrl();
    }
}
