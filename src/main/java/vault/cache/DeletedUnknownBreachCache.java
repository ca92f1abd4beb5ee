/*
 * Gives VaultCache the client's deleted unknown breaches as its objects, so load, indexOf and
 * remove work on that list.
 */
package vault.cache;

import com.lanretro.idsc.IdscClient;
import com.lanretro.vault.data.DeletedUnknownBreach;

import java.util.List;

public class DeletedUnknownBreachCache extends VaultCache {
    public DeletedUnknownBreachCache(IdscClient client) {
        super(client);
    }

    @Override
    public List<DeletedUnknownBreach> objects() {
        return client.getDeletedUnknownBreach();
    }
}
