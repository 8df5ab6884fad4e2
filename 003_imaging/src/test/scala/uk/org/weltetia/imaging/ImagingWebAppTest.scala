/*
 * Runs one embedded Jetty server on a free loopback port, with three contexts around the same
 * imaging servlet, and checks its answers over real HTTP connections. The companion's start builds
 * the contexts and sets the shared base URL before any test runs, and stop shuts the server down
 * after all of them. Each test goes through request, which requires status 200 before a body is
 * read. The test then decodes the body with ImageIO and compares it pixel by pixel, or checks its
 * first bytes with head. The stamp file on disk is shared state, which writeStamp rewrites during
 * a test to tell cached answers from fresh draws.
 */
package uk.org.weltetia.imaging

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.{DataInputStream, File}
import java.net.{HttpURLConnection, InetSocketAddress, URL}
import javax.imageio.ImageIO

import scala.collection.JavaConverters._

import org.eclipse.jetty.server.{HttpConnectionFactory, Server, ServerConnector}
import org.eclipse.jetty.server.handler.ContextHandlerCollection
import org.eclipse.jetty.servlet.ServletContextHandler
import org.eclipse.jetty.webapp.WebAppContext
import org.junit.{AfterClass, BeforeClass, Test}
import org.junit.Assert._

/**
 * The jobs of the web app, over HTTP: src/main/webapp as Jetty runs it at "/", and at "/config"
 * the same web.xml with the init-params of 001_imaging's override-web.xml, over a scratch folder
 * holding stamp.png; at "/defaults" the servlet alone, its PROPERTIES_FILE missing. A small output
 * buffer commits every image before it is fully written.
 */
object ImagingWebAppTest {
  /**
   * Port 0 lets the system choose a free port, so the real port is only known after start.
   */
  private val server = new Server(new InetSocketAddress("127.0.0.1", 0))
  private val scratch = new File("target/config-webapp")
  private val stamp = new File(scratch, "imaging/stamp.png")
  /**
   * Stays null until start has run, so request must not be called before then.
   */
  private var base: String = _

  @BeforeClass def start(): Unit = {
    // Creates the scratch imaging folder and writes stamp.png before the server starts, so the
    // /config context finds the file on its first request.
    stamp.getParentFile.mkdirs()
    writeStamp(Color.RED)
    val configured = webApp("/config", scratch.getPath)
    // Like the other relative paths here, this resolves against the working directory, which must
    // be this module's folder.
    configured.setOverrideDescriptor("../001_imaging/src/test/resources/override-web.xml")
    val defaults = new ServletContextHandler(null, "/defaults")
    defaults.addServlet(classOf[ImageServlet], "/imaging/*").setInitParameter("PROPERTIES_FILE", "/missing.properties")
    server.setHandler(new ContextHandlerCollection(webApp("/", "src/main/webapp"), configured, defaults))
    // Set before server.start so that the first request already uses the 256-byte buffer.
    server.getConnectors()(0).getConnectionFactory(classOf[HttpConnectionFactory]).getHttpConfiguration.setOutputBufferSize(256)
    server.start()
    base = "http://127.0.0.1:" + server.getConnectors()(0).asInstanceOf[ServerConnector].getLocalPort
  }

  @AfterClass def stop(): Unit = server.stop()

  private def webApp(contextPath: String, resourceBase: String) = {
    val app = new WebAppContext(resourceBase, contextPath)
    app.setDescriptor("src/main/webapp/WEB-INF/web.xml")
    app
  }

  def writeStamp(colour: Color): Unit = {
    // Its width of 120 is the width checked for stamp.jpeg in the init-params test.
    val image = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB)
    val graphics = image.getGraphics
    graphics.setColor(colour)
    graphics.fillRect(0, 0, 120, 90)
    ImageIO.write(image, "png", stamp)
  }

  def request(path: String): HttpURLConnection = {
    val connection = new URL(base + path).openConnection.asInstanceOf[HttpURLConnection]
    // Fails on any status other than 200, so even unknown names must answer 200, with an empty
    // body.
    assertEquals(200, connection.getResponseCode)
    connection
  }

  def image(path: String): BufferedImage = ImageIO.read(request(path).getInputStream)

  def pixels(image: BufferedImage): Array[Int] =
    // Returns one ARGB int per pixel, row after row, with the scan size equal to the width.
    image.getRGB(0, 0, image.getWidth, image.getHeight, null, 0, image.getWidth)

  def head(connection: HttpURLConnection): Array[Byte] = {
    val bytes = new Array[Byte](3)
    // Throws EOFException if the body is shorter than three bytes.
    new DataInputStream(connection.getInputStream).readFully(bytes)
    bytes
  }
}

class ImagingWebAppTest {
  import ImagingWebAppTest._

  @Test def textImageDrawsTheQueryOnACopyOfTheConfiguredBean(): Unit = {
    val other = image("/imaging/text.png?text=Other")
    val plain = image("/imaging/text.png")
    assertEquals(300, plain.getWidth)
    assertEquals(100, plain.getHeight)
    assertFalse(pixels(other) sameElements pixels(plain))
    // With no text query the servlet draws the same pixels as text=Imaging, which makes that the
    // default text.
    assertArrayEquals(pixels(image("/imaging/text.png?text=Imaging")), pixels(plain))
  }

  @Test def gradientRunsFromPurpleAtTheTopToLilacAtTheBottom(): Unit = {
    val gradient = image("/imaging/gradient.png")
    assertEquals(new Color(82, 0, 153).getRGB, gradient.getRGB(0, 0))
    val bottom = new Color(gradient.getRGB(199, 99))
    // Allows up to 3 per channel either way at the bottom-right pixel, so the image must be at
    // least 200 by 100.
    assertTrue(bottom.toString, (bottom.getRed - 225).abs < 4 && (bottom.getGreen - 191).abs < 4 && (bottom.getBlue - 255).abs < 4)
  }

  @Test def reflectionMirrorsCyanTextFainterBelowTheMiddle(): Unit = {
    val reflection = image("/imaging/reflection.png?text=Hi")
    // The key true holds the top half of the rows and false holds the bottom half; each half keeps
    // its largest blue-minus-red value, so full cyan gives 255.
    val strongest = (0 until reflection.getHeight).groupBy(_ < reflection.getHeight / 2).mapValues { rows =>
      (for (y <- rows; x <- 0 until reflection.getWidth; c = new Color(reflection.getRGB(x, y))) yield c.getBlue - c.getRed).max
    }
    assertEquals(255, strongest(true))
    assertTrue(strongest(false).toString, strongest(false) > 30 && strongest(false) < 128)
  }

  @Test def baseImageIsDrawnOnAtItsOwnSize(): Unit = {
    val file = ImageIO.read(new File("src/main/webapp/imaging/banner.png"))
    val banner = image("/imaging/banner.png")
    assertEquals(file.getWidth, banner.getWidth)
    assertEquals(file.getHeight, banner.getHeight)
    assertEquals(file.getRGB(0, 0), banner.getRGB(0, 0))
    // The size and the corner pixel match the file, but other pixels differ, so something is drawn
    // on the base.
    assertFalse(pixels(file) sameElements pixels(banner))
  }

  @Test def suffixPicksTheFormatAndUnknownOnesArePng(): Unit = {
    val jpeg = request("/imaging/text.jpg?text=Jpeg")
    assertEquals("image/jpeg", jpeg.getContentType)
    // FF D8 FF starts every JPEG stream, and the bytes checked below are the start of the PNG
    // signature.
    assertArrayEquals(Array(0xFF, 0xD8, 0xFF).map(_.toByte), head(jpeg))
    val bmp = request("/imaging/gradient.bmp")
    assertEquals("image/png", bmp.getContentType)
    assertArrayEquals(Array(0x89, 'P', 'N').map(_.toByte), head(bmp))
    assertEquals("image/png", request("/imaging/gradient").getContentType)
  }

  @Test def everyAnswerForbidsCachingAndAnUnknownNameIsEmpty(): Unit = {
    for (path <- Seq("/imaging/gradient.gif", "/imaging/nothing.png")) {
      val connection = request(path)
      assertEquals("Sat, 6 May 1995 12:00:00 GMT", connection.getHeaderField("Expires"))
      // Compared as a set, so the order of the two Cache-Control values does not matter.
      assertEquals(Set("no-store, no-cache, must-revalidate", "post-check=0, pre-check=0"),
        connection.getHeaderFields.get("Cache-Control").asScala.toSet)
      assertEquals("no-cache", connection.getHeaderField("Pragma"))
    }
    assertEquals(-1, request("/imaging/nothing.png").getInputStream.read)
  }

  @Test def initParamsPointTheServletAtOtherFiles(): Unit = {
    val stampJpeg = request("/config/imaging/stamp.jpeg")
    assertEquals("image/jpeg", stampJpeg.getContentType)
    assertEquals(120, ImageIO.read(stampJpeg.getInputStream).getWidth)
    // Each of these names gives an empty body, and stamp.png exists only under /config, not at the
    // root.
    for (path <- Seq("/config/imaging/text.png", "/config/imaging/missing.png", "/config/imaging/object.png", "/imaging/stamp.png"))
      assertEquals(path, -1, request(path).getInputStream.read)
    // Without its properties file, this context answers a .jpg suffix with PNG.
    assertEquals("image/png", request("/defaults/imaging/gradient.jpg").getContentType)
  }

  @Test def drawnImagesAreCachedPerQueryUntilReclaimed(): Unit = {
    writeStamp(Color.RED)
    assertEquals(Color.RED.getRGB, image("/config/imaging/stamp.png?v=1").getRGB(0, 0))
    writeStamp(Color.BLUE)
    // The query is unchanged, so the red image comes back from the cache although the file is now
    // blue.
    assertEquals(Color.RED.getRGB, image("/config/imaging/stamp.png?v=1").getRGB(0, 0))
    assertEquals(Color.BLUE.getRGB, image("/config/imaging/stamp.png?v=2").getRGB(0, 0))
    // softly held images are all reclaimed before the heap runs out
    try {
      val hog = new java.util.ArrayList[Array[Byte]]
      while (true) hog.add(new Array[Byte](1 << 24))
    } catch {
      case _: OutOfMemoryError => // the hog is unreachable again
    }
    // The same query now gives blue, so the cached red entry was dropped and the image was drawn
    // again from the current file.
    assertEquals(Color.BLUE.getRGB, image("/config/imaging/stamp.png?v=1").getRGB(0, 0))
  }
}
