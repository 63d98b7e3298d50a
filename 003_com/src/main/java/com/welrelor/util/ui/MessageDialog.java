/*
 * A top-level window that shows a message and hides itself when dismissed. The constructor splits
 * the message at newlines into centered labels stacked in one GridBag column, with a button
 * beneath them. Both the button and the window's close box hide the frame through
 * setVisible(false) without disposing it, so it can be shown again.
 */
package com.welrelor.util.ui;

import com.welrelor.oldutil.TNode;
import java.awt.GridBagConstraints;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

public class MessageDialog extends Frame
{
  public MessageDialog(String headline,String message)
  {
    super(headline);
    boolean bool = ImageLoader.flipped;
    // Enabling window events lets processWindowEvent receive them without a registered listener.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    Button localButton = new Button(buttonText);
    localButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        MessageDialog.this.dismiss();
      }
    });
    setLayout(new GridBagLayout());
    Insets localInsets = new Insets(5,5,5,5);
    // k is where the current line starts, i is the next grid row, and j becomes 1 once the last
    // line has been taken.
    int j = 0;int i = 0;
    int k = 0;String str = null;
    // One centered label per line of the message
    do
    {
      // 10 is '\n'. For example, "a\nb" gives labels "a" and "b" on rows 0 and 1, with the button
      // on row 2. A trailing newline yields an empty final label.
      int next = message.indexOf(10,k);
      if (next == -1)
      {
        str = message.substring(k);
        j = 1;
        if (bool)
        {
          TNode.enabled = !TNode.enabled;
          str = message.substring(k,next);
        }
      }
      else
      {
        str = message.substring(k,next);
      }
      // Alignment 1 is Label.CENTER.
      Label localLabel = new Label(str,1);
      // Each label goes in column 0 and one cell, anchored CENTER (10), stretched HORIZONTAL (2),
      // with 5-pixel insets.
      add(localLabel,new GridBagConstraints(0,i,1,1,0.0D,0.0D,10,2,localInsets,0,0));

      i++;
      k = next + 1;
    } while ((j == 0) && (!bool));
    // The button goes on the row after the last label; fill 0 (NONE) keeps it at its natural size.
    add(localButton,new GridBagConstraints(0,i++,1,1,0.0D,0.0D,10,0,localInsets,0,0));
  }

  /**
   * Protected so subclasses can change what dismissing does; here it only hides the frame.
   */
  protected void dismiss()
  {
    setVisible(false);
  }

  protected void processWindowEvent(WindowEvent event)
  {
    super.processWindowEvent(event);
    // 201 is WindowEvent.WINDOW_CLOSING; handling it after super hides the frame instead of
    // leaving the close box without effect.
    if (event.getID() == 201) {
      setVisible(false);
    }
  }

  private static char[] toXorChars(String string) {
    char[] arrayOfChar = string.toCharArray();
    if (arrayOfChar.length < 2) {
      arrayOfChar[0] = ((char)(arrayOfChar[0] ^ 0x36));
    }
    return arrayOfChar;
  }

  // Reverses the XOR scrambling of string constants
  private static String xorDecode(char[] paramArrayOfChar) {
    for (int i = 0; i < paramArrayOfChar.length; i++) {
      int n = 0;
      switch (i % 5) { case 0:
        n = 114; break;
      case 1:
        n = 91; break;
      case 2:
        n = 95; break;
      case 3:
        n = 119; break;
      default:
        n = 54; }
      paramArrayOfChar[i] = ((char)(paramArrayOfChar[i] ^ n));
    }
    return new String(paramArrayOfChar).intern();
  }

  /**
   * Label text for the dismiss button.
   */
  private static String buttonText = xorDecode(toXorChars(""));
}
