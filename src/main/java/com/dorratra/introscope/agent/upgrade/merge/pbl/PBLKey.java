/*
 * Holds one PBL entry: its text, whether it was commented out, and the comment lines read before
 * it. Equality uses the text and the commented flag, which is how PBL matches entries across
 * files.
 */
package com.dorratra.introscope.agent.upgrade.merge.pbl;

import com.dorratra.introscope.agent.upgrade.merge.IMetadataEntry;
import com.dorratra.introscope.agent.upgrade.merge.Line;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PBLKey implements IMetadataEntry {

	private String fKey;
	private boolean fCommented;
	private List<Line> fComments;
	
	public PBLKey(String aKey, boolean aCommented, List<Line> comments) {
		this.fKey = aKey;
		this.fCommented = aCommented;
		// Filled with copies in a list of its own, so clearing the caller's list after
		// construction leaves these comments intact.
		fComments = new ArrayList<Line>();
		addComment(comments);
	}
	
	public String getKey() {
		return fKey;
	}
	
	public boolean isCommented() {
		return fCommented;
	}

	/* Adds copies of the non-null lines of the given list to the comments of this key
	 *
	 * @param otherCommentList
	 */
	private void addComment(List<Line> otherCommentList) {
		for(Line aLine : otherCommentList) {
			if(aLine != null) {
				Line line = new Line(aLine.getContent(), aLine.getIndex());
				fComments.add(line);
			}
		}
	}

	public List<Line> getComments() {
		return Collections.unmodifiableList(fComments);
	}
	
	/**
	 * Hashes only fKey; equals also requires equal fKey, so equal keys always share a hash.
	 */
	public int hashCode() {
		int result = 17;
		int hash = (fKey == null ? 0 : fKey.hashCode());
		result = 31*result + hash;
		return result;
	}
	
	/**
	 * Both key text and commented flag must match; a key whose text is null equals only itself.
	 */
	public boolean equals(Object obj) {
		boolean retValue = false;
		if(this == obj) {
			retValue = true;			
		}
		else if(obj instanceof PBLKey) {
			PBLKey otherObj = (PBLKey)obj;
			if(fKey != null && fKey.equals(otherObj.fKey) && fCommented == otherObj.fCommented) {
				retValue = true;
			}
		}
		return retValue;
	}
	
	public String toString() {
		StringBuilder strBldr = new StringBuilder("Class: PBLKey");
		strBldr.append(new StringBuilder("\n\tPBLKey:   ").append(fKey).toString());
		return strBldr.toString();
	}
	
}
