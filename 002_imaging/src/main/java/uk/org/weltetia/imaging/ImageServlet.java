package uk.org.weltetia.imaging;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlException;

import uk.org.weltetia.imaging.ImagesDocument.Images;
import uk.org.weltetia.imaging.ImagesDocument.Images.Image;
import uk.org.weltetia.imaging.ImagesDocument.Images.Image.Baseimage;
import uk.org.weltetia.imaging.ImagesDocument.Images.Image.Property;
import uk.org.weltetia.imaging.ImagesDocument.Images.Image.Size;

/**
 * This Servlet allows Images to be drawn and generated on request. It also caches previous images
 * to speed up generation
 *
 * <p>
 * The output formats can be overridden in a file called imaging.properties placed on the class path.
 *
 *  they are specified as:
 *  imaging.format.<suffix>=<mimetype> so e.g.
 *  imaging.format.png=image/png
 *
 * The webXML parameter
 * <init-param>
 *  <param-name>IMAGES_FILE</param-name>
 *  <param-value>/images.xml</param-value>
 * </init-param>
 * can be used to change the images configuration file read from the class path.
 * The default images file is "/images.xml".
 *
 * The default imaging properties file is "/imaging.properties"; it can be changed with
 * <pre>
 * <code>
 * <init-param>
 *  <param-name>PROPERTIES_FILE</param-name>
 *  <param-value>/imaging.properties</param-value>
 * </init-param>
 * </code>
 * </pre>
 *
 *
 *
 */
public class ImageServlet extends HttpServlet {

    private class ImageInfo {

        public ImageBean     imageBean;
        public Image         image;

        public ImageInfo( ImageBean iBean, Image i ) {
            image = i;
            imageBean = iBean;
        }

    }

    protected static Log _log = LogFactory.getLog( ImageServlet.class );

    /**
     * imageMap maps the imageName to the Image bean used in the drawing
     */
    private HashMap<String,ImageInfo> imageMap = new HashMap<String, ImageInfo>();
    /**
     * mimeTypes are read from imaging.properties file or default if not used
     */
    private HashMap<String,String> mimeTypes = new HashMap<String,String>();
    /**
     * bufferedImageMap caches previously drawn images (including query param).
     * Images are held softly so that they can be reclaimed when memory runs short.
     */
    private Map<String,SoftReference<BufferedImage>> bufferedImageMap = Collections.synchronizedMap(new HashMap<String,SoftReference<BufferedImage>>() );
    /**
     * receives cached image references once they have been reclaimed
     */
    private ReferenceQueue<BufferedImage> clearedImages = new ReferenceQueue<BufferedImage>();

    private static String defaultFormat = "png";
    private static String defaultMIMEType = "image/png";

    /**
     * default properties file, overridable by the init parameter "PROPERTIES_FILE"
     */
    private static String defaultPropertiesFile = "/imaging.properties";
    /**
     * default images file, overridable by the init parameter "IMAGES_FILE"
     */
    private static String defaultImagesFile = "/images.xml";
    private static String IMAGES_FILE = "IMAGES_FILE";
    private static String PROPERTIES_FILE = "PROPERTIES_FILE";

    /**
     * Utility method to initialise servlet
     */
    public void init() throws ServletException {
        _log.debug( "init called in ImageServlet" );
        readProperties();
        readImagesXML();
        super.init();
    }

    /**
     * reads properties file, overriding mimeTypes, if required
     */
    @SuppressWarnings("unchecked")
    private void readProperties() {
        // check init property to override default
        String propertiesFile = getServletConfig().getInitParameter( PROPERTIES_FILE );
        if ( propertiesFile == null ) {
            propertiesFile = defaultPropertiesFile ;
        }
        _log.debug("read properties from " + propertiesFile );
        try {
            Properties props = new Properties();
            InputStream propsStream = ImageServlet.class.getResourceAsStream( propertiesFile );
            if ( propsStream == null ) {
                _log.debug("no Imaging Properties file found, using defaults");
                return;
            }
            props.load( propsStream );
            propsStream.close();
            Set keys =  props.keySet();
            Iterator it = keys.iterator();
            while ( it.hasNext()) {
                String key = (String)it.next();
                if ( key.startsWith("imaging.format.")) {
                    String format = key.substring( key.lastIndexOf(".")+1 );
                    _log.debug("add to mimeTypes:" +format + ":" + props.get(key) );
                    mimeTypes.put( format ,  (String) props.get(key) );
                }
            }
        } catch (IOException ex) {
            _log.debug("no Imaging Properties file found, using defaults", ex);
        }

    }

    /**
     * reads the images.xml file
     */
    private void readImagesXML() {
        String imagesFile = getServletConfig().getInitParameter( IMAGES_FILE );
        if ( imagesFile == null ) {
            imagesFile = defaultImagesFile;
        }
        _log.debug("read images from " + imagesFile );
        try {
            InputStream is = ImageServlet.class.getResourceAsStream( imagesFile );
            ImagesDocument imagesDocument = ImagesDocument.Factory.parse( is );
            is.close();
            Images images = imagesDocument.getImages();
            Image[] imagesArr = images.getImageArray();
            for ( int i=0; i<imagesArr.length;i++ ) {
                Image image = imagesArr[i];
                _log.debug( image.getName() +"," +image.getClassName());
                initiliseImage( image );
            }
        } catch (XmlException ex) {
            _log.fatal("Unable to initialise ImagingServlet", ex);
        } catch (IOException ex) {
            _log.fatal("Unable to initialise ImagingServlet", ex);
        }
    }

    protected void doGet(javax.servlet.http.HttpServletRequest req, javax.servlet.http.HttpServletResponse res) throws javax.servlet.ServletException, java.io.IOException {
        _log.debug("Path info" + req.getPathInfo() );
        ServletOutputStream out = res.getOutputStream();
        BufferedImage bufferedImage = null;

        String imageName = req.getPathInfo() == null ? "" : req.getPathInfo();
        String format = imageName.substring(imageName.indexOf(".")+1);
        imageName = imageName.split("[.]")[0];
        _log.debug("imageName:"+imageName);
        ImageInfo imageInfo =  imageMap.get( imageName );
        // prevent client caching of this servlet
        res.setHeader("Expires", "Sat, 6 May 1995 12:00:00 GMT");
        res.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
        res.addHeader("Cache-Control", "post-check=0, pre-check=0");
        res.setHeader("Pragma", "no-cache");
        if ( imageInfo != null ) {
            Image image = imageInfo.image;
            ImageBean imageBean = copy ( imageInfo.imageBean );
            // check if image has already been created.
            String fullQueryString = imageName + req.getQueryString() ;
            if ( ( bufferedImage = retrieveFromImageCache( fullQueryString ) ) == null ) {
                _log.debug("Create new Image for " + fullQueryString );
                // update with properties from the request
                setQueryStringParameters( imageBean , req );
                // load up base image to draw onto from a file or BufferedImage
                // based on baseImage
                Size size =  image.getSize();
                Baseimage baseImage = image.getBaseimage();
                Graphics2D graphics;
                // if baseImage not null then load the base image file
                if ( baseImage != null ) {
                    String path = req.getPathTranslated().substring(0,req.getPathTranslated().lastIndexOf(File.separatorChar));
                    String imageFileName = path + req.getServletPath() + baseImage.getName();
                    bufferedImage = ImageIO.read( new File( imageFileName ) );
                    graphics = bufferedImage.createGraphics();
                    imageBean.drawGraphics( graphics, bufferedImage.getHeight(), bufferedImage.getWidth() );
                } else {
                    bufferedImage = new BufferedImage( size.getWidth().intValue(), size.getHeight().intValue(), BufferedImage.TYPE_INT_RGB );
                    graphics = bufferedImage.createGraphics();
                    imageBean.drawGraphics( graphics ,  size.getHeight().intValue(), size.getWidth().intValue() );
                }
                graphics.dispose();
                // added drawn image to cache for next time
                storeInImageCache( fullQueryString, bufferedImage );
            }

            String mimeType = mimeTypes.get( format );
            if ( mimeType == null ) {
                mimeType= defaultMIMEType;
                format = defaultFormat;
            }
            // write generated image to the out stream in the format requested
            _log.debug("generate image as: ." + format + ":" + mimeType );
            res.setContentType( mimeType );
            ImageIO.write( bufferedImage, format, out);
        }
    }

    /**
     * initialise a ImageBean
     *
     * @param image read from the imageconfig xml file
     *
     */
    private void initiliseImage( Image image ) {

        try {
            Class imageClass = Class.forName( image.getClassName() );
            Object imageObj = imageClass.newInstance();

            if ( imageObj instanceof ImageBean ) {
                // we have a imageBean
                ImageBean imageBean = (ImageBean) imageObj;
                Property[] propertys = image.getPropertyArray();
                for ( int i = 0; i < propertys.length ; i++ ) {
                    Property property = propertys[i];
                    initialiseProperty( imageBean, property );
                }
                // add initialised ImageBean to imageMap
                imageMap.put(image.getName(), new ImageInfo( imageBean, image) );
            }
        } catch (InstantiationException ex) {
            _log.debug(null, ex );
        } catch (IllegalAccessException ex) {
            _log.debug(null, ex);
        } catch (ClassNotFoundException ex) {
            _log.debug("Class "+ image.getClassName() + " Not found", ex );
        }

    }

    /**
     * initialise a property on a ImageBean that is read from the xml configuration file
     *
     */
    private void initialiseProperty( ImageBean imageBean, Property property ) {
        initialiseProperty( imageBean, property.getName(), property.getValue() );
    }

    /**
     * Initialise the property on a ImageBean
     * @param imageBean we are defining property on
     * @param propertyName  name of property to define (field or set<PropertyNameStartingWithCaps>
     * @param propertyValue  value to define
     */
    private void initialiseProperty( ImageBean imageBean, String propertyName, String propertyValue ) {
        // first try to find the field
        boolean set = false;
        try {
            Field field = imageBean.getClass().getField( propertyName );
            field.set( imageBean , propertyValue );
            set = true;
        } catch (IllegalArgumentException ex) {
            _log.trace("No field "+propertyName+" found on ["+imageBean.getClass().getName()+"]");
        } catch (IllegalAccessException ex) {
            _log.trace("No field "+propertyName+" found on ["+imageBean.getClass().getName()+"]");
        } catch (NoSuchFieldException ex) {
            _log.trace("No field "+propertyName+" found on ["+imageBean.getClass().getName()+"]");
        } catch (SecurityException ex) {
            _log.trace("No field "+propertyName+" found on ["+imageBean.getClass().getName()+"]");
        }

        if ( !set ) {
            // now try to find the setter
            String methodName = "set" + Character.toUpperCase(propertyName.charAt(0)) + propertyName.substring(1);
            try {
                Method method = imageBean.getClass().getMethod( methodName, String.class );
                method.invoke( imageBean, propertyValue );
            } catch (IllegalAccessException ex) {
                _log.trace("No Method "+methodName+" available on ["+imageBean.getClass().getName()+"]");
            } catch (IllegalArgumentException ex) {
                _log.trace("No Method "+methodName+" available on ["+imageBean.getClass().getName()+"]");
            } catch (InvocationTargetException ex) {
                _log.trace("No Method "+methodName+" available on ["+imageBean.getClass().getName()+"]");
            } catch (NoSuchMethodException ex) {
                _log.trace("No Method "+methodName+" available on ["+imageBean.getClass().getName()+"]");
            } catch (SecurityException ex) {
                _log.trace("No Method "+methodName+" available on ["+imageBean.getClass().getName()+"]");
            }

        }
    }

    /**
     * Queries request for any properties (in get command) and add to imagebean
     * @param imageBean to add properties to
     * @param req read for parameters
     */
    @SuppressWarnings("unchecked")
    private void setQueryStringParameters( ImageBean imageBean, HttpServletRequest req ) {
        Map parameters = req.getParameterMap();
        Set properties = parameters.keySet();
        for (Object objProp : properties ) {
            String property = (String)objProp;
            initialiseProperty( imageBean , property, ((String[])parameters.get(property))[0] );
        }
    }



    /**
     * check map for image name with query, if not null it is cached and returned else null is returned
     */
    private BufferedImage retrieveFromImageCache( String fullQueryString ) {
        _log.debug("Retrieve previous image for " +fullQueryString );
        SoftReference<BufferedImage> ref = bufferedImageMap.get( fullQueryString );
        return ref == null ? null : ref.get();
    }

    /**
     * stores image as key in cache for future use
     * @param qString of image query ( in full )
     * @param bufferedImage to store for future use
     */
    private void storeInImageCache( String qString, BufferedImage bufferedImage ) {
        _log.debug("Store image for " +qString );
        purgeClearedImages();
        bufferedImageMap.put( qString, new SoftReference<BufferedImage>( bufferedImage, clearedImages ) );
    }

    /**
     * removes cache entries whose images have been reclaimed
     */
    private void purgeClearedImages() {
        if ( clearedImages.poll() == null ) {
            return;
        }
        while ( clearedImages.poll() != null ) {
            // drain queue
        }
        synchronized ( bufferedImageMap ) {
            Iterator<SoftReference<BufferedImage>> it = bufferedImageMap.values().iterator();
            while ( it.hasNext() ) {
                if ( it.next().get() == null ) {
                    it.remove();
                }
            }
        }
    }


    /**
     * Creates a deep copy of the ImageBean passed in
     *
     * @param orig ImageBean to copy
     *
     * @return copied object of ImageBean
     */
    private synchronized ImageBean copy( ImageBean orig ) {

        // use serialisable to create a copy
        ImageBean imageBean = null;
        try {
            // Write the object out to a byte array
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream( bos );
            out.writeObject( orig );
            out.flush();
            out.close();

            // Make an input stream from the byte array and read
            // a copy of the object back in.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
            imageBean = (ImageBean) in.readObject();

        } catch (IOException e) {
            _log.fatal("Cannot copy ImageBean", e);
        } catch (ClassNotFoundException e) {
            _log.fatal("Cannot copy ImageBean", e);
        }
        return imageBean ;
    }

}
