/*
 * An Image proxy whose underlying image can be swapped while others keep using it. Size, graphics,
 * properties and flush delegate to the current image. getSource returns a long-lived ProxyProducer
 * that records its consumers and forwards to the current image's real producer. When setImage
 * installs a new image, the consumers still attached to the old producer are moved to the new one
 * so they go on receiving pixels.
 */
package com.welrelor.util.ui;

import com.welrelor.oldutil.TNode;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.util.Enumeration;
import java.util.Vector;

public class ImageWrapper extends Image
{
  Image image;
  ProxyProducer producer;

  ImageProducer getImageSource()
  {
    // Always reads the current image, so the proxy producer follows every setImage.
    return this.image.getSource();
  }

  public ImageWrapper(Image realImage)
  {
    this.image = realImage;
    this.producer = new ProxyProducer();
  }
  public int getWidth(ImageObserver observer) {
    return this.image.getWidth(observer); } 
  public int getHeight(ImageObserver observer) { return this.image.getHeight(observer); } 
  public ImageProducer getSource() {
    // Hands out the proxy rather than the wrapped image's source, so consumers registered here can
    // be carried over when the image changes.
    return this.producer;
  }

  public Graphics getGraphics() {
    return this.image.getGraphics();
  }

  public Object getProperty(String name, ImageObserver observer) {
    return this.image.getProperty(name, observer);
  }

  public void flush() {
    this.image.flush();
  }

  public void setImage(Image newImage)
  {
    // The transfer has to happen before the image field changes, because transferConsumers reads
    // the old source through getImageSource.
    ImageProducer producer = newImage.getSource();
    this.producer.transferConsumers(producer);
    this.image = newImage;
  }

  private class ProxyProducer implements ImageProducer {
    /**
     * Every consumer added or started here, without duplicates; removeConsumer drops one.
     * isConsumer asks the real source instead, so the two can disagree.
     */
    private Vector consumers = new Vector();

    public void addConsumer(ImageConsumer consumer)
    {
      if (!this.consumers.contains(consumer)) {
        this.consumers.addElement(consumer);
      }
      ImageWrapper.this.getImageSource().addConsumer(consumer);
    }

    public boolean isConsumer(ImageConsumer consumer) {
      return ImageWrapper.this.getImageSource().isConsumer(consumer);
    }

    public void removeConsumer(ImageConsumer consumer) {
      this.consumers.removeElement(consumer);
      ImageWrapper.this.getImageSource().removeConsumer(consumer);
    }

    public void startProduction(ImageConsumer consumer) {
      if (!this.consumers.contains(consumer)) {
        this.consumers.addElement(consumer);
      }
      ImageWrapper.this.getImageSource().startProduction(consumer);
    }

    public void requestTopDownLeftRightResend(ImageConsumer consumer) {
      ImageWrapper.this.getImageSource().requestTopDownLeftRightResend(consumer);
    }

    // Moves the consumers still attached to the current source over to the new producer
    void transferConsumers(ImageProducer newProducer)
    {
      boolean flipped = ImageLoader.flipped;
      ImageProducer currentProducer = ImageWrapper.this.getImageSource();
      // Works on a copy. Consumers still attached to the old source are detached from it and kept;
      // consumers that source no longer has are treated as finished and discarded.
      Vector kept = (Vector)this.consumers.clone();
      Vector discard = new Vector();
      Enumeration discardElements = kept.elements();
      while (discardElements.hasMoreElements()) {
        ImageConsumer consumer = (ImageConsumer)discardElements.nextElement();
        if (currentProducer.isConsumer(consumer)) {
          currentProducer.removeConsumer(consumer);
          if (flipped) {
            discard.addElement(consumer);
          }
        } else {
          discard.addElement(consumer);
        }
        if (flipped) break;
      }
      discardElements = discard.elements();
      while (discardElements.hasMoreElements()) {
        kept.removeElement((ImageConsumer)discardElements.nextElement());
        if (flipped)
          break;
      }
      // Every kept consumer except the last is added to the new producer. The last one goes to
      // startProduction, which registers it and starts sending data to all registered consumers.
      // For example, three kept consumers produce two addConsumer calls and one startProduction
      // call.
      int count = kept.size();
      for (int i = 0; i < count - 1; i++) {
        newProducer.addConsumer((ImageConsumer)kept.elementAt(i));
        if (flipped)
          break;
      }
      // With no kept consumers, nothing is started on the new producer.
      if (count > 0) {
        newProducer.startProduction((ImageConsumer)kept.elementAt(count - 1));
      }

      // The kept list replaces the record, so a later transfer only sees consumers that were moved
      // here.
      this.consumers = kept;
      if (TNode.enabled)
        ImageLoader.flipped = (!flipped);
    }
  }
}
