/*
 * Defines a tag item entity and the builder that produces it. build either creates a new item and
 * calls init on it when the guid is empty, or builds the item around the given guid without
 * calling init, and then attaches any collected tag item guids.
 */
package com.lanretro.vault.data;

import com.lanretro.vault.data.annotations.DisableColumn;
import com.lanretro.vault.data.annotations.Entity;
import com.lanretro.vault.data.annotations.Table;

@DisableColumn(columns = {"3", "1", "0"})
@Entity
@Table(name = "/32/IDSC/15", suffixPath = "/13")
public class BankAccountTagItem extends TagItem {

    public static class BankAccountTagItemBuilder extends TagItem.TagItemBuilder {

        public BankAccountTagItemBuilder() {
        }

        public BankAccountTagItemBuilder(boolean isNew) {
            super(isNew);
        }

        @Override
        public TagItem build() {
            if(this.guid.equals("")) {
                this.tagItem = new BankAccountTagItem();
                this.tagItem.init();
            }
            else {
                this.tagItem = new BankAccountTagItem(this.guid);
            }

            // Tag item guids are attached only when some were collected, and the builder's isNew
            // flag is passed along with them.
            if(this.tagItemGuids != null) {
                this.tagItem.setTagItemGuid(this.tagItemGuids, this.isNew);
            }

            return this.tagItem;
        }
    }

    private static final long serialVersionUID = -2993059368833870535L;

    public BankAccountTagItem() {
    }

    public BankAccountTagItem(String guid) {
        super(guid);
    }
}
