package uk.org.weltetia.imaging

trait ImageBean extends Serializable {
  /**
   * Width and height are boxed Integers, so callers may pass null.
   */
  def drawGraphics(g: java.awt.Graphics2D, width: java.lang.Integer, height: java.lang.Integer): Unit
}
