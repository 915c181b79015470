/*
 * Business process definition that adds a process name, kept in the inherited fields map so base
 * serialization carries it. Identity is the id alone; hasChanged requires equal ids, then checks
 * base changes and the name.
 */
package com.dorratra.apm.spec.tess.beans.bizdefinition;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class BusinessProcess extends ABizObject {
	
	private int bpVersion = 1;
	
	public String getBusinessProcessName() {
		return (String)fields.get("businessProcessName");
	}

	public void setBusinessProcessName(String businessProcessName) {
		fields.put("businessProcessName", businessProcessName);
	}

	
	public boolean hasChanged(BusinessProcess otherBp) throws Exception{
		
		if(!this.equals(otherBp)){
			throw new Exception("Unequal objects cannot be compared this.id : other.id " + this.getId() + ":" + otherBp.getId());
		}
		if(super.hasChanged(otherBp)){
			return true;
		}
		return !areObjectsEqual(otherBp.getBusinessProcessName(), this.getBusinessProcessName());
		
	}

	public boolean equals(Object o){
		if (o == this) {
			return true;
		}
		if (o == null || !(o instanceof BusinessProcess)) {
			return false;
		}
		BusinessProcess other = (BusinessProcess)o;
		
		// Both ids must be set, since a null id throws NullPointerException when unboxed.
		return (other.getId().longValue() == this.getId().longValue());
	}

	public int hashCode(){
        int result = 437;
		long id_hash = getId().longValue();
		// Folds the high 32 bits into the low ones before adding to 437, e.g. id 5 folds to 5 and
		// gives a hash of 442.
		long lid_hash = id_hash ^ (id_hash >>> 32);

		result += (int) lid_hash;
        return result;

	}

	public void readExternal(ObjectInput in) throws IOException,	ClassNotFoundException {
		super.readExternal(in);
		// Read after the base state, matching the order writeExternal writes.
		bpVersion = in.readInt();
		
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeInt(bpVersion);
	}
}
