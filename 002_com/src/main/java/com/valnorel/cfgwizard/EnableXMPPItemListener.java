/*
 * Hands every item state change to MainFrame's jCheckBoxEnableXMPP_itemStateChanged. The frame it
 * reports to is fixed when the listener is constructed.
 */
package com.valnorel.cfgwizard;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class EnableXMPPItemListener implements ItemListener {

	private final MainFrame owner;

	EnableXMPPItemListener(MainFrame owner) {
		this.owner = owner;

	}

	public void itemStateChanged(ItemEvent e) {
		owner.jCheckBoxEnableXMPP_itemStateChanged(e);
	}
}
