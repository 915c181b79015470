/*
 * Runs error reporting for the agent. When started, it applies the ignore patterns and the
 * snapshot enable flag from the agent's indexed properties, then registers a listener that
 * reapplies both on each configuration change. Ignore patterns become a static Glob array that the
 * static shouldIgnore checks, and the static flag method hands errors to
 * ErrorSnapshotFeatureFactory. When the component tracer reports old mode, turning snapshots on or
 * off adds or removes an ErrorSnapshotFeatureFactory with the blame stack feature administrator.
 */
package com.dorratra.introscope.agent.errors;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.service.ASimpleService;
import com.dorratra.util.Glob;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.properties.IndexedProperties;

import java.util.ArrayList;
import java.util.Map;

public class ErrorReportingService extends ASimpleService {
  public final static String EnabledKey =
    "introscope.agent.errorsnapshots.enable";
  public final static String ThrottleKey =
    "introscope.agent.errorsnapshots.throttle";
  /**
   * Fallback that ErrorSnapshotFeature and its factory pass with ThrottleKey to
   * safeGetPositiveIntProperty; this class never reads the throttle itself.
   */
  public final static int DefaultThrottle = 10;
  public final static String IgnoreKeyPrefix =
    "introscope.agent.errorsnapshots.ignore";
  /**
   * Static so shouldIgnore works without an instance; configureIgnores replaces it with a new
   * array rather than editing it, and an empty array ignores nothing.
   */
  private static Glob[] IgnoreGlobs = new Glob[0];

  private IAgent fAgent;

  //used to pass in parameters to the ErrorSnapshotFeature that it needs
  private ErrorSnapshotFeatureFactory fErrorSnapshotFeatureFactory;
  private boolean fHasServiceStarted = false;
  /**
   * Copied from the component tracer at start; a snapshot state change adds or removes the feature
   * factory only when this is true.
   */
  private boolean fIsAgentInOldConfig = false;

  /** 
   * Flag to indicate whether snapshot will be collected
   * this flag doesn't affect errors metrics
   */
  public static boolean fIsSnapshotEnabled = false;
  /** An empty array means that no errors are ignored */
  private String[] fIgnoreGlobPatterns = new String[0];
  private IConfigurationListener fListener;
  
  public ErrorReportingService () {
    super ("Error Reporting");
  }

  protected void doStartService (
                                 final IAgent agent,
                                 final Map parameters)
    throws Exception {
    // fAgent and fIsAgentInOldConfig must be set before the two configure calls, which log through
    // the agent and read the mode flag.
    fAgent = agent;
    final ComponentTracer componentTracer = 
    	agent.IAgent_getComponentTracer();
    fIsAgentInOldConfig = 
    	componentTracer.isAgentOldMode();
    
    configureIgnores (agent.IAgent_getIndexedProperties ());

    updateSnapshotCollectionStatus (agent.IAgent_getIndexedProperties ());

    agent.IAgent_getModuleFeedback ()
      .info ("Started Error Reporting service");

    // The listener is added only after the initial configuration has been applied, and its
    // onChange checks fHasServiceStarted before reconfiguring.
    fHasServiceStarted = true;
    fListener = new ErrorIgnoresConfigurationListener (this);
    agent.addConfigurationListener (fListener);
  }

  private void updateSnapshotCollectionStatus (IndexedProperties props) {
    // A missing property counts as enabled. Because fIsSnapshotEnabled starts false, a first call
    // reading true flips it, logs, and in old mode creates and registers a factory; a first call
    // reading false changes and logs nothing.
    boolean newState = props.safeGetBooleanProperty (EnabledKey, true,
                                                     fAgent.IAgent_getModuleFeedback (), 
                                                     fAgent.IAgent_getStringLocalizer()); 
    
    if (fIsSnapshotEnabled != newState) {
      fIsSnapshotEnabled = newState;
  
      if (!fIsSnapshotEnabled) {
        fAgent.IAgent_getModuleFeedback ().info ("Error snapshot collection has been disabled");
        if(fIsAgentInOldConfig){
          if(null != fErrorSnapshotFeatureFactory) {
            fAgent.getBlameStackFeatureAdministrator()
            .removeFeatureFactory(fErrorSnapshotFeatureFactory);
            //a fresh factory is created when snapshots are re-enabled
            fErrorSnapshotFeatureFactory = null;
          }
        }
      } else {
        if(fIsAgentInOldConfig) {
          if(null == fErrorSnapshotFeatureFactory) {
            fErrorSnapshotFeatureFactory = new ErrorSnapshotFeatureFactory (fAgent);
            fAgent.getBlameStackFeatureAdministrator()
            .addFeatureFactory(fErrorSnapshotFeatureFactory);
          }
        }
        fAgent.IAgent_getModuleFeedback ().info ("Error snapshot collection has been enabled");
      }
    }
  }

  private void configureIgnores (IndexedProperties props) {
    final String [] globPatterns = props.getAndCondenseAllTrimmedIndexedProperties (IgnoreKeyPrefix);
    // A null result is treated as no patterns, so the comparison below never sees null.
    final String [] newIgnoreGlobPatterns = (globPatterns == null) ? new String[0] : globPatterns; 
    
    final ArrayList globs = new ArrayList();
    
    // This is an optimization for the common case where the configuration listener 
    // notes a configuration change, but the error ignore list has not changed..
    if (fIgnoreGlobPatterns.length == newIgnoreGlobPatterns.length) {
      boolean hasChanges = false;
      for (int i = 0; i < fIgnoreGlobPatterns.length; i++) {
        if (!fIgnoreGlobPatterns[i].equals (newIgnoreGlobPatterns[i])) {
          hasChanges = true;
          break;
        }
      }

      if (!hasChanges) {
        return;
      }
    }
    
    fIgnoreGlobPatterns = newIgnoreGlobPatterns;
    
    for (int i = 0; i < fIgnoreGlobPatterns.length; i++) {
      globs.add (new Glob (fIgnoreGlobPatterns[i]));
      fAgent.IAgent_getModuleFeedback().info ("Configured error reporting to ignore errors matching " + fIgnoreGlobPatterns[i]);
    }

    if (fIgnoreGlobPatterns.length == 0) {
      fAgent.IAgent_getModuleFeedback().info ("Configured error reporting to not ignore any errors. Ignore list was disabled");
    }
    
    IgnoreGlobs = (Glob[]) globs.toArray (new Glob[globs.size()]);
  }

  /**
   * Determine if an error message matches an ignore pattern
   * 
   * @param errorMessage
   * @return true if the errorMessage should be ignored, false otherwise
   */
  public static boolean shouldIgnore (final String errorMessage) {
    // Returns on the first matching pattern; with no patterns configured it always returns false.
    for (int i = 0; i < IgnoreGlobs.length; i++) {
      if (IgnoreGlobs[i].matches (errorMessage)) {
        return true;
      }
    }
    
    return false;
  }
  
  /**
   * Flag an error in the managed application
   * 
   * @param errorMessage
   * @return true if this was a new error for this transaction; false otherwise.
   */
  public static boolean flagErrorInManagedApplication (final String errorMessage) {
    // Does not consult shouldIgnore here; the factory applies the ignore check itself, and only in
    // old-config mode.
    return ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage);
  }

  private static class ErrorIgnoresConfigurationListener implements IConfigurationListener {
    ErrorReportingService parent;
    
    public ErrorIgnoresConfigurationListener(ErrorReportingService parent) {
      this.parent = parent;
    }
    
    public void onChange(IndexedProperties props) {
      if (parent.fHasServiceStarted) {
        parent.configureIgnores (props);
        parent.updateSnapshotCollectionStatus (props);
      }
    }
  }
}
