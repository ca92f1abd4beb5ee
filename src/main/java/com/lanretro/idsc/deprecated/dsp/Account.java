/*
 * Plain holder that Gson fills from JSON, where key "b" maps to the account guid and "a" to the
 * username.
 */
package com.lanretro.idsc.deprecated.dsp;

import com.google.gson.annotations.SerializedName;

public class Account {
	
	@SerializedName("b")
	public String accountGuid;
	@SerializedName("a")
	public String username;

	public Account() {
	}

	public String getAccountGuid() {
		return accountGuid;
	}

	public String getUsername() {
		return username;
	}

}
