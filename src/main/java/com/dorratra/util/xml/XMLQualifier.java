package com.dorratra.util.xml;

import com.dorratra.utilities.properties.Messages;

import org.w3c.dom.Element;

/**
 * XMLQualifier encapsulates the notion that XML elements may be tested,
 *  or qualified, before further processing is applied.  Examples of this
 *  include testing Element names against expected names, and testing
 *  attribute values against expected values.
 */
public class XMLQualifier {
    
    public static void qualifyName(Element elementToQualify, String expectedName) throws BadlyFormedXMLException {
        
        XMLQualifier.qualifyName(elementToQualify.getTagName(), expectedName);
    }
    
    public static void qualifyName(String actualName, String expectedName) throws BadlyFormedXMLException {
        
        // The comparison is exact and case-sensitive. getTagName includes any prefix, so "ns:item"
        // does not match "item".
        if (!actualName.equals(expectedName)) { 
            
            // The message receives the expected value first and the actual value second.
            throw new BadlyFormedXMLException(Messages.getString("XMLQualifier.NameMismatchError_Log",expectedName, actualName));
        }
    }
    
    public static void qualifyAttributeContents(Element elementToQualify, String whichAttribute, String expectedValue) throws BadlyFormedXMLException {
        
        String actualAttributeValue = elementToQualify.getAttribute(whichAttribute);
        
        // Attribute values are checked through the name comparison, so a mismatch is reported with
        // the name-mismatch message.
        XMLQualifier.qualifyName(actualAttributeValue, expectedValue);
    }
}
