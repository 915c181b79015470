/*
 * Describes one ID parameter of a business definition. equals compares name, type and the two
 * case-sensitivity flags, while hashCode reads only name and type; the remaining fields are
 * checked by hasChanged, which accepts only an equal parameter. newInstance copies a parameter,
 * and serialization writes a version number followed by every field in a fixed order.
 */
package com.dorratra.apm.spec.tess.beans.bizdefinition;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class BizObjectIDParam implements Externalizable {

	/**
	 * Written first by writeExternal and replaced by the value read in readExternal.
	 */
	private int fVersion = 1;
	private String name;
	private String type;
	private String pattern;
	private String originalValue;	
	private int action;
	private int nameType;
	private boolean nameCaseSensitive;
	private boolean valueCaseSensitive;
	
	/**
	 * Starts the strings empty rather than null so hashCode and writeUTF work on a fresh object;
	 * setName, setType and setOriginalValue accept null, unlike setPattern.
	 */
	public BizObjectIDParam(){
		name = "";
		type = "";
		nameCaseSensitive = false;
		valueCaseSensitive = false;
		pattern = "";
		originalValue = "";
	}

	/**
	 * Copies action, name, type, original value, pattern and name type; the case-sensitivity flags
	 * keep the constructor's false.
	 */
	public static BizObjectIDParam newInstance(BizObjectIDParam idParam){
		BizObjectIDParam newIDParam = new BizObjectIDParam();
		newIDParam.setAction(idParam.getAction());
		newIDParam.setName(idParam.getName());
		newIDParam.setType(idParam.getType());
		newIDParam.setOriginalValue(idParam.getOriginalValue());
		newIDParam.setPattern(idParam.getPattern());
		newIDParam.setNameType(idParam.getNameType());
		return newIDParam;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getNameType() {
		return nameType;
	}

	public void setNameType(int nameType) {
		this.nameType = nameType;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String value) {
		// Null becomes empty text so writeExternal can write it with writeUTF.
		pattern = (value == null) ? "" : value;
    }

	public String getOriginalValue() {
		return originalValue;
	}

	public void setOriginalValue(String originalValue) {
		this.originalValue = originalValue;
	}
	
	public void setNameCaseSensitive(boolean caseSensitive) {
	    nameCaseSensitive = caseSensitive;
	}

	public boolean isNameCaseSensitive() {
	    return nameCaseSensitive;
	}

	public void setValueCaseSensitive(boolean caseSensitive) {
	    valueCaseSensitive = caseSensitive;
	}

	public boolean isValueCaseSensitive() {
	    return valueCaseSensitive;
	}
	
	/**
	 * Check whether any fields other than those used to compare have changed.
	 * Common use case: check if the pattern for a field has changed (the pattern for a field may be changed 
	 * without changing the value). This should not be used for equality comparison by using 
	 * equals or hash code.
	 */
	public boolean hasChanged(BizObjectIDParam other) throws Exception {
		// Throws unless the two are equal by equals, so callers must pair parameters first, as
		// ABizObject.hasChanged does.
		if(!this.equals(other)){
			throw new Exception("Unequal objects cannot be compared this.type-this.name : other.type-other.name " + 
								this.getType() + "-" + this.getName() + ":" + other.getType() + "-" + other.getName());
		}
		// True when any field outside identity differs, e.g. two parameters with the same name and
		// type whose patterns are "a*" and "b*".
		return (other.getNameType() != this.getNameType() || other.getAction() != this.getAction() ||
				!areObjectsEqual(other.getOriginalValue(), this.getOriginalValue()) ||
				!areObjectsEqual(other.getPattern(), this.getPattern()) ||
				other.isNameCaseSensitive() != this.isNameCaseSensitive() ||
				other.isValueCaseSensitive() != this.isValueCaseSensitive()
				);
	}

	public boolean equals(Object o){
		if (o == this) {
			return true;
		}
		if (o == null || !(o instanceof BizObjectIDParam)) {
			return false;
		}
		BizObjectIDParam other = (BizObjectIDParam)o;
		// Null names or types match only each other, through the null-safe helper.
		return (areObjectsEqual(other.getName(), this.getName()) &&
				areObjectsEqual(other.getType(), this.getType())) &&
				other.isNameCaseSensitive() == this.isNameCaseSensitive() &&
				other.isValueCaseSensitive() == this.isValueCaseSensitive();
	}

	protected boolean areObjectsEqual(Object o1, Object o2){
		if( (o1 == null && o2 == null) || ((o1 != null) && (o2 != null) && o1.equals(o2))){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Uses only name and type, both also compared by equals, so equal parameters hash alike; a
	 * null name or type throws NullPointerException.
	 */
	public int hashCode(){
		int result = 437;

		int name_hash = getName().hashCode();
		long lname_hash = (long) name_hash ^ (name_hash >>> 32);

		int type_hash = getType().hashCode();
		long ltype_hash = (long) type_hash ^ (type_hash >>> 32);

		result += (int) (lname_hash);
		result += (int) (ltype_hash);
		return result;
	}

	/**
	 * Reads fields in the order writeExternal writes them, starting with the version.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		fVersion = in.readInt();
		name = in.readUTF();
		type = in.readUTF();
		pattern = in.readUTF();
		originalValue = in.readUTF();
		action = in.readInt();
		nameType = in.readInt();
		nameCaseSensitive = in.readBoolean();
		valueCaseSensitive = in.readBoolean();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(fVersion);
		out.writeUTF(name);
		out.writeUTF(type);
		out.writeUTF(pattern);
		out.writeUTF(originalValue);
		out.writeInt(action);
		out.writeInt(nameType);
		out.writeBoolean(nameCaseSensitive);
		out.writeBoolean(valueCaseSensitive);
	}
}
