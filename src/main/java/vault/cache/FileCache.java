/*
 * Gives VaultCache the client's files as its objects, so load, indexOf and remove use that list.
 */
package vault.cache;

import com.lanretro.idsc.IdscClient;
import com.lanretro.vault.data.File;

import java.util.List;

public class FileCache extends VaultCache {
    public FileCache(IdscClient client) {
        super(client);
    }

    @Override
    public List<File> objects() {
        return client.getFile();
    }
}
