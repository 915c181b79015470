package com.dorratra.util.event;

/**
 * Thrown when a basket holds nothing under the key or basketable asked for.
 */
public class BasketableNotFoundException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Without a message, getMessage returns null.
   */
  public BasketableNotFoundException() {
    super();
  }

  public BasketableNotFoundException(String message) {
    super(message);
  }
}
