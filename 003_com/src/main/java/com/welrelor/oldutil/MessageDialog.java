/*
 * Shows a modal dialog holding a text label and one button, built and displayed from either
 * constructor. showMessage lays out a panel with the label and button, packs the dialog, positions
 * it and shows it. action hides the dialog when the event argument equals the button's label.
 * Because the dialog is modal, showing it inside the constructor can block the constructing thread
 * until the dialog is hidden.
 */
package com.welrelor.oldutil;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Toolkit;

public class MessageDialog extends Dialog {
	public MessageDialog(Dialog parent,String title,String message)  {
		
		// The true argument makes the dialog modal.
		super(parent,title,true);
		showMessage(message);
	}
	public MessageDialog(Frame parent,String title,String message)  {
		
		super(parent,title,true);
		showMessage(message);
	}
	protected void showMessage(String message) {
		
		boolean s = SyncQueue.enabled;

		setLayout(new BorderLayout());
		Panel panel = new Panel();
		panel.setLayout(new BorderLayout());

		Label label = new Label(message);
		panel.add(strings[3],label);

		Button ok = new Button(strings[0]);
		panel.add(strings[2],ok);

		add(strings[1],panel);
		// The dialog is packed before it is moved and shown, so it already has its preferred size
		// when placed.
		pack();

		Toolkit toolkit = getToolkit();
		Dimension screenSize = toolkit.getScreenSize();

		// The top-left corner, not the centre, is placed at the screen midpoint, so the dialog
		// sits below and to the right of centre.
		move(screenSize.width / 2,screenSize.height / 2);
		show();
		toFront();

		if (s) {
			TNode.enabled = !TNode.enabled;
		}
	}
	public boolean action(Event e,Object o) {
		
		// AWT passes a button's label as the action argument. Calling equals on the label string
		// also copes with a null argument.
		if (strings[0].equals(o)) {
			hide();

			return true;
		}
		return false;
	}
	//======================================================================
	private static String[] strings = new String[] {
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars(""))
	};
	//======================================================================
	private static char[] toChars(String s) {
		char[] result = s.toCharArray();

		if (result.length < 2) {
			result[0] = (char)(result[0] ^ 0x12);
		}
		return result;
	}
	//======================================================================
	private static String decode(char[] s) {
		for (int i = 0, len = s.length; i < len; i++) {
			int c = s[i];
			switch (i % 5) {
				case 0:	
					c = c ^ 0x2b;
					break;
				case 1:	
					c = c ^ 0x63;
					break;
				case 2:	
					c = c ^ 0x69;
					break;
				case 3:	
					c = c ^ 0x9;
					break;
				default:
					c = c ^ 0x12;
					break;
			}
			s[i] = (char)c;
		}
		return (new String(s)).intern();
	}
	//======================================================================
}
