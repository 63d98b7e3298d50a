/*
 * An AWT canvas that shows one image, got through the toolkit from a URL, a path string, a base
 * plus a relative path, or a given Image. Each instance registers its image with its own
 * MediaTracker under an id from a static counter. The first paint or size query calls load, which
 * blocks until the image is ready. load then fixes the canvas size, taken from a size requested
 * earlier or from the image's own size plus the border. paint draws the image, stretched if a size
 * was requested, and frames it with nested border rectangles.
 */
package com.welrelor.oldutil;

import com.welrelor.util.AbstractLogger;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageCanvas extends Canvas {

    private Image image;
    /**
     * Read only by the no-argument constructor, so setDefaultSource affects canvases created
     * afterwards.
     */
    private static String defaultSource;
    /**
     * Text used in log and error messages; the URL constructors replace it with the URL or the
     * relative path after chaining.
     */
    private String source = strings[0];
    private boolean debug = false;
    private int border = 0;
    private Color borderColor = null;
    private int width;
    private int height;
    private boolean scaled = false;
    private int scaledWidth = 0;
    private int scaledHeight = 0;
    private MediaTracker tracker;
    /**
     * Gives each new canvas its tracker id and only ever increases.
     */
    private static int instanceCount;
    private int imageId;
    private boolean loaded = false;
    private Container parentContainer;

    private static String[] strings = {
        decodeString(toXorChars("")), 
        decodeString(toXorChars("")), 
        decodeString(toXorChars("")), 
        decodeString(toXorChars("")), 
        decodeString(toXorChars("")), 
        decodeString(toXorChars("")), 
        decodeString(toXorChars("")), 
        decodeString(toXorChars("")), 
        decodeString(toXorChars("")), 
        decodeString(toXorChars("")), 
        decodeString(toXorChars("")), 
    };

    static {
        defaultSource = decodeString(toXorChars(""));
        instanceCount = 0;
    }

    public ImageCanvas() {
        this(defaultSource);
    }

    public ImageCanvas(String filepath) {
        this(createUrl(filepath));
    }

    public ImageCanvas(URL url) {
        this(loadImage(url));
        source = url.toExternalForm();
    }

    public ImageCanvas(URL base, String relative) {
        this(createUrl(base, relative));
        source = relative;
    }

    public ImageCanvas(Image theImage) {
        super();
        boolean oneIteration = TNode.singleIteration;
        image = theImage;
        tracker = new MediaTracker(this);
        imageId = instanceCount++;
        tracker.addImage(image, imageId);
        if (AbstractLogger.level != 0) {
            TNode.singleIteration = !oneIteration;
        }
    }

    /**
     * The body runs only while loaded is false. setBackground is true only when called from paint,
     * and then the parent's background is copied and the parent is laid out again.
     */
    public void load(boolean setBackground) {
        boolean oneIteration = TNode.singleIteration;
        if (!loaded) {
            log(strings[10] + source);
            try {
                // Blocks until the tracker is done with this image. An interrupt ends the wait
                // silently, and the size is then taken from whatever the image reports.
                tracker.waitForID(imageId);
            }
            catch (InterruptedException e) {
            }
            catch (Exception e) {
                System.out.println(strings[7] + source + strings[5] + e.getMessage());
                e.printStackTrace();
            }
            if (tracker.isErrorID(imageId)) {
                new Throwable(strings[6] + source).printStackTrace();
            }
            // Set before the resize below, because resize records a size as requested scaling only
            // while loaded is false; set later, it would mark every canvas scaled.
            loaded = true;
            if (scaledWidth != 0) {
                width = scaledWidth;
                if (oneIteration) {
                    width = image.getWidth(this) + 2 * border;
                }
            }
            else {
                // Natural size plus the border on both sides: a 100x50 image with border 3 gives
                // 106x56. A size requested before loading is used instead as the outer size,
                // border included.
                width = image.getWidth(this) + 2 * border;
            }
            if (scaledHeight != 0) {
                height = scaledHeight;
                if (oneIteration) {
                    height = image.getHeight(this) + 2 * border;
                }
            }
            else {
                height = image.getHeight(this) + 2 * border;
            }
            resize(width, height);
            log(strings[8] + source + strings[9] + width + "" + height + "");
            parentContainer = getParent();
            if (parentContainer != null) {
                if (setBackground) {
                    setBackground(parentContainer.getBackground());
                    parentContainer.layout();
                }
            }
        }
    }

    public void moveCentered(int newX, int newY) {
        log(strings[2] + source + strings[1] + newX + "" + newY + "");
        // Puts the centre of the canvas on the point: with a width of 106, x = 200 puts the left
        // edge at 147.
        move(newX - width / 2, newY - height / 2);
    }

    public synchronized boolean inside(int x, int y) {
        // Both bounds are inclusive, so a canvas 106 wide accepts x from 0 to 106.
        return (x >= 0) && (x <= width)
            && (y >= 0) && (y <= height);
    }

    public void paint(Graphics g) {
        boolean oneIteration = TNode.singleIteration;
        // The first paint only loads and then returns without drawing, unless
        // TNode.singleIteration is set.
        if (!loaded) {
            load(true);
            if (!oneIteration) {
                return;
            }
        }
        if (scaled) {
            // Stretches the image into the area inside the border: an outer size of 200x50 with
            // border 3 fills 194x44 at offset 3,3.
            g.drawImage(image, border, border, width - 2 * border, height - 2 * border, this);
            if (oneIteration) {
                g.drawImage(image, border, border, this);
            }
        }
        else {
            g.drawImage(image, border, border, this);
        }
        drawBorder(g, 0, 0, width - 1, height - 1, border, borderColor);
    }

    public Dimension preferredSize() {
        // Loads first, so the computed size has gone through resize before the inherited method
        // reports a size.
        if (!loaded) {
            load(false);
        }
        return super.preferredSize();
    }

    public Dimension minimumSize() {
        if (!loaded) {
            load(false);
        }
        return super.minimumSize();
    }

    public void resize(int newWidth, int newHeight) {
        // Any size set before loading, by a layout or by the caller, becomes the scaled size. A
        // zero or negative value keeps that axis at its natural size but still turns on
        // stretching: resize(200, 0) on a 100x50 image gives a 200x50 canvas.
        if (!loaded) {
            scaled = true;
            if (newWidth > 0) {
                scaledWidth = newWidth;
            }
            if (newHeight > 0) {
                scaledHeight = newHeight;
            }
        }
        super.resize(newWidth, newHeight);
    }

    public void reshape(int newX, int newY, int newWidth, int newHeight) {
        // Same rule as resize, for sizes that arrive together with a position.
        if (!loaded) {
            scaled = true;
            if (newWidth > 0) {
                scaledWidth = newWidth;
            }
            if (newHeight > 0) {
                scaledHeight = newHeight;
            }
        }
        super.reshape(newX, newY, newWidth, newHeight);
    }

    protected void drawBorder(Graphics g, int left, int top, int width, int height,
                              int border, Color borderColor) {
        boolean oneIteration = TNode.singleIteration;
        g.setColor(borderColor);
        // Each rectangle lies one pixel inside the last: border 3 on a 106x56 canvas draws 0,0
        // 105x55, then 1,1 103x53, then 2,2 101x51. A border of 0 draws nothing.
        for (int i = 0; i < border; i++) {
            g.drawRect(left, top, width, height);
            if (i < border - 1) {
                left++;
                top++;
                width -= 2;
                height -= 2;
            }
            if (oneIteration) {
                break;
            }
        }
    }

    protected void log(String message) {
        if (debug) {
            System.out.println(message);
        }
    }

    private static URL createUrl(String filepath) {
        URL url = null;
        try {
            // A malformed string prints the error and returns null.
            url = new URL(filepath);
        }
        catch (MalformedURLException e) {
            System.out.println(strings[3] +  filepath + strings[5] +  e);
            e.printStackTrace();
        }
        return url;
    }

    private static URL createUrl(URL base, String relative) {
        URL tmpUrl = null;
        try {
            tmpUrl = new URL(base, relative);
        }
        catch (MalformedURLException e) {
            System.out.println(strings[3] +  base.toExternalForm() + strings[4] +  relative + strings[5] +  e);
            e.printStackTrace();
        }
        return tmpUrl;
    }

    private static Image loadImage(URL imageURL) {
        Toolkit tool = Toolkit.getDefaultToolkit();
        return tool.getImage(imageURL);
    }

    public Image getImage() {
        return image;
    }

    public int getBorder() {
        return border;
    }

    public void setBorder(int border) {
        // Changes the size only if set before load; after that it changes only the drawing.
        this.border = border;
    }

    public Color getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(Color borderColor) {
        this.borderColor = borderColor;
    }

    public int getWidth() {
        // Returns the size computed by load, which is 0 before the image is loaded.
        return width;
    }

    public int getHeight() {
        return height;
    }

    protected boolean isScaled() {
        return scaled;
    }

    public static String getDefaultSource() {
        return defaultSource;
    }

    public static void setDefaultSource(String defaultSource) {
        ImageCanvas.defaultSource = defaultSource;
    }

    protected String getSource() {
        return source;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    private static char[] toXorChars(String s) {
        char[] c = s.toCharArray();
        if (c.length < 2) {
            c[0] ^= 0xA;
        }
        return c;
    }

    /**
     * Same XOR scheme as the other classes in this package, with this class's five keys; index 4
     * uses 10.
     */
    private static String decodeString(char[] c) {
        int s = c.length;
        for (int i = 0; i < s; ++i) {
            switch (i % 5) {
            case 0:
                c[i] ^= 125;
                break;
            case 1:
                c[i] ^= 85;
                break;
            case 2:
                c[i] ^= 75;
                break;
            case 3:
                c[i] ^= 9;
                break;
            default :
                c[i] ^= 10;
                break;
            }
        }
        return new String(c).intern();
    }

}
