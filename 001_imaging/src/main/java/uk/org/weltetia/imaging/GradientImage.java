/*
 * Fills the whole width-by-height area with a vertical gradient, dark purple at the top to light
 * lilac at the bottom edge.
 */
package uk.org.weltetia.imaging;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GradientImage implements ImageBean {
	protected static Log _log = LogFactory.getLog(GradientImage.class);
	
	public void drawGraphics(Graphics2D g2d, Integer height, Integer width) {
		// Both endpoints share x=0, so colour changes only down the y axis, and the fill stops at
		// the second endpoint, so the cycle never repeats.
		GradientPaint gradient = new GradientPaint(0, 0, new Color(82, 0, 153),
                 													0, height, new Color(225, 191, 255), true);
		Rectangle2D.Double rect = new Rectangle2D.Double(0, 0, width, height);
		g2d.setPaint(gradient);
        g2d.fill(rect); 	
    }
}
