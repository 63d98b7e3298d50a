/*
 * Draws one image over and over in a grid from (x, y). It steps by the image's own width and
 * height until the offsets reach maxx and maxy, and the color fills the image's transparent
 * pixels.
 */
package com.welrelor.util;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;

public class ImageTiler {
 
    public static void tile(Graphics  g
                ,int x 
                ,int y 
                ,Color color
                ,Image image
                ,int maxx
                ,int maxy)
    {
     boolean singleIteration = TypedProperties.singleIteration;
     int imageWidth = image.getWidth(null);
     int imageHeight = image.getHeight(null);
     // Columns start at 0, w, 2w and so on while below maxx, so the last tile may spill past it:
     // with width 30 and maxx 100, tiles go at 0, 30, 60 and 90.
     for(int patternx=0; patternx < maxx; patternx+=imageWidth)
     {
         for(int patterny=0; patterny < maxy; patterny+=imageHeight)
         {
        g.drawImage(image, x + patternx , y + patterny , color, null);   
        if(singleIteration)
            break;
         }
         if(singleIteration)
            break;
        }
    }
}
