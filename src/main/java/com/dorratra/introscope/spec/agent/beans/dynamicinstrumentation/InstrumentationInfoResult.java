/*
 * Result holding InstrumentationInfo entries in the inherited instrumentationInfo map, where each
 * key leads to a list, along with sets of group and label names. addIntrumentationInfo keys each
 * entry by its group name and records that group. getInstrumentationInfoByResourceName searches
 * every list, and each set is created when its getter first finds it null.
 */
package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InstrumentationInfoResult  extends AbstractInstrumentationInfoResult {
	
	private Set labels;
	private Set groups;
	
	public InstrumentationInfoResult() {	
	}

	/**
	 * The copy shares the input's sets, since setGroups and setLabels only assign them, so a later
	 * change made through either object shows in both.
	 */
	public InstrumentationInfoResult(InstrumentationInfoResult input) {
		importAll(input);
	}

	public InstrumentationInfoResult(int status) {
		super(status);	
	}
	
	public InstrumentationInfoResult(Integer status) {
		super(status.intValue());
	}	
	
	public InstrumentationInfoResult(DynamicDirectivesResult directivesByLabel) {
		super(directivesByLabel);
	}
	
	public void importAll(InstrumentationInfoResult input) {
		super.importAll(input);
		
		setInstrumentationInfo(input.instrumentationInfo);
		setGroups(input.groups);
		setLabels(input.labels);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		// The order must match writeExternal: map, then groups, then labels.
		instrumentationInfo = (Map)in.readObject();
		groups = (Set)in.readObject();
		labels = (Set)in.readObject();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeObject(instrumentationInfo);
		out.writeObject(groups);
		out.writeObject(labels);
	}

	public DynamicInstrumentationResult addIntrumentationInfo(List infos) {
		for (Iterator i = infos.iterator(); i.hasNext() ; ) {
			InstrumentationInfo info = (InstrumentationInfo)i.next();
			// Example: two infos in group "A" give the map entry A -> [first, second] and the
			// groups set {A}, because the set keeps "A" only once.
			addInstrumentationInfo(info.getGroupName(), info);
			getGroups().add(info.getGroupName());
		}
		return this;
	}
	
	public DynamicInstrumentationResult addInstrumentationInfo(String key, InstrumentationInfo info){
		// A null info is skipped and this is still returned. A known key gets the info appended to
		// its list, and a new key gets a fresh list with one element.
		if (info != null) {
			if (getIntrumentationInfo().containsKey(key)){
				((List)getIntrumentationInfo().get(key)).add(info);	
			}
			else {
				List values = new ArrayList();
				values.add(info);
				getIntrumentationInfo().put(key, values);	
			}
		}
		
		return this;
	}
	
	public List getInstrumentationInfoByResourceName(String resourceName) {
		// Always a new list, empty when nothing matches, in the order the map iterates.
		List result = new ArrayList();
		
		for (Iterator i = getIntrumentationInfo().values().iterator(); i.hasNext() ; ) {						
			for (Iterator j = ((List)i.next()).iterator(); j.hasNext() ; ) {			
				InstrumentationInfo info = (InstrumentationInfo)j.next();
				if (info.getResourceName().equals(resourceName)) {
					result.add(info);
				}
			}									
		}
		
		return result;
	}
		
	public void setLabels(Set labels) {
		this.labels = labels;
	}
	
	public Set getLabels() {
		if (labels == null) {
			labels = new HashSet();
		}
		return labels;
	}
	
	public void setGroups(Set groups) {
		this.groups = groups;
	}
	
	public Set getGroups() {
		if (groups == null) {
			groups = new HashSet();
		}
		return groups;
	}
}
