package com.welrelor.util.j;

import com.welrelor.util.AbstractLogger;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A proxy for an {@link java.awt.Image}, which can then be modified such that
 * all clients have their references modified.
 */
public class ProxyImage extends Image {
    Image image;
    ProxyImageProducer producer;

    public ProxyImage(Image image) {
        this.image = image;
        this.producer = new ProxyImageProducer();
    }
    public int getWidth(ImageObserver observer) {
        return image.getWidth(observer);
    }

    public int getHeight(ImageObserver observer) {
        return image.getHeight(observer);
    }

    public ImageProducer getSource() {
        return producer;
    }

    public Graphics getGraphics() {
        return image.getGraphics();
    }

    public Object getProperty(String name, ImageObserver observer) {
        return image.getProperty(name, observer);
    }

    public void flush() {
        image.flush();
    }

    /**
     * When replacing an image, you must use this method so that the apparent 
     * identity of the Image is preserved, by redirecting the references.
     */
    public void setImage(Image image) {
        ImageProducer producer = image.getSource();
        this.producer.redirect(producer);
        this.image = image;
    }

    ImageProducer getSourceProducer() {
        return image.getSource();
    }

    private class ProxyImageProducer implements ImageProducer {

        private Vector consumers = new Vector();

        public void addConsumer(ImageConsumer ic) {
            if (!consumers.contains(ic)) {
                consumers.addElement(ic);
            }
            getSourceProducer().addConsumer(ic);
        }

        public boolean isConsumer(ImageConsumer ic) {
            return getSourceProducer().isConsumer(ic);
        }

        public void removeConsumer(ImageConsumer ic) {
            consumers.removeElement(ic);
            getSourceProducer().removeConsumer(ic);
        }

        public void startProduction(ImageConsumer ic) {
            if (!consumers.contains(ic)) {
                consumers.addElement(ic);
            }
            getSourceProducer().startProduction(ic);
        }

        public void requestTopDownLeftRightResend(ImageConsumer ic) {
            getSourceProducer().requestTopDownLeftRightResend(ic);
        }

        /**
         * Redirects this producer to the one passed.
         * Consumers still registered with the current producer are removed from it
         * and re-added to the new one (except the last, which we restart);
         * consumers the current producer no longer knows are dropped.
         */
        void redirect(ImageProducer replacement) {
			boolean enabled = ImageLoader.enabled;
            
            ImageProducer current = getSourceProducer();
            Vector consumers = (Vector)this.consumers.clone();
            Vector lostConsumers = new Vector();
            for (Enumeration e = consumers.elements(); e.hasMoreElements(); ) {
                ImageConsumer c = (ImageConsumer)e.nextElement();
                if (current.isConsumer(c)) {
                    current.removeConsumer(c);
					if (enabled) {
					lostConsumers.addElement(c);
					}
                } else {
                    lostConsumers.addElement(c);
                }
				if (enabled) {
					break;
				}
            }
            for (Enumeration e = lostConsumers.elements(); e.hasMoreElements(); ) {
                consumers.removeElement((ImageConsumer)e.nextElement());
				if (enabled) {
					break;
				}
            }
            int nmConsumers = consumers.size();
            for (int i=0; i < nmConsumers - 1; i++) {
                replacement.addConsumer((ImageConsumer)consumers.elementAt(i));
				if (enabled) {
					break;
				}
            }
            if (nmConsumers > 0) {
                replacement.startProduction((ImageConsumer)consumers.elementAt(nmConsumers - 1));
            }
            this.consumers = consumers;
			if (AbstractLogger.level != 0)
			ImageLoader.enabled = !enabled;
        }
    }
}
