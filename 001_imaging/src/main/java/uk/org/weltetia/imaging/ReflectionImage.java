package uk.org.weltetia.imaging;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReflectionImage implements ImageBean {    
	protected static Log _log = LogFactory.getLog(ReflectionImage.class);
	
	private String text;
	
	/**
	 * setText must be called first. g2d is left translated and flipped on return.
	 */
	public void drawGraphics(Graphics2D g2d, Integer height, Integer width) {
        // render some text!
        Font font = new Font("Verdana", Font.BOLD, 40);
        int pad = 10;
        g2d.setFont(font);
        FontMetrics fm = g2d.getFontMetrics();
        int textWidth = fm.stringWidth(text);
        // Ascent plus descent, with the baseline drawn at the ascent below, keeps every glyph
        // inside the text image.
        int textHeight = fm.getAscent() + fm.getDescent();

        // create a text image:
        int imageWidth = textWidth + pad;
        int imageHeight = textHeight;

        BufferedImage textImage = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);

        Graphics2D textImageG = textImage.createGraphics();
        textImageG.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
        textImageG.setFont(font);
        textImageG.setColor(Color.CYAN);
        textImageG.drawString(text, pad/2, fm.getAscent());
        textImageG.dispose();

        // reflect this!

        // define the reflection location and coords:
        int gap = 0;
        // With imageHeight h, the text covers height/2-h to height/2. After the move by 2h+gap and
        // the flip, row r lands at height/2+h+gap-r, so the mirror starts at the middle.
        float opacity = 0.4f;
        float fadeHeight = 0.3f;

        // create the background image:
        g2d.setPaint( new GradientPaint(0 ,0, Color.black, 0, height, Color.darkGray) );
        g2d.fillRect(0, 0, width, height);

        // draw the text image centred horizontally, ending at the vertical middle:
        g2d.translate((width-imageWidth)/2, height/2 - imageHeight);
        g2d.drawRenderedImage(textImage, null);

        // move the origin down:
        g2d.translate(0, 2*imageHeight + gap); // move down from the original and the
                                                        // redraw 1 entire height + the gap

        // and flip everything in the y axis:
        g2d.scale(1, -1);

        // the reflection is too strong - it needs to fade off.
        // Only the part beyond fadeHeight of the image height keeps an opacity gradient:
        BufferedImage reflection = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D rg = reflection.createGraphics();

        // take a copy of the text image.
        rg.drawRenderedImage(textImage, null);

        // keep the copy only where the paint below is opaque:
        rg.setComposite (AlphaComposite.getInstance (AlphaComposite.DST_IN));

        // calculate the Opacity paint area:
        rg.setPaint( new GradientPaint(0,(imageHeight*fadeHeight), new Color(0f,0f,0f,0f), 0, imageHeight,new Color(0f,0f,0f,opacity) ) );
        // Alpha is 0 down to row 0.3h and rises to 0.4 at the last row; with h 50, rows 0–15
        // vanish. Once flipped, the most opaque rows sit next to the middle.
        rg.fillRect(0, 0, imageWidth, imageHeight);
        rg.dispose();

        // draw the faded copy through the flipped transform:
        g2d.drawRenderedImage(reflection, null);
	}
	
	public void setText(String text) {
		this.text = text;
	}
}
