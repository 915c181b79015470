/*
 * Stand-in for the message broker configuration API (com.ibm.broker.config.proxy), which ships
 * only with the broker product: the members the broker monitor calls, over an in-memory topology
 * that the caller builds.
 */
package com.ibm.broker.config.proxy;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * An object of the topology: its name, its properties and the objects below it.
 */
public abstract class AdministeredObject {

	/** The objects reachable by address, as registered. */
	private static final Map instances = new HashMap();

	private final String name;
	private final Properties properties = new Properties();
	private final List children = new ArrayList();
	private boolean connected = true;

	protected AdministeredObject(String name, Map properties) {
		this.name = name;
		if (properties != null) {
			this.properties.putAll(properties);
		}
	}

	/**
	 * @throws ConfigManagerProxyPropertyNotInitializedException when the object has no name yet or
	 *             was disconnected
	 */
	public String getName() throws ConfigManagerProxyPropertyNotInitializedException {
		checkInitialized();
		return name;
	}

	/**
	 * A copy of the properties; empty once disconnected.
	 */
	public Properties getProperties() {
		Properties copy = new Properties();
		if (connected) {
			copy.putAll(properties);
		}
		return copy;
	}

	public void disconnect() {
		connected = false;
	}

	/**
	 * Adds an object below this one and returns this object.
	 */
	public AdministeredObject add(AdministeredObject child) {
		children.add(child);
		return this;
	}

	/**
	 * The objects below this one of the given type whose properties hold every entry of the
	 * filter; a null filter takes all.
	 */
	protected Enumeration children(Class type, Properties filter) throws ConfigManagerProxyPropertyNotInitializedException {
		checkInitialized();
		Vector result = new Vector();
		for (Iterator it = children.iterator(); it.hasNext();) {
			AdministeredObject child = (AdministeredObject) it.next();
			if (type.isInstance(child) && (filter == null || child.properties.entrySet().containsAll(filter.entrySet()))) {
				result.add(child);
			}
		}
		return result.elements();
	}

	protected static synchronized void register(String address, AdministeredObject object) {
		instances.put(address, object);
	}

	/**
	 * @throws ConfigManagerProxyLoggedException when nothing is registered at the address
	 */
	protected static synchronized AdministeredObject lookup(String address) throws ConfigManagerProxyLoggedException {
		AdministeredObject object = (AdministeredObject) instances.get(address);
		if (object == null) {
			throw new ConfigManagerProxyLoggedException("Nothing to connect to at " + address);
		}
		return object;
	}

	protected void checkInitialized() throws ConfigManagerProxyPropertyNotInitializedException {
		if (name == null || !connected) {
			throw new ConfigManagerProxyPropertyNotInitializedException("The object has not been initialized.");
		}
	}
}
