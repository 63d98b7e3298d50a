package com.welrelor.oldutil;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * Grid bag constraints given all at once, as the message windows lay out their rows.
 */
public class GridBagHelper extends GridBagConstraints {

    public GridBagHelper(int gridx, int gridy, int gridwidth, int gridheight, double weightx, double weighty,
            int anchor, int fill, Insets insets, int ipadx, int ipady) {
        super(gridx, gridy, gridwidth, gridheight, weightx, weighty, anchor, fill, insets, ipadx, ipady);
    }
}
