/*
 * Runs the ChangeDetector service inside a host agent. IAgentService_startService calls init,
 * which checks the enable property, loads configuration, creates the tmp and data directories,
 * loads data source profile XML files through one shared ConfigFileParser, and can register a
 * class transformer with a compression heartbeat. It then builds the ConnectionManager and may
 * register with the EPA agent by reflection. A latch created in init makes most public getters on
 * other threads wait until init finishes or gives up. Config files the parser flags are rewritten
 * after older backups are rotated. shutDown runs at most once, guarded by fKillRave, and tears
 * down whatever init built.
 */
package com.dorratra.rave.agent;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.Latch;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.epa.IXMLHandler;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.introscope.agent.transformer.ClassFileTransformerShouldNotRunException;
import com.dorratra.introscope.agent.transformer.TransformerAdministrator;
import com.dorratra.introscope.install.IntroscopeVersion;
import com.dorratra.rave.agent.config.parser.ConfigFileParser;
import com.dorratra.rave.agent.config.parser.ElementParserHelper;
import com.dorratra.rave.agent.ds.classmonitor.ClassInfoContainer;
import com.dorratra.rave.agent.ds.classmonitor.ClassTransformer;
import com.dorratra.rave.agent.ds.classmonitor.ClassTransformerWrapper;
import com.dorratra.rave.agent.ds.classmonitor.RuntimeClassMonitorConfig;
import com.dorratra.rave.agent.epa.EPADataSourceContainer;
import com.dorratra.rave.agent.task.IRaveTask;
import com.dorratra.rave.agent.task.ITaskId;
import com.dorratra.rave.agent.task.RaveTaskExecutor;
import com.dorratra.rave.agent.task.Schedule;
import com.dorratra.rave.server.api.IWatchedAgent;
import com.dorratra.util.RaveUtil;
import com.dorratra.util.XMLFileFilter;
import com.dorratra.util.adt.IStringDictionaryReader;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.ModuleFeedbackChannelWrapper;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.heartbeat.WaitAndExecuteBehavior;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.version.IVersion;
import com.dorratra.wilyassert.Assertion;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Map;

/**
 * Host-agent service whose state is filled in by init; fields stay null when init returns early,
 * so getters can return null and shutDown null-checks each component.
 */
public class RaveAgent implements IAgentService {
    /**
     * Plugin type looked up in registerTransformer; each plugin of this type gets the same
     * ClassTransformerWrapper registered under the plugin's own name.
     */
    private static final String kCDTransformerPluginType =
            "cdtransformer";

    /**
     * Plugin attribute holding the transformer order; getOrderParameter falls back to
     * kDefaultTransformerOrder when it is absent or not an integer.
     */
    private static final String kTransformerOrderKey =
            "Order";

    private static final int kDefaultTransformerOrder = 0;

    /**
     * Element tag passed to the EPA agent's registerXMLDataHandler together with an
     * EPADataSourceContainer.
     */
    public static final String RAVE_XML_HANDLER_TAG = "changeData";

    /**
     * Each name ends in a separator and is appended directly to the root dir name from
     * RaveConfiguration, with no separator inserted between them.
     */
    private static final String TMP_DIR_NAME = "tmp" + File.separator;
    private static final String DATA_DIR_NAME = "data" + File.separator;

    /**
     * Module tag shared by the feedback wrapper from getCDFeedbackChannel and by every
     * configuration property this class registers.
     */
    private static final Module changeDetectorModule = new Module("ChangeDetector");

    /**
     * Starts as a SystemOut channel from the constructor so failures before init swaps it can
     * still be logged; init replaces it with the agent's module channel.
     */
    private IModuleFeedbackChannel fFeedback;
    private IStringLocalizer fLocalizer;

    private IVersion fVersion;

    /**
     * Set by init; the heartbeats and the listener container built in init all receive this agent.
     */
    protected IAgent fCoreAgent;
    protected IntervalHeartbeat fHeartbeat;
    /**
     * Stays null unless class monitoring is enabled, the compress property is true at init time
     * and startHeartbeat is true.
     */
    protected IntervalHeartbeat fCompressionHeartbeat;

	/**
	 * Set by createNecessaryDirectories; stays null when init returns early because the feature is
	 * disabled.
	 */
	private String fTmpDirName;

	private String fDataDirName;

    private RaveConfiguration fRaveConfig;

    private RaveAgentNameMappingHandler fAgentNameMappingHandler;

    private ConnectionManager fConnectionManager;

    /**
     * True only when RaveConfiguration enables the EPA agent and the reflective registration
     * completed.
     */
    private boolean fEpaLoaded;

    private IListenerContainer fListenerContainer;

    /**
     * Set once by shutDown and not reset in this class; rmRaveTask stops nothing after it is set.
     */
    private boolean fKillRave = false;

	/**
	 * A new latch is created on every init call and released on each exit path, so waiters in
	 * checkWaitInitialization always resume once init ends.
	 */
	private Latch fInitialized;

	/**
	 * Flags the thread that ran init; every other thread reads null from it and so waits on
	 * fInitialized.
	 */
	private ThreadLocal fInitThread;
	
    /**
     * Created on the first loadConfiguration call and then reused, reset with each file's context
     * set.
     */
    private ConfigFileParser parser;

    public RaveAgent() {
        fFeedback = new SystemOutFeedbackChannel("ChangeDetector_uninitialized");
    }

    /**
     * A new wrapper is built on each call; messages go to the agent's module feedback tagged with
     * the ChangeDetector module.
     */
    public static IModuleFeedbackChannel getCDFeedbackChannel(IAgent agent) {
        return new ModuleFeedbackChannelWrapper(agent.IAgent_getModuleFeedback(),
                                                changeDetectorModule);
    }

    /**
     * Any Throwable from init is logged and not rethrown; shutDown runs and the latch is released
     * so threads blocked in checkWaitInitialization are not stuck. The latch can be null here if
     * init failed before creating it.
     */
    public void IAgentService_startService(IAgent agent, Map parameters)
            throws Exception {
        try {
            init(agent, true);
        } catch (Throwable t) {
            fFeedback.error("Caught exception while starting ChangeDetector agent!", t);
            shutDown();
            if (fInitialized != null) {
                fInitialized.release();
            }
        }
    }

    /**
     * Step order matters: the heartbeat must exist before createListenerContainer, the listener
     * container and RaveConfiguration before any profile parsing, and the ConnectionManager and
     * name-mapping handler before the latch is released. Passing false for startHeartbeat builds
     * everything but leaves both heartbeats unstarted.
     */
    protected synchronized void init(IAgent agent, boolean startHeartbeat) {
        fCoreAgent = agent;
        fFeedback = getCDFeedbackChannel(agent);
        fLocalizer = agent.IAgent_getStringLocalizer();

        fVersion = new IntroscopeVersion(fLocalizer);
        
		// Marked before any later step can reach a getter, so calls made on this thread during
		// init pass checkWaitInitialization instead of waiting for a release only this thread can
		// perform.
		fInitThread = new ThreadLocal();
		fInitThread.set(Boolean.TRUE);
		fInitialized = new Latch();
		
        // Defaults to FALSE, so ChangeDetector stays off unless the property is set to true.
        BooleanConfigurationProperty changeDetectorEnabledParam =
                new BooleanConfigurationProperty("introscope.changeDetector.enable",
                                                 Boolean.FALSE, "Rave_Agent_Enabled",
                                                 fFeedback, changeDetectorModule,
                                                 fLocalizer);

        // Registered with the configuration manager before its value is read on the next step.
        agent.IAgent_getConfigurationManager().add(changeDetectorEnabledParam);

        // When the feature is disabled, init releases the latch and returns, so getters that wait
        // on initialization do not block.
        if (!((Boolean)changeDetectorEnabledParam.getValue()).booleanValue()) {
            fFeedback.warn("ChangeDetector is currently disabled and won't run. To enable ChangeDetector " +
                           "set the property introscope.changeDetector.enable to true.");
            fInitialized.release();
            return;
        }

        feedbackStartupMessage();

        // A configuration failure becomes a RuntimeException, which IAgentService_startService
        // catches to shut down and release the latch.
        try {
            fRaveConfig = new RaveConfiguration(fFeedback, fCoreAgent);
        } catch (ConfigurationException e) {
            String msg = "Failed loading ChangeDetector configuration. Shutting down!";
            fFeedback.error(msg, e);
            throw new RuntimeException(msg);
        }

        // Created now but started only at the end of init; the listener container, the EPA
        // container, task executors and the name-mapping handler all receive it.
        fHeartbeat = new IntervalHeartbeat("ChangeDetector Heartbeat",
                                                 fFeedback, fLocalizer);
        
        // Has to follow the heartbeat creation, because the default factory passes fHeartbeat to
        // ListenerContainer.
        fListenerContainer = createListenerContainer();

        // Indexed agent properties are stored on ElementParserHelper before any profile file is
        // parsed.
        ElementParserHelper.setAgentProps(fCoreAgent.IAgent_getIndexedProperties());

        // Needs fRaveConfig for the root dir name; an IOException becomes a RuntimeException that
        // leaves init.
        createNecessaryDirectories();

        // One context set is shared by every file loaded in this call, so the parser sees contexts
        // from files read earlier.
        HashSet contexts = new HashSet();
        String dataSourceProfileFileName =
                fRaveConfig.getDataSourceProfileFileName();
        String dataSourceProfileDir = fRaveConfig.getDataSourceProfileDir();

        boolean profileLoaded = loadDataSourceProfile(contexts,
                                                      dataSourceProfileFileName,
                                                      dataSourceProfileDir);

        // Transformer registration and both compression properties happen only when class
        // monitoring is enabled.
        if(RuntimeClassMonitorConfig.classMonitoringEnabled()) {
	        registerTransformer(agent);

	        // The transformer instance is captured here for the compression task below.
	        final ClassTransformer transformer = ClassTransformer.getTransformer();
	        // Both compression properties are registered even when the compression heartbeat is
	        // not started.
	        final CompressEntriesConfigurationProperty compressProperty =
	            new CompressEntriesConfigurationProperty(agent);
	        
	        agent.IAgent_getConfigurationManager().add(compressProperty);
	
            final CompressEntriesBatchSizeConfigurationProperty batchProperty =
                    new CompressEntriesBatchSizeConfigurationProperty(agent);

            agent.IAgent_getConfigurationManager().add(batchProperty);

	        // The flag is read once, so turning compression on later does not start the heartbeat
	        // without another init.
	        if (compressProperty.value && startHeartbeat) {
	            fCompressionHeartbeat = new IntervalHeartbeat("ChangeDetector Compression Heartbeat",
                        fFeedback, fLocalizer);
	            fCompressionHeartbeat.start();
	            
	            // Replaces each entry that is not yet compressed with its compressed form; null
	            // and already-compressed entries are passed back unchanged.
	            ClassTransformer.IInfoContainerProcessor processor = 
	            	new ClassTransformer.IInfoContainerProcessor() {
	            	public ClassInfoContainer processEntry(ClassInfoContainer entry) {
	            		if (entry != null && !entry.isCompressed())
	            			return ClassInfoContainer.getCompressedEntry(entry);
	            		return entry;
	            	}
	
	            	public void onGetEntryException(Exception e) {
	            		fFeedback.debug("Interrupted whilst compressing classes list");
	            	}
	
	            	public void onPutEntryException(String className, Exception e) {
	            		fFeedback.warn(fLocalizer.IStringLocalizer_getFormattedLocalizedString("Rave_Agent_Failed_To_Save_Class", className));
	            	}
	            };
	            
	            // Each run processes at most a batch of classes and stops early when
	            // processNextClass returns false.
	            new WaitAndExecuteBehavior(fCompressionHeartbeat,
                        kDefaultExecutionWait, "Compress Change Detector Entries") {
	                protected boolean execute() {
	                    // With size 100, i is compared at values 0 through 99 before failing at
	                    // 100, so processNextClass is called at most 100 times per run.
	                    int i = 0;
                        // Read on every run, so a new batch size takes effect on the next run
                        // without a restart.
                        final int size = ((Integer)batchProperty.getValue()).intValue();

	                	try {
	                        while ((i++ < size) && transformer.processNextClass(processor));
	                    } catch(InterruptedException e) {}
                        return false;
	                }
	            };
            }
        }

        // Called with the configured wait time in seconds and wait count before the
        // ConnectionManager instance is built.
        ConnectionManager.waitIsengardReady(fCoreAgent, fFeedback,
                                fRaveConfig.getIsengardWaitTimeInSec(),
                                fRaveConfig.getIsengardWaitCount());

        fConnectionManager = new ConnectionManager(this, fCoreAgent, fFeedback);
        
        fAgentNameMappingHandler = new RaveAgentNameMappingHandler(fCoreAgent,
        		fHeartbeat, fFeedback, fRaveConfig.getRaveAgentID());

        // Registration is tried only when enabled in configuration; failures other than a missing
        // EPAgent class throw out of init.
        fEpaLoaded = fRaveConfig.isEPAAgentEnabled() ? doEPAgentRegistration() : false;

        // shut down agent if no epa connections and no datasources
        if (!profileLoaded && !fEpaLoaded) {
            fFeedback.error("ChangeDetector not running within an EPA agent and no data "
                    + "source profile provided. ChangeDetector will shut down!");
            shutDown();
            // Released after shutDown, so threads waiting on the latch resume once teardown is
            // done.
            fInitialized.release();
            return;
        }

        // Every return of init releases the latch; a failure thrown out of init releases it in
        // IAgentService_startService.
        fInitialized.release();
        
        // The heartbeat starts only after the latch is released.
        if (startHeartbeat)
        	fHeartbeat.start();

        fFeedback.info("Done initializing ChangeDetector!");
    }

    /**
     * One wrapper is shared by all matching plugins; when no plugin has the type, nothing is
     * registered. A ClassFileTransformerShouldNotRunException is logged as a warning and init
     * continues.
     */
    private void registerTransformer(IAgent agent) {
        try {
            ClassTransformerWrapper transformer = new ClassTransformerWrapper(agent);

            TransformerAdministrator transformerAdministrator = agent.IAgent_getTransformerAdministrator();
            Assertion.wilyAssert(transformerAdministrator != null);

            ExtensionAdministrator extensionAdministrator = agent.IAgent_getExtensionAdministrator();
            Assertion.wilyAssert(extensionAdministrator != null);

            IPlugin[] plugins = extensionAdministrator.getAgentPluginsByType(kCDTransformerPluginType);
            int order;
            for (int i = 0; i < plugins.length; i++) {
                order = getOrderParameter(plugins[i]);
                transformerAdministrator.registerTransformer(plugins[i].IPlugin_getName(), order, transformer);
            }
        }
        catch(ClassFileTransformerShouldNotRunException e) {
            fFeedback.warn(changeDetectorModule, "Failed to create class transformer");
        }

    }

    /**
     * Examples: "5" gives 5, "-3" gives -3, "abc" gives 0 and a missing attribute gives 0.
     */
    private final int getOrderParameter(IPlugin plugin) {
        int order;
        IStringDictionaryReader attributesReader = plugin.IPlugin_getAttributes();
        String orderString = attributesReader.getValue(kTransformerOrderKey);
        if (orderString != null) {
            try {
                order = Integer.parseInt(orderString);
            } catch (NumberFormatException nfe) {
                order = kDefaultTransformerOrder;
            }
        } else {
            order = kDefaultTransformerOrder;
        }
        return order;

    }

    /**
     * Overridable factory; the default needs fHeartbeat and fFeedback to be set already.
     */
    protected IListenerContainer createListenerContainer() {
        return new ListenerContainer(this, fCoreAgent, fFeedback, fHeartbeat);
    }

    /**
     * Returns true when the profile dir holds at least one non-directory XML file, or when the
     * single profile file is loaded on its own. The file is skipped when its canonical parent
     * equals the dir, since it was already loaded with the dir: dir /cfg with file /cfg/a.xml
     * loads a.xml once. Any exception is logged, and the dir result still counts.
     */
    protected boolean loadDataSourceProfile(HashSet contexts,
                                            String dataSourceProfileFileName,
                                            String dataSourceProfileDir) {

        boolean foundFile = false;
        try {
            File raveConfigDir = null;
            if (dataSourceProfileDir != null) {
                raveConfigDir = new File(dataSourceProfileDir);
                if (raveConfigDir.exists()) {
                    File[] files =
                            raveConfigDir.listFiles(new XMLFileFilter(false));
                    for (int x = 0; x < files.length; x++) {
                        if (!files[x].isDirectory()) {
                            // Set before loading, so if this file's load throws, the method still
                            // returns true after logging.
                            foundFile = true;
                            loadConfiguration(files[x], contexts);
                        }
                    }

                    if (!foundFile) {
                        fFeedback.warn("No config files found within profile dir supplied: " +
                                       dataSourceProfileDir);
                    }
                } else {
                    fFeedback.warn("Data source profile dir supplied does not exist: " +
                                   dataSourceProfileDir);
                }
            }

            if (dataSourceProfileFileName != null) {
                File raveConfigFile = new File(dataSourceProfileFileName);
                if (!raveConfigFile.exists()) {
                    fFeedback.warn("Config file specified (" +
                                   dataSourceProfileFileName +
                                   ") does not exist!");
                } else {
                    boolean loadSingleProfile;
                    if (dataSourceProfileDir != null) {
                        // now check to see if profile dir exists
                        if (raveConfigDir != null && raveConfigDir.exists()) {
                            // check to see if config file is within dataSourceProfileDir or not
                            String dirPath =
                                    raveConfigDir.getCanonicalPath();
                            // A name with no parent gives "", which does not match the canonical
                            // dir path, so such a file is loaded on its own.
                            String fileParentPath = getConfigFileDirectoryName(raveConfigFile);

                            if (fFeedback.isDebugEnabled()) {
                                fFeedback.debug("dirPath: " + dirPath +
                                                "\t fileParentPath: " +
                                                fileParentPath);
                            }

                            if (dirPath.equals(fileParentPath)) {
                                loadSingleProfile = false;
                            } else {
                                loadSingleProfile = true;
                            }


                        } else {
                            loadSingleProfile = true;
                        }
                    } else {
                        loadSingleProfile = true;
                    }

                    // Returns at once; the foundFile check below only matters when the single file
                    // was not loaded separately.
                    if (loadSingleProfile) {
                        loadConfiguration(raveConfigFile, contexts);
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            fFeedback.error("Error reading Change detector config file: " +
                            e.getMessage());
        }

        if (foundFile) {
            return true;
        }

        fFeedback.info("No datasources available, only EPA collections will run.");
        return false;
    }

    /**
     * Canonical form lets the caller compare paths that differ only in spelling, such as relative
     * versus absolute.
     */
    private static final String getConfigFileDirectoryName(File raveConfigFile) throws Exception {
        // if it exists, grab the parent dir
        final File configFileParentDir = raveConfigFile.getParentFile();

        final String fileParentPath;

        if (configFileParentDir == null) {
            fileParentPath = "";
        } else {
            fileParentPath = configFileParentDir.getCanonicalPath();
        }
        return fileParentPath;
    }


    /**
     * The root dir name comes from RaveConfiguration, so fRaveConfig must be set first.
     */
    private void createNecessaryDirectories() {
        // create necessary directories
        try {
            fTmpDirName =
                    RaveUtil.checkCreateMandatoryDirectory(fRaveConfig.getRaveRootDirName() +
                                                           TMP_DIR_NAME,
                                                           fFeedback);
            fDataDirName =
                    RaveUtil.checkCreateMandatoryDirectory(fRaveConfig.getRaveRootDirName() +
                                                           DATA_DIR_NAME,
                                                           fFeedback);
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * The EPAgent class is looked up by name, so this class has no compile-time link to it; the
     * static handler method is invoked with a null receiver. A missing class means no EPA agent
     * and returns false; every other reflection failure is logged and rethrown as a
     * RuntimeException.
     */
    private boolean doEPAgentRegistration() {
        boolean success = false;
        try {
            Class epagentClass =
                    Class.forName("com.dorratra.introscope.epagent.EPAgent");

            Method regMethod = epagentClass.getDeclaredMethod("registerXMLDataHandler", new Class[]{String.class, IXMLHandler.class});
            regMethod.invoke(null, new Object[]{RAVE_XML_HANDLER_TAG, new EPADataSourceContainer(fListenerContainer,
                                                              fFeedback,
                                                              fRaveConfig,
                                                                  fHeartbeat)});
            success = true;
        } catch (ClassNotFoundException e) {
            //EPA not available, so we'll just not register as an xml handler.
            fFeedback.debug("ChangeDetector not running within an EPA Agent!");
        } catch (SecurityException e) {
            String errMsg = "Failed registering ChangeDetector with EPA Agent";
            fFeedback.error(errMsg, e);
            throw new RuntimeException(errMsg + e.getMessage());
        } catch (NoSuchMethodException e) {
            String errMsg = "Failed registering ChangeDetector with EPA Agent";
            fFeedback.error(errMsg, e);
            throw new RuntimeException(errMsg + e.getMessage());
        } catch (IllegalArgumentException e) {
            String errMsg = "Failed registering ChangeDetector with EPA Agent";
            fFeedback.error(errMsg, e);
            throw new RuntimeException(errMsg + e.getMessage());
        } catch (IllegalAccessException e) {
            String errMsg = "Failed registering ChangeDetector with EPA Agent";
            fFeedback.error(errMsg, e);
            throw new RuntimeException(errMsg + e.getMessage());
        } catch (InvocationTargetException e) {
            String errMsg = "Failed registering ChangeDetector with EPA Agent";
            fFeedback.error(errMsg, e);
            throw new RuntimeException(errMsg + e.getMessage());
        }
        return success;
    }

	/**
	 * Callers block here until init() releases the latch. The init thread itself is let through by
	 * its ThreadLocal flag, so init-time callers on that thread do not deadlock waiting on a latch
	 * only they can release. Interruptions are swallowed and the wait resumes.
	 */
	private final void checkWaitInitialization(){
		if (fInitThread != null && fInitThread.get() != null)
			return;
		
		while(true)
			try {
				fInitialized.acquire();
				return;
			}
			catch(InterruptedException e){
				fFeedback.trace("Ignore interruption exception!");
			}
		
	}
    /**
     * The RaveTaskExecutor built here is itself the returned task id, which rmRaveTask casts back.
     */
    public ITaskId addRaveTask(IRaveTask task, Schedule schedule) {
    	checkWaitInitialization();
    	
        return new RaveTaskExecutor(this,
                                    fFeedback, task, schedule, fHeartbeat);
    }

    /**
     * The id must be one returned by addRaveTask, or the cast throws ClassCastException.
     */
    public void rmRaveTask(ITaskId taskId) {
        if (!fKillRave) {
            ((RaveTaskExecutor)taskId).stopTask();
        }
    }

    /**
     * Each call uses a fresh context set, so no contexts from earlier loads are seen.
     */
    protected void loadConfiguration(File raveConfigFile) {
        loadConfiguration(raveConfigFile, new HashSet());
    }

    /**
     * Parses the file, closes the stream in finally, then asks the parser whether the file should
     * be rewritten. A missing file becomes a RuntimeException.
     */
    private final void loadConfiguration(File raveConfigFile,
                                         HashSet existingContexts) {

        if (parser == null) {
            parser = new ConfigFileParser(fListenerContainer,
                                              fRaveConfig, existingContexts, fCoreAgent,
                    fFeedback, fLocalizer);
        } else {
            parser.resetParser(existingContexts);
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(raveConfigFile);
            parser.parse(fis);
        } catch (FileNotFoundException e) {
            String errorMsg = "Failed loading Rave configuration!";
            fFeedback.error(errorMsg, e);
            throw new RuntimeException(errorMsg + e.getMessage());
        }
        finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ioe) {
                    fFeedback.warn("Failed closing stream!", ioe);
                }
            }
        }

        // now determine if the original config file needs updating
        // if so, then we will override the config file if possible
        if (parser.configNeedsUpdating()) {
            // If an override write is needed and fails, doWriting becomes false and the
            // update-only write is skipped; with no override, only the update write runs.
            boolean doWriting = true;
            final boolean doUpdating = parser.configHasElementsThatNeedOnlyUpdating();
            
            if (parser.configNeedsOverriding()) {
                doWriting = writeConfigFile(raveConfigFile, true);
            }
            
            if (doWriting && doUpdating) {
                writeConfigFile(raveConfigFile, false);
            }
        }
    }

    /**
     * This method will try to write the new file to the config file directly.
     * If it fails then it will save to a temp file.
     * @param raveConfigFile
     */
    private boolean writeConfigFile(File raveConfigFile, boolean deleteBackup) {
        // Returns false when the write is abandoned or fails and true otherwise. With deleteBackup
        // true the parser's override output replaces the file and the fresh .bak is deleted
        // afterwards; with false the update output is written and the backup is kept.
        FileOutputStream fos = null;
        File backupFile = null;
        try {
            // A separate File for the same path; it is redirected to a temp file when renaming the
            // original is refused.
            File updatedConfigFile = new File(raveConfigFile.getAbsolutePath());
            try {
                // backupFile first rotates older backups and frees the .bak name, then the
                // original is renamed onto it so the new content can be written at the original
                // path.
                backupFile = backupFile(updatedConfigFile);
                raveConfigFile.renameTo(backupFile);
            } catch (SecurityException se) {
                if (deleteBackup) {
                    final String errorMsg = "Config file needs to be overwritten, but file permissions do not " +
                                            "allow it!  Please update permissions and try again!";
                    fFeedback.warn(errorMsg);
                    fFeedback.verbose("", se);
                    return false;
                }

                // we update in a temp file
                backupFile = raveConfigFile;
                updatedConfigFile =
                        File.createTempFile(raveConfigFile.getName(), ".tmp");
                String errorMsg =
                        "Config file needs updating, but file permissions do not " +
                        "allow it! Writing updated config file to temp file: " +
                        updatedConfigFile.getAbsolutePath();
                fFeedback.warn(errorMsg);
                fFeedback.debug("", se);
            }

            // Normally this recreates the file at the original path, because the original was
            // renamed to the backup.
            fos = new FileOutputStream(updatedConfigFile);
            if (deleteBackup) {
                parser.overrideDocument(fos);
            } else {
                parser.updateDocument(fos);
            }

            // Only the .bak made for this write is removed; numbered backups from earlier
            // rotations remain.
            if (deleteBackup) {
                if ((backupFile != null) && backupFile.exists()) {
                    backupFile.delete();
                }
            }
        } catch (IOException ioe) {
            String errorMsg = "Error while updating configuration file!";
            fFeedback.warn(errorMsg);
            fFeedback.debug(ioe);

            // On a write error, if a separate backup exists, the partly written config file is
            // deleted and the backup is renamed back to the original name.
            if (backupFile != null && backupFile != raveConfigFile && backupFile.exists()) {
                //Failed writing.  Restore backup.
                if (raveConfigFile.exists()) {
                    raveConfigFile.delete();
                }
                backupFile.renameTo(raveConfigFile);
            }
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ioe) {
                    fFeedback.warn("Failed closing stream!", ioe);
                }
            }
        }

        return true;
    }


    /**
     * Example: with x.bak and x.bak.0001 present, the search stops at count 2; the loop renames
     * .0001 to .0002, then x.bak becomes x.bak.0001, and the returned x.bak path is free. Numbers
     * are padded to at least four digits without grouping, so 1 prints as 0001 and 12345 as 12345.
     */
    private File backupFile(File originalFile) throws SecurityException {

        File backupFile = new File(originalFile.getAbsolutePath() + ".bak");
        if (backupFile.exists()) {
            NumberFormat format = NumberFormat.getInstance();
            format.setMinimumIntegerDigits(4);
            format.setGroupingUsed(false);

            int count = 1;
            File newBackupFile =
                    new File(backupFile.getAbsolutePath() + "." + format.format(count));
            while (newBackupFile.exists()) {
                count++;
                newBackupFile =
                        new File(backupFile.getAbsolutePath() + "." + format.format(count));
            }

            for (; count > 1; count--) {
                File toMove =
                        new File(backupFile.getAbsolutePath() + "." + format.format(count - 1));
                toMove.renameTo(new File(backupFile.getAbsolutePath() + "." + format.format(count)));
            }

            File toMove = new File(backupFile.getAbsolutePath());

            toMove.renameTo(new File(backupFile.getAbsolutePath() + "." + format.format(1)));
        }

        return backupFile;
    }

    /**
     * Waits for init, then reads the file name from RaveConfiguration.
     */
    String getDataSourceProfileFileName() {
    	checkWaitInitialization();
        return fRaveConfig.getDataSourceProfileFileName();
    }

    protected IModuleFeedbackChannel getFeedback() {
        return fFeedback;
    }

    /**
     * Logs the product name, release, and build.
     *
     */
    private final void feedbackStartupMessage() {
        final String releaseStr =
                fLocalizer.IStringLocalizer_getLocalizedString("Release_String_Key");
        final String buildStr =
                fLocalizer.IStringLocalizer_getLocalizedString("Build_Number_String_Key");

        final String releaseAndBuild =
                fLocalizer.IStringLocalizer_getFormattedLocalizedString("FormattedChangeDetectorReleaseAndBuildString",
                                                                    releaseStr,
                                                                    buildStr);

        fFeedback.info(fLocalizer.IStringLocalizer_getFormattedLocalizedString("FormattedProductNameAndReleaseAndBuildString",
                                                                               fLocalizer.IStringLocalizer_getLocalizedString("Rave_Agent_Printable_Name"),
                                                                               releaseAndBuild));
    }

    /**
     * Service version 2 is reported to the host agent.
     */
    public int IAgentService_getServiceVersion() {
        return 2;
    }

    /**
     * Waits for init; returns null when init ended before creating directories.
     */
    public String getDataDir() {
    	checkWaitInitialization();
    	
        return fDataDirName;
    }

    public String getTmpDir() {
    	checkWaitInitialization();
    	
        return fTmpDirName;
    }

	/**
     * @return the server agent name
     */
    public synchronized String getName() {
    	checkWaitInitialization();
    	
        return fRaveConfig.getRaveAgentID();
    }

    /**
     * Returns true if ChangeDetector is in the process of shutting down.
     * @return true if ChangeDetector is shutting down.
     */
	public boolean raveShuttingDown() {
        return fKillRave;
    }

    /**
     * Shuts down the agent extension and releases its heartbeats and handlers.
     */
	public synchronized void shutDown() {
        if (fKillRave) {
            return;
        }
        fKillRave = true;
        fFeedback.warn("Shutting down ChangeDetector agent extension...");
        
        if (fHeartbeat != null) {
            fHeartbeat.tearDownIntervalHeartbeat();
        }
        
        if (fCompressionHeartbeat != null) {
            fCompressionHeartbeat.tearDownIntervalHeartbeat();
        }

        if (fConnectionManager != null) {
            fConnectionManager.destroy();
        }
        
        if (fAgentNameMappingHandler != null) {
            fAgentNameMappingHandler.destroy();
        }
        
        fFeedback.warn("Successfully shut down ChangeDetector agent extension.");
    }

    /**
     * Waits for init before delegating to the ConnectionManager.
     */
    public IWatchedAgent getWatchedAgentBean() {
    	checkWaitInitialization();
    	
        return fConnectionManager.getWatchedAgentBean();
    }

    /**
     * Waits for init before delegating to the name-mapping handler.
     */
    public void stopAgentNameMappingNotification(int id) {
    	checkWaitInitialization();
    	
    	fAgentNameMappingHandler.stopAgentNameMappingNotification(id);
    }
    
    public void startAgentNameMappingNotification() {
    	checkWaitInitialization();
    	
    	fAgentNameMappingHandler.startAgentNameMappingNotification();
    	
    }
    
    protected RaveConfiguration getRaveConfig() {
        return fRaveConfig;
    }

    /**
     * Check to see if the provided <code>watchedAgent</code> is stale
     * relative to the current connection state.
     *
     * @param watchedAgent An <code>IWatchedAgent</code> representing the Rave Agent we're talking to
     * @return true if this agent is out of date.
     */
    public boolean staleWatchedAgent(IWatchedAgent watchedAgent)  {
        return fConnectionManager.staleWatchedAgentBean(watchedAgent);
    }
    
    /**
     * set stores the new boolean in a volatile field, which init reads once to decide whether to
     * start compression and which isEnabled returns.
     */
    private final class CompressEntriesConfigurationProperty extends
            BooleanConfigurationProperty {
        private CompressEntriesConfigurationProperty(IAgent agent) {
            super("introscope.changeDetector.compressEntries.enable", Boolean.FALSE,
                    agent.IAgent_getModuleFeedback(), changeDetectorModule, agent.IAgent_getStringLocalizer());
        }

        volatile boolean value;
        public final boolean isEnabled() {
            return value;
        }
        
        public void set(Object newValue) {
            value = ((Boolean)newValue).booleanValue();
        }
    }

    /**
     * Wait value passed to the compression WaitAndExecuteBehavior.
     */
    private static final long kDefaultExecutionWait = 1000L;
    /**
     * Default number of classes processed per compression run.
     */
    private static final Integer kDefaultBatchSize =
            new Integer(100);

    /**
     * Batch size property read on every compression run.
     */
    private final class CompressEntriesBatchSizeConfigurationProperty extends
            PositiveIntegerConfigurationProperty {
        private CompressEntriesBatchSizeConfigurationProperty(IAgent agent) {
            super("introscope.changeDetector.compressEntries.batchSize",
                  kDefaultBatchSize, agent.IAgent_getModuleFeedback(),
                  changeDetectorModule, agent.IAgent_getStringLocalizer());
        }
    }

}
