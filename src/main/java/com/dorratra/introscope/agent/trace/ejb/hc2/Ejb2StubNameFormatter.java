/*
 * Derives a display name for an EJB 2.x client stub from the simple name of its bean's remote
 * interface. The helper for the stub's class loader tells whether the traced object is a home or
 * an EJB object, and either way a home is reached. The home yields the EJB metadata, the metadata
 * yields the remote interface class, and that class name is cut to its simple form.
 */
package com.dorratra.introscope.agent.trace.ejb.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ejb.AEjbNameFormatter;
import com.dorratra.introscope.agent.trace.ejb.EjbHelperFactory;
import com.dorratra.introscope.agent.trace.ejb.IEjbHelper;
import com.dorratra.util.classfile.NameUtilities;

/**
 * Name formatter for an EJB 2.x client-side stub, either an EJB Home
 * or an EJB Object.
 * 
 */
public class Ejb2StubNameFormatter extends AEjbNameFormatter
{	
	public Ejb2StubNameFormatter(IAgent theAgent)
	{
		super(theAgent);
	}

	/**
	 * Returns null when no helper exists for the class loader, when the object is neither a home
	 * nor an EJB object, or when no remote interface class is found. Security and argument errors
	 * are logged and also give null.
	 */
	protected String findInterfaceName(Object theTracedObject, Class theInvokedInterface, ClassLoader theEjbClassLoader)
	{
		try
		{			
			String output = null;		
			IEjbHelper helper;
			helper = EjbHelperFactory.getEjbHelper(theTracedObject.getClass().getClassLoader(), fFeedback);
		
			if (helper != null)
			{
				// Get the EJB Home
				Object ejbHome = null;
				if (helper.isEjbHome(theTracedObject))
				{
					ejbHome = theTracedObject;
				}
				else if (helper.isEjbObject(theTracedObject))
				{
					ejbHome = helper.getEJBHomeFromEJBObject(theTracedObject);
				}
				
				// Get the remote interface
				if (ejbHome != null)
				{
					Object metaData = helper.getEJBMetaData(ejbHome);					
					Class remoteInterfaceClass = helper.getRemoteInterfaceClass(metaData);
					if (remoteInterfaceClass != null)
					{
						String remoteInterfaceClassName = remoteInterfaceClass.getName();
						if (remoteInterfaceClassName != null)
						{
							output = NameUtilities.parseSimpleClassName(remoteInterfaceClass.getName());
						}
					}
				}
			}
			return output;
		}
		catch (SecurityException e)
		{
			fFeedback.error("An error occurred formatting EJB name.");
			fFeedback.verbose(e);
		}
		catch (IllegalArgumentException e)
		{
			fFeedback.error("An error occurred formatting EJB name.");
			fFeedback.verbose(e);
		}
		return null;
	}	
}
