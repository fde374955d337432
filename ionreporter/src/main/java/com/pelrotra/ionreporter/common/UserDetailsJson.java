package com.pelrotra.ionreporter.common;

/**
 * This is UserDetailsJson class, it is used to set user details json string 
 */
public class UserDetailsJson {

	/**
	 * Holds the user details as one raw JSON string; nothing here parses or validates it.
	 */
	private String userDetailsJson;

	public String getUserDetailsJson() {
		return userDetailsJson;
	}

	public void setUserDetailsJson(String userDetailsJson) {
		this.userDetailsJson = userDetailsJson;
	}

}
