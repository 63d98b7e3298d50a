package com.welrelor.util;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;

/**
 * A simple Panel component designed solely for painting the entire
 * contents of a single java.awt.Image.
 */
public class ImagePanel extends Panel {
  private Image image;
  private int imageWidth;
  private int imageHeight;
  private boolean fixedSize;

  /**
   * Sets the image to be displayed on the panel.
   *
   * @param useImage
   *            The Image object to draw.
   */
  public void setImage(Image useImage) {
    image = useImage;
    if (image != null) {
      imageWidth = image.getWidth(null);
      imageHeight = image.getHeight(null);
    }
    repaint();
  }

  /**
   * Gets the currently set image.
   *
   * @return The Image object, or null if none is set.
   */
  public Image getImage() {
    return image;
  }

  /**
   * Overrides the default preferred size to ensure the panel's size matches the
   * image.
   *
   * @return The Dimension of the image, or the default preferred size if no
   *         image is set.
   */
  public Dimension getPreferredSize() {
    if (image != null) {
      return new Dimension(imageWidth, imageHeight);
    }

    return super.getPreferredSize();
  }

  /**
   * Overrides the default minimum size. If fixedSize is true and an image is
   * set, the minimum size is the image's size.
   *
   * @return The Dimension of the image if fixed, or the default minimum size
   *         otherwise.
   */
  public Dimension getMinimumSize() {
    if ((image != null) && fixedSize) {
      return new Dimension(imageWidth, imageHeight);
    }
    return super.getMinimumSize();
  }

  /**
   * Sets whether the panel should enforce a fixed size based on the image
   * dimensions.
   *
   * @param fixed
   *            true to enforce a fixed size equal to the image size.
   */
  public void setFixedSize(boolean fixed) {
    fixedSize = fixed;
  }

  /**
   * Paints the image centered on the panel's client area. If no image is set,
   * the background is cleared.
   *
   * @param g
   *            The Graphics context.
   */
  public void paint(Graphics g) {
    Dimension dim = getSize();

    if (image != null) {
      // Calculate centering position
      int xPos = (dim.width - imageWidth) / 2;
      if (xPos < 0) {
        xPos = 0;
      }

      int yPos = (dim.height - imageHeight) / 2;
      if (yPos < 0) {
        yPos = 0;
      }

      g.drawImage(image, xPos, yPos, this);

      if (!PropertySource.singleIteration)
        return;
    }

    // Clear the background if no image or fall through
    g.clearRect(0, 0, dim.width, dim.height);
  }
}
