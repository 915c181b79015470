/*
 * Runs a standalone agent process that turns incoming text into metric and event recorders and
 * keeps configured plugins running. main constructs the instance, which also sets the static
 * singleton, then calls start. start reads the preferences file, starts the optional network and
 * HTTP servers, a heartbeat and a cron service, and a thread pool sized to the servers plus
 * plugins. main then blocks. Text passed to parseResults is routed by its first character to the
 * simple "name=value" or "event:key=value&..." parser or to the XML parser; XML roots other than
 * metric and event go to handlers that extensions register through registerXMLDataHandler. Metric
 * recorders are cached in a shared table keyed by name and type, and parse failures are logged and
 * returned as null.
 */
package com.dorratra.introscope.epagent;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.PooledExecutor;
import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.epa.IXMLHandler;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.transformer.TransformerAdministrator;
import com.dorratra.introscope.epagent.api.DataRecorder;
import com.dorratra.introscope.epagent.api.DataRecorderFactory;
import com.dorratra.introscope.epagent.api.EventRecorder;
import com.dorratra.introscope.epagent.api.EventRecorderFactory;
import com.dorratra.introscope.epagent.api.IllegalMetricNameException;
import com.dorratra.introscope.epagent.api.IllegalMetricTypeException;
import com.dorratra.introscope.epagent.api.IllegalValueException;
import com.dorratra.introscope.epagent.cron.CronEntryScheduleException;
import com.dorratra.introscope.epagent.cron.CronService;
import com.dorratra.introscope.epagent.cron.ICronJob;
import com.dorratra.introscope.etc.AIntroscopeInstalledApplication;
import com.dorratra.introscope.install.IntroscopeInstallation;
import com.dorratra.introscope.install.IntroscopeVersion;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.feedback.ApplicationFeedback;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.MultipleResourceBundleStringLocalizer;
import com.dorratra.util.version.IVersion;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Agent process that collects metrics and events from plugins and its network and HTTP servers
 * and reports them through the AgentShim agent singleton.
 */
public class EPAgent {
	/**
	 * Special IXMLHandler implementation placeholder to hold a spot in the table of registered IXMLHandlers
	 * while a thread is waiting for an extension to install an IXMLHandler.
	 */
	private class MissingXMLHandlerPlaceholder implements IXMLHandler {
		/**
		 * Does nothing; parseWithRegXMLHandler checks for this type and throws before it would
		 * ever pass data here.
		 */
		public void handleData(String s) {

		}

	}

	/**
	 * Shared by every XML parse and locked in getXMLDocRoot, since a DocumentBuilder is not
	 * thread-safe. It stays null if the factory rejects one of the features set in the
	 * constructor, and then getXMLDocRoot returns null.
	 */
	private DocumentBuilder docBuilder;
	
	/**
	 * Holds the most recently constructed agent; the static GetInstance, GetFeedback and
	 * GetLocalizer helpers all reach fields through it.
	 */
	private static EPAgent sSelf = null;

	/**
	 * Module tag passed with trace and error messages so they can be attributed to this agent.
	 */
	final static Module kModule = new Module("EPAgent");

	private final IModuleFeedbackChannel fFeedback;

	private final IStringLocalizer fLocalizer;

	private final IVersion fVersion;

	private final EPACommandLine fCommandLine;

	private final AIntroscopeInstalledApplication fApplication;

	/**
	 * Keep a synchronized table of typed metric names to metric recorders. The keys are formed by the name,
	 * followed by "_", followed by the type of data recorder, lower-cased unless metric names are case sensitive.
	 */
	private final Map fMetricTable = Collections.synchronizedMap(new HashMap());

	// Configuration
	private EPAConfig fConfig;

	/**
	 * Created only when the configuration asks for it, otherwise left null.
	 */
	private HttpServer fHttpServer;

	private NetworkServer fNetworkServer;

	/**
	 * Started in start and also handed to the cron service and the application feedback; stateless
	 * plugins without a cron schedule run as its behaviors.
	 */
	private IntervalHeartbeat fHeartbeat;

	private CronService fCronService;

	/**
	 * Sized in start to one thread per started server plus one per configured plugin.
	 */
	private PooledExecutor fThreadPool;
	// Handlers for extensions registered via registerXMLDataHandler
	private Map fXMLDataHandlers;
	/**
	 * Default-locale date format used to parse event startTime attributes; parse calls lock on it
	 * because DateFormat keeps mutable state between calls.
	 */
	private DateFormat fDateFormat;
	/**
	 * Copied from the configuration in start; when false, findOrCreateMetric lowercases its table
	 * keys so names differing only in case share one recorder.
	 */
	private boolean fMetricCaseSensitive;
	/**
	 * Monitor that pairs registerXMLDataHandlerInternal, which notifies, with the wait loop in
	 * parseWithRegXMLHandler.
	 */
	private Object lockRegister = new Object();

	// Data types
	private static final int kSimpleDataStream = 1;
	/**
	 * Returned by getType: input starting with '<' is XML, anything else is the simple text
	 * format.
	 */
	private static final int kXMLDataStream = 2;

	// Event types
	private final static String kEventPrefix = "event";
	/**
	 * Together with kEventPrefix, marks simple input such as "event: type=login" as an event
	 * rather than a metric.
	 */
	private final static String kEventPrefixDelimiter = ":";

	/**
	 * Sentinel returned when the process ID or version cannot be determined; start then skips
	 * reporting that value.
	 */
	private static final String kUnknown = "unknown";

	/**
	 * IXMLHandler initialization wait in ms
	 */
	private static final long INITALIZATION_WAIT = 1000;
	/**
	 * Maximum number of times to try for IXMLHandler initialization
	 */
	private static final int INITALIZATION_RETRY = 30;

	// XML tags and attributes
	private static final String kMETRIC_XML_TAG = "metric";
	/**
	 * Element and attribute names recognised in XML input, e.g. <metric name="A:B" value="5"
	 * type="IntCounter"/> or an event element with resource, startTime, offset and duration
	 * attributes plus param and calledComponent children.
	 */
	private static final String kNAME_XML_ATTR = "name";
	private static final String kVALUE_XML_ATTR = "value";
	private static final String kTYPE_XML_ATTR = "type";
	private static final String kEVENT_XML_TAG = "event";
	private static final String kTIMESTAMP_XML_ATTR = "startTime";
	private static final String kOFFSET_XML_ATTR = "offset";
	private static final String kDURATION_XML_ATTR = "duration";
	private static final String kRESOURCE_XML_ATTR = "resource";
	private static final String kPARAM_XML_TAG = "param";
	private static final String kCALLED_COMPONENT_XML_TAG = "calledComponent";

	/**
	 * Constructor for EPAgent.
	 */
	EPAgent(String[] args) throws IOException {
		// Assigned before anything else so main's error handling can reach the feedback channel
		// through GetFeedback even if a later constructor step throws.
		sSelf = this;
		ApplicationFeedback feedback = new ApplicationFeedback("EPAgent", false);
		fFeedback = feedback;

		// All localized message keys used in this class are looked up across these resource
		// bundles.
		fLocalizer = new MultipleResourceBundleStringLocalizer(fFeedback, EPAgent.class.getClassLoader(), new String[]{
				"com.dorratra.introscope.epagent.properties.EPAgentReleaseStrings",
				"com.dorratra.introscope.epagent.properties.EPAgentStrings",
				"com.dorratra.introscope.epagent.cron.CronStrings",
				"com.dorratra.introscope.properties.IntroscopeCommonStrings",
				"com.dorratra.introscope.properties.IntroscopeErrorMessages",
				"com.dorratra.introscope.properties.IntroscopeVersionStrings",
				"com.dorratra.properties.CoreCommonStrings"});
		fVersion = new IntroscopeVersion(fLocalizer);

		try {
			// setFeature throws ParserConfigurationException when the parser does not support a
			// feature; the error is logged, construction continues and docBuilder stays null, so
			// XML input cannot be parsed.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// incoming XML is untrusted; do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			docBuilder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			fFeedback.error(e);
		}

		// The command line supplies the installation base directory used to locate the
		// configuration subdirectory.
		fCommandLine = new EPACommandLine(args, fLocalizer);
		fApplication = new EPAgentIntrocopeInstalledApplication(feedback, fLocalizer, fVersion, fCommandLine
				.getInstallBase());
		// A Hashtable, so single get and put calls are synchronized; the wait-and-recheck sequence
		// in parseWithRegXMLHandler additionally locks lockRegister.
		fXMLDataHandlers = new Hashtable();
		fDateFormat = DateFormat.getDateInstance();
	}

	/**
	 * Start the agent.
	 */
	private void start() throws IOException, IllegalConfigurationException, AgentNotAvailableException {
		TransformerAdministrator.setTransformerRequired(false);
		// locate the preferences file
		File prefsFile = getPrefsFile(fApplication.getInstallation());
		// The chosen preferences path is published as a system property before the first
		// AgentShim.getAgent call below.
		System.setProperty("com.dorratra.introscope.agentProfile", prefsFile.getPath());

		// report which preferences file is used
		fFeedback.info(fLocalizer.IStringLocalizer_getFormattedLocalizedString("EPA_Config_File_Loading",
				prefsFile.getPath()));
		// Set when any server or plugin is started; if it stays false, start throws because the
		// agent would have nothing to do.
		boolean didSomething = false;
		// Turns off transaction trace sampling and stall reporting in the agent's indexed
		// properties.
		AgentShim.getAgent().IAgent_getIndexedProperties().setProperty(
				"introscope.agent.transactiontracer.sampling.enabled", "false");
		AgentShim.getAgent().IAgent_getIndexedProperties().setProperty("introscope.agent.stalls.enable", "false");

		// The process ID is reported as a constant string metric only when it could be extracted.
		String epAgentProcessID = getEPAgentPid();

		if (!epAgentProcessID.equals(kUnknown)) {
			DataAccumulatorFactory factory = AgentShim.getAgent().IAgent_getDataAccumulatorFactory();
			factory.safeGetStringConstantDataAccumulator("ProcessID", epAgentProcessID);
		}

		String agentBuildAndReleaseVersion = getAgentBuildAndReleaseVersion();
		if (!agentBuildAndReleaseVersion.equals(kUnknown)) {
			DataAccumulatorFactory factory = AgentShim.getAgent().IAgent_getDataAccumulatorFactory();
			factory.safeGetStringConstantDataAccumulator("Build and Release", agentBuildAndReleaseVersion);
		}

		fConfig = new EPAConfig();
		fConfig.parseConfigFile(prefsFile);

		// Example: network server enabled, HTTP server disabled and three plugins give a pool of 1
		// + 3 = 4 threads.
		int threadPoolSize = 0;
		if (fConfig.createNetworkServer()) {
			fNetworkServer = new NetworkServer(fConfig.getNetworkPort());
			fNetworkServer.start();
			++threadPoolSize;
			didSomething = true;
		}

		if (fConfig.createHttpServer()) {
			fHttpServer = new HttpServer(fConfig.getHttpPort());
			fHttpServer.start();
			++threadPoolSize;
			didSomething = true;
		}

		fMetricCaseSensitive = fConfig.getMetricCaseSensitive();

		fHeartbeat = new IntervalHeartbeat("EPA Heartbeat", fFeedback, fLocalizer, INITALIZATION_WAIT);
		fHeartbeat.start();

		fCronService = new CronService(fFeedback, fLocalizer, fHeartbeat);

		fApplication.getApplicationFeedback().setConfiguration(prefsFile.getAbsolutePath(), fHeartbeat, true);

		threadPoolSize += fConfig.getPlugins().size();
		fThreadPool = new PooledExecutor(threadPoolSize);

		// Each plugin takes one of three paths: stateless with a schedule becomes a cron job,
		// stateless without one becomes a heartbeat behavior at its interval, and any other plugin
		// gets its own thread.
		for (Iterator iter = fConfig.getPlugins().iterator(); iter.hasNext();) {
			didSomething = true;
			final EPAPlugin p = (EPAPlugin) iter.next();
			if (p.isStateless()) {
				if (null != p.getSchedule()) {
					// The job hands the plugin to the pool rather than running it on the thread
					// that fires the job.
					ICronJob job = new ICronJob() {
						public String ICronJob_getName() {
							return p.getName();
						}

						public void ICronJob_run() {
							executeInPool(p);
						}
					};

					try {
						fCronService.addJob(job, p.getSchedule());
					} catch (CronEntryScheduleException e) {
						// A bad schedule aborts startup with a configuration error instead of
						// skipping that plugin.
						throw new IllegalConfigurationException(e);
					}

				} else {
					ITimestampedRunnable behavior = new ITimestampedRunnable() {
						public void ITimestampedRunnable_execute(long millis) {
							executeInPool(p);
						}
					};

					fHeartbeat.addBehavior(behavior, p.getName(), true, p.getInterval(), true);
				}
			} else {

				new Thread(p).start(); // fire and forget
			}
		}

		// Reached only when neither server is enabled and no plugins are configured.
		if (!didSomething) {
			String s = fLocalizer.IStringLocalizer_getFormattedLocalizedString("no_work_to_do_1P", fApplication
					.getFullName());
			throw new IllegalConfigurationException(s);
		}

		String message = fLocalizer.IStringLocalizer_getFormattedLocalizedString("EPA_Startup_Succeeded_Message",
				fApplication.getFullName());
		GetFeedback().info(message);
	}

	/**
	 * For release R and build B this yields "Release R ( B ) ".
	 */
	private String getAgentBuildAndReleaseVersion() {
		String agentBuildAndReleaseVersion = "Release " + fVersion.IVersion_getReleaseString() + " ( "
				+ fVersion.IVersion_getBuildNumberString() + " ) ";
		if (agentBuildAndReleaseVersion != null) {
			return agentBuildAndReleaseVersion;
		}
		return kUnknown;
	}

	/**
	 * The runtime name commonly has the form "pid@host", so "1234@myhost" yields "1234"; a name
	 * without '@', or with '@' first, yields kUnknown.
	 */
	private String getEPAgentPid() {
		String epAgentProcessID = ManagementFactory.getRuntimeMXBean().getName();

		if (epAgentProcessID != null) {
			int atSymbol = epAgentProcessID.indexOf("@");
			if (atSymbol > 0) {
				return epAgentProcessID.substring(0, atSymbol);
			}
		}
		return kUnknown;
	}

	/**
	 * Resolution order: the first system property, then the second; with neither, the default file
	 * name in the installation configuration directory, then in the working directory. Whatever is
	 * chosen must exist or FileNotFoundException is thrown.
	 */
	private File getPrefsFile(IntroscopeInstallation install) throws FileNotFoundException {
		// use properties specified on command line
		String prefsFileName = System.getProperty("com.dorratra.fieldeng.epagent.properties");
		if (prefsFileName == null) {
			// check canonical system property name
			prefsFileName = System.getProperty("com.dorratra.introscope.epagent.properties");
		}

		File prefsFile;
		if (prefsFileName == null) {
			// use properties file in the installation subdirectory
			prefsFile = new File(install.getInstallationSubDirectoryPath(IntroscopeInstallation.kConfigurationDirectory),
					"IntroscopeEPAgent.properties");
			if (!prefsFile.exists()) {
				if (fFeedback.isVerboseEnabled()) {
					fFeedback.verbose("EPAgent cannot find " + prefsFile.getPath()
							+ ", will now try EPAgent root directory");
				}
				// if that doesn't exist, try the current directory
				prefsFile = new File("IntroscopeEPAgent.properties");
			}
		} else {
			// A name with no parent, e.g. "my.properties", is looked up in the configuration
			// directory, while "conf/my.properties" is used as given, relative to the working
			// directory.
			String dir = new File(prefsFileName).getParent();
			// a bare file name is looked up in the installation subdirectory
			if (dir == null) {
				prefsFile = new File(install.getInstallationSubDirectoryPath(IntroscopeInstallation.kConfigurationDirectory),
						prefsFileName);
			} else {
				prefsFile = new File(prefsFileName);
			}
		}

		if (!prefsFile.exists()) {
			String message = GetLocalizer().IStringLocalizer_getFormattedLocalizedString(
					"EPA_Config_File_Err_File_Not_Found", prefsFile.getPath());
			throw new FileNotFoundException(message);
		}
		if (fFeedback.isVerboseEnabled()) {
			try {
				fFeedback.verbose("EPAgent using preferences file " + prefsFile.getCanonicalPath());
			} catch (IOException e) {
				fFeedback.verbose(e);
			}
		}
		return prefsFile;
	}

	static EPAgent GetInstance() {
		return sSelf;
	}

	/**
	 * Used by extensions to register an IXMLHandler to associate with the root element name of the XML it handles.
	 */
	public static void registerXMLDataHandler(String rootName, IXMLHandler handler) {
		// Requires an agent to have been constructed, since it goes through GetInstance.
		EPAgent.GetInstance().registerXMLDataHandlerInternal(rootName, handler);

	}

	/**
	 * put replaces any earlier entry for the root name, including a MissingXMLHandlerPlaceholder,
	 * so a late registration makes that root usable again.
	 */
	private void registerXMLDataHandlerInternal(String rootName, IXMLHandler handler) {
		synchronized (lockRegister) {
			fXMLDataHandlers.put(rootName, handler);
			// Wakes every thread waiting in parseWithRegXMLHandler so it rechecks the table at
			// once instead of after its full wait.
			lockRegister.notifyAll();
		}
	}

	static IModuleFeedbackChannel GetFeedback() {
		return GetInstance().getFeedback();
	}

	static IStringLocalizer GetLocalizer() {
		return GetInstance().getLocalizer();
	}

	IModuleFeedbackChannel getFeedback() {
		return fFeedback;
	}

	IStringLocalizer getLocalizer() {
		return fLocalizer;
	}

	EPAConfig getConfig() {
		return fConfig;
	}

	public static void main(String[] args) {
		try {
			EPAgent epagent = new EPAgent(args);
			epagent.start();

			// After a successful start the main thread parks on the agent's monitor while the
			// servers, heartbeat, cron service and plugin threads do the work.
			synchronized (epagent) {
				epagent.wait();
			}
		} catch (Throwable t) {
			// Any Throwable from construction or startup is reported in localized form when
			// feedback and localizer exist, otherwise printed to standard error.
			IModuleFeedbackChannel f = GetFeedback();
			IStringLocalizer l = GetLocalizer();
			if (null != f && null != l) {
				String s = l.IStringLocalizer_getFormattedLocalizedString("failed_to_start_1P", t.getMessage());
				f.error(s, t);
			} else {
				System.err.println("EPAgent failed to start because: " + t.getMessage());
				t.printStackTrace(System.err);
			}
		}
	}

	/**
	 * If the pool call is interrupted, this run of the plugin is skipped and only traced; later
	 * scheduled runs are unaffected.
	 */
	void executeInPool(Runnable r) {
		try {
			// may throw an InterruptedException
			fThreadPool.execute(r);
		} catch (InterruptedException ie) {
			GetFeedback().trace(kModule, "Error executing plugin: " + r.toString(), ie);
		}
	}

	/**
	 * Key example: name "CPU:Load" and type "IntCounter" give "cpu:load_intcounter" when
	 * case-insensitive. The get-then-put is atomic because a synchronizedMap uses itself as its
	 * lock. A missing or removed recorder is replaced with a new one; if the factory throws,
	 * nothing is stored.
	 */
	DataRecorder findOrCreateMetric(String name, String type) throws IllegalMetricNameException,
			IllegalMetricTypeException {
		synchronized (fMetricTable) {
			String key = null;
			if (fMetricCaseSensitive) {
				key = name + '_' + type;
			} else {
				key = (name + '_' + type).toLowerCase();
			}

			DataRecorder result = (DataRecorder) fMetricTable.get(key);
			if (null == result || result.isRemoved()) {
				DataRecorder recorder = DataRecorderFactory.createDataRecorderForType(type, name);

				result = recorder;

				fMetricTable.put(key, result);
			}

			return result;
		}
	}

	/**
	 * Returns the recorder that received the data, or null for extension-handled XML, unknown
	 * formats or any logged parse failure; source only labels the error messages.
	 */
	Object parseResults(String source, String data) {
		try {
			int formatType = getType(data);
			switch (formatType) {
			case kSimpleDataStream:
				return parseSimpleResults(data);
			case kXMLDataStream:
				return parseXMLResults(data);

			default:
				return null;
			}
		} catch (IllegalDataFormatException e) {
			String s = GetLocalizer().IStringLocalizer_getFormattedLocalizedString("invalid_metric_data_2P", source,
					e.getMessage());
			GetFeedback().error(kModule, s);
			return null;
		} catch (IllegalValueException e) {
			String s = GetLocalizer().IStringLocalizer_getFormattedLocalizedString("invalid_metric_value_2P", source,
					e.getMessage());
			GetFeedback().error(kModule, s);
			return null;
		} catch (IllegalMetricNameException e) {
			String s = GetLocalizer().IStringLocalizer_getFormattedLocalizedString("invalid_metric_name_2P", source,
					e.getMessage());
			GetFeedback().error(kModule, s);
			return null;
		} catch (IllegalMetricTypeException e) {
			String s = GetLocalizer().IStringLocalizer_getFormattedLocalizedString("invalid_metric_type_2P", source,
					e.getMessage());
			GetFeedback().error(kModule, s);
			return null;
		}
	}

	private Object parseSimpleResults(String inString) throws IllegalValueException, IllegalDataFormatException,
			IllegalMetricNameException, IllegalMetricTypeException {
		// Example: "Requests=42" goes to the metric parser, while "Event: type=login" goes to the
		// event parser starting after the colon and space.
		int eventDataStart = getEventDataStartIndex(inString);
		if (eventDataStart == -1) {
			// if this isn't an event, treat as a metric
			return parseSimpleMetricResults(inString);
		}

		return parseSimpleEventResults(inString, eventDataStart);
	}

	private int getEventDataStartIndex(String inString) {
		int delimIndex = inString.indexOf(kEventPrefixDelimiter);
		// A colon at index 0 is not treated as an event prefix, so such input falls through to the
		// metric parser.
		if (delimIndex > 0) {
			// if there's a delimeter character, see if the queue name matches
			// "event"
			// ignoring case
			String maybeEventPrefix = inString.substring(0, delimIndex).trim().toLowerCase();
			if (maybeEventPrefix.equals(kEventPrefix)) {

				// if the queue name matches "event" (ignoring case), then skip
				// past the delimiter and any whitespace
				do {
					++delimIndex;
				} while (delimIndex < inString.length() && Character.isWhitespace(inString.charAt(delimIndex)));

				return delimIndex;
			}
		}
		return -1;
	}

	/**
	 * Example: "event:type=login&user=a" from index 6 yields the map {type=login, user=a} and a
	 * recorder for type "login". Repeated keys keep the last value, a trailing '&' ends parsing
	 * normally, and nothing after the prefix or a pair without '=' throws.
	 */
	EventRecorder parseSimpleEventResults(String inString, int fromWhere) throws IllegalDataFormatException {
		// make a stab at decoding the incoming string; if it's encoded with
		// legal URL encoding, great; if not, just work with it as literal and
		// try to make sense of it anyway
		String decoded = inString;
		try {
			// URLDecoder.decode throws IllegalArgumentException on malformed % escapes; that is
			// caught and the raw string is parsed instead.
			decoded = URLDecoder.decode(inString);
		} catch (Exception e) {
		}

		Map eventData = new HashMap();
		int startIndex = fromWhere;
		int endString = decoded.length();
		int endIndex = decoded.indexOf('&', startIndex);
		if (endIndex == -1) {
			// a single key/value pair runs to the end of the string
			endIndex = endString;
		}
		String eventType = null;

		boolean timeToFinish = false;
		do {
			int equalsIndex = decoded.indexOf('=', startIndex);
			if (equalsIndex != -1 && equalsIndex < endIndex) {
				String key = decoded.substring(startIndex, equalsIndex);
				String value = decoded.substring(equalsIndex + 1, endIndex);
				eventData.put(key, value);

				if (key.equals("type")) {
					eventType = value;
				}
			} else {
				// Log an error and abandon this feed
				throw new IllegalDataFormatException("Bad event data format: missing '='");
			}

			// Moves past the '&'; when that reaches the end of the string the loop stops after the
			// pair just stored.
			startIndex = endIndex + 1;
			if (startIndex < endString) {
				endIndex = decoded.indexOf('&', startIndex);
				if (endIndex == -1) {
					// the remainder of the string is the end substring
					endIndex = endString;
				}
			} else {
				// we should have finished the string; just treat this as the
				// last token
				timeToFinish = true;
			}
		} while (!timeToFinish);

		if (eventType == null) {
			throw new IllegalDataFormatException("Missing event type");
		}

		// Missing type is rejected above, so the recorder is always looked up with a non-null
		// event type.
		EventRecorder recorder = EventRecorderFactory.getEventRecorder(eventType);
		recorder.addEventData(eventData);
		return recorder;
	}

	/**
	 * Everything before the first '=' is the name, trimmed, and everything after it the value.
	 * "Requests=42" records an IntCounter; "Status=ok" or "x=" fails Long.parseLong and records a
	 * StringEvent. Input without '=' throws with the whole string as its message.
	 */
	private DataRecorder parseSimpleMetricResults(String inString) throws IllegalValueException,
			IllegalDataFormatException, IllegalMetricNameException, IllegalMetricTypeException {
		int length = inString.length();
		int index = inString.indexOf('=');
		if (index == -1) {
			throw new IllegalDataFormatException(inString);
		}
		String name = inString.substring(0, index).trim();
		String value = "";
		String type = "IntCounter";

		if (index < length) {
			value = inString.substring(index + 1);
		}

		try {
			Long.parseLong(value);
		} catch (NumberFormatException e) {
			type = "StringEvent";
		}

		DataRecorder result = findOrCreateMetric(name, type);
		result.recordValue(value);
		return result;
	}

	/**
	 * Bytes come from the platform default charset. The builder is locked for the whole parse, so
	 * concurrent XML inputs are parsed one at a time.
	 */
	Element getXMLDocRoot(String inString) throws IllegalDataFormatException, SAXException, IOException {
		if (docBuilder != null) {
			synchronized (docBuilder) {
				Document doc = docBuilder.parse(new ByteArrayInputStream(inString.getBytes()));
				if (doc == null) {
					return null;
				}

				return doc.getDocumentElement();
			}
		}

		return null;
	}

	/**
	 * A metric root records its value into the cached recorder; an event root becomes
	 * TransactionComponentData with the current time as default start and its resource as the
	 * event type. Any other root goes to an extension handler and null is returned. DOM, SAX and
	 * IO errors are rethrown as IllegalDataFormatException.
	 */
	Object parseXMLResults(String inString) throws IllegalValueException, IllegalDataFormatException,
			IllegalMetricNameException, IllegalMetricTypeException {
		try {
			String strName = null;
			String strValue = null;
			String strType = null;
			Element docRoot = getXMLDocRoot(inString);
			Node metric = docRoot;
			if (metric.getNodeType() != Node.ELEMENT_NODE) {
				throw new IllegalDataFormatException(inString);
			}

			if (metric.getNodeName().equals(kMETRIC_XML_TAG)) {
				strName = ((Element) metric).getAttribute(kNAME_XML_ATTR);

				strValue = ((Element) metric).getAttribute(kVALUE_XML_ATTR);

				strType = ((Element) metric).getAttribute(kTYPE_XML_ATTR);

				if ((strName == null) || (strValue == null) || (strType == null)) {
					throw new IllegalDataFormatException(inString);
				}

				DataRecorder result = findOrCreateMetric(strName, strType);

				result.recordValue(strValue);

				return result;
			} else if (metric.getNodeName().equals(kEVENT_XML_TAG)) {

				// buildComponentData logs its own errors and returns null, which is turned into a
				// format error here.
				TransactionComponentData data = buildComponentData(metric, System.currentTimeMillis());
				if (data == null) {
					throw new IllegalDataFormatException(inString);
				}
				String eventType = data.getResource();
				EventRecorder recorder = EventRecorderFactory.getEventRecorder(eventType);
				recorder.addEvent(data);
				return recorder;
			}

			parseWithRegXMLHandler(docRoot, inString);

			return null;
		} catch (DOMException e) {
			throw new IllegalDataFormatException(inString, e);
		} catch (SAXException e) {
			throw new IllegalDataFormatException(inString, e);
		} catch (IOException e) {
			throw new IllegalDataFormatException(inString, e);
		}
	}

	/**
	 * Passes the XML data to the extension handler registered for its root element.
	 */
	private void parseWithRegXMLHandler(Element docRoot, String inString) throws IllegalDataFormatException {
		// delegate XML to extension, if one is registered for its root node
		if (docRoot.getNodeType() == Node.ELEMENT_NODE) {
			String docRootName = docRoot.getNodeName();

			// Example: the first input with an unregistered root waits up to 30 rounds of 1000 ms,
			// about 30 seconds, then stores a placeholder. Later inputs with that root find the
			// placeholder at once and throw without waiting, until a real handler is registered
			// and replaces it.
			IXMLHandler handler = (IXMLHandler) fXMLDataHandlers.get(docRootName);

			// If no handler has been registered, perhaps there isn't one yet because the extensions that load
			// them haven't installed it yet. Check INITALIZATION_RETRY times in INITALIZATION_WAIT time
			// intervals and register a placeholder to hold a spot in the table to indicate that other
			// threads should not continue to wait.
			int retry = 0;
			while (handler == null && retry < INITALIZATION_RETRY) {
				synchronized (lockRegister) {
					try {
						fFeedback.verbose(retry + " Waiting " + INITALIZATION_WAIT
								+ "ms for initialization of extension able to handle " + docRootName);
						// The wait ends early when registerXMLDataHandlerInternal calls notifyAll,
						// and the finally block rechecks the table either way.
						lockRegister.wait(INITALIZATION_WAIT);
					} catch (InterruptedException e) {
						// keep going
					} finally {
						// Interrupted waits also count toward the retry limit, so the loop always
						// ends.
						retry++;
						handler = (IXMLHandler) fXMLDataHandlers.get(docRootName);
					}
				}
			}
			if (handler == null) {
				// Even after waiting, there is no handler present - register a placeholder in the table to indicate
				// it is missing
				fXMLDataHandlers.put(docRootName, new MissingXMLHandlerPlaceholder());
			}

			if (handler != null) {
				//If there is a missing placeholder for the handler, then it never appeared, so throw an Exception
				if (handler instanceof MissingXMLHandlerPlaceholder) {
					throw new IllegalDataFormatException(inString);
				}

				handler.handleData(inString);
				return;
			}
		}
		// Could not parse the data
		throw new IllegalDataFormatException(inString);
	}

	/**
	 * Recursive: children are built with this node's effective start (startTime plus offset) as
	 * their default start. Any exception, including a missing resource or a bad param, is logged
	 * and null is returned; a child that fails this way is added as a null entry by
	 * getCalledComponents.
	 */
	TransactionComponentData buildComponentData(Node node, long startTime) throws IllegalDataFormatException {
		TransactionComponentData result = null;

		try {
			/*
			 * parse attributes of the node we've been given, and create
			 * calledComponents based on its children
			 */
			SortedNodes sorted = sortNodeInfo(node);

			AttributeInfo info = getAttributeInfo(sorted.attrs, startTime);
			if (info == null) {
				throw new IllegalDataFormatException("No resource element in stream");
			}

			Map params = getParams(sorted.params);
			if (params == null) {
				params = TransactionComponentData.kNoParameters;
			}

			// when getting children, use our parents start time
			TransactionComponentData[] calledComponents = getCalledComponents(sorted.calledComponents, info
					.getStartTime());
			if (calledComponents == null) {
				calledComponents = TransactionComponentData.kNoCalledComponents;
			}

			result = new TransactionComponentData(info.resource, info.getStartTime(), info.duration, params,
					calledComponents);
		} catch (Exception e) {
			fFeedback.error(e);
		}

		return result;
	}

	/**
	 * startTime is tried first with the shared DateFormat and then as epoch milliseconds; an
	 * unparsable value keeps the default. Example: startTime="1000" offset="250" gives an
	 * effective start of 1250. Duration defaults to 0, and null is returned when there is no
	 * resource attribute.
	 */
	private AttributeInfo getAttributeInfo(List attrs, long startTime) {
		AttributeInfo result = null;
		AttributeInfo workingCopy = new AttributeInfo(startTime);

		if (attrs != null) {
			Iterator it = attrs.iterator();
			while (it.hasNext()) {
				Node attr = (Node) it.next();
				if (attr.getNodeName().equals(kRESOURCE_XML_ATTR)) {
					workingCopy.resource = attr.getNodeValue();
				} else if (attr.getNodeName().equals(kTIMESTAMP_XML_ATTR)) {
					String nodeVal = attr.getNodeValue();
					try {
						Date realTimestamp;
						synchronized (fDateFormat) {
							realTimestamp = fDateFormat.parse(nodeVal);
						}
						workingCopy.setStartTime(realTimestamp.getTime());
					} catch (ParseException pe) {
						// may have formatted as long
						try {
							long timeInMillis = Long.parseLong(nodeVal);
							workingCopy.setStartTime(timeInMillis);
						} catch (NumberFormatException nfe) {
							// oh well, fall back to current values
						}
					}
				} else if (attr.getNodeName().equals(kOFFSET_XML_ATTR)) {
					try {
						long offset = Long.parseLong(attr.getNodeValue());
						workingCopy.setOffset(offset);
					} catch (NumberFormatException nfe) {
						// oh well, fall back to current values
					}
				} else if (attr.getNodeName().equals(kDURATION_XML_ATTR)) {
					try {
						long realDuration = Long.parseLong(attr.getNodeValue());
						workingCopy.duration = realDuration;
					} catch (NumberFormatException nfe) {
						// oh well, fall back to current values
					}
				}
			}
		}

		// resource is required - if it's non-null, we've succeeded
		if (workingCopy.resource != null) {
			result = workingCopy;
		}

		return result;
	}

	/**
	 * Every param node needs both name and value attributes or the whole component is rejected.
	 * Duplicate names keep the last value, and an empty list gives an empty map.
	 */
	private Map getParams(List params) throws IllegalDataFormatException {
		Map result = null;
		if (params != null) {
			result = new HashMap();

			Iterator it = params.iterator();
			while (it.hasNext()) {
				Node paramNode = (Node) it.next();

				NamedNodeMap paramAttrs = paramNode.getAttributes();
				Node paramAttrNameNode = paramAttrs.getNamedItem(kNAME_XML_ATTR);
				Node paramAttrValueNode = paramAttrs.getNamedItem(kVALUE_XML_ATTR);

				if (paramAttrNameNode == null || paramAttrValueNode == null) {
					throw new IllegalDataFormatException("Badly-formed param node");
				}

				result.put(paramAttrNameNode.getNodeValue(), paramAttrValueNode.getNodeValue());
			}
		}

		return result;
	}

	/**
	 * Returns null when there are no children, which buildComponentData replaces with
	 * kNoCalledComponents.
	 */
	private TransactionComponentData[] getCalledComponents(List children, long startTime)
			throws IllegalDataFormatException {
		TransactionComponentData[] result = null;
		if (children != null) {
			List calledComponents = new ArrayList();

			Iterator it = children.iterator();
			while (it.hasNext()) {
				Node calledComponentNode = (Node) it.next();
				TransactionComponentData childData = buildComponentData(calledComponentNode, startTime);

				calledComponents.add(childData);
			}
			if (calledComponents.size() > 0) {
				result = new TransactionComponentData[calledComponents.size()];
				result = (TransactionComponentData[]) calledComponents.toArray(result);
			}
		}

		return result;
	}

	/**
	 * Only direct element children named param or calledComponent are collected, in document
	 * order; text and other elements are ignored, and every attribute of the node is copied into
	 * attrs.
	 */
	private SortedNodes sortNodeInfo(Node parent) {
		SortedNodes result = new SortedNodes();
		List attrs = new ArrayList(3);
		List params = new ArrayList();
		List calledComponents = new ArrayList();

		result.attrs = attrs;
		result.params = params;
		result.calledComponents = calledComponents;

		NodeList childList = parent.getChildNodes();
		int nChildren = childList.getLength();
		for (int i = 0; i < nChildren; i++) {
			Node childNode = childList.item(i);
			switch (childNode.getNodeType()) {
			default:
				break;
			case Node.ELEMENT_NODE:
				if (childNode.getNodeName().equals(kPARAM_XML_TAG)) {
					params.add(childNode);
				} else if (childNode.getNodeName().equals(kCALLED_COMPONENT_XML_TAG)) {
					calledComponents.add(childNode);
				}
				break;
			}
		}

		NamedNodeMap nodeAttrs = parent.getAttributes();
		if (attrs != null) {
			for (int i = 0; i < nodeAttrs.getLength(); i++) {
				attrs.add(nodeAttrs.item(i));
			}
		}

		return result;
	}

	private int getType(String inString) {
		// Only the very first character is checked, so XML with leading whitespace or a
		// declaration preceded by blanks is parsed as the simple format.
		if (inString != null && inString.length() > 0 && inString.charAt(0) == '<') {
			return kXMLDataStream;
		}
		return kSimpleDataStream;
	}

	/**
	 * Supplies the installation, full name and application feedback used by start; the start and
	 * stop hooks are empty because main drives the lifecycle.
	 */
	private class EPAgentIntrocopeInstalledApplication extends AIntroscopeInstalledApplication {
		EPAgentIntrocopeInstalledApplication(ApplicationFeedback feedback, IStringLocalizer localizer,
				IVersion version, String installationBase) throws IOException {
			super(feedback, localizer, version, localizer.IStringLocalizer_getLocalizedString("EPA_Long_Name"),
					localizer.IStringLocalizer_getLocalizedString("EPA_Short_Name"), installationBase);
		}

		protected void doStart() throws Exception {
			// no-op - main does the real work
		}

		protected void doStop() throws Exception {
		}
	}

	/**
	 * Holder for sortNodeInfo's three lists: the node's attributes, its param children and its
	 * calledComponent children.
	 */
	private static class SortedNodes {
		List attrs;
		List params;
		List calledComponents;
	}

	/**
	 * Mutable accumulator for an event node's attributes; resource stays null until found, and
	 * offset is kept apart from startTime so the order of attributes does not matter.
	 */
	private static class AttributeInfo {
		String resource = null;
		private long startTime;
		private long offset;
		long duration;

		AttributeInfo(long startTime) {
			this.startTime = startTime;
			this.offset = 0l;
			this.duration = 0l;
		}

		void setStartTime(long startTime) {
			this.startTime = startTime;
		}

		void setOffset(long offset) {
			this.offset = offset;
		}

		/**
		 * Effective start is the parsed or default start plus the offset, e.g. 1000 + 250 = 1250.
		 */
		long getStartTime() {
			return startTime + offset;
		}
	}
}
