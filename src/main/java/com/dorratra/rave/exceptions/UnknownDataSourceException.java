/*
 * Signals a request naming a data source instance the server does not recognise.
 */
package com.dorratra.rave.exceptions;

import com.dorratra.rave.spec.IDataSourceInstance;

public class UnknownDataSourceException extends ACommException {
  private static final long serialVersionUID = 1L;

  public UnknownDataSourceException () {
    super();
  }

  /**
   * The message embeds the instance's toString, which for DataSourceInstance reads
   * name/type@agent.
   */
  public UnknownDataSourceException (IDataSourceInstance dataSourceInstance) {
    super("Unknown data source: " + dataSourceInstance);
  }
}
