package com.dorratra.rave.agent.epa;

import com.dorratra.introscope.agent.epa.IXMLHandler;
import com.dorratra.rave.agent.IAgentConfiguration;
import com.dorratra.rave.agent.IListenerContainer;
import com.dorratra.rave.agent.config.parser.ElementParserHelper;
import com.dorratra.rave.agent.ds.AgentPropertyChangeEvent;
import com.dorratra.rave.agent.ds.IDataSourceListener;
import com.dorratra.rave.agent.ds.exception.ADataSourceCollectionException;
import com.dorratra.rave.agent.ds.exception.RestartCollectionException;
import com.dorratra.rave.agent.ds.exception.RestartScanException;
import com.dorratra.rave.agent.ds.exception.StopCollectionException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IntervalHeartbeat;

import java.io.Serializable;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.crimson.jaxp.DocumentBuilderFactoryImpl;
import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * The data sources fed through the standalone agent, one per name. Each line of XML whose root is
 * changeData sets or deletes one property of a data source and ends a scan of it:
 * <pre>
 * &lt;changeData name="settings" property="mode" value="fast"/&gt;
 * &lt;changeData name="settings" property="mode" delete="true"/&gt;
 * </pre>
 * A property that the data source does not hold yet is reported as added, one with another value
 * as modified, and a deleted one as deleted; a value equal to the one held reports nothing.
 */
public class EPADataSourceContainer implements IXMLHandler {

	/** The data source type of the data sources fed through the standalone agent. */
	public static final String kDataSourceType = "EPAgent";

	private final IListenerContainer fListenerContainer;
	private final IModuleFeedbackChannel fFeedback;
	private final int fBatchSize;

	public EPADataSourceContainer(IListenerContainer listenerContainer, IModuleFeedbackChannel feedback,
			IAgentConfiguration config, IntervalHeartbeat heartbeat) {
		fListenerContainer = listenerContainer;
		fFeedback = feedback;
		// Read once, here, and passed on every listener lookup.
		fBatchSize = config.getProperty(IAgentConfiguration.EVENT_BATCH_SIZE, IAgentConfiguration.EVENT_BATCH_SIZE_DEF);
	}

	public void handleData(String xml) {
		String dsName;
		String property;
		String value = null;
		boolean delete;
		try {
			// A new factory and builder for each line, because builders do not support concurrent
			// use and several connections may feed lines at once.
			DocumentBuilderFactory factory = new DocumentBuilderFactoryImpl();
			DocumentBuilder builder = factory.newDocumentBuilder();
			// Any external DTD or entity named in the line reads as empty text, so parsing never
			// opens a file or URL.
			builder.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			Element root = builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
			// Malformed XML, or any failure reading the attributes, lands in the catch below: the
			// line is dropped with a warning, and no scan is made.
			dsName = ElementParserHelper.getRequiredAttribute(root, "name");
			property = ElementParserHelper.getRequiredAttribute(root, "property");
			delete = ElementParserHelper.getBooleanAttribute(root, "delete", false);
			if (!delete) {
				// A deletion needs no value, so value stays null for it.
				value = ElementParserHelper.getRequiredAttribute(root, "value");
			}
		} catch (Exception e) {
			fFeedback.warn("Ignoring change data " + xml + ": " + e.getMessage());
			return;
		}

		try {
			IDataSourceListener listener = fListenerContainer.getListener(dsName, dsName, kDataSourceType, true, fBatchSize);
			// Feeds of several connections may change the same data source: each scan looks at its
			// cache and reports under the listener's lock. A scan that must restart is tried once
			// more.
			ADataSourceCollectionException failure = null;
			synchronized (listener) {
				for (int i = 0; i < 2; i++) {
					try {
						report(listener, property, value, delete);
						return;
					} catch (RestartScanException e) {
						failure = e;
						listener.restartScan();
					} catch (RestartCollectionException e) {
						failure = e;
						listener.restartCollection();
					}
				}
			}
			// This is reached only after both tries threw a restart exception, so failure is set
			// here.
			fFeedback.warn("Change of property " + property + " of " + dsName + " not reported: " + failure.getMessage());
		} catch (StopCollectionException e) {
			fFeedback.error("Change of property " + property + " of " + dsName + " not reported", e);
		}
	}

	private static void report(IDataSourceListener listener, String property, String value, boolean delete)
			throws RestartCollectionException, RestartScanException {
		Serializable cached = listener.getCache().get(property);
		long now = System.currentTimeMillis();
		// Deleting a property that the cache does not hold reports nothing, but the scan still
		// ends.
		if (delete) {
			if (cached != null) {
				listener.contentChangeEvent(AgentPropertyChangeEvent.getAgentPropertyDeletionEvent(property, listener.getDSInstance(), now));
			}
		} else if (cached == null) {
			listener.contentChangeEvent(AgentPropertyChangeEvent.getAgentPropertyAdditionEvent(property, value, listener.getDSInstance(), now));
		} else if (!cached.equals(value)) {
			listener.contentChangeEvent(AgentPropertyChangeEvent.getAgentPropertyModificationEvent(property, value, listener.getDSInstance(), now));
		}
		// Every line ends one scan, even when no event was sent.
		listener.endOfScan();
	}
}
