package com.dorratra.snmpcollector;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.enterprise.EnterpriseAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.snmpcollector.config.SnmpCollectionDef;
import com.dorratra.snmpcollector.config.SnmpCollectorConfig;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.TransportMapping;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.PDUFactory;
import org.snmp4j.util.TableEvent;
import org.snmp4j.util.TableUtils;

/**
 * Polls one SNMP agent forever on its own thread, which the constructor starts, so constructing an
 * instance is enough to begin collection.
 */
public class CollectionWorker extends Thread{
	
	private SnmpCollectorConfig.SnmpAgentConfig fConfig;
	private boolean fChangeDetectorEnabled;
	private String fRootNode;
    static private EnterpriseAgent sAgent;
    static private DataAccumulatorFactory sDataAccumulatorFactory;
	
	private static final String kLogModule = "SNMPCollector-collectionWorker";
	
	public CollectionWorker(SnmpCollectorConfig.SnmpAgentConfig config, boolean changeDetectorEnabled, String rootNode) {
		this.fConfig = config;
		this.fChangeDetectorEnabled = changeDetectorEnabled;
		this.fRootNode = rootNode;
		// The constructor blocks its caller for this delay, so the next worker is created only
		// after it.
		if (fChangeDetectorEnabled) {
			// Wait for 30 seconds before the first collection when ChangeDetector is enabled
			try {
				sleep(30 * 1000);
			} catch (InterruptedException interruptedException) {}
		}
		start();
	}
	
	public void run() {
		while(true) {
			try {
				
				// A fresh tracker per cycle, so each ChangeDetector report carries only the values
				// of this cycle.
				ChangeTracker changeTracker = null; 
				if (fChangeDetectorEnabled) {
					// initialize the ChangeTracker object
					changeTracker = new ChangeTracker();
				}
				
				// Collect the data
				collectData(changeTracker);
				
				// Consolidate and report data to ChangeDetector (if required)
				if (fChangeDetectorEnabled) {
					changeTracker.consolidateAndReportChanges();
				}
				
			} catch (Exception exception) {
				Logger.getLogger(kLogModule).error("Error while collecting data from host=" + fConfig.getHost() + ", port=" + fConfig.getPort() + " : " + exception.getLocalizedMessage());
				exception.printStackTrace (System.err);
			}
			
			// sleep for the configured frequency
			try {
				// Frequency is in seconds; for example 60 gives a sleep of 60000 ms.
				sleep(fConfig.getFrequency() * 1000);
			} catch (InterruptedException interruptedException) {}
		}
	}
	
	   /**
     * Deletes the metric from the agent's internal representation.
     * @param inMetricName : MetricName of the metric in its natural form.
     */
    public final static void deleteMetric(String inMetricName)
            throws Exception
    {
        // The agent and factory are fetched again on every call, so the static fields always hold
        // the latest ones.
        sAgent = (EnterpriseAgent) AgentShim.getAgent();
        sDataAccumulatorFactory = sAgent.IAgent_getDataAccumulatorFactory();
        sDataAccumulatorFactory.removeMetric(inMetricName);
 }
	
	/**
	 * A new UDP transport is opened on each call and closed at the end, also when an exception is
	 * thrown.
	 */
	private void collectData(ChangeTracker changeTracker) throws Exception {

		// Create Target Address object
        Address targetAddress = new UdpAddress(InetAddress.getByName(fConfig.getHost()), fConfig.getPort());
        
        // Create Transport Mapping
        TransportMapping transport = new DefaultUdpTransportMapping();
        try {
        transport.listen();

        // Create session
        Snmp snmp = new Snmp(transport);

        // Create Target
        CommunityTarget target = new CommunityTarget();
        target.setCommunity(new OctetString(fConfig.getCommunityString()));
        target.setAddress(targetAddress);

        // Only "v1" (case ignored) is collected; any other protocol throws, and run logs it every
        // cycle.
        if (fConfig.getProtocol().equalsIgnoreCase("v1")) {
        	target.setVersion(SnmpConstants.version1);
    		// Four retries at 5000 ms each can hold one request for about 25 seconds before it is
    		// given up.
    		target.setRetries(4);
    		target.setTimeout(5000);
            PDUFactory pduFactory = new DefaultPDUFactory();
            
            SnmpCollectorConfig.SnmpCollection[] snmpCollections = fConfig.getSnmpCollection();
            if (snmpCollections != null) {
        	for (SnmpCollectorConfig.SnmpCollection snmpCollection : snmpCollections) {
        		SnmpCollectionDef snmpCollectionDef = snmpCollection.getSnmpCollectionDef();
        		
        		// Collect Scalar Data
        		SnmpCollectionDef.ScalarDef[] scalarDefs = snmpCollectionDef.getScalarDef();
        		if (scalarDefs != null) {
        			for (SnmpCollectionDef.ScalarDef scalarDef : scalarDefs) {
        				this.collectScalar (scalarDef, snmp, target, pduFactory, changeTracker);
        			}
        		}
        		
        		// Collect Table Data
        		SnmpCollectionDef.TableDef[] tableDefs = snmpCollectionDef.getTableDef();
        		if (tableDefs != null) {
        			for (SnmpCollectionDef.TableDef tableDef : tableDefs) {
        				this.collectTable (tableDef, snmp, target, pduFactory, changeTracker);
        			}
        		}
        	}
            }
        } else {
        	// only v1 is supported
        	throw new Exception("Only SNMP v1 is supported currently.");
        }
        
        } finally {
        // Clean up
        transport.close();
        }
	}
	
	/**
	 * Sends one GET for a single OID and reports the first varbind when the value is neither empty
	 * nor "Null".
	 */
	private void collectScalar(SnmpCollectionDef.ScalarDef scalar, Snmp session, Target target, PDUFactory pduFactory, ChangeTracker changeTracker) throws Exception {
        
		// Create PDU
        PDU pdu = new PDU();
        pdu.add(new VariableBinding(new OID(scalar.getOid())));
        pdu.setType(PDU.GET);
        
        // Send Request to agent
        ResponseEvent evt = session.get(pdu, target);
        
        // Process Response
        if(evt.getResponse() == null || evt.getResponse().size() <= 0) {
        	// The label falls back to the change name when no metric name is configured.
        	Logger.getLogger(kLogModule).warn("No data found for scalar " + ((scalar.getReportMetricAs() != null) ? scalar.getReportMetricAs() : scalar.getReportChangeAs()));
        } else {
        	String val = evt.getResponse().get(0).getVariable().toString();
        	
        	// skip empty values
        	if(val.length() > 0 && !val.equals("Null")) {
        		
        		if (scalar.getReportMetricAs() != null) {
        			// report metric (if configured)
	        		IntroscopeDataReporter.reportMetric(fRootNode, fConfig.getHost(), scalar.getReportMetricAs(), val, scalar.getReportMetricTypeAs());
        		}
        		
        		// The change key has the form root|host|name; ChangeTracker.add later splits it at
        		// the last "|".
        		if (fChangeDetectorEnabled && scalar.getReportChangeAs() != null) {
	        		// save data for ChangeDetector (if enabled and configured)
	        		changeTracker.add (fRootNode  + "|"+ fConfig.getHost() + "|" + scalar.getReportChangeAs(), val);
        		}
        	}
        }
	}
	

	/**
	 * Walks one table, builds a row identifier from the identifier columns, reports matching rows
	 * and deletes metrics of rows marked "Inactive".
	 */
	private void collectTable(SnmpCollectionDef.TableDef table, Snmp session, Target target, PDUFactory pduFactory, ChangeTracker changeTracker) throws Exception { 
	
		String WebagentHostNames = null;
		ArrayList webagents = new ArrayList();
		ArrayList identifiers = new ArrayList();
		
    	// read filter values
    	WebagentHostNames = table.getRowFilter();
    	
	    // set to Default value if no values mentioned in filter    	
    	if (WebagentHostNames.equals("") || WebagentHostNames.equals(null)) {
    		WebagentHostNames=".*";
    	} 		
    	
   		// The filter is a comma separated list of regular expressions; each one must match the
   		// whole identifier, and each match reports the value once more.
   		StringTokenizer st = new StringTokenizer(WebagentHostNames, ",");
	   	// Retrieving values from filter and kept for further operations
   		while (st.hasMoreTokens()) {
   	    		webagents.add(st.nextToken());
   		}
	   	
		//  return in case TableColumnDef is Null
		if (table.getTableColumnDef() == null ) 
		{
			return;
		}
		
		// Create an array of column OIDs
		OID columnOIDs[] = new OID[table.getTableColumnDef().length];
		// Column order here decides column order in each returned row, which the identifier
		// indexes below rely on.
		for (int i = 0; i < table.getTableColumnDef().length; i++) {
			columnOIDs[i] = new OID(table.getTableColumnDef()[i].getOid());
			table.getTableColumnDef()[i].getOid();//temp
		}
		
		// Create an array of Identifier column indexes
		SnmpCollectionDef.identifierOid[] IdentifierOid = table.getIdentifierOid();
		// Every identifier OID must be one of the table columns; otherwise this throws and no row
		// is processed.
		int identifierIndex[] = new int[IdentifierOid.length];
		for (int j = 0; j < IdentifierOid.length; j++) {
			identifierIndex[j] = -1;
			for (int i = 0; i < table.getTableColumnDef().length; i++) {
				if (table.getTableColumnDef()[i].getOid().equals(IdentifierOid[j].getOid())) {
					identifierIndex[j] = i;
					break;
				}
			}
			if (identifierIndex[j] == -1) {
				Logger.getLogger(kLogModule).error("Identifier OID " + IdentifierOid[j].getOid() + " is not defined as any table column.");
				throw new Exception();
			}
		}
		
		/**
		 * With the "com.dorratra.snmpcollector.useLinuxWorkaround" system property set, the table
		 * is read as a dense table with up to 10000 columns per PDU.
		 */
		List data = null;
		// Only whether the property is present is checked; its value is ignored.
		if (System.getProperty("com.dorratra.snmpcollector.useLinuxWorkaround") != null) {
			WilySNMP4J_TableUtils utils = new WilySNMP4J_TableUtils(session, pduFactory);
			utils.setMaxNumColumnsPerPDU(10000);
			data = utils.getDenseTable(target, columnOIDs, null, null);
		} else {
			// Create the TableUtils Object
			TableUtils utils = new TableUtils(session, pduFactory);

			// Send the Table Request
			data = utils.getTable(target, columnOIDs, null, null);
		}

		
		int i = 0;				
		int j = 0;
		int l = 0;
		int k = 0;
		boolean b = true;
		
		// Process the data
		if(data.size() > 0) {
			for (i = 0; i < data.size(); i++) {
				TableEvent response = (TableEvent) data.get(i);
				
				
				// check for error condition
				if (response == null) {
	    			Logger.getLogger(kLogModule).warn("Request timed out");
	    			continue;
				}   
					

				
				VariableBinding columns[] = response.getColumns();
				
	    		/**
	    		 * response.getColumns() can be null even if response is not null
	    		 */
	    		if (columns == null) {
	    			continue;
	    		}
				
				String identifier = "";
				for (j = 0; j < identifierIndex.length; j++) {
					// An identifier column past the end of the returned row, or missing from it,
					// adds nothing to the identifier.
					if(identifierIndex[j] < columns.length) {
						if (columns[identifierIndex[j]] == null) {
							continue;
						}
						// Parts are joined with "."; for example values "10" and "eth0" give
						// "10.eth0".
						if (identifier.length() > 0 && identifier.endsWith("|") != true) {
							identifier += ".";
						}
						identifier += columns[identifierIndex[j]].getVariable().toString();
					}
					
					// Colons become dashes so they do not clash with the ":" that separates the
					// metric name.
					identifier = identifier.replace(':','-');
					// Check to see if user has provided a name for the Identifier Column. It will get displayed as a level in page in Introscope Console
					if (table.getIdentifierOid()[j].getReportMetricAs() != null) {
						identifier = table.getIdentifierOid()[j].getReportMetricAs();
					}
				}
				
				// Warned only for the first row, so an empty identifier is logged once per table
				// rather than for every row.
				if (identifier.length() == 0 && i == 0) {
					Logger.getLogger(kLogModule).warn(" Value for Identifier OID(s)  is NULL");
				}
				
				/**
				 * Rows whose "Status" column is "Inactive" are remembered, so that their
				 * metrics can be deleted from the agent below.
				 */
				
                //Check to see if entry is Inactive				
				for (j = 0; j < columns.length; j++) {
					if (columns[j] == null) {
						Logger.getLogger(kLogModule).warn(" Value for OID " + columnOIDs[j] + " is NULL");
						continue;
					}
					
					String MetricValue = table.getTableColumnDef()[j].getReportMetricAs();
					//Varbind Value
					String val = columns[j].getVariable().toString();
					
					if (MetricValue!=null && MetricValue != null && MetricValue.equalsIgnoreCase("Status")) {
						if ( val != null && val.equalsIgnoreCase("Inactive")) {
							Logger.getLogger(kLogModule).info("Identifiers:" +identifier);
							identifiers.add(identifier);							
						}
					}					
				}	
				
				
				for (j = 0; j < columns.length; j++) {
					if (columns[j] == null) {
						Logger.getLogger(kLogModule).warn(" Value for OID " + columnOIDs[j] + " is NULL");
						continue;
					}
					
					// report data to Introscope
					String val = columns[j].getVariable().toString();
			
					//Check to see if the Metric Group matches a filter and only report those rows that match the filter
					// The compiled patterns are rebuilt for every column of every row.
					for ( k=0; k< webagents.size();k++)
					{
						Pattern pat = Pattern.compile((String)webagents.get(k));
						Matcher m = pat.matcher(identifier);
						b = m.matches();
						if (b && val.length()> 0) {
							// report metric data to IntroscopeAgent
							if (table.getReportMetricAs() != null && table.getTableColumnDef()[j].getReportMetricAs() != null) {
								IntroscopeDataReporter.reportMetric(fRootNode, fConfig.getHost(), table.getReportMetricAs(), identifier, table.getTableColumnDef()[j].getReportMetricAs(), val, table.getTableColumnDef()[j].getReportMetricTypeAs());
							}
							
							// report change data to IntroscopeAgent ChangeDetector
							if (fChangeDetectorEnabled && table.getReportChangeAs() != null && table.getTableColumnDef()[j].getReportChangeAs() != null) {
								changeTracker.add(fRootNode + "|" + fConfig.getHost() + "|" + table.getReportChangeAs() + "|" + identifier + "|" + table.getTableColumnDef()[j].getReportChangeAs(), val);
							}
						}
					}
					// Identifiers gathered in earlier rows stay in the list, so a later row with
					// the same identifier (case ignored) also has its metrics deleted.
					for ( l=0; l< identifiers.size();l++)
					{
						if (table.getTableColumnDef()[j].getReportMetricAs() != null && val != null) {
							
							String identifierTemp = (String)identifiers.get(l);
							if ((identifierTemp.equalsIgnoreCase(identifier))) {
								// delete the metric of the inactive row
								String Metric = fRootNode + "|" + fConfig.getHost() + "|" + table.getReportMetricAs() + "|" + identifier + "|" + table.getTableColumnDef()[j].getReportMetricAs(); 
								// The name is built in the same form reportMetric prints, with the
								// last "|" turned into ":", so the deleted name is the reported
								// one.
								if (Metric.lastIndexOf("|") > 0)
									Metric = Metric.substring(0, Metric.lastIndexOf("|")) + ":" + Metric.substring(Metric.lastIndexOf("|")+1);
								Logger.getLogger(kLogModule).info("Metric to be deleted:"+Metric);
								deleteMetric(Metric);
							}
							
						}
					}
					
				}
			}
		} else {
			Logger.getLogger(kLogModule).warn(" No data found for table " + table.getReportMetricAs());
		}
	}
	
	/**
	 * Groups change values by data source, the key up to its last "|", keeping names and values in
	 * two parallel lists in the same order.
	 */
	private class ChangeTracker {
		private final HashMap fChanges;
		
		public ChangeTracker() {
			fChanges = new HashMap();
		}
		
		public void add(String trackedObject, String value) {
			// A key without "|" makes lastIndexOf return -1, and substring then throws.
			String dataSource = trackedObject.substring(0, trackedObject.lastIndexOf("|"));
			String resource = trackedObject.substring(trackedObject.lastIndexOf("|") + 1);
			
			List[] list = (List[]) fChanges.get(dataSource);
			
			if (list == null) {
				list = new List[] {
					new ArrayList(),
					new ArrayList()
				};
				fChanges.put(dataSource, list);
			}
			list[0].add(resource);
			list[1].add(value);
		}
		
		/**
		 * Sends one changeData block for each data source; HashMap gives no fixed order among
		 * them.
		 */
		public void consolidateAndReportChanges() {
			Iterator ite = fChanges.keySet().iterator();
			while(ite.hasNext()) {
				String dataSource = (String) ite.next();
				String[] resourceNames = (String[]) ((List[]) fChanges.get(dataSource))[0].toArray(new String[0]);
				String[] resourceValues = (String[]) ((List[]) fChanges.get(dataSource))[1].toArray(new String[0]);
						
				IntroscopeDataReporter.reportChange(dataSource, resourceNames, resourceValues);
			}	
		}
	}
}
