/*
 * Carries the outcome of a dynamic-directive request: two directive collections, the PBD text as a
 * list of lines, and a label, on top of the status kept by DynamicInstrumentationResult. Results
 * are serialized field by field after the superclass state, and importAll copies another result
 * into this one. The PBD list always exists, so its line methods never see null.
 */
package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DynamicDirectivesResult extends DynamicInstrumentationResult {

	private Collection dynamicDirectiveCollection;
	private Collection checkedDynamicDirectiveCollection;
	private List pbd = new ArrayList();
	private String label;

	public DynamicDirectivesResult() {
		// empty constructor
	}

	/**
	 * The PBD list is still the empty one from the field initializer here, so importAll leaves
	 * this copy with exactly the input's lines.
	 */
	public DynamicDirectivesResult(DynamicDirectivesResult input) {
		importAll(input);
	}

	public DynamicDirectivesResult(int status) {
		super(status);
	}

	public DynamicDirectivesResult(Integer status) {
		super(status);
	}

	/**
	 * Both collections are shared by reference, not copied, while PBD lines are appended to this
	 * result's own list. Importing the same input twice therefore doubles its lines.
	 */
	public void importAll(DynamicDirectivesResult input) {
		super.importAll(input);
		setDynamicDirectiveCollection(input.getDynamicDirectiveCollection());
		setCheckdDynamicDirectiveCollection(input.getCheckedDynamicDirectiveCollection());
		this.pbd.addAll(input.getPbdLines());
	}

	/**
	 * Fields must be read in exactly the order writeExternal writes them, superclass state first,
	 * or the stream is misread.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		this.dynamicDirectiveCollection = (Collection) in.readObject();
		this.checkedDynamicDirectiveCollection = (Collection) in.readObject();
		this.pbd = (List) in.readObject();
		this.label = (String) in.readObject();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeObject(this.dynamicDirectiveCollection);
		out.writeObject(this.checkedDynamicDirectiveCollection);
		out.writeObject(this.pbd);
		out.writeObject(this.label);
	}

	/**
	 * Returns this result so calls can be chained.
	 */
	public DynamicInstrumentationResult setDynamicDirectiveCollection(Collection collection) {
		this.dynamicDirectiveCollection = collection;
		return this;
	}

	public Collection getDynamicDirectiveCollection() {
		return this.dynamicDirectiveCollection;
	}

	public void setCheckdDynamicDirectiveCollection(Collection collection) {
		this.checkedDynamicDirectiveCollection = collection;
	}

	public Collection getCheckedDynamicDirectiveCollection() {
		return this.checkedDynamicDirectiveCollection;
	}

	public void addPbdLine(String line) {
		this.pbd.add(line);
	}

	public void addPbdLines(List pbdLines) {
		this.pbd.addAll(pbdLines);
	}
	
	/**
	 * Hands out the live list, so a caller's edits change this result.
	 */
	public List getPbdLines() {
		return this.pbd;
	}

	public void setPbdLine(String line) {
		this.pbd.clear();
		this.pbd.add(line);
	}

	/**
	 * Clears only the PBD lines; the collections and the label are kept.
	 */
	public void setEmpty() {
		this.pbd.clear();
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabel() {
		return this.label;
	}

}
