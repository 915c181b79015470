/*
 * Supplies a class file size limit of Integer.MAX_VALUE, so in effect no size cap applies.
 */
package com.dorratra.introscope.api.instrument.dynamic;

public class ADynamicInstrumentationPropertyDelegate {
  public ADynamicInstrumentationPropertyDelegate() {
    super();
  }

  public int getClassFileSizeLimit() {
    return Integer.MAX_VALUE;
  }
}
