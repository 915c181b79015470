package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Group-level instrumentation state. Only isStaticActive, canBeToggled and
 * hasPermanentGroupInstrumentation are written after the parent's fields.
 */
public class GroupInstrumentationInfo extends AbstractInstrumentationInfo implements Externalizable
{
	private static final long serialVersionUID = 9L;
	private boolean isStaticActive;
	/**
	 * Not externalized, so it reads back as false on the receiving side.
	 */
	private boolean hasPermanentInstrumentation;
	private boolean hasPermanentGroupInstrumentation;
	private boolean canBeToggled;

	public GroupInstrumentationInfo()
	{
		super();
	}

	/**
	 * The two permanent flags are not set here; callers set them afterwards through their setters.
	 */
	public GroupInstrumentationInfo(int lineNumber, String groupName, boolean isActive, boolean isStaticActive, boolean isPermanent, String labelName, boolean canBeToggled)
	{
		super(lineNumber, isActive, isPermanent, groupName, labelName);
		this.isStaticActive = isStaticActive;
		this.canBeToggled = canBeToggled;
	}

	/**
	 * Must mirror writeExternal exactly: parent fields first, then the three booleans in the same
	 * order.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException 
	{
		super.readExternal(in);
		isStaticActive = in.readBoolean();
		canBeToggled = in.readBoolean();
		hasPermanentGroupInstrumentation = in.readBoolean();
	}

	public void writeExternal(ObjectOutput out) throws IOException 
	{
		super.writeExternal(out);
		out.writeBoolean(isStaticActive);
		out.writeBoolean(canBeToggled);
		out.writeBoolean(hasPermanentGroupInstrumentation);
	}
	/**
	 * @param isStaticActive The isStaticActive to set.
	 */
	public void setStaticActive(boolean isStaticActive) {
		this.isStaticActive = isStaticActive;
	}
	/**
	 * @return Returns the isStaticActive.
	 */
	public boolean isStaticActive() {
		return isStaticActive;
	}
	
	/**
	 * @param value The hasPermanentInstrumentation to set.
	 */
	public void setHasPermanentInstrumentation(boolean value) {
		this.hasPermanentInstrumentation = value;
	}
	/**
	 * @return Returns the hasPermanentInstrumentation.
	 */
	public boolean hasPermanentInstrumentation() {
		return hasPermanentInstrumentation;
	}

	/**
	 * @param value The hasPermanentGroupInstrumentation to set.
	 */
	public void setHasPermanentGroupInstrumentation(boolean value) {
		this.hasPermanentGroupInstrumentation = value;
	}
	/**
	 * @return Returns the hasPermanentGroupInstrumentation.
	 */
	public boolean hasPermanentGroupInstrumentation() {
		return hasPermanentGroupInstrumentation;
	}

	
	public void setCanBeToggled(boolean canBeToggled)
	{
		this.canBeToggled = canBeToggled;
	}
	
	public boolean canBeToggled()
	{
		return canBeToggled;
	}
	


	
}
