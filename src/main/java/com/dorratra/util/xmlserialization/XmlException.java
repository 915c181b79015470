package com.dorratra.util.xmlserialization;

/**
 * Thrown when an object cannot be written as XML.
 */
public class XmlException extends Exception {

	private static final long serialVersionUID = 1L;

	public XmlException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause; the message then becomes the cause's toString.
	 */
	public XmlException(Throwable cause) {
		super(cause);
	}
}
