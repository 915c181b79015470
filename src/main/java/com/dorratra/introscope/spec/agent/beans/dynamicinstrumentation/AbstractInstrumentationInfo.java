package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Shared state for instrumentation and directive descriptions sent between processes. readExternal
 * and writeExternal must list the fields in the same order, and subclasses append their own fields
 * after calling super.
 */
public abstract class AbstractInstrumentationInfo implements Externalizable {

	/**
	 * Label that canBeRemoved treats as no label, the same as a null label.
	 */
	public static final String kUndefinedLabel = "Undefined";

	/**
	 * -1 means no line has been assigned yet; PBD lines are counted from 1.
	 */
	private int fLineNumber = -1;

	private String groupName;

	private String labelName;

	private boolean isActive;

	private boolean isPermanent;

	private boolean isTemporary;

	/**
	 * Needed by Externalizable, which builds the object with a no-argument constructor before
	 * calling readExternal.
	 */
	protected AbstractInstrumentationInfo() {
	}

	/**
	 * isTemporary is not a parameter here, so it starts false and can only be set through
	 * setTemporary.
	 */
	protected AbstractInstrumentationInfo(int lineNumber, boolean active, boolean isPermanent, String groupName,
			String labelName) {
		this.fLineNumber = lineNumber;
		this.isActive = active;
		this.isPermanent = isPermanent;
		this.groupName = groupName;
		this.labelName = labelName;
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Order here must match writeExternal exactly, or every later field is read from the wrong
		// bytes.
		this.groupName = (String) in.readObject();
		this.labelName = (String) in.readObject();
		this.isActive = in.readBoolean();
		this.isPermanent = in.readBoolean();
		this.isTemporary = in.readBoolean();
		this.fLineNumber = in.readInt();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		// Any new field must be added at the same position in readExternal.
		out.writeObject(this.groupName);
		out.writeObject(this.labelName);
		out.writeBoolean(this.isActive);
		out.writeBoolean(this.isPermanent);
		out.writeBoolean(this.isTemporary);
		out.writeInt(this.fLineNumber);
	}

	/**
	 * Sets the group name of the dynamic directive. This property helps associate a directive/instrumentation with a
	 * given group in the GUI.
	 */
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	/**
	 * Returns the group name of the dynamic directive. Is <b>null</b> if no group name is present. This property helps
	 * associate a directive/instrumentation with a given group in the GUI.
	 */
	public String getGroupName() {
		return this.groupName;
	}

	/**
	 * Sets the label name.
	 */
	public void setLabelName(String label) {
		this.labelName = label;
	}

	/**
	 * The label name, which is usually the name of some function or dynamic directive. Is <b>null</b> if no label is
	 * present.
	 */
	public String getLabelName() {
		return this.labelName;
	}

	/**
	 * Sets the state of the dynamic directive or instrumentation (active/inactive)
	 * 
	 * @param isActive
	 *            current state of the dynamic instrumentation/directive
	 */
	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	/**
	 * Gets the current state of the dynamic directive or instrumentation (active/inactive)
	 * 
	 * @return current state of the dynamic instrumentation/directive
	 */
	public boolean isActive() {
		return this.isActive;
	}

	/**
	 * Sets whether the directive is permanent or not.
	 */
	public void setPermanent(boolean isPermanent) {
		this.isPermanent = isPermanent;
	}

	/**
	 * Returns whether the element is permanent or temporary
	 * 
	 * @return whether the element is permanent or temporary
	 */
	public boolean isPermanent() {
		return this.isPermanent;
	}

	public boolean isTemporary() {
		return this.isTemporary;
	}

	public void setTemporary(boolean isTemporary) {
		this.isTemporary = isTemporary;
	}

	/**
	 * Sets the line number associated with this instrumentation. If this is a PBD-derived instrumentation, then the
	 * line number in the PBD file is given. Lines start at 1, so that if no line associated with instrumentation, then
	 * line number is 0 (or below).
	 */
	public void setLineNumber(int i) {
		this.fLineNumber = i;
	}

	/**
	 * Returns the line number in the PBD associated with the directive that created this instrumentation. Is -1 if no
	 * line is associated or no line number has yet been assigned. Lines start at 1.
	 */
	public int getLineNumber() {
		return this.fLineNumber;
	}

	/**
	 * Returns whether or not the Instrumentation can be removed, i.e. whether it has a defined label.
	 * 
	 * @return if the Instrumentation can be removed
	 */
	public boolean canBeRemoved() {
		// For example, a label of "Undefined" or a null label gives false, and any other label
		// gives true.
		return (labelName != null && !labelName.equals(kUndefinedLabel));
	}
}
