package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.spec.server.transactiontrace.ATransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;

/**
 * This filter allows us to trace CrossJVM call leg for incoming tracers.  These
 * tracers aren't actually tracing real transactions.  They need to be traced because they're part of a cross JVM transaction.
 */


public class CrossJVMSympatheticTransactionTraceFilter extends ATransactionTraceFilter implements INeutralTransactionTypeTraceFilter
{

    private IModuleFeedbackChannel fFeedback;
    private ITransactionEnvironment fTransactionEnv;

    public CrossJVMSympatheticTransactionTraceFilter (IModuleFeedbackChannel feedback, ITransactionEnvironment transactionEnv)
    {
        fFeedback = feedback; 
        fTransactionEnv = transactionEnv;
    }

    public int ITransactionTraceFilter_getFilterType ()
    {
        // Returning -1 places this filter ahead of the configured filter types, so it is consulted
        // regardless of its position in the chain.
        return -1;
    }


    /**
     * Checks whether the current cross process data is marked for sympathetic CrossJVM tracing.
     */
    private boolean isMarked()
    {
        // Defaults to unmarked, so a missing agent or an absent cross process cache means the
        // tracer is not collected.
        boolean isMarked = false;
		
		try
		{
			// The agent may not be available yet; that case is caught below and leaves the result
			// false.
			SharedCrossProcessData cache = AgentShim.getAgent().IAgent_getComponentTracer().getCrossProcessDataCache();
			if ( cache != null )
	        {
				isMarked = cache.isMarkedForSympatheticCrossJVMTracing();
	        }
		}
		catch (AgentNotAvailableException e)
		{
            // do nothing
		}
		
		// The trace check guards the string concatenation so it costs nothing when tracing is off.
		if ( fFeedback.isTraceEnabled() )
			fFeedback.trace("CrossJvmSympatheticTraceFilter: isMarked "+isMarked);
		
        return isMarked;
    }

    public boolean ITransactionTraceFilter_passesFilter (final TransactionComponentData root)
    {
        // The root component is ignored; the decision rests only on the current thread's cross
        // process marking.
        return isMarked();
    }

	/**
	 * Examine the tracer.  If it's got permission to trace then let it through.  If not, swallow it.
	 * Transactions that are permitted to trace are only CrossJVM tracers that are marked for sympathetic tracing.
	 */
    public boolean shouldCollect(final Map parameters)
    {
        // Uses the same marking as passesFilter, so collection and filtering always agree for a
        // given thread state.
        return isMarked();
    }


    public String ITransactionTraceFilter_getLocalizedDescription (final IStringLocalizer localizer)
    {
        return null;
    }


    public void ITransactionTraceFilter_write (final DataOutput out) throws IOException
    {
    }

    public String ITransactionTraceFilter_getLocalizedStatusMessage (final IStringLocalizer localizer)
    {
        return null;
    }


	public boolean isHeadFilter()
	{
		// Head filter: the decision is made up front in shouldCollect rather than after the
		// transaction is gathered.
		return true;
	}



	public void readExternal (final ObjectInput in) throws IOException, ClassNotFoundException
	{
	}

	public void writeExternal (final ObjectOutput out) throws IOException
	{
	}

}
