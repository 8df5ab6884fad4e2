/*
 * Starts one embedded Jetty server for the whole class with two contexts, then requests generated
 * images over HTTP and checks their pixels, sizes, formats, headers and empty bodies. start() must
 * run first because request() builds every URL from base, which is only known once the server has
 * bound its port. The tests share static state: the server, base, and the stamp file, which one
 * test rewrites to observe caching. Responses are decoded with ImageIO and compared pixel by pixel
 * or by header values.
 */
package uk.org.weltetia.imaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of the web app, over HTTP: src/main/webapp as Jetty runs it at "/", and at "/config"
 * the same web.xml with override-web.xml's init-params, over a scratch folder holding stamp.png.
 * A small output buffer commits every image before it is fully written.
 */
public class ImagingWebAppTest {

    @ClassRule
    public static TemporaryFolder scratch = new TemporaryFolder();

    private static Server server;
    /**
     * Scheme, host and bound port with no trailing slash; every path given to request() starts
     * with "/".
     */
    private static String base;
    private static File stamp;

    @BeforeClass
    public static void start() throws Exception {
        // The folder is named imaging so the file sits at imaging/stamp.png under the scratch
        // root, the resource base of the /config context.
        stamp = new File(scratch.newFolder("imaging"), "stamp.png");
        // Written before the server starts so the file already exists when /config first serves
        // it.
        writeStamp(Color.RED);
        WebAppContext configured = webApp("/config", scratch.getRoot().getPath());
        configured.setOverrideDescriptor("src/test/resources/override-web.xml");
        // Port 0 lets the operating system choose a free port; it is read back only after start().
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        server.setHandler(new ContextHandlerCollection(webApp("/", "src/main/webapp"), configured));
        // This constructor creates a single connector, hence index 0; the buffer size is set
        // before start() so the connector uses it.
        server.getConnectors()[0].getConnectionFactory(HttpConnectionFactory.class).getHttpConfiguration().setOutputBufferSize(256);
        server.start();
        // The cast is needed because getLocalPort lives on ServerConnector; before start() the
        // real port is not known.
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /**
     * Relative paths resolve against the working directory, so tests must run from the module root
     * that holds src.
     */
    private static WebAppContext webApp(String contextPath, String resourceBase) {
        WebAppContext app = new WebAppContext(resourceBase, contextPath);
        // Both contexts read this same descriptor whatever their resource base.
        app.setDescriptor("src/main/webapp/WEB-INF/web.xml");
        return app;
    }

    /**
     * Fills the whole 120x90 image with one colour, so any pixel read back, such as the corner,
     * shows that colour; the file is overwritten each time.
     */
    private static void writeStamp(Color colour) throws IOException {
        BufferedImage image = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(colour);
        graphics.fillRect(0, 0, 120, 90);
        ImageIO.write(image, "png", stamp);
    }

    /**
     * getResponseCode sends the request; asserting 200 here means callers expecting an empty body
     * still check the status.
     */
    private static HttpURLConnection request(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        assertEquals(200, connection.getResponseCode());
        return connection;
    }

    private static BufferedImage image(String path) throws IOException {
        // ImageIO.read returns null when no reader recognises the bytes, so a non-image body fails
        // in the caller.
        return ImageIO.read(request(path).getInputStream());
    }

    private static int[] pixels(BufferedImage image) {
        // Row-major ARGB values with scansize equal to width, e.g. 300x100 gives 30000 entries.
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    private static byte[] head(HttpURLConnection connection) throws IOException {
        byte[] bytes = new byte[3];
        // readFully throws EOFException if the body is shorter than three bytes.
        new DataInputStream(connection.getInputStream()).readFully(bytes);
        return bytes;
    }

    @Test
    public void textImageDrawsTheQueryOnACopyOfTheConfiguredBean() throws IOException {
        // Requested first, so if drawing changed shared state, the later plain image would no
        // longer match the text=Imaging one.
        BufferedImage other = image("/imaging/text.png?text=Other");
        BufferedImage plain = image("/imaging/text.png");
        assertEquals(300, plain.getWidth());
        assertEquals(100, plain.getHeight());
        assertFalse(Arrays.equals(pixels(other), pixels(plain)));
        assertArrayEquals(pixels(image("/imaging/text.png?text=Imaging")), pixels(plain));
    }

    @Test
    public void gradientRunsFromPurpleAtTheTopToLilacAtTheBottom() throws IOException {
        BufferedImage gradient = image("/imaging/gradient.png");
        assertEquals(new Color(82, 0, 153).getRGB(), gradient.getRGB(0, 0));
        Color bottom = new Color(gradient.getRGB(199, 99));
        // A tolerance below 4 allows each channel to miss by up to 3; the colour string is the
        // failure message.
        assertTrue(bottom.toString(), Math.abs(bottom.getRed() - 225) < 4 && Math.abs(bottom.getGreen() - 191) < 4
                && Math.abs(bottom.getBlue() - 255) < 4);
    }

    @Test
    public void reflectionMirrorsCyanTextFainterBelowTheMiddle() throws IOException {
        BufferedImage reflection = image("/imaging/reflection.png?text=Hi");
        // Integer division, e.g. height 100 puts rows 0 to 49 in the upper half.
        int middle = reflection.getHeight() / 2;
        int[] strongest = new int[2];
        for (int y = 0; y < reflection.getHeight(); y++) {
            for (int x = 0; x < reflection.getWidth(); x++) {
                Color c = new Color(reflection.getRGB(x, y));
                int half = y < middle ? 0 : 1;
                // Blue minus red is 255 for pure cyan and 0 for white, black or grey.
                strongest[half] = Math.max(strongest[half], c.getBlue() - c.getRed());
            }
        }
        assertEquals(255, strongest[0]);
        assertTrue(strongest[1] > 30 && strongest[1] < 128);
    }

    @Test
    public void baseImageIsDrawnOnAtItsOwnSize() throws IOException {
        BufferedImage file = ImageIO.read(new File("src/main/webapp/imaging/banner.png"));
        BufferedImage banner = image("/imaging/banner.png");
        assertEquals(file.getWidth(), banner.getWidth());
        assertEquals(file.getHeight(), banner.getHeight());
        // An unchanged corner but differing pixels means drawing on top, not scaling or replacing.
        assertEquals(file.getRGB(0, 0), banner.getRGB(0, 0));
        assertFalse(Arrays.equals(pixels(file), pixels(banner)));
    }

    @Test
    public void suffixPicksTheFormatAndUnknownOnesArePng() throws IOException {
        HttpURLConnection jpeg = request("/imaging/text.jpg?text=Jpeg");
        assertEquals("image/jpeg", jpeg.getContentType());
        assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF }, head(jpeg));
        HttpURLConnection bmp = request("/imaging/gradient.bmp");
        assertEquals("image/png", bmp.getContentType());
        assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N' }, head(bmp));
    }

    @Test
    public void everyAnswerForbidsCachingAndAnUnknownNameIsEmpty() throws IOException {
        for (String path : new String[] { "/imaging/gradient.gif", "/imaging/nothing.png" }) {
            HttpURLConnection connection = request(path);
            assertEquals("Sat, 6 May 1995 12:00:00 GMT", connection.getHeaderField("Expires"));
            // Compared as sets because the two Cache-Control values may arrive in either order.
            assertEquals(new HashSet<String>(Arrays.asList("no-store, no-cache, must-revalidate", "post-check=0, pre-check=0")),
                    new HashSet<String>(connection.getHeaderFields().get("Cache-Control")));
            assertEquals("no-cache", connection.getHeaderField("Pragma"));
        }
        // A read of -1 means an empty body despite the 200 status.
        assertEquals(-1, request("/imaging/nothing.png").getInputStream().read());
    }

    @Test
    public void initParamsPointTheServletAtOtherFiles() throws IOException {
        HttpURLConnection stampJpeg = request("/config/imaging/stamp.jpeg");
        assertEquals("image/jpeg", stampJpeg.getContentType());
        assertEquals(120, ImageIO.read(stampJpeg.getInputStream()).getWidth());
        // The root context serves from src/main/webapp, so it does not see the scratch stamp.
        for (String path : new String[] { "/config/imaging/text.png", "/config/imaging/missing.png", "/config/imaging/object.png", "/imaging/stamp.png" }) {
            assertEquals(path, -1, request(path).getInputStream().read());
        }
    }

    @Test
    public void drawnImagesAreCachedPerQueryUntilReclaimed() throws IOException {
        // Rewritten to red because the file is shared class state that another test may have
        // changed.
        writeStamp(Color.RED);
        assertEquals(Color.RED.getRGB(), image("/config/imaging/stamp.png?v=1").getRGB(0, 0));
        writeStamp(Color.BLUE);
        // The file is now blue, but the same query returns the red image drawn earlier.
        assertEquals(Color.RED.getRGB(), image("/config/imaging/stamp.png?v=1").getRGB(0, 0));
        assertEquals(Color.BLUE.getRGB(), image("/config/imaging/stamp.png?v=2").getRGB(0, 0));
        // softly held images are all reclaimed before the heap runs out
        try {
            List<byte[]> hog = new ArrayList<byte[]>();
            while (true) {
                // Each chunk is 1 << 24 = 16,777,216 bytes, held by the list until the heap is
                // full.
                hog.add(new byte[1 << 24]);
            }
        } catch (OutOfMemoryError expected) {
            // the hog is unreachable again
        }
        // After the cached image is reclaimed, the old query is drawn again from the current blue
        // file.
        assertEquals(Color.BLUE.getRGB(), image("/config/imaging/stamp.png?v=1").getRGB(0, 0));
    }
}
