/*
 * Shows a message box with an HTML message and a single OK button. On OK it either ends the JVM
 * with Main.exitCode or just hides itself, depending on the flag given at construction. The window
 * is given the requested size, 320x240 by default, then shrunk to fit the screen and centered. Any
 * exception thrown while building is printed, and the dialog is still returned.
 */
package com.valnorel.cfgwizard;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextPane;

public class MsgBoxDialog
        extends JDialog
{
  /**
   * Fixed at construction; decides whether OK ends the JVM or only hides the dialog.
   */
  private boolean         exitOnOk;
  private JPanel          panel1               = new JPanel();
  private BorderLayout    borderLayout1        = new BorderLayout();
  private JPanel          jPanel1              = new JPanel();
  private JButton         jButtonOk            = new JButton();
  private JPanel          jPanel2              = new JPanel();
  private GridBagLayout   gridBagLayout1       = new GridBagLayout();
  private JTextPane       jTextPane1           = new JTextPane ();

  public MsgBoxDialog(Frame frame, String title, String message, boolean modal, boolean exitOnOkRequest)
  {
    this(frame, title, message, modal, exitOnOkRequest, 320, 240);
  }

  public MsgBoxDialog(Frame frame, String title, String message,
                  boolean modal, boolean exitOnOkRequest, int width, int height)
  {

    super(frame, title, modal);
    exitOnOk = exitOnOkRequest;

    try
    {
      jbInit();
      // The text is set after jbInit has switched the pane to HTML, so the message is parsed as
      // HTML.
      jTextPane1.setText(message);
      // The packed size is later replaced by setBounds with the requested size.
      pack();

      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      Dimension frameSize = new Dimension(width, height);
      // Clamps the size to the screen; a height of 900 on a 768-pixel screen becomes 768, which
      // puts the dialog at y = 0.
      if(frameSize.height > screenSize.height)
        frameSize.height = screenSize.height;
      if(frameSize.width > screenSize.width)
        frameSize.width = screenSize.width;
      // Centers the dialog; a 320x240 dialog on a 1024x768 screen lands at (352, 264).
      setBounds((screenSize.width-frameSize.width)/2, (screenSize.height-frameSize.height)/2, frameSize.width, frameSize.height);
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }

  public MsgBoxDialog()
  {
    // Uses no owner and an empty title and message, and makes the dialog non-modal; OK only hides
    // it.
    this (null , "", "", false, false);

  }

  private void jbInit() throws Exception
  {
    panel1.setLayout(borderLayout1);
    jButtonOk.setFont(new Font("SansSerif", Font.PLAIN, 14));
    jButtonOk.setText("OK");
    jButtonOk.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        jButtonOk_actionPerformed(e);
      }
    });
    jPanel2.setLayout(gridBagLayout1);
    jTextPane1.setBackground(SystemColor.control);
    jTextPane1.setEditable(false);
    jTextPane1.setContentType("text/html");
    jPanel1.setBackground(SystemColor.control);
    panel1.setBackground(SystemColor.control);
    getContentPane().add(panel1);
    panel1.add(jPanel1, BorderLayout.SOUTH);
    jPanel1.add(jButtonOk, null);
    panel1.add(jPanel2, BorderLayout.CENTER);
    // The text pane is the only cell in this panel, so the weights of 1.0 let it fill the center
    // area within the given insets.
    jPanel2.add(jTextPane1, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 20, 10), 0, 0));

  }

  void jButtonOk_actionPerformed(ActionEvent e)
  {
    // Main.exitCode is read when OK is pressed, not when the dialog is created.
    if (exitOnOk)
      System.exit(Main.exitCode);
    else
      setVisible(false);
  }
}
