package com.dorratra.introscope.spec.server.transactiontrace;

import java.io.DataInput;
import java.io.IOException;

/** 
 * the AgentSideErrorTransactionTraceFilter is _just_ like an ErrorTransactionTraceFilter, but 
 * takes into account the AnyErrorFlag in its
 * ITransactionTraceFilter_passesFilter method.
 */
public class AgentSideErrorTransactionTraceFilter extends ErrorTransactionTraceFilter { 

	private static final long serialVersionUID = -4042751276760626687L;

	/**
	 * One flag per thread, shared by all instances. Any non-null value means an error was seen.
	 */
	public static final ThreadLocal AnyErrorFlag = new ThreadLocal(); // not per filter
			
    /**
     * if any error flag has been set, checks the tree for an error.
     * the flag is cleared in either case.
     */
    public boolean ITransactionTraceFilter_passesFilter(TransactionComponentData root) {
        // The flag is cleared on both paths, so a set flag is consumed by exactly one call.
        if ((AnyErrorFlag.get()) != null){
            AnyErrorFlag.set(null);
            return super.ITransactionTraceFilter_passesFilter(root);
        }
        else {
            AnyErrorFlag.set(null);
            return false;
        }
    }    
    
    
    /**
     * Reads the same data as ErrorTransactionTraceFilter but returns this subclass, so the thread
     * flag is honoured.
     */
    public static ErrorTransactionTraceFilter read(DataInput in) throws IOException {
    	//In our deserialization, we create an AgentSideErrorTransactionTraceFilter not an ErrorTransactionTraceFilter
    	AgentSideErrorTransactionTraceFilter filter = new AgentSideErrorTransactionTraceFilter();
        filter.readInternal(in);
        return filter;
    }
}
