/*
 * Exception carrying a message, a cause and a ByteArrayInputStream; the stream field is transient,
 * so a copy restored by serialization returns null from getByteStream.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.util.exception.AChainingException;

import java.io.ByteArrayInputStream;

public final class UnsupportedDIOperationException extends AChainingException {
  public UnsupportedDIOperationException(Throwable e, 
                                         String    messageString,
                                         ByteArrayInputStream byteStream) {
    super(messageString, e);
    // Kept as given, not copied, so the caller and this exception share the stream's read
    // position.
    fStream = byteStream;
  }

  public final ByteArrayInputStream getByteStream() {
    return fStream;
  }
  
  private final transient ByteArrayInputStream fStream;
  
  private final static long serialVersionUID = 123456789L;
}
