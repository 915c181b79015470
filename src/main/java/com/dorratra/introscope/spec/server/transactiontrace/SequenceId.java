package com.dorratra.introscope.spec.server.transactiontrace;

/**
 * This abstracts the sequence id away from the associated transaction data
 *
 */
public class SequenceId implements Comparable {
	/**
	 * Values are numbers joined by ":", e.g. "1:2:3"; every part must parse as an int.
	 */
	private String sequenceVal = "1";
	
	private int outgoingLevel = 0;
	
	private int[] compareArray = null;
	
	private String levelSeparator = ":";

	public SequenceId () {
	}
	
	/**
	 * Compares level by level from index 0, so every level is compared. Example: "5:2"
	 * is greater than "1:2" by this method.
	 */
	public int compareTo (Object toCompare) {
		int[] compare1 = this.getComparable();
		int[] compare2 = ((SequenceId)toCompare).getComparable();
		
		int testInc;
		//round robin through the smaller array level by level
		for (testInc=0;testInc<compare1.length && testInc<compare2.length;testInc++) {
			//if we are greater than toCompare at this level, then we are greater
			if (compare1[testInc] > compare2[testInc]) {
				return 1;
			//if we are less than toCompare at this level, then we are less
			} else if (compare1[testInc] < compare2[testInc]) {
				return -1;
			}
		}
		
		//in the case that each level is equal to the level of the compare this assures that 
		//the sequence id with the most levels is greater than the subset sequence id
		if (compare1.length > compare2.length) {
			return 1;
		} else if (compare1.length < compare2.length) {
			return -1;
		}
		
		//if we arrive here, then all levels are equal and this is equal to toCompare
		return 0;
		
	}
	
	public boolean equals (Object equalTo) {
		if (equalTo == null) {
			return false;
		}
		
		int result = compareTo(equalTo);
		if (result == 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Hashes the whole string, so ids equal by equals but written differently (e.g. leading
	 * zeros) can hash differently.
	 */
	public int hashCode() {
		return this.sequenceVal.hashCode();
	}


	public SequenceId (String initialValue) {
		this.sequenceVal = initialValue;
	}
	
	public String getSequenceIdOutgoingFormat() {
		String outgoingSequenceId = sequenceVal + levelSeparator + outgoingLevel;
		
		return outgoingSequenceId;
	}
	
	/**
	 * This method gets the outgoing sequenceId. The format is
	 * <SequenceID>:<level>
	 * 
	 * This method will be called to create sequence ID for an outgoing request.
	 * When we create the next sequenceID, 
	 * 1: we increment the level
	 * 2: we return the outgoing value
	 * @return the new outgoing sequence id
	 */
	public String getOutgoingSequenceId() {
		// Pre-increment: the first call from level 0 returns "<id>:1" and leaves the level at 1.
		String outgoingSequenceId = sequenceVal + levelSeparator + ++outgoingLevel;
		
		return outgoingSequenceId;
	}

	public  String getCurrentOutgoingSequenceId() {
		String outgoingSequenceId = sequenceVal + levelSeparator + outgoingLevel;
		
		return outgoingSequenceId;
	}	
	/**
	 * this method will increment the outgoing level.
	 */
	public void incrementOutgoingLevel() {
		++outgoingLevel;
	}
	
	public String getSequenceId() {
		return this.sequenceVal;
	}
	
	/**
	 * Caches the parsed levels; a non-numeric part throws NumberFormatException. The separator is
	 * used as a regex, which works for ":".
	 */
	int[] createComparable() throws NumberFormatException {
		String[] splitable = sequenceVal.split(this.levelSeparator);
		compareArray = new int[splitable.length];
		
		int testInc;
		for (testInc=0; testInc<splitable.length; testInc++) {
			compareArray[testInc] = Integer.parseInt(splitable[testInc]);
		}
		
		return compareArray;
	}
	
	int[] getComparable() {
		if (compareArray == null) {
			return createComparable();
		} else {
			return compareArray;
		}
	}
	
}
