/*
 * Forwards every action event, unchanged, to MainFrame's jButtonAddDNSServer_actionPerformed. It
 * keeps no state except the frame passed to its constructor.
 */
package com.valnorel.cfgwizard;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AddDNSServerButtonListener implements ActionListener {
    private final MainFrame owner;


    AddDNSServerButtonListener(MainFrame owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e) {
        owner.jButtonAddDNSServer_actionPerformed(e);
    }
}
