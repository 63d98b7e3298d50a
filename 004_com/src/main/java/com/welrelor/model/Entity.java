package com.welrelor.model;

/**
 * Abstract base for the model entities, holding a label and an enabled flag; the static counter is
 * shared by every subclass.
 */
public abstract class Entity {
	private String label;
	private boolean enabled;
	public static int counter;
	

	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public boolean isEnabled() {
		return this.enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
