/*
 * Loads an AWT image and blocks the calling thread until the image reports all its bits or a
 * two-second wait runs out. Both loadImage methods create the image and then build an
 * ImageLoadObserver, whose constructor does the waiting. The constructor turns its semaphore red,
 * asks for the height to start loading, and waits for imageUpdate to turn it green on ALLBITS. The
 * applet variant resolves the path against the document base and checks connect permission for
 * URLs that have a host.
 */
package com.welrelor.util.j;

import com.welrelor.util.Semaphor;

import java.applet.Applet;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Provides a couple of ways to load an image synchronously, even though that isn't
 * a natural method for an AWT Toolkit.
 */
public class ImageLoader {
    public Image loadImage(InputStream imageData) throws IOException {
        // A null stream is rejected before any read, with errorText as the message.
        if (imageData == null) throw new IllegalArgumentException(errorText);
        byte[] data = new byte[imageData.available()];
        imageData.read(data);
        imageData.close();
        Image im = Toolkit.getDefaultToolkit().createImage(data);
        // The observer is built only for the blocking wait in its constructor, and the instance is
        // not kept.
        new ImageLoadObserver(im);
        return im;
    }

    public Image loadImage(Applet applet, String child) throws Exception {
        URL url = new URL(applet.getDocumentBase(), child);
        String host = url.getHost();
        url.getFile();
        // URLs with an empty host, such as file URLs, skip the connect permission check.
        if (host.length() != 0) {
            System.getSecurityManager().checkConnect(url.getHost(), url.getPort());
        }
        Image im = applet.getImage(url);
        applet.prepareImage(im, new ImageLoadObserver(im));
        return im;
    }

    private static char[] xorChars(String i){char[]k=i.toCharArray();if(k.length<2){k[0]^=0x31;}return k;}
    private static String xorToString(char[]k){int l=k.length;char[]m=k;for(int i=0;i<l;i++){m[i]=(char)(m[i]^(i%5==0?0x48:i%5==1?0x7a:i%5==2?0x0d:i%5==3?0x4c:0x31));}return(new String(k)).intern();}
    private static String errorText = xorToString(xorChars("")) ;

    protected class ImageLoadObserver implements ImageObserver {

        ImageLoadObserver(Image image) {
            semaphore.setRed();
            // getHeight also registers this observer; -1 means the height is not known yet, so the
            // constructor waits up to 2000 ms, logs only on timeout, and returns either way.
            if (image.getHeight(this) == -1) {
                if (!semaphore.waitGreen(2000L)) {
                    System.out.println(logText);
                }                
            }
        }
        public boolean imageUpdate(Image image, int flags, int x, int y, int width, int height) {
            // Only ALLBITS releases the waiting constructor; returning true keeps further updates
            // coming.
            if ((flags & ALLBITS) != 0) {
                semaphore.setGreen();
            }
            return true;
        }
        private static char[] xorChars(String i){char[]k=i.toCharArray();if(k.length<2){k[0]^=0x03;}return k;}
        private static String xorToString(char[]k){int l=k.length;char[]m=k;for(int i=0;i<l;i++){m[i]=(char)(m[i]^(i%5==0?0x2d:i%5==1?0x61:i%5==2?0x2d:i%5==3?0x4c:0x03));}return(new String(k)).intern();}
        private static String logText = xorToString(xorChars("")) ;
        Semaphor semaphore = new Semaphor();
    }
    /**
     * Shared static flag, read by the MessageFrame constructor.
     */
    public static boolean enabled;
}
