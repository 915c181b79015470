/*
 * Carries a thread dump, or a ThreadDumpError, between processes together with its agent name,
 * creation note, timestamp and optional collector id, port and host. The dump is stored as the
 * bytes produced by its own writeExternal plus its class name. It stays opaque until
 * getWilyThreadDump recreates the class by reflection and reads those bytes back. writeExternal
 * and readExternal must keep the same field order.
 */
package com.dorratra.introscope.threaddump.common;

import com.dorratra.util.clock.MasterClock;
import com.dorratra.wilyassert.Assertion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

public class WrapperWilyThreaddump implements Externalizable 
{
	protected boolean fIsError;
	private String	fAgentName;
	private String fCreationNote;
	private long fTimestamp;
	private String fClassName;
	private byte[] fThreadDump;
	private int byteLen;
	private int fColPort;
	private String fColHostName;
	private int fColId;
	private boolean fCollectorInfo;

	/**
	 * Needed for Externalizable
	 */
	public WrapperWilyThreaddump() { }
	
	public WrapperWilyThreaddump(boolean isError, String agentName, String creationNote, IWilyThreadDump threadDump) 
	{
		this.fIsError = isError;
		this.fAgentName = agentName;
		this.fCreationNote = creationNote;

		// writeExternal uses writeUTF, which cannot take null, so a missing note becomes "Manual".
		if(this.fCreationNote == null){
			this.fCreationNote = "Manual";
		}
		this.fTimestamp = MasterClock.currentTimeMillis();
		this.fClassName = threadDump.getClass().getName();
		this.fCollectorInfo = false;
		serializeDump(threadDump);
	}
	
	/**
	 * Setting the flag makes writeExternal include the three values; HostName must not be null
	 * there because it goes through writeUTF.
	 */
	public void setCollectorInfo(int id,int port,String HostName)
	{
		fColPort			= port;
		fColHostName 		= HostName;
		fColId				= id;
		fCollectorInfo 		= true;
	}

	public int getFColPort() {
		return fColPort;
	}
	
	public long getTimestamp() {
		return fTimestamp;
	}

	public String getCreationNote() {
		return fCreationNote;
	}

	public String getAgentName() {
		return fAgentName;
	}
	
	public void setAgentName(String agentName) { 
		Assertion.wilyAssert( fAgentName == null, "SetAgentName should only be called once on a thread dump");
		fAgentName = agentName; 
	}

	
	public boolean getErrorFlag() {
		return fIsError;
	}
	
	/**
	 * Builds a wrapper flagged as an error, with no agent name and the note "Manual", whose bytes
	 * are the externalized ThreadDumpError.
	 */
	public static WrapperWilyThreaddump createAnErrorTD(ThreadDumpError e) {
		return new WrapperWilyThreaddump(true, null, null, e);
	}
	
		
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeBoolean(fIsError);
		out.writeLong(fTimestamp);
		out.writeUTF(fCreationNote);
		out.writeObject(fAgentName);
		out.writeUTF(fClassName);
		out.writeBoolean(fCollectorInfo);
		// Collector fields are written only when set; readExternal reads the same flag to decide
		// whether to read them.
		if(fCollectorInfo){
			out.writeInt(fColId);
			out.writeInt(fColPort);
			out.writeUTF(fColHostName);
		} 
		// The length prefix lets readExternal allocate the exact buffer and fill it with
		// readFully.
		out.writeInt(byteLen);
		out.write(fThreadDump, 0, byteLen);
	}
	
	/**
	 * Serializes td through its own writeExternal into a byte array held by this wrapper, along
	 * with its length.
	 */
	public void serializeDump (IWilyThreadDump td) {
		
		  ByteArrayOutputStream baos = null;
		  ObjectOutputStream oos = null;
		  try {
		    baos = new ByteArrayOutputStream();
		    oos = new ObjectOutputStream(baos);
		    td.writeExternal(oos);
		    // buffered block data must reach the byte stream before it is copied
		    oos.flush();
		    this.fThreadDump = baos.toByteArray();
		    this.byteLen = this.fThreadDump.length;
		  }
		  catch (IOException ioe) { }
		  finally {
		    try {
		      if (oos != null) {oos.close();}
		    }
		    catch (Exception e) {}
		  }
		}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		fIsError = in.readBoolean();
		fTimestamp =in.readLong();
		fCreationNote = in.readUTF();
		fAgentName = (String)in.readObject();
		fClassName = in.readUTF();
		fCollectorInfo  = in.readBoolean();
		if(fCollectorInfo){
			fColId = in.readInt();
			fColPort = in.readInt();
			fColHostName = in.readUTF();
		}
		byteLen = in.readInt();
		fThreadDump = new byte[byteLen];
		in.readFully(fThreadDump, 0, byteLen); 
	}

		
	/**
	 * Returns null when no bytes are held; otherwise any failure to load, instantiate or read
	 * yields a ThreadDumpError wrapping the cause instead of an exception.
	 */
	public IWilyThreadDump getWilyThreadDump () {

		  IWilyThreadDump td = null;
		  if(this.fThreadDump != null) {
			  ObjectInputStream ois = null;
			  try {
			    // The class is loaded without running static initializers and checked to implement
			    // IWilyThreadDump before an instance is made, so it needs an accessible
			    // no-argument constructor.
			    Class objectClass = Class.forName(this.fClassName, false, WrapperWilyThreaddump.class.getClassLoader());
			    if (!IWilyThreadDump.class.isAssignableFrom(objectClass)) {
			    	throw new ClassNotFoundException(this.fClassName);
			    }
			    ois = new ObjectInputStream(new ByteArrayInputStream(this.fThreadDump));
			    td = (IWilyThreadDump) objectClass.newInstance();
			    td.readExternal(ois);
			  }
			  catch (InstantiationException ie) {
				  td = new ThreadDumpError(ie);
			  }
			  catch (IllegalAccessException iae) {
				  td = new ThreadDumpError(iae);
			  }
			  catch (ClassNotFoundException cnfe) {
				  td = new ThreadDumpError(cnfe);
			  }
			  catch (IOException ioe) {
				  td = new ThreadDumpError(ioe); 
			  }
			  finally {
			    try {
			      if (ois != null) { ois.close(); }
			    }
			    catch (Exception e) {
			    	// A failure to close replaces even a successfully read dump with an error.
			    	td = new ThreadDumpError(e);
			    }
			  }
		  }
		  return td;

	}

	public String getFColHostName() {
		return fColHostName;
	}

	public int getFColId() {
		return fColId;
	}

	public boolean isFCollectorInfo() {
		return fCollectorInfo;
	}

}
