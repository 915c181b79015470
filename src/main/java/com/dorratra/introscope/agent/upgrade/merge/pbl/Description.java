package com.dorratra.introscope.agent.upgrade.merge.pbl;

import com.dorratra.introscope.agent.upgrade.merge.Line;

import java.util.ArrayList;
import java.util.List;

/**
 * <code>Description</code> represents the "Description" or "Title" of an entire PBL file.
 *
 */
public class Description {
	
	/**
	 * Marks whether the line held "Description:" or "Title:".
	 */
	public enum DescriptionType {
		DESCRIPTION,
		TITLE
	}
	
	private DescriptionType fType;
	
	private String fTypeContent;
	
	/**
	 * Never null; starts empty and only grows through setComment.
	 */
	private List<Line> fComments;

	public Description(DescriptionType aType, String aTypeContent){
		this.fType = aType;
		this.fTypeContent = aTypeContent;
		
		this.fComments = new ArrayList<Line>();
	}
	
	/**
	 * Associates some comments with this description.
	 * 
	 * @param comments
	 * 			List<Line>: a set of comments to associate with
	 * 			this description
	 */
	public void setComment(List<Line> comments) {
		// Entries are copied, so the caller may clear its list afterwards.
		for(Line ln : comments){
			this.fComments.add(ln);
		}
	}

	/**
	 * Returns the type of this description.
	 */
	public DescriptionType getType() {
		return this.fType;
	}
	
	/**
	 * Returns the content of this description.
	 */
	public String getContent() {
		return this.fTypeContent;
	}
	
	/**
	 * Returns the comments associated with this description.
	 */
	public List<Line> getComments() {
		return this.fComments;
	}
}
