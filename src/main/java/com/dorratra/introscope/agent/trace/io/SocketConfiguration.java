package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.HostSetConfigurationProperty;
import com.dorratra.util.properties.hot.IntegerSetConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Process-wide singleton holding the hosts and ports whose sockets are traced; the agent argument
 * to the getter is ignored. While none of the sets is configured every socket is traced.
 */
public class SocketConfiguration
{
	/**
	 * Created eagerly, so every caller gets the same instance without locking.
	 */
	private static final SocketConfiguration instance = new SocketConfiguration();

	public static SocketConfiguration getSocketConfiguration(IAgent agent) {
		return instance;
	}

	//  indexes for the configured sets, as SocketMap asks for them
	public static final int CLIENT_HOSTS = 0;
	public static final int CLIENT_PORTS = 1;
	public static final int SERVER_PORTS = 2;

	/**
	 * Ordered by the index constants, so paramNames[CLIENT_PORTS] is the client ports property.
	 */
	private static final String[] paramNames =
	{ "introscope.agent.io.socket.client.hosts", "introscope.agent.io.socket.client.ports",
			"introscope.agent.io.socket.server.ports" };

	// the same descriptions as the socket sets of ChannelConfiguration
	private static final String[] paramDescriptions =
	{ "NIO_Socket_Client_Hosts", "NIO_Socket_Client_Ports", "NIO_Socket_Server_Ports" };

	/**
	 * One slot per index; null means unset. The atomic array lets profile updates and tracer reads
	 * proceed without a lock.
	 */
	private final AtomicReferenceArray<Set<Object> > paramSets = new AtomicReferenceArray<Set<Object> >(3);

	private SocketConfiguration() {
	}

	/**
	 * Registers the three sets with the agent's configuration, so they follow the profile.
	 */
	public static void setAgent(IAgent agent)
	{
		// Each call registers three new properties with this agent's manager. All of them write to
		// the one shared instance.
		ConfigurationManager cm = agent.IAgent_getConfigurationManager();
		Module module = agent.IAgent_getModule();
		IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
		IStringLocalizer localizer = agent.IAgent_getStringLocalizer();
		// Hosts are parsed as a host set and ports as integer sets, hence the two property
		// classes.
		cm.add(new HostSetConfigurationProperty(paramNames[CLIENT_HOSTS], paramDescriptions[CLIENT_HOSTS], feedback,
				module, localizer)
		{
			public void set(Object value)
			{
				instance.setSet(CLIENT_HOSTS, value);
			}
		}, true);
		// Covers indexes 1 and 2. setIndex is a final copy, so each listener writes its own slot.
		for (int i = CLIENT_PORTS; i <= SERVER_PORTS; i++)
		{
			final int setIndex = i;
			cm.add(new IntegerSetConfigurationProperty(paramNames[i], paramDescriptions[i], feedback, module, localizer)
			{
				public void set(Object value)
				{
					instance.setSet(setIndex, value);
				}
			}, true);
		}
	}

	/**
	 * An empty set is stored as null, the same as unset.
	 */
	private void setSet(int setIndex, Object value)
	{
		@SuppressWarnings("unchecked")
		Set<Object> cv = (Set<Object> )value;
		// Storing null for an empty set lets isRequiredEnabled turn false again once every set is
		// cleared.
		paramSets.set(setIndex, cv == null || cv.size() == 0 ? null : cv);
	}

	/**
	 * True when at least one set is configured, so that sockets are traced only if they match.
	 */
	public boolean isRequiredEnabled()
	{
		// One configured set is enough. For example, with only server ports set, client sockets
		// still pass isRequired on their unset sets.
		for (int i = 0; i < paramSets.length(); i++)
		{
			if (paramSets.get(i) != null)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true when set i is unset, or contains o; e.g. server ports {80} accepts 80 and
	 * rejects 8080.
	 */
	public boolean isRequired(int i, Object o)
	{
		Set<Object> required = paramSets.get(i);
		return required == null || required.contains(o);
	}
}
