/*
 * Reserves integer spans so that no two accepted spans overlap. allotSpace widens each request by
 * the padding on both sides and accepts it only if it overlaps no earlier accepted span. Accepted
 * spans are kept for the object's lifetime.
 */
package com.dorratra.util;

import java.util.Enumeration;
import java.util.Vector;

public class SpaceAllotter {
	public SpaceAllotter () {
		this (0);
	}
	
	/**
	 * @param  padding Specifies how far from ends token must be apart
	 */
	public SpaceAllotter (int padding) {
		fPadding = padding;
	}
	
	public boolean allotSpace (int start, int length) {
		// The candidate is half-open and includes the padding; for example, start 10, length 5 and
		// padding 2 give [8, 17).
		SpaceToken candidate = new SpaceToken (start - fPadding, start + length + fPadding);
		
		for (Enumeration e = fTokens.elements() ; e.hasMoreElements() ; )
			if (((SpaceToken) e.nextElement ()).conflictsWith (candidate))
				return false;
				
		fTokens.addElement (candidate);
		return true;
	}
	
	private class SpaceToken {
		public SpaceToken (int start, int end) {
			fStart = start;
			fEnd = end;
		}
		
		public boolean conflictsWith (SpaceToken t) {
		    // Half-open overlap test: [8, 17) and [17, 20) touch but do not conflict.
		    return (fStart < t.fEnd && t.fStart < fEnd);
		}	
		
		public int fStart;
		public int fEnd;
	}
	
	private Vector fTokens = new Vector ();
	private int fPadding = 0;
}
