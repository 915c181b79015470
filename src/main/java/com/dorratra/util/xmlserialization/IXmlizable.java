package com.dorratra.util.xmlserialization;

/**
 * An object an XmlWriter may write; unless it is an ICustomXmlizable, its fields are written by
 * reflection.
 */
public interface IXmlizable {
}
