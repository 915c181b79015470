/*
 * Holds six hot-reloadable filter sets for NIO datagram and socket tracing: client hosts, and
 * client or server ports, each addressed by an index constant. setAgent registers one
 * configuration property per set with the agent's configuration manager. Each property's set
 * callback swaps its set into a shared atomic array, storing null for a null or empty value.
 * isRequired then answers whether a host or port passes a filter, and an unset or empty filter
 * lets everything through.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.HostSetConfigurationProperty;
import com.dorratra.util.properties.hot.IntegerSetConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ChannelConfiguration
{
	
	/**
	 * The single shared instance. getChannelConfiguration ignores its agent argument and returns
	 * it, and the sets are filled from configuration only after setAgent is called.
	 */
	private static final ChannelConfiguration instance = new ChannelConfiguration();
	
	public static ChannelConfiguration getChannelConfiguration(IAgent agent) {
		return instance;
	}

	//  indexes for the various configured sets
	public static final int DATAGRAM_CLIENT_HOSTS = 0;
	/**
	 * Indexes 0 and 1 are host sets and 2 to 5 are port sets. setAgentInternal depends on this
	 * split, and each index also picks the matching entry in paramNames and paramDescriptions.
	 */
	public static final int SOCKET_CLIENT_HOSTS = 1;
	public static final int DATAGRAM_CLIENT_PORTS = 2;
	public static final int DATAGRAM_SERVER_PORTS = 3;
	public static final int SOCKET_CLIENT_PORTS = 4;
	public static final int SOCKET_SERVER_PORTS = 5;

	//  property names to configure the sets
	private final String[] paramNames =
	{ "introscope.agent.nio.datagram.client.hosts", "introscope.agent.nio.socket.client.hosts",
			"introscope.agent.nio.datagram.client.ports", "introscope.agent.nio.datagram.server.ports",
			"introscope.agent.nio.socket.client.ports", "introscope.agent.nio.socket.server.ports" };

	/**
	 * Indexed in parallel with paramNames and the index constants.
	 */
	private final String[] paramDescriptions =
	{ "NIO_Datagram_Client_Hosts", "NIO_Socket_Client_Hosts", "NIO_Datagram_Client_Ports",
			"NIO_Datagram_Server_Ports", "NIO_Socket_Client_Ports", "NIO_Socket_Server_Ports" };


	/**
	 * Atomic so that configuration callbacks can replace a set while tracing threads read it
	 * through isRequired; a null slot means no filter.
	 */
	private final AtomicReferenceArray<Set<Object> > paramSets = new AtomicReferenceArray<Set<Object> >(6);

	{
		for (int i=0; i<3;i++)
		{
			paramSets.set(i, null);
		}
	}
	
	
	/**
	 * Host property bound to one slot of paramSets; each new value replaces that slot.
	 */
	private final class ChannelHostSetConfigurationProperty extends HostSetConfigurationProperty
	{
		
		private final int setIndex;
		

		private ChannelHostSetConfigurationProperty(int setIndex, String propName, String propDescription, IModuleFeedbackChannel feedback,
				Module module, IStringLocalizer localizer)
		{
			super(propName, propDescription, feedback, module, localizer);
			this.setIndex = setIndex;
		}

		@Override
		public final void set(Object value)
		{
			@SuppressWarnings("unchecked")
			Set<Object> cv = (Set<Object> )value;
			// An empty set is stored as null, so isRequired treats it the same as no filter.
			paramSets.set(setIndex, cv == null || cv.size() == 0 ? null : cv);

		}
	}

	/**
	 * Works like the host property, but for integer port sets.
	 */
	private final class ChannelIntegerSetConfigurationProperty extends IntegerSetConfigurationProperty
	{
		
		private final int setIndex;
		

		private ChannelIntegerSetConfigurationProperty(int setIndex, String propName, String propDescription, IModuleFeedbackChannel feedback,
				Module module, IStringLocalizer localizer)
		{
			super(propName, propDescription, feedback, module, localizer);
			this.setIndex = setIndex;
		}

		@Override
		public final void set(Object value)
		{
			@SuppressWarnings("unchecked")
			Set<Object> cv = (Set<Object> )value;
			paramSets.set(setIndex, cv == null || cv.size() == 0 ? null : cv);
		}
	}
	
	/**
	 * Private so that the static instance is the only one.
	 */
	private ChannelConfiguration() {
		
	}

	public static void setAgent(IAgent agent) 
	{
		instance.setAgentInternal(agent);
	}

	private void setAgentInternal(IAgent agent) 
	{
		ConfigurationManager cm = agent.IAgent_getConfigurationManager();
		Module module = agent.IAgent_getModule();
		IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
		IStringLocalizer localizer = agent.IAgent_getStringLocalizer();
		// Indexes 0 and 1 get host-set properties and 2 to 5 get integer-set properties, each with
		// the name and description at the same index.
		for (int i = 0; i < 2; i++)
		{
			
			cm.add(new ChannelHostSetConfigurationProperty(i, paramNames[i], paramDescriptions[i], feedback, module,
															localizer), true);
		}
		for (int i = 2; i < 6; i++)
		{
			cm.add(new ChannelIntegerSetConfigurationProperty(i, paramNames[i], paramDescriptions[i], feedback, module,
					localizer), true);
		}
	}
	
	/**
	 * Returns true when slot i has no filter or its set contains o. For example, with socket
	 * client ports set to 80 and 443, isRequired(SOCKET_CLIENT_PORTS, 80) is true and 8080 is
	 * false; with the property unset, every port is true. contains uses the set's own equality, so
	 * o must match the element type the property stored.
	 */
	public boolean isRequired(int i, Object o) 
	{
		Set<Object> required= null;
			
		required = paramSets.get(i);
		if (required == null || required.size() == 0)
		{
			return true;
		}
		if (required.contains(o))
		{
			return true;
		}
		return false;
	}
	
}
