/*
 * Declares a typed view of an XML document whose root holds a list of image entries, each with an
 * optional size, an optional base image, a list of name/value properties, and optional name and
 * class-name values. Every nested interface binds itself to a SchemaType resolved by handle from
 * one shared compiled type system, and each Factory creates or parses instances against that type.
 * Callers start at ImagesDocument.Factory, either parsing existing XML or calling newInstance,
 * then walk down through getImages and the per-level array accessors, or build content with the
 * addNew methods. Simple values can be read and written as plain Java types or as XmlBeans
 * simple-type objects through the x-prefixed pairs.
 */
package uk.org.weltetia.imaging;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.URL;

import javax.xml.stream.XMLStreamReader;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlInteger;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.XmlString;
import org.apache.xmlbeans.xml.stream.XMLInputStream;
import org.apache.xmlbeans.xml.stream.XMLStreamException;
import org.w3c.dom.Node;

/**
 * Root document wrapper: it holds the single Images element, and every Factory method here returns
 * objects of this type.
 */
public interface ImagesDocument extends XmlObject {
    /**
     * Interface fields are implicitly public static final, so this lookup runs once, when the
     * interface is initialized. It uses this interface's own class loader to find the type system
     * by name, so that system must be visible to the same loader.
     */
    SchemaType type = (SchemaType) XmlBeans.typeSystemForClassLoader(ImagesDocument.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.s4C828B97068F501D79A32017C7633286").resolveHandle("images8c31doctype");

    /**
     * Reads the root element; use addNewImages to create one when building a document from
     * scratch.
     */
    Images getImages();

    void setImages(Images images);

    Images addNewImages();

    /**
     * The root element's content: an ordered, repeatable sequence of Image entries, exposed
     * through array-style accessors.
     */
    public interface Images extends XmlObject {
        /**
         * Resolved from the same type system name as the document type, so all nested types share
         * one schema.
         */
        SchemaType type = (SchemaType) XmlBeans.typeSystemForClassLoader(ImagesDocument.Images.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.s4C828B97068F501D79A32017C7633286").resolveHandle("imagesa9adelemtype");

        /**
         * Returns all entries at once as an array, as opposed to the indexed overload below, which
         * fetches one position.
         */
        Image[] getImageArray();

        Image getImageArray(int index);

        int sizeOfImageArray();

        /**
         * Replaces the whole sequence from the given array; the indexed overload replaces only one
         * position.
         */
        void setImageArray(Image[] images);

        void setImageArray(int index, Image image);

        /**
         * Indexed insert and removal, together with sizeOfImageArray, let callers edit the list in
         * place instead of rebuilding it with setImageArray.
         */
        Image insertNewImage(int index);

        Image addNewImage();

        void removeImage(int index);

        /**
         * One image entry. Size and Baseimage are single optional children, each with an
         * isSet/unset pair, while Property repeats and uses the same array accessor set as Images.
         */
        public interface Image extends XmlObject {
            SchemaType type = (SchemaType) XmlBeans.typeSystemForClassLoader(ImagesDocument.Images.Image.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.s4C828B97068F501D79A32017C7633286").resolveHandle("imagef5c4elemtype");

            Size getSize();

            /**
             * Presence test for the optional size; check it before relying on getSize when the XML
             * may omit it.
             */
            boolean isSetSize();

            void setSize(Size size);

            /**
             * Creates the size child in place and returns it for filling in, unlike setSize, which
             * takes an existing Size.
             */
            Size addNewSize();

            void unsetSize();

            Image.Baseimage getBaseimage();

            boolean isSetBaseimage();

            void setBaseimage(Image.Baseimage baseimage);

            Image.Baseimage addNewBaseimage();

            void unsetBaseimage();

            /**
             * Property list accessors follow the same pattern as the image list: whole-array and
             * indexed get/set, size, insert, append and remove.
             */
            Property[] getPropertyArray();

            Property getPropertyArray(int index);

            int sizeOfPropertyArray();

            void setPropertyArray(Property[] properties);

            void setPropertyArray(int index, Property property);

            Property insertNewProperty(int index);

            Property addNewProperty();

            void removeProperty(int index);

            String getName();

            /**
             * The x-variant returns the value as an XmlString, giving typed schema access, while
             * getName returns it as a plain Java String.
             */
            XmlString xgetName();

            boolean isSetName();

            void setName(String name);

            /**
             * Sets the name from an XmlString, pairing with xgetName for callers that work with
             * XmlBeans simple types rather than Strings.
             */
            void xsetName(XmlString name);

            void unsetName();

            String getClassName();

            XmlString xgetClassName();

            /**
             * Class name is optional like name; isSetClassName separates an absent value from one
             * that is present.
             */
            boolean isSetClassName();

            void setClassName(String className);

            void xsetClassName(XmlString className);

            void unsetClassName();

            /**
             * Pixel-free dimensions holder: optional width and height, each with plain, x-typed,
             * isSet and unset access.
             */
            public interface Size extends XmlObject {
                SchemaType type = (SchemaType) XmlBeans.typeSystemForClassLoader(Size.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.s4C828B97068F501D79A32017C7633286").resolveHandle("size1611elemtype");

                /**
                 * Width is a BigInteger, so the Java API puts no fixed numeric range on it; any
                 * bound comes only from the schema type behind XmlInteger.
                 */
                BigInteger getWidth();

                XmlInteger xgetWidth();

                boolean isSetWidth();

                void setWidth(BigInteger width);

                void xsetWidth(XmlInteger width);

                void unsetWidth();

                BigInteger getHeight();

                XmlInteger xgetHeight();

                boolean isSetHeight();

                void setHeight(BigInteger height);

                void xsetHeight(XmlInteger height);

                void unsetHeight();

                /**
                 * Builds a standalone Size from the context type loader; unlike addNewSize, the
                 * result is not yet attached to any Image.
                 */
                public static final class Factory {
                    public static Size newInstance() {
                        // A null options argument means no extra XmlOptions, so the loader's
                        // defaults apply.
                        return (Size) XmlBeans.getContextTypeLoader().newInstance(Size.type, (XmlOptions) null);
                    }

                    public static Size newInstance(XmlOptions options) {
                        return (Size) XmlBeans.getContextTypeLoader().newInstance(Size.type, options);
                    }

                    /**
                     * Private constructor: Factory only offers static methods and is never
                     * instantiated.
                     */
                    private Factory() {
                    }
                }
            }

            /**
             * Reference to a base image, carried only as an optional name.
             */
            public interface Baseimage extends XmlObject {
                SchemaType type = (SchemaType) XmlBeans.typeSystemForClassLoader(Baseimage.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.s4C828B97068F501D79A32017C7633286").resolveHandle("baseimage9deaelemtype");

                String getName();

                XmlString xgetName();

                boolean isSetName();

                void setName(String name);

                void xsetName(XmlString name);

                void unsetName();

                public static final class Factory {
                    public static Baseimage newInstance() {
                        return (Baseimage) XmlBeans.getContextTypeLoader().newInstance(Baseimage.type, (XmlOptions) null);
                    }

                    public static Baseimage newInstance(XmlOptions options) {
                        return (Baseimage) XmlBeans.getContextTypeLoader().newInstance(Baseimage.type, options);
                    }

                    private Factory() {
                    }
                }
            }

            /**
             * One name/value pair; both parts are optional and can be set or unset on their own.
             */
            public interface Property extends XmlObject {
                SchemaType type = (SchemaType) XmlBeans.typeSystemForClassLoader(Property.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.s4C828B97068F501D79A32017C7633286").resolveHandle("property2ee5elemtype");

                String getName();

                XmlString xgetName();

                boolean isSetName();

                void setName(String name);

                void xsetName(XmlString name);

                void unsetName();

                String getValue();

                XmlString xgetValue();

                boolean isSetValue();

                void setValue(String value);

                void xsetValue(XmlString value);

                void unsetValue();

                public static final class Factory {
                    public static Property newInstance() {
                        return (Property) XmlBeans.getContextTypeLoader().newInstance(Property.type, (XmlOptions) null);
                    }

                    public static Property newInstance(XmlOptions options) {
                        return (Property) XmlBeans.getContextTypeLoader().newInstance(Property.type, options);
                    }

                    private Factory() {
                    }
                }
            }

            /**
             * Creates detached Image instances for use with setImageArray or setImageArray(int,
             * Image).
             */
            public static final class Factory {
                public static Image newInstance() {
                    return (Image) XmlBeans.getContextTypeLoader().newInstance(Image.type, (XmlOptions) null);
                }

                public static Image newInstance(XmlOptions options) {
                    return (Image) XmlBeans.getContextTypeLoader().newInstance(Image.type, options);
                }

                private Factory() {
                }
            }
        }

        public static final class Factory {
            public static Images newInstance() {
                return (Images) XmlBeans.getContextTypeLoader().newInstance(Images.type, (XmlOptions) null);
            }

            public static Images newInstance(XmlOptions options) {
                return (Images) XmlBeans.getContextTypeLoader().newInstance(Images.type, options);
            }

            private Factory() {
            }
        }
    }

    /**
     * Entry point for whole documents. Each method delegates to XmlBeans.getContextTypeLoader(),
     * which goes through the thread's context class loader, and passes ImagesDocument.type so the
     * loader builds the result as this document type.
     */
    public static final class Factory {
        public static ImagesDocument newInstance() {
            return (ImagesDocument) XmlBeans.getContextTypeLoader().newInstance(ImagesDocument.type, (XmlOptions) null);
        }

        public static ImagesDocument newInstance(XmlOptions options) {
            return (ImagesDocument) XmlBeans.getContextTypeLoader().newInstance(ImagesDocument.type, options);
        }

        /**
         * Parses XML text held in a String; an XmlException is raised when the text cannot be
         * parsed against this type.
         */
        public static ImagesDocument parse(String xmlAsString) throws XmlException {
            return (ImagesDocument) XmlBeans.getContextTypeLoader().parse(xmlAsString, ImagesDocument.type, (XmlOptions) null);
        }

        public static ImagesDocument parse(String xmlAsString, XmlOptions options) throws XmlException {
            return (ImagesDocument) XmlBeans.getContextTypeLoader().parse(xmlAsString, ImagesDocument.type, options);
        }

        /**
         * File, URL, InputStream and Reader overloads add IOException because they read from an
         * external source before parsing.
         */
        public static ImagesDocument parse(File file) throws XmlException, IOException {
            return (ImagesDocument) XmlBeans.getContextTypeLoader().parse(file, ImagesDocument.type, (XmlOptions) null);
        }

        public static ImagesDocument parse(File file, XmlOptions options) throws XmlException, IOException {
            return (ImagesDocument) XmlBeans.getContextTypeLoader().parse(file, ImagesDocument.type, options);
        }

        public static ImagesDocument parse(URL u) throws XmlException, IOException {
            return (ImagesDocument) XmlBeans.getContextTypeLoader().parse(u, ImagesDocument.type, (XmlOptions) null);
        }

        public static ImagesDocument parse(URL u, XmlOptions options) throws XmlException, IOException {
            return (ImagesDocument) XmlBeans.getContextTypeLoader().parse(u, ImagesDocument.type, options);
        }

        public static ImagesDocument parse(InputStream is) throws XmlException, IOException {
            return (ImagesDocument) XmlBeans.getContextTypeLoader().parse(is, ImagesDocument.type, (XmlOptions) null);
        }

        public static ImagesDocument parse(InputStream is, XmlOptions options) throws XmlException, IOException {
            return (ImagesDocument) XmlBeans.getContextTypeLoader().parse(is, ImagesDocument.type, options);
        }

        public static ImagesDocument parse(Reader r) throws XmlException, IOException {
            return (ImagesDocument) XmlBeans.getContextTypeLoader().parse(r, ImagesDocument.type, (XmlOptions) null);
        }

        public static ImagesDocument parse(Reader r, XmlOptions options) throws XmlException, IOException {
            return (ImagesDocument) XmlBeans.getContextTypeLoader().parse(r, ImagesDocument.type, options);
        }

        /**
         * Parses from a StAX XMLStreamReader, letting callers reuse an existing pull parser
         * position.
         */
        public static ImagesDocument parse(XMLStreamReader sr) throws XmlException {
            return (ImagesDocument) XmlBeans.getContextTypeLoader().parse(sr, ImagesDocument.type, (XmlOptions) null);
        }

        public static ImagesDocument parse(XMLStreamReader sr, XmlOptions options) throws XmlException {
            return (ImagesDocument) XmlBeans.getContextTypeLoader().parse(sr, ImagesDocument.type, options);
        }

        /**
         * Parses from an existing DOM node instead of serialized text.
         */
        public static ImagesDocument parse(Node node) throws XmlException {
            return (ImagesDocument) XmlBeans.getContextTypeLoader().parse(node, ImagesDocument.type, (XmlOptions) null);
        }

        public static ImagesDocument parse(Node node, XmlOptions options) throws XmlException {
            return (ImagesDocument) XmlBeans.getContextTypeLoader().parse(node, ImagesDocument.type, options);
        }

        /**
         * Overloads for the XmlBeans XMLInputStream type, which can also raise that package's
         * XMLStreamException.
         */
        public static ImagesDocument parse(XMLInputStream xis) throws XmlException, XMLStreamException {
            return (ImagesDocument) XmlBeans.getContextTypeLoader().parse(xis, ImagesDocument.type, (XmlOptions) null);
        }

        public static ImagesDocument parse(XMLInputStream xis, XmlOptions options) throws XmlException, XMLStreamException {
            return (ImagesDocument) XmlBeans.getContextTypeLoader().parse(xis, ImagesDocument.type, options);
        }

        /**
         * Returns a wrapping stream that validates events against ImagesDocument.type as they are
         * read, instead of building a document object.
         */
        public static XMLInputStream newValidatingXMLInputStream(XMLInputStream xis) throws XmlException, XMLStreamException {
            return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xis, ImagesDocument.type, (XmlOptions) null);
        }

        public static XMLInputStream newValidatingXMLInputStream(XMLInputStream xis, XmlOptions options) throws XmlException, XMLStreamException {
            return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xis, ImagesDocument.type, options);
        }

        /**
         * Private constructor: this Factory only offers static methods.
         */
        private Factory() {
        }
    }
}
