package vault.cache;

/**
 * One decrypted row of a VaultCache. index is the position of its object in the client's list,
 * guid the object's id.
 */
public class VaultCacheItem {
    public int index;
    public String guid;
}
