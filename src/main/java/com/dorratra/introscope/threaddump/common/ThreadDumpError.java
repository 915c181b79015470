/*
 * Thread-dump result that stands for a failure: it holds a description, a numeric Status code and
 * an optional Throwable, reports getErrorFlag as true, and externalizes those three fields in a
 * fixed order. Status maps codes both ways through a static table filled when the enum loads.
 * setStatus uses that table to supply a description from the status name when none was given.
 */
package com.dorratra.introscope.threaddump.common;

import com.dorratra.introscope.common15.properties.Messages;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class ThreadDumpError extends IWilyThreadDump {
	public enum Status implements Serializable {
		NORMAL(0), NULL(1),
		
		GENERICERROR (100),
		ConnectionExceptionErrorStatus (101),
		FileNotAvailableErrorStatus(102),
		UnableTogetThreadDumpStatus (104),
		OperationNotAvailable(105),	
		ServiceNotAvailable(106),
	    SizeoFTDExceedMax(107),
	    InvalidName(108),
	    AgentNotConnected(109),
	    ThreadDumpNotActive(110),
	    ServiceAvailable(111),
	    ServiceDisabled(112),
	    /**
	     * The threads of the thread dump do not match the signature pattern,
	     * so the thread dump can not be analyzed.
	     */
	    InvalidThreadDump (113),
	    IOIssue (114),
	    AgentBusy (115),
	    NotAuthorized(116),
	    UnsupportedTD (117),
	    TDPersistanceError (118),
	    ;
	    
	    private int code;
	    
	    // Maps each numeric code back to its status
	    private static Map<Integer, Status> lookup = new HashMap<Integer, Status>();

	    static {
	        // Filled once when the enum loads; the codes are distinct, so each maps to exactly one
	        // constant.
	        for (Status s : EnumSet.allOf(Status.class))
	             lookup.put(s.getCode(), s);
	    }
	    
	    private Status(int number) {
	      this.code= number;
	    }
	    
	    public int getCode() { return code; }

	    /**
	     * Returns null for a code with no constant, such as 103; descr needs a defined code
	     * because it calls toString on that result.
	     */
	    public static Status get(int code) {
		      return lookup.get(code);
		}
	    public static String descr(int code) {
		      return lookup.get(code).toString();
		}
	  }
	  
	private String errorDescr;
	private int errcode;
	private Throwable err;
	
	private static final long serialVersionUID = 10l;
	
	public ThreadDumpError(){
		super();
	}
	
	public ThreadDumpError(String errorDescr, Throwable err, Status errorStatus){
		super();
		this.errorDescr = errorDescr;
		setStatus(errorStatus.code);
		this.err = err;
	}
	
	public ThreadDumpError(String errorDescr, Status errorStatusi){
		super();
		this.errorDescr = errorDescr;
		setStatus(errorStatusi.code);
	}
	public ThreadDumpError(Throwable nx){
		super();
		err = nx;
	}
	
	public void setErrorDesc(String desc) {
		this.errorDescr = desc;
	}
	public String getErrorDesc() {
		return this.errorDescr;
	}
	
	/**
	 * Constructors store the description first, so a given one wins; new ThreadDumpError(null,
	 * Status.AgentBusy) ends with the description "AgentBusy", the enum name.
	 */
	public void setStatus(int errcode){
		this.errcode = errcode;
		if (errorDescr==null)
			setErrorDesc(Status.descr(errcode));
	}
	
	/**
	 * Constructors without a Status leave errcode 0, which reads back as NORMAL.
	 */
	public Status getStatus() {
		return Status.get(errcode);
	}

	/**
	 * Always true for this type.
	 */
	public boolean getErrorFlag() {
		return true;
	}

	public boolean isSerializedVersion() {
		return false;
	}

	public long getTimestamp() {
		return 0L;
	}
	
	public String getMessage() {
		// Falls back to the description when no Throwable was given.
		if (err == null)
			return errorDescr;
		return err.getMessage();
	}

	/**
	 * Prefers the description, then the Throwable's localized message or its toString, then a
	 * default message text; getMessage instead prefers the Throwable's message.
	 */
	public String getLocalizedMessage() {
		if (errorDescr!=null)
			return errorDescr;
		if (err != null) {
			String msg= err.getLocalizedMessage();
			if (msg==null)
				msg= err.toString();
		   return msg;
		}
		return Messages.getString("ThreadDumpError.DefaultMessage"); //$NON-NLS-1$
	}


	public Throwable getCause() {
		return err;
	}

	@Override
    public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {		
		this.errorDescr = in.readUTF();
		// writeExternal writes a null description as an empty string.
		if (this.errorDescr.length() == 0)
			this.errorDescr = null;
		this.errcode = in.readInt();
		// Reads back whatever writeExternal wrote, including null when no Throwable was set.
		this.err = (Throwable)in.readObject();
	}

	@Override
    public void writeExternal(ObjectOutput out) throws IOException {	
		// A null errorDescr, as left by the Throwable-only or no-argument constructor, is written
		// as an empty string.
		out.writeUTF(this.errorDescr != null ? this.errorDescr : "");
		out.writeInt(this.errcode);
		out.writeObject(this.err);
	}
	
    /**
     * Puts each field on its own line and prints absent fields as null.
     */
    @Override
    public String toString() {
		StringBuilder sb= new StringBuilder();
		sb.append("\nErrorDescr="); // NNLS
		sb.append(errorDescr);
		sb.append("\nErrorCode="); // NNLS
		sb.append(errcode);
		sb.append("\nThrowable="); // NNLS
		sb.append(err);
		sb.append("\n");
		return sb.toString();
	}

}
