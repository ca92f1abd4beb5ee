/*
 * Defines the identity kind of tag item. It shares the table of CreditCardTagItem but uses suffix
 * path "/2", and its builder makes the instance and attaches any collected tag item guids.
 */
package com.lanretro.vault.data;

import com.lanretro.vault.data.annotations.DisableColumn;
import com.lanretro.vault.data.annotations.Entity;
import com.lanretro.vault.data.annotations.Table;

@Entity
@DisableColumn(columns={"3","1","0"})
@Table(name = "/32/IDSC/15", suffixPath = "/2")
public class IdentityTagItem extends TagItem{
	private static final long serialVersionUID = 4679569362063604521L;

	public IdentityTagItem(){
	}

	public IdentityTagItem(String id){
		super(id);
	}
	
	public static class IdentityTagItemBuilder extends TagItemBuilder {
		
		public IdentityTagItemBuilder() {
			super();
		}

		public IdentityTagItemBuilder(boolean isNewTagItem) {
			super(isNewTagItem);
		}

		@Override
		public TagItem build() {
			// An empty guid leads to the no-arg constructor plus init(); any other guid is passed
			// to the constructor and init() is skipped.
			if (guid.equals("")) {
				tagItem = new IdentityTagItem();
				tagItem.init();
			} else {
				tagItem = new IdentityTagItem(guid);
			}

			// Guids are attached only when the list was set, and the builder's isNew flag is
			// passed along with them.
			if (tagItemGuids != null) {
				tagItem.setTagItemGuid(tagItemGuids, isNew);
			}

			return tagItem;
		}
	}
}
