package com.dorratra.introscope.agent.enterprise;

import com.dorratra.introscope.agent.environment.CallbackFailedPermanentlyException;
import com.dorratra.introscope.agent.environment.CallbackFailedTemporarilyException;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.wilyassert.Assertion;

final class EnterpriseAgentNamingPolicy {
  private static final int kInitialAgentNamingSleepTimeInMillis = 15 * 1000;
  public static final String kDefaultAgentNameSystemPropertyKey = "com.dorratra.introscope.agent.agentName";

  // characters that are replaced with '_' in agent names
  public static final char[] kIllegalAgentNameChars = { '%', '|', ':' };

  private final EnterpriseAgent fAgent;

  private IRegisteredBehavior fInitialAgentNamingBehavior = null;
  private Object fInitialAgentNamingBehaviorLock = new Object();
  
  // this gets set to an unscrubbed value
  private String fUnscrubbedConfiguredAgentName = null;
  private final Object fAgentNameLock = new Object();
  
  private IRegisteredBehavior fAgentRenamingBehavior = null;
  private Object fAgentRenamingBehaviorLock = new Object();


  ////////////////
  // Constructor
  ////////////////
  
  /**
   * Constructor.
   */
  public EnterpriseAgentNamingPolicy(EnterpriseAgent agent) {
    fAgent = agent;
  }


  // 
  // private methods to make it easier to get commonly-used objects
  // 
  
  private IndexedProperties getProperties() { return fAgent.IAgent_getIndexedProperties(); }
  private IStringLocalizer getStringLocalizer() { return fAgent.IAgent_getStringLocalizer(); }
  private IModuleFeedbackChannel getModuleFeedback() { return fAgent.IAgent_getModuleFeedback(); }

  
  ////////////////////
  // Agent naming
  ////////////////////
  
  public boolean canAutoNameAgent() {
    String agentName;
    try {
      agentName = System.getProperty(kDefaultAgentNameSystemPropertyKey);
      if (!StringUtils.isEmpty(agentName)) {
        return true;
      }
    }
    catch(SecurityException se) {
      // pass
    }

    String agentNameSystemKey = getProperties().getTrimmedProperty("introscope.agent.agentNameSystemPropertyKey");
    if (!StringUtils.isEmpty(agentNameSystemKey)) {
      try {
        agentName = System.getProperty(agentNameSystemKey);
        if (!StringUtils.isEmpty(agentName)) {
          return true;
        }
      }
      catch(SecurityException se) {
        // pass
      }
    }

    // This mirrors the naming order. A non-empty default or custom system property, or enabled
    // appserver naming, means a name can be found without the agentName property. A security
    // exception counts as the property being absent.
    boolean step3Enabled = getProperties().getBooleanProperty("introscope.agent.agentAutoNamingEnabled", false);
    return step3Enabled;
  }
  
  /** Try to get the agent name asynchronously.
   *  Names from properties are available on the first pass but names retrieved from the appserver may
   *  take several passes. */
  public void nameAgentAsync() {

    synchronized(fInitialAgentNamingBehaviorLock) {
      // The heartbeat runs every 15 seconds until setAgentName removes it. Taking the lock keeps
      // stopInitialAgentNamingBehavior from reading the field before it is assigned.
      fInitialAgentNamingBehavior = fAgent.IAgent_getCommonHeartbeat().addBehavior(new InitialAgentNamingBehavior(),
          "InitialAgentNamingBehavior", true, kInitialAgentNamingSleepTimeInMillis, true);
    }
  }

  /** Start the behavior to automatically rename the agent over time.
   */
  private void startAutoRenameAgentBehavior() {
    int sleepTimeInMinutes= getProperties().safeGetNonNegativeIntProperty("introscope.agent.agentAutoRenamingIntervalInMinutes", 
        10, getModuleFeedback(), getStringLocalizer());
    // Both factors are int, so the product is computed in int before being widened to long. With
    // the default of 10 minutes the interval is 600000 ms, and zero turns renaming off.
    long autoRenamingSleepTimeInMillis= 60*1000*sleepTimeInMinutes;
    if (autoRenamingSleepTimeInMillis==0) {
      getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_Auto_Renaming_Disabled_Message"));
    }
    else {
      getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Auto_Renaming_Enabled_Message", 
          Integer.toString(sleepTimeInMinutes)));

      fAgentRenamingBehavior = fAgent.IAgent_getCommonHeartbeat().addBehavior(new AutoRenamingAgentBehavior(),
          "AutoRenamingAgentBehavior", true, autoRenamingSleepTimeInMillis, false);
    }
  }

  
  /** 
   * This class encapsulates the agent naming algorithm and is run asynchronously
   * as a heartbeat.
   */
  private final class InitialAgentNamingBehavior implements ITimestampedRunnable  {
    private long fStartupDelayInMillis;
    private boolean fFirstTry = true;
    private boolean fStep3Enabled = false;
 
    public InitialAgentNamingBehavior() {
      // The configured value is in seconds and must not be negative, with a default of 120. It is
      // counted down in ms on each later pass.
      fStartupDelayInMillis= 1000 * getProperties().safeGetNonNegativeIntProperty(
          "introscope.agent.agentAutoNamingMaximumConnectionDelayInSeconds",
          120, getModuleFeedback(), getStringLocalizer());
    }

    public void ITimestampedRunnable_execute(long nowInMillis) {
      String agentName = null;

      // The property and system-property steps run only on the first pass. Later passes go
      // straight to the appserver retry, and fStep3Enabled keeps the value read on the first pass.
      if(fFirstTry) {
        // On the first try, we go through all the steps of the naming algorithm
        fFirstTry = false;

        getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_Naming_Algorithm_Beginning_Message"));

        // first, look for the default system property agent name
        agentName = getAgentNameFromDefaultSystemProperty();
        // A name found in either system property ends the algorithm. setAgentName then removes
        // this heartbeat, so it is not run again.
        if(agentName != null) {
          setAgentName(agentName);
          // done
          return;
        }
        // second, look for the custom system property agent name
        agentName = getAgentNameFromCustomSystemProperty();
        if (agentName != null) {
          setAgentName(agentName);
          // done
          return;
        }

        // If auto naming is enabled, we try to get the name from the appserver
        // before checking the agent name property.
        fStep3Enabled = getProperties().safeGetBooleanProperty("introscope.agent.agentAutoNamingEnabled", false, getModuleFeedback(), getStringLocalizer());
        // When auto-naming is enabled, the appserver step runs before the agentName property. A
        // configured property name only applies if the appserver gives up or the wait runs out.
        if(fStep3Enabled) {
          getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_Agent_Auto_Naming_Enabled_Message"));
          getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
              "Agent_Agent_Auto_Naming_Delaying_Connection_Message", Long.toString(fStartupDelayInMillis/1000)));
        }
        else {
          getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_Agent_Auto_Naming_Disabled_Message"));
        }
      }
      else {
        // Reduce the startup delay by the time spent waiting for this subsequent pass.
        fStartupDelayInMillis= fStartupDelayInMillis - kInitialAgentNamingSleepTimeInMillis;
      }

      // if we get here, we didn't get an agent name so look for a server-side agent name
      if (fStep3Enabled) {
        boolean step3FailedPermanently = false;
        try {
          agentName = getAgentNameFromAppserver();
        }
        catch(CallbackFailedTemporarilyException cfte) {
          getModuleFeedback().info(cfte.ILocalizableException_getLocalizableMessage().ILocalizableMessage_getLocalizedMessage(getStringLocalizer()));
          if(cfte.getCause() != null) {
            getModuleFeedback().verbose(cfte.getCause());
          }
        }
        catch(CallbackFailedPermanentlyException cpfe) {
          getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_Appserver_Agent_Naming_Permanently_Failed_Message"));
          getModuleFeedback().verbose(cpfe);
          // A permanent failure skips the retry wait and falls through to the property and
          // fixed-name steps at once. The rename behavior is not started in this case.
          step3FailedPermanently= true;
        }

        // Only a name that came from the appserver starts the auto-rename behavior. Names from
        // properties stay fixed for the life of the agent.
        if(agentName != null) {
          getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Got_Agent_Name_From_Appserver_Message", agentName));
          setAgentName(agentName);

          // Be prepared to rename the agent as needed
          startAutoRenameAgentBehavior();
          
          // done
          return;
        }
        else {
          // We got a null agent name but don't know whether we can get one
          // later from the appserver or not.  If we haven't reached the maximum
          // configured delay, just return and we'll get called again in a bit.
          if(!step3FailedPermanently) {
            // Once the budget reaches zero or below, naming falls through to the agentName
            // property or a fixed name. Auto-renaming still starts, so a name the appserver
            // reports later can replace the fallback.
            if(fStartupDelayInMillis > 0) {
              return;
            }
            else {
              getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_Could_Not_Get_Agent_Name_From_Appserver_Before_Timeout_Message"));
              startAutoRenameAgentBehavior();
          }
        }
      }
      }

      // if we get here, we didn't get an appserver or system property agent name, so look for an agent name from the agent property
      agentName = getAgentNameFromWilyProperty();
      if(agentName != null) {
        setAgentName(agentName);
        // done
        return;
      }

      // if we get here, fall back to a fixed agent name
      if(fStep3Enabled) {
        agentName = getDefaultAgentName();
      }
      else {
        agentName = getUnnamedAgentName();
      }
      setAgentName(agentName);
    }
  }

  /** 
   * This class encapsulates the agent rename algorithm and is run asynchronously
   * as a heartbeat with a very low frequency.
   */
  private final class AutoRenamingAgentBehavior implements ITimestampedRunnable  {
    private static final int kMaxLogAttemptCount= 10;
    private int fAttemptCount= 0;
 
    public AutoRenamingAgentBehavior() {
    }

    public void ITimestampedRunnable_execute(long nowInMillis) {
      String agentName = null;

      try {
        agentName = getAgentNameFromAppserver();
      }
      catch(CallbackFailedTemporarilyException cfte) {
        getModuleFeedback().verbose(cfte.ILocalizableException_getLocalizableMessage().ILocalizableMessage_getLocalizedMessage(getStringLocalizer()));
        if(cfte.getCause() != null) {
          getModuleFeedback().verbose(cfte.getCause());
        }
      }
      catch(CallbackFailedPermanentlyException cfpe) {
        getModuleFeedback().verbose(cfpe);
      }

      if(agentName != null) {
        // A successful lookup resets the count, so a later run of failures is logged again from
        // the first attempt.
        fAttemptCount= 0;
        renameAgentIfNameChanged(agentName);
      }
      else {
        fAttemptCount++;
        // Only the first ten failures in a row are logged, which keeps a long outage from filling
        // the log every interval.
        if(fAttemptCount <= kMaxLogAttemptCount) {
          getModuleFeedback().verbose(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Auto_Rename_Attempt_Failed_Message",Integer.toString(fAttemptCount)));
        }
      }
    }
  }

  
  ////////////////////
  // Utility methods
  ////////////////////
  
  /** Stop the initial agent naming heartbeat behavior. */
  private boolean stopInitialAgentNamingBehavior() {
    boolean removeBehavior;
    synchronized(fInitialAgentNamingBehaviorLock) {
      removeBehavior = fAgent.IAgent_getCommonHeartbeat().removeBehavior(fInitialAgentNamingBehavior);
    }
    return removeBehavior;
  }
  

  /**
   * Forwards the agent name setting to the Agent class, but also makes sure to:
   *   (1) Clean up the name to follow the agent naming convention
   *   (2) Stop the "waiting-for-name" heartbeat behavior, if this is the first name
   * 
   * @param agentName, the desired agent name
   */
  private void setAgentName(String agentName) {
    // The initial naming pass always supplies a non-null name, whether from a property, the
    // appserver or one of the fixed fallbacks, so this only guards other callers.
    Assertion.wilyAssert(agentName != null,
        "Should not attempt to set agent name to null in EnterpriseAgentNamingPolicy.setAgentName");
    boolean firstAgentName= false;
    synchronized(fAgentNameLock) {
      // Only the first name given to this policy stops the initial naming heartbeat. Later renames
      // must not remove it again, and the null check under the lock decides which call counts as
      // first.
      if (fUnscrubbedConfiguredAgentName == null) {
        firstAgentName= true;
      }
      // This stores the name before trimming and character replacement. Renaming compares the raw
      // appserver value against it, so an unchanged raw name never triggers a redundant rename.
      fUnscrubbedConfiguredAgentName= agentName;
    }
    if(firstAgentName) {
      stopInitialAgentNamingBehavior();
    }
    agentName= cleanupAgentName(agentName);
    fAgent.setAgentName(agentName);
  }
  
  private void renameAgentIfNameChanged(String agentName) {
    // setAgentName is called while fAgentNameLock is held and takes the same lock again. This
    // works only because Java monitors are reentrant.
    synchronized(fAgentNameLock) {
      // Renaming is skipped until some initial name has been stored.
      if (fUnscrubbedConfiguredAgentName != null) {
        if(fUnscrubbedConfiguredAgentName.compareTo(agentName) != 0) {
          setAgentName(agentName);
        }
      }
    }
  }
  
  
  ////////////////////////////
  // Agent naming algorithm
  ////////////////////////////
  
  /**
   * <h1>Agent Naming Algorithm Details</h1>
   * 
   * <p>The agent naming algorithm proceeds through the steps listed below, stopping
   * at the first successful step:
   * 
   * <blockquote>
   * 1.  The agent name is set to the value of the system property specified by
   *     the default system property key.
   * 
   * 2.  The agent name is set to the value of the system property specified by
   *     the custom system property key, if specified.
   * 
   * 3.  If introscope.agent.agentAutoNamingEnabled is set, attempt to get the
   *     agent name from the appserver.  This is retried until
   *     introscope.agent.agentAutoNamingMaximumConnectionDelayInSeconds has
   *     passed or the appserver fails permanently.
   * 
   * 4.  The agent name is set to the value of the introscope.agent.agentName property.
   * 
   * 5.  If step 3 was not enabled, the agent name is set to "UnnamedAgent".
   *     Otherwise, the agent name is set to "UnknownAgent".
   *     
   *     Any given agent name is cleaned up to comply with the agent naming convention.
   * </blockquote>
   */
  private String getAgentNameFromDefaultSystemProperty() {

    String agentName = null;
    try {
      agentName = System.getProperty(kDefaultAgentNameSystemPropertyKey);
    }
    catch(SecurityException se) {
      getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Security_Exception_Getting_Agent_Name_From_System_Property_Message", kDefaultAgentNameSystemPropertyKey));
    }

    if(StringUtils.isEmpty(agentName)) {
      getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Missing_Or_Blank_Default_Default_Agent_Name_System_Property_Message", kDefaultAgentNameSystemPropertyKey));
      return null;
    }

    getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Got_Agent_Name_From_Default_System_Property_Message", agentName, kDefaultAgentNameSystemPropertyKey));
    return agentName;
  }

  private String getAgentNameFromCustomSystemProperty() {
    String agentName = null;
    String agentNameSystemKey = getProperties().getTrimmedProperty("introscope.agent.agentNameSystemPropertyKey");
    if(StringUtils.isEmpty(agentNameSystemKey)) {
      getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
          "Agent_Missing_Or_Blank_Custom_Agent_Name_System_Property_Key_Message", "introscope.agent.agentNameSystemPropertyKey"));
      return null;
    }
    
    try {
      agentName = System.getProperty(agentNameSystemKey);
    }
    catch(SecurityException se) {
      getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Security_Exception_Getting_Agent_Name_From_System_Property_Message", agentNameSystemKey));
      return null;
    }

    if(StringUtils.isEmpty(agentName)) {
      getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Missing_Or_Blank_Default_Custom_Agent_Name_System_Property_Message", agentNameSystemKey));
      return null;
    }

    getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Got_Agent_Name_From_Custom_System_Property_Message", agentName, agentNameSystemKey));
    return agentName;
  }

  /**
   * Returns the agent name generated by the app server based on the current
   * context.  An empty app server generated agent name is treated as a temporary failure.
   */
  private String getAgentNameFromAppserver()
      throws CallbackFailedTemporarilyException
           , CallbackFailedPermanentlyException {
    String agentName = null;
 
    agentName = fAgent.IAgent_getEnvironmentAdministrator().getAppserverGeneratedAgentName();
    // A null or empty appserver name is turned into a temporary failure. Callers therefore see
    // either a usable name or an exception, and a non-null result means success.
    if(StringUtils.isEmpty(agentName)) {
      throw new CallbackFailedTemporarilyException(new SimpleLocalizableMessage("Agent_Empty_Appserver_Generated_Agent_Name_Message"));
    }
    return agentName;
  }
  
  private String getAgentNameFromWilyProperty() {
    String agentName = getProperties().getProperty("introscope.agent.agentName");
    if(StringUtils.isEmpty(agentName)) {
      getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Missing_Or_Blank_Agent_Name_Wily_Property_Message", "introscope.agent.agentName"));
      return null;
    }

    getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Got_Agent_Name_From_Wily_Property_Message", agentName, "introscope.agent.agentName"));
    return agentName;
  }

  private String getDefaultAgentName() {
    getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Using_Default_Agent_Name", "UnknownAgent"));
    return "UnknownAgent";
  }

  private String getUnnamedAgentName() {
    getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Using_Unnamed_Agent_Name", "UnnamedAgent"));
    return "UnnamedAgent";
  }

  
  ////////////////////////////
  // Agent naming convention
  ////////////////////////////
  
  /**
   * Helper method that ensures that the agent name follows the agent naming convention as 
   * specified by:
   * 
   * <ul>
   *     <li>Has all leading and trailing whitespace stripped;</li>
   *     <li>Has the characters '%', '|' and ':' replaced with '_';</li>
   *     <li>Starts with a leading letter (if not, prepends 'A');</li>
   *     <li>Is not empty (if so, uses "UnnamedAgent").</li>
   * </ul>
   * 
   * @param agentName Desired agent name
   * @return agent name that has been checked for illegal characters, empties and non-leading letters
   */
  private String cleanupAgentName(String agentName) {

    String scrubbedAgentName;
    
    // first, trim whitespace
    if (agentName != null) {
      scrubbedAgentName= agentName.trim();
      if (scrubbedAgentName.compareTo(agentName) != 0) {
        getModuleFeedback().warn(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Trimming_Agent_Name_Message", agentName));
        agentName= scrubbedAgentName;
      }
    }
    
    // Replacing '%', '|' and ':' happens after trimming. For example, " a:b " becomes "a:b" and
    // then "a_b".
    scrubbedAgentName= StringUtils.replaceIllegalChars(agentName, kIllegalAgentNameChars,'_');
    
    if(scrubbedAgentName != null) {
      if(scrubbedAgentName.compareTo(agentName) != 0) {
        getModuleFeedback().warn(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Illegal_Characters_In_Agent_Name_Message", agentName));
        agentName = scrubbedAgentName;
      }
    }
    
    // The letter check comes after replacement, so "9x" becomes "A9x" and "|x" becomes "A_x". A
    // name that is empty or all blank after trimming skips this check and becomes UnnamedAgent.
    if(!StringUtils.isEmpty(agentName)) {
      char ch = agentName.charAt(0);
      if(!Character.isLetter(ch)) {
        getModuleFeedback().warn(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Agent_Name_Must_Begin_With_Letter_Message", agentName, "A"));
        agentName = new StringBuffer().append('A').append(agentName).toString();
      }
    }

    if(StringUtils.isEmpty(agentName)) {
      getModuleFeedback().warn(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Empty_Agent_Name_Message", "UnnamedAgent"));
      agentName = "UnnamedAgent";
    }
    
    return agentName;
  }
  
  // package-local accessors for unit test
  
  String debug_cleanupAgentName(String name) { return cleanupAgentName(name); }

  String debug_getAgentNameFromDefaultSystemProperty() { return getAgentNameFromDefaultSystemProperty(); }
  String debug_getAgentNameFromCustomSystemProperty() { return getAgentNameFromCustomSystemProperty(); }
  String debug_getAgentNameFromWilyProperty() { return getAgentNameFromWilyProperty(); }
  
}
