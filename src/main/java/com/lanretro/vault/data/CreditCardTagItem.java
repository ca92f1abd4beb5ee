/*
 * Defines the credit card kind of tag item. It shares its table with IdentityTagItem but has its
 * own suffix path, and its builder makes an instance and attaches any collected tag item guids.
 */
package com.lanretro.vault.data;

import com.lanretro.vault.data.annotations.DisableColumn;
import com.lanretro.vault.data.annotations.Entity;
import com.lanretro.vault.data.annotations.Table;

@Entity
@DisableColumn(columns={"3","1","0"})
@Table(name = "/32/IDSC/15", suffixPath = "/4")
public class CreditCardTagItem extends TagItem{
	private static final long serialVersionUID = 7462142549816794237L;

	public CreditCardTagItem(){
	}

	public CreditCardTagItem(String id){
		super(id);
	}
	
	public static class CreditCardTagItemBuilder extends TagItemBuilder {
		
		public CreditCardTagItemBuilder() {
			super();
		}

		public CreditCardTagItemBuilder(boolean isNewTagItem) {
			super(isNewTagItem);
		}

		@Override
		public TagItem build() {
			// An empty guid means a fresh item, so the no-arg constructor is used and init() is
			// called on it. A given guid goes to the constructor instead, and init() is skipped.
			if (guid.equals("")) {
				tagItem = new CreditCardTagItem();
				tagItem.init();
			} else {
				tagItem = new CreditCardTagItem(guid);
			}

			if (tagItemGuids != null) {
				tagItem.setTagItemGuid(tagItemGuids, isNew);
			}

			return tagItem;
		}
	}
}
