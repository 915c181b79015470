/*
 * Adds supportability reporting to the enterprise server: when the supportability switch is on, it
 * logs properties and configuration files, then schedules three shared-heartbeat behaviors that
 * publish performance, memory and disk-usage metrics. Every metric goes through the data
 * accumulator factory of the super domain's calculator agent, which init obtains by reflection.
 * The report methods read fields that init sets, so init must run before any behavior is
 * scheduled. Each behavior catches and logs its own exceptions, so a failed report does not escape
 * into the heartbeat.
 */
package com.dorratra.introscope.ext.dumpproperties;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.server.enterprise.EnterpriseServer;
import com.dorratra.introscope.server.enterprise.entity.calculator.CalculatorAgentTracker;
import com.dorratra.introscope.server.enterprise.entity.calculator.CalculatorEntity;
import com.dorratra.introscope.server.enterprise.entity.domain.DomainEntity;
import com.dorratra.introscope.server.enterprise.entity.domain.TrackedDomain;
import com.dorratra.introscope.server.enterprise.entity.extension.IEMService;
import com.dorratra.introscope.server.enterprise.monitor.PerformanceCollector;
import com.dorratra.introscope.spec.server.ESEBadlyFormedNameException;
import com.dorratra.introscope.spec.server.ESEConflictingTypesException;
import com.dorratra.introscope.spec.server.ESEConstructNotFoundException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class EmService extends Service implements IEMService {

    private EnterpriseServer server;
    /**
     * Empty argument arrays for the reflective no-argument call to getAgentTracker.
     */
    private static final Class[] ZeroLengthClassArray = new Class[] {};
    private static final Object[] ZeroLengthObjectArray = new Object[] {};

    private IAgent calculatorAgent;
    private File smartStorDirectory;
    private IModuleFeedbackChannel feedback;
    private PerformanceCollector performanceCollector;
    /**
     * Taken from the calculator agent in init; every metric this class publishes is created
     * through it.
     */
    private DataAccumulatorFactory dataAccumulatorFactory;
    private File eventDbDirectory;

    public void IEMService_startService(EnterpriseServer aServer)
        throws Exception {
        this.server = aServer;
        // log is set before anything else because the inherited dump methods and every behavior's
        // catch block write through it.
        log = aServer.getModuleFeedback();
        if(KProperties.propertyIsTrue(KProperties.kIntroscopeSupportabilityProperty ,
                    server.getPreferencesEntity().getProperties())){
            // Must run first: the dumps and behaviors below use the directories, collector and
            // accumulator factory that it fills in.
            init();
            dumpProperties();
            startMetricReflectionOfEmPerfLogBehavior();
            startMemoryMonitoringBehavior();
            if (smartStorDirectory == null) {
                feedback.log(SeverityLevel.INFO, "Unable to locate the SmartStor directory");
            } else {
                startSmartStorMonitoringBehavior();
            }
        }
    }

    private void startMemoryMonitoringBehavior() {
        server.getSharedHeartbeat().addBehavior( new ITimestampedRunnable() {
            public void ITimestampedRunnable_execute(long t) {
                try {
                    log.debug("Reporint EM Memory");
                    reportMemoryMetrics();
                } catch (Exception e) {
                    log.error("Exception reporting memory information", e);
                }
            }
        }, "Monitor EM memory stats", true, 
        KProperties.getIntValue(server.getPreferencesEntity().getProperties(), 
                KProperties.kMonitorMemoryStatsInterval, 2500), true);
    }

    private void startSmartStorMonitoringBehavior() {
        server.getSharedHeartbeat().addBehavior( new ITimestampedRunnable() {

            public void ITimestampedRunnable_execute(long t) {
                try {
                    log.debug("Reporting SmartStor & Event Database sizes");
                    reportSmartStoreAndEventDatabaseSizes();
                } catch (Exception e) {
                    log.error("Exception reporting SmartStore size", e);
                }
            }
        }, "Monitor SmartStor directory size", true, 
            KProperties.getIntValue(server.getPreferencesEntity().getProperties(), 
                    KProperties.kSmartStorPollingProperty, 300 * 1000), true);
    }

    protected void reportSmartStoreAndEventDatabaseSizes() throws Exception {
        reportDirSizeAsMetric(smartStorDirectory, "SmartStor Disk Usage (bytes)");
        reportDirSizeAsMetric(eventDbDirectory, "Event Database Disk Usage (bytes)");
    }

    private void reportDirSizeAsMetric(File dir, String attributeName)
        throws ESEBadlyFormedNameException, ESEConflictingTypesException {
        // A missing path, or a path that is a plain file, publishes nothing rather than zero. The
        // metric name becomes e.g. "Enterprise Manager:SmartStor Disk Usage (bytes)", and
        // sizeOfDirectory sums file sizes recursively.
        if (dir.exists() && dir.isDirectory()) {
            dataAccumulatorFactory.getLongFluctuatingCounterDataAccumulator(
                    new StringBuffer("Enterprise Manager:").append(attributeName).toString()).
                    ILongCounterDataAccumulator_setValue(FileUtils.sizeOfDirectory(dir));
        }
    }

    private void init() throws Exception {
        smartStorDirectory = getSmartStorDirectory();
        eventDbDirectory = getEventDatabaseDirectory();
        calculatorAgent = this.getCalculatorAgent();
        feedback = server.getModuleFeedback();
        performanceCollector = server.getPerformanceCollector();
        // Depends on calculatorAgent from the line above; a failed reflective lookup throws out of
        // init and out of startService, so nothing is scheduled.
        dataAccumulatorFactory = calculatorAgent.IAgent_getDataAccumulatorFactory();
    }

    /**
     * Reads the trimmed SmartStor path from server preferences, defaulting to "data"; a relative
     * path resolves against the JVM's working directory.
     */
    private File getSmartStorDirectory() {
        return new File(server.getPreferencesEntity().getProperties().getTrimmedProperty(
                "introscope.enterprisemanager.smartstor.directory", "data"));
    }

    /**
     * Like the SmartStor directory, a relative value such as the "traces" default resolves against
     * the working directory.
     */
    private File getEventDatabaseDirectory() {
        // returns the default if not set
        return new File(server.getPreferencesEntity().getProperties().getTrimmedProperty(
                "introscope.enterprisemanager.transactionevents.storage.dir", "traces"));
    }

    private void startMetricReflectionOfEmPerfLogBehavior() throws Exception {
        server.getSharedHeartbeat().addBehavior(
                new ITimestampedRunnable() {
                    public void ITimestampedRunnable_execute(long t) {
                        try {
                            log.debug("Reporting Performance Metrics");
                            reportPerformanceMetrics();
                        } catch (Exception e) {
                            log.error("Exception reporting performance information", e);
                        }
                    }
                }, "Monitor performance stats", true, 
                    KProperties.getIntValue(server.getPreferencesEntity().getProperties(), 
                        KProperties.kMonitorPerformanceStatsInterval, 15 * 1000), true);
        
        // Publishes the EM name once as a string constant; the heartbeat does not refresh it.
        dataAccumulatorFactory.getStringConstantDataAccumulator(
                new StringBuffer("Enterprise Manager:").append("Name").toString(), getEmName());
    }

    protected void reportMemoryMetrics() throws ESEBadlyFormedNameException,
        ESEConflictingTypesException {
        
        // Bytes in use is total heap minus free heap, e.g. 512 MB total and 200 MB free gives 312
        // MB, and it is set as a point value. Total heap is instead recorded as a data point in an
        // averaging accumulator.
        dataAccumulatorFactory.getLongFluctuatingCounterDataAccumulator("Enterprise Manager|GC Heap:Bytes In Use").
            ILongCounterDataAccumulator_setValue(Runtime.getRuntime().totalMemory()
                - Runtime.getRuntime().freeMemory());
        dataAccumulatorFactory.getLongAverageDataAccumulator("Enterprise Manager|GC Heap:Bytes Total").
            ILongAggregatingDataAccumulator_recordDataPoint(Runtime.getRuntime().totalMemory());
    }

    private String getEmName() {
        // The configured name wins; the server's full name is used only when the property is
        // absent.
        return server.getPreferencesEntity().getProperties().getProperty(
                        "introscope.enterprisemanager.name", server.getFullName());
    }

    /**
     * Copies nine performance collector readings, keyed by names such as
     * "Performance.Agent.NumberOfAgents", into long counters under "Enterprise Manager:". An
     * exception from any one skips the remaining readings for that tick.
     */
    protected void reportPerformanceMetrics() throws Exception {
        reportPerformanceValueAsLong("Enterprise Manager:Number of Agents", "Performance.Agent.NumberOfAgents");
        reportPerformanceValueAsLong("Enterprise Manager:Number of Metrics", "Performance.Agent.NumberOfMetrics");
        reportPerformanceValueAsLong("Enterprise Manager:Number of Metric Groupings", "Performance.Server.NumberOfMetricGroups");
        reportPerformanceValueAsLong("Enterprise Manager:Number of Workstations", "Performance.Workstation.NumberOfWorkstations");
        reportPerformanceValueAsLong("Enterprise Manager:Total Memory (MB)", "Performance.JVM.TotalMemory");
        reportPerformanceValueAsLong("Enterprise Manager:Free Memory (MB)", "Performance.JVM.FreeMemory");
        reportPerformanceValueAsLong("Enterprise Manager:Harvest Duration (ms)", "Performance.Harvest.HarvestDuration");
        reportPerformanceValueAsLong("Enterprise Manager:Database Queue Length", "Performance.Database.QueueLength");
        reportPerformanceValueAsLong("Enterprise Manager:Database Throughput", "Performance.Database.DBThroughput");
    }

    private void reportPerformanceValueAsLong(String metricName, String performanceCollectorName)
        throws ESEBadlyFormedNameException, ESEConflictingTypesException {
        // The accumulator is requested by name on every call and the collector value is set
        // unchanged, so the MB and ms units come from the collector.
        dataAccumulatorFactory.getLongFluctuatingCounterDataAccumulator(metricName).
            ILongCounterDataAccumulator_setValue(getPerformanceValue(performanceCollectorName));
    }

    private long getPerformanceValue(String name) {
        return performanceCollector.getPerformanceMetric(name).getValue();
    }
    
    private IAgent getCalculatorAgent() throws Exception {
        CalculatorEntity calculatorEntity = server.getAllEntitiesHandle().getCalculatorEntity();
        // getDeclaredMethod finds only methods declared on the entity's exact runtime class, and
        // setAccessible allows the call even when getAgentTracker is not public.
        Method method = calculatorEntity.getClass().getDeclaredMethod("getAgentTracker",
            ZeroLengthClassArray);
        method.setAccessible(true);
        CalculatorAgentTracker calculatorAgentTracker = (CalculatorAgentTracker) method.invoke(
            calculatorEntity, ZeroLengthObjectArray);
        // Asks the tracker for the calculator agent of the super domain, which is resolved below.
        return calculatorAgentTracker.getCalculatorAgent(getSuperDomain());
    }

    private TrackedDomain getSuperDomain() throws ESEConstructNotFoundException {
        DomainEntity domainEntity = server.getAllEntitiesHandle().getDomainEntity();
        // Looks up the tracked domain by the super domain's full name; an
        // ESEConstructNotFoundException from the lookup propagates up through init.
        return domainEntity.findTrackedDomainByFlatName(domainEntity.getSuperDomain()
            .IDomain_getFullName());
    }
    
    private void dumpProperties() {
        Map allProperties = new HashMap();
        allProperties.putAll(System.getProperties());
        // Preferences are added last, so a preference overrides a system property with the same
        // key.
        allProperties.putAll(server.getPreferencesEntity().getProperties());
        dumpProperties(allProperties);

        File installationRootDirectory = server.getInstallation().getInstallationRootDirectory();
        if(installationRootDirectory.isDirectory()) {
            // Only top-level files whose names end exactly in ".lax" or ".conf" are dumped; the
            // match is case-sensitive and subdirectories are not searched.
            File[] filesToDump = installationRootDirectory.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    if(!name.endsWith(".lax") && !name.endsWith(".conf")) {
                        return false;
                    }
                    return true;
                }
            });
            
            for(int i = 0; i < filesToDump.length; i++) {
                dumpFile(filesToDump[i]);
            }
        }
    }
}
