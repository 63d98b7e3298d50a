/*
 * Draws the image repeatedly in a grid covering w by h pixels from (x, y).
 */
package com.welrelor.util;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;

/**
 * Tiles the given image into a graphics context.
 */
public class ImageTiler {
	
	public static void tileImage(Graphics g, int x, int y, Color bgColor, Image img, int w, int h){
		
		int width = img.getWidth(null);
		int height = img.getHeight(null);
		
		// A 10-pixel-wide image with w=25 draws at xTile 0, 10, 20.
		for (int xTile=0; xTile < w; xTile+=width){
			for (int yTile=0; yTile < h; yTile+=height){
				g.drawImage(img, x+xTile, y+yTile, bgColor, null);
				if( Logger.quiet ) break;
			}
			if( Logger.quiet ) break;
		}
		
	}
	
}
