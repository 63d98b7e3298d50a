/*
 * Base for settings: a name plus an enabled flag that stays false until set. count is a static
 * field shared by all instances.
 */
package com.welrelor.mail.match.model;

public abstract class Setting {
	private String name;
	private boolean enabled;

	public static int count;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
