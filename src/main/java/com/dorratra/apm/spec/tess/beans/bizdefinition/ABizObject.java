/*
 * Base for business definition objects: id, description and subclass values live in one shared
 * map, beside arrays of ID parameters and attributes. hasChanged pairs each ID parameter with an
 * equal one on the other side, asks the pair whether its remaining fields differ, then compares
 * descriptions. Serialization writes a version number, the map and both arrays in a fixed order
 * that readExternal reads back, and subclasses append their own data after it.
 */
package com.dorratra.apm.spec.tess.beans.bizdefinition;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

public abstract class ABizObject implements Externalizable {
	
	private int fVersion = 1;
	/**
	 * Protected so subclasses keep their values here under their own keys; everything put here is
	 * serialized with the map.
	 */
	protected HashMap fields;
	private BizObjectIDParam[] idParams;
	private BizObjectAttribute[] attributes;
	
	public ABizObject(){
		super();
		fields = new HashMap();
	}
	
	public Long getId() {
		return (Long)fields.get("id");
	}

	public void setId(Long id) {
		fields.put("id", id);
	}

	public String getDescription() {
		return (String)fields.get("description");
	}

	public void setDescription(String description) {
		fields.put("description",description);
	}

	public BizObjectIDParam[] getIdParams() {
		return idParams;
	}

	public void setIdParams(BizObjectIDParam[] idParams) {
		this.idParams = idParams;
	}
	
	public BizObjectAttribute[] getAttributes() {
		return attributes;
	}

	public void setAttributes(BizObjectAttribute[] attributes) {
		this.attributes = attributes;
	}
	
	public boolean attributeExists(String name) {
		return true;
	}
	
	public BizObjectAttribute getAttribute(String name) {
		return null;
	}

	public void setIdParamsDeep(BizObjectIDParam[] idParams){
		// Builds a new array of new parameter objects from newInstance, so neither the array nor
		// its elements are shared with the caller; a null array throws NullPointerException.
		BizObjectIDParam[] newIdParams = new BizObjectIDParam[idParams.length];
		for(int i=0; i<idParams.length; i++){
			newIdParams[i] = BizObjectIDParam.newInstance(idParams[i]);	
		}
		this.idParams = newIdParams;
	}

	protected boolean hasChanged(ABizObject other) {
		boolean idParamHasChanged = false;
		
		BizObjectIDParam[] otherParams = other.getIdParams();
		BizObjectIDParam[] thisParams = this.getIdParams();
		
		// Exactly one side without parameters counts as a change; both without them skips to the
		// description check.
		if ( (otherParams == null && thisParams != null) ||
			 (otherParams != null && thisParams == null)) {
			return true;
		} else if ( (otherParams != null && thisParams != null) ){
			
			if(otherParams.length == thisParams.length){
			   	// With equal lengths, each of the other's parameters must find an equal one here
			   	// (same name, type and case flags), e.g. a parameter named id on the other side
			   	// against one named sessionId here finds no match and returns true.
			   	boolean paramFound = false;
				for(int i=0; i< otherParams.length; i++){
					paramFound = false;
					for(int j=0; j<thisParams.length;j++){
						if(areObjectsEqual(otherParams[i], thisParams[j])){
							try{
								paramFound = true;
								idParamHasChanged = otherParams[i].hasChanged(thisParams[j]);
								if(idParamHasChanged){
									return true;
								}else{
									continue;
								}
							}catch(Exception e){
							}
						}
					}
					if(!paramFound){
						return true;
					}
				}
			}else{
				// Differing counts are a change without comparing any elements.
				idParamHasChanged = true;
			}
		}

		if(idParamHasChanged)
			return true;

		return !areObjectsEqual(other.getDescription(), this.getDescription());
	}
	
	protected boolean areObjectsEqual(Object o1, Object o2){
		if( (o1 == null && o2 == null) || ((o1 != null) && (o2 != null) && o1.equals(o2))){
			return true;
		}else{
			return false;
		}
	}
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		fVersion = in.readInt();
		fields = (HashMap)in.readObject();
		idParams = (BizObjectIDParam[])in.readObject();
		attributes = (BizObjectAttribute[])in.readObject();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(fVersion);
		out.writeObject(fields);
		out.writeObject(idParams);
		out.writeObject(attributes);
	}
}
