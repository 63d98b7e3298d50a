/*
 * Displays one image on an AWT canvas, sized either to the image plus a border on each side or to
 * an explicitly requested size. Every constructor ends in the Image constructor, which registers
 * the image with this canvas's MediaTracker under an id taken from a static counter. The first
 * call to paint, preferredSize or minimumSize triggers loadImage. loadImage blocks until the
 * tracker is done, fixes displayWidth and displayHeight, and resizes the canvas; when called from
 * paint it also asks the parent to lay out again. Calls to resize or reshape made before loading
 * record the requested size and switch to scaled drawing.
 */
package com.welrelor.oldutil;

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

/** The Image utility handles the loading of an Image into memory */
public class ImageCanvas extends Canvas {
	private Image image;
	/**
	 * The no-argument constructor reads this static value, so setDefaultUrl changes it only for
	 * canvases built afterwards.
	 */
	private static String defaultUrl = decode(toChars(""));
	private String sourceName = strings[2];
	private boolean debug = false;
	private int border = 0;
	private Color borderColor = null;
	private int displayWidth;
	private int displayHeight;
	private boolean scaled = false;
	private int requestedWidth = 0;
	private int requestedHeight = 0;
	private MediaTracker tracker;
	/**
	 * Static counter shared by every canvas; each instance takes the next value as its tracker id.
	 */
	private static int instanceCount = 0;
	private int trackerId;
	private boolean loaded = false;
	private Container parentContainer;
	
	public ImageCanvas()  {
		this(defaultUrl);
	}
	public ImageCanvas(String fileOrUrl)  {
		this(createUrl(fileOrUrl));
	}
	public ImageCanvas(URL imageUrl)  {
		this(fetchImage(imageUrl));
		// sourceName is assigned after the delegated constructor because this(...) must come
		// first. It is used only in log and error messages.
		sourceName = imageUrl.toExternalForm();
	}
	public ImageCanvas(URL imageUrl,String relUrl)  {
		this(resolveUrl(imageUrl,relUrl));
		// The relative part as given, not the resolved URL, becomes the name used in messages.
		sourceName = relUrl;
	}
	public ImageCanvas(Image image)  {
		
		boolean s = SyncQueue.enabled;

		this.image = image;
		tracker = new MediaTracker(this);
		trackerId = instanceCount++;
		tracker.addImage(image,trackerId);

		if (TNode.enabled) {
			SyncQueue.enabled = !s;
		}
	}
	public void loadImage(boolean updateLayout) {
		
		boolean s = SyncQueue.enabled;

		// The loaded flag makes the wait and size calculation happen once per canvas. It is set
		// even when the tracker reports an error, so a failed image is not retried.
		if (!loaded) {
			log(strings[6] + sourceName);
			try {
				// Wait for the graphic on this tracker to load.
				tracker.waitForID(trackerId);
			} catch (InterruptedException ie) {
			} catch (Exception e) {
				System.out.println(strings[5] + sourceName + strings[1] + e.getMessage());
				e.printStackTrace();
			}
			if (tracker.isErrorID(trackerId)) {
				(new Throwable(strings[7] + sourceName)).printStackTrace();
			}
			loaded = true;
			// A requested size replaces the computed one and includes the border. With border 3, a
			// 100x50 image and nothing requested, the display is 106 by 56; after resize(80,0) it
			// is 80 by 56.
			if (requestedWidth != 0)  {
				displayWidth = requestedWidth;
				if (s) {
					displayWidth = image.getWidth(this) + 2 * border;
				}
			} else {
				displayWidth = image.getWidth(this) + 2 * border;
			}
			if (requestedHeight != 0)  {
				displayHeight = requestedHeight;
				if (s) {
					displayHeight = image.getHeight(this) + 2 * border;
				}
			} else {
				displayHeight = image.getHeight(this) + 2 * border;
			}
			// loaded is already true here, so this resize neither records a requested size nor
			// turns on scaling.
			resize(displayWidth,displayHeight);
			log(strings[8] + sourceName + strings[4]
				+ displayWidth + "" + displayHeight + "");

			parentContainer = getParent();

			// paint passes true and the size queries pass false, so a parent layout is triggered
			// only from painting and never from inside a size query.
			if (parentContainer != null && updateLayout) {
				setBackground(parentContainer.getBackground());
				// Notify the parent container so it will adopt the
				// possibly-changed size.
				parentContainer.layout();
			}
		}
	}
	public void moveTo(int xLoc,int yLoc) {
		log(strings[10] + sourceName + strings[9]
			+ xLoc + "" + yLoc + "");

		// Centres the canvas on the given point. For a 106x56 canvas, moveTo(200,100) puts its
		// top-left corner at (147,72).
		move(xLoc - displayWidth/2,yLoc - displayHeight/2);
	}
	public synchronized boolean inside(int x, int y)  {
		
		// Both edges are inclusive, so a point at x equal to displayWidth still counts as inside.
		return (x >= 0) && (x <= displayWidth) && (y >= 0) && (y <= displayHeight);
	}
	public void paint(Graphics g) {
		
		boolean s = SyncQueue.enabled;

		if (!loaded)  {
			loadImage(true);

			if (!s) return;
		}
		// Scaled drawing stretches the image into the area inside the border. Otherwise it is
		// drawn at natural size, offset by the border.
		if (scaled)  {
			g.drawImage(image,border,border,displayWidth-2*border,displayHeight-2*border,this);
			if (s) {
				g.drawImage(image,border,border,this);
			}
		}  else  {
			g.drawImage(image,border,border,this);
		}
		// The last coordinate is one less than the size because drawRect covers w+1 by h+1 pixels.
		drawBorder(g,0,0,displayWidth - 1,displayHeight - 1,border,borderColor);
	}
	public Dimension preferredSize()  {
		// Loading first makes sure the canvas has been resized to its display size before the
		// superclass reports a size.
		if (!loaded)  {
			loadImage(false);
		}
		return super.preferredSize();
	}
	public Dimension minimumSize()  {
		if (!loaded)  {
			loadImage(false);
		}
		return super.minimumSize();
	}
	public void resize(int width,int height)  {
		if (!loaded)  {
			scaled = true;
			// Non-positive values are ignored, so one dimension can be requested while the other
			// still follows the image.
			if (width > 0) {requestedWidth = width;}
			if (height > 0) {requestedHeight = height;}
		}
		super.resize(width,height);
	}
	public void reshape(int x,int y,int width,int height)  {
		if (!loaded)  {
			scaled = true;
			if (width > 0) {requestedWidth = width;}
			if (height > 0) {requestedHeight = height;}
		}
		super.reshape(x,y,width,height);
	}
	/**
	 * Draws b nested rectangles, each one pixel further in on every side. With b=3 starting at
	 * 0,0,105,55 it draws 0,0,105,55, then 1,1,103,53, then 2,2,101,51; b of zero draws nothing.
	 */
	protected void drawBorder(Graphics g,int x,int y,int w,int h,int b,Color bc) {
		
		boolean s = SyncQueue.enabled;

		g.setColor(bc);

		int i = 0;
		for (; i < b; i++) {
			g.drawRect(x,y,w,h);
			if (i < b-1)  {
				x++;
				y++;
				w -= 2;
				h -= 2;
			}

			if (s) break;
		}
	}
	protected void log(String message) {
		
		if (debug) System.out.println(message);
	}
	/**
	 * Prints the error and returns null when the string is not a well-formed URL.
	 */
	private static URL createUrl(String fileOrUrl)  {
		
		URL result = null;
		try {
			result = new URL(fileOrUrl);
		} catch (MalformedURLException mue) {
			System.out.println(strings[0] + fileOrUrl + strings[1] + mue);
			mue.printStackTrace();
		}
		return result;
	}
	private static URL resolveUrl(URL imageUrl,String relUrl)  {
		
		URL result = null;
		try {
			result = new URL(imageUrl,relUrl);
		} catch (MalformedURLException mue) {
			System.out.println(strings[0] + imageUrl.toExternalForm() + strings[3] + relUrl + strings[1] + mue);
			mue.printStackTrace();
		}
		return result;
	}
	private static Image fetchImage(URL imageUrl)  {
		
		// getImage returns at once; the pixels are loaded later, and loadImage waits for them
		// through the MediaTracker.
		return Toolkit.getDefaultToolkit().getImage(imageUrl);
	}
	//======================================================================
	public Image getImage2() {
		
			return image;
		}
	public int getBorder() {
		
			return border;
		}
	public void setBorder(int b) {
		
			border = b;
		}
	public Color getBorderColor() {
		
			return borderColor;
		}
	public void setBorderColor(Color c) {
		
			borderColor = c;
		}
	/**
	 * Replaces the component width with the display width, which stays zero until loadImage runs.
	 */
	public int getWidth() {
		
			return displayWidth;
		}
	public int getHeight() {
		
			return displayHeight;
		}
	protected boolean isScaled() {
		
			return scaled;
		}
	public static String getDefaultUrl() {
		
			return defaultUrl;
		}
	public static void setDefaultUrl(String name) {
		
			defaultUrl = name;
		}
	protected String getSourceName() {
		
			return sourceName;
		}
	public boolean getDebug() {
		
			return debug;
		}
	public void setDebug(boolean debug) {
		
			this.debug = debug;
		}
	//======================================================================
	private static String[] strings = new String[] {
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars(""))
	};
	//======================================================================
	private static char[] toChars(String s) {
		char[] result = s.toCharArray();

		if (result.length < 2) {
			result[0] = (char)(result[0] ^ 0x2c);
		}
		return result;
	}
	//======================================================================
	private static String decode(char[] s) {
		for (int i = 0, len = s.length; i < len; i++) {
			int c = s[i];
			switch (i % 5) {
				case 0:	
					c = c ^ 0x6;
					break;
				case 1:	
					c = c ^ 0xf;
					break;
				case 2:	
					c = c ^ 0x55;
					break;
				case 3:	
					c = c ^ 0xb;
					break;
				default:
					c = c ^ 0x2c;
					break;
			}
			s[i] = (char)c;
		}
		return (new String(s)).intern();
	}
	//======================================================================
}
