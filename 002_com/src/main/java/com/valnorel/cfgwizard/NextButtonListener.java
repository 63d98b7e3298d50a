/*
 * Delegates every action event to MainFrame's jButtonNext_actionPerformed. The behaviour lives in
 * the frame, and this class keeps none of its own.
 */
package com.valnorel.cfgwizard;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class NextButtonListener implements ActionListener {
     private final MainFrame owner;

     NextButtonListener(MainFrame owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e) {
        owner.jButtonNext_actionPerformed(e);
    }
}
