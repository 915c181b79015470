package com.dorratra.introscope.agent.trace.ejb;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.classfile.NameUtilities;

/**
 * Formatter for Ejb 3 beans.
 * Supported formats: Replaces tokens "{bean}" with the name of the bean,
 * "{interface}" with the name of the interface of the bean, and
 * "{method}" with the name of the method being invoked.
 */
public class Ejb3BeanNameFormatter extends AEjbNameFormatter {

	public Ejb3BeanNameFormatter(IAgent agent) {
		super(agent);
	}

	

	/**
	 * Find the interface name for the given bean class. For EJB3, it looks for
	 * a @Remote annotation on the interfaces, ignoring javax.ejb interfaces,
	 * Serializable and Externalizable. All interfaces annotated with @Remote are
	 * reported, separated by ";". If none is annotated, but the bean class itself
	 * is annotated with @Remote and implements exactly one other interface, that
	 * interface is reported.
	 * 
	 * @param beanObject is the object subject of the EJB invocation
	 * @param beanClass is the class of the bean
	 * @param classLoader is the classloader to use to load objects to read annotations
	 */
	protected String findInterfaceName( Object beanObject, Class beanClass, ClassLoader classLoader )
	{
		String interfaceName = null;

		Class remoteAnnotation;
		try {
			// Looked up through the bean's loader; if the annotation type is absent, no interface
			// counts as remote.
			remoteAnnotation = Class.forName("javax.ejb.Remote",false,classLoader);
		} catch (ClassNotFoundException e) {
			remoteAnnotation = null;
		} 
				
		Class[] interfaces = beanClass.getInterfaces();

		String remoteInterfaceName = null;
		String tempInterfaceName = null;
		int remoteInterfaceCount = 0;
		int interfaceCount = 0;
		
		for (int i=0; i<interfaces.length; i++) {
			String currentName = interfaces[i].getName();
			// EJB framework interfaces and the serialization markers are never candidates.
			if (	(currentName.startsWith(kEJBPacakgePrefix) == false) &&
					(currentName.equals(kSerializableInterface) == false) &&
					(currentName.equals(kExternalizableInterface) == false)) {
			
				// try to find interfaces with @Remote annotation
				if ((remoteAnnotation != null) && 
						(interfaces[i].getAnnotation(remoteAnnotation) != null)) {
					if (remoteInterfaceName != null) { 
						// list separated by ;
						remoteInterfaceName += ";" + NameUtilities.parseSimpleClassName(currentName);
					} else {
						remoteInterfaceName = NameUtilities.parseSimpleClassName(currentName);
					}
					remoteInterfaceCount++;
				} else {
					interfaceCount++;
					// Only the last unannotated interface is kept; it is used only when exactly
					// one exists.
					tempInterfaceName = NameUtilities.parseSimpleClassName(currentName);
				}
			}
		}

		if (remoteInterfaceCount >= 1) {
			// Several remote interfaces give a list such as "A;B".
			interfaceName = remoteInterfaceName; // return list if multiple
		}  
		// Fallback: a @Remote bean with one plain interface reports it; otherwise null.
		if ( (remoteInterfaceCount == 0) && (interfaceCount == 1) && 
		     (remoteAnnotation != null) && (beanClass.getAnnotation(remoteAnnotation) != null)) {
			interfaceName = tempInterfaceName;
		}
		
		return interfaceName;
	}	
	
}
