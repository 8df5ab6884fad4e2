package uk.org.weltetia.imaging;

import java.awt.Graphics2D;
import java.io.Serializable;

/**
 * ImageBeans draw themselves based on a BufferedImage supplied from the ImageServlet.
 *
 */
public interface ImageBean extends Serializable {

  /**
   * called via the ImageServlet to draw the image to the baseImage provided
   * @param gfx baseImage graphics object to be drawn onto. May be the default or one loaded
   * from a base image file
   * @param height of image
   * @param width of image
   */
    public void drawGraphics(Graphics2D gfx, Integer height, Integer width );
}
