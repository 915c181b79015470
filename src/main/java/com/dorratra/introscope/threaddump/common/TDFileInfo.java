/*
 * Externalizable description of a thread-dump file, optionally with the host, port and id of a
 * collector. writeExternal and readExternal must keep the same field order, and the three
 * collector fields travel only when hasCollectorInfo is true.
 */
package com.dorratra.introscope.threaddump.common;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class TDFileInfo implements Externalizable {
	
	public String fFilename;
	public String fHostName;
	public int fPortName;
	public int fCollectorID;
	public boolean hasCollectorInfo;
	
	/**
	 * Must be public and take no arguments so deserialization can create the object before
	 * readExternal fills it.
	 */
	public TDFileInfo() {
		//Empty for externalizable
	}
	
	public TDFileInfo(String filename, String hostName, int portName, int collectorID, boolean hasCollectorInfo) {
		this.fFilename = filename;
		this.fHostName = hostName;
		this.fPortName = portName;
		this.fCollectorID = collectorID;
		this.hasCollectorInfo = hasCollectorInfo;
	}
	

	/**
	 * On a false flag the collector fields keep their defaults, null and 0.
	 */
	@Override
    public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		this.fFilename = in.readUTF();
		this.hasCollectorInfo = in.readBoolean();
		if(this.hasCollectorInfo){
			this.fHostName = in.readUTF();
			this.fPortName = in.readInt();
			this.fCollectorID = in.readInt();
		}
	}

	/**
	 * Also sets the flag, so writeExternal will write these values.
	 */
	public void setCollectorInfo(String hostName, int portName, int collectorID){
		this.fHostName = hostName;
		this.fPortName = portName;
		this.fCollectorID = collectorID;
		this.hasCollectorInfo = true;
	}
	@Override
    public void writeExternal(ObjectOutput out) throws IOException {
		out.writeUTF(this.fFilename);
		out.writeBoolean(this.hasCollectorInfo);
		if(this.hasCollectorInfo){
			out.writeUTF(fHostName);
			out.writeInt(fPortName);
			out.writeInt(fCollectorID);
		}
	}
	
	public String getFFilename(){
		return this.fFilename;
	}
	
	

}
