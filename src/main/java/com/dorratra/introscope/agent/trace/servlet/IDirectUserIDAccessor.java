package com.dorratra.introscope.agent.trace.servlet;

/**
 * Lets the agent take the session UserID from a session object that it only sees as a plain
 * Object.
 */
public interface IDirectUserIDAccessor {
	
	/**
	 * Get whatever represents the session UserID (which is usually a String)
	 * 
	 * @param requestHelper A helper object which is able to retrieve values from the servlet context
	 * @param sessionObject The session object
	 * @return String for setting the UserID
	 */
	public String IUserIDAccessor_accessUserID(IServletRequestHelper requestHelper, Object sessionObject);
}
