/*
 * Callback run after the agent is built. It hands the agent to the socket and channel tracing
 * configuration. It gives an enterprise agent atomic counter and number factories and a nanosecond
 * clock backed by System.nanoTime. Unless the old blame property is true, it also wires blame
 * tracking: it links the transaction structure to the agent, registers an allocator that builds a
 * VirtualStack per call, hooks cross-process correlation to the structure and sets up the servlet
 * parameter loader.
 */
package com.dorratra.introscope.agent.internal;

import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.IAllocatorChangeListener;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.blame.IBlameStackAllocator;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.correlation.CrossProcessCorrelationAdmin;
import com.dorratra.introscope.agent.runtime.java.enterprise.Java2EnterpriseAgent;
import com.dorratra.introscope.agent.runtime.java.enterprise.Java2PostConstructionInitializationCallBack;
import com.dorratra.introscope.agent.trace.hc2.HttpServletTracer;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.agent.trace.io.SocketConfiguration;
import com.dorratra.introscope.agent.trace.nio.ChannelConfiguration;
import com.dorratra.introscope.stat.blame.BlameStackSnapshotPolicy;
import com.dorratra.util.adt.AAtomicCounter;
import com.dorratra.util.adt.AAtomicNumber;
import com.dorratra.util.adt.INanoTimeProvider;

public class Java15AgentInitializationCallBack implements Java2PostConstructionInitializationCallBack
{
	private boolean fDidStartFromPreMain = true;
	
	public Java15AgentInitializationCallBack(boolean didStartFromPreMain)
	{
		fDidStartFromPreMain = didStartFromPreMain;		
	}
	
	public void onPostConstructionInitialize( final IAgent agent)
	{
		SocketConfiguration.setAgent( agent);
		ChannelConfiguration.setAgent( agent);
		
		if (agent instanceof Java2EnterpriseAgent)
		{
			((Java2EnterpriseAgent) agent).fCounterFactory = new AAtomicCounter();
			((Java2EnterpriseAgent) agent).fNumberFactory = new AAtomicNumber();
            
            ((Java2EnterpriseAgent) agent).fNanoTimeProvider = new INanoTimeProvider()
            {
                public long getNanoTime()
                {
                    return System.nanoTime();
                }
            };
		}
		
		// The property value is cast to Boolean and negated, so blame is wired only when it is
		// false. The agent must be an ACommonAgent and the value non-null, or the cast or unboxing
		// throws.
		boolean cBlameEnabled = !(Boolean) ((ACommonAgent)agent).fAgentBlameConfigurationOldProperty.getValue();
        if (cBlameEnabled)
        {
            //register event listeners for Blame Technology
            WilyTransactionStructure tTxnStructure = WilyTransactionStructure.getInstance();
            tTxnStructure.setAgent(agent);

            agent.IAgent_getComponentTracer().addBlameStackAllocator(new IBlameStackAllocator()
            {
                // Listeners are dropped, so this allocator never notifies them.
                public void addAllocatorChangeListener(IAllocatorChangeListener aListener)
                {
                }

                public IBlameStack allocateBlameStack(BlameStackSnapshotPolicy aPolicy)
                {
                    // Each call builds a new VirtualStack bound to the same agent, so no stack is
                    // shared between callers.
                    return new VirtualStack(agent);
                }
            });
            
            CrossProcessCorrelationAdmin.registerEventListenerToTxnStructure(tTxnStructure);
            
          //Initialize servlet request parameter loader
 			HttpServletTracer.initializeParameterLoader( agent);
        }

	}
	
	
}
