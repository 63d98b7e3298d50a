/*
 * Passes every action event straight to the owning MainFrame's jButtonAddRelay_actionPerformed. It
 * holds no state except that frame.
 */
package com.valnorel.cfgwizard;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AddRelayButtonListener implements ActionListener {

	private final MainFrame owner;

	AddRelayButtonListener(MainFrame owner) {
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent e) {
		owner.jButtonAddRelay_actionPerformed(e);
	}
}
