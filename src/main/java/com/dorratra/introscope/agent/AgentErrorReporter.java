package com.dorratra.introscope.agent;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * This is a safer way to report errors to the module whose feedback channel
 * you have.
 */
public final class AgentErrorReporter {
  
  /**
   * Static utility; the private constructor prevents instances.
   */
  private AgentErrorReporter() {}
  
  /**
   * Reports a warning to the given feedback channel.
   * Any failure is ignored, except ThreadDeath, which is rethrown.
   */
  public static void safeReportWarning(IModuleFeedbackChannel feedback,
                                       String message) {
    // The outer try is a second guard around the overload, which already swallows failures itself.
    try {
      safeReportWarning(feedback, message, null);
    }
    catch (ThreadDeath td) {throw td;}
    catch (Throwable ignoreIt) {}
  }
  /**
   * Reports a warning to the given feedback channel.
   * Any failure is ignored, except ThreadDeath, which is rethrown.
   */
    public static void safeReportWarning(IModuleFeedbackChannel feedback,
                                         String message, Throwable throwable) {
    try {
      // A null channel or null message is silently dropped; a null throwable is passed on
      // unchanged.
      if (feedback != null && message != null) feedback.warn(message, throwable);
    }
    catch (ThreadDeath td) {throw td;}
    catch (Throwable ignoreIt) {}
  }
  
  /**
   * Reports an error to the given feedback channel.
   * Any failure is ignored, except ThreadDeath, which is rethrown.
   */
  public static void safeReportError(IModuleFeedbackChannel feedback,
                                     String message) {
    try {
      safeReportError(feedback, message, null);
    }
    catch (ThreadDeath td) {throw td;}
    catch (Throwable ignoreIt) {}
  }
  
  /**
   * Reports an error to the given feedback channel; the throwable, if any,
   * is reported at debug level.
   * Any failure is ignored, except ThreadDeath, which is rethrown.
   */
  public static void safeReportError(IModuleFeedbackChannel feedback,
                                     String message, Throwable throwable) {
    try {
      // The message is logged at error level without the throwable; the stack trace appears only
      // at debug level, and only when a throwable is given.
      if (feedback != null && message != null) {
        feedback.error(message);
        if (throwable != null) feedback.debug(message, throwable);
      }
    }
    catch (ThreadDeath td) {throw td;}
    catch (Throwable ignoreIt) {}
  }
  
  /**
   * Reports an info message to the given feedback channel.
   * Any failure is ignored, except ThreadDeath, which is rethrown.
   */
  public static void safeReportInfo(IModuleFeedbackChannel feedback,
                                    String message) {
    try {
      safeReportInfo(feedback, message, null);
    }
    catch (ThreadDeath td) {throw td;}
    catch (Throwable ignoreIt) {}
  }
  
  /**
   * Reports an info message to the given feedback channel.
   * Any failure is ignored, except ThreadDeath, which is rethrown.
   */
  public static void safeReportInfo(IModuleFeedbackChannel feedback,
                                    String message, Throwable throwable) {
    try {
      // Same null rule as the other reporters: nothing is sent unless both channel and message are
      // non-null.
      if (feedback != null && message != null) feedback.info(message, throwable);
    }
    catch (ThreadDeath td) {throw td;}
    catch (Throwable ignoreIt) {}
  }
  
  /**
   * Reports a debug message to the given feedback channel.
   * Any failure is ignored, except ThreadDeath, which is rethrown.
   */
  public static void safeReportDebug(IModuleFeedbackChannel feedback,
                                     String message) {
    try {
      safeReportDebug(feedback, message, null);
    }
    catch (ThreadDeath td) {throw td;}
    catch (Throwable ignoreIt) {}
  }
  
  /**
   * Reports a debug message to the given feedback channel.
   * Any failure is ignored, except ThreadDeath, which is rethrown.
   */
  public static void safeReportDebug(IModuleFeedbackChannel feedback,
                                     String message, Throwable throwable) {
    try {
      // ThreadDeath is rethrown so thread stopping still works; every other Throwable from the
      // channel, errors included, is discarded.
      if (feedback != null && message != null) feedback.debug(message, throwable);
    }
    catch (ThreadDeath td) {throw td;}
    catch (Throwable ignoreIt) {}
  }
}
