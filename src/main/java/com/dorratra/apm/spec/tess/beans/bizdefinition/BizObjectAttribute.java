/*
 * Holds one attribute of a business definition and serializes its fields as primitives and UTF
 * strings in a fixed order that readExternal reads back the same way.
 */
package com.dorratra.apm.spec.tess.beans.bizdefinition;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class BizObjectAttribute implements Externalizable {

	private long id;
	private short tranType;
	private long tranId;
	private boolean isCollectionAttr;
	private String category;
	private String name;
	private short type;
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public short getTranType() {
		return tranType;
	}

	public void setTranType(short tranType) {
		this.tranType = tranType;
	}

	public long getTranId() {
		return tranId;
	}

	public void setTranId(long tranId) {
		this.tranId = tranId;
	}

	public boolean isCollectionAttr() {
		return isCollectionAttr;
	}

	public void setCollectionAttr(boolean isCollectionAttr) {
		this.isCollectionAttr = isCollectionAttr;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public short getType() {
		return type;
	}

	public void setType(short type) {
		this.type = type;
	}

	/**
	 * Must keep the exact order of writeExternal, since the stream carries no field names or
	 * version.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		id = in.readLong();
		tranType = in.readShort();
		tranId = in.readLong();
		isCollectionAttr = in.readBoolean();
		category = in.readUTF();
		name = in.readUTF();
		type = in.readShort();

	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeLong(id);
		out.writeShort(tranType);
		out.writeLong(tranId);
		out.writeBoolean(isCollectionAttr);
		// writeUTF needs non-null strings, so category and name must be set before serializing or
		// a NullPointerException follows.
		out.writeUTF(category);
		out.writeUTF(name);
		out.writeShort(type);
	}
}
