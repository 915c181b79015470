package com.dorratra.util.xml;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.locale.LocaleUtils;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.utilities.properties.Messages;
import com.dorratra.wilyassert.Assertion;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XMLAssistant contains assorted static methods that assist with programming
 *  XML tasks in Java that are not difficult but are not methods of the APIs
 *  either.
 */
public class XMLAssistant {

    /**
     * Binds the xsi prefix used by the noNamespaceSchemaLocation attribute; both are set as plain
     * attributes on the root.
     */
    private static final String kXmlnsXSI                   = "xmlns:xsi";

    private static final String kXSINoNamespaceSchemaLocation        = "xsi:noNamespaceSchemaLocation";

    /**
     * Used as the doctype name; the root element name below is the same string.
     */
    private static final String kSuperDocumentName          = "SuperDocument";

    private static final String kSuperDocumentRootElementName        = "SuperDocument";

    /**
     * A feature ID used by TrAX/JAXP to specify that validation should be supported by a particular XML parser.
     */
    private static final String kSchemaValidationFeature    = "http://apache.org/xml/features/validation/schema";

    /**
     * The schema language property for which this application can customize the default.
     */
    private static final String kJAXPSchemaLanguage         = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";

    /**
     * Default schema language used for XML validation
     */
    private static final String kW3CXMLSchema               = "http://www.w3.org/2001/XMLSchema-instance";

    /**
     * String that is substituted in for missing i18n resources
     */
    private static final String kMissingResourceError      = "!Missing Resource!";

    /**
     * Cached class used to load resources through Class.getResourceAsStream
     */
    static Class xmlAssistantClass;
    
    public static Element createDOMElementForInteger(Document doc, String elementName, int intValue) {
        
        return XMLAssistant.createDOMElementForString(doc, elementName, Integer.toString(intValue));
    }
    
    public static Element createDOMElementForDouble(Document doc, String elementName, double doubleValue) {
        return XMLAssistant.createDOMElementForString(doc, elementName, Double.toString(doubleValue));
    }
    
    public static Element createDOMElementForLong(Document doc, String elementName, long longValue) {
        return XMLAssistant.createDOMElementForString(doc, elementName, Long.toString(longValue));
    }
    
    public static Element createDOMElementForString(Document doc, String elementName, String stringValue) {
        
        // A null value is written as an empty element. Once serialized and reparsed, that element
        // has no child, and parseDOMElementAsString returns null.
        if (stringValue == null) {
            
            // Generate a sensible DOM element for the case of an empty string.
            stringValue = "";
        }
        //  create the DOM nodes for displaying the name information
        Element newElement = doc.createElement(elementName);	
        Text newText = doc.createTextNode(stringValue);		
        newElement.appendChild(newText);			
        
        return newElement;
    }

    public static Element createDOMElementForBoolean(Document doc, String elementName, boolean booleanValue) {
        String booleanAsString = (new Boolean(booleanValue)).toString();	
        return XMLAssistant.createDOMElementForString(doc, elementName, booleanAsString);
    }

    public static int parseDOMElementAsInteger(Element element, String expectedElementName) throws BadlyFormedXMLException
    {
        XMLQualifier.qualifyName(element, expectedElementName);

        // The element must have a first child, and it must hold only the digits. Integer.parseInt
        // does not trim, so " 42 " throws NumberFormatException.
        String elementValue = element.getFirstChild().getNodeValue();
        
        return Integer.parseInt(elementValue);		
    }
    
    public static double parseDOMElementAsDouble(Element element, String expectedElementName) throws BadlyFormedXMLException
    {
        XMLQualifier.qualifyName(element, expectedElementName);

        String elementValue = element.getFirstChild().getNodeValue();
        
        // Unlike the integer and long parsers, Double.valueOf trims surrounding whitespace.
        return Double.valueOf(elementValue).doubleValue();		
    }
    
    public static long parseDOMElementAsLong(Element element, String expectedElementName) throws BadlyFormedXMLException
    {
        XMLQualifier.qualifyName(element, expectedElementName);

        String elementValue = element.getFirstChild().getNodeValue();
        
        // Long.valueOf does not trim, and an element without children fails at getFirstChild().
        return Long.valueOf(elementValue).longValue();		
    }
    
    /**
     * Parse a DOM Element as string with a Child Document Node that contains a string
     */
    public static String parseDOMElementAsString(Element element, String expectedElementName) throws BadlyFormedXMLException
    {
        XMLQualifier.qualifyName(element, expectedElementName);

        String elementValue = null;
        
        Node contentNode = element.getFirstChild();
        // A first child that is an element also yields null, since element nodes have no node
        // value.
        if (null != contentNode)        // when the child node is null, string values can be null
        {
            elementValue = contentNode.getNodeValue();
        }

        return elementValue;
    }

    public static boolean parseDOMElementAsBoolean(Element element, String expectedElementName) throws BadlyFormedXMLException {
        String stringValue = XMLAssistant.parseDOMElementAsString(element, expectedElementName);
        // A null value or anything other than "true", ignoring case, parses as false.
        Boolean booleanValue = Boolean.valueOf(stringValue);
        return booleanValue.booleanValue();
    }
    
    /**
     * Get a base (empty) document
     *  for use with instantiating XML files.
     *  The namespace used will be that used by the schema
     */
    public static Document getDocument(String schemaFile, 
                                       String rootNodeName) throws ParserConfigurationException {
        
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        dbFactory.setValidating(true);
        dbFactory.setNamespaceAware(true);

        DocumentBuilder dbBuilder = dbFactory.newDocumentBuilder(); /* this is where
                                                                                    * a configuration error will occur */
        Document document = dbBuilder.newDocument();
        
        // add the root node
        Element root = document.createElement(rootNodeName);
        
        // This will associate the schema to the empty document, setting the namespace attributes!
        root.setAttribute(XMLAssistant.kXmlnsXSI, XMLAssistant.kW3CXMLSchema);
        root.setAttribute(XMLAssistant.kXSINoNamespaceSchemaLocation, schemaFile);

        // add the empty DOM element to the DOM doc
        document.appendChild(root);
        // return the DOM document as define by the schema.
        
        return document;
    }
    
    /**
     * Return a DOMImplementation to be used to create new Documents 
     *  for use with superDocuments, subDocuments and documents with homogeneous 
     *  element types
     */
    public static DOMImplementation getDOMImplementation() {
    
        DOMImplementation implementation = null;
        try {
        
            implementation = DocumentBuilderFactory.newInstance().newDocumentBuilder().getDOMImplementation();
        } catch (ParserConfigurationException parserConfigurationException) {
            // If Assertion.unimplemented returns, callers receive a null implementation.
            Assertion.unimplemented(Messages.getString("XMLAssistant.ParsingConfigErrorMsg_Log"));
        }
        return implementation;
    }
    
    /** 
     * serialize takes a constructed Xml DOM, transforms it into XML External
     *  representation and writes it to the File provided
     */
    public static void serializeDocument(Document xmlDoc,
                                         File file) throws IOException {
        
        FileOutputStream fos = new FileOutputStream(file);
        
        // The file stream is closed even when serialization throws.
        try {
            XMLAssistant.serializeDocument(xmlDoc, fos);
        } finally {
            fos.close() ;
        }
    }
    
    /** 
     * serialize takes a constructed Xml DOM, transforms it into XML External
     *  representation and writes it to the Stream provided (usually a File)
     */
    public static void serializeDocument(Document xmlDoc,
                                           OutputStream stream) throws IOException {
        
        final TransformerFactory transformerFactory = 
            TransformerFactory.newInstance();        

        final Document document = xmlDoc;
        
        // retrieve the pretty output style-sheet for serializing the dom doc to an xml stream
        Transformer transformer = null;
        
        try {
            // The class is looked up once and cached, so pretty.xsl resolves relative to this
            // class's package on every call.
            Class resourceClass = XMLAssistant.xmlAssistantClass;
            if (null == resourceClass) {

                try {
                    resourceClass = Class.forName("com.dorratra.util.xml.XMLAssistant");
                } catch (ClassNotFoundException classNotFoundException) {
                    throw new NoClassDefFoundError(classNotFoundException.getMessage());
                }
                XMLAssistant.xmlAssistantClass = resourceClass;
            }

            //Put together all the information for creating the transformer
            final Source xslSource = new StreamSource(resourceClass.getResourceAsStream("pretty.xsl"));
            // now grab the pretty output style-sheet for serializing the
            // dom doc to an xml stream
            transformer = transformerFactory.newTransformer(xslSource);
            
            // if the xmlDoc has a doctype, put that in the transform properties
            if( null != xmlDoc.getDoctype() ){
                // Only the system id is carried into the output; a public id on the doctype is not
                // written.
                transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, xmlDoc.getDoctype().getSystemId());
            }
        } catch (TransformerConfigurationException transformerException) {
        
            // Configuration failures are rethrown as IOException, so callers handle a single
            // checked type. The original exception appears only in the message text.
            throw new IOException(Messages.getString("XMLAssistant.TransformerFactoryError_Log") + transformerException);
        }

        final StreamResult output = new StreamResult(stream);
        
        // use a transformer object to actually do the serialization
        try {
            
            transformer.transform(new DOMSource(document), output);
            
        } catch (TransformerException transformerException) {
        
            throw new IOException(Messages.getString("XMLAssistant.TransformationError_Log") + transformerException);
        }
    }

    /**
     * Delegates unchanged; the encoding used is whatever the parser detects from the input.
     */
    public static Document parseDocumentThroughUTF8(File file, boolean validate) throws IOException, SAXException, ParserConfigurationException {
        return XMLAssistant.parseDocument(file, validate); 
    }
    
    public static Document parseDocument(File file, boolean validate) throws IOException, SAXException, ParserConfigurationException {
        return XMLAssistant.parseDocument(new FileInputStream(file), validate, null, null);
    }

    public static Document parseDocument(InputStream inputStream, boolean validate) throws IOException, SAXException, ParserConfigurationException {
        return XMLAssistant.parseDocument(inputStream, validate, null, null);
    }
    
    public static Document parseDocumentThroughUTF8(File file, boolean validate, EntityResolver entityResolver) throws IOException, SAXException, ParserConfigurationException {
        return XMLAssistant.parseDocument(file, validate, entityResolver);
    }
    
    public static Document parseDocument(File file, boolean validate, EntityResolver entityResolver) throws IOException, SAXException, ParserConfigurationException {
        return XMLAssistant.parseDocument(new FileInputStream(file), validate, entityResolver, null);
    }
    
    public static Document parseDocumentThroughUTF8(InputStream inputStream, boolean validate, EntityResolver entityResolver) throws IOException, SAXException, ParserConfigurationException {
        return XMLAssistant.parseDocument(inputStream, validate, entityResolver);
    }

    public static Document parseDocument(InputStream inputStream, boolean validate, EntityResolver entityResolver) throws IOException, SAXException, ParserConfigurationException {
        return XMLAssistant.parseDocument(inputStream, validate, entityResolver, null);
    }

    public static Document parseDocumentThroughUTF8(File file, boolean validate, EntityResolver entityResolver, IModuleFeedbackChannel moduleFeedback, IStringLocalizer stringLocalizer) throws IOException, SAXException, ParserConfigurationException{
        return XMLAssistant.parseDocument(file, validate, entityResolver, moduleFeedback);
    }

    public static Document parseDocument(File file, boolean validate, EntityResolver entityResolver, IModuleFeedbackChannel moduleFeedback) throws IOException, SAXException, ParserConfigurationException {
        return XMLAssistant.parseDocument(new FileInputStream(file), validate, entityResolver, moduleFeedback);
    }

    public static Document parseDocumentThroughUTF8(InputStream inputStream, boolean validate, EntityResolver entityResolver, IModuleFeedbackChannel moduleFeedback, IStringLocalizer stringLocalizer) throws IOException, SAXException, ParserConfigurationException {
       return XMLAssistant.parseDocument(inputStream, validate, entityResolver, moduleFeedback);
    }
    
    public static Document parseDocument(InputStream inputStream, boolean validate, EntityResolver entityResolver, IModuleFeedbackChannel moduleFeedback) throws IOException, SAXException, ParserConfigurationException {
       // An empty map means no extra factory attributes are applied.
       return XMLAssistant.parseDocument(inputStream, validate, entityResolver, moduleFeedback, Collections.EMPTY_MAP);
    }
    
    public static Document parseDocument(InputStream inputStream, boolean validate, EntityResolver entityResolver, IModuleFeedbackChannel moduleFeedback, Map factoryProperties) throws IOException, SAXException, ParserConfigurationException {

         Document document = null;
         
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

         // Do not pull in external general entities referenced by the parsed document
         factory.setFeature("http://xml.org/sax/features/external-general-entities", false);

         if (validate) {
             factory.setValidating(true);
             
             //Explicitly force this factory to use schema.
             factory.setAttribute(XMLAssistant.kSchemaValidationFeature, new Boolean(true));
             factory.setAttribute(XMLAssistant.kJAXPSchemaLanguage, XMLConstants.W3C_XML_SCHEMA_NS_URI);
             
             //Set any other attributes that are custom.
             Iterator iter = factoryProperties.entrySet().iterator();
             while (iter.hasNext()) {
                 Map.Entry entry = (Map.Entry) iter.next();
                 // Custom attributes are applied only when validating and after the two above, so
                 // a caller key equal to either replaces it. Keys must be Strings.
                 factory.setAttribute((String)entry.getKey(), entry.getValue());
             }
             
             // specify namespace validation to conform to schemas
             factory.setNamespaceAware(true);
         }
         
         // Get the DocumentBuilder for given factory to generate a document
         DocumentBuilder documentBuilder = factory.newDocumentBuilder();
     
         if (validate) {
             documentBuilder.setErrorHandler(new BasicXMLErrorHandler(false, false, moduleFeedback));
         }
     
         if (entityResolver != null) {
             documentBuilder.setEntityResolver(entityResolver);
         }

         // The InputSource has no system id, so relative references in the document have no base
         // to resolve against unless the entity resolver handles them.
         document = documentBuilder.parse(new InputSource(inputStream));

         return document;
     }

    /**
    * Create a SuperDocument for subDocuments
    */
    public static Document createSuperDocument(Document[] subDocuments)
        throws ParserConfigurationException {
        
        Assertion.wilyAssert(null != subDocuments);
        
        DOMImplementation implementation = null;
        DocumentType superDocumentType = null;
        Document superDocument = null;
        Element superDocumentRoot = null;
        Element currentSubDocumentRoot = null;
        
        // An empty array yields null, not an empty SuperDocument.
        if (subDocuments.length != 0) {
        
            // the sub documents' doctypes are not preserved in the SuperDocument
            implementation = getDOMImplementation();
            // The SuperDocument doctype has neither public nor system id, and the sub documents'
            // doctypes are dropped.
            superDocumentType = implementation.createDocumentType(kSuperDocumentName, null, null);
            // Document.getNamespaceURI() is always null for a document node, so the SuperDocument
            // root is created without a namespace whatever the sub documents use.
            superDocument = implementation.createDocument(subDocuments[0].getNamespaceURI(), kSuperDocumentRootElementName, superDocumentType);
            superDocumentRoot = superDocument.getDocumentElement();
            
            for (int i = 0; i < subDocuments.length; i++) {
            
                currentSubDocumentRoot = subDocuments[i].getDocumentElement();
                
                // Each root is deep-copied by importNode, so the sub documents are left intact and
                // their order is kept.
                superDocumentRoot.appendChild(superDocument.importNode(currentSubDocumentRoot, true));
            }
        }
        
        return superDocument;
    }

    /**
    * Create a Document for each element child of the SuperDocument root in superDocument
    */
    public static Document[] createSubDocuments(Document superDocument, DocumentType documentTypeTemplate) throws ParserConfigurationException {

        Assertion.wilyAssert(null != superDocument);
        Assertion.wilyAssert(null != superDocument.getDocumentElement());
        DOMImplementation currentImplementation = null;

        Document currentSubDocument = null;

        NodeList subDocumentRoots = superDocument.getDocumentElement().getChildNodes();

        Element currentSubDocumentRoot = null;
        Vector subDocumentsVector = new Vector();
        Document[] subDocumentsArray = null;
        DocumentType subDocumentType = null;
        
        for (int i = 0; i < subDocumentRoots.getLength(); i++) {
        
            // Only element children become sub documents; whitespace text and comments between
            // them are skipped.
            if (subDocumentRoots.item(i).getNodeType() == Node.ELEMENT_NODE) { 
            
                currentSubDocumentRoot = (Element)subDocumentRoots.item(i);
                
                currentImplementation = XMLAssistant.getDOMImplementation();
                
                subDocumentType = null;
                if (null != documentTypeTemplate) {
                    
                    subDocumentType = currentImplementation.createDocumentType(documentTypeTemplate.getName(), documentTypeTemplate.getPublicId(), documentTypeTemplate.getSystemId());
                }
                // createDocument must be given a root name, so it builds a placeholder root
                // element with the same tag; it is swapped for the imported copy two lines below.
                currentSubDocument = currentImplementation.createDocument(superDocument.getNamespaceURI(), currentSubDocumentRoot.getNodeName(), subDocumentType);

                currentSubDocumentRoot = (Element)currentSubDocument.importNode(currentSubDocumentRoot, true);
                // The placeholder is replaced rather than appended to, since a Document may hold
                // only one element child.
                currentSubDocument.replaceChild(currentSubDocumentRoot, currentSubDocument.getDocumentElement());
                subDocumentsVector.add(currentSubDocument);
            }
        }
        // With no element children this returns an empty array, never null.
        subDocumentsArray = new Document[subDocumentsVector.size()];
        subDocumentsVector.toArray(subDocumentsArray);
        return subDocumentsArray;
     }

    public static List getDirectDescendentElementsByTagName(Element element, String name){
        Assertion.wilyAssert(null != element);
        Assertion.wilyAssert(null != name);
        
        List newList = new ArrayList();
        
        //The following list will contain all descendent elements of $element, not just the ones we want.
        NodeList origList = element.getElementsByTagName(name);
        
        for (int i = 0; i < origList.getLength(); i++) {
            Element listElement = (Element) origList.item(i);
            // getElementsByTagName returns all matching descendants in document order; this keeps
            // only direct children, with their order preserved.
            if (listElement.getParentNode().equals(element)) {
                
                //Only add this list element if it is a direct descendent, not a deeper nested one.  
                newList.add(listElement);
            }
        }
        return newList;
    }
    
    /**
     * Returns the appropriate localized string for the given element.  
     * 
     * @param parentElement The parent element that contains all the localized (xml:lang) versions of the string.
     * @param name The name of the element containing the localized string.
     * @return String The appropriate localized string.
     */
    public static String getLocalizedString (Element parentElement, String name){
        
        Assertion.wilyAssert(null != parentElement);
        Assertion.wilyAssert(null != name);
        
        List childElements = XMLAssistant.getDirectDescendentElementsByTagName(parentElement, name);
        
        if (childElements.size() == 0) {
            //Silently fail if there aren't any elements to process.
            return "";
        }
        
        Map localeMap = new HashMap();
        
        for (int i = 0; i < childElements.size(); i++) {
            Element childElement = (Element) childElements.get(i);
            // getAttribute gives an empty string when xml:lang is absent, so both absent and empty
            // map to the null key, which HashMap accepts. If two children share a locale, the
            // later one wins.
            String strLocale = childElement.getAttribute("xml:lang");
            if (strLocale != null) {
                if (strLocale.length() == 0) {
                    //Represents the default string
                    strLocale = null;
                }
            }
            localeMap.put(strLocale, childElement);
        }
        
        String bestLocale = LocaleUtils.bestAvailableLocale(localeMap.keySet(), Locale.getDefault());
        
        Element foundElement = (Element) localeMap.get(bestLocale);
        
        // An element list with no usable match yields the marker string, while an empty list above
        // yields "". Callers can tell "nothing declared" from "declared but unresolved".
        if (foundElement == null) {
            return kMissingResourceError;
        } 
        
        // Only the first child is examined; a comment or element placed before the text also
        // yields the marker.
        Node titleNode = foundElement.getFirstChild();
        if (titleNode != null && titleNode.getNodeType() == Node.TEXT_NODE){
            return titleNode.getNodeValue();
        }
        
        return kMissingResourceError;
    }
    
    public static Element createDOMElementForColor (Document doc, String elementName, Color color)    
    {
        // getRGB packs alpha into the top byte, so colours are stored as signed decimals. For
        // example, opaque red 0xFFFF0000 is written as -65536.
        return createDOMElementForInteger(doc, elementName, color.getRGB());
    }
    
    public static Color parseDOMElementAsColor (Element colorElement, String expectedElementName) throws BadlyFormedXMLException{
        
        // The hasalpha flag reads the top byte back as alpha, so transparency survives the round
        // trip through the text.
        int rgbValue = XMLAssistant.parseDOMElementAsInteger(colorElement, expectedElementName);
        
        /* converted the RGB color to have transparency embedded */
        return new Color (rgbValue, true);
    }
}
