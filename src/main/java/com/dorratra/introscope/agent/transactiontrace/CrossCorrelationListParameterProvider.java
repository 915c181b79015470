package com.dorratra.introscope.agent.transactiontrace;

import java.util.List;

/**
 * Designed to allow interface users to provide access to arrays of strings,
 * such as query parameters for matching.
 */
public interface CrossCorrelationListParameterProvider
{
  /**
   * Returns every value for the named parameter, for example a repeated query parameter.
   */
  public List getParam (String param);
}
