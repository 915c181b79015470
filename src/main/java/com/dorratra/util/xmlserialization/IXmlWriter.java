/*
 * Declares the calls of an element-at-a-time XML writer: an element is opened with startElement
 * and closed with endElement, with attributes, text and nested objects written in between, and
 * close ends the output.
 */
package com.dorratra.util.xmlserialization;

/**
 * Writes XML one element at a time; see XmlWriter.
 */
public interface IXmlWriter {

	public void startElement(String name) throws XmlException;

	public void writeElement(String name, IXmlizable element) throws XmlException;

	public void writeElement(IXmlizable element) throws XmlException;

	/**
	 * For IXmlReferenceable objects, which are written as a reference by their id instead of as a
	 * copy.
	 */
	public void writeElementReference(String name, IXmlReferenceable element) throws XmlException;

	public void writeElementReference(IXmlReferenceable element) throws XmlException;

	/**
	 * The typed overloads let callers pass numbers and booleans without formatting them first.
	 */
	public void writeAttribute(String attr, String value) throws XmlException;

	public void writeAttribute(String attr, long value) throws XmlException;

	public void writeAttribute(String attr, int value) throws XmlException;

	public void writeAttribute(String attr, boolean value) throws XmlException;

	public void writeAttribute(String attr, double value) throws XmlException;

	public void endElement() throws XmlException;

	public void writeText(String text) throws XmlException;

	public void close() throws XmlException;
}
