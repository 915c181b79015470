package com.dorratra.introscope.agent.trace.ejb;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.classfile.NameUtilities;

import java.lang.reflect.InvocationTargetException;

/**
 * Formatter for Ejb stubs.
 * Supported formats: Replaces tokens "{bean}" with the name of the bean,
 * "{interface}" with the name of the interface of the bean, and
 * "{method}" with the name of the method being invoked.
 */
public class Ejb2StubNameFormatter extends AEjbNameFormatter {

	public Ejb2StubNameFormatter(IAgent agent) {
		super(agent);
	}

	/**
	 * Find the interface name for the given stub. The stub is treated as an
	 * EJBObject (via its EJBHome) or as an EJBHome, and the remote interface
	 * class is read from the EJB meta data.
	 * 
	 * @param beanObject is the object subject of the EJB invocation
	 * @param beanClass is the class of the object
	 * @param classLoader is the classloader of the object
	 */
	protected String findInterfaceName( Object beanObject, Class beanClass, ClassLoader classLoader )
	{
		String interfaceName = null;

		try {
			
			// First treat the stub as an EJBObject and reach the metadata through its home; a
			// non-null result returns at once.
			EJBObjectWrapper ejbObjectWrapper = EjbObjectFactory.getEjbObjectFactory( beanObject ).getEJBObjectWrapper( beanObject );
			if( ejbObjectWrapper != null ) {
				EJBHomeWrapper ejbHomeWrapper = ejbObjectWrapper.getEJBHome();
				if( ejbHomeWrapper != null ) {
					EJBMetaDataWrapper ejbMetaDataWrapper = ejbHomeWrapper.getEJBMetaData();
					if( ejbMetaDataWrapper != null ) {
						Class ejbInterface = ejbMetaDataWrapper.getRemoteInterfaceClass();
						// Only the simple name is reported, e.g. "a.b.Cart" gives "Cart". A null
						// interface class throws NullPointerException, which the catches below do
						// not handle, so it reaches format and is logged there.
						interfaceName = NameUtilities.parseSimpleClassName( ejbInterface.getName() );
						return interfaceName;
					}
				}
			}
	
			// Otherwise try the stub as an EJBHome directly.
			EJBHomeWrapper ejbHomeWrapper = EjbObjectFactory.getEjbObjectFactory( beanObject ).getEJBHomeWrapper( beanObject );
			if( ejbHomeWrapper != null ) {
				EJBMetaDataWrapper ejbMetaDataWrapper = ejbHomeWrapper.getEJBMetaData();
				if( ejbMetaDataWrapper != null ) {
					Class ejbInterface = ejbMetaDataWrapper.getRemoteInterfaceClass();
					interfaceName = NameUtilities.parseSimpleClassName( ejbInterface.getName() );
					return interfaceName;
				}
			}
			
		} catch (ClassNotFoundException cnfe) {
			
			fFeedback.error("An error occurred formatting EJB name.");
			fFeedback.verbose(cnfe);
			
		} catch (SecurityException e) {

			fFeedback.error("An error occurred formatting EJB name.");
			fFeedback.verbose(e);
			
		} catch (IllegalArgumentException e) {
			
			fFeedback.error("An error occurred formatting EJB name.");
			fFeedback.verbose(e);
			
		} catch (NoSuchMethodException e) {
			
			fFeedback.error("An error occurred formatting EJB name.");
			fFeedback.verbose(e);
			
		} catch (IllegalAccessException e) {
			
			fFeedback.error("An error occurred formatting EJB name.");
			fFeedback.verbose(e);
			
		} catch (InvocationTargetException e) {
			
			fFeedback.error("An error occurred formatting EJB name.");
			fFeedback.verbose(e);
			
		}
		

		return null;
	}	
	
	

}
