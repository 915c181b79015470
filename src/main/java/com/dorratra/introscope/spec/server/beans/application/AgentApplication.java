/*
 * Holds one application's identity on one agent (agent name, application name, root servlet
 * context path, web descriptor text and an optional property map) and moves it across the wire
 * through the ObjectInput constructor paired with writeExternal. The two must read and write the
 * five fields in the same order. Equality depends only on the agent and the application name, and
 * the hash is built from those same two values.
 */
package com.dorratra.introscope.spec.server.beans.application;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

/**
 * Instances of this class capture Application information about
 * a particular AgentName. 
 */
public class AgentApplication implements IConstructorExternalizable 
{
	
	private final AgentName fAgent;
	private final String fApplicationName;
	private final String fRootServletContextPath;
	private String fWebXml;
	private HashMap fProperties;
	
	/**
	 * Rebuilds an instance from a stream by mirroring writeExternal step by step: the agent
	 * object, then three UTF strings, then the property map. Reordering either side shifts every
	 * later field.
	 */
	public AgentApplication(ObjectInput in) throws IOException, ClassNotFoundException
	{
		this.fAgent = (AgentName)in.readObject();
		fApplicationName = in.readUTF();
		fRootServletContextPath = in.readUTF();
		fWebXml = in.readUTF();
		fProperties = (HashMap)in.readObject();
	}
	
	/**
	 * Leaves fProperties null, so writeExternal passes null to writeObject and a reader of that
	 * stream gets a null map back.
	 */
	public AgentApplication(AgentName agent, String applicationName, String rootServletContextPath, String webXml) 
	{
		this.fAgent = agent;
		fApplicationName = applicationName;
		fRootServletContextPath = rootServletContextPath;
		fWebXml = webXml;
	}
	
	
	public boolean equals(Object o)
	{
		if (o instanceof AgentApplication)
		{
			AgentApplication other = (AgentApplication)o;
			return (fAgent.equals(other.fAgent) && fApplicationName.equals(other.fApplicationName));
		}
		// Falls back to Object's identity test, so any argument that is not an AgentApplication,
		// including null, yields false.
		return super.equals(o);
	}
	
	public int hashCode()
	{
		// Hashes the agent's toString joined to the application name; for example, agent text "A"
		// and application "X" hash the string "AX".
		return unamePid().hashCode();
	}
	
	public String toString()
	{
		return fAgent.getAgentName() + " - " + fApplicationName;
	}

	public void writeExternal(ObjectOutput oo) throws IOException
	{
		oo.writeObject(this.fAgent);
		oo.writeUTF(this.fApplicationName);
		oo.writeUTF(this.fRootServletContextPath);
		oo.writeUTF(this.fWebXml);
		oo.writeObject(fProperties);
	}
	
	
	
	private String unamePid()
	{
		return fAgent.toString() + this.fApplicationName;
	}

	public AgentName getAgent() {
		return fAgent;
	}

	public String getApplicationName() {
		return fApplicationName;
	}
	public HashMap getProperties() {
		return fProperties;
	}
	public String getRootServletContextPath() {
		return fRootServletContextPath;
	}
	public String getWebXml() {
		return fWebXml;
	}
}
