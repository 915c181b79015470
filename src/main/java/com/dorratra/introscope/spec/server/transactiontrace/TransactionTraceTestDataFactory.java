/*
 * Builds one fixed sample trace: a JSP root with two children, a servlet subtree and a JNDI
 * subtree, ending in JDBC query and update leaves, wrapped with a sample agent name. Each start
 * time is timestamp plus an offset times m, and each duration is a multiple of m, so m stretches
 * the whole tree evenly. For example, with timestamp 1000 and m 2, the root runs from 1000 for
 * 1280, and the first query starts at 1040 and lasts 320.
 */
package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.introscope.spec.metric.AgentName;

import java.util.HashMap;

/**
 * This is a factory class that constructs a sample transaction trace with realistic looking data,
 * in the form of a {@code TransactionTraceData} object.<p>
 *
 */
public class TransactionTraceTestDataFactory {
    /**
     * Creates a TransactionTraceData object with realistic data.
     *
     * @param timestamp the base time of the transaction
     * @param m the factor used to generate the various times for the transaction data
     * @return the trace, or null if the agent name cannot be created
     */
    public static TransactionTraceData createTransactionTraceData( long timestamp, int m ) {
        // Leaves are built first because each parent constructor takes its finished child array.
        TransactionComponentData[] level4 = new TransactionComponentData[2]; 

        // A new map is made for each component instead of clearing the old one, because the
        // earlier component was handed that map.
        HashMap params = new HashMap();
        params.put( "Dynamic SQL", "Select * from Customers where CustID = 16" );
        params.put( "Method", "OracleDriver.doQuery" );
        level4[ 0 ] = new TransactionComponentData( "JDBC|Oracle|Query", timestamp + 20 * m, 160 * m, params );

        params = new HashMap();
        params.put( "Dynamic SQL", "Update Customers set Balance = 500 where CustID = 16" );
        params.put( "Method", "OracleDriver.doUpdate" );
        level4[ 1 ] = new TransactionComponentData( "JDBC|Oracle|Update", timestamp + 180 * m, 200 * m, params );

        TransactionComponentData[] level3 = new TransactionComponentData[2]; 
        params = new HashMap();
        params.put( "Method", "CustomerBeanImpl.lookupCustomer" );
        level3[ 0 ] = new TransactionComponentData( "EJB|Entity|Customer", timestamp + 20 * m, 380 * m, params, level4 );

        // Reassigning level4 leaves the array already given to level3[0] untouched, so the
        // variable can be reused for the next subtree.
        level4 = new TransactionComponentData[1];

        params = new HashMap();
        params.put( "Method", "OracleDriver.doQuery" );
        params.put( "Dynamic SQL", "Select Debits from Accounts where CustID = 16" );
        level4[ 0 ] = new TransactionComponentData( "JDBC|Oracle|Query", timestamp + 410 * m, 170 * m, params );
        params = new HashMap();
        params.put( "Method", "CustomerBeanImpl.lookupCustomer" );
        level3[ 1 ] = new TransactionComponentData( "EJB|Session|Account", timestamp + 400 * m, 180 * m, params, level4 );
        

        // With m of 1, the servlet runs from 10 to 580 and the second child from 600 to 630, both
        // inside the root's 0 to 640.
        TransactionComponentData[] level2 = new TransactionComponentData[2]; 
        params = new HashMap();
        params.put( "User ID", "sample.user@mail.example" );
        level2[ 0 ] = new TransactionComponentData( "Servlets|CustomerLookup", timestamp + 10 * m, 570 * m, params, level3 );

        level3 = new TransactionComponentData[1];
        params = new HashMap();
        params.put( "Method", "WebLogicLookup.lookup" );
        level3[ 0 ] = new TransactionComponentData( "JNDI|WebLogicJNDI", timestamp + 610 * m, 20 * m, params, level4 );

        params = new HashMap();
        params.put( "User ID", "sample.user@mail.example" );
        level2[ 1 ] = new TransactionComponentData( "JNDI|WebLogicJNDI", timestamp + 600 * m, 30 * m, params, level3 );
        

        params = new HashMap();
        params.put( "User ID", "sample.user@mail.example" );
        params.put( "URL", "/Accounts/AccountLookup.html" );
        params.put( "URL Query", "?accountID=16" + '&' + "userID=sample.user@mail.example" + '&' + "accesscode=513m34nf9343,4nmfaekj43" );
        TransactionComponentData root = new TransactionComponentData( "JSP|Account", timestamp + 0, 640 * m, params, level2 );

        try {
            // Any failure while creating the agent name or the trace returns null, so callers must
            // check the result.
            AgentName process = AgentName.getAgentName( "SuperDomain", "MyHost", "WebSphere", "MyAgent" );
            TransactionTraceData ttd = new TransactionTraceData( process, root );
            return ttd;
        } catch ( Exception e ) {
            return null;
        }
    }
}
