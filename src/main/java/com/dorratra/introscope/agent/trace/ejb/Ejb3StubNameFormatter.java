package com.dorratra.introscope.agent.trace.ejb;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.classfile.NameUtilities;

public class Ejb3StubNameFormatter extends AEjbNameFormatter {

	public Ejb3StubNameFormatter(IAgent agent) {
		super(agent);
	}

	/**
	 * Returns the simple name of the first interface annotated javax.ejb.Remote, else the only
	 * interface's simple name if the stub has exactly one, else null.
	 */
	protected String findInterfaceName(Object tracedObject, Class stubClass, ClassLoader classLoader) {
		String interfaceName = null;
		Class remoteAnnotation = null;
		try {
			// Looked up without initializing, through the target loader, so the annotation class
			// matches the one the stub was compiled against; absent on pre-EJB3 loaders.
			remoteAnnotation = Class.forName("javax.ejb.Remote", false, classLoader);
		} catch (ClassNotFoundException e) {
			// javax.ejb.Remote annotation not found, ignore here and continue without it...
		}

		Class[] interfaces = stubClass.getInterfaces();
		String tempInterfaceName = null;
		int remoteInterfaceCount = 0;
		int interfaceCount = 0;
		for (int i = 0; i < interfaces.length; i++) {
			String currentName = interfaces[i].getName();

			if (remoteAnnotation != null && interfaces[i].getAnnotation(remoteAnnotation) != null) {
				interfaceName = NameUtilities.parseSimpleClassName(currentName);
				remoteInterfaceCount++;
				
				// Accept the first remote interface...
				break;
			} // Don't throw exception if javax.ejb.Remote annotation is missing

			// Count the number of interfaces
			interfaceCount ++;
			// Save the interface name
			tempInterfaceName = NameUtilities.parseSimpleClassName(currentName);
		}
		
		// With two or more unannotated interfaces no guess is made and null is returned.
		if ((interfaceName==null) && (remoteInterfaceCount==0) && (interfaceCount==1))
		{
			// If no javax.ejb.Remote annotation found, and only one interface, accept remote interface
			interfaceName = tempInterfaceName;
		}
		
		return interfaceName;
	}
}
