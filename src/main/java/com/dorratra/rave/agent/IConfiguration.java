/*
 * Reads configuration values by key, with int and boolean overloads that take a default.
 */
package com.dorratra.rave.agent;

public interface IConfiguration {
  public String getProperty(String key);

  public int getProperty(String key, int defaultValue);

  public boolean getProperty(String key, boolean defaultValue);
}
