/*
 * Records the simple name of the EJB interface behind a traced call whose first argument is an EJB
 * context object, storing it through AEjbNameFormatter.setInterfaceToCache when the trace starts.
 * The context's class hierarchy is searched for SessionContext, EntityContext or
 * MessageDrivenContext. A match is wrapped through the EjbObjectFactory for the context's class
 * loader, and its home and metadata are read reflectively. A home with metadata yields the remote
 * interface's simple name, a session or entity context without a home yields "LocalInterface", and
 * finishTrace does nothing.
 */
package com.dorratra.introscope.agent.trace.ejb;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.classfile.NameUtilities;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.text.IStringLocalizer;

import java.lang.reflect.InvocationTargetException;

/** Tracer factory to create metric names for EJB contexts. */
public final class EjbContextTracer extends ASingleInstanceTracerFactory {
	/** The interface name to be used with a local client view. */
	private static final String kLocalInterfaceName = "LocalInterface"; //$NON-NLS-1$

	//=================================================================================================================
	// Instances Variables

	private final IModuleFeedbackChannel fFeedback;	///< User feedback channel.
	private final IStringLocalizer fLocalizer;		///< Localized string resources.

	//=================================================================================================================
	// Constructors

	public EjbContextTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object tracedObject) {
		super(agent, parameters, probeIdentification, tracedObject);
		// Used only to report a failed interface lookup; a failure is logged and the call proceeds
		// untraced rather than throwing into the application.
		fFeedback = agent.IAgent_getModuleFeedback();
		fLocalizer = agent.IAgent_getStringLocalizer();
	}

	//=================================================================================================================
	// ITracerFactory Implementation

	/** @see ITracerFactory */
	public final ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	/** @see ITracerFactory */
	public final boolean ITracerFactory_isShutoff() {
		// Always false, so this factory never reports itself shut off.
		return false;
	}

	/** @see ITracer */
	public final void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
		String interfaceName = null;
		// The context is taken from the first parameter; with no context nothing is cached and no
		// error is reported.
		Object contextObj = invocationData.getInvocationParameterAsObject(0);
		if (contextObj == null) {
			return;
		}
		Class clazz = contextObj.getClass();
		interfaceName = findInterfaceName(clazz, contextObj);
		if (interfaceName == null) {
            // Null here means no context interface matched anywhere in the hierarchy, or a matched
            // context had a home but no metadata; the cache is left untouched.
            fFeedback.error("Could not find EJB interface from context.");
			return;
		}
		AEjbNameFormatter.setInterfaceToCache(invocationData, interfaceName);
	}

	/**
	 * Depth-first search. Each direct interface is checked in declaration order, and an interface
	 * that is not one of the three contexts is searched recursively through its own
	 * superinterfaces. Only if that yields nothing is the superclass tried. Example: for class Ctx
	 * extends Base, where Base implements javax.ejb.SessionContext, Ctx.getInterfaces() finds no
	 * match, so the call recurses into Base and matches there. A null class ends the recursion
	 * with null.
	 */
	private String findInterfaceName(Class clazz, Object contextObj) {
	    if (clazz == null) {
	        return null;
	    }

	    String interfaceName = null;
	    try {
    		Class[] interfaces = clazz.getInterfaces();
    		for (int i = 0; i < interfaces.length; i ++) {
    		    if (interfaces[i].getName().equals("javax.ejb.SessionContext")) { //$NON-NLS-1$
    		        SessionContextWrapper sessionContext = EjbObjectFactory.getEjbObjectFactory(contextObj).getSessionContextWrapper(contextObj);
    		        EJBHomeWrapper ejbHome = sessionContext.getEJBHome();
    		        // A session context with no home is taken as a local client view and named
    		        // "LocalInterface".
    		        if (ejbHome != null) {
    			        EJBMetaDataWrapper ejbMetaData = ejbHome.getEJBMetaData();
    			        if (ejbMetaData != null) {
    			            Class ejbInterface = ejbMetaData.getRemoteInterfaceClass();
    			            interfaceName = NameUtilities.parseSimpleClassName(ejbInterface.getName());
    			        }
    			        // The loop stops even when the metadata is null; the name then stays null
    			        // and the superclass search below still runs.
    			        break;
    		        } else {
    		        	interfaceName = kLocalInterfaceName;
    		        	break;
    		        }
    		    } else if (interfaces[i].getName().equals("javax.ejb.EntityContext")) { //$NON-NLS-1$
    		        EntityContextWrapper entityContext = EjbObjectFactory.getEjbObjectFactory(contextObj).getEntityContextWrapper(contextObj);
    		        EJBHomeWrapper ejbHome = entityContext.getEJBHome();
    		        if (ejbHome != null) {
    			        EJBMetaDataWrapper ejbMetaData = ejbHome.getEJBMetaData();
    			        if (ejbMetaData != null) {
    			            Class ejbInterface  = ejbMetaData.getRemoteInterfaceClass();
    			            interfaceName = NameUtilities.parseSimpleClassName(ejbInterface.getName());
    			        }
    			        break;
    		        } else {
    		        	interfaceName = kLocalInterfaceName;
    		        	break;
    		        }
    		    } else if (interfaces[i].getName().equals("javax.ejb.MessageDrivenContext")) { //$NON-NLS-1$
    		        MessageDrivenContextWrapper messageDrivenContext = EjbObjectFactory.getEjbObjectFactory(contextObj).getMessageDrivenContextWrapper(contextObj);
    		        EJBHomeWrapper ejbHome = messageDrivenContext.getEJBHome();
    		        // Unlike the session and entity branches, a message-driven context without a
    		        // home gets no "LocalInterface" name; the name stays null.
    		        if (ejbHome != null) {
    			        EJBMetaDataWrapper ejbMetaData = ejbHome.getEJBMetaData();
    			        if (ejbMetaData != null) {
    			            Class ejbInterface  = ejbMetaData.getRemoteInterfaceClass();
    			            interfaceName = NameUtilities.parseSimpleClassName(ejbInterface.getName());
    			        }
                    }
    		        break;
                } else {
                    // A non-context interface is searched through its superinterfaces; the first
                    // non-null result ends the loop.
                    interfaceName = findInterfaceName(interfaces[i], contextObj);
                    if (interfaceName != null) {
                        break;
                    }
    		    }
    		}
	    } catch (ClassNotFoundException e) {
	        // Each reflective failure is reported the same way with its stack at verbose level;
	        // the loop is abandoned and the superclass fallback below still runs.
	        fFeedback.error("An error occurred retrieving EJB interface."); //$NON-NLS-1$
	        fFeedback.verbose(e);
	    } catch (SecurityException e) {
	        fFeedback.error("An error occurred retrieving EJB interface."); //$NON-NLS-1$
	        fFeedback.verbose(e);
	    } catch (IllegalArgumentException e) {
	        fFeedback.error("An error occurred retrieving EJB interface."); //$NON-NLS-1$
	        fFeedback.verbose(e);
	    } catch (NoSuchMethodException e) {
	        fFeedback.error("An error occurred retrieving EJB interface."); //$NON-NLS-1$
	        fFeedback.verbose(e);
	    } catch (IllegalAccessException e) {
	        fFeedback.error("An error occurred retrieving EJB interface."); //$NON-NLS-1$
	        fFeedback.verbose(e);
	    } catch (InvocationTargetException e) {
	        fFeedback.error("An error occurred retrieving EJB interface."); //$NON-NLS-1$
	        fFeedback.verbose(e);
	    }

	    // For an interface, or for Object, getSuperclass returns null, so this recursion then
	    // returns null at once.
	    if (interfaceName == null) { // Try superclasses if necessary.
	        interfaceName = findInterfaceName(clazz.getSuperclass(), contextObj);
	    }

		return interfaceName;
	}

	/** @see ITracer */

	public final void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
	}
}
