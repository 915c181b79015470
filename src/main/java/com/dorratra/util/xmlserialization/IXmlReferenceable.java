package com.dorratra.util.xmlserialization;

/**
 * An object that other written objects refer to by its id instead of holding a copy.
 */
public interface IXmlReferenceable {

	/**
	 * Must be unique among the written objects, since references name the object only by this id.
	 */
	public String getXmlReferenceUID();
}
