/*
 * Holds group-level instrumentation entries in the inherited instrumentationInfo map, keyed by
 * group name. addGroupIntrumentationInfo builds each GroupInstrumentationInfo and stores it, and
 * getInstrumentationInfos returns the map's values as a list. importAll and the Externalizable
 * methods extend the parent's versions with the map, which is written after every parent field.
 */
package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GroupInstrumentationInfoResult extends AbstractInstrumentationInfoResult
{

	public GroupInstrumentationInfoResult()
	{
		super();
	}

	public GroupInstrumentationInfoResult (GroupInstrumentationInfoResult input)
	{
		super();
		importAll(input);
	}
	
	public GroupInstrumentationInfoResult(int status)
	{
		super(status);
	}
	/**
	 * intValue() throws NullPointerException for a null status.
	 */
	public GroupInstrumentationInfoResult(Integer status)
	{
		super(status.intValue());
	}
	public GroupInstrumentationInfoResult(com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicDirectivesResult directivesByLabel) {
		super(directivesByLabel);
	}
	public void importAll(GroupInstrumentationInfoResult input)
	{
		super.importAll(input);
		setInstrumentationInfo(input.instrumentationInfo);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		instrumentationInfo = (Map) in.readObject();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeObject(instrumentationInfo);
	}
	
	public DynamicInstrumentationResult addGroupIntrumentationInfo(int lineNumber, String group, boolean isActive, boolean isStaticActive, boolean isPermanent, String label, boolean canBeToggled, boolean hasPermanentGroupInstrumentation)
	{
		GroupInstrumentationInfo info = new GroupInstrumentationInfo(lineNumber, group, isActive, isStaticActive, isPermanent, label, canBeToggled);
		// The GroupInstrumentationInfo constructor has no parameter for this flag, so it is set
		// afterwards; a put under an existing group name replaces that entry.
		info.setHasPermanentGroupInstrumentation(hasPermanentGroupInstrumentation);
		this.getIntrumentationInfo().put(group, info);
		return this;
	}


	public List getInstrumentationInfos()
	{
		// Copies the values into a new list, so changing the list leaves the map untouched; the
		// element order follows the map's iteration order.
		List result = new ArrayList();
		Iterator i = getIntrumentationInfo().values().iterator();
		while(i.hasNext())
		{
			result.add(i.next());
		}
		return result;
	}
	
}
