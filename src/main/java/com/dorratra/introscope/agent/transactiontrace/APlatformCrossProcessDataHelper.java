/*
 * Base for platform helpers, with integer codes for whether data is valid for a platform and for
 * which platform type applies.
 */
package com.dorratra.introscope.agent.transactiontrace;

public abstract class APlatformCrossProcessDataHelper implements IPlatformCrossProcessDataHelper
{
  public static final int kIsValidForPlatform = 0;
  public static final int kIsNotValidForPlatform = 1;
  public static final int kMayBeValidForPlatform = 2;
  
  public static final int kWeblogicPlatformType = 0;
  public static final int kWebspherePlatformType = 1;
}
