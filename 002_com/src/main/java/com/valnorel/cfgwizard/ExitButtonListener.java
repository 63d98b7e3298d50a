/*
 * Hands every action event, unchanged, to the owning MainFrame's jButtonExit_actionPerformed. The
 * frame reference is final and is set when the listener is constructed.
 */
package com.valnorel.cfgwizard;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExitButtonListener implements ActionListener {
    private final MainFrame owner;

     ExitButtonListener(MainFrame owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e) {
        owner.jButtonExit_actionPerformed(e);
    }
}
