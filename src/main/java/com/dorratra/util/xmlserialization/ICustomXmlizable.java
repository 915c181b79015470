package com.dorratra.util.xmlserialization;

/**
 * An object that writes itself as XML.
 */
public interface ICustomXmlizable extends IXmlizable {

	/**
	 * Replaces the reflective writing of fields; everything written for the object comes from this
	 * method.
	 */
	public void writeXML(IXmlWriter writer) throws XmlException;
}
