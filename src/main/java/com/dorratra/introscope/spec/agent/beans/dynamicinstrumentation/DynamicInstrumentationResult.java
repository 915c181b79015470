/*
 * Carries the outcome of one dynamic-instrumentation request between processes: an integer status
 * code, an optional exception and verbose cause, an agent name, and optional payloads (a sorted
 * set, a tracer collection, a callback, an active flag and a last-result flag). The object is
 * mutable and every setter except setLastResult returns this, so a result is built with a
 * constructor followed by chained setters. isError decides failure from the status range and the
 * exception field together. Instances travel through Externalizable, so readExternal and
 * writeExternal must keep one field order. The nested Comparable pair classes identify a class and
 * method signature and are externalized the same way.
 */
package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.util.HashCodeUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.SortedSet;

public class DynamicInstrumentationResult implements Cloneable, Externalizable
{	
	private static final long serialVersionUID = 9L;
	/**
	 * Status codes fall into two bands that isError relies on: 0 to 2 are non-error outcomes,
	 * while -1 and every code from 100 upward count as errors. For example, kServiceAvailable
	 * (111) and kServiceDisabled (112) are in the error band, so isError returns true for them
	 * even with no exception.
	 */
	public static final int kUndefinedStatus = -1;
	public static final int kNormalStatus = 0;
	public static final int kNullStatus = 1;
	public static final int kNormalNoopStatus = 2;
	public static final int kGenericErrorStatus = 100;
	public static final int kConnectionExceptionErrorStatus = 101;
	public static final int kDatabaseNotAvailableErrorStatus	= 102;
	public static final int kDatabaseSQLExceptionStatus = 103;
	public static final int kUnableToRedefineClassStatus = 104;	
	public static final int kOperationNotAvailable = 105;
	public static final int kServiceNotAvailable = 106;
	public static final int kClassNotFound = 107;
	public static final int kInvalidName = 108;
	public static final int kAgentNotConnected = 109;
	public static final int kDynamicInstrNotActive = 110;
	public static final int kServiceAvailable = 111;
	public static final int kServiceDisabled = 112;
	public static final int kInvalideDynamicInstrumentation = 113;
	public static final int kInvalidArgument = 114;
	public static final int kAgentBusy = 115;
	public static final int kNotAuthorized = 116;
	public static final int kUnsupportedClassRedefinition = 117;
	

	/**
	 * Identifies one method by class name and signature; ordering, equality and hash all use
	 * exactly these two strings.
	 */
	static public class SimpleClassMethodPair implements Externalizable, Comparable
    {
		private String className;
		private String methodSignature;	

		public SimpleClassMethodPair(String cName, String method)
		{
			setClassName(cName);
			setMethodSignature(method);
		}
		public SimpleClassMethodPair()
		{
			// Externalizable deserialization calls this no-arg constructor; readExternal then
			// overwrites both empty strings.
			this("", "");
		}
	
		/**
		 * The wire format is className then methodSignature, both as objects; ClassMethodPair
		 * appends its booleans after these, so reordering here changes the format of both classes.
		 */
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			className = (String) in.readObject();
			methodSignature = (String) in.readObject();			
		}

		public void writeExternal(ObjectOutput out) throws IOException {			
			out.writeObject(className);
			out.writeObject(methodSignature);
		}
		/**
		 * Compares other against this, not this against other, so sorting gives descending order:
		 * if this class is "A" and other is "B", "B".compareTo("A") is positive and this sorts
		 * after other. The method signature is compared only when the class names tie. A null name
		 * on either side throws NullPointerException, which is caught and reported as 1; a null or
		 * non-pair argument returns 0.
		 */
		public int compareTo(Object o) 
		{ 
			SimpleClassMethodPair other;
			int result = 0;
			if(o != null && o instanceof SimpleClassMethodPair)
			{
				other = (SimpleClassMethodPair)o;
				try
				{
					result = other.getClassName().compareTo(getClassName());
					if(result == 0)
					{
						result = other.getMethodSignature().compareTo(getMethodSignature());
					}
				}
				catch(NullPointerException npExc)
				{
					result = 1;
				}
			}
			return result; 
		}
		
		public void setMethodSignature(String methodSignature) {
			this.methodSignature = methodSignature;
		}

		public String getMethodSignature() {
			return methodSignature;
		}

		public void setClassName(String className) {
			this.className = className;
		}

		public String getClassName() {
			return className;
		}

		public boolean equals(Object o)
        {
			boolean result = false;
			// The type check comes first because compareTo returns 0 for any non-pair argument,
			// which would otherwise count as equal.
			if(!(o instanceof SimpleClassMethodPair))
			{
				result = false;
			}
			else
			{
				result = compareTo(o) == 0;
			}
			return result;
        }
		/**
		 * Folds className and then methodSignature through HashCodeUtils, the same two fields that
		 * equals compares.
		 */
		public int hashCode()
		{
			int result = 0;
		
			result = HashCodeUtils.accumulateHashCode(result, className);
			result = HashCodeUtils.accumulateHashCode(result, methodSignature);
			
			return  result;	
		}
    }	
	

	/**
	 * Adds four flags to a class/method pair. All four are externalized, but only
	 * isInstrumentable, isInstrumented and isInterface take part in equals and hashCode, so two
	 * pairs that differ only in isAbstractMethod are equal.
	 */
	public static class ClassMethodPair extends SimpleClassMethodPair
	{
		private boolean isInstrumentable = false;
		private boolean isInstrumented = false;
		private boolean isInterface = false;
		private boolean isAbstractMethod = false;
		
		public ClassMethodPair(String cName, String method)
		{
			super(cName, method);
		}

		public ClassMethodPair()
		{
			this("", "");
		}
		

		/**
		 * Reads the parent's two strings first, then the four booleans in the exact order
		 * writeExternal writes them.
		 */
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			super.readExternal(in);
			isInstrumentable = in.readBoolean();
			isInstrumented = in.readBoolean();			
			isInterface = in.readBoolean();
			isAbstractMethod = in.readBoolean();			
		}
		public void writeExternal(ObjectOutput out) throws IOException {			
			super.writeExternal(out);
			out.writeBoolean(isInstrumentable);
			out.writeBoolean(isInstrumented);
			out.writeBoolean(isInterface);
			out.writeBoolean(isAbstractMethod);
		}
		public boolean isInstrumentable() {
			return isInstrumentable;
		}
		
		public void setInstrumentable(boolean b) {
			isInstrumentable = b;
		}
		
		public boolean isInstrumented() {
			return isInstrumented;
		}
		
		public void setInstrumented(boolean b) {
			isInstrumented = b;
		}

		public boolean isInterface() {
			return isInterface;
		}
		
		public void setInterface(boolean b) {
			isInterface = b;
		}
		public boolean isAbstractMethod() {
			return isAbstractMethod;
		}
		
		public void setAbstractMethod(boolean b) {
			isAbstractMethod = b;
		}
		public boolean equals(Object o)
        {
			boolean result = false;
			// The argument must be a ClassMethodPair; a plain SimpleClassMethodPair with the same
			// names is not equal from this side.
			if( o instanceof ClassMethodPair )
			{
				result = (compareTo(o) == 0) && (isInstrumentable == ((ClassMethodPair)o).isInstrumentable) && (isInterface == ((ClassMethodPair)o).isInterface) && (isInstrumented == ((ClassMethodPair)o).isInstrumented);			
			}
			return result;
        }
	
		public int hashCode()
		{
			int result = 0;
		
			result = super.hashCode();
			result = HashCodeUtils.accumulateHashCode(result, isInstrumentable);
			result = HashCodeUtils.accumulateHashCode(result, isInstrumented);
			result = HashCodeUtils.accumulateHashCode(result, isInterface);
			
			return  result;	
		}
		
		
	}
	
	/**
	 * Shared preset results built from a status code alone. Each is a single instance whose
	 * setters change it in place, so a change made through any reference is seen by every user of
	 * the constant. kNotAvailable, connectionNotAvailable and serviceNotAvailable are separate
	 * objects that all hold kServiceNotAvailable (106).
	 */
	public static final DynamicInstrumentationResult kNullObject = new DynamicInstrumentationResult(kNullStatus);
	public static final DynamicInstrumentationResult kNotImplemented = new DynamicInstrumentationResult(kOperationNotAvailable);
	public static final DynamicInstrumentationResult kNotAvailable = new DynamicInstrumentationResult(kServiceNotAvailable);
	public static final DynamicInstrumentationResult kAvailable = new DynamicInstrumentationResult(kServiceAvailable);
	public static final DynamicInstrumentationResult connectionNotAvailable = new DynamicInstrumentationResult(kServiceNotAvailable);
	public static final DynamicInstrumentationResult serviceNotAvailable = new DynamicInstrumentationResult(kServiceNotAvailable);
	public static final String kEmptyString = "";
	public static final String[] kEmptyStringArray = new String[0];
	public static final Collection kEmptyCollection = new ArrayList(0);

	
	/**
	 * Status/error code
	 */
	private int status;
	
    /**
     * Agent name
     */
	private String agentName;
	/**
	 * Exception
	 */
    private Throwable exception;
	
     /**
      * Sorted payload set; its element type and ordering come from whoever sets it, and it is
      * externalized as one whole object.
      */
     private SortedSet codeCollection;
	/**
	 * Available tracer types
	 */
    private Collection availableTracers;
	/**
	 * Verbose description of the cause
	 */
    private String causeVerbose;

    private Boolean isActive;
    /**
     * These are Boolean objects rather than primitives, so null is possible after an import or
     * deserialization; every public constructor starts isLastResult at TRUE.
     */
    private Boolean isLastResult;

    
    
	/**
	 * Callback for results
	 */
	private Callback fCallback;
	
	
    /**
     * Externalizable deserialization uses this as the required public no-arg constructor;
     * readExternal replaces the undefined status (-1) and the TRUE last-result flag.
     */
    public DynamicInstrumentationResult()
	{
		super();
		setStatus(kUndefinedStatus);
		isLastResult = Boolean.TRUE;
	}
	
	public DynamicInstrumentationResult(int status)
	{
		super();
		setStatus(status);
		isLastResult = Boolean.TRUE;
	}
	
	/**
	 * Auto-unboxes the argument into setStatus(int), so a null Integer throws
	 * NullPointerException.
	 */
	public DynamicInstrumentationResult(Integer status)
	{
		super();
		setStatus(status);
		isLastResult = Boolean.TRUE;
	}
	
    /**
     * Sets the status to kGenericErrorStatus (100), so isError is already true from the status
     * alone, whatever t is.
     */
    public DynamicInstrumentationResult(Throwable t)
	{
		this(kGenericErrorStatus);
		setException(t);
	}
	
	/**
	 * Takes every field from result through importAll, including isLastResult; collections,
	 * exception and callback are shared by reference, because the setters only assign.
	 */
	protected DynamicInstrumentationResult(DynamicInstrumentationResult result)
	{
	 	super();
		importAll(result);
	}
	public static DynamicInstrumentationResult getInstanceFromResult(DynamicInstrumentationResult input)
	{
		return new DynamicInstrumentationResult(input);
	}

	/**
	 * Overwrites this object field by field from result; a null result throws NullPointerException
	 * at the first getter. GroupInstrumentationInfoResult calls this first and then imports its
	 * own map.
	 */
	public void importAll(DynamicInstrumentationResult result)
	{
		setStatus( result.getStatus() );		
		setAgentName( result.getAgentName() );
		setException( result.getException() );		
		setVerboseCause( result.causeVerbose );
		setCodeCollection( result.codeCollection);
		setActive(result.isActive);
		setAvailableTracers(result.availableTracers );
		setCallback( result.fCallback );	
		isLastResult = result.isLastResult;
	}

	private String getAgentName()
	{
		return agentName;
	}

	public int getStatus()
	{
		return status;
	}
	/**
	 * Sets up a status of the results
	 */
	public DynamicInstrumentationResult setStatus(int status) 
	{
		
		this.status = status;
		return this;
	}

	public DynamicInstrumentationResult setAgentName(String name) 
	{
		agentName = name;
		return this;
	}
	
	/**
	 * Must mirror writeExternal exactly: status as an int, then agentName, exception,
	 * causeVerbose, isActive, codeCollection, availableTracers, fCallback and isLastResult as
	 * objects. This wire order differs from the field declaration order, and subclasses append
	 * their data after it, so a new field has to go into both methods at the same position.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		status = in.readInt();
		agentName = (String) in.readObject();
		exception = (Throwable) in.readObject();
		causeVerbose = (String) in.readObject();
		isActive = (Boolean)in.readObject();
		codeCollection = (SortedSet) in.readObject();
		availableTracers = (Collection) in.readObject();		
		fCallback = (com.dorratra.isengard.messageprimitives.callback.Callback) in.readObject();
		isLastResult = (Boolean)in.readObject();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(status);
		out.writeObject(agentName);
		out.writeObject(exception);
		out.writeObject(causeVerbose);
		out.writeObject(isActive);
		out.writeObject(codeCollection);
		out.writeObject(availableTracers);
		out.writeObject(fCallback);
		out.writeObject(isLastResult);
	}

	/**
	 * Builds a one-line summary. For example, agent "a1", status 100 and no cause give "Agent
	 * Name: a1; Status: 100, is Error true; null", because StringBuffer appends a null reference
	 * as "null".
	 */
	public String getErrorStatus()
	{
		StringBuffer buf = new StringBuffer("Agent Name: ").append(agentName);
		buf.append("; Status: ").append(status).append(", is Error ").append(isError()).append("; ").append(causeVerbose);
		return buf.toString();
	}
	
	
	/**
	 * Sets up an exception, cause of the error
	 * Read <tt>getStatus()</tt> and cause info for details
	 */
	public DynamicInstrumentationResult setException(Throwable e) 
	{
		
		this.exception = e;
		return this;
	}

	/**
	 * Exception, cause of the error
	 * Read <tt>getStatus()</tt> and cause info for details
	 */
	
	public Throwable getException() 
	{
		
		return exception;
	}
	
	/**
	 * Shows whether there is an error
	 */
	
	public boolean isError() 
	{
		
		// Treats negative codes and codes of 100 or more as errors, and also any attached
		// exception, even under a normal status. Status 0 with an exception set returns true,
		// while status 2 with no exception returns false.
		return (status < kNormalStatus || status >= kGenericErrorStatus  || exception != null);
	}
	
	/**
	 * Shallow clone
	 */
	public Object clone()
	{
		// Makes a shallow copy through the copy constructor. It always creates a plain
		// DynamicInstrumentationResult, so a subclass instance clones to the base type unless the
		// subclass overrides clone.
		return new DynamicInstrumentationResult(this);
	}

	/**
	 * Sets a verbose description of the cause
	 */
	public DynamicInstrumentationResult setVerboseCause(String verboseCause) 
	{
		causeVerbose =  verboseCause;
		return this;
	}

	public DynamicInstrumentationResult setActive(Boolean b)
	{
		isActive = b;
		return this;
	}

	public DynamicInstrumentationResult setCodeCollection(SortedSet set)
	{
		codeCollection = set;
		return this;
	}

	public SortedSet getCodeCollection()
	{
		return codeCollection;
	}

	public DynamicInstrumentationResult setAvailableTracers(Collection list)
	{
		availableTracers = list;
		return this;
	}

	public Collection getAvailableTracers()
	{
		return availableTracers;
	}
	

	public DynamicInstrumentationResult setCallback(Callback notification)
	{
		fCallback = notification;
		return this;
	}
	
	public Callback getCallback()
	{
		return fCallback;
	}
	
	/**
	 * Returns the Boolean object, which is null if a null was set, imported or deserialized.
	 */
	public Boolean isLastResult()
	{
		return isLastResult;
	}
	
	public void setLastResult(Boolean value)
	{
		isLastResult = value;
	}
	
	
}
