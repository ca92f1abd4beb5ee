package com.lanretro.vault.data;

import com.lanretro.vault.data.annotations.DisableColumn;
import com.lanretro.vault.data.annotations.Entity;
import com.lanretro.vault.data.annotations.Table;

import java.util.Set;

/**
 * Shares table "/32/IDSC/15" with other tag item types; only suffixPath "/14" sets this one apart.
 * Columns "3", "1" and "0" are disabled for it.
 */
@DisableColumn(columns = { "3", "1", "0" })
@Entity
@Table(name = "/32/IDSC/15", suffixPath = "/14")
public class OnlinePaymentTagItem extends TagItem {
    private static final long serialVersionUID = -8723260678804604502L;

    /**
     * Create a TagItem
     *
     * @note Need to invoke init if novel
     */
    public OnlinePaymentTagItem() {
        super();
    }

    /**
     * Tag Item helper builder
     *
     */
    public static class OnlinePaymentTagItemBuilder extends TagItemBuilder {
        public OnlinePaymentTagItemBuilder() {
            super();
        }

        public OnlinePaymentTagItemBuilder(boolean isNew) {
            super(isNew);
        }

        /**
         * An empty guid means a new item: no-arg constructor, then init(). Any other guid is kept.
         * A null guid throws NullPointerException at equals.
         */
        @Override
        public TagItem build() {
            // If guid is new
            if (guid.equals("")) {
                tagItem = new OnlinePaymentTagItem();

                // A new object has to be initialised
                tagItem.init();
            } else {
                tagItem = new OnlinePaymentTagItem(guid);
            }

            Set<String> tagItemGuids = this.tagItemGuids;
            // A null set skips setTagItemGuid entirely.
            if (tagItemGuids != null) {
                tagItem.setTagItemGuid(tagItemGuids, isNew);
            }

            return tagItem;
        }
    }

    /**
     * Create a Tag Item with a GUID
     *
     * @param guid
     *            object guid
     */
    public OnlinePaymentTagItem(String guid) {
        super(guid);
    }
}
