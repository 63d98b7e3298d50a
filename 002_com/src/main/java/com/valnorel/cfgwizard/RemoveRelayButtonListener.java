/*
 * Passes every action event straight to MainFrame's jButtonRemoveRelay_actionPerformed. The owning
 * frame is fixed when the listener is constructed.
 */
package com.valnorel.cfgwizard;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RemoveRelayButtonListener implements ActionListener {

	private final MainFrame owner;

	RemoveRelayButtonListener(MainFrame owner) {
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent e) {
		owner.jButtonRemoveRelay_actionPerformed(e);
	}
}
