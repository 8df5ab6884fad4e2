package uk.org.weltetia.imaging
import java.io.InputStream
import scala.xml._

object ImagesDocument {
  def Images(is:InputStream) = {
    def stringToInt(x:String) = if (x=="") 0 else x.toInt

    // Only an <images> root is accepted; anything else is a MatchError
    XML.load(is) match {
      case <images>{ children @ _* }</images> =>
        (for (image @ <image>{ _* }</image> <- children) yield {
          val classname = (image \ "@className").text
          val name = (image \ "@name").text
          val sizeNode = (image \ "size")
          val width = (sizeNode \ "@width").text
          val height = (sizeNode \ "@height").text
          val size = new Size(stringToInt(width), stringToInt(height))
          val baseimage = ((image \ "baseimage") \ "@name").text
          val properties = (image \ "property" ) map {
            prop =>
            val name = (prop \ "@name").text
            val value = (prop \ "@value").text
            new Property(name, value)
          } toList

          new Image(classname, name, size, baseimage, properties)

        }).toList
    }
  }

  class Size(val width:Int, val height:Int)
  class Property(val name:String, val value:String)
  class Image(val classname:String, val name:String, val size:Size, val baseimage:String, val properties:List[Property])
}
