/*
 * Forwards every action event, unchanged, to MainFrame's jButtonRemoveDNSServer_actionPerformed.
 * It keeps no state except the final frame reference supplied at construction.
 */
package com.valnorel.cfgwizard;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RemoveDNSServerButtonListener implements ActionListener {
    private final MainFrame owner;

    RemoveDNSServerButtonListener(MainFrame owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e) {
        owner.jButtonRemoveDNSServer_actionPerformed(e);
    }
}
