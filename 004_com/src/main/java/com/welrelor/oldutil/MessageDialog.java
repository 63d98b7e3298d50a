/*
 * A modal dialog with one line of text and one button. buildLayout puts the label and the button
 * in a panel, packs it, moves the dialog and shows it. Because the dialog is modal, the
 * constructor does not return until action hides it after a button press.
 */
package com.welrelor.oldutil;

import com.welrelor.util.AbstractLogger;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;

public class MessageDialog extends Dialog {

    private static String[] strings = {
        decodeString(toXorChars("")), 
        decodeString(toXorChars("")), 
        decodeString(toXorChars("")), 
        decodeString(toXorChars("")), 
    };

    public MessageDialog(Dialog parent, String title, String msg) {
        super(parent, title, true);
        buildLayout(msg);
    }

    public MessageDialog(Frame parent, String title, String msg) {
        super(parent, title, true);
        buildLayout(msg);
    }

    protected void buildLayout(String msg) {
        boolean oneIteration = TNode.singleIteration;
        setLayout(new BorderLayout());
        Panel p = new Panel();
        p.setLayout(new BorderLayout());
        p.add(strings[1], new Label(msg));
        p.add(strings[2], new Button(strings[0]));
        add(strings[3], p);
        pack();
        Dimension screenSize = getToolkit().getScreenSize();
        // Moves the top-left corner, not the middle, to the screen centre, so the dialog sits
        // below and to the right of centre.
        move(screenSize.width / 2, screenSize.height / 2);
        show();
        toFront();
        if (oneIteration) {
            ++ AbstractLogger.level;
        }
    }

    public boolean action(Event event, Object o) {
        // The button's label arrives as the action argument, so a press matches strings[0] and
        // hides the dialog, which lets the blocked show return. Other actions return false.
        if (strings[0].equals(o)) {
            hide();
            return true;
        }
        return false;
    }

    private static char[] toXorChars(String s) {
        char[] c = s.toCharArray();
        if (c.length < 2) {
            c[0] ^= 0x7F;
        }
        return c;
    }

    private static String decodeString(char[] c) {
        int s = c.length;
        for (int i = 0; i < s; ++i) {
            switch (i % 5) {
            case 0:
                c[i] ^= 46;
                break;
            case 1:
                c[i] ^= 52;
                break;
            case 2:
                c[i] ^= 121;
                break;
            case 3:
                c[i] ^= 126;
                break;
            default :
                c[i] ^= 127;
                break;
            }
        }
        return new String(c).intern();
    }

}
