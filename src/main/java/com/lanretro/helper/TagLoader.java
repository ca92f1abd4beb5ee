/*
 * Loads tags from an IdscClient into TagRecords that hold each decrypted tag name and its item
 * list. Beside them it keeps two lookup maps: one from tag id to Tags object, and one from item id
 * to the ids of the tags that list it. The public lookups call load first whenever isAvailable
 * fails. addTagItem and removeTagItem change the cached Tags object in place and then send it to
 * the client.
 */
package com.lanretro.helper;

import com.lanretro.idsc.IdscClient;
import com.lanretro.idsc.data.type.SecureBinary;
import com.lanretro.vault.data.TagItem;
import com.lanretro.vault.data.Tags;
import com.lanretro.vault.exception.InvalidVaultPasswordException;
import com.lanretro.vault.exception.VaultException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import vault.cache.VaultCache;
import vault.cache.VaultCacheItem;

public class TagLoader extends VaultCache {
    public static class TagRecord extends VaultCacheItem {
        public String name;
        public List<TagItem> tagItems;
    }

    public List<Tags> tags;
    public ArrayList<TagRecord> records;

    /**
     * Filled before the per-tag try block in load, so a tag whose name fails to decrypt is still
     * found here and can be changed through addTagItem, even though it has no record and its items
     * are not indexed.
     */
    public Map<String, Tags> tagsById = new HashMap<String, Tags>();
    /**
     * Reverse index from item id to tag ids, rebuilt only by load; e.g. tag T1 listing items a and
     * b and tag T2 listing b give a→{T1} and b→{T1, T2}.
     */
    public Map<String, Set<String>> itemTags = new HashMap<String, Set<String>>();

    public TagLoader(IdscClient idscClient) {
        super();
        client = idscClient;
    }

    @Override
    public synchronized boolean isAvailable() {
        // A changed version ETag on the client marks the cache stale even when checkCache passes.
        return checkCache(records) && java.util.Objects.equals(vaultVersionETag, client.getVaultVersionETag());
    }

    @Override
    public synchronized boolean load() {
        tags = client.getTags();
        // On a failed fetch the maps and records from the previous load are left as they were,
        // while the tags field itself is already null.
        if (tags == null) {
            return false;
        }

        vaultVersion = client.getVaultVersion();
        vaultVersionETag = client.getVaultVersionETag();
        records = new ArrayList<TagRecord>();
        cache = new HashMap<>();
        tagsById.clear();
        itemTags.clear();

        SecureBinary key = loadKey();
        for (int i = 0; i < tags.size(); ++i) {
            Tags tag = tags.get(i);
            tagsById.put(tag.getId(), tag);

            try {
                TagRecord r = new TagRecord();
                r.name = safeString(tag.decryptTagName(key));
                r.tagItems = tag.getTagItem();

                addRecordToCache(i, tag, r);

                if (r.tagItems != null) {
                    for (TagItem item: r.tagItems) {
                        indexTagItem(tag.getId(), item);
                    }
                }
                records.add(r);
            } catch (Exception e) {
                System.err.println(String.format("Discard corrupted item: %s reason: %s",
                        tags.get(i).getId(),
                        e.getMessage()));
            }
        }

        publish(records);
        return true;
    }

    public synchronized boolean addTagItem(String tagId, String itemId, VaultsLoader.VaultDataType type) {
        if (!isAvailable()) {
            load();
        }

        if (!tagsById.containsKey(tagId)) {
            return false;
        }

        Tags tags = tagsById.get(tagId);
        // The cached Tags is changed before client.create runs, so it keeps the new item whatever
        // create returns, and itemTags does not show the item until a later load.
        tags.addTagItem(itemId, type);
        return client.create(tags);
    }

    public synchronized boolean removeTagItem(String tagId, String guid) throws InvalidVaultPasswordException, VaultException {
        if (guid == null) {
            return false;
        }

        if (!isAvailable()) {
            load();
        }

        if (!tagsById.containsKey(tagId)) {
            return false;
        }

        Tags tags;
        // An exception while removing the item returns false and skips client.update.
        try {
            tags = tagsById.get(tagId);
            if (tags.getTagItem() != null && tags.getTagItem() != null) {
                tags.removeTagItemGuid(guid);
            }
        } catch (Exception e) {
            return false;
        }
        return client.update(tags);
    }

    // Column 1 is the tag name, column 2 the record metadata.
    public synchronized String getValue(int row, int column) {
        // A row at or past count, or data not loaded, gives an empty string; any other column and
        // any failing decryption give null.
        if (row >= count || records == null || tags == null) {
            return "";
        }

        TagRecord r = records.get(row);
        if (r == null) {
            return "";
        }

        Tags tag = tags.get(r.index);
        if (tag == null) {
            return "";
        }

        SecureBinary key = loadKey();
        try {
            switch (column) {
            case 1:
                return safeString(tag.decryptTagName(key));
            case 2:
                return readMetadata(r, tag);
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    public SecureBinary loadKey() {
        try {
            return client.getKey();
        } catch (Exception e) {
            return null;
        }
    }

    public synchronized String getTagName(String tagId) {
        if (!isAvailable()) {
            load();
        }
        // An unknown or null id gives an empty string, whereas a failed decryption falls through
        // the empty catch and gives null.
        if (records == null || tags == null || tagId == null || !tagsById.containsKey(tagId)) {
            return "";
        }

        try {
            Tags tag = tagsById.get(tagId);
            return safeString(tag.decryptTagName(loadKey()));
        } catch (Exception e) {
        }
        return null;
    }

    public synchronized Set<String> getTagIds(String guid) {
        if (!isAvailable()) {
            load();
        }
        if (records == null || tags == null || guid == null) {
            return null;
        }
        // Returns the set held in itemTags itself, and null for an item that no tag lists.
        return itemTags.get(guid);
    }

    public synchronized int getCount() {
        if (!isAvailable()) {
            load();
        }
        return records == null ? 0 : records.size();
    }

    /**
     * Not synchronized itself; load calls it while holding the loader's lock, and an item id
     * listed twice under one tag collapses in the HashSet.
     */
    public void indexTagItem(String tagId, TagItem element) {
        if (tagId == null || element == null) {
            return;
        }
        if (element.getTagItems() != null) {
            for (String id : element.getTagItems()) {
                if (itemTags.get(id) == null) {
                    itemTags.put(id, new HashSet<String>());
                }
                itemTags.get(id).add(tagId);
            }
        }
    }
}
