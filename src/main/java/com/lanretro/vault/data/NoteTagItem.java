package com.lanretro.vault.data;

import com.lanretro.vault.data.annotations.DisableColumn;
import com.lanretro.vault.data.annotations.Entity;
import com.lanretro.vault.data.annotations.Table;

import java.util.Set;

/**
 * Shares table "/32/IDSC/15" with other tag item types; only suffixPath "/6" sets this one apart.
 * Columns "3", "1" and "0" are disabled for it.
 */
@DisableColumn(columns = { "3", "1", "0" })
@Entity
@Table(name = "/32/IDSC/15", suffixPath = "/6")
public class NoteTagItem extends TagItem {
    private static final long serialVersionUID = 2027964374445693904L;

    /**
     * Create a TagItem
     *
     * @note Need to invoke init if novel
     */
    public NoteTagItem() {
        super();
    }

    /**
     * Tag Item helper builder
     *
     */
    public static class NoteTagItemBuilder extends TagItemBuilder {
        public NoteTagItemBuilder() {
            super();
        }

        public NoteTagItemBuilder(boolean isNew) {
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
                tagItem = new NoteTagItem();

                // A new object has to be initialised
                tagItem.init();
            } else {
                tagItem = new NoteTagItem(guid);
            }

            Set<String> tagItemGuids = this.tagItemGuids;
            // A null set skips setTagItemGuid entirely.
            if (tagItemGuids != null)
                tagItem.setTagItemGuid(tagItemGuids, isNew);

            return tagItem;
        }
    }

    /**
     * Create a Tag Item with a GUID
     *
     * @param guid
     *            object guid
     */
    public NoteTagItem(String guid) {
        super(guid);
    }
}
