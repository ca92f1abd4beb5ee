/*
 * Keeps the vault object guids attached to one tag item, each with a status code, so that local
 * additions and removals survive a merge with the cloud copy. addTagItemGuid and removeTagItemGuid
 * change an entry's status instead of deleting it, and getTagItems filters out the removed ones.
 * resolveConflicts drops synced entries that the cloud no longer lists and adopts unknown cloud
 * guids as synced. The map is created lazily, so a null map means no guids. Subclasses supply the
 * concrete item, and the nested builder only collects a parent guid and a guid set for them.
 */
package com.lanretro.vault.data;

import com.lanretro.vault.data.annotations.ColumnKey;
import com.lanretro.vault.data.annotations.Entity;
import com.lanretro.vault.data.type.VaultObjectType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

@Entity
public abstract class TagItem extends IdscObject implements Serializable {

    private static final long serialVersionUID = 5766209442253111317L;
    /* status per tag item guid: 0 = removed, 1 = added locally, 2 = taken from the synced copy */
    private Map<String, Integer> tagItemGuid;

    /**
     * Marks the guid as added locally.
     */
    public void addTagItemGuid(String tagItemGuid) {
        if (this.tagItemGuid == null) {
            this.tagItemGuid = new HashMap<>();
        }

        // Overwrites any earlier status, so a guid marked removed (0) or synced (2) becomes 1
        // again.
        this.tagItemGuid.put(tagItemGuid, 1);
    }

    /**
     * Returns the guids that are not marked as removed.
     */
    @ColumnKey
    public Set<String> getTagItems(){
        // A new set is built on each call, so changing the result does not touch the status map.
        Set<String> result = new HashSet<>();
        if(tagItemGuid == null){
            return result;
        }
        for(String tagItemGuid : tagItemGuid.keySet()){
            // Statuses 1 and 2 both count as present: {a:1, b:0, c:2} yields {a, c}.
            if(this.tagItemGuid.get(tagItemGuid) != 0){
                result.add(tagItemGuid);
            }
        }
        return result;
    }

    /**
     * Marks a known guid as removed; unknown guids are ignored.
     */
    public void removeTagItemGuid(String tagItemGuid) {
        if(this.tagItemGuid == null){
            return;
        }
        if (this.tagItemGuid.containsKey(tagItemGuid)) {
            // The key is kept with status 0 rather than removed, so the merge below neither drops
            // it nor adds it back from the cloud copy.
            this.tagItemGuid.put(tagItemGuid, 0);
        }
    }

    /**
     * Merges with the cloud copy: synced guids missing from the cloud are dropped,
     * cloud guids not known locally are added as synced.
     */
    @Override
    public synchronized  <T extends IdscObject> void resolveConflicts(T cObj) {
        // Throws ClassCastException if the other object is not a TagItem.
        TagItem cloudTagItem = (TagItem) cObj;
        // Nothing to merge when neither side has tag items
        if (cloudTagItem == null && tagItemGuid == null) {
            return;
        }
        if (tagItemGuid == null) {
            tagItemGuid = new HashMap<>();
        }

        boolean isCloudItemNonExist = false;
        // getTagItems never returns null, so in practice only a null cloud object sets this flag;
        // the base merge runs only when a cloud copy exists.
        if (cloudTagItem == null || cloudTagItem.getTagItems() == null) {
            isCloudItemNonExist = true;
        } else {
            super.resolveConflicts(cloudTagItem);
        }

        // An explicit iterator lets entries be removed during the walk without a
        // ConcurrentModificationException.
        Iterator<Map.Entry<String, Integer>> localIt = tagItemGuid.entrySet().iterator();
        while (localIt.hasNext()) {
            Map.Entry<String, Integer> entry = localIt.next();
            String localTagitemGuid = entry.getKey();
            // Only synced entries can be dropped. Local {a:1, b:2, c:0} with cloud {c, d} loses b
            // here, then gains d:2 below, giving {a:1, c:0, d:2}, and getTagItems returns {a, d}.
            if (entry.getValue() == 2 &&
                    (isCloudItemNonExist || !cloudTagItem.getTagItems().contains(localTagitemGuid))) {
                localIt.remove();
            }
        }

        if (cloudTagItem != null && cloudTagItem.getTagItems() != null) {
            for(String cGuid: cloudTagItem.getTagItems()) {
                // Existing keys keep their status, so a locally removed or added guid is not
                // overwritten by the cloud.
                if (!tagItemGuid.containsKey(cGuid)) {
                    tagItemGuid.put(cGuid, 2);
                }
            }
        }
    }

    // Replaces all guids, each with the status chosen by the flag
    public void setTagItemGuid(Set<String> guids, boolean dirty) {
        // Discards every earlier status, removals included. A true flag stores status 2 and false
        // stores 1.
        tagItemGuid = new HashMap<>();
        for (String g : guids) {
            tagItemGuid.put(g, dirty? 2 : 1);
        }
    }

    public TagItem() {
        super();
        mType = VaultObjectType.TAG_ITEM;
    }

    public TagItem(String guid) {
        super(guid);
        mType = VaultObjectType.TAG_ITEM;
    }

    /**
     * The builder only stores the parent guid, the guid set and isNew; each subclass turns them
     * into its own TagItem in build.
     */
    public static abstract class TagItemBuilder {
        public TagItem tagItem = null;
        public String guid = "";
        public Set<String> tagItemGuids;
        public boolean isNew;

        public TagItemBuilder(boolean isNew) {
            this.isNew = isNew;
        }

        public TagItemBuilder() {
        }

        public TagItemBuilder setGuid(String id) {
            this.guid = id;
            return this;
        }

        public TagItemBuilder setTagItemGuid(Set<String> tagItemGuids) {
            this.tagItemGuids = tagItemGuids;
            return this;
        }

        /**
         * Adds to the stored set, which is the caller's own set if one was passed to the other
         * overload first.
         */
        public TagItemBuilder setTagItemGuid(String tagItemGuid) {
            if (this.tagItemGuids == null) {
                this.tagItemGuids = new HashSet<>();
            }
            this.tagItemGuids.add(tagItemGuid);
            return this;
        }

        public abstract TagItem build();
    }
}
