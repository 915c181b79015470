/*
 * Measures how much of each probed call is spent inside tracers and publishes it both as metrics
 * and as periodic reports. doStartService registers four hot configuration properties, hands the
 * service to the tracer administrator and adds a file report logger. startSustainabilityTrace
 * hands out a SustainabilityServiceTrace only while tracing is on and the aging map exists; the
 * finished trace comes back through storeAway, which adds its times to the probe's
 * ProbeInfoOverheadInfo in that map and may also record metrics. A heartbeat behavior runs
 * ReportExtrator, which drains those counters, sorts the entries and passes them to every
 * registered logger.
 */
package com.dorratra.introscope.agent.sustainability;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.ASimpleService;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.util.adt.IAgedMap;
import com.dorratra.util.adt.IAgedValue;
import com.dorratra.util.adt.IAtomicNumberFactory;
import com.dorratra.util.adt.IConcurrentMapFactory;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SustainabilityService extends ASimpleService implements ISustainabilityService {

    public static final String kRootMetrics = "Agent Stats|Sustainability";

    private static final String kSustainabiliyMetricsPropertyEnabled = "com.dorratra.introscope.agent.sustainabilitymetrics.enabled";

    private static final String kSustainabiliyMetricsPropertyMetricsEnabled = "com.dorratra.introscope.agent.sustainabilitymetrics.metrics.enabled";

    private static final String kSustainabiliyMetricsPropertyReportsEnabled = "com.dorratra.introscope.agent.sustainabilitymetrics.report.enabled";

    private static final String kSustainabiliyMetricsPropertyReportFrequencyEnabled = "com.dorratra.introscope.agent.sustainabilitymetrics.report.frequency";
    
    /**
     * Default report period of 60000, used both as the frequency property's default and as the
     * field's initial value.
     */
    private static final int kReportFrequency = 1 * 60 * 1000;
    
    private volatile IAgent agent;

    private volatile BooleanConfigurationProperty fAgentSustainabilityMetricsProperty;

    private volatile BooleanConfigurationProperty fAgentSustainabilityMetricsEnabledProperty;

    private volatile BooleanConfigurationProperty fAgentSustainabilityReportEnabledProperty;

    private volatile PositiveIntegerConfigurationProperty fAgentSustainabilityReportFrequencyProperty;

    /**
     * Standard Service constructor
     *
     * @param name string representing the name of the service (used for logging, and identification)
     */
    public SustainabilityService( String name ) {
        super( name );
    }

    /**
     * Master switch driven by the enabled property; traces are started only while it is true.
     */
    private volatile boolean fIsTracingSustainabilityMetrics = false;
    
    /**
     * Controls whether storeAway also feeds the per-probe metric accumulators, and whether new
     * ProbeInfoOverheadInfo instances create those accumulators.
     */
    private volatile boolean fAreSustainabilityMetricsEnabled = false;
    
    /**
     * Checked by ReportExtrator on each run; when false the heartbeat still fires but no report is
     * built.
     */
    private volatile boolean fIsSustainabilityReportEnabled = false;

    private volatile int fReportFrequency = kReportFrequency;
    
    /**
     * Aging map from ProbeInformation to ProbeInfoOverheadInfo, created the first time tracing is
     * turned on; when iterated as a Map its values come back wrapped as IAgedValue.
     */
    private volatile IAgedMap fSustainabilityMap;

    /**
     * Current heartbeat registration running ReportExtrator; it is replaced each time the
     * frequency property is set.
     */
    private volatile IRegisteredBehavior extractorBehavior;

    static final Module kModule = new Module("SustainabilityService");
    
    /**
     * Static, so the loggers are shared by every instance of this service; every access in this
     * class synchronizes on the set itself.
     */
    static final Set fLoggers = new HashSet();
    
    /**
     * Builds one report per heartbeat run. Reading each counter with getLongAndSet(0) makes a
     * report cover only the time since the previous run; for example, 1050 total and 50 in tracers
     * gives floor(4.76) = 4 percent.
     */
    private final class ReportExtrator implements ITimestampedRunnable {
		public void ITimestampedRunnable_execute(long nowInMillis) {
			if (!fIsSustainabilityReportEnabled) {
				return;
			}

			// Read once into a local so the loop uses a single map even if the volatile field
			// changes; the aged map is cast to Map so it can be iterated.
			Map map = (Map)fSustainabilityMap; 
			
			if (map == null) {
				return;
			}

            List result = new ArrayList();
			
			Set entries = map.entrySet();
			Iterator iterator = entries.iterator();
			while (iterator.hasNext()) {
				Map.Entry next = (Map.Entry)iterator.next();
				IAgedValue wrapper = (IAgedValue)next.getValue();
				ProbeInformation information = (ProbeInformation)next.getKey();
				ProbeInfoOverheadInfo value = (ProbeInfoOverheadInfo)wrapper.get();

                SustainabilityReportEntry entry = new SustainabilityReportEntry();
                entry.setInfo( information );
                entry.setTotal( value.fGlobalTimeInMethod.getLongAndSet( 0L ) );
                entry.setInTracers( value.fTraceTimeInMethod.getLongAndSet( 0L ) );
                double percentage = 100.0D * ((double)entry.getInTracers() / (double)entry.getTotal());
                entry.setPercentage( new Integer( (int)Math.floor( percentage )) );

                result.add( entry );
			}

            // Sorted by descending percentage through SustainabilityReportEntry.compareTo before
            // any logger sees the list.
            Collections.sort( result );

            // Loggers are called on a copy, so a slow file write does not hold the fLoggers lock
            // and loggers can be added or removed in the meantime.
            List snapshot = getLoggerSnapshot();
            Iterator loggerIterator = snapshot.iterator();
            while (loggerIterator.hasNext()) {
				ISustainabilityReportLogger logger = (ISustainabilityReportLogger)loggerIterator.next();
				logger.log(result);
			}
		}
    }

    /**
     * Copies the logger set while holding its lock; the order follows HashSet iteration and is
     * unspecified.
     */
    private List getLoggerSnapshot() {

        List result = new ArrayList();

        synchronized ( fLoggers ) {
            Iterator i = fLoggers.iterator();
            while (i.hasNext()) {
                result.add( i.next() );

            }            
        }

        return result;
    }

    /**
     * Adding the same logger twice has no effect because fLoggers is a set.
     */
    public void addSustainabilityReportLogger( final ISustainabilityReportLogger logger ) {
        synchronized ( fLoggers ) {        	
        	fLoggers.add( logger );
        }
    }

    public void removeSustainabilityReportLogger( final ISustainabilityReportLogger logger ) {
        synchronized ( fLoggers ) {        	
        	fLoggers.remove( logger );
        }
    }

    public void clearSustainabilityReportLoggerSet() {
        synchronized ( fLoggers ) {        	
        	fLoggers.clear();
        }
    }
    
    private final class AgentSustainabilityMetricsProperty extends BooleanConfigurationProperty {
        private AgentSustainabilityMetricsProperty( String name, Boolean defaultValue, String descriptionKey, IModuleFeedbackChannel feedback, Module module, IStringLocalizer localizer ) {
            super( name, defaultValue, descriptionKey, feedback, module, localizer );
        }

        public void set( Object newValue ) {
            fIsTracingSustainabilityMetrics = ( ( Boolean ) newValue ).booleanValue();

            // Turning tracing on creates the map only once; if the agent has no concurrent map
            // factory, the map stays null and startSustainabilityTrace keeps returning null.
            if ( fIsTracingSustainabilityMetrics && fSustainabilityMap == null ) {
                final IConcurrentMapFactory factory = agent.IAgent_getConcurrentMapFactory();
                if ( factory != null ) {
                    fSustainabilityMap = factory.getConcurrentAgingMap( "sustainabilityMetrics" );
                }
            } else {

                // Reached when tracing is turned off, or when it is turned on while a map already
                // exists; either way all per-probe counters are dropped.
                if ( fSustainabilityMap != null ) {
                    (( Map ) fSustainabilityMap).clear();
                }
            }
        }
    }

    private BooleanConfigurationProperty createAgentSustainabilityConfigurationParameter( final Module module, final IModuleFeedbackChannel feedback, final IStringLocalizer localizer ) {

        final BooleanConfigurationProperty out = new SustainabilityService.AgentSustainabilityMetricsProperty( kSustainabiliyMetricsPropertyEnabled, Boolean.FALSE,  "Agent_Sustainability_Property_Name", feedback, module, localizer);

        return out;
    }

    /**
     * initializes the object to be started, but should not start any additional
     * threads or external interactions.
     *
     * @param agent      the agent running this service
     * @param parameters map of configuration properties for the service
     * @throws Exception associated with the startup process
     */
    protected void doStartService( IAgent agent, Map parameters ) throws Exception {
        // Stored before any property is registered, since the property set methods read it through
        // the field or getAgent().
        this.agent = agent;
        fAgentSustainabilityMetricsProperty = createAgentSustainabilityConfigurationParameter( kModule, agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer() );

        // Changing the metrics flag empties the map, so later entries are rebuilt with or without
        // metric accumulators to match the new setting.
        fAgentSustainabilityMetricsEnabledProperty = new BooleanConfigurationProperty( kSustainabiliyMetricsPropertyMetricsEnabled, Boolean.FALSE, "Agent_Sustainability_Metric_Enabled_Property_Name", agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer() ) {
            public void set( Object value ) {
                fAreSustainabilityMetricsEnabled = ((Boolean )value).booleanValue();
                if ( fSustainabilityMap != null ) {
                    ((Map)fSustainabilityMap).clear();
                }
            }
        };

        fAgentSustainabilityReportEnabledProperty = new BooleanConfigurationProperty( kSustainabiliyMetricsPropertyReportsEnabled, Boolean.FALSE, "Agent_Sustainability_Report_Enabled_Property_Name", agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer() ) {
            public void set( Object value ) {
                fIsSustainabilityReportEnabled = ((Boolean)value).booleanValue();
            }
        };

        // Each new frequency closes the running heartbeat behavior before registering a new one
        // with the new period.
        fAgentSustainabilityReportFrequencyProperty = new PositiveIntegerConfigurationProperty( kSustainabiliyMetricsPropertyReportFrequencyEnabled, new Integer( kReportFrequency ), "Agent_Sustainability_Report_Frequency_Property_Name", agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer() ) {
            public void set( Object value ) {
                fReportFrequency = (( Integer ) value).intValue();

                if (extractorBehavior != null) {
                    extractorBehavior.close();
                }

                extractorBehavior = startReportBehavior( getAgent() );
            }
        };

        agent.IAgent_getConfigurationManager().add( fAgentSustainabilityMetricsProperty, true );
        agent.IAgent_getConfigurationManager().add( fAgentSustainabilityMetricsEnabledProperty, true );
        agent.IAgent_getConfigurationManager().add( fAgentSustainabilityReportEnabledProperty, true );
        agent.IAgent_getConfigurationManager().add( fAgentSustainabilityReportFrequencyProperty, true );
		agent.IAgent_getTracerAdministrator().setService( this );

        // The file logger is both a configuration listener, so it follows changes to its directory
        // property, and a registered report logger.
        final SustainabilityReportLogger logger = new SustainabilityReportLogger( getAgent(), getAgent().IAgent_getConfigurationResource() );
        agent.addConfigurationListener( logger );
        addSustainabilityReportLogger( logger );
    }

    private IRegisteredBehavior startReportBehavior( final IAgent agent ) {
        // The period is read from fReportFrequency, so the frequency property must set that field
        // before calling this.
        IRegisteredBehavior out = agent.IAgent_getCommonHeartbeat().addBehavior( new ReportExtrator(), "High Concurrency Stall Feature", true, this.fReportFrequency , false );

        return out;
    }

    /**
	 *  Starts a sustainability service trace
	 * @return a new trace, or null when sustainability tracing is disabled or no map exists
	 */
	public ISustainabilityServiceTrace startSustainabilityTrace() {
		// Both checks are needed, because tracing can be on while the map is still null when no
		// map factory was available.
		if ( fIsTracingSustainabilityMetrics && fSustainabilityMap != null ) {
            ISustainabilityServiceTrace trace = new SustainabilityServiceTrace( this );
			return trace;
		}

		return null;
	}

    /**
     * ProbeInfoOverheadInfo uses this factory to create its two atomic counters, both starting at
     * zero.
     */
    public IAtomicNumberFactory getFactory() {
        return agent.IAgent_getAtomicNumberFactory();
    }

    public ProbeInfoOverheadInfo getProbeInfoOverheadInfo( ProbeInformation probeInformation ) {
        // The lookup is tried first without adding anything. Only on a miss is a new entry built
        // and offered with addAgedIfAbsent; a non-null return is taken as the entry another thread
        // stored first, so concurrent callers end up sharing one instance.
        ProbeInfoOverheadInfo result = (ProbeInfoOverheadInfo)fSustainabilityMap.getAged( probeInformation );
        if (result == null) {
            result = new ProbeInfoOverheadInfo( this, probeInformation );
            ProbeInfoOverheadInfo existingResult = (ProbeInfoOverheadInfo)fSustainabilityMap.addAgedIfAbsent( probeInformation, result);
            if (existingResult!=null) {
                result = existingResult;
            }
        }    
        return result;
    }

    /**
     * Called from SustainabilityServiceTrace.endEndTrace. The atomic sums feed the next report,
     * while the percentage metric is based on the running sums rather than this one call: after
     * sums of 1050 total and 50 in tracers it records floor(4.76) = 4.
     */
    public void storeAway( ISustainabilityServiceTrace sustainabilityServiceTrace ) {
        ProbeInfoOverheadInfo info = getProbeInfoOverheadInfo( sustainabilityServiceTrace.getProbeInfo() );

        long totalElapsedTime = sustainabilityServiceTrace.getTotalElapsedTime();
        long totalTimeInTracers = sustainabilityServiceTrace.getTotalTimeInTracers();
        long currentTotal = info.fGlobalTimeInMethod.addLongAndGet( totalElapsedTime );
        long currentTracer = info.fTraceTimeInMethod.addLongAndGet( totalTimeInTracers );

        // The accumulators are touched only while metrics are enabled, the same condition under
        // which ProbeInfoOverheadInfo creates them.
        if (fAreSustainabilityMetricsEnabled) {
            info.fGlobal.ILongAggregatingDataAccumulator_recordDataPoint( totalElapsedTime );
            info.fTracers.ILongAggregatingDataAccumulator_recordDataPoint( totalTimeInTracers );
            double percentage = 100.0D * ((double)currentTracer / (double)currentTotal);
            int percentageTotal = (int) Math.floor(percentage);
            info.fPercentage.IIntegerAggregatingDataAccumulator_recordDataPoint( percentageTotal);
        }
    }

    public IAgent getAgent() {
        return agent;
    }

    public boolean isSustainabilityMetricsEnabled() {
        return fAreSustainabilityMetricsEnabled;
    }

    /**
     * Traces take all four of their timestamps through here, so every interval is measured on the
     * agent's clock.
     */
    public long getNanoTime() {
        return agent.getNanoTime();
    }
}
