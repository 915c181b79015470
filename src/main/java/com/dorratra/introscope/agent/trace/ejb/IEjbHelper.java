/*
 * Declares calls that reach EJB homes, objects, metadata and remote interface classes, and that
 * test an object's EJB type. Every argument is typed as Object, so callers need no compile-time
 * javax.ejb types.
 */
package com.dorratra.introscope.agent.trace.ejb;

public interface IEjbHelper {

	public Object getEJBMetaData(Object ejbHome);
	
	/**
	 * Takes the metadata object as returned by getEJBMetaData.
	 */
	public Class getRemoteInterfaceClass(Object ejbMetaData);
	
	public Object getEJBHomeFromEJBObject(Object ejbObject);

	public Object getEJBHomeFromEntityContext(Object entityContext);
	
	public Object getEJBObjectFromEntityContext(Object entityContext);
	
	public Object getEJBHomeFromMessageDrivenContext(Object messageDrivenContext);
	
	public Object getEJBHomeFromSessionContext(Object sessionContext);
	
	public Object getEJBObjectFromSessionContext(Object sessionContext);
	
	public boolean isEjbHome(Object ejbHome);

	public boolean isEjbObject(Object ejbObject);

	public boolean isSessionContext(Object sessionContext);

	public boolean isEntityContext(Object entityContext);

	public boolean isMessageDrivenContext(Object messageDrivenContext);
}
