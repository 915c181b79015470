/*
 * Turns one probe's tracer parameters into the naming, filtering and parsing settings that
 * subclasses use to build tracers. The full constructor derives the metric name and resource, an
 * optional custom name formatter, a result filter and caching flags. It does so in a fixed order,
 * because later steps read fields set by earlier ones through accessors. Names are formatted once
 * at construction against a sample traced object. At each invocation, formatParameterizedName and
 * formatParameterizedResource add custom formatting and "{digit}" parameter substitution only when
 * the flags call for them. Subclasses also get agent services, typed parameter parsing and metric
 * name listener notification.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.List;

/**
 * Minimal implementation of the TracerFactory interface. Provides common means
 * by which ITracerFactory implementations are given access significant agent
 * services.
 * 
 */
public abstract class ATracerFactory implements ITracerFactory
{

  /**
   * Shared by all factories and applied last in initialFormat, after any cached custom formatter
   * has run.
   */
  protected static final ICachedNameFormatter kDefaultFormatter = new DefaultNameFormatter();

  /**
   * The result filters hold no state, so one instance of each is shared and calculateResultFilter
   * just picks a reference.
   */
  private final static AllResultFilter kAllResultFilter = new AllResultFilter();
  private final static NormalCompletionResultFilter kNormalCompletionResultFilter = new NormalCompletionResultFilter();
  private final static ThrownExceptionResultFilter kThrownExceptionResultFilter = new ThrownExceptionResultFilter();

  private final IAgent fAgent;

  private final AttributeListing fTracerParameters;
  private final ProbeIdentification fProbeIdentification;

  private final INameFormatter fCustomNameFormatter;

  private final String fName;
  private final String fResource;

  private final boolean fHasParametersInName;
  private final boolean fUseFormatter;
  private final boolean fCanUseCaching;

  private final String fFormattedName;
  private final String fFormattedResource;

  private final ComponentTracer fComponentTracer;

  private final IResultFilter fResultFilter;

  /**
   * Guards logUsageRequiresParameters so the "requires parameters" error is reported at most once
   * per factory, however many invocations fail the filter.
   */
  private boolean fLoggedUsageRequiresParameters;

  /**
   * Created lazily on the first listener registration; null means nobody registered, which both
   * notify methods check before iterating.
   */
  private List fMetricNameFormatListeners;

  /**
   * Leaves every field null or false; getParameter and the agent accessors dereference these
   * fields, so they throw NullPointerException on an instance built this way.
   */
  public ATracerFactory ()
  {
    super ();
    fAgent = null;
    fTracerParameters = null;
    fProbeIdentification = null;
    fCustomNameFormatter = null;
    fName = null;
    fResource = null;
    fHasParametersInName = false;
    fUseFormatter = false;
    fCanUseCaching = false;
    fFormattedName = null;
    fFormattedResource = null;
    fComponentTracer = null;
    fResultFilter = null;
  }

  public ATracerFactory (IAgent agent, AttributeListing tracerParameters, ProbeIdentification probeIdentification, Object sampleTracedObject)
  {
    super ();
    
    Assertion.wilyAssert (agent != null);
    Assertion.wilyAssert (tracerParameters != null);
    Assertion.wilyAssert (probeIdentification != null);
    
    fAgent = agent;
    fTracerParameters = tracerParameters;
    fProbeIdentification = probeIdentification;
    fCustomNameFormatter = calculateNameFormatter (agent);
    fName = getParameter ("name");
    fResource = calculateResource ();
    fUseFormatter = calculateUseFormatter ();
    fHasParametersInName = calculateHasParametersInName ();
    // calculateCanUseCaching reads the two flags assigned just above. Moved earlier, it would see
    // both final fields at their default false and report that caching is possible.
    fCanUseCaching = calculateCanUseCaching ();
    fFormattedName = calculateFormattedName (sampleTracedObject);
    fFormattedResource = calculateFormattedResource (sampleTracedObject);
    // Fetched once from the agent and kept, so getComponentTracer does not go back to the agent on
    // each call.
    fComponentTracer = getAgent ().IAgent_getComponentTracer ();
    fResultFilter = calculateResultFilter ();
    fLoggedUsageRequiresParameters = false;
  }

  public final ProbeIdentification getProbeIdentification ()
  {
    return (fProbeIdentification);
  }

  private final INameFormatter calculateNameFormatter (IAgent agent)
  {
    // No "nameformatter" parameter means no custom formatter; otherwise the tracer administrator
    // loads one from the parameter string.
    String nameFormatterString = getParameter ("nameformatter");
    if (nameFormatterString == null)
    {
      return null;
    }
    return (agent.IAgent_getTracerAdministrator ().loadNameFormatter (nameFormatterString));
  }

  private final IResultFilter calculateResultFilter ()
  {
    // Matching is case-insensitive, and a missing or unknown value falls back to reporting every
    // result: "NormalCompletion" selects the normal-completion filter, "errors" selects the
    // all-results filter.
    String resultFilter = getParameter ("resultfilter");
    if (resultFilter != null)
    {
      if (resultFilter.equalsIgnoreCase ("normalcompletion"))
      {
        return kNormalCompletionResultFilter;
      } else if (resultFilter.equalsIgnoreCase ("thrownexception"))
      {
        return kThrownExceptionResultFilter;
      }
    }

    return kAllResultFilter;
  }

  private final String calculateResource ()
  {
    String name = getNameParameter ();
    if (name == null)
    {
      return null;
    } else
    {
      // The resource is everything before the last colon, so "A|B:C:D" gives "A|B:C". The test
      // index > 0 gives null both when there is no colon and when the only colon is the first
      // character, as in ":X".
      int index = name.lastIndexOf (":");
      if (index > 0)
      {
        return name.substring (0, index);
      } else
      {
        return null;
      }
    }
  }

  private final boolean calculateUseFormatter ()
  {
    INameFormatter formatter = getCustomNameFormatter ();
    // A cached formatter has already been applied once in initialFormat, so only a non-cached
    // formatter needs to run again at each invocation.
    if ((formatter == null) || (formatter instanceof ICachedNameFormatter))
    {
      return false;
    } else
    {
      return true;
    }
  }

  private final boolean calculateHasParametersInName ()
  {
    String name = getNameParameter ();
    if (name != null)
    {
      // Walks each "{" and stops at the first one followed by a digit, so "Call {0}" gives true
      // and "Map {key}" gives false. The length check keeps a trailing "{" from reading past the
      // end.
      int prefixIndex = name.indexOf ("{");
      while (prefixIndex != -1)
      {
        if ((prefixIndex < (name.length () - 1)) && Character.isDigit (name.charAt (prefixIndex + 1)))
        {
          return true;
        }
        prefixIndex = name.indexOf ("{", prefixIndex + 1);
      }
    }
    return false;
  }

  private final boolean calculateCanUseCaching ()
  {
    // The name built at construction can be reused unchanged only when no runtime formatter and no
    // parameter placeholder remain to be applied.
    return (!hasParametersInName ()) && (!shouldUseFormatter ());
  }

  private final String calculateFormattedName (Object sampleTracedObject)
  {
    String result = initialFormat (getNameParameter (), sampleTracedObject);
    return (result);
  }

  private final String calculateFormattedResource (Object sampleTracedObject)
  {
    // A name without a usable colon has a null resource, so the formatted resource stays null as
    // well.
    String resource = getResource ();
    if (resource != null)
    {
      return initialFormat (resource, sampleTracedObject);
    } else
    {
      return null;
    }
  }

  /**
   * If a formatter throws anything but ThreadDeath, the error is logged with the probe's class,
   * method and descriptor. The value formatted so far is returned: the raw value if the custom
   * formatter failed, or the custom result if only the default formatter failed.
   */
  private final String initialFormat (String value, Object sampleTracedObject)
  {
    // Try to format with a user-defined class first if formatter is specified
    // and if it is a cached name formatter, if not, the name will have to be
    // formatted at runtime
    try
    {
      INameFormatter formatter = getCustomNameFormatter ();
      if ((formatter != null) && (formatter instanceof ICachedNameFormatter))
      {
        ICachedNameFormatter cachedFormatter = (ICachedNameFormatter) formatter;
        value = cachedFormatter.ICachedNameFormatter_format (value, getProbeIdentification (), sampleTracedObject);
      }

      // Then apply the default formatter
      value = kDefaultFormatter.ICachedNameFormatter_format (value, getProbeIdentification (), sampleTracedObject);

    } catch (ThreadDeath td)
    {
      // Rethrown so the broad Throwable catch below does not swallow a thread being stopped.
      throw td;
    } catch (Throwable formatterProblem)
    {
      getModuleFeedback ().error (
          getStringLocalizer ().IStringLocalizer_getFormattedLocalizedString (
              "Agent_Tracer_Factory_Formatting_Name_Error_Message",
              value, getProbeIdentification ().getProbeClassName (),
              getProbeIdentification ().getProbeMethodName (),
              getProbeIdentification ().getProbeMethodDescriptor ()));
      getModuleFeedback ().verbose (formatterProblem);
    }
    return (value);
  }

  /**
   * Runs the custom formatter with the invocation's data; if it fails, the error is logged and the
   * unformatted value is returned.
   */
  private final String customFormat (String value, InvocationData invocationData)
  {
    try
    {
      INameFormatter formatter = getCustomNameFormatter ();
      if (formatter != null)
      {
        value = formatter.INameFormatter_format (value, invocationData);
      }

    } catch (ThreadDeath td)
    {
      throw td;
    } catch (Throwable formatterProblem)
    {
      getModuleFeedback ().error (
          getStringLocalizer ().IStringLocalizer_getFormattedLocalizedString (
              "Agent_Tracer_Factory_Formatting_Name_Error_Message",
              value, getProbeIdentification ().getProbeClassName (),
              getProbeIdentification ().getProbeMethodName (),
              getProbeIdentification ().getProbeMethodDescriptor ()));
      getModuleFeedback ().verbose (formatterProblem);
    }
    return (value);
  }

  protected final ReentrancyLevel calculateReentrancyLevel (ReentrancyLevel defaultReentrancyLevel)
  {
    String value = getParameter ("reentrancy");
    if (value != null)
    {
      // Unlike the result filter, these matches are case-sensitive: "Instance" or an unknown value
      // yields the caller's default.
      if (value.equals ("instance"))
      {
        return ReentrancyLevel.kInstance;
      } else if (value.equals ("methodname"))
      {
        return ReentrancyLevel.kMethodName;
      }
    }
    return defaultReentrancyLevel;
  }

  protected final boolean calculateUseBlame (boolean defaultUseBlame)
  {
    return calculateBooleanParameter ("useblame", defaultUseBlame);
  }

  /**
   * <p>
   * Returns the Boolean value of the named parameter, or the given default
   * value if the parameter was not specified. The value is parsed with
   * Boolean.valueOf(String), so anything other than "true" (ignoring case)
   * yields false.
   * </p>
   */
  protected final boolean calculateBooleanParameter (String key, boolean defaultValue)
  {
    String value = getParameter (key);
    if (value != null)
    {
      return (Boolean.valueOf (value).booleanValue ());
    } else
    {
      return (defaultValue);
    }
  }

  /**
   * <p>
   * Returns the integer value of the named parameter, or the given default
   * value if the parameter was not specified. Throws a
   * NumberFormatException if the parameter was specified and is not
   * numeric.
   * </p>
   */
  protected final int calculateIntegerParameter (String key, int defaultValue)
  {
    String value = getParameter (key);
    if (value != null)
    {
      return Integer.parseInt (value);
    } else
    {
      return (defaultValue);
    }
  }

  protected final IAgent getAgent ()
  {
    return (fAgent);
  }

  protected final IModuleFeedbackChannel getModuleFeedback ()
  {
    return (getAgent ().IAgent_getModuleFeedback ());
  }

  protected final IStringLocalizer getStringLocalizer ()
  {
    return (getAgent ().IAgent_getStringLocalizer ());
  }

  protected final IndexedProperties getIndexedProperties ()
  {
    return (getAgent ().IAgent_getIndexedProperties ());
  }

  protected final DataAccumulatorFactory getDataAccumulatorFactory ()
  {
    return (getAgent ().IAgent_getDataAccumulatorFactory ());
  }

  protected final ComponentTracer getComponentTracer ()
  {
    return (fComponentTracer);
  }

  protected final INameFormatter getCustomNameFormatter ()
  {
    return (fCustomNameFormatter);
  }

  protected final String getResource ()
  {
    return (fResource);
  }

  protected final String getParameter (String key)
  {
    return fTracerParameters.get (key);
  }

  protected final String getNameParameter ()
  {
    return fName;
  }

  private final boolean hasParametersInName ()
  {
    return (fHasParametersInName);
  }

  private final boolean shouldUseFormatter ()
  {
    return (fUseFormatter);
  }

  protected final boolean canUseCaching ()
  {
    return (fCanUseCaching);
  }

  public final String getFormattedName ()
  {
    return (fFormattedName);
  }

  public final String getFormattedResource ()
  {
    return fFormattedResource;
  }

  /**
   * Custom formatting runs before placeholder substitution, so placeholders in the formatter's
   * output are filled too. With neither flag set, the cached construction-time value comes back
   * unchanged.
   */
  private final String runtimeFormat (String value, InvocationData invocationData)
  {
    if (shouldUseFormatter ())
    {
      value = customFormat (value, invocationData);
    }
    if (hasParametersInName ())
    {
      value = invocationData.formatWithParameters (value);
    }
    return (value);
  }

  protected final String formatParameterizedName (InvocationData invocationData)
  {
    return (runtimeFormat (getFormattedName (), invocationData));
  }

  protected final String formatParameterizedResource (InvocationData invocationData)
  {
    return (runtimeFormat (getFormattedResource (), invocationData));
  }

  /**
   * <p>
   * Returns the integer value of the named parameter, or the given default
   * value if the parameter was not specified or cannot be parsed successfully
   * </p>
   */
  protected final int getIntegerParameter (String key, int defaultValue)
  {
    String value = getParameter (key);
    // An empty string counts as unspecified here, whereas calculateIntegerParameter would throw
    // NumberFormatException on "".
    if ((value == null) || (value.equals ("")))
    {
      return defaultValue;
    } else
    {
      try
      {
        return Integer.parseInt (value);
      } catch (NumberFormatException nfe)
      {
        // A non-numeric value such as "abc" is logged only at debug level, and the default is
        // returned.
        getModuleFeedback ().debug (
            getStringLocalizer ().IStringLocalizer_getFormattedLocalizedString (
                "Agent_Tracer_Factory_Tracer_Expected_Integer_Parameter_Error_Message",
                new String[] { key, value, this.getClass ().getName (),
                    getProbeIdentification ().getProbeClassName (), getProbeIdentification ().getProbeMethodName (),
                    getProbeIdentification ().getProbeMethodDescriptor () }));
        return defaultValue;
      }
    }
  }

  protected final boolean invocationPassesResultFilter (InvocationData invocationData)
  {
    // Delegates to the filter chosen from "resultfilter" at construction, passing this factory so
    // the filter can log through it.
    return (fResultFilter.IResultFilter_shouldReportResult (this, invocationData));
  }

  private final void logUsageRequiresParameters ()
  {
    if (!fLoggedUsageRequiresParameters)
    {
      fLoggedUsageRequiresParameters = true;
      getModuleFeedback ().error (
          getStringLocalizer ().IStringLocalizer_getFormattedLocalizedString (
              "Agent_Tracer_Factory_Tracer_Requires_Parameters_Error_Message",
              this.getClass ().getName (), getProbeIdentification ().getProbeClassName (),
              getProbeIdentification ().getProbeMethodName (),
              getProbeIdentification ().getProbeMethodDescriptor ()));
    }
  }

  /**
   * Each filter receives the factory rather than holding a reference, which lets the shared static
   * instances serve every factory.
   */
  private static interface IResultFilter
  {

    public boolean IResultFilter_shouldReportResult (ATracerFactory tracerFactory, InvocationData invocationData);

  }

  private final static class AllResultFilter implements IResultFilter
  {

    public final boolean IResultFilter_shouldReportResult (ATracerFactory tracerFactory, InvocationData invocationData)
    {
      return (true);
    }

  }

  private final static class NormalCompletionResultFilter implements IResultFilter
  {

    public final boolean IResultFilter_shouldReportResult (ATracerFactory tracerFactory,
        InvocationData invocationData)
    {
      // Without an available method result, the filter cannot tell normal completion from a thrown
      // exception. It logs the usage error once and reports nothing.
      if (invocationData.hasMethodResultAvailable ())
      {
        return (!invocationData.hasInvocationThrownException ());
      } else
      {
        tracerFactory.logUsageRequiresParameters ();
        return (false);
      }
    }

  }

  private final static class ThrownExceptionResultFilter implements IResultFilter
  {

    public final boolean IResultFilter_shouldReportResult (ATracerFactory tracerFactory,
        InvocationData invocationData)
    {
      // Mirrors the normal-completion filter with the opposite outcome: only invocations that
      // threw are reported.
      if (invocationData.hasMethodResultAvailable ())
      {
        return (invocationData.hasInvocationThrownException ());
      } else
      {
        tracerFactory.logUsageRequiresParameters ();
        return (false);
      }
    }

  }

  public void ITracerFactory_addMetricNameFormatListener (IMetricNameFormatListener metricNameFormatListener)
  {
    if (fMetricNameFormatListeners == null)
    {
      fMetricNameFormatListeners = new ArrayList(1);
    }
    // Duplicates are not checked, so a listener added twice is notified twice per formatting
    // event.
    fMetricNameFormatListeners.add (metricNameFormatListener);
  }

  protected void notifyMetricListenerInitialFormat (String nameParameter, String formattedName)
  {
    if (fMetricNameFormatListeners != null)
    {
      for (int i=0; i<fMetricNameFormatListeners.size (); ++i)
      {
        IMetricNameFormatListener currentListener = (IMetricNameFormatListener)fMetricNameFormatListeners.get (i);
        currentListener.notifyFormatting (nameParameter, formattedName);
      }
    }
  }
  
  /**
   * Uses the same loop and the same notifyFormatting call as the initial-format notification;
   * listeners cannot tell the two apart from the call alone.
   */
  protected void notifyMetricListenerRuntimeFormat (String nameParameter, String formattedName)
  {
    if (fMetricNameFormatListeners != null)
    {
      for (int i=0; i<fMetricNameFormatListeners.size (); ++i)
      {
        IMetricNameFormatListener currentListener = (IMetricNameFormatListener)fMetricNameFormatListeners.get (i);
        currentListener.notifyFormatting (nameParameter, formattedName);
      }
    }
  }

  /**
   * Reports to the given listener only, bypassing registered listeners. It pairs the raw name
   * parameter with the name this invocation stored at tracerIndex, for example the one
   * BackendTracer sets at trace start.
   */
  public void exportParameterNameAndRuntimeFormat (IMetricNameFormatListener listener, int tracerIndex, InvocationData invocationData)
  {
    listener.notifyFormatting (getNameParameter (), invocationData.getComponentNameAt (tracerIndex));
  }
  
}
