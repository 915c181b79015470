/*
 * Business transaction definition whose process name, transaction name, incarnation id, enabled
 * flag and creation and modification dates all live in the inherited fields map, so base
 * serialization carries them and only a version number is appended. Identity is the id alone,
 * while hasChanged compares everything else once ids match.
 */
package com.dorratra.apm.spec.tess.beans.bizdefinition;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;

/**
 * BusinessTransaction is a ValueObject class that holds information about
 * Business Transaction
 */
public class BusinessTransaction extends ABizObject{
	
	private int btVersion = 1;

	public String getBusinessProcessName() {
		return (String)fields.get("businessProcessName");
	}

	public void setBusinessProcessName(String businessProcessName) {
		fields.put("businessProcessName",businessProcessName);
	}

	public String getBusinessTransactionName() {
		return (String)fields.get("businessTransactionName");
	}

	public void setBusinessTransactionName(String businessTransactionName) {
		fields.put("businessTransactionName",businessTransactionName);
	}

	public Long getIncarnationId() {
		return (Long)fields.get("incarnationId");
	}

	public void setIncarnationId(Long incarnationId) {
		fields.put("incarnationId",incarnationId);
	}

	public Boolean getEnabled() {
		return (Boolean)fields.get("enabled");
	}

	public void setEnabled(Boolean enabled) {
		fields.put("enabled",enabled);
	}

	public Date getCreationDate() {
		return (Date)fields.get("ts_creation_date");
	}

	public void setCreationDate(Date creationDate) {
		fields.put("ts_creation_date",creationDate);
	}

	public Date getLastModifiedDate() {
		return (Date)fields.get("ts_last_modified_date");
	}

	public void setLastModifiedDate(Date lastModifiedDate) {
		fields.put("ts_last_modified_date",lastModifiedDate);
	}

	public boolean equals(Object o){
		if (o == this) {
			return true;
		}
		if (o == null || !(o instanceof BusinessTransaction)) {
			return false;
		}
		BusinessTransaction other = (BusinessTransaction)o;
		
		// Compares unboxed ids, so both must be set or a NullPointerException follows.
		return (other.getId().longValue() == this.getId().longValue()); 
	}

	public int hashCode(){
        int result = 437;
		long id_hash = getId().longValue();
		// Folds high bits into low ones: id 4294967297 XOR its upper word 1 gives 4294967296,
		// whose int cast is 0, so the hash is 437.
		long lid_hash = id_hash ^ (id_hash >>> 32);

		result += (int) lid_hash;
        return result;

	}

	public boolean hasChanged(BusinessTransaction otherBt) throws Exception{
		// Throws when ids differ; otherwise the base fields are checked first, then this class's
		// own fields.
		if(!this.equals(otherBt)){
			throw new Exception("Unequal objects cannot be compared this.id : other.id " + this.getId() + ":" + otherBt.getId());
		}
		
		if(super.hasChanged(otherBt)){
			return true;
		}
		
		// Every comparison is null-safe except incarnation id, which is unboxed and must be set on
		// both; e.g. the same id with enabled TRUE against FALSE returns true.
		return (!areObjectsEqual(otherBt.getBusinessProcessName(),this.getBusinessProcessName()) ||
				!areObjectsEqual(otherBt.getBusinessTransactionName(),this.getBusinessTransactionName()) ||
				!areObjectsEqual(otherBt.getEnabled(), this.getEnabled()) ||
				otherBt.getIncarnationId().longValue() != this.getIncarnationId().longValue() ||
				!areObjectsEqual(otherBt.getLastModifiedDate(),this.getLastModifiedDate()) ||
				!areObjectsEqual(otherBt.getCreationDate(),this.getCreationDate()));
	}

	public void readExternal(ObjectInput in) throws IOException,	ClassNotFoundException {
		super.readExternal(in);
		// Read after the base state, in the same order writeExternal writes.
		btVersion = in.readInt();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeInt(btVersion);
	}

}
