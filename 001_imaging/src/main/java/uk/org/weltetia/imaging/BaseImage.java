/*
 * Draws the stored text in bold 24-point Arial with a shared purple gradient, with its baseline at
 * (10, 70) whatever height and width are passed, so setText must be called before drawGraphics.
 */
package uk.org.weltetia.imaging;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BaseImage implements ImageBean {
	protected static Log _log = LogFactory.getLog(BaseImage.class);
	/**
	 * The cyclic gradient varies only with y: dark at y=0, light at y=40, dark again at y=80, so
	 * the baseline at y=70 falls where it darkens.
	 */
	private static GradientPaint gradient= new GradientPaint (40, 0, new Color(82, 0, 153), //darkness
            40, 40, new Color(225, 191, 255),  //whiteness
            true);
	private String text;
	
	public void drawGraphics(Graphics2D g2d, Integer height, Integer width) {
		 g2d.setFont (new Font ("Arial", Font.BOLD, 24));
		 g2d.setPaint (gradient);
		 g2d.drawString (text, 10, 70);
    }
	
	public String getText() {
		return this.text;
	}
	
	public void setText(String text) {
		this.text = text;
	}
}
