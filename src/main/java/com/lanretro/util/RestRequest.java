/*
 * Lists four request kinds, each carrying a numeric string type. BY_CODE is keyed by constant name
 * (toString), not by that type, so a lookup uses "SSO" rather than "0".
 */
package com.lanretro.util;

import java.util.HashMap;
import java.util.Map;

public enum RestRequest {
	SSO("0"), 
	SPOC("1"),
	OXYGEN("2"),
	NKS("3");

	private final String type;
	RestRequest(String type) { this.type = type; }

	public String getType() { return this.type; }
	public static final Map<String, RestRequest> BY_CODE = new HashMap<String,RestRequest>();
	static {
		for (RestRequest s :values()) {
			BY_CODE.put(s.toString(),s);
		}
	}

	public static RestRequest[] all() {
		return new RestRequest[] { SSO, SPOC, OXYGEN, NKS} ;
	} 
}
