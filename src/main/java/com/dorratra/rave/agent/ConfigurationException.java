/*
 * An ARaveException subtype that adds no state, built with or without a message.
 */
package com.dorratra.rave.agent;

import com.dorratra.rave.spec.ARaveException;

public class ConfigurationException extends ARaveException {
  private static final long serialVersionUID = 1;

  public ConfigurationException() {
    super();
  }

  public ConfigurationException(String message) {
    super(message);
  }
}
