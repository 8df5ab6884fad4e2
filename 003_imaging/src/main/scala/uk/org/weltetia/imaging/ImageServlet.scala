package uk.org.weltetia.imaging

import _root_.java.awt.image.BufferedImage
import _root_.java.io._
import _root_.java.lang.ref.{ReferenceQueue, SoftReference}
import _root_.java.lang.reflect.InvocationTargetException
import _root_.java.util.Properties
import _root_.javax.imageio.ImageIO
import _root_.javax.servlet.http.{HttpServlet, HttpServletRequest, HttpServletResponse}

import scala.collection.mutable.{SynchronizedMap, HashMap, Map}

class ImageServlet extends HttpServlet with Logging {

	private val imageMap = Map.empty[String, Tuple2[ImageBean, ImagesDocument.Image]]
	private val mimeTypes = Map.empty[String, String]
	// images are held softly so that they can be reclaimed when memory runs short
	private val bufferedImageMap = new HashMap[String, SoftReference[BufferedImage]]() with SynchronizedMap[String, SoftReference[BufferedImage]]
	private val clearedImages = new ReferenceQueue[BufferedImage]
	private val DefaultFormat = "png"
	private val DefaultMIMEType = "image/png"
	private val DefaultPropertiesFile = "/imaging.properties"
	private val DefaultImagesFile = "/images.xml"
	private val ImagesFile = "IMAGES_FILE"
	private val PropertiesFile = "PROPERTIES_FILE"

	private def traceNoMethod(bean: ImageBean, methodName: String) = logger.trace("No Method " + methodName + " available on [" + bean.getClass().getName() + "]")

	private def traceNoField(bean: ImageBean, fieldName: String) = logger.trace("No field " + fieldName + " found on [" + bean.getClass().getName() + "]")

	/**
	 * Clones a passed ImageBean by serializing it and then deserializing it.
	 */
	private def copy(orig: ImageBean): Option[ImageBean] = {
		try {
			// Write the object out to a byte array
			val bos = new ByteArrayOutputStream
			val out = new ObjectOutputStream(bos)
			out.writeObject(orig)
			out.flush
			out.close

			// Make an input stream from the byte array and read a copy of the object back in.
			val in = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray))
			Some(in.readObject.asInstanceOf[ImageBean])
		} catch {
			case e @ (_ : IOException | _ : ClassNotFoundException) => logger.fatal("Cannot copy ImageBean", e); None
		}
	}

	private def storeInImageCache(qString: String, bufferedImage: BufferedImage) {
		logger.debug("Store image for " + qString)
		// drop the entries whose images have been reclaimed
		if (clearedImages.poll != null) {
			while (clearedImages.poll != null) {}
			bufferedImageMap.retain((_, ref) => ref.get != null)
		}
		bufferedImageMap(qString) = new SoftReference(bufferedImage, clearedImages)
	}

	private def retrieveFromImageCache(fullQueryString: String): Option[BufferedImage] = {
		logger.debug("Retrieve previous image for " + fullQueryString)
		bufferedImageMap.get(fullQueryString).flatMap(ref => Option(ref.get))
	}

	private def setQueryStringParameters(imageBean: ImageBean, req: HttpServletRequest) {
		// Cycle through the query string parameters and set the pertinent attributes of the imageBean, bean, object
		val parameters = req.getParameterMap
		val properties = parameters.keySet.toArray(new Array[String](parameters.size))

		properties.foreach {
			property =>
				{
					val parameter = (parameters.get(property).asInstanceOf[Array[String]])(0)
					logger.debug("Set parameter:" + property + " to " + parameter)
					initialiseProperty(imageBean, property, parameter)
				}
		}
	}

	private def initialiseProperty(imageBean: ImageBean, propertyName: String, propertyValue: String) = {
		var set = false
		try {
			val field = imageBean.getClass().getField(propertyName)
			field.set(imageBean, propertyValue)
			set = true
		} catch {
			case _: IllegalArgumentException | _: IllegalAccessException | _: NoSuchFieldException | _: SecurityException =>
				traceNoField(imageBean, propertyName)
		}
		if (!set) {
			val methodName = "set" + Character.toUpperCase(propertyName.charAt(0)) + propertyName.substring(1)
			try {
				// set property on image class
				val method = imageBean.getClass().getMethod(methodName, classOf[String])
				method.invoke(imageBean, propertyValue)
			} catch {
				case _: IllegalAccessException | _: IllegalArgumentException | _: InvocationTargetException | _: NoSuchMethodException | _: SecurityException =>
					traceNoMethod(imageBean, methodName)
			}
		}
	}

	private def initialiseProperty(imageBean: ImageBean, property: ImagesDocument.Property): Unit =
		initialiseProperty(imageBean, property.name, property.value)

	private def initiliseImage(image: ImagesDocument.Image) {
		// get an image class and initialise properties
		try {
			val imageClass = Class.forName(image.classname)
			val imageObj = imageClass.newInstance
			if (imageObj.isInstanceOf[ImageBean]) {
				val imageBean: ImageBean = imageObj.asInstanceOf[ImageBean]
				image.properties.foreach(initialiseProperty(imageBean, _))
				imageMap += (image.name -> (imageBean, image))
			}
		} catch {
			case e: InstantiationException => logger.debug(e)
			case e: IllegalAccessException => logger.debug(e)
			case e: ClassNotFoundException => logger.debug("Class " + image.classname + " Not found", e)
		}
	}

	override def doGet(req: HttpServletRequest, res: HttpServletResponse) {
		logger.debug("Path info" + req.getPathInfo)

		val out = res.getOutputStream

		val fullImageName = Option(req.getPathInfo).getOrElse("")

		// Break the fullImageName into imageName, mimeType and format e.g. image.gif becomes (image, image/gif, gif)
		val (imageName, mimeType, format) = splitImageName(fullImageName)

		logger.debug(String.format("imageName:%s format:%s mimeType:%s", imageName, format, mimeType))

		val imageInfo = imageMap.get(imageName)

		// forbid client caching of response
		res.setHeader("Expires", "Sat, 6 May 1995 12:00:00 GMT")
		res.setHeader("Cache-Control", "no-store, no-cache, must-revalidate")
		res.addHeader("Cache-Control", "post-check=0, pre-check=0")
		res.setHeader("Pragma", "no-cache")

		if (imageInfo.isDefined) {

			// Clone the image bean
			val imageBean = copy(imageInfo.get._1).get
			val image = imageInfo.get._2

			// Check to see if image is already in cache
			val fullQueryString = imageName + req.getQueryString
			val bufferedImageOption = retrieveFromImageCache(fullQueryString)

			val bufferedImage: BufferedImage =
				{
					if (bufferedImageOption.isEmpty) {

						logger.debug("Create new Image for " + fullQueryString)

						// Update image bean with any query string parameters
						setQueryStringParameters(imageBean, req)

						// Get the size from the image definition
						val size = image.size

						// Pick up a base image if one has been defined
						val baseImage = image.baseimage

						// Create a closure to process the image bean once we've determined whether we have a base image
						val drawImage = (img: BufferedImage, height: Int, width: Int) => {
							val graphics = img.createGraphics
							imageBean.drawGraphics(graphics, height, width)
							graphics.dispose()
							img
						}

						val newBufferedImage = {
							if (baseImage.length() > 0) {
								// Pick up the translated path (file system) for this servlet to locate the base image
								val translatedPath = req.getPathTranslated

								// Deduce the path from that
								val path = translatedPath.substring(0, translatedPath.lastIndexOf(File.separatorChar))

								// Add the servlet path and file name to create the fully qualified image file name
								val imageFileName = path + req.getServletPath + baseImage

								// Read the image into a buffered image
								val bufferedImage = ImageIO.read(new File(imageFileName))

								// Manipulate the base image according to the image bean
								drawImage(bufferedImage, bufferedImage.getHeight, bufferedImage.getWidth)
							} else {
								// Create a blank image as a buffered image and process the image bean to draw it
								val bufferedImage = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB)
								drawImage(bufferedImage, size.height, size.width)
							}
						}

						// store image in cache
						storeInImageCache(fullQueryString, newBufferedImage)

						newBufferedImage
					} else bufferedImageOption.get
				}

			logger.debug("generate image as: ." + format + ":" + mimeType)

			res.setContentType(mimeType)

			ImageIO.write(bufferedImage, format, out)
		}
	}

	/**
	 * Break the fullImageName into imageName, mimeType and format e.g.
	 *
	 * image.gif becomes (image, image/gif, gif)
	 *
	 * If no image format is specified, or the format is not recognised, then the default png and image/png are used.
	 */
	private def splitImageName(fullImageName: String): Tuple3[String, String, String] = {
		val splits = fullImageName.split("[.]")
		if (splits.length > 1) {
			// Look up the MIME type.
			val mimeType = mimeTypes.get(splits(1))
			mimeType match {
				// If we know this image format...
				case Some(mimeType) => return (splits(0), mimeType, splits(1))
				// If we don't know the image format...
				case None => return (splits(0), DefaultMIMEType, DefaultFormat)
			}
		} else {
			// No image format found, use the default PNG
			return (fullImageName, DefaultMIMEType, DefaultFormat)
		}
	}

	private def readImagesXML() {
		// Read images from images.xml
		// TODO: Read images from all xml files in a directory, i.e. not just a single images.xml file.

		val imagesFile = getParameter(ImagesFile, DefaultImagesFile)

		logger.debug("read images from " + imagesFile)
		try {
			val is = classOf[ImageServlet].getResourceAsStream(imagesFile)
			val imagesDocument = ImagesDocument.Images(is)
			imagesDocument.foreach {
				image =>
					{
						logger.debug(image.name + "," + image.classname)
						initiliseImage(image)
					}
			}
		} catch {
			case e: IOException =>
				logger.fatal("Unable to initialise ImagingServlet", e);
		}
	}

	private def readProperties() {
		// Read the properties which define the mime type etc.
		val propertiesFile = getParameter(PropertiesFile, DefaultPropertiesFile)

		logger.debug("read properties from " + propertiesFile)
		try {
			val props = new Properties
			val is = classOf[ImageServlet].getResourceAsStream(propertiesFile)
			if (is == null) throw new FileNotFoundException(propertiesFile)
			props.load(is)
			is.close()

			val keys = props.keySet.toArray(new Array[String](props.size))
			keys.foreach {
				key =>
					{
						if (key.startsWith("imaging.format.")) {
							val format = key.substring(key.lastIndexOf(".") + 1)
							logger.debug("add to mimeTypes:" + format + ":" + props.get(key))
							mimeTypes += (format -> props.get(key).toString)
						}
					}
			}
		} catch {
			case ex: IOException => logger.debug("no Imaging Properties file found, using defaults", ex);
		}
	}

	/**
	 * If the required servlet init parameter is not available use the supplied default
	 */
	private def getParameter(paramName: String, default: String): String = {
		val param = getInitParameter(paramName)
		if (param != null)
			param
		else
			default
	}

	/**
	 * Overrides HttpServlet init()
	 */
	override def init(): Unit = {
		logger.debug("init called in ImageServlet")

		readProperties()
		readImagesXML()

		// HttpServlet init()
		super.init
	}

}
