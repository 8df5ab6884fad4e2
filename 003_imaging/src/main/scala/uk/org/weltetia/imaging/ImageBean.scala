/*
 * Serializable contract for objects that paint onto a Graphics2D at a given height and width.
 */
package uk.org.weltetia.imaging

trait ImageBean extends Serializable {
  def drawGraphics(g: java.awt.Graphics2D, height: java.lang.Integer, width: java.lang.Integer): Unit
}
