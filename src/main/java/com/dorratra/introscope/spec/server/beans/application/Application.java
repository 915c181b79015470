package com.dorratra.introscope.spec.server.beans.application;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

/**
 * Instances of this class captures both the name and any global properties
 * associated with this application.  Also associated with the 
 * application name will be all process identifiers which use the app name.
 */
public class Application implements IConstructorExternalizable
{
	private String fApplicationName;
	private HashMap fAgentApplications;
	
	
	public final static String kAppsCategory = "Frontends|Apps";

	
	/**
	 * Reads the name, then the agent map, in the order writeExternal writes them. A missing class
	 * is rethrown as IOException.
	 */
	public Application(ObjectInput in) throws IOException
	{
		// Replaced by the map read below; it holds only until that read succeeds.
		fAgentApplications = new HashMap();
		this.fApplicationName = in.readUTF();
		try
		{
			this.fAgentApplications = (HashMap)in.readObject();
		}
		catch (ClassNotFoundException cnfe)
		{
			throw new IOException(cnfe.toString());
		}
	}
	
	
	public Application(String appName)
	{
		fAgentApplications = new HashMap();
		this.fApplicationName = appName;
	}
		
	public String getApplicationName()
	{
		return fApplicationName;
	}
	
	
	/**
	 * Keyed by AgentName, so a second entry for the same agent replaces the first.
	 */
	public void addAgentApplication(AgentApplication pi)
	{
		fAgentApplications.put(pi.getAgent(), pi);
	}
	
	public AgentApplication removeAgentApplication(AgentName agent)
	{
		return (AgentApplication)fAgentApplications.remove(agent);
	}
	
	/**
	 * The map is keyed by AgentName, so the lookup takes the same AgentName that was added.
	 */
	public AgentApplication getAgentApplication(AgentName agent)
	{
		return (AgentApplication)fAgentApplications.get(agent);
	}
	
	/**
	 * Returns a fresh array each call; the order follows HashMap iteration and is not fixed.
	 */
	public AgentApplication[] getAgentApplications()
	{
		return (AgentApplication[])fAgentApplications.values().toArray(new AgentApplication[0]);
	}
	
	
	/**
	 * Equality uses only the application name; the agent entries are ignored.
	 */
	public boolean equals(Object o)
	{
		if (o instanceof Application)
		{
			Application app = (Application)o;
			return fApplicationName.equals(app.fApplicationName);
		}
		return super.equals(o);
	}
	
	
	public String toString()
	{
		return fApplicationName;
	}

	/**
	 * Order must match the ObjectInput constructor.
	 */
	public void writeExternal(ObjectOutput oo) throws IOException
	{
		oo.writeUTF(this.fApplicationName);
		oo.writeObject(this.fAgentApplications);
	}
}
