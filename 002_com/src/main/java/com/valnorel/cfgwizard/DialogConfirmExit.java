/*
 * Shows a dialog that asks the user to confirm leaving the configuration before it is finished.
 * The constructor builds the layout in jbInit and then packs the window, so the window fits the
 * text and buttons. Pressing OK ends the whole JVM with status 0. Pressing Cancel only hides the
 * dialog. Any exception thrown while building the layout is printed, and the dialog is still
 * returned.
 */
package com.valnorel.cfgwizard;

import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextPane;

public class DialogConfirmExit extends JDialog
{

  private JPanel          panel1               = new JPanel();
  private GridBagLayout   gridBagLayout1       = new GridBagLayout();
  private JPanel          jPanel1              = new JPanel();
  private JTextPane       jTextPane1           = new JTextPane ();
  private JButton         jButtonConfirmExitCancel = new JButton();
  private JButton         jButtonConfirmExitOK     = new JButton();

  public DialogConfirmExit(Frame frame, String title, boolean modal)
  {

    super(frame, title, modal);
    try
    {
      // jbInit must run before pack, because pack sizes the window from the components that jbInit
      // adds.
      jbInit();
      pack();
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }

  public DialogConfirmExit()
  {
    // Uses no owner frame and an empty title, and makes the dialog non-modal.
    this(null, "",false);

  }
  private void jbInit() throws Exception
  {

    panel1.setLayout(gridBagLayout1);

    jTextPane1.setBackground(SystemColor.control);
    jTextPane1.setFont(new Font("Dialog", Font.PLAIN, 12));
    jTextPane1.setEditable(false);
    jTextPane1.setContentType("text/html");
    // The content type is set to HTML first, so these tags show as bold text and line breaks
    // rather than as raw markup.
    jTextPane1.setText("<b>Exit</b><br>Are you sure you want to quit without completing the configuration ?<br>You can run this wizard again at any time.");
      jButtonConfirmExitCancel.setFont(new Font("SansSerif", Font.PLAIN, 14));
    jButtonConfirmExitCancel.setText("Cancel");
    jButtonConfirmExitCancel.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        jButtonConfirmExitCancel_actionPerformed(e);
      }
    });
      jButtonConfirmExitOK.setFont(new Font("SansSerif", Font.PLAIN, 14));
    jButtonConfirmExitOK.setText("Ok, quit now");
    jButtonConfirmExitOK.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        jButtonConfirmExitOK_actionPerformed(e);
      }
    });
    getContentPane().add(panel1);
    // The button row sits in grid row 1 with zero weight, so it keeps its preferred height while
    // the text pane above takes any extra space.
    panel1.add(jPanel1, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    jPanel1.add(jButtonConfirmExitOK, null);
    jPanel1.add(jButtonConfirmExitCancel, null);
    // Weights of 1.0 in both directions make the text pane take all extra space when the dialog is
    // resized.
    panel1.add(jTextPane1, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 20, 20, 20), 0, 0));

  }

  void jButtonConfirmExitOK_actionPerformed(ActionEvent e)
  {
    // Stops the entire JVM with status 0, whether or not the dialog is modal.
    System.exit(0);
  }

  void jButtonConfirmExitCancel_actionPerformed(ActionEvent e)
  {
    // Hides the dialog without disposing it, so the same instance can be shown again.
    hide();
  }

}
