/*
 * Specialises the generic tag item for logins. Its annotations give it its own table path with a
 * suffix and disable three columns, and its builder produces this subtype instead of the base tag
 * item.
 */
package com.lanretro.vault.data;

import com.lanretro.vault.data.annotations.DisableColumn;
import com.lanretro.vault.data.annotations.Entity;
import com.lanretro.vault.data.annotations.Table;

@DisableColumn(columns = {"3", "1", "0"})
@Entity
@Table(name = "/32/IDSC/15", suffixPath = "/1")
public class LoginTagItem extends TagItem {

	private static final long serialVersionUID = -9037115010473003473L;
	
	public LoginTagItem() {
	}

	public LoginTagItem(String guid) {
		super(guid);
	}
	
	public static class LoginTagItemBuilder extends TagItemBuilder {
		
		public LoginTagItemBuilder(boolean isNew){
			super(isNew);
		}
		
		public LoginTagItemBuilder() {
		}
		
		/**
		 * Uses the same empty-guid rule as the other builders; tag guids are applied only when
		 * present, together with the builder's isNew flag.
		 */
		@Override
		public TagItem build() {
			if (guid.equals("")) {
				tagItem = new LoginTagItem();
				tagItem.init();
			}
			else {
				tagItem = new LoginTagItem(guid);
			}
			
			if (tagItemGuids != null) {
				tagItem.setTagItemGuid(tagItemGuids, isNew);
			}
			
			return tagItem;
		}
	}
}
