package com.lanretro.vault.data;

import com.lanretro.vault.data.annotations.DisableColumn;
import com.lanretro.vault.data.annotations.Entity;
import com.lanretro.vault.data.annotations.Table;

import java.util.Set;

/**
 * Tag item stored under the address suffix path of the tag item table.
 */
@Entity
@DisableColumn(columns = { "3", "1", "0"})
@Table(name = "/32/IDSC/15", suffixPath = "/3")
public class AddressTagItem extends TagItem {

    // Fixed identifier for Java serialization. Changing it breaks deserialization of instances
    // stored earlier.
    private static final long serialVersionUID = 5383249926420917887L;
    
    /**
     * Instantiates a new address tag item.
     */
    public AddressTagItem() {
        super();
    }

    /**
     * Instantiates a new address tag item.
     * 
     * @param guid
     *            the guid
     */
    public AddressTagItem(String guid) {
        super(guid);
    }
    
    /**
     * Builder for address tag items.
     */
    public static class AddressTagItemBuilder extends TagItemBuilder {

        public AddressTagItemBuilder() {

        }

        /**
         * Instantiates a new address tag item builder.
         *
         * @param isNew
         *            the is new
         */
        public AddressTagItemBuilder(boolean isNew) {
            super(isNew);

        }

        /**
         * Builds the tag item.
         *
         * @return the address tag item
         */
        @Override
        public TagItem build() {
            // Same rule as the address builder: the guid must not be null, and an empty guid
            // creates a new item with init().
            if (guid.equals("")) {

                tagItem = new AddressTagItem();
                tagItem.init();
            } else {
                tagItem = new AddressTagItem(guid);
            }

            Set<String> tagItemGuids = this.tagItemGuids;
            // A null guid set is skipped, leaving the new item's tag guids as construction left
            // them.
            if (tagItemGuids != null) {
                // isNew comes from the builder constructor and is passed along with the guid set.
                tagItem.setTagItemGuid(tagItemGuids, isNew);
            }

            return tagItem;
        }
    }
}
