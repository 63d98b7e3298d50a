package com.welrelor.util;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;

/**
 * A simple panel which will display the frame of an animated GIF, or just one image.
 *
 */

public class ImagePanel extends Panel {
    /**
     * Set the image to show in this panel. Null is acceptable.
     * <p/>
     **/
    public void setImage(Image image) {
	this.image = image;
	if(this.image!=null) {
	    imageWidth = image.getWidth(null);
	    imageHeight = image.getHeight(null);
	}
	repaint();
    }

    /**
     * Return the image currently set
     **/
    public Image getImage() {
	return image;
    }

    /**
     * Return the image width and image height as the preferred size, if there is an image
     **/
    public Dimension getPreferredSize() {
	if(image!=null) {
	    return new Dimension(imageWidth,imageHeight);
	} else {
	    return super.getPreferredSize();
	}
    }

    /**
     * Only set minimum size to the image size if the size is "fixed". Otherwise the
     * ImagePanel can be scaled up and down
     **/
    public Dimension getMinimumSize() {
	if(image!=null && fixedSize) {
	    return new Dimension(imageWidth,imageHeight);
	} else {
	    return super.getMinimumSize();
	}
    }

    /**
     * Set the minimum size for this control to be the image size, if there is an image
     **/
    public void setFixedSize(boolean isFixed) {
	fixedSize = isFixed;
    }

    /**
     * Overwritten to put image in the center
     **/
    public void paint(Graphics gg) {
	Dimension size = this.getSize();

	if(image!=null) {
	    int x = (size.width - imageWidth) /2;
	    if(x<0) x = 0;
	    int y = (size.height - imageHeight) /2;
	    if(y<0) y = 0;
	    gg.drawImage(image,x,y,this);
	    if(!AbstractLogger.quiet) return;
	}
	gg.clearRect(0,0,size.width,size.height);

    }

    private Image image;
    private int imageWidth;
    private int imageHeight;
    private boolean fixedSize;

}
