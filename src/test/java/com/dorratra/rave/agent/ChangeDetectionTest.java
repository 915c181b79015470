/*
 * Runs data sources as the change detector starts them and records, in order, each call that
 * reaches the server side. TestAgent stands for both the agent and the server: it keeps the
 * scheduled tasks and runs them only inside runUntil, which loops until the expected calls are
 * followed by a commit and then returns and clears them. Most tests start a file system monitor
 * over a temporary directory, and keep its state in a shared data directory so a second agent can
 * resume from it. Other tests feed property changes as XML, load whole profiles through the
 * parser, parse class monitor configs, and merge two file sets from two threads.
 */
package com.dorratra.rave.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.epa.IXMLHandler;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.rave.agent.config.ConfigException;
import com.dorratra.rave.agent.config.IDataSourceConfig;
import com.dorratra.rave.agent.config.parser.ConfigFileParser;
import com.dorratra.rave.agent.ds.IDataSourceListener;
import com.dorratra.rave.agent.ds.classmonitor.RuntimeClassMonitorConfig;
import com.dorratra.rave.agent.ds.file.FileDataSourceConfig;
import com.dorratra.rave.agent.ds.file.SyncFileSet;
import com.dorratra.rave.agent.ds.file.fileSpec.RealFileSpec;
import com.dorratra.rave.agent.epa.EPADataSourceContainer;
import com.dorratra.rave.agent.task.IRaveTask;
import com.dorratra.rave.agent.task.ITaskId;
import com.dorratra.rave.agent.task.Schedule;
import com.dorratra.rave.server.api.IWatchedAgent;
import com.dorratra.rave.spec.IContentChangeEvent;
import com.dorratra.rave.spec.IDataSourceInstance;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.crimson.jaxp.DocumentBuilderFactoryImpl;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Data sources run as the change detector starts them: their events go through the data source
 * listener, whose states report to a server side that records the calls. Mostly a file system
 * monitor over a temporary directory, run as the profile parser starts it.
 */
public class ChangeDetectionTest {
	/**
	 * Per-test folder. It holds the watched directories and the "data" directory that agents of
	 * the same test share.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void reportsAddedChangedAndDeletedFiles() throws Exception {
		File dir = tmp.newFolder("watched");
		write(dir, "a.txt", "one");
		write(dir, "b.txt", "two");
		write(dir, "c.txt", "three");
		TestAgent agent = start(dir);
		// The first scan adds all three files. The expected list is newDS, startScan, the three
		// adds at indexes 2 to 4, then endOfScan at 5 and commit at 6.
		List calls = agent.runUntil(new String[] {"add a.txt", "add b.txt", "add c.txt"});
		assertEquals(Arrays.asList("newDS", "startScan"), calls.subList(0, 2));
		assertEquals(Arrays.asList("endOfScan", "commit"), calls.subList(5, 7));

		write(dir, "b.txt", "two, changed");
		new File(dir, "c.txt").delete();
		calls = agent.runUntil(new String[] {"modify b.txt", "delete c.txt"});
		// The second round reports only the changes; neither the data source nor a.txt is
		// announced again.
		assertFalse(calls.toString(), calls.contains("newDS") || calls.contains("add a.txt"));
	}

	@Test
	public void unchangedFilesAreNotReportedAfterARestart() throws Exception {
		File dir = tmp.newFolder("watched");
		write(dir, "a.txt", "one");
		// This agent's committed state stays in the data directory that the next start uses.
		start(dir).runUntil(new String[] {"add a.txt"});

		write(dir, "d.txt", "four");
		// A second agent over the same data directory starts with a scan, not a new data source,
		// and does not add a.txt again.
		List calls = start(dir).runUntil(new String[] {"add d.txt"});
		assertEquals("startScan", calls.get(0));
		assertFalse(calls.toString(), calls.contains("add a.txt"));
	}

	/** A scan whose events the server failed to take is dropped there and sent again. */
	@Test
	public void lostEventsAreSentAgain() throws Exception {
		File dir = tmp.newFolder("watched");
		write(dir, "a.txt", "one");
		TestAgent agent = start(dir);
		// The first event delivery throws, so the scan is expected to be reported as a crash and
		// then scanned again from the start.
		agent.failEvents = true;
		List calls = agent.runUntil(new String[] {"add a.txt"});
		assertEquals(Arrays.asList("newDS", "startScan", "crash", "startScan", "add a.txt", "endOfScan", "commit"), calls.subList(0, 7));
	}

	/** Property changes fed as changeData lines, as the standalone agent hands them on. */
	@Test
	public void fedPropertiesAreAddedChangedAndDeleted() throws Exception {
		TestAgent agent = new TestAgent(tmp.getRoot().getPath());
		IXMLHandler feed = new EPADataSourceContainer(new ListenerContainer(agent, null, new SystemOutFeedbackChannel("test", SeverityLevel.WARN), null),
				new SystemOutFeedbackChannel("test", SeverityLevel.WARN), kDefaults, null);
		// The repeated value "fast" is expected to produce no second call. The expected calls are
		// then one add, one modify for "slow" and one delete.
		feed.handleData("<changeData name='settings' property='mode' value='fast'/>");
		feed.handleData("<changeData name='settings' property='mode' value='fast'/>");
		feed.handleData("<changeData name='settings' property='mode' value='slow'/>");
		feed.handleData("<changeData name='settings' property='mode' delete='true'/>");
		List calls = agent.runUntil(new String[] {"add mode", "modify mode", "delete mode"});
		// Keeps only the property events, dropping scan and commit calls, so their order can be
		// compared exactly.
		calls.retainAll(Arrays.asList("add mode", "modify mode", "delete mode"));
		assertEquals(Arrays.asList("add mode", "modify mode", "delete mode"), calls);
	}

	/** Change data that names an external DTD is taken without reading that DTD. */
	@Test
	public void fedChangeDataDoesNotReadItsExternalDtd() throws Exception {
		TestAgent agent = new TestAgent(tmp.getRoot().getPath());
		IXMLHandler feed = new EPADataSourceContainer(new ListenerContainer(agent, null, new SystemOutFeedbackChannel("test", SeverityLevel.WARN), null),
				new SystemOutFeedbackChannel("test", SeverityLevel.WARN), kDefaults, null);
		// The DTD named in the DOCTYPE does not exist; the test passes only if the add of mode
		// still arrives.
		feed.handleData("<!DOCTYPE changeData SYSTEM '" + new File(tmp.getRoot(), "missing.dtd").toURI() + "'>"
				+ "<changeData name='settings' property='mode' value='fast'/>");
		agent.runUntil(new String[] {"add mode"});
	}

	/** A data-source profile may start with a comment before its root element. */
	@Test
	public void profileWithACommentBeforeTheRootIsLoaded() throws Exception {
		File dir = tmp.newFolder("watched");
		write(dir, "a.txt", "one");
		load("<!-- watched files --><change-detector>" + fsMonitor("version='8.0'", "<fileset name='all'/>", dir) + "</change-detector>")
				.runUntil(new String[] {"add a.txt"});
	}

	/** An unversioned profile whose fileset, already current, is included by a later fileset. */
	@Test
	public void unversionedFilesetMayIncludeACurrentOne() throws Exception {
		File dir = tmp.newFolder("watched");
		write(dir, "a.txt", "one");
		write(dir, "b.log", "two");
		// The "txt" fileset excludes every name except those ending in .txt. The unversioned
		// profile's "all" fileset includes "txt", so only a.txt is expected.
		List calls = load("<change-detector>" + fsMonitor("", "<fileset name='txt'><exclude pattern='.*'><include pattern='\\.txt$'/></exclude></fileset>"
				+ "<fileset name='all'><include-fileset name='txt'/></fileset>", dir) + "</change-detector>").runUntil(new String[] {"add a.txt"});
		assertFalse(calls.toString(), calls.contains("add b.log"));
	}

	/** A class monitor whose config failed to parse is created from the corrected config. */
	@Test
	public void classMonitorIsCreatedAfterAFailedParse() throws Exception {
		final SystemOutFeedbackChannel feedback = new SystemOutFeedbackChannel("test", SeverityLevel.WARN);
		// A proxy agent that answers only the module feedback call, with the test's channel, and
		// returns null for every other method.
		IAgent agent = (IAgent) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IAgent.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				return method.getName().equals("IAgent_getModuleFeedback") ? feedback : null;
			}
		});
		try {
			// Version 9.0 must be rejected with a ConfigException.
			new RuntimeClassMonitorConfig().parseConfig(element("<datasource-instance version='9.0'/>"), agent, feedback, null);
			fail("version 9.0 was taken");
		} catch (ConfigException e) {
		}
		// A new config object parsing version 8.0 after the failed parse must still yield a
		// monitor.
		assertNotNull(new RuntimeClassMonitorConfig().parseConfig(element("<datasource-instance version='8.0'/>"), agent, feedback, null));
	}

	/** Two file sets merged into each other at once, one merge holding its set's lock, both end. */
	@Test(timeout = 10000)
	public void fileSetsMergedIntoEachOtherAtOnceBothEnd() throws Exception {
		// The timeout turns a deadlock between the two merges into a test failure instead of a
		// hang.
		SystemOutFeedbackChannel feedback = new SystemOutFeedbackChannel("test", SeverityLevel.WARN);
		final SyncFileSet a = new SyncFileSet(feedback);
		final SyncFileSet b = new SyncFileSet(feedback);
		a.addFile(RealFileSpec.get(tmp.newFile("a.txt")));
		b.addFile(RealFileSpec.get(tmp.newFile("b.txt")));
		Thread other = new Thread() {
			public void run() {
				b.addAll(a);
			}
		};
		// The main thread holds a's monitor while it merges b into a, and the other thread merges
		// a into b.
		synchronized (a) {
			other.start();
			// Waits until the other thread is blocked on a monitor, so both merges are under way
			// before this one begins.
			while (other.getState() != Thread.State.BLOCKED) {
				Thread.sleep(10);
			}
			a.addAll(b);
		}
		other.join();
		// Each set ends with both files, and neither merge loses the other's file.
		assertEquals(2, a.size());
		assertEquals(2, b.size());
	}

	private static Element element(String xml) throws Exception {
		// Parses the XML with the Crimson builder and returns its root element.
		return new DocumentBuilderFactoryImpl().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
	}

	/** A file system monitor's type and instance over the directory, which scans the fileset "all". */
	private static String fsMonitor(String version, String filesets, File dir) {
		// The fileset markup goes inside the instance ahead of the scan directory. The version
		// text is inserted as a raw attribute, so an empty string leaves the instance unversioned.
		return "<datasource-type name='FSMonitor' class='" + FileDataSourceConfig.class.getName() + "'/>"
				+ "<datasource-instance name='files' type='FSMonitor' " + version + ">" + filesets
				+ "<scan-directory name='" + dir + "' fileset='all'/></datasource-instance>";
	}

	/** An agent configuration that answers every key with its default. */
	private static final IAgentConfiguration kDefaults = new IAgentConfiguration() {
		// No key has a value, so each typed lookup below returns the default it is given.
		public String getProperty(String key) {
			return null;
		}

		public int getProperty(String key, int defaultValue) {
			return defaultValue;
		}

		public boolean getProperty(String key, boolean defaultValue) {
			return defaultValue;
		}
	};

	/** Loads a data-source profile as the change detector does at start. */
	private TestAgent load(String profile) throws Exception {
		// Shares the "data" directory with agents made by start.
		TestAgent agent = new TestAgent(tmp.getRoot() + File.separator + "data");
		SystemOutFeedbackChannel feedback = new SystemOutFeedbackChannel("test", SeverityLevel.WARN);
		// The parser reads the whole profile and registers the data sources it finds with the
		// listener container.
		new ConfigFileParser(new ListenerContainer(agent, null, feedback, null), kDefaults, null, feedback, null).parse(new ByteArrayInputStream(profile.getBytes("UTF-8")));
		return agent;
	}

	/**
	 * Starts the directory's monitor as the change detector does, going through the listener
	 * rather than the profile parser. The agent is returned before any task has run.
	 */
	private TestAgent start(File dir) throws Exception {
		String profile = "<datasource-instance name='files' type='FSMonitor' version='8.0'>"
				+ "<fileset name='all'/><scan-directory name='" + dir + "' fileset='all'/></datasource-instance>";
		IDataSourceConfig config = new FileDataSourceConfig();
		TestAgent agent = new TestAgent(tmp.getRoot() + File.separator + "data");
		SystemOutFeedbackChannel feedback = new SystemOutFeedbackChannel("test", SeverityLevel.WARN);
		// The listener takes its type and event deletion support from the config.
		IDataSourceListener listener = new ListenerContainer(agent, null, feedback, null)
				.getListener("files", "files", config.getDataSourceType(), config.supportsEventDeletion(), 10);
		// The parsed collection task is registered under the config's main schedule; in TestAgent
		// that only queues it for runUntil.
		listener.addCollectionTask(config.parseConfig(new DocumentBuilderFactoryImpl().newDocumentBuilder()
				.parse(new InputSource(new StringReader(profile))).getDocumentElement(), null, feedback, null),
				config.getMainTaskSchedule(), "files");
		return agent;
	}

	private static void write(File dir, String name, String text) throws Exception {
		FileWriter out = new FileWriter(new File(dir, name));
		out.write(text);
		out.close();
	}

	/**
	 * The change detector with a given data directory; its tasks run when the test says, and its
	 * server side records each call.
	 */
	static final class TestAgent extends RaveAgent implements IWatchedAgent {
		private final String fDir;
		/**
		 * Tasks in the order added. Tasks with a one-run schedule remove themselves once they have
		 * run.
		 */
		private final List fTasks = new ArrayList();
		/**
		 * Server-side calls as short strings, such as "startScan" or "add a.txt".
		 */
		private final List fCalls = new ArrayList();
		/**
		 * Set by a test to fail the next event delivery once.
		 */
		boolean failEvents;

		TestAgent(String dir) {
			fDir = dir;
		}

		/**
		 * Runs the tasks until the calls hold the expected ones and a commit after them.
		 * @return the calls, which are then cleared
		 */
		List runUntil(String[] expected) {
			// At most 50 rounds. Each round runs every queued task once, from a snapshot, because
			// a one-run task removes itself from the list while it runs.
			for (int i = 0; i < 50 && !committed(expected); i++) {
				Object[] tasks = fTasks.toArray();
				for (int t = 0; t < tasks.length; t++) {
					((Task) tasks[t]).run();
				}
			}
			// Fails with the recorded calls as the message if the expected calls never got a
			// commit after them.
			assertTrue(fCalls.toString(), committed(expected));
			List calls = new ArrayList(fCalls);
			fCalls.clear();
			return calls;
		}

		/**
		 * True when each expected call is present and a commit follows the latest of them. For
		 * example, with calls startScan, add a.txt, endOfScan, commit and expected "add a.txt",
		 * the last index is 1 and the commit is at 3, so it holds. A missing call counts as
		 * Integer.MAX_VALUE, which no commit index can exceed.
		 */
		private boolean committed(String[] expected) {
			int last = 0;
			for (int i = 0; i < expected.length; i++) {
				// indexOf takes the first occurrence, so a call seen in an earlier scan counts at
				// its first position.
				last = Math.max(last, fCalls.contains(expected[i]) ? fCalls.indexOf(expected[i]) : Integer.MAX_VALUE);
			}
			return fCalls.lastIndexOf("commit") > last;
		}

		public String getName() {
			return "test";
		}

		public String getDataDir() {
			return fDir;
		}

		public String getTmpDir() {
			return fDir;
		}

		public IWatchedAgent getWatchedAgentBean() {
			return this;
		}

		/**
		 * Never reports a stale agent.
		 */
		public boolean staleWatchedAgent(IWatchedAgent watchedAgent) {
			return false;
		}

		/**
		 * Only queues the task, whatever the schedule asks; tasks run when runUntil runs them.
		 */
		public ITaskId addRaveTask(IRaveTask task, Schedule schedule) {
			Task id = new Task(task, schedule);
			fTasks.add(id);
			return id;
		}

		public void rmRaveTask(ITaskId taskId) {
			fTasks.remove(taskId);
		}

		public void newDS(IDataSourceInstance ds) {
			fCalls.add("newDS");
		}

		public void startScan(IDataSourceInstance ds) {
			fCalls.add("startScan");
		}

		public void contentChangeEvent(IContentChangeEvent[] events) throws ConnectionException {
			// Cleared before throwing, so exactly one delivery fails and the next one goes
			// through.
			if (failEvents) {
				failEvents = false;
				throw new ConnectionException("lost");
			}
			for (int i = 0; i < events.length; i++) {
				// An event that is neither an addition nor a deletion is recorded as a modify.
				String kind = events[i].isAdditionEvent() ? "add " : events[i].isDeletionEvent() ? "delete " : "modify ";
				// Only the last path segment is kept, so keys do not depend on the temporary
				// directory's path.
				fCalls.add(kind + new File(events[i].getResourceName()).getName());
			}
		}

		public void endOfScan(IDataSourceInstance ds) {
			fCalls.add("endOfScan");
		}

		public void commit(IDataSourceInstance ds) {
			fCalls.add("commit");
		}

		public void crash(IDataSourceInstance ds) {
			fCalls.add("crash");
		}

		/** A task with its schedule, run as the agent's heartbeat runs it. */
		final class Task implements ITaskId {
			private final IRaveTask fTask;
			private final Schedule fSchedule;
			private boolean fInitialized;

			Task(IRaveTask task, Schedule schedule) {
				fTask = task;
				fSchedule = schedule;
			}

			/**
			 * Initialises the task once, before its first collect, as the heartbeat would.
			 */
			void run() {
				if (!fInitialized) {
					fTask.init();
					fInitialized = true;
				}
				fTask.collect();
				// A one-run task is taken off the agent's list after its single collect.
				if (fSchedule.isOneRun()) {
					fTasks.remove(this);
				}
			}
		}
	}
}
