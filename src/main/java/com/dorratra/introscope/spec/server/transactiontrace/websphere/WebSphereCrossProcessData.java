package com.dorratra.introscope.spec.server.transactiontrace.websphere;

import com.dorratra.introscope.spec.server.transactiontrace.ACrossProcessData;
import com.dorratra.introscope.spec.server.transactiontrace.GUIDGenerator;
import com.dorratra.introscope.spec.server.transactiontrace.ICrossProcessData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.Serializable;
import java.lang.reflect.Method;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Cross-JVM trace context kept as a serializable object in the WebSphere UserWorkArea, reached
 * through JNDI and reflection. Instances are snapshots taken at construction; updates go to the
 * work area.
 */
public class WebSphereCrossProcessData extends ACrossProcessData implements ICrossProcessData
{
	private String correlationID;
	private int sequenceNo;
	private boolean markedForReporting = false;

	private static WebSphereWorkAreaReflectionHelper sHelper = new WebSphereWorkAreaReflectionHelper();
	private static final String kWorkAreaName = "com.dorratra.introscope.transactiontrace.WorkAreaName";

	private WebSphereCrossProcessData(CrossProcessObject cpObj)
	{
		correlationID = cpObj.guid;
		sequenceNo = cpObj.seqNo;
		markedForReporting = cpObj.isMarked;
	}

	/**
	 * With create true, a missing work-area entry is started and filled with a new ID at sequence
	 * 0. Returns null when the work area cannot be reached or any step fails.
	 */
	public static WebSphereCrossProcessData getCurrentCrossProcessData(boolean create, IModuleFeedbackChannel feedback)
	{
		WebSphereCrossProcessData result = null;
		CrossProcessObject obj = sHelper.getCrossProcessObject(create, feedback);
		if (obj != null)
		{
			result = new WebSphereCrossProcessData(obj);
		}

		return result;
	}

	/**
	 * Returns null unless the new object was actually stored in the work area.
	 */
	public static WebSphereCrossProcessData createCrossProcessData(IModuleFeedbackChannel feedback)
	{
		WebSphereCrossProcessData result = null;
		CrossProcessObject obj = new CrossProcessObject(GUIDGenerator.getInstance().generateKey(), 0, false);
		if (sHelper.setCrossProcessObject(obj, feedback))
		{
			result = new WebSphereCrossProcessData(obj);
		}
		return result;
	}

	public String getCorrelationID()
	{
		return correlationID;
	}

	public int getSequence()
	{
		return sequenceNo;
	}

	public void incrementCrossProcessData(ICrossProcessData currentData, IModuleFeedbackChannel feedback)
	{
		CrossProcessObject newObj = new CrossProcessObject(currentData.getCorrelationID(), currentData.getSequence() + 1, currentData.isMarkedForSympatheticCrossJVMTracing());
		sHelper.setCrossProcessObject(newObj, feedback);
	}

	/**
	 * Unlike the WebLogic version, which ends at 0, the entry here is removed and the work area
	 * completed only when the sequence would go below 0, so sequence 0 is still a live level.
	 */
	public void decrementCrossProcessData(ICrossProcessData currentData, IModuleFeedbackChannel feedback)
	{
		CrossProcessObject newObj = new CrossProcessObject(currentData.getCorrelationID(), currentData.getSequence() - 1, currentData.isMarkedForSympatheticCrossJVMTracing());
		if (newObj.seqNo < 0)
		{
			sHelper.removeCrossProcessObject(feedback);
		}
		else
		{
			sHelper.setCrossProcessObject(newObj, feedback);
		}
	}

    public boolean isMarkedForSympatheticCrossJVMTracing()
    {
    	return markedForReporting;
    }
    /**
     * The local flag is set after the store and regardless of whether it succeeds.
     */
    public void markForSympatheticCrossJVMTracing(ICrossProcessData currentData, IModuleFeedbackChannel feedback)
    {
		CrossProcessObject newObj = new CrossProcessObject(currentData.getCorrelationID(),
	                    												currentData.getSequence(), true );
		sHelper.setCrossProcessObject(newObj, feedback);   	
		markedForReporting = true;
    }
    public int getReportingMark()
    {
    	return markedForReporting ? 1 : 0; 
    }
    public String toString()
	{
		return new StringBuffer().append("[WebSphereCrossProcessData: corID=").append(getCorrelationID()).append(", seq=").append(getSequence()).append("]").toString();
	}

	/**
	 * Stored in the work area, which needs Serializable values; the fixed serialVersionUID keeps
	 * instances readable by other JVMs running this class.
	 */
	private static class CrossProcessObject implements Serializable
	{
		int seqNo;
		String guid;
		boolean isMarked;

		private static final long serialVersionUID = 6362926373496594148L;

		CrossProcessObject(String corrID, int sequenceNo, boolean mark)
		{
			guid = corrID;
			seqNo = sequenceNo;
			isMarked = mark;
		}

		public String toString()
		{
			return new StringBuffer().append("[CrossProcessObject: corID=").append(guid).append(", seq=").append(seqNo).append("]").toString();
		}
	}

	private static class WebSphereWorkAreaReflectionHelper
	{
		private Method getMethod;
		private Method setMethod;
		private Method beginMethod;
		private Method completeMethod;
		private Method removeMethod;
		private boolean valid = true;

		/**
		 * Set on a thread while a work area begun by this helper is open there, so that later
		 * stores reuse it instead of nesting another one.
		 */
		private static final ThreadLocal sBegunOnThread = new ThreadLocal();

		private static final String kGetMethodName = "get";
		/**
		 * Uses the lazily filled stringClass and serializableClass fields of the outer class; the
		 * other signatures reuse this one-String form.
		 */
		private static final Class[] kGetMethodSignature = new Class[] { stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass };

		private static final String kSetMethodName = "set";
		private static final Class[] kSetMethodSignature = new Class[] { stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass, serializableClass == null ? (serializableClass = classForName("java.io.Serializable")) : serializableClass };

		private static final String kBeginMethodName = "begin";
		private static final Class[] kBeginMethodSignature = kGetMethodSignature;

		private static final String kCompleteMethodName = "complete";
		private static final Class[] kCompleteMethodSignature = new Class[0];

		private static final String kRemoveMethodName = "remove";
		private static final Class[] kRemoveMethodSignature = kGetMethodSignature;

		private static final String kPropertyKey = "com.dorratra.introscope.spec.server.transactiontrace.websphere.WorkAreaPropertyKey";

		WebSphereWorkAreaReflectionHelper()
		{
		}

		/**
		 * Gets the WebSphere work area service
		 * 
		 * @return the WebSphere work area service
		 */
		private Object getWorkArea() throws NoSuchMethodException
		{
			Object result = null;

			InitialContext jndi = null;
			try
			{
				jndi = new InitialContext();
				result = jndi.lookup("java:comp/websphere/UserWorkArea");

				if (result != null)
				{
					// -- Retrieve the appropriate methods
					Class userWorkAreaClass = result.getClass();
					getMethodObjects(userWorkAreaClass);
					valid = true;
				}
			}
			catch (NamingException ne)
			{ // -- Unable to lookup the object
			}

			return (result);
		}

		/**
		 * Retrieves the appropriate methods
		 * 
		 * @param workAreaClass
		 */
		private void getMethodObjects(Class workAreaClass) throws NoSuchMethodException
		{
			if (getMethod == null)
			{
				getMethod = workAreaClass.getMethod(kGetMethodName, kGetMethodSignature);
			}

			if (setMethod == null)
			{
				setMethod = workAreaClass.getMethod(kSetMethodName, kSetMethodSignature);
			}

			if (beginMethod == null)
			{
				beginMethod = workAreaClass.getMethod(kBeginMethodName, kBeginMethodSignature);
			}

			if (completeMethod == null)
			{
				completeMethod = workAreaClass.getMethod(kCompleteMethodName, kCompleteMethodSignature);
			}

			if (removeMethod == null)
			{
				removeMethod = workAreaClass.getMethod(kRemoveMethodName, kRemoveMethodSignature);
			}
		}

		/**
		 * Gets a CrossProcessObject from the WebSphere work area service
		 * 
		 * @return the CrossProcessObject
		 */
		CrossProcessObject getCrossProcessObject(boolean create, IModuleFeedbackChannel feedback)
		{
			CrossProcessObject result = null;

			try
			{
				// -- Get the work area service
				Object workAreaObj = getWorkArea();

				if (workAreaObj != null)
				{
					// -- Retrieve the object in the work area service
					Object[] args = new Object[] { kPropertyKey };
					// A value stored under this key by anything else makes this cast fail; that is
					// caught below and yields null.
					result = (CrossProcessObject) getMethod.invoke(workAreaObj, args);

					// A new entry is started and stored only when none exists and the caller asked
					// for one.
					if ((result == null) && (create == true))
					{
						// -- Create a new cross-JVM data object
						Object[] beginArgs = new Object[] { kWorkAreaName };
						beginMethod.invoke(workAreaObj, beginArgs);
						sBegunOnThread.set(Boolean.TRUE);

						result = new CrossProcessObject(GUIDGenerator.getInstance().generateKey(), 0, false);

						Object[] setArgs = new Object[] { kPropertyKey, result };
						setMethod.invoke(workAreaObj, setArgs);
					}
				}
			}
			catch (ThreadDeath td)
			{
				// -- never, never, never swallow ThreadDeath
				throw td;
			}
			catch (Throwable t)
			{
				try
				{
					// We only print this message if the user has turned
					// on debug logging.
					// In addition, it's important to catch any exception
					// from frankly anywhwere -- if our assumptions about
					// lower-level components don't pan out, we cannot
					// allow an exception to get thrown, because this
					// could kill the thread and leave the agent in a
					// very bad state.
					if (feedback.isDebugEnabled())
					{
						feedback.debug(new StringBuffer().append("Unable to access the WebSphere work area service: ")
							.append(t.toString()).toString());
					}
				}
				catch (ThreadDeath td)
				{
					// never, never, never swallow ThreadDeath
					throw td;
				}
				catch (Throwable t2)
				{
					// safely ignore because we can't really complain about this
				}
			}
			return result;
		}

		boolean setCrossProcessObject(CrossProcessObject cpData, IModuleFeedbackChannel feedback)
		{
			boolean result = false;
			try
			{
				Object workAreaObj = getWorkArea();
				if (workAreaObj != null)
				{
					// -- Begin the work area service in order to establish
					// -- a new work area
					Object[] beginArgs = new Object[] { kWorkAreaName };
					// A work area is begun only once per thread until removeCrossProcessObject
					// completes it, so increments and decrements reuse it.
					if (sBegunOnThread.get() == null)
					{
						beginMethod.invoke(workAreaObj, beginArgs);
						sBegunOnThread.set(Boolean.TRUE);
					}

					Object[] setArgs = new Object[] { kPropertyKey, cpData };
					setMethod.invoke(workAreaObj, setArgs);
					result = true;
				}
			}
			catch (ThreadDeath td)
			{
				// never, never, never swallow ThreadDeath
				throw td;
			}
			catch (Throwable t)
			{
				try
				{
					// We only print this message if the user has turned
					// on debug logging.
					// In addition, it's important to catch any exception
					// from frankly anywhwere -- if our assumptions about
					// lower-level components don't pan out, we cannot
					// allow an exception to get thrown, because this
					// could kill the thread and leave the agent in a
					// very bad state.
					if (feedback.isDebugEnabled())
					{
						feedback.debug(new StringBuffer().append("Unable to access the WebSphere work area service: ")
							.append(t.toString()).toString());
					}
				}
				catch (ThreadDeath td)
				{
					// never, never, never swallow ThreadDeath
					throw td;
				}
				catch (Throwable t2)
				{
					// safely ignore because we can't really complain about this
				}
			}
			return result;
		}

		boolean removeCrossProcessObject(IModuleFeedbackChannel feedback)
		{
			boolean result = false;
			try
			{
				Object workAreaObj = getWorkArea();

				if (workAreaObj != null)
				{
					// -- Remove the cross-JVM data metadata
					Object[] removeArgs = new Object[] { kPropertyKey };
					// Removes the entry before completing, so the key does not outlive the work
					// area it was set in.
					removeMethod.invoke(workAreaObj, removeArgs);

					// -- Complete the work area
					Object[] completeArgs = new Object[0];
					completeMethod.invoke(workAreaObj, completeArgs);
					sBegunOnThread.remove();
					result = true;
				}
			}
			catch (ThreadDeath td)
			{
				// never, never, never swallow ThreadDeath
				throw td;
			}
			catch (Throwable t)
			{
				try
				{
					// We only print this message if the user has turned
					// on debug logging.
					// In addition, it's important to catch any exception
					// from frankly anywhwere -- if our assumptions about
					// lower-level components don't pan out, we cannot
					// allow an exception to get thrown, because this
					// could kill the thread and leave the agent in a
					// very bad state.
					if (feedback.isDebugEnabled())
					{
						feedback.debug(new StringBuffer().append("Unable to access the WebSphere work area service: ")
							.append(t.toString()).toString());
					}

				}
				catch (ThreadDeath td)
				{
					// never, never, never swallow ThreadDeath
					throw td;
				}
				catch (Throwable t2)
				{
					// safely ignore because we can't really complain about this
				}
			}
			return result;
		}

		/**
		 * Gets the flag that indicates whether this helper class is valid. A null work area service is not an indication of invalidity.
		 * 
		 * @return true if this instance is considered to be valid.
		 */
		boolean isValid()
		{
			return valid;
		}

	} // class WebSphereWorkAreaReflectionHelper

	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}

	static Class stringClass;
	static Class serializableClass;
}
