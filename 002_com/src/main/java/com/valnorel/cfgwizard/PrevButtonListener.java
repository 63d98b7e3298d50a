/*
 * Delegates every action event to MainFrame's jButtonPrev_actionPerformed. The owning frame is set
 * once in the constructor and is never replaced.
 */
package com.valnorel.cfgwizard;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PrevButtonListener implements ActionListener {
     private final MainFrame owner;

     PrevButtonListener(MainFrame owner) {
        this.owner = owner;
    }

     public void actionPerformed(ActionEvent e) {
        owner.jButtonPrev_actionPerformed(e);
    }

}
