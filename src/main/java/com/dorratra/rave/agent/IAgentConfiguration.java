package com.dorratra.rave.agent;

/**
 * Keys are prefixed with PARAM_PREFIX, so EVENT_BATCH_SIZE is
 * "introscope.changeDetector.eventBatchSize".
 */
public interface IAgentConfiguration extends IConfiguration {
  // the ChangeDetector agent prefix
  public static final String PARAM_PREFIX = "introscope.changeDetector.";
  public static final String EVENT_BATCH_SIZE = PARAM_PREFIX + "eventBatchSize";
  public static final int EVENT_BATCH_SIZE_DEF = 10; // default event batch size
}
