package com.dorratra.introscope.agent.upgrade.merge;

/**
 * Object mapping a line from a File object.
 * 
 */
public class Line {

	private String fContent;
	private int fIndex;
	
	public Line(String content, int index) {
		fContent = content;
		fIndex = index;
	}
	
	public String getContent() {
		return fContent;
	}
	
	public int getIndex() {
		return fIndex;
	}
	
	public String toString() {
		return fContent;
	}
}
