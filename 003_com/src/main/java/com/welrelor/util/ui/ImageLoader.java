/*
 * Loads AWT images and waits for them to finish loading. The stream variant reads every available
 * byte, has the default Toolkit decode them, then blocks in a LoadObserver until the image is
 * complete or two seconds pass. The applet variant resolves the name against the page's document
 * base, asks the security manager to approve connecting to any remote host, starts loading, and
 * prepares the image with the same kind of observer.
 */
package com.welrelor.util.ui;

import com.welrelor.util.Semaphor;

import java.applet.Applet;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ImageLoader
{
  public static boolean flipped = false;

  public Image loadImage(InputStream iStream)
    throws IOException
  {
    if (iStream == null) {
      throw new IllegalArgumentException(nullStreamMessage);
    }
    // The buffer is sized by available() and filled in one read call; closing the stream here
    // means the caller gives up ownership of it.
    int streamSize = iStream.available();
    byte[] array = new byte[streamSize];
    iStream.read(array);
    iStream.close();
    Image inputImage = Toolkit.getDefaultToolkit().createImage(array);

    // The observer is built only for the wait inside its constructor. The image is returned even
    // when that wait timed out.
    new LoadObserver(inputImage);
    return inputImage;
  }

  public Image loadImage(Applet applet, String imageFile)
    throws Exception
  {
    // Resolving against the document base lets a relative name load from the page's own location.
    URL url = new URL(applet.getDocumentBase(), imageFile);
    String host = url.getHost();
    url.getFile();
    // URLs with an empty host, such as file: URLs, skip the connect check.
    if (host.length() != 0)
    {
      SecurityManager secureMgr = System.getSecurityManager();
      secureMgr.checkConnect(url.getHost(), url.getPort());
    }
    Image inputImage = applet.getImage(url);
    LoadObserver observed = new LoadObserver(inputImage);
    // The observer's constructor has already waited. prepareImage then asks the applet to finish
    // loading, with progress reported to the same observer.
    applet.prepareImage(inputImage, observed);
    return inputImage;
  }

  // Blocks for up to two seconds until the image's size is known
  protected class LoadObserver
    implements ImageObserver
  {
    /**
     * Set red when the constructor starts, and set green by imageUpdate once the image is
     * complete.
     */
    Semaphor ready = new Semaphor();
    private static String timeoutMessage = xorDecode(toXorChars(""));

    LoadObserver(Image inputImage)
    {
      this.ready.setRed();
      // getHeight returns -1 while the size is still unknown and registers this observer for
      // updates. A known height means there is nothing to wait for.
      if (inputImage.getHeight(this) != -1) {
        return;
      }
      // A false result from the 2000 ms wait only prints a notice; construction and loading carry
      // on either way.
      if (!this.ready.waitGreen(2000L))
      {
        System.out.println(timeoutMessage);
      }
    }

    // Reverses the XOR scrambling of string constants
    private static String xorDecode(char[] paramArrayOfChar) {
      for (int i = 0; i < paramArrayOfChar.length; i++) {
        int n = 0;
        switch (i % 5) { case 0:
          n = 72; break;
        case 1:
          n = 71; break;
        case 2:
          n = 49; break;
        case 3:
          n = 109; break;
        default:
          n = 59; }
        paramArrayOfChar[i] = ((char)(paramArrayOfChar[i] ^ n));
      }
      return new String(paramArrayOfChar).intern();
    }

    private static char[] toXorChars(String string) {
      char[] arrayOfChar = string.toCharArray();
      if (arrayOfChar.length < 2) {
        arrayOfChar[0] = ((char)(arrayOfChar[0] ^ 0x3B));
      }
      return arrayOfChar;
    }
    public boolean imageUpdate(Image image, int infoFlags, int parm3, int parm4, int parm5, int parm6) {
      // 0x20 is ImageObserver.ALLBITS, so green means the image is fully loaded. ERROR or ABORT
      // updates never set it, so a failed load waits out the full timeout.
      if ((infoFlags & 0x20) != 0)
      {
        this.ready.setGreen();
      }
      // Returning true keeps further updates coming, including the ones after ALLBITS.
      return true;
    }
  }

  private static char[] toXorChars(String string) {
    char[] arrayOfChar = string.toCharArray();
    if (arrayOfChar.length < 2) {
      arrayOfChar[0] = ((char)(arrayOfChar[0] ^ 0x46));
    }
    return arrayOfChar;
  }

  // Reverses the XOR scrambling of string constants
  private static String xorDecode(char[] paramArrayOfChar) {
    for (int i = 0; i < paramArrayOfChar.length; i++) {
      int n = 0;
      switch (i % 5) { case 0:
        n = 66; break;
      case 1:
        n = 57; break;
      case 2:
        n = 104; break;
      case 3:
        n = 76; break;
      default:
        n = 70; }
      paramArrayOfChar[i] = ((char)(paramArrayOfChar[i] ^ n));
    }
    return new String(paramArrayOfChar).intern();
  }

  /**
   * Message used for the IllegalArgumentException thrown when loadImage is given a null stream.
   */
  private static String nullStreamMessage = xorDecode(toXorChars(""));
}
