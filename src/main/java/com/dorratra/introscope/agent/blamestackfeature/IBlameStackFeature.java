package com.dorratra.introscope.agent.blamestackfeature;

/**
 * A feature attached to a per-thread blame stack, notified as entries are
 * pushed and popped. Features are created by an IBlameStackFeatureFactory.
 */
public interface IBlameStackFeature {

  /**
   * Called with the new entry already initialised but before the stack index advances.
   */
  public void onBeforePush(BlameStackFeatureStackEntry entry);

  /**
   * newTopEntry is null when the stack has become empty.
   */
  public void onAfterPop(BlameStackFeatureStackEntry poppedEntry,
      BlameStackFeatureStackEntry newTopEntry);

  public void tearDown();

  public void setFrontBoundary(String component);

  public void setEndBoundary(String component);

  /**
   * Called on the first push onto an empty stack.
   */
  public void reset();

}
