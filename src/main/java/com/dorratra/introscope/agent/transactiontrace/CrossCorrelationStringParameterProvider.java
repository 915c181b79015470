package com.dorratra.introscope.agent.transactiontrace;

/**
 * Designed to allow interface users to provide access to simple values.
 * By creating a simple interface to get the values, we can support multiple
 * web technologies.
 */
public interface CrossCorrelationStringParameterProvider
{
  /**
   * Returns a single value for the named parameter.
   */
  public String getParam (String param);
}
