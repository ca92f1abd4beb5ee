package vault.cache;

import com.lanretro.idsc.IdscClient;
import com.lanretro.idsc.data.type.SecureString;
import com.lanretro.vault.data.IdscObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows of one vault object type, read from the client for one vault version. cache maps an
 * object id to its row; indexOf gives the row's position in the published list.
 */
public class VaultCache {
    public IdscClient client;
    public long vaultVersion;
    public String vaultVersionETag;
    public Map<String, VaultCacheItem> cache;
    public List<? extends VaultCacheItem> published;
    public int count;

    public VaultCache() {
    }

    public VaultCache(IdscClient client) {
        this.client = client;
    }

    /**
     * The objects this cache holds; null while the vault is closed.
     */
    public List<? extends IdscObject> objects() {
        return null;
    }

    public synchronized boolean isAvailable() {
        return checkCache(published);
    }

    public synchronized boolean load() {
        List<? extends IdscObject> objects = objects();
        if (objects == null) {
            return false;
        }
        vaultVersion = client.getVaultVersion();
        vaultVersionETag = client.getVaultVersionETag();
        cache = new HashMap<>();
        List<VaultCacheItem> records = new ArrayList<>();
        for (int i = 0; i < objects.size(); ++i) {
            VaultCacheItem r = new VaultCacheItem();
            addRecordToCache(i, objects.get(i), r);
            records.add(r);
        }
        publish(records);
        return true;
    }

    /**
     * The rows are current while they exist and the client still holds the vault version they
     * were read from.
     */
    public boolean checkCache(List<? extends VaultCacheItem> records) {
        return records != null && cache != null && vaultVersion == client.getVaultVersion();
    }

    public void addRecordToCache(int index, IdscObject object, VaultCacheItem record) {
        record.index = index;
        record.guid = object.getId();
        cache.put(object.getId(), record);
    }

    public void publish(List<? extends VaultCacheItem> records) {
        published = records;
        count = records.size();
    }

    public synchronized Integer indexOf(String guid) {
        if (cache == null || published == null || guid == null) {
            return null;
        }
        int pos = published.indexOf(cache.get(guid));
        return pos < 0 ? null : pos;
    }

    /**
     * The vault key must be readable and the rows must load.
     */
    public boolean isDecryptable() {
        try {
            if (client.getKey() == null) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return load();
    }

    public synchronized void clear() {
        cache = null;
        published = null;
        count = 0;
    }

    /**
     * Deletes the object with this id from the vault; false when there is none.
     */
    public boolean remove(String guid) {
        List<? extends IdscObject> objects = objects();
        if (objects == null || guid == null) {
            return false;
        }
        for (IdscObject o : objects) {
            if (guid.equals(o.getId())) {
                return client.delete(o);
            }
        }
        return false;
    }

    // The record's metadata is the id of its object.
    public String readMetadata(VaultCacheItem record, IdscObject object) {
        return object.getId();
    }

    // The extra text is the object's last update time in seconds.
    public String readExtra(IdscObject object, VaultCacheItem record) {
        return String.valueOf(object.getLastUpdate());
    }

    public static String safeString(SecureString value) {
        return value == null ? "" : value.toString();
    }

    public static Boolean safeBoolean(Boolean value) {
        return value != null && value;
    }
}
